/*
 * Shows a loaded image scaled to fit, with a grid that splits it into equal cells, and passes the
 * image and cell size to a save task. The grid comes either from a column and row count (mode 0)
 * or from a cell size in pixels (mode 1). Both pairs live in gridSizes, are restored from
 * AppDatabase in the constructor and are saved again by the grid dialog. loadImageAsync decodes
 * into imageHolder in the background, onDraw previews the grid, and showOutputDialog collects the
 * output options. After ConfirmClickListener and ConfirmStartCallback, createAndRunTask runs a
 * CropPuzzleSaveTask using the same cell arithmetic as onDraw.
 */
package app.activity;

import static app.storage.Formats.formatDimensions;
import static app.storage.Formats.formatRatio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Objects;

import app.activity2.BaseActivity;
import app.activity2.RestoreParam;
import app.dialog.AppLinks2;
import app.dialog.AppSettings;
import app.dialog.FileChooser;
import app.dialog.FilenameTemplate;
import app.dialog.ImageBackgroundOptionView;
import app.dialog.ImageFormatSpinner;
import app.dialog.StorageFileChecker;
import app.dialog.StorageHelper;
import app.database.AppDatabase;
import lib.exception.LException;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.image.bitmap.LBitmapCodec.ImageFormat;
import lib.widget.BusyDialogController;
import lib.widget.ErrorReporter;
import lib.widget.OptionDialogBuilder;
import lib.widget.ProgressLogView;
import lib.widget.SuffixButton;
import lib.widget.ViewUtils;
import log.Log2;
import app.media.DeviceInfo;
import app.media.StorageUtils;
import app.color.metadata.ExifHandler;
import app.color.metadata.ImageOrientation;
import app.pdf.Settings2;

public class CropPuzzleView extends View {

	/**
	 * Told, after a background load ends, whether imageHolder now holds a bitmap; a failed decode
	 * reports false.
	 */
	public interface CropListener {
		void onFinished(boolean loaded);
	}

	private static final String overwriteKey;
	private static final String defaultDirectory;

	static {
		// The overwrite choice is stored under a different key depending on scoped storage
		// support, so the two storage modes keep separate settings.
		overwriteKey = "Tool.PuzzleCrop" + (StorageFileChecker.scopedStorageSupported ? ".Overwrite2" : ".Overwrite");
		// Fallback output directory, also used when a stored content URI can't be used because SAF
		// is disabled.
		defaultDirectory = StorageUtils.getExternalStoragePathWith("output");
	}

	private final CropListener listener;
	private final int gridColor, gridShadowColor, gridWidth, gridShadowWidth;
	private final int margin, labelBackgroundColor, labelTextColor;
	private final Paint imagePaint, gridPaint, labelPaint;
	private final ExifHandler exifInfo;
	private final BitmapHolder imageHolder;
	/**
	 * Pixel budget for decoding, set through setMaxPixels; loadBitmap reads it when picking the
	 * sample size, so it must be set before loadImageAsync.
	 */
	private long maxPixels;
	/**
	 * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL; onDraw hides the size label while
	 * it is set.
	 */
	private boolean touching = false;
	/**
	 * Reused on every draw and reset before the grid lines are rebuilt.
	 */
	private final Path gridPath = new Path();

	private int mode = 0;	// 0: Number of columns and rows, 1: Cell size

	/**
	 * Row 0 holds columns and rows, and row 1 holds cell width and height in pixels. Both rows are
	 * kept so that switching mode keeps the other mode's values. The constructor and the grid
	 * dialog keep each entry at 1 or more, which mode 0 relies on when dividing by it.
	 */
	private final int[][] gridSizes = new int[][] {
			{ 3, 3 },			// Count
			{ 100, 100 },		// Pixel size
	};

	/**
	 * Draws text on a filled box centered horizontally at the top edge, padded by 0.2 of the text
	 * height on every side. Example: text 20 px tall and 100 px wide gets padding 4 and a 108 x 28
	 * box, which in a 500 px wide view starts at x = 196.
	 */
	private void drawLabel(final Canvas canvas, final int viewWidth, final String text) {
		final float textWidth = labelPaint.measureText(text);
		final float ascent, textHeight;
		{
			final float ascent2 = labelPaint.ascent();
			textHeight = labelPaint.descent() - ascent2;
			ascent = ascent2;
		}

		final float padCell = 0.2f;					// Relative to text height
		final float padding = padCell * textHeight;

		final float maxWidth = textWidth + 2 * padding;
		final float left = (viewWidth - maxWidth) / 2;
		final float top = 0;
		final float right = left + maxWidth;
		final float bottom = top + (textHeight + 2 * padding);

		labelPaint.setColor(labelBackgroundColor);
		canvas.drawRect(left, top, right, bottom, labelPaint);
		labelPaint.setColor(labelTextColor);

		// Ascent is negative, so top + padding - ascent puts the baseline one ascent below the
		// padded top, keeping the glyphs inside the box.
		canvas.drawText(text, left + padding, top + padding - ascent, labelPaint);
	}

