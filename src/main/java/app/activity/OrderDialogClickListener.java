/*
 * Click handler for the order button: starts FilterOrderHelper's reordering on the panel's
 * adjustments and sliders, with a SaveFilterOrderRunnable as the follow-up.
 */
package app.activity;

import android.content.Context;
import android.view.View;

class OrderDialogClickListener implements View.OnClickListener {
    final ColorPanelFragment panel;
    final Context context;

    OrderDialogClickListener(ColorPanelFragment panelRef, Context ctx) {
        panel = panelRef;
        context = ctx;
    }

    @Override
    public void onClick(View v) {
        FilterOrderHelper.applyWithRestore(context, panel.adjustments, panel.sliders, new SaveFilterOrderRunnable(this));
    }
}
