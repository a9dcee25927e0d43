/*
 * Runs after a reorder: stores the new slider order under the tool name plus ".FilterOrder", the
 * key buildUi reads, then rebuilds the layout.
 */
package app.activity;

import app.database.AppDatabase;

class SaveFilterOrderRunnable implements Runnable {
    final OrderDialogClickListener listener;

    SaveFilterOrderRunnable(OrderDialogClickListener listenerRef) {
        listener = listenerRef;
    }

    @Override
    public void run() {
        String order = FilterOrderHelper.joinNames(listener.panel.sliders);
        AppDatabase.getInstance().putString(listener.panel.getToolName() + ".FilterOrder", order);
        ColorPanelFragment panel = listener.panel;
        // forceUpdate is true because the column count has not changed, and updateLayout would
        // otherwise return early, leaving the views in their old order.
        panel.updateLayout(listener.context, panel.isWideLayout(), true);
        panel.updatePage();
    }
}
