/*
 * Click listener for the volume-access dialog: any choice dismisses it, and only position 0
 * launches the tree picker, whose result goes to a UuidSelectedHandler that reuses this listener's
 * activity, volume map and completion runnable.
 */
package app.dialog;

import java.util.HashMap;

import app.activity2.BaseActivity;
import lib.widget.OptionDialogBuilder;

class RootOptionListener implements OptionDialogBuilder.OnItemClickListener {
    final BaseActivity activity;
    final HashMap volumes;
    final Runnable onDone;

    RootOptionListener(BaseActivity activity, HashMap volumes, Runnable onDone) {
        this.activity = activity;
        this.volumes = volumes;
        this.onDone = onDone;
    }

    @Override
    public void onItemClick(OptionDialogBuilder builder, int position) {
        builder.dismissDialog();
        if (position == 0) {
            StorageHelper.requestTreeAccess(activity, new UuidSelectedHandler(this));
        }
    }
}