	/**
	 * Display name of the loaded image, set only after a successful load; createAndRunTask derives
	 * the source file name for the output from it.
	 */
	private String sourcePath;

	/**
	 * Runs on a background thread from loadImageAsync. It frees the previous bitmap, decodes the
	 * URI, reads its EXIF data and applies the EXIF orientation. On any LException it logs, shows
	 * an error and returns with the holder left empty.
	 */
	private void loadBitmap(final Uri uri) {
		final Context context = getContext();

		// onDraw is synchronized on this view, so the old bitmap is never released in the middle
		// of a draw.
		synchronized (this) {
			imageHolder.release();
		}

		Bitmap bitmap;

		try {
			bitmap = BitmapUtils.decodeUri(
					context, uri, Bitmap.Config.ARGB_8888,
					true, new BitmapUtils.DecodeCallback() {
						@Override
						public int getSampleSize(final int width, final int height) {
							// The sample size is chosen from the image's full size and the
							// maxPixels budget.
							return BitmapUtils.calculateSampleSize(width, height, maxPixels);
						}
						@Override
						public boolean accept(final ImageFormat format, final int width, final int height) {
							return true;
						}
					});
			// A failure to read EXIF takes the same error path as a decoding failure.
			exifInfo.load(context, uri);
		} catch (final LException e) {
			Log2.error(e);
			ErrorReporter.showErrorWithException(context, 44, e, true);
			return;
		}

		final int orientation = exifInfo.getOrientation();
		if (ImageOrientation.hasTransform(orientation)) {
			final Bitmap bitmap2;

			try {
				bitmap2 = BitmapUtils.applyOrientation(bitmap, orientation);
			} catch (final LException e) {
				Log2.error(e);
				ErrorReporter.showErrorWithException(context, 44, e, true);
				return;
			} finally {
				// The unrotated bitmap is recycled in every case, after a successful transform as
				// well as after a failed one.
				BitmapUtils.recycle(bitmap);
			}

			bitmap = bitmap2;
		}

		imageHolder.setBitmap(bitmap);

		sourcePath = StorageUtils.getDisplayName(context, uri);
	}

	/**
	 * Running save task, or null; cancelTask clears it.
	 */
	private CropPuzzleSaveTask task;

