/*
 * Shows a spinner dialog, with an optional message beside it, and closes it on request or when a
 * background task ends. show() drops any previous forwarder and dialog, builds a new LoadingDialog
 * wired to a fresh DialogEventForwarder for cancel, dismiss and show events, then registers with
 * ActivityResultRouter. onDismissed undoes this by detaching the forwarder, running the dismiss
 * callback and unregistering. runInBackgroundAfter shows the dialog, runs the task on a new thread
 * and dismisses only the dialog that call showed. message and cancelable are read only while
 * show() builds the dialog, so set them first.
 */
package lib.widget;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.activity2.InsetsHelper;
import app.resources.ThemeAttrs;
import app.storage.ThreadUtils;
import progress.ProgressIndicator;
import progress.SpinnerIndicator;
import util.ResourceUtils;

/**
 * Shows and dismisses a modal loading dialog, optionally while a task runs in the background.
 */
public class BusyDialogController implements ActivityResultListener, DialogEventForwarder.DialogEventListener {
    protected Context context;
    /**
     * Null gives a dialog with only the spinner; otherwise the text sits to the right of the
     * spinner inside a padded box.
     */
    private CharSequence message;
    private LoadingDialog dialog;
    /**
     * Forwarder attached to the current dialog's listeners; replaced on every show() and dropped
     * in onDismissed.
     */
    private DialogEventForwarder listener;
    private DismissCallback dismissCallback;
    /**
     * Read only in show(): when true the dialog accepts cancellation and routes its cancel event
     * to the forwarder.
     */
    private boolean cancelable = false;

    public BusyDialogController(Context c) {
        this.context = c;
    }

    public void setDismissCallback(DismissCallback onDismissCallback) {
        this.dismissCallback = onDismissCallback;
    }

    public void setMessage(CharSequence message) {
        this.message = message;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
    }

    @Override
    public boolean isDismissable() {
        return true;
    }

    @Override
    public void onShown() {
    }

    @Override
    public void onDismissed() {
        // The forwarder is detached first so the controller stops hearing from this dialog. A
        // throwing callback is logged rather than rethrown, so the router unregistration below
        // still runs.
        if (listener != null) {
            listener.clearListener();
            listener = null;
        }
        if (dismissCallback != null) {
            try {
                dismissCallback.onDismissed(this);
            } catch (Exception ex) {
                log.Log2.error(ex);
            }
        }

        ActivityResultRouter.unregisterListener(context, this);
    }

    @Override
    public void onRemoved() {
        // Removal is handled like a cancel, which closes the dialog through dismiss().
        cancel();
    }

    @Override
    public void onCancelled() {
    }

    public void cancel() {
        dismiss();
    }

    public void dismiss() {
        // Only a showing dialog is dismissed, and a failure there is logged. The field is cleared
        // either way, which is what lets workers from runInBackgroundAfter see that their dialog
        // is no longer current.
        if (dialog != null) {
            if (dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (Exception ex) {
                    log.Log2.error(ex);
                }
            }
            dialog = null;
        }
    }

    public void show() {
        // The old forwarder is detached from this controller before the old dialog is dismissed
        // below.
        if (listener != null) {
            listener.clearListener();
        }
        dismiss();

        listener = new DialogEventForwarder(this);

        dialog = new LoadingDialog(context, message);
        dialog.setTitle(null);
        dialog.setCancelable(cancelable);
        if (cancelable) {
            dialog.setOnCancelListener(listener);
        }
        dialog.setOnDismissListener(listener);
        dialog.setOnShowListener(listener);

        try {
            dialog.show();
        } catch (Exception ex) {
            log.Log2.error(ex);
        }

        // Paired with the unregisterListener call in onDismissed.
        ActivityResultRouter.registerListener(context, this, false);
    }

    public void runInBackground(Runnable task) {
        runInBackgroundAfter(task, 0);
    }

