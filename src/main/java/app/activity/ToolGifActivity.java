/*
 * Builds a GIF from picked images and lets the user tune it, share it and save it. Any picked GIF
 * is split into one item per frame, each keeping its own frame delay. The toolbar has two buttons.
 * One edits delay, rotation and sort order for the selected items, or for all items when none are
 * selected. The other asks for output size and colour options, then runs GifSaveTask over every
 * item into one fixed app-files path. On success a preview dialog opens. Share opens the file
 * through a provider URI. Save goes through FileSavePicker, whose asynchronous callback reads
 * srcPath, pendingDialog and pendingNameField as set by setPendingRename and then copies the file
 * in the background.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import ads.InterstitialManager;
import app.provider.ProviderHelper;
import app.storage.FolderCleaner;
import app.storage.Formats;
import app.storage.MainThread;
import app.storage.Template;
import app.file.FileUtil;
import app.file.StreamUtil;
import app.file.DocumentUtil;
import app.intent.IntentHelper;
import lib.exception.LException;
import lib.exception.LExternalStorageAccessException;
import lib.image.bitmap.FrameExtractor;
import lib.image.bitmap.LBitmapCodec;
import lib.widget.BusyDialogController;
import lib.widget.DividerView;
import lib.widget.ErrorReporter;
import lib.widget.GifPreview;
import lib.widget.OptionDialogBuilder;
import lib.widget.ProgressLogView;
import lib.widget.ScaleModeView;
import lib.widget.SnackbarHelper;
import lib.widget.ViewUtils;
import log.Log2;
import app.media.DeviceInfo;
import app.media.StorageUtils;
import res.DrawableIds;
import app.database.AppDatabase;
import res.AttrIds;
import app.dialog.AppLinks2;
import app.dialog.FileSavePicker;
import app.dialog.ImageBackgroundOptionView;
import util.ResourceUtils;

public class ToolGifActivity extends MediaPickerActivity {
	/**
	 * Default folder that FileSavePicker offers when no save location has been stored yet.
	 */
	private static final String OUTPUT_DIR = StorageUtils.getExternalStoragePathWith("output");

	/**
	 * Enabled only while the list has at least one item; see onSelectionChanged.
	 */
	private ImageButton delayButton;
	private ImageButton sizeButton;
	/**
	 * The encoding task that is running, or null; cancelEncode clears it.
	 */
	private GifSaveTask encodeTask;
	/**
	 * Created lazily by the first size dialog, then reused, so its state carries over to later
	 * encodes and to forwarded activity results.
	 */
	private ObjectEditor optionsView;
	private FileSavePicker saveHelper;

	/**
	 * Path of the encoded GIF that is waiting to be saved; read by the picker callback and kept
	 * across recreation.
	 */
	private String srcPath = null;
	/**
	 * Preview dialog and name field of the save that is pending; both are cleared on restore
	 * because they point at views of the old instance.
	 */
	private OptionDialogBuilder pendingDialog = null;
	private EditText pendingNameField = null;
	/**
	 * Counter that names extracted frame files in the gif cache folder. Zero means the folder is
	 * emptied before the next extraction; it is kept across recreation so new names never clash
	 * with frames on disk.
	 */
	private long seqNumber = 0;
	/**
	 * Set by onPrepareDestroy so that onPauseHook skips its cache cleanup.
	 */
	private boolean leaving = false;

	/**
	 * Resolves the output path, shows a progress dialog that cannot be dismissed, then starts the
	 * task over all items. Button 1 cancels the encode; button 0 closes the dialog and stays
	 * disabled until the task reports a final state.
	 */
	private void startEncode(
		final int outWidth, final int outHeight,
		final int minOpaqueAlpha, final int bgColor, final int loopCount,
		final int fitMode) {
		final String outPath;

		// If no output path can be resolved, an error is shown and neither the dialog nor the task
		// is started.
		try {
			outPath = getGifOutputPath();
		} catch (LException e) {
			Log2.logException(e);
			ErrorReporter.showErrorWithException(this, 404, e, true);
			return;
		}

		final ProgressLogView logView = new ProgressLogView(this);
		logView.setOnErrorHelpClickListener(new ProgressLogView.HelpClickListener() {
			@Override
			public void onHelpClick(String id) {
				AppLinks2.openFaq(ToolGifActivity.this, id);
			}
		});
		final OptionDialogBuilder progressDialog = new OptionDialogBuilder(this);
		progressDialog.setButtonText(1, ResourceUtils.getString(this, 51));
		progressDialog.setButtonText(0, ResourceUtils.getString(this, 48));
		progressDialog.setCancelable(false);
		progressDialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onItemClick(OptionDialogBuilder dialog, int item) {
				if (item == 1)
					cancelEncode();
				else
					dialog.dismissDialog();
			}
		});
		// Every dismissal cancels the task, including the dismissal after success, and clears the
		// keep-screen-on flag that was set after execute.
		progressDialog.setDismissListener(new OptionDialogBuilder.OnDismissListener() {
			@Override
			public void onDismiss(OptionDialogBuilder dialog) {
				cancelEncode();
				DeviceInfo.setKeepScreenOn(ToolGifActivity.this, false);
			}
		});
		progressDialog.setButtonEnabled(1, true);
		progressDialog.setButtonEnabled(0, false);
		progressDialog.setCustomView(logView);
		progressDialog.setMaxSize(90, 90);

		progressDialog.show();
		encodeTask = new GifSaveTask(
			this, getAllItems(), outPath, outWidth, outHeight,
			minOpaqueAlpha, bgColor, loopCount, fitMode,
			optionsView,
			new GifSaveTask.SaveCallback() {
				@Override
				public void onProgress(int percent, CharSequence message) {
					logView.appendText(message);
					// A negative percent is a log-only update and leaves the progress bar as it
					// is.
					if (percent >= 0) {
						logView.setProgress(percent);
					}
				}

				@Override
				public void onState(String errorMessage, String errorId, boolean cancelled) {
					// Success needs both no error message and no cancellation; a cancel counts as
					// a failure here.
					boolean success = (errorMessage == null && !cancelled);
					logView.setErrorId(errorId);
					logView.showErrorState(success);
					progressDialog.setButtonEnabled(1, false);
					progressDialog.setButtonEnabled(0, true);
					// Once the task finishes the dialog becomes dismissable, and its dismiss
					// listener clears keep-screen-on.
					progressDialog.setCancelable(true); // Allow dismiss
					// On success the progress dialog closes and the save dialog opens for the new
					// file. On failure or cancel the partial output is deleted and the dialog
					// stays open showing the error state.
					if (success) {
						progressDialog.dismissDialog();
						showSaveDialog(outPath, outWidth, outHeight);
					} else {
						FileUtil.deleteQuietly(outPath);
					}
				}
			});
		encodeTask.execute();
		// Keeps the screen awake only while encoding; turned off by the dismiss listener above.
		DeviceInfo.setKeepScreenOn(this, true);
	}

	/**
	 * Prefers the external app-files folder and falls back to internal storage when the external
	 * lookup throws. An exception from the fallback reaches the caller. The file name is fixed, so
	 * each encode overwrites the previous output.
	 */
	private String getGifOutputPath() throws LExternalStorageAccessException {
		String path;
		try {
			path = StorageUtils.getExternalFilesPath(this, "gif", "animation.gif", true);
		} catch (LException e) {
			path = StorageUtils.getInternalFilesPath(this, "gif", "animation.gif", true);
		}
		return path;
	}

	// A GIF input is split into one item per frame; anything else is added as is.
	private void expandGifFrames(ArrayList<MediaItem> result, MediaItem item) {
		// An item without a URI but with an absolute path is given a file URI, so local GIFs can
		// be extracted too.
		Uri itemUri = item.uri;
		if (itemUri == null && item.path.startsWith("/"))
			itemUri = Uri.fromFile(new File(item.path));
		int frameNum = 0;
		// Frames are extracted only when the display name ends in ".gif", checked without regard
		// to case.
		if (itemUri != null
			&& item.displayName.toLowerCase(Locale.US).endsWith(".gif")) {
			// A one-element array lets the anonymous listener count the frames it adds.
			final int[] vp_frameNum = {0};
			try {
				final String dir = StorageUtils.getCachePath(this, "gif", null, true);
				// The cache folder is wiped only while the counter is zero, that is before the
				// first extraction. Later extractions keep the frames that existing items still
				// point at.
				if (seqNumber == 0) {
					StorageUtils.deleteFilesIn(dir);
				}
				FrameExtractor frameExtractor = new FrameExtractor();
				frameExtractor.extract(
					this, itemUri,
					new FrameExtractor.FrameListener() {
						@Override
						public boolean isCancelled() {
							return false;
						}

						@Override
						public String getFramePath(int idx) {
							// Frame files are named by the shared counter, not by idx, so names
							// stay unique across several GIFs. For example, a counter of 7 gives
							// the file "7" and leaves the counter at 8.
							return dir + "/" + String.format(Locale.US, "%d", seqNumber++);
						}

						@Override
						public void onFrame(int idx, String path, int delayTime) {
							// Each frame becomes its own item carrying that frame's delay, with "
							// #idx" appended to its name and label.
							MediaItem child = new MediaItem(path, null, delayTime);
							child.displayName = item.displayName + " #" + idx;
							child.label = item.label + " #" + idx;
							child.mimeType = item.mimeType;
							result.add(child);
							vp_frameNum[0]++;
						}
					});
			} catch (LException e) {
				Log2.logException(e);
			}
			frameNum = vp_frameNum[0];
		}
		// If any frame was added, even before a failure, the original GIF item is dropped. It is
		// kept only when no frames were produced.
		if (frameNum > 0) {
			return;
		}
		result.add(item);
	}

	// Clamps to 10..99999 ms and rounds down to a multiple of 10.
	private int clampDelay(int d) {
		d = Math.max(d, 10);
		d = Math.min(d, 99999);
		// Examples: 5 gives 10, 123 gives 120, and 100000 is first capped to 99999 and then
		// becomes 99990.
		d = (d / 10) * 10;
		return d;
	}

	/**
	 * Shows the output settings dialog, pre-filled from stored values (500 × 500 and a white
	 * background by default). Both sides must lie in 1..2048 before encoding starts; the loop
	 * count is always passed as 0.
	 */
	private void showSizeDialog() {
		final OptionDialogBuilder dialog = new OptionDialogBuilder(this);
		final int presetW, presetH, presetBg;
		final String presetColor, presetFit;
		{
			int prevW = AppDatabase.getInstance().getInt("Tool.Gif.Width", 500);
			int prevH = AppDatabase.getInstance().getInt("Tool.Gif.Height", 500);
			int prevBg = AppDatabase.getInstance().getInt("Tool.Gif.BackgroundColor", Color.WHITE);
			String prevMode = AppDatabase.getInstance().getString("Tool.Gif.ColorMode", "");
			String prevFit = AppDatabase.getInstance().getString("Tool.Gif.Fit", "");

			presetW = prevW;
			presetH = prevH;
			presetBg = prevBg;
			presetColor = prevMode;
			presetFit = prevFit;
		}

		LinearLayout setSizeLayout = new LinearLayout(this);
		setSizeLayout.setOrientation(LinearLayout.VERTICAL);
		setSizeLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		setSizeLayout.setFocusableInTouchMode(true);
		setSizeLayout.setMinimumWidth(ResourceUtils.dpToPx(this, 280));
		int margin = ResourceUtils.dpToPx(this, 8);
		{
			LinearLayout layout1 = new LinearLayout(this);
			layout1.setOrientation(LinearLayout.HORIZONTAL);
			setSizeLayout.addView(layout1);

			TextInputLayout tableLayout = ViewUtils.createTextInputLayout(this);
			tableLayout.setHint(ResourceUtils.getString(this, 104));
			layout1.addView(tableLayout);
			final EditText widthEditTextView = tableLayout.getEditText();
			Objects.requireNonNull(widthEditTextView);
			widthEditTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
			ViewUtils.setImeAction(widthEditTextView, 5);
			widthEditTextView.setMinimumWidth(ResourceUtils.dpToPx(this, 90));
			widthEditTextView.setText(presetW + "");
			ViewUtils.moveCursorToEnd(widthEditTextView);

			TextView xView = ViewUtils.createTextView(this);
			xView.setText(" \u00d7 ");
			layout1.addView(xView);

			tableLayout = ViewUtils.createTextInputLayout(this);
			tableLayout.setHint(ResourceUtils.getString(this, 105));
			layout1.addView(tableLayout);
			final EditText heightEditTextView = tableLayout.getEditText();
			Objects.requireNonNull(heightEditTextView);
			heightEditTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
			ViewUtils.setImeAction(heightEditTextView, 6);
			heightEditTextView.setMinimumWidth(ResourceUtils.dpToPx(this, 90));
			heightEditTextView.setText(presetH + "");
			ViewUtils.moveCursorToEnd(heightEditTextView);

			final ScaleModeView fitView = new ScaleModeView(this);
			fitView.setScaleModeName(presetFit);
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
			lp1.gravity = Gravity.CENTER_VERTICAL;
			layout1.addView(fitView, lp1);

			final ImageBackgroundOptionView bgOptionView =
				new ImageBackgroundOptionView(this, LBitmapCodec.ImageFormat.GIF, null, null);
			bgOptionView.setImageBackgroundColor(presetBg);
			bgOptionView.setGifColorMode(presetColor);
			{
				LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
				lp2.topMargin = margin;
				setSizeLayout.addView(bgOptionView, lp2);
			}
			// Reused once created, so its toggle state persists between dialogs and is what the
			// encode task receives.
			if (optionsView == null) {
				optionsView = new ObjectEditor("Tool.Gif");
			}
			setSizeLayout.addView(optionsView.createTypeToggleView(this));

			final TextView errorView = ViewUtils.createTextView(this);
			errorView.setPadding(margin, margin, margin, 0);
			errorView.setTextColor(ResourceUtils.getColor(this, AttrIds.colorError));
			// The message shows the same 2048 × 2048 limit that the click check enforces.
			Template errorTemplate = new Template(ResourceUtils.getString(this, 203));
			errorTemplate.putValue("maxSize", Formats.formatDimensions(2048, 2048));
			errorView.setText(errorTemplate.render());
			errorView.setVisibility(View.INVISIBLE);
			setSizeLayout.addView(errorView);

			// Typing any text hides the size error again; clearing the field leaves it as it is.
			widthEditTextView.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (s.length() > 0)
						errorView.setVisibility(View.INVISIBLE);
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			heightEditTextView.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (s.length() > 0)
						errorView.setVisibility(View.INVISIBLE);
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			dialog.setButtonText(1, ResourceUtils.getString(this, 51));
			dialog.setButtonText(0, ResourceUtils.getString(this, 48));

			dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
				@Override
				public void onItemClick(OptionDialogBuilder dialog, int item) {
					if (item == 0) {
						// Empty or non-numeric input reads as 0 and fails the check. For example,
						// 3000 × 500 shows the error and keeps the dialog open.
						int outWidth = ViewUtils.getInt(widthEditTextView, 0);
						int outHeight = ViewUtils.getInt(heightEditTextView, 0);
						if (outWidth <= 0 || outWidth > 2048
							|| outHeight <= 0 || outHeight > 2048) {
							errorView.setVisibility(View.VISIBLE);
							return;
						}
						// Dismissing first fires the dismiss listener, which stores the entered
						// values before the encode starts.
						dialog.dismissDialog();
						startEncode(outWidth, outHeight,
							bgOptionView.getGifMinOpaqueValue(),
							bgOptionView.getImageBackgroundColor(),
							0,
							fitView.getScaleMode());
					} else {
						dialog.dismissDialog();
					}
				}
			});
			dialog.setCustomView(setSizeLayout);
			dialog.setDismissListener(new OptionDialogBuilder.OnDismissListener() {
				@Override
				public void onDismiss(OptionDialogBuilder dialog) {
					// Runs on every dismissal, cancel included. Values are stored unchecked, so an
					// invalid size such as 0 is pre-filled next time.
					AppDatabase.getInstance().putInt("Tool.Gif.Width", ViewUtils.getInt(widthEditTextView, 0));
					AppDatabase.getInstance().putInt("Tool.Gif.Height", ViewUtils.getInt(heightEditTextView, 0));
					AppDatabase.getInstance().putInt("Tool.Gif.BackgroundColor",
						bgOptionView.getImageBackgroundColor());
					AppDatabase.getInstance().putString("Tool.Gif.ColorMode",
						bgOptionView.getGifColorMode());
					AppDatabase.getInstance().putString("Tool.Gif.Fit", fitView.getScaleModeName());
				}
			});
			dialog.show();
		}
	}

	/**
	 * Stashes what the picker callback needs, because the picker result arrives later through
	 * onOtherResult. The suggested name gets ".gif" appended.
	 */
	private void setPendingRename(
		String path, String fileName, OptionDialogBuilder dialog, EditText fileNameTV) {
		srcPath = path;
		pendingDialog = dialog;
		pendingNameField = fileNameTV;
		saveHelper.showPicker(fileName + ".gif");
	}

	/**
	 * Copies the encoded file to the chosen URI in the background, behind a busy dialog with a 500
	 * ms delay. The preview dialog is hidden meanwhile and shown again when the busy dialog
	 * closes.
	 */
	private void saveGifTo(final String srcPath0, final Uri destUri, final OptionDialogBuilder dialog) {
		final String srcPath = srcPath0;
		// srcPath can be null when no encode has finished in this instance or the restored one;
		// the save is then ignored.
		if (srcPath == null) {
			return;
		}
		if (dialog != null)
			dialog.setShown(false);

		// Carries the background error over to the dismiss callback, which runs after the copy.
		final LException[] errorHolder = {null};
		final BusyDialogController busyController = new BusyDialogController(this);
		busyController.setDismissCallback(new BusyDialogController.DismissCallback() {
			@Override
			public void onDismissed(BusyDialogController controller) {
				if (dialog != null)
					dialog.setShown(true);

				LException error = errorHolder[0];
				if (error == null) {
					// With a preview dialog open, the success snackbar uses that dialog's wrapper
					// context; otherwise it uses the activity.
					if (dialog != null) {
						MainThread.post2(new Runnable() {
							@Override
							public void run() {
								SnackbarHelper.showResource(dialog.getWrapperContext(), 400, -1);
							}
						});
					} else {
						SnackbarHelper.showResource(ToolGifActivity.this, 400, -1);
					}
				} else {
					ErrorReporter.showErrorWithException(ToolGifActivity.this, 404, error, false);
				}
			}
		});
		busyController.runInBackgroundAfter(
			new Runnable() {
				@Override
				public void run() {
					LException error = null;
					try {
						StreamUtil.copyFileToUri(ToolGifActivity.this, srcPath, destUri);
					} catch (LException e) {
						Log2.logException(e);
						// On failure the partly written destination is removed. File URIs are
						// deleted by path, and other schemes through DocumentUtil.
						if ("file".equals(destUri.getScheme())) {
							String path = destUri.getPath();
							FileUtil.deleteQuietly(path);
						} else {
							DocumentUtil.deleteDocument(ToolGifActivity.this, destUri);
						}
						error = e;
					}
					errorHolder[0] = error;
					// The media scan runs only after a successful copy, using a real path resolved
					// from the URI.
					if (errorHolder[0] == null) {
						StorageUtils.scanMediaFile(ToolGifActivity.this,
							StorageUtils.getRealPathLegacy(ToolGifActivity.this, destUri), null);
					}
				}
			}, 500L);
	}

	/**
	 * Wraps the encoded file in a provider URI under the chosen display name and opens it with an
	 * image/gif intent; a null URI shows an error instead.
	 */
	private void openGifUri(String srcPath, String saveFileName) {
		Uri outFileUri = ProviderHelper.getInstance().createUri(srcPath, saveFileName, "image/gif");
		if (outFileUri == null) {
			ErrorReporter.showError(this, 44);
			return;
		}
		IntentHelper.openUri(this, "image/gif", outFileUri);
	}

	/**
	 * Shows the encoded GIF with a filename field plus share and save buttons. Dismissing the
	 * dialog clears the preview.
	 */
	private void showSaveDialog(final String srcPath, int w, int h) {
		String savedFileName = AppDatabase.getInstance().getString("Tool.Gif.SaveFilename", "animation.gif");
		final GifPreview preview = GifPreview.create(this);
		final OptionDialogBuilder dialog = new OptionDialogBuilder(this);
		if (preview.isZoomable()) {
			dialog.setLinkified(true);
		}
		LinearLayout gifViewLayout = new LinearLayout(this);
		gifViewLayout.setOrientation(LinearLayout.VERTICAL);
		gifViewLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		gifViewLayout.setFocusableInTouchMode(true);

		float scale;
		int previewW, previewH;
		{
			// The larger side is fitted to 80% of the smallest screen width in dp. Example: 1000 ×
			// 500 on a 400 dp screen gives d = 320, scale 0.32 and a 320 × 160 preview.
			int m = Math.max(w, h);
			int smallWdp = DeviceInfo.getSmallestScreenWidthDp(this);
			int d = (int)(smallWdp * 0.8f);
			if (m > d) {
				scale = (float)d / (float)m;
				previewW = (int)(scale * w);
				previewH = (int)(scale * h);
			} else {
				scale = 1.0f;
				previewW = w;
				previewH = h;
			}
		}
		{
			// The preview size is treated as dp here and converted to pixels for the layout.
			int previewWDp = ResourceUtils.dpToPx(this, previewW);
			int previewHDp = ResourceUtils.dpToPx(this, previewH);
			View subPreview = preview.getView(scale);
			gifViewLayout.addView(subPreview, new LinearLayout.LayoutParams(
				previewWDp, previewHDp, 1.0f));
		}

		LinearLayout saveLayout = new LinearLayout(this);
		saveLayout.setOrientation(LinearLayout.HORIZONTAL);
		saveLayout.setPadding(0, ResourceUtils.dpToPx(this, 8), 0, 0);
		gifViewLayout.addView(saveLayout,
			new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		TextInputLayout tableLayout = ViewUtils.createTextInputLayout(this);
		tableLayout.setHint(ResourceUtils.getString(this, 397));
		saveLayout.addView(tableLayout,
			new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

		final EditText fileNameTV = tableLayout.getEditText();
		Objects.requireNonNull(fileNameTV);
		fileNameTV.setInputType(InputType.TYPE_CLASS_TEXT);
		ViewUtils.setImeAction(fileNameTV, 6);
		fileNameTV.setSingleLine(true);
		{
			// Pre-fills the base name of the last saved file, for example "animation" from the
			// default "animation.gif".
			String[] parts = StorageUtils.splitExtension(savedFileName);
			fileNameTV.setText(parts[0]);
			ViewUtils.moveCursorToEnd(fileNameTV);
		}

		final TextView sufTV = ViewUtils.createTextView(this);
		sufTV.setText(".gif");
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
		lp2.rightMargin = ResourceUtils.dpToPx(this, 4);
		saveLayout.addView(sufTV, lp2);

		final int minButtonW = ResourceUtils.dpToPx(this, 48);
		LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.MATCH_PARENT);

		androidx.appcompat.widget.AppCompatImageButton button;
		{
			button = ViewUtils.createImageButton(this);
			button.setImageDrawable(ResourceUtils.getDrawable(this, DrawableIds.share));
			button.setMinimumWidth(minButtonW);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String fileNameWoExt = fileNameTV.getText().toString().trim();
					// The name is trimmed and sanitised before ".gif" is appended, so the field
					// never holds the extension.
					fileNameWoExt = StorageUtils.sanitizeFileNameTrimmed(fileNameWoExt, 4);
					openGifUri(srcPath, fileNameWoExt + ".gif");
				}
			});
			saveLayout.addView(button, lp3);
		}
		{
			button = ViewUtils.createImageButton(this);
			button.setImageDrawable(ResourceUtils.getDrawable(this, DrawableIds.save));
			button.setMinimumWidth(minButtonW);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String gifName = fileNameTV.getText().toString().trim();
					gifName = StorageUtils.sanitizeFileNameTrimmed(gifName, 4);
					// Only stores the pending save and opens the picker; the copy happens in the
					// picker callback.
					setPendingRename(
						srcPath, gifName, dialog, fileNameTV);
				}
			});
			saveLayout.addView(button, lp3);
		}
		dialog.setAnchorView(saveLayout);
		dialog.setButtonText(0,
			ResourceUtils.getString(this, 52));
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onItemClick(OptionDialogBuilder dialog, int item) {
				dialog.dismissDialog();
			}
		});
		dialog.setDismissListener(new OptionDialogBuilder.OnDismissListener() {
			@Override
			public void onDismiss(OptionDialogBuilder dialog) {
				preview.clear();
			}
		});
		dialog.setCustomView(gifViewLayout);
		dialog.show();
		// Loading starts after show, with the encoded size.
		preview.loadGif(srcPath, w, h);
	}

	/**
	 * Maps the chosen entry to 0, -90, +90 or +180 degrees and applies it to the selected items or
	 * to all of them. The flag passed is true only for a non-zero angle. Both this dialog and the
	 * delay dialog close first.
	 */
	private void showRotateDialog(OptionDialogBuilder parentDialog, final boolean selectedOnly) {
		OptionDialogBuilder dialog = new OptionDialogBuilder(this);
		dialog.setItemsArray(new String[]{
			"0\u00b0",
			"-90\u00b0",
			"+90\u00b0",
			"+180\u00b0"}, -1);
		dialog.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
			@Override
			public void onItemSelected(OptionDialogBuilder dialog, int item) {
				dialog.dismissDialog();
				parentDialog.dismissDialog();

				final int angle;
				switch (item) {
					case 0:
						angle = 0;
						break;
					case 1:
						angle = -90;
						break;
					case 2:
						angle = +90;
						break;
					case 3:
						angle = +180;
						break;
					// Any index outside the four entries only closes the dialogs.
					default:
						return;
				}

				applyColorFilter(
					selectedOnly,
					angle, angle != 0);
				refreshAdapter();
			}
		});
		dialog.setButtonText(1,
			ResourceUtils.getString(this, 51));
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onItemClick(OptionDialogBuilder dialog, int item) {
				dialog.dismissDialog();
			}
		});
		dialog.show();
	}

	/**
	 * Maps the four entries to name or time order, ascending or descending. Both this dialog and
	 * the delay dialog close before the order changes.
	 */
	private void showSortDialog(OptionDialogBuilder parentDialog) {
		OptionDialogBuilder dialog = new OptionDialogBuilder(this);
		dialog.setItemsArray(new String[]{
			ResourceUtils.getString(this, 241),
			ResourceUtils.getString(this, 242),
			ResourceUtils.getString(this, 243),
			ResourceUtils.getString(this, 244)}, -1);
		dialog.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
			@Override
			public void onItemSelected(OptionDialogBuilder dialog, int item) {
				dialog.dismissDialog();
				parentDialog.dismissDialog();
				if (item == 0) {
					setSortOrder("name:asc");
				} else if (item == 1) {
					setSortOrder("name:desc");
				} else if (item == 2) {
					setSortOrder("time:asc");
				} else if (item == 3) {
					setSortOrder("time:desc");
				}
			}
		});
		dialog.setButtonText(1,
			ResourceUtils.getString(this, 51));
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onItemClick(OptionDialogBuilder dialog, int item) {
				dialog.dismissDialog();
			}
		});
		dialog.show();
	}

	/**
	 * Clearing the field means a cancel followed by the dismiss-triggered call cancels the task
	 * only once.
	 */
	private void cancelEncode() {
		if (encodeTask != null) {
			encodeTask.cancel();
			encodeTask = null;
		}
	}

	/**
	 * Edits the delay of the selected items, or of all items when nothing is selected; the titles
	 * show the count, or "*" for all. It also opens the rotate and sort dialogs.
	 */
	private void showDelayDialog() {
		OptionDialogBuilder dialog = new OptionDialogBuilder(this);
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		mainLayout.setFocusableInTouchMode(true);

		int margin = ResourceUtils.dpToPx(this, 8);
		LinearLayout.LayoutParams unspecifiedLp = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
		unspecifiedLp.leftMargin = margin;
		unspecifiedLp.rightMargin = margin;
		unspecifiedLp.topMargin = margin;
		unspecifiedLp.bottomMargin = margin;

		boolean selectedOnly;
		String num_items;
		{
			boolean hasSelection = hasSelection();
			selectedOnly = hasSelection;
			num_items = hasSelection ? String.valueOf(getSelectedCount()) : "*";
		}
		num_items = " (" + num_items + ")";

		LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
		{
			TextView msgTV = ViewUtils.createTextView(this);
			msgTV.setText(ResourceUtils.getString(this, 293) + num_items);
			mainLayout.addView(msgTV);
		}
		LinearLayout layout1 = new LinearLayout(this);
		layout1.setOrientation(LinearLayout.VERTICAL);
		mainLayout.addView(layout1, unspecifiedLp);
		{
			LinearLayout layout2 = new LinearLayout(this);
			layout2.setOrientation(LinearLayout.HORIZONTAL);
			layout1.addView(layout2, mlp);

			final EditText etv = ViewUtils.createEditText(this);
			etv.setInputType(InputType.TYPE_CLASS_NUMBER);
			ViewUtils.setImeAction(etv, 6);
			// Five digits cap the input at 99999, the upper bound of clampDelay.
			etv.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
			etv.setMinimumWidth(ResourceUtils.dpToPx(this, 100));
			LinearLayout.LayoutParams lpm = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
			lpm.setMarginEnd(margin);
			layout2.addView(etv);

			final TextView msv = ViewUtils.createTextView(this);
			layout2.addView(msv);
			etv.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					int delay = ViewUtils.getInt(etv, 0);
					// Integer division truncates to hundredths of a second. For example, 1234
					// gives 123 and then shows 1.23 sec.
					msv.setText(" ms ( " + delay / 10 / 100.0 + "sec )");
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			View.OnClickListener onClickListener =
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The value is clamped before use and stored as the new default;
						// createItemStyle reads that stored value back.
						int delay = ViewUtils.getInt(etv, 0);
						delay = clampDelay(delay);
						applyTagToItems(selectedOnly, delay);
						refreshAdapter();
						AppDatabase.getInstance().putInt("Tool.Gif.FrameDelay", delay);
						dialog.dismissDialog();
					}
				};
			LinearLayout buttonLayout = new LinearLayout(this);
			buttonLayout.setOrientation(LinearLayout.VERTICAL);
			buttonLayout.setPadding(0, margin, 0, 0);
			layout1.addView(buttonLayout, mlp);

			// Without a selection the field shows the stored delay, clamped; with a selection it
			// shows getSelectedValue.
			if (!selectedOnly) {
				int previousDelay = AppDatabase.getInstance().getInt("Tool.Gif.FrameDelay", 500);
				previousDelay = clampDelay(previousDelay);
				etv.setText(previousDelay + "");
				ViewUtils.moveCursorToEnd(etv);
				androidx.appcompat.widget.AppCompatButton applyToAllButton =
					ViewUtils.createButton(this);
				applyToAllButton.setText(
					ResourceUtils.getString(this, 294));
				applyToAllButton.setOnClickListener(onClickListener);

				buttonLayout.addView(applyToAllButton, mlp);
			} else {
				etv.setText(getSelectedValue() + "");
				ViewUtils.moveCursorToEnd(etv);
				androidx.appcompat.widget.AppCompatButton applyToAllButton =
					ViewUtils.createButton(this);
				applyToAllButton.setText(
					ResourceUtils.getString(this, 295));
				applyToAllButton.setOnClickListener(onClickListener);
				buttonLayout.addView(applyToAllButton, mlp);
			}

			View moreDivider = new DividerView(this);
			moreDivider.setPadding(0, 0, 0, margin);
			mainLayout.addView(moreDivider);
			layout2 = new LinearLayout(this);
			layout2.setOrientation(LinearLayout.HORIZONTAL);
			mainLayout.addView(layout2);

			LinearLayout.LayoutParams lpw = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);

			androidx.appcompat.widget.AppCompatButton changeOrientation =
				ViewUtils.createButton(this);
			changeOrientation.setText(
				ResourceUtils.getString(this, 704) + num_items);
			changeOrientation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The rotate and sort dialogs get this dialog so they can close it after a
					// choice.
					showRotateDialog(dialog, selectedOnly);
				}
			});
			layout2.addView(changeOrientation, lpw);

			androidx.appcompat.widget.AppCompatButton sortButton =
				ViewUtils.createButton(this);
			sortButton.setText(
				ResourceUtils.getString(this, 240));
			sortButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showSortDialog(dialog);
				}
			});
			layout2.addView(sortButton, lpw);
		}
		dialog.setButtonText(1,
			ResourceUtils.getString(this, 51));
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onItemClick(OptionDialogBuilder dialog, int item) {
				dialog.dismissDialog();
			}
		});
		dialog.setCustomView(mainLayout);
		dialog.setSizePercent(360, 0);
		dialog.show();
	}

	@Override
	protected MediaPickerActivity.PickerHooks createHooks() {
		// Every added item passes through expandGifFrames, so a GIF enters the list as its frames.
		return new MediaPickerActivity.PickerHooks() {
			@Override
			public void addItem(Context ctx, ArrayList<MediaItem> list, MediaItem item) {
				expandGifFrames(list, item);
			}
		};
	}

	@Override
	protected InterstitialManager createStatusView() {
		Intent intent = getIntent();
		// When launched with the FROM_TOOL_ACTIVITY extra set to true, a tool-specific manager is
		// built with this tool's title; otherwise the parent's manager is used.
		if (intent != null && intent.getBooleanExtra("FROM_TOOL_ACTIVITY", false)) {
			return new InterstitialManager(this, 2, ResourceUtils.getString(this, 292), null, true);
		}
		return super.createStatusView();
	}

	@Override
	public void onPrepareDestroy() {
		// Set before super runs, so a pause during this teardown does not enqueue cache cleanup.
		leaving = true;
		super.onPrepareDestroy();
	}

	@Override
	protected String getTag() {
		return "Tool.Gif";
	}

	@Override
	protected MediaPickerActivity.ItemStyle createItemStyle() {
		return new MediaPickerActivity.ItemStyle() {
			@Override
			public int getMaxCount() {
				// Returns the stored default frame delay, clamped the same way as in the delay
				// dialog.
				return clampDelay(AppDatabase.getInstance().getInt("Tool.Gif.FrameDelay", 500));
			}

			@Override
			public String getLabel(int delay) {
				// Milliseconds shown as seconds; for example, 500 gives "0.5s".
				return (delay / 1000.0) + "s";
			}
		};
	}

	@Override
	protected String getStateKey() {
		return "gif";
	}

	@Override
	protected String getTitleText() {
		return ResourceUtils.getString(this, 292);
	}

	@Override
	protected void onSelectionChanged() {
		// Both buttons depend on the total item count, not on the selection.
		delayButton.setEnabled(getItemCount() > 0);
		sizeButton.setEnabled(getItemCount() > 0);
	}

	@Override
	protected void onOtherResult(int requestCode, int resultCode, Intent data) {
		// Results go to the options editor first, when it exists, and then always to the save
		// picker.
		if (optionsView != null) {
			optionsView.onActivityResult(this, requestCode, resultCode, data);
		}
		saveHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void initViews() {
		{
			delayButton = addButton(
				ResourceUtils.getDrawable(this, DrawableIds.timer));
			delayButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showDelayDialog();
				}
			});
		}
		{
			sizeButton = addButton(
				ResourceUtils.getIconDrawable(this, DrawableIds.save));
			sizeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showSizeDialog();
				}
			});
		}
		{
			// Starts with every item selected and allows the same image to be added more than
			// once.
			setSelectAll(true);
			setAllowDuplicates(true);

			// 6080 is the picker's request code, and "Tool.Gif.SavePath" is the key under which it
			// stores the folder.
			saveHelper = new FileSavePicker(
				this, 6080,
				null, "Tool.Gif.SavePath", OUTPUT_DIR, null, "animation.gif", getTag() + ".SaveUri",
				"image/gif", ".gif", new FileSavePicker.UriCallback() {
				@Override
				public void onFileChosen(Uri uri, String pathOrName) {
					// A chosen name is stored as the next default and its base name is written
					// back into the pending dialog's field.
					if (pathOrName != null) {
						AppDatabase.getInstance().putString("Tool.Gif.SaveFilename", pathOrName);
						String[] parts = StorageUtils.splitExtension(pathOrName);
						if (pendingNameField != null) {
							pendingNameField.setText(parts[0]);
						}
					}
					// Uses the fields set by setPendingRename; after recreation pendingDialog is
					// null, so the snackbar falls back to the activity.
					saveGifTo(srcPath, uri, pendingDialog);
				}
			});
		}
	}

	@Override
	protected void releaseResources() {
		// Stops any running encode when the activity releases its resources.
		cancelEncode();
	}

	@Override
	protected void onPauseHook() {
		// Queues cleanup of the gif cache only when the activity is finishing and onPrepareDestroy
		// has not run.
		if (this.isFinishing() && !this.leaving) {
			FolderCleaner.getInstance().enqueue("cache:gif");
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// Restores the pending source path and frame counter so a save and later extractions keep
		// working after recreation.
		srcPath = state.getString("srcPath", null);
		seqNumber = state.getLong("seqNumber", 0);
		pendingDialog = null;
		pendingNameField = null;
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putString("srcPath", srcPath);
		state.putLong("seqNumber", seqNumber);
	}

	/**
	 * Returns true unconditionally.
	 */
	protected boolean allowsTransparency() {
		return true;
	}
}
