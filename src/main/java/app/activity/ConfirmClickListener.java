/*
 * Handles the buttons of the output dialog. Button 0 checks that the chosen directory is supported
 * and writable and that the filename template is not empty. It then gathers the overwrite, format,
 * quality and background color choices and hands them to a ConfirmStartRunnable, and any other
 * button closes the dialog. When scoped storage is supported and overwriting is on, the
 * StorageFileChecker must first load the directory in the background. In that case the runnable
 * waits until the busy dialog closes and ExceptionCheckCallback finds no stored error.
 */
package app.activity;

import android.content.Context;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import app.dialog.ImageBackgroundOptionView;
import app.dialog.ImageFormatSpinner;
import app.dialog.StorageFileChecker;
import app.dialog.StorageHelper;
import lib.exception.LException;
import lib.image.bitmap.LBitmapCodec;
import lib.image.bitmap.LBitmapCodec.ImageFormat;
import lib.widget.BusyDialogController;
import lib.widget.ErrorReporter;
import lib.widget.OptionDialogBuilder;
import lib.widget.SuffixButton;
import app.pdf.Settings2;
import app.storage.Template;

class ConfirmClickListener implements OptionDialogBuilder.OnItemClickListener {
	final CropPuzzleView outer;
	/**
	 * One-element array shared with the directory picker and read at click time rather than
	 * copied, so a directory picked after construction is the one used.
	 */
	final String[] paths;
	final Context context;
	final Button button;
	final EditText editText;
	final CheckBox checkBox;
	final ImageFormatSpinner formatSpinner;
	final QualityControlView qualityView;
	final ImageBackgroundOptionView backgroundView;
	final SuffixButton.FormatItem suffixItem;
	final Settings2 settings;

	ConfirmClickListener(CropPuzzleView outer, String[] paths, Context context, Button button, EditText editText, CheckBox checkBox, ImageFormatSpinner formatSpinner, QualityControlView qualityView, ImageBackgroundOptionView backgroundView, SuffixButton.FormatItem suffixItem, Settings2 settings) {
		this.outer = outer;
		this.paths = paths;
		this.context = context;
		this.button = button;
		this.editText = editText;
		this.checkBox = checkBox;
		this.formatSpinner = formatSpinner;
		this.qualityView = qualityView;
		this.backgroundView = backgroundView;
		this.suffixItem = suffixItem;
		this.settings = settings;
	}

	@Override
	public void onButtonClick(final OptionDialogBuilder dlg, final int buttonIndex) {
		if (buttonIndex == 0) {
			final String directory = paths[0];
			if (!StorageHelper.isSupportedPath(directory)) {
				final Template message = new Template(util.ResourceUtils.getString(context, 261));
				message.putValue("name", util.ResourceUtils.getString(context, 396));
				ErrorReporter.showErrorText(context, message.render());
				return;
			}

			if (!StorageHelper.isPathWritable(context, directory, true)) {
				StorageHelper.showPermissionError(context, directory, button);
				return;
			}

			// Trimmed, so a template made only of spaces counts as empty and is rejected below.
			final String fileTemplate = editText.getText().toString().trim();
			if (fileTemplate.length() <= 0) {
				final Template message = new Template(util.ResourceUtils.getString(context, 261));
				message.putValue("name", util.ResourceUtils.getString(context, 397));
				ErrorReporter.showErrorText(context, message.render());
				return;
			}

			final boolean overwrite = checkBox.isChecked();

			final ImageFormat format;
			format = formatSpinner.getFormat();

			// Formats without a quality setting get a fixed 100, so the slider's value is ignored
			// for them.
			final int quality;
			if (LBitmapCodec.supportsQuality(format)) {
				quality = qualityView.getQuality();
			} else {
				quality = 100;
			}

			final int backgroundColor = backgroundView.getImageBackgroundColor();

			// A fresh checker for each confirmation; in the overwrite case the background load
			// fills it before it reaches the save task.
			final StorageFileChecker checker = new StorageFileChecker();

			final Runnable nextTask = new ConfirmStartRunnable(this, dlg, directory, fileTemplate, overwrite, checker, format, quality, backgroundColor);

			if (StorageFileChecker.scopedStorageSupported && overwrite) {
				// Load the directory index in the background first
				final LException[] eStack = new LException[1];

				final BusyDialogController controller = new BusyDialogController(context);
				controller.setDismissCallback(new ExceptionCheckCallback(this, eStack, nextTask));
				controller.runInBackground(new CaptureExceptionRunnable(this, checker, directory, eStack));
			} else {
				// Without scoped storage or without overwrite no index is needed, so the
				// confirmation step runs straight away.
				nextTask.run();
			}
		} else {
			dlg.dismissDialog();
		}
	}
}
