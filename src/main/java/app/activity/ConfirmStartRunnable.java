/*
 * Carries every output choice validated by ConfirmClickListener and, when run, shows a
 * confirmation dialog. Its accept callback, ConfirmStartCallback, reads these fields to start the
 * save. It runs either directly or after the background directory load succeeds.
 */
package app.activity;

import android.content.Context;

import app.dialog.AlertDialogs;
import app.dialog.StorageFileChecker;
import lib.image.bitmap.LBitmapCodec.ImageFormat;
import lib.widget.OptionDialogBuilder;

class ConfirmStartRunnable implements Runnable {
	final ConfirmClickListener outer;
	final OptionDialogBuilder dialog;
	final String directory;
	final String filename;
	final boolean overwrite;
	final StorageFileChecker checker;
	final ImageFormat format;
	final int quality;
	final int bgColor;

	ConfirmStartRunnable(ConfirmClickListener outer, OptionDialogBuilder dialog, String directory, String filename, boolean overwrite, StorageFileChecker checker, ImageFormat format, int quality, int bgColor) {
		this.outer = outer;
		this.dialog = dialog;
		this.directory = directory;
		this.filename = filename;
		this.overwrite = overwrite;
		this.checker = checker;
		this.format = format;
		this.quality = quality;
		this.bgColor = bgColor;
	}

	@Override
	public void run() {
		final Context context = outer.context;
		// ConfirmStartCallback receives this instance, so every field above must still be set when
		// the user accepts.
		AlertDialogs.showConfirmDialog(
				context,
				util.ResourceUtils.getString(context, 257),
				util.ResourceUtils.getString(outer.context, 60),
				util.ResourceUtils.getString(outer.context, 51),
				null,
				new ConfirmStartCallback(this),
				"Tool.PuzzleCrop.ConfirmStart");
	}
}