	/**
	 * Opens a non-cancelable progress dialog and derives the cell size from the current mode
	 * exactly as onDraw does. It then starts a CropPuzzleSaveTask with that size and the output
	 * options. Button 1 cancels while the task runs. When the task reports its final state, button
	 * 1 is disabled and button 0 is enabled to close the dialog. Closing the dialog cancels any
	 * task still held and turns keep-screen-on back off.
	 */
	void createAndRunTask(
			final String directory, final String fileTemplate, final SuffixButton.FormatItem suffixItem, final boolean overwrite,
			final StorageFileChecker checker,
			final ImageFormat format, final int quality, final int backgroundColor, final Settings2 settings) {
		final Context context = getContext();

		final ProgressLogView progressView = new ProgressLogView(context);
		progressView.setOnErrorHelpClickListener(new ProgressLogView.HelpClickListener() {
			@Override
			public void onHelpClick(final String id) {
				AppLinks2.openFaq(context, id);
			}
		});

		final OptionDialogBuilder dialogBuilder = new OptionDialogBuilder(context);
		dialogBuilder.setButtonText(1, util.ResourceUtils.getString(context, 51));
		dialogBuilder.setButtonText(0, util.ResourceUtils.getString(context, 48));
		dialogBuilder.setCancelable(false);

		dialogBuilder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onButtonClick(final OptionDialogBuilder dlg, final int buttonIndex) {
				if (buttonIndex == 1) {	// Cancel
					cancelTask();
				} else {
					dlg.dismissDialog();
				}
			}
		});

		dialogBuilder.setDismissListener(new OptionDialogBuilder.OnDismissListener() {
			@Override
			public void onDismiss(final OptionDialogBuilder dlg) {
				// Does nothing when button 1 already cancelled the task, because cancelTask nulls
				// the field.
				cancelTask();
				DeviceInfo.setKeepScreenOn(BaseActivity.requireActivity(context), false);
			}
		});

		dialogBuilder.setButtonEnabled(1, true);
		// Button 0 stays disabled and the dialog non-cancelable until onStateChanged, so while the
		// task runs the only action offered is cancelling.
		dialogBuilder.setButtonEnabled(0, false);
		dialogBuilder.setCustomView(progressView);
		dialogBuilder.setMaxSize(90, 90);
		dialogBuilder.show();

		final int fullWidth = imageHolder.getWidth(),
				fullHeight = imageHolder.getHeight();
		final int cellWidth, cellHeight;

		// Same clamping as onDraw: mode 1 caps the cell at the image size, and mode 0 divides the
		// image by the counts. Example: 3 x 3 on a 1000 x 700 image gives 333 x 233 cells. Both
		// stay at least 1, so a count of 5000 on a 1000 px wide image still gives 1 px cells.
		if (mode == 1) {
			cellWidth = Math.max(Math.min(gridSizes[1][0], fullWidth), 1);
			cellHeight = Math.max(Math.min(gridSizes[1][1], fullHeight), 1);
		} else {
			cellWidth = Math.max(Math.min(fullWidth / gridSizes[0][0], fullWidth), 1);
			cellHeight = Math.max(Math.min(fullHeight / gridSizes[0][1], fullHeight), 1);
		}

		task = new CropPuzzleSaveTask(
				BaseActivity.requireActivity(context), imageHolder,
				cellWidth, cellHeight,
				StorageUtils.getFileName(sourcePath), directory,
				fileTemplate, suffixItem, overwrite,
				checker, format, quality, backgroundColor,
				settings,
				new CropPuzzleSaveTask.TaskCallback() {
					@Override
					public void onProgress(final int progressValue, final CharSequence message) {
						progressView.appendText(message);

						// A negative progress value only appends the message and leaves the
						// progress bar as it is.
						if (progressValue >= 0) {
							progressView.setProgress(progressValue);
						}
					}

					@Override
					public void onStateChanged(final boolean cancelled, final String errorId, final boolean success) {
						progressView.setErrorId(errorId);
						// The error state is shown only for a run that was neither cancelled nor
						// successful.
						progressView.showErrorState(!cancelled && !success);

						dialogBuilder.setButtonEnabled(1, false);
						dialogBuilder.setButtonEnabled(0, true);
						dialogBuilder.setCancelable(true);
					}
				});
		task.execute();

		// The screen stays on while the task runs; the dismiss listener turns this off again.
		DeviceInfo.setKeepScreenOn(BaseActivity.requireActivity(context), true);
	}

	/**
	 * Nulls the field after cancelling, so later calls, such as the dismiss listener after the
	 * cancel button, do nothing.
	 */
	private void cancelTask() {
		if (task != null) {
			task.cancel();
			task = null;
		}
	}

	/**
	 * Reads colors and sizes from resources and sets up the three paints. It then restores the
	 * mode and both grid size pairs from AppDatabase, replacing unusable stored values with
	 * defaults.
	 */
	public CropPuzzleView(final Context context, final CropListener listener) {
		super(context);
		this.listener = listener;

		gridColor = util.ResourceUtils.getColor(context, res.ColorRes.gridColor);
		gridShadowColor = util.ResourceUtils.getColor(context, res.ColorRes.gridShadowColor);
		gridWidth = util.ResourceUtils.getGridWidth(context);
		gridShadowWidth = util.ResourceUtils.getGridShadowWidth(context);
		margin = util.ResourceUtils.getDimension(context, 8);

		labelBackgroundColor = util.ResourceUtils.getColor(context, res.ColorRes.labelBackgroundColor);
		labelTextColor = util.ResourceUtils.getColor(context, res.ColorRes.labelTextColor);

		final Paint imagePaint = new Paint();
		imagePaint.setAntiAlias(true);
		imagePaint.setDither(false);
		imagePaint.setFilterBitmap(true);
		this.imagePaint = imagePaint;

		final Paint gridPaint = new Paint();
		gridPaint.setAntiAlias(true);
		gridPaint.setDither(false);
		gridPaint.setFilterBitmap(true);
		gridPaint.setColor(Color.WHITE);
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setStrokeJoin(Paint.Join.ROUND);
		gridPaint.setStrokeCap(Paint.Cap.ROUND);
		gridPaint.setStrokeWidth(0);	// Hair-line!
		this.gridPaint = gridPaint;

		final Paint labelPaint = new Paint();
		labelPaint.setAntiAlias(true);
		labelPaint.setDither(false);
		labelPaint.setFilterBitmap(true);
		labelPaint.setColor(labelTextColor);
		labelPaint.setStyle(Paint.Style.FILL);
		labelPaint.setTextSize(util.ResourceUtils.getDimension(context, 14));
		this.labelPaint = labelPaint;

		exifInfo = new ExifHandler();
		imageHolder = new BitmapHolder(context);

		// Load with previous settings
		{
			// Any stored value other than "CellSize", including the default "ColRow", selects mode
			// 0.
			mode = AppDatabase.getInstance().getString("Tool.PuzzleCrop.Mode", "ColRow").equals("CellSize") ? 1 : 0;

			{
				// Stored as two comma-separated numbers; a value without a comma, such as the
				// empty default, splits into one element and is skipped.
				final String[] sa = AppDatabase.getInstance().getString("Tool.PuzzleCrop.ColRow", "").split(",");

				if (sa.length >= 2) {
					try {
						// Parse failures are ignored; if only the second number fails, the first
						// parsed value stays in place.
						gridSizes[0][0] = Integer.parseInt(sa[0]);
						gridSizes[0][1] = Integer.parseInt(sa[1]);
					} catch (final Exception e) {

					}
				}
			}
			{
				final int[] ia = gridSizes[0];
				// Resets both when either is zero or negative, so mode 0 never divides by zero;
				// for example, "0,4" becomes 3 x 3.
				if (ia[0] <= 0 || ia[1] <= 0) {
					ia[0] = 3;
					ia[1] = 3;
				}
			}
			{
				final String[] sa = AppDatabase.getInstance().getString("Tool.PuzzleCrop.CellSize", "").split(",");

				if (sa.length >= 2) {
					try {
						gridSizes[1][0] = Integer.parseInt(sa[0]);
						gridSizes[1][1] = Integer.parseInt(sa[1]);
					} catch (final Exception e) {

					}
				}
			}
			{
				final int[] ia = gridSizes[1];
				// Same guard for the pixel size, with a default of 100 x 100.
				if (ia[0] <= 0 || ia[1] <= 0) {
					ia[0] = 100;
					ia[1] = 100;
				}
			}
		}
	}


	/**
	 * Stops any running save and frees the bitmap; onDraw then returns early and shows nothing.
	 */
	public void release() {
		cancelTask();
		imageHolder.release();
	}

	/**
	 * Decodes on the busy dialog's background runnable. The outcome is reported through the
	 * listener once the dialog is dismissed, reading hasBitmap at that point so that a failed load
	 * reports false.
	 */
	public void loadImageAsync(final Uri uri) {
		final Context context = getContext();

		final BusyDialogController controller = new BusyDialogController(context);
		controller.setDismissCallback(new BusyDialogController.DismissCallback() {
			@Override
			public void onDismissed(final BusyDialogController controller) {
				listener.onFinished(imageHolder.hasBitmap());
			}
		});
		controller.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					loadBitmap(uri);
					// postInvalidate rather than invalidate, because this runs off the UI thread.
					postInvalidate();
				} catch (final Exception e) {
					// Other exceptions are only logged; the dismiss callback still reports whether
					// a bitmap is held.
					Log2.error(e);
				}
			}
		});
	}

	/**
	 * Takes a picker result restored through rp for request code 8000, the same code
	 * DirectoryPickListener uses, and stores the trimmed directory; a null result leaves the
	 * stored directory unchanged.
	 */
	public void chooseDirectory(final RestoreParam rp) {
		final String dirPath = FileChooser.resolveFilePath(getContext(), rp, 8000);

		if (dirPath != null) {
			AppDatabase.getInstance().putString("Tool.PuzzleCrop.Directory", dirPath.trim());
			FileChooser.launchNamedIntent(getContext(), 396);
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		ViewUtils.attachToWindow(this);
	}

	/**
	 * Synchronized with loadBitmap's release, so the bitmap can't be freed while it is drawn. The
	 * image is drawn on a scaled canvas. The grid, centered on the image, is drawn unscaled in
	 * view coordinates so that its stroke widths stay in screen pixels.
	 */
	@Override
	protected synchronized void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		if (!imageHolder.hasBitmap()) {
			return;
		}

		final int viewWidth = getWidth();
		final int viewHeight = getHeight();

		final int fullWidth = imageHolder.getWidth();
		final int fullHeight = imageHolder.getHeight();

		final float scale;
		{
			// The fit scale leaves the margin around the image and never enlarges past 2x.
			// Example: a 1000 x 500 image, with 540 and 900 left after the margin, gets dx 0.54
			// and dy 1.8, so the scale is 0.54. The max with 1 keeps the scale positive before the
			// view has a size.
			final float dx = Math.max(viewWidth - margin, 1) / (float)fullWidth;
			final float dy = Math.max(viewHeight - margin, 1) / (float)fullHeight;
			scale = Math.min(Math.min(dx, dy), 2);
		}

		// Center bitmap on canvas
		final int cx, cy;
		{
			// Offsets are in image pixels, because the bitmap is drawn after canvas.scale;
			// dividing the view size by the scale converts it to those units. Example: a width of
			// 1080 at scale 0.54 is 2000 image pixels, so cx = (2000 - 1000) / 2 = 500.
			final float dx = (viewWidth / scale - fullWidth) / 2;
			final float dy = (viewHeight / scale - fullHeight) / 2;
			cx = (int)dx;
			cy = (int)dy;
		}

		// Cell size
		final int cellWidth, cellHeight;

		if (mode == 1) {
			cellWidth = Math.max(Math.min(gridSizes[1][0], fullWidth), 1);
			cellHeight = Math.max(Math.min(gridSizes[1][1], fullHeight), 1);
		} else {
			cellWidth = Math.max(Math.min(fullWidth / gridSizes[0][0], fullWidth), 1);
			cellHeight = Math.max(Math.min(fullHeight / gridSizes[0][1], fullHeight), 1);
		}

		// Pieces
		final int gridCols = fullWidth / cellWidth;
		// Only whole cells count, and the spare strip is split on both sides of the grid. Example:
		// a 250 px wide image with 100 px cells gives 2 columns and 50 px spare, so cx2 is cx +
		// 25.
		final int gridRows = fullHeight / cellHeight;

		// Draw source bitmap
		{
			canvas.save();
			canvas.scale(scale, scale, 0, 0);
			BitmapUtils.drawBitmap(canvas, imageHolder.getBitmap(), cx, cy, imagePaint, false);
			canvas.restore();
		}

		// Center the grid on the image
		final int cx2 = cx + (int)((fullWidth - (gridCols * cellWidth)) / 2f);
		final int cy2 = cy + (int)((fullHeight - (gridRows * cellHeight)) / 2f);

		// Draw grid
		final int left = (int)(cx2 * scale);
		// Converted from image to view pixels here, because the grid is drawn after
		// canvas.restore.
		final int top = (int)(cy2 * scale);
		final float right = left + (gridCols * cellWidth) * scale;
		final float bottom = top + (gridRows * cellHeight) * scale;

		{
			gridPath.reset();

			// Uses <= so the closing edge gets a line too: n columns need n + 1 vertical lines.
			for (int ix = 0; ix <= gridCols; ++ix) {
				final float x = left + (ix * cellWidth) * scale;

				gridPath.moveTo(x, top);
				gridPath.lineTo(x, bottom);
			}
			for (int iy = 0; iy <= gridRows; ++iy) {
				final float y = top + (iy * cellHeight) * scale;

				gridPath.moveTo(left, y);
				gridPath.lineTo(right, y);
			}

			// The same path is stroked twice, first with the shadow width and color and then with
			// the grid color on top, so each grid line sits over its shadow.
			gridPaint.setStrokeWidth(gridShadowWidth);
			gridPaint.setColor(gridShadowColor);
			canvas.drawPath(gridPath, gridPaint);

			gridPaint.setStrokeWidth(gridWidth);
			gridPaint.setColor(gridColor);
			canvas.drawPath(gridPath, gridPaint);
		}

		// Draw label
		if (!touching) {
			// Mode 1 leads with the cell size and mode 0 with the column and row ratio. Both show
			// the counts actually fitted to the image, which can differ from the stored setting.
			if (mode == 1) {
				drawLabel(canvas, viewWidth, formatDimensions(cellWidth, cellHeight) + " (" + formatRatio(gridCols, gridRows) + ")");
			} else {
				drawLabel(canvas, viewWidth, formatRatio(gridCols, gridRows) + " (" + formatDimensions(cellWidth, cellHeight) + ")");
			}
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		final int actionCode = event.getActionMasked();

		switch (actionCode) {
		// Returning true on ACTION_DOWN keeps the gesture coming to this view, so the matching UP
		// or CANCEL arrives and clears touching.
		case MotionEvent.ACTION_DOWN:
			touching = true;
			postInvalidate();
			return true;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			touching = false;
			postInvalidate();
			return true;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Builds the output options dialog from the stored settings and wires it to
	 * DirectoryPickListener and ConfirmClickListener. Both share the one-element paths array with
	 * the dismiss listener. The dismiss listener writes the current directory, filename, overwrite
	 * choice, format, quality and PDF options back.
	 */
	public void showOutputDialog() {
		final Context context = getContext();

		String directory = AppDatabase.getInstance().getString("Tool.PuzzleCrop.Directory", defaultDirectory);
		final String fileTemplate = AppDatabase.getInstance().getString("Tool.PuzzleCrop.Filename", "{#name#}");
		final boolean overwrite = AppDatabase.getInstance().getBoolean(overwriteKey, false);
		final ImageFormat format = LBitmapCodec.formatFromName(AppDatabase.getInstance().getString("Tool.PuzzleCrop.Format", LBitmapCodec.constantName(ImageFormat.JPEG)));
		final int quality = AppDatabase.getInstance().getInt("Tool.PuzzleCrop.Quality", 95);

		// Setup dialog
		final ScrollView scrollView = new ScrollView(context);
		final LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setFocusableInTouchMode(true);
		scrollView.addView(container);

		// Create layout
		final LinearLayout.LayoutParams layout_FF = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layout_FF.bottomMargin = util.ResourceUtils.getDimension(context, 8);

		// One-element holder, so a directory chosen later in the picker is seen by the confirm and
		// dismiss listeners.
		final String[] paths = new String[] { directory };

		// Directory label
		final TextView label = ViewUtils.createPaddedTextView(context);
		label.setText(util.ResourceUtils.getString(context, 396));

		container.addView(label);

		// Directory button
		final androidx.appcompat.widget.AppCompatButton directoryButton = ViewUtils.createAppCompatWidget(context);
		directoryButton.setSingleLine(false);
		container.addView(directoryButton, layout_FF);

		// Filename row : Filename + suffix & badge
		final LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		container.addView(row, layout_FF);

		// Filename
		final TextInputLayout filenameLayout = ViewUtils.createTextInputLayout(context);
		filenameLayout.setHint(util.ResourceUtils.getString(context, 397));
		row.addView(filenameLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		final EditText filenameTextView = filenameLayout.getEditText();
		Objects.requireNonNull(filenameTextView);
		filenameTextView.setInputType(InputType.TYPE_CLASS_TEXT);
		ViewUtils.setImeAction(filenameTextView, EditorInfo.IME_ACTION_DONE);
		filenameTextView.setSingleLine(true);

		filenameTextView.setText(fileTemplate);
		ViewUtils.moveCursorToEndDeferred(filenameTextView);

		// Suffix Button
		final SuffixButton suffixButton = new SuffixButton(context);
		suffixButton.setTurnOffEnabled(false);
		suffixButton.setUseFormatNameForButtonText(true);
		final SuffixButton.FormatItem suffixItem = new SuffixButton.FormatItem("_", 1, new SuffixButton.NumericFormat());
		suffixButton.bind(new SuffixButton.FormatItem[] { suffixItem }, "Tool.PuzzleCrop.Suffix");

		row.addView(suffixButton);

		// Filename template button
		final androidx.appcompat.widget.AppCompatImageButton templateButton = ViewUtils.createSpinner(context);
		templateButton.setImageDrawable(util.ResourceUtils.getDrawable(context, res.DrawableIds.templateIcon));

		templateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The template host offers only the name field: no EXIF, number or size, and a
				// serial number of 0.
				FilenameTemplate.showTemplateMenu(context, new FilenameTemplate.TemplateHost() {
					@Override
					public void insertText(final String text) {
						filenameTextView.append(text);
					}

					@Override
					public boolean hasExif() {
						return false;
					}

					@Override
					public long getSerialNumber() {
						return 0;
					}

					@Override
					public boolean hasName() {
						return true;
					}

					@Override
					public boolean hasNumber() {
						return false;
					}

					@Override
					public void setSerialNumber(final long number) {
					}

					@Override
					public boolean hasSize() {
						return false;
					}
				});
			}
		});

		row.addView(templateButton);

		// Overwrite checkbox
		final CheckBox overwriteCheckBox = ViewUtils.createCenteredWidget(context);
		overwriteCheckBox.setText(util.ResourceUtils.getString(context, 398));
		overwriteCheckBox.setChecked(overwrite);

		container.addView(overwriteCheckBox);

		// Image format spinner
		final ImageFormatSpinner formatSpinner = new ImageFormatSpinner(context, format);

		container.addView(formatSpinner, layout_FF);

		// One Settings2 instance is shared by the quality, PDF and background views and later
		// handed on to the save task.
		final Settings2 settings = new Settings2();

		final QualityControlView qualityView = new QualityControlView(context, format, false, true, settings);
		qualityView.setQuality(quality);

		container.addView(qualityView, layout_FF);

		final PdfOptionsView pdfOptionsView = new PdfOptionsView(context, null, settings);
		container.addView(pdfOptionsView, layout_FF);

		final ImageBackgroundOptionView bgColorView = new ImageBackgroundOptionView(context, format, settings);
		container.addView(bgColorView, layout_FF);

		// Keeps the dependent views in step with the format: quality only for formats that support
		// it, and PDF options only for PDF.
		final ImageFormatSpinner.OnFormatChangedListener formatListener = new ImageFormatSpinner.OnFormatChangedListener() {
			@Override
			public void onFormatSelected(final ImageFormat format) {
				qualityView.setImageFormat(format);
				qualityView.setVisibility(LBitmapCodec.supportsQuality(format) ? View.VISIBLE : View.GONE);

				bgColorView.setImageFormat(format);

				pdfOptionsView.setVisibility(format == ImageFormat.PDF ? View.VISIBLE : View.GONE);
			}
		};

		formatSpinner.setOnFormatChangedListener(formatListener);
		formatSpinner.setFormat(format);

		// Set button initial state
		if (!AppSettings.isSafEnabled() && StorageHelper.isContentUri(paths[0])) {
			paths[0] = defaultDirectory;
		}

		directoryButton.setText(StorageHelper.getDisplayPath(context, paths[0]));

		// Overwrite - only with File storage
		if (!StorageFileChecker.scopedStorageSupported) {
			// Hidden only when scoped storage is not supported; DirectoryPickCallback applies the
			// same rule after each pick.
			overwriteCheckBox.setVisibility(StorageHelper.isFilePath(paths[0]) ? View.VISIBLE : View.GONE);
		}

		directoryButton.setOnClickListener(new DirectoryPickListener(this, context, paths, directoryButton, overwriteCheckBox));

		final OptionDialogBuilder dialogBuilder = new OptionDialogBuilder(context);
		dialogBuilder.setButtonText(1, util.ResourceUtils.getString(context, 51));
		dialogBuilder.setButtonText(0, util.ResourceUtils.getString(context, 382));
		dialogBuilder.setItemClickListener(new ConfirmClickListener(
				this,
				paths, context, directoryButton,
				filenameTextView, overwriteCheckBox,
				formatSpinner, qualityView, bgColorView,
				suffixItem, settings));

		dialogBuilder.setDismissListener(new OptionDialogBuilder.OnDismissListener() {
			@Override
			public void onDismiss(final OptionDialogBuilder dlg) {
				AppDatabase.getInstance().putString("Tool.PuzzleCrop.Directory", paths[0].trim());
				AppDatabase.getInstance().putString("Tool.PuzzleCrop.Filename", filenameTextView.getText().toString().trim());
				AppDatabase.getInstance().putBoolean(overwriteKey, overwriteCheckBox.isChecked());
				AppDatabase.getInstance().putString("Tool.PuzzleCrop.Format", LBitmapCodec.constantName(formatSpinner.getFormat()));
				// Quality is stored only for formats that use it, so choosing another format keeps
				// the last stored quality.
				if (LBitmapCodec.supportsQuality(formatSpinner.getFormat())) {
					AppDatabase.getInstance().putInt("Tool.PuzzleCrop.Quality", qualityView.getQuality());
				}

				pdfOptionsView.saveState();
			}
		});

		dialogBuilder.setCustomView(scrollView);
		dialogBuilder.setSizePercent(460, 0);
		dialogBuilder.show();
	}

	/**
	 * Describes the stored setting for the current mode, not the count or size actually fitted to
	 * the image.
	 */
	public String getModeText() {
		if (mode == 1) {
			return formatDimensions(gridSizes[1][0], gridSizes[1][1]);
		} else {
			return formatRatio(gridSizes[0][0], gridSizes[0][1]);
		}
	}

	/**
	 * Lets the user pick mode 0 or 1 and edit both size pairs. Apply clamps each value to at least
	 * 1, sets the mode from the radio buttons, runs onApply, redraws and persists everything. Any
	 * other button just closes the dialog.
	 */
	public void setGridSizesDialog(final Runnable onApply) {
		final Context context = getContext();
		final int gap = util.ResourceUtils.getDimension(context, 8);
		final int indentation = util.ResourceUtils.getDimension(context, 32);

		final LinearLayout outerLayout = new LinearLayout(context);
		outerLayout.setOrientation(LinearLayout.VERTICAL);

		/** Input value filters */
		final InputFilter[] filtersNumber = new InputFilter[] {
				new InputFilter.LengthFilter(5),		// Limit
		};

		// All four fields share these weighted params, so the two fields in a row split its width
		// evenly.
		final LinearLayout.LayoutParams colRowLabelRow = new LinearLayout.LayoutParams(util.ResourceUtils.getDimension(context, 100), ViewGroup.LayoutParams.WRAP_CONTENT, 1);

		/** Grid size arrangement button + text fields */
		final RadioButton colRowRadioButton = ViewUtils.createCenteredCompoundView(context);
		colRowRadioButton.setText(util.ResourceUtils.getString(context, 164) + " : " + util.ResourceUtils.getString(context, 163));
		outerLayout.addView(colRowRadioButton);

		final LinearLayout colRowGroup = new LinearLayout(context);
		colRowGroup.setOrientation(LinearLayout.HORIZONTAL);
		colRowGroup.setPaddingRelative(indentation, gap, 0, 0);	// Indentation
		outerLayout.addView(colRowGroup);

		// Cols
		final EditText colRowX_TextView;
		{
			final TextInputLayout layout = ViewUtils.createTextInputLayout(context);
			layout.setHint(util.ResourceUtils.getString(context, 164));
			colRowGroup.addView(layout, colRowLabelRow);

			final EditText textField = layout.getEditText();
			Objects.requireNonNull(textField);
			textField.setInputType(InputType.TYPE_CLASS_NUMBER);
			ViewUtils.setImeAction(textField, EditorInfo.IME_ACTION_NEXT);
			// At most five digits, so values stay at or below 99999.
			textField.setFilters(filtersNumber);
			colRowX_TextView = textField;
		}

		// Colon
		{
			final TextView textView = ViewUtils.createStartAlignedTextView(context);
			textView.setText(" : ");

			colRowGroup.addView(textView);
		}

		// Rows
		final EditText colRowY_TextView;
		{
			final TextInputLayout layout = ViewUtils.createTextInputLayout(context);
			layout.setHint(util.ResourceUtils.getString(context, 163));
			colRowGroup.addView(layout, colRowLabelRow);

			final EditText textField = layout.getEditText();
			Objects.requireNonNull(textField);
			textField.setInputType(InputType.TYPE_CLASS_NUMBER);
			ViewUtils.setImeAction(textField, EditorInfo.IME_ACTION_DONE);
			textField.setFilters(filtersNumber);
			colRowY_TextView = textField;
		}

		/** Cell size arrangement button + text field */
		final RadioButton cellSizeRadioButton;
		final EditText cellSizeX_TextField, cellSizeY_TextField;

		final LinearLayout cellSizeGroup;
		{
			cellSizeRadioButton = ViewUtils.createCenteredCompoundView(context);
			cellSizeRadioButton.setText(util.ResourceUtils.getString(context, 273));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.topMargin = util.ResourceUtils.getDimension(context, 16);
			outerLayout.addView(cellSizeRadioButton, params);

			cellSizeGroup = new LinearLayout(context);
			cellSizeGroup.setOrientation(LinearLayout.HORIZONTAL);
			cellSizeGroup.setPaddingRelative(indentation, gap, 0, 0);	// Indentation
			outerLayout.addView(cellSizeGroup);

			final LinearLayout.LayoutParams cellSizeLabelRow = colRowLabelRow;

			// Cell width
			{
				final TextInputLayout layout = ViewUtils.createTextInputLayout(context);
				layout.setHint(util.ResourceUtils.getString(context, 104));
				cellSizeGroup.addView(layout, cellSizeLabelRow);

				final EditText textField = layout.getEditText();
				Objects.requireNonNull(textField);
				textField.setInputType(InputType.TYPE_CLASS_NUMBER);
				ViewUtils.setImeAction(textField, EditorInfo.IME_ACTION_NEXT);
				textField.setFilters(filtersNumber);

				cellSizeX_TextField = textField;
			}

			// Separator
			{
				final TextView textView = ViewUtils.createStartAlignedTextView(context);
				textView.setText(" \u00d7 ");

				cellSizeGroup.addView(textView);
			}

			// Cell height
			{
				final TextInputLayout layout = ViewUtils.createTextInputLayout(context);
				layout.setHint(util.ResourceUtils.getString(context, 105));
				cellSizeGroup.addView(layout, cellSizeLabelRow);

				final EditText textField = layout.getEditText();
				Objects.requireNonNull(textField);
				textField.setInputType(InputType.TYPE_CLASS_NUMBER);
				ViewUtils.setImeAction(textField, EditorInfo.IME_ACTION_DONE);
				textField.setFilters(filtersNumber);

				cellSizeY_TextField = textField;
			}
		}

		// The two radio buttons are not in a RadioGroup. Each listener unchecks the other and
		// switches which field group is enabled. This stops after one round, since setChecked only
		// notifies on a real change.
		colRowRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				cellSizeRadioButton.setChecked(!isChecked);

				ViewUtils.setEnabledRecursively(colRowGroup, isChecked);
				ViewUtils.setEnabledRecursively(cellSizeGroup, !isChecked);
			}
		});

		cellSizeRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				colRowRadioButton.setChecked(!isChecked);

				ViewUtils.setEnabledRecursively(colRowGroup, !isChecked);
				ViewUtils.setEnabledRecursively(cellSizeGroup, isChecked);
			}
		});

		// Set current state
		if (mode == 0) {
			// Checking a button fires its listener, which also sets the other button and the
			// enabled state of both groups.
			colRowRadioButton.setChecked(true);
		} else {
			cellSizeRadioButton.setChecked(true);
		}

		// Set text fields & align cursor to end
		colRowX_TextView.setText("" + gridSizes[0][0]);
		ViewUtils.moveCursorToEndDeferred(colRowX_TextView);

		colRowY_TextView.setText("" + gridSizes[0][1]);
		ViewUtils.moveCursorToEndDeferred(colRowY_TextView);

		cellSizeX_TextField.setText("" + gridSizes[1][0]);
		ViewUtils.moveCursorToEndDeferred(cellSizeX_TextField);

		cellSizeY_TextField.setText("" + gridSizes[1][1]);
		ViewUtils.moveCursorToEndDeferred(cellSizeY_TextField);

		// Create dialog
		final OptionDialogBuilder dialogBuilder = new OptionDialogBuilder(context);
		dialogBuilder.setButtonText(1, util.ResourceUtils.getString(context, 51));
		dialogBuilder.setButtonText(0, util.ResourceUtils.getString(context, 53));

		dialogBuilder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onButtonClick(final OptionDialogBuilder dlg, final int buttonIndex) {
				if (buttonIndex == 0) {	// Apply
					// Empty or unparsable fields give 0, which the max below turns into 1; for
					// example, a blank column field stores 1 column.
					final int colRowX = ViewUtils.getIntOrDefault(colRowX_TextView, 0);
					final int colRowY = ViewUtils.getIntOrDefault(colRowY_TextView, 0);
					final int cellSizeX = ViewUtils.getIntOrDefault(cellSizeX_TextField, 0);
					final int cellSizeY = ViewUtils.getIntOrDefault(cellSizeY_TextField, 0);

					gridSizes[0][0] = Math.max(colRowX, 1);
					gridSizes[0][1] = Math.max(colRowY, 1);
					gridSizes[1][0] = Math.max(cellSizeX, 1);
					gridSizes[1][1] = Math.max(cellSizeY, 1);

					if (colRowRadioButton.isChecked()) {
						mode = 0;
					} else {
						mode = 1;
					}

					// onApply runs before the values are persisted, and its exceptions are only
					// logged, so the redraw and saving still happen.
					if (onApply != null) {
						try {
							onApply.run();
						} catch (final Exception e) {
							Log2.error(e);
						}
					}

					postInvalidate();

					AppDatabase.getInstance().putString("Tool.PuzzleCrop.Mode", (mode == 1 ? "CellSize" : "ColRow"));
					AppDatabase.getInstance().putString("Tool.PuzzleCrop.ColRow", gridSizes[0][0] + "," + gridSizes[0][1]);
					AppDatabase.getInstance().putString("Tool.PuzzleCrop.CellSize", gridSizes[1][0] + "," + gridSizes[1][1]);
				}

				dlg.dismissDialog();
			}
		});

		dialogBuilder.setCustomView(outerLayout);
		dialogBuilder.show();
	}

	/**
	 * Only affects later loads, since loadBitmap reads it for each decode.
	 */
	public void setMaxPixels(final long maxPixels) {
		this.maxPixels = maxPixels;
	}
}
