/*
 * Adapts BusyDialogController's dismiss callback to an Action, so the listener is handed this
 * ProgressAction instead of the sender.
 */
package lib.widget;

import android.content.Context;

/**
 * The busy dialog of BusyDialogController under the name some screens use, told its end through
 * an Action.
 */
public class ProgressAction extends BusyDialogController {

    public interface Action {
        void onDismissed(ProgressAction action);
    }

    public ProgressAction(Context context) {
        super(context);
    }

    public void setDismissCallback(final Action action) {
        setDismissCallback(new DismissCallback() {
            @Override
            public void onDismissed(BusyDialogController sender) {
                // Passes ProgressAction.this, so the Action gets the subclass type without a cast.
                action.onDismissed(ProgressAction.this);
            }
        });
    }
}