    public void runInBackgroundAfter(Runnable task, final long delay) {
        // A null task returns before anything is shown. The delay is applied on the worker thread
        // after the dialog is already up, and zero or less skips it.
        if (task == null) {
            return;
        }

        show();
        // Identity of the dialog this call showed. Example: call A shows d1, then call B shows d2
        // before A's task ends; when A finishes, dialog is d2 rather than d1, so A's worker leaves
        // B's dialog up.
        final LoadingDialog shown = dialog;

        new Thread() {
            @Override
            public void run() {
                if (delay > 0) {
                    ThreadUtils.sleep(delay);
                }
                // Task exceptions are logged so dismiss always runs afterwards if this worker's
                // dialog is still the current one.
                try {
                    task.run();
                } catch (Exception ex) {
                    log.Log2.error(ex);
                }
                if (dialog == shown) {
                    dismiss();
                }
            }
        }.start();
    }

    /**
     * Dialog for the modal popup dialog that gets shown while the application processes
     * a lengthy task.
     */
    private static class LoadingDialog extends androidx.appcompat.app.AppCompatDialog {

        /**
         * Builds an undimmed window the size of the screen whose centered horizontal root holds
         * either a padded, themed box with spinner and message or the spinner alone.
         */
        public LoadingDialog(Context c, CharSequence message) {
            super(c, ResourceUtils.resolveThemeResId(c, res.ColorIds.loadingDialogTheme));
            final Context context = this.getContext();

            InsetsHelper.disableFitSystemWindows(this);

            DrawnLinearLayout drawn = new DrawnLinearLayout(context);
            drawn.setOrientation(LinearLayout.HORIZONTAL);
            drawn.setGravity(Gravity.CENTER);
            // On each press the root's background is set to the touch color; returning false
            // leaves the touch unconsumed.
            drawn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getActionMasked();
                    if (action == MotionEvent.ACTION_DOWN) {
                        v.setBackgroundColor(ResourceUtils.getColor(context, res.ColorIds.touchBackground));
                    }
                    return false;
                }
            });

            ResourceUtils.applyRootStyle(drawn);

            if (message != null) {
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setGravity(Gravity.CENTER);
                int padding = ResourceUtils.getDimenPixelSize(context, res.DimenIds.loadingPadding);
                layout.setPadding(padding, padding, padding, padding);
                layout.setBackground(ResourceUtils.getThemeDrawable(context, ThemeAttrs.loadingBackground));
                drawn.addView(layout);

                ProgressIndicator progress = new SpinnerIndicator(context);
                progress.setIndeterminate(true);
                // -2 is WRAP_CONTENT for both width and height.
                layout.addView(progress, new LinearLayout.LayoutParams(-2, -2));

                TextView msg = ViewUtils.createTextViewWithGravity(context, Gravity.CENTER);
                msg.setText(message);

                LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(-2, -2);
                // The 8dp start margin separates the message from the spinner.
                msgParams.setMarginStart(ResourceUtils.dpToPx(context, 8));

                layout.addView(msg, msgParams);

            } else {
                ProgressIndicator progress = new SpinnerIndicator(context);
                progress.setIndeterminate(true);

                drawn.addView(progress, new LinearLayout.LayoutParams(-2, -2));
            }
            setContentView(drawn);

            // -1 is MATCH_PARENT, so the window fills the screen, and a dimAmount of 0 leaves what
            // is behind it undimmed.
            WindowManager.LayoutParams params = this.getWindow().getAttributes();
            params.dimAmount = 0f;
            params.width = -1;
            params.height = -1;
            InsetsHelper.configureInsetsFit(params);
            this.getWindow().setAttributes(params);

            ViewUtils.syncStatusBarVisibility(c, this);
        }
    }

    /**
     * Screens implement this callback under two names; the default passes the call on, so
     * whichever one a callback overrides receives it.
     */
    public interface DismissCallback {
        /**
         * A callback that overrides onDismissed without calling onDismiss never reaches its
         * onDismiss.
         */
        default void onDismissed(BusyDialogController sender) { onDismiss(sender); }
        default void onDismiss(BusyDialogController sender) { }
    }

    // The methods above under the other names screens call them by.

    public void execute(Runnable task) {
        runInBackground(task);
    }

    public void setCallback(DismissCallback onDismissCallback) {
        setDismissCallback(onDismissCallback);
    }
}
