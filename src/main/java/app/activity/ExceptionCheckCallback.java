/*
 * Runs when the busy dialog of the background directory load closes. An exception stored by
 * CaptureExceptionRunnable is reported and ends the flow; otherwise the next step, the start
 * confirmation, runs.
 */
package app.activity;

import app.dialog.StorageFileChecker;
import lib.exception.LException;
import lib.widget.BusyDialogController;

class ExceptionCheckCallback implements BusyDialogController.DismissCallback {
	final ConfirmClickListener outer;
	final LException[] errors;
	final Runnable runnable;

	ExceptionCheckCallback(ConfirmClickListener outer, LException[] errors, Runnable runnable) {
		this.outer = outer;
		this.errors = errors;
		this.runnable = runnable;
	}

	@Override
	public void onDismissed(final BusyDialogController controller) {
		if (errors[0] != null) {
			StorageFileChecker.reportFindError(outer.context, 37, errors[0]);
		} else {
			runnable.run();
		}
	}
}
