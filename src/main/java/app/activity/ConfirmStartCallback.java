/*
 * When the start confirmation is accepted, closes the output dialog and starts the save on the
 * CropPuzzleView with the values captured by ConfirmStartRunnable and its listener; dismissal does
 * nothing.
 */
package app.activity;

import app.dialog.AlertDialogs;

class ConfirmStartCallback implements AlertDialogs.ConfirmCallback {
	final ConfirmStartRunnable runnable;

	ConfirmStartCallback(ConfirmStartRunnable runnable) {
		this.runnable = runnable;
	}

	@Override
	public void onDismiss() {
	}

	@Override
	public void onAccept() {
		runnable.dialog.dismissDialog();
		runnable.outer.outer.createAndRunTask(
				runnable.directory,
				runnable.filename,
				runnable.outer.suffixItem,
				runnable.overwrite,
				runnable.checker,
				runnable.format,
				runnable.quality,
				runnable.bgColor,
				runnable.outer.settings);
	}
}
