/*
 * Runs the color curves tool: a ColorCurveView is installed on the photo view as its overlay, and
 * each curve edit comes back as an event that feeds a new color map into a native filter. The
 * filter is rendered on a background thread behind a busy dialog, and the histogram it returns is
 * drawn by the nested CurveHistogramView for all four channels. The constructor builds all views
 * and registers the photo view events once; an activation event then resets the filter, restores
 * preferences or saved state, and triggers the first render. Curves can be taken from presets or
 * .acv files and written back to .acv files. The last curve string, histogram visibility and
 * picker folders are stored in AppDatabase under keys prefixed with the tool name.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import app.activity2.BaseActivity;
import app.activity2.RestoreParam;
import app.curve.ColorCurveView;
import app.curve.EditEvent;
import app.curve.GraphicObject;
import app.database.AppDatabase;
import app.dialog.DocumentPicker;
import app.dialog.FileSavePicker;
import app.dialog.ItemListDialog;
import app.file.StreamUtil;
import filter.BaseFilter;
import lib.exception.LException;
import lib.widget.BusyDialogController;
import lib.widget.ErrorReporter;
import lib.widget.QuickActionPopup;
import lib.widget.SnackbarHelper;
import lib.widget.ViewGrid;
import lib.widget.ViewUtils;
import log.Log2;
import app.media.StorageUtils;
import nativefilter.NativeFilter;
import res.ColorIds;
import res.DimenIds;
import res.DrawableIds;
import stream.StreamOpener;
import util.ResourceUtils;
import app.ui.drawable.TintedDrawable;

public class ColorCurvesPanel extends BaseCropFragment
{
	/**
	 * Bound to the photo view at build time, but set as its overlay controller only while the tool
	 * is active; its current channel drives the button selection and the histogram drawing order.
	 */
	private ColorCurveView curveController;
	/**
	 * Reset and reconfigured before every render; after rendering, its "histogram" object is read
	 * back for the histogram view.
	 */
	private BaseFilter curveFilter;

	private LinearLayout sideLayout;
	private ImageButton expandButton;
	private ImageButton collapseButton;
	private LinearLayout histogramLayout;
	private CurveHistogramView histogramView;
	private LinearLayout.LayoutParams histogramParams;
	/**
	 * True while the side panel is aligned to the top of the preview; updateHistogramState sets it
	 * from the curve's end value.
	 */
	private boolean histogramCollapsed = false;
	/**
	 * Indexed by button position, not by curve channel; channelOrder converts one to the other.
	 */
	private Button[] channelButtons;
	private ImageButton presetsButton;
	private ImageButton pointsButton;
	private ViewGrid buttonGroup;
	/**
	 * Button position i edits curve channel channelOrder[i], so the first button ("RGB") maps to
	 * channel 3 and R, G, B map to 0, 1, 2.
	 */
	private final int[] channelOrder = { 3, 0, 1, 2 };
	private final String[] channelNames = { "RGB", "R", "G", "B" };
	/**
	 * Request code 6000, matched again in onActivityResult and when a RestoreParam is handled.
	 */
	private FileSavePicker curvesExporter;
	/**
	 * Request code 6010, matched the same way as the exporter.
	 */
	private DocumentPicker curvesImporter;

	public ColorCurvesPanel(TabbedContentLayout tabs)
	{
		super(tabs);

		Context context = getContext();
		buildLayout(context);
	}

	/**
	 * Renders curveFilter off the UI thread behind a busy dialog, then on dismissal re-checks the
	 * panel placement and runs the optional callback; a null runnable is allowed, and an exception
	 * from the callback is logged rather than propagated.
	 */
	private void runWithProgress(Runnable runnable)
	{
		BusyDialogController processDialog = new BusyDialogController(getContext());
		processDialog.setDismissCallback(new BusyDialogController.DismissCallback()
		{
			@Override
			public void onDismissed(BusyDialogController controller)
			{
				updateHistogramState();

				if (runnable != null) try
				{
					runnable.run();
				}
				catch (Exception e)
				{
					Log2.error(e);
				}
			}
		});
		processDialog.runInBackground(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The histogram has to be read after the render, since the filter produces it
					// while rendering; a render failure is reported and the histogram is left
					// unchanged.
					getPhotoView().renderFilter(curveFilter);
					// Safe to call from this worker thread because setHistogramData locks the view
					// and redraws through postInvalidate.
					histogramView.setHistogramData((long[][])curveFilter.getObject("histogram"));
				}
				catch (LException e)
				{
					ErrorReporter.showErrorWithException(getContext(), 44, e, true);
				}
			}
		});
	}

	private Button createChannelButton(Context context, String label)
	{
		AppCompatButton button = ViewUtils.createAppCompatWidget(context);

		button.setText(label);
		button.setSingleLine(true);
		// Horizontal padding is cleared while the theme's vertical padding is kept.
		button.setPadding(0, button.getPaddingTop(), 0, button.getPaddingBottom());

		return button;
	}

	private ImageButton createIconButton(Context context, int resId, ColorStateList colors)
	{
		// Same padding treatment as the channel buttons, with an icon tinted by the shared color
		// list instead of a label.
		AppCompatImageButton button = ViewUtils.createSpinner(context);

		Drawable icon = ResourceUtils.getTintedDrawable(context, resId, colors);
		button.setImageDrawable(icon);
		button.setPadding(0, button.getPaddingTop(), 0, button.getPaddingBottom());

		return button;
	}

	/**
	 * Draws four 256-bin histograms as filled bar paths, with the selected channel opaque and
	 * drawn last. Data arrives from a worker thread and drawing happens on the UI thread, so both
	 * sides synchronize on the view.
	 */
	private static class CurveHistogramView extends View
	{
		private long[][] histogramData;
		private float[][] curveValues;
		private final Paint paint;
		private final int padding;
		private final Path path = new Path();
		/**
		 * Drawing order of the channels; the last entry is painted last and so lies on top.
		 */
		private final int[] channelOrder = { 0, 1, 2, 3 };
		private int selectedChannel = 0;

		public CurveHistogramView(Context context)
		{
			super(context);

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(false);
			paint.setFilterBitmap(true);
			paint.setStyle(Paint.Style.FILL);

			this.paint = paint;
			// Inset of 3 dp added to the view padding on every side of the plot.
			padding = ResourceUtils.dpToPx(context, 3);

			TintedDrawable background = new TintedDrawable(context);
			// Black base drawable whose color comes from the tint list, so the background follows
			// its states.
			background.setDrawable(new ColorDrawable(0xFF000000));
			background.setTintList(ResourceUtils.getColorStateList(context, ColorIds.HISTOGRAM_BACKGROUND_TINT));
			setBackground(background);
		}

		public synchronized void selectChannel(int channel)
		{
			// Example: selectChannel(1) fills the order as 0, 2, 3 and then puts 1 last, giving
			// {0, 2, 3, 1}.
			selectedChannel = channel;

			// Keep the other channels in order and draw the selected one last
			int i = 0;
			int j = 0;
			while (i < channelOrder.length)
			{
				if (i != selectedChannel)
				{
					channelOrder[j++] = i;
				}
				i++;
			}
			// False only when the channel is outside 0..3; then all four slots were filled and the
			// order stays 0, 1, 2, 3.
			if (j < channelOrder.length)
			{
				channelOrder[j] = selectedChannel;
			}
		}

		/**
		 * Expects four rows of at least 256 counts each; null input is ignored. Values are stored
		 * inverted, 1 for an empty bin and 0 for a full-height bar.
		 */
		public void setHistogramData(long[][] histogramData)
		{
			if (histogramData == null) return;
			long[] norms = new long[4];

			// Compute the average of 15 largest values and set it
			// as the normalizing factor. This ignores some peaks and allows
			// us to better normalize the histogram.
			for (int c = 0; c < 4; c++)
			{
				// Sorted on a copy, because the unsorted array is stored below and each index must
				// still refer to its own bin.
				long[] data = histogramData[c].clone();
				Arrays.sort(data);
				long nline = 15;
				long factor = 0;
				for (long i = 0; i < nline; i++)
				{
					// After the ascending sort, indices 241 to 255 hold the 15 largest counts; the
					// division below truncates.
					factor += data[255 - (int)i];
				}
				norms[c] = factor / nline;
			}

			// All channels share one scale taken from the first three norms; the lower bound of 1
			// keeps the divisor nonzero for an empty histogram.
			long nfactor = Math.max(Math.max(norms[0], Math.max(norms[1], norms[2])), 1);
			float[][] cval = new float[4][];
			for (int c = 0; c < 4; c++)
			{
				cval[c] = new float[256];
				long[] data = histogramData[c];
				for (int i = 0; i < 256; i++)
				{
					// Set values from 0 to 1
					cval[c][i] = 1f - Math.min(1f, (float)data[i] / (float)nfactor);
				}
			}
			// Both arrays are published together under the lock that onDraw holds, so a draw never
			// pairs new counts with old values; the heavy work above stays outside the lock.
			synchronized (this)
			{
				this.histogramData = histogramData;
				this.curveValues = cval;
			}
			postInvalidate();
		}

		@Override
		protected synchronized void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);

			// Nothing is drawn until the first data arrives; curveValues is set in the same block,
			// so this check covers it too.
			if (histogramData == null) return;

			int left = getPaddingLeft() + padding;
			int top = getPaddingTop() + padding;
			int r = getWidth() - getPaddingRight() - padding;
			int b = getHeight() - getPaddingBottom() - padding;
			int width = r - left;
			int height = b - top;
			// Example: a 512 px wide plot gives bars 2 px wide.
			float barWidth = width / 256f;

			for (int c = 0; c < channelOrder.length; c++)
			{
				int channel = channelOrder[c];
				float[] values = curveValues[channel];

				// Channel 0 gives 0xFF0000, channel 1 shifts to 0x00FF00, channel 2 to 0x0000FF,
				// and channel 3 is white.
				int color = (channel >= 3 ? 0xFFFFFF : (0xFF0000 >> (channel * 8)));
				// The selected channel is fully opaque; the others use alpha 0x90 so they show
				// through.
				color |= (channel == selectedChannel ? 0xFF000000 : 0x90000000);
				paint.setColor(color);

				path.reset();
				float x = left;
				float y = top;
				for (int i = 0; i < 256; i++)
				{
					float value = values[i];
					// Empty bins add no rectangle; each channel becomes one path drawn in a single
					// call.
					if (value != 1f)
					{
						float h = height;
						// The bar runs from its scaled top down to the bottom edge, so a value of
						// 0 fills the whole height.
						path.addRect(x, y + value * h, x + barWidth, y + h, Path.Direction.CW);
					}
					x += barWidth;
				}
				canvas.drawPath(path, paint);
			}
		}
	}

	/**
	 * Called once from the constructor: builds the action button, side panel, channel and icon
	 * buttons, native filter and file pickers, then registers this panel for five photo view event
	 * types that onEvent handles.
	 */
	private void buildLayout(Context context)
	{
		String label = ResourceUtils.getString(context, 53);
		addActionButton(DrawableIds.ICON_ID_CROP, label, new Runnable()
		{
			public void run()
			{
				apply(null);
			}
		});

		curveController = new ColorCurveView(getPhotoView());

		sideLayout = new LinearLayout(context);
		sideLayout.setOrientation(LinearLayout.VERTICAL);
		sideLayout.setGravity(Gravity.RIGHT);

		// Bottom gravity is the starting alignment; updateToggleButtons switches it between top
		// and bottom.
		getOverlayLayout().setOrientation(LinearLayout.HORIZONTAL);
		getOverlayLayout().setGravity(Gravity.BOTTOM);
		getOverlayLayout().addView(sideLayout, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Placed above the histogram; like the collapse button, it calls
		// setHistogramVisible(true), which flips the current visibility.
		expandButton = ViewUtils.createSpinner(context);
		expandButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				setHistogramVisible(true);
			}
		});
		sideLayout.addView(expandButton, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Holds the histogram view only in the wide layout; onLayoutChanged decides where the view
		// goes.
		histogramLayout = new LinearLayout(context);
		histogramLayout.setOrientation(LinearLayout.VERTICAL);
		histogramLayout.setGravity(Gravity.RIGHT);
		sideLayout.addView(histogramLayout, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Placed below the histogram and shown only while the panel is aligned to the top.
		collapseButton = ViewUtils.createSpinner(context);
		collapseButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				setHistogramVisible(true);
			}
		});
		sideLayout.addView(collapseButton, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		histogramCollapsed = false;
		// Both toggle buttons must exist before this call, since it sets their visibility.
		updateToggleButtons();

		// Not attached here; onLayoutChanged adds it to whichever parent suits the layout.
		histogramView = new CurveHistogramView(context);

		// One params object is reused and resized by every onLayoutChanged call.
		histogramParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		curveFilter = new NativeFilter(context, "LColorCurveFilter", "Color Curve");

		ArrayList<View> buttons = new ArrayList<View>();

		ColorStateList colors = ResourceUtils.getIconTint(context);

		channelButtons = new Button[channelOrder.length];
		for (int i = 0; i < channelOrder.length; i++)
		{
			Button button = createChannelButton(context, channelNames[i]);
			final int index = i;
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Sets the channel first, so the selection and histogram updates that follow
					// read the new channel.
					curveController.setChannel(channelOrder[index]);
					updateChannelSelection();
					updateHistogramState();
				}
			});
			channelButtons[i] = button;
			buttons.add(button);
		}

		presetsButton = createIconButton(context, DrawableIds.ICON_ID_PRESETS, colors);
		presetsButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				ItemListDialog itemPicker = new ItemListDialog(context, "Filter.Color.Curve.Values");
				itemPicker.showItemPicker(
					new ItemListDialog.ItemPickListener()
					{
						@Override
						public void onItemPicked(AppDatabase.PresetRecord presetRecord)
						{
							// A picked preset replaces the curve with no completion callback; the
							// current spec is passed to the dialog along with the listener.
							curveController.setCurveFromSpec(presetRecord, null);
						}
					}, curveController.getCurveSpec());
			}
		});
		buttons.add(presetsButton);

		pointsButton = createIconButton(context, DrawableIds.ICON_ID_POINTS, colors);
		pointsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showPointsDialog();
			}
		});
		buttons.add(pointsButton);

		// Holds six views in order: RGB, R, G, B, presets, points.
		buttonGroup = new ViewGrid(context, buttons, 1, 2);
		getContentLayout().addView(buttonGroup, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Preference keys for the export folder, file name and URI share this prefix; the default
		// name is curves.acv, written as application/octet-stream.
		String prefix = getToolName() + ".ExportFile";
		curvesExporter = new FileSavePicker(context, 6000,
			null, prefix + ".CurvesDir", StorageUtils.getExternalStoragePathWith(null),
			prefix + ".Filename", "curves.acv",
			prefix + ".CurvesUri", "application/octet-stream", ".acv",
			new 
		FileSavePicker.UriCallback() {
			@Override
			public void onFileChosen(Uri uri, String displayName)
			{
				writeCurves(context, uri);
			}
		});
		// The same key is read when the import picker is launched from the points popup.
		String curvesImportPrefix = getToolName() + ".ImportFile.CurvesDir";
		curvesImporter = new DocumentPicker(BaseActivity.requireActivity(getContext()), 6010,
			"application/*", getToolName() + ".CurvesUri",
			new 
		DocumentPicker.SingleUriCallback() {
			@Override
			public void onUriPicked(Uri uri)
			{
				String scheme = uri.getScheme();
				// Only file URIs update the remembered import folder, using "/" when there is no
				// parent; other schemes leave it unchanged.
				if ("file".equals(scheme))
				{
					String path = uri.getPath();
					File file = new File(path);
					file.getName();
					File dir = file.getParentFile();
					AppDatabase.getInstance().putString(curvesImportPrefix,
						(dir != null ? dir.getAbsolutePath() : "/"));
				}
				else
				{
					StorageUtils.getDisplayName(context, uri);
				}
				try
				{
					// Load failures are reported as errors and the current curve stays as it was.
					curveController.loadCurve(getContext(), uri);
				}
				catch (LException e)
				{
					ErrorReporter.showErrorWithException(getContext(), 44, e, true);
				}
			}
		});

		// Each of these event types has a matching case in onEvent.
		getPhotoView().addEventListener(getToolName(), getToolId(), 1, this);
		getPhotoView().addEventListener(getToolName(), getToolId(), 2, this);
		getPhotoView().addEventListener(getToolName(), getToolId(), 5, this);
		getPhotoView().addEventListener(getToolName(), getToolId(), 7, this);
		getPhotoView().addEventListener(getToolName(), getToolId(), 11, this);
	}

	/**
	 * Serializes the curve on the calling thread, writes it on a worker thread and reports the
	 * outcome when the busy dialog closes. A one-element array carries the failure from the worker
	 * to the dismiss callback.
	 */
	private void writeCurves(Context context, Uri uri)
	{
		// Captured before the background work starts, so edits made during the write do not change
		// the file.
		byte[] bytes = curveController.toBytes();
		final LException[] exception = new LException[1];
		BusyDialogController busyDialog = new BusyDialogController(context);
		busyDialog.setDismissCallback(new BusyDialogController.DismissCallback()
		{
			@Override
			public void onDismissed(BusyDialogController busy)
			{
				LException e = exception[0];
				if (e == null)
				{
					SnackbarHelper.showText(context, ResourceUtils.getString(context, 412), -1);
				}
				else
				{
					ErrorReporter.showErrorWithException(context, 44, e, false);
				}
			}
		});
		busyDialog.runInBackground(new Runnable()
		{
			@Override
			public void run()
			{
				OutputStream writer = null;

				try
				{
					writer = StreamOpener.openOutputStream(context, uri);
					writer.write(bytes);
					// Closing inside the try lets a close failure be reported; clearing the
					// reference stops finally from closing the stream twice.
					writer.close();
					writer = null;
				}
				catch (Exception|OutOfMemoryError e)
				{
					// Out-of-memory errors are wrapped too, so a large write ends in an error
					// message.
					exception[0] = LException.from(e);
				}
				finally
				{
					if (writer != null) StreamUtil.closeQuietly(writer);
				}
				// The media scan runs only after a successful write.
				if (exception[0] == null)
				{
					// Scan MediaStore for new file data
					String realPath = StorageUtils.getRealPathLegacy(context, uri);
					StorageUtils.scanMediaFile(context, realPath, null);
				}
			}
		});
	}

	/**
	 * Builds a popup with four text actions, an empty item and a pane of point-count buttons, then
	 * anchors it according to the current layout.
	 */
	private void showPointsDialog()
	{
		Context context = getContext();
		final QuickActionPopup popup = new QuickActionPopup(context);

		LinearLayout pointsPane = new LinearLayout(context);
		pointsPane.setOrientation(LinearLayout.VERTICAL);

		TextView countLabelView = ViewUtils.createTextViewWithGravity(context, Gravity.CENTER_VERTICAL);
		countLabelView.setText(ResourceUtils.getString(context, 494));
		countLabelView.setPadding(0, 0, 0, ResourceUtils.dpToPx(context, 8));
		pointsPane.addView(countLabelView);

		LinearLayout pointsLayout = null;

		View.OnClickListener pointsListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				popup.dismiss();
				Object tagObj = v.getTag();
				if (tagObj instanceof Integer)
				{
					int count = ((Integer)tagObj).intValue();
					// The count is stored only when addPointAt returns true; the saved curve
					// string is reloaded on the next activation.
					if (curveController.addPointAt(curveController.getChannel(), count))
					{
						AppDatabase.getInstance().putString(getToolName() + ".NumberOfPoints", curveController.getCurveString());
					}
				}
			}
		};

		// Create grid of buttons for point count of 2 through 7
		int points = curveController.getPointCount(curveController.getChannel());
		// Clamps the current count into the 2 to 7 range of the buttons, so 9 points highlights 7
		// and 1 point highlights 2.
		int count = Math.min(Math.max(points, 2), 7);
		int c = 0;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		for (int i = 2; i <= 7; i++)
		{
			// Starts a new row after every third button, giving rows 2 3 4 and 5 6 7.
			if ((pointsLayout == null) || (c >= 3))
			{
				pointsLayout = new LinearLayout(context);
				pointsLayout.setOrientation(LinearLayout.HORIZONTAL);
				pointsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
				pointsPane.addView(pointsLayout);
				c = 0;
			}
			AppCompatButton pointsButton = ViewUtils.createAppCompatWidget(context);
			pointsButton.setText("" + i);
			pointsButton.setTag(Integer.valueOf(i));
			pointsButton.setSelected(i == count);
			pointsButton.setOnClickListener(pointsListener);
			pointsLayout.addView(pointsButton, lp);
			++c;
		}

		// The listener below handles positions 0 to 3; any other position does nothing.
		QuickActionPopup.ActionItem a0 = new QuickActionPopup.ActionItem(0, ResourceUtils.getString(context, 492));
		QuickActionPopup.ActionItem a1 = new QuickActionPopup.ActionItem(1, ResourceUtils.getString(context, 493));
		QuickActionPopup.ActionItem a2 = new QuickActionPopup.ActionItem(2, ResourceUtils.getString(context, 495));
		QuickActionPopup.ActionItem a3 = new QuickActionPopup.ActionItem(3, ResourceUtils.getString(context, 496));
		QuickActionPopup.ActionItem a4 = new QuickActionPopup.ActionItem();
		QuickActionPopup.ActionItem a5 = new QuickActionPopup.ActionItem(pointsPane);
		QuickActionPopup.ActionItem[] actions = new QuickActionPopup.ActionItem[] { a0, a1, a2, a3, a4, a5 };

		popup.buildContent(actions, 1, -1, new QuickActionPopup.ItemClickListener()
			{
				public void onItemClick(QuickActionPopup source, int pos)
				{
					if (pos == 0)
					{
						curveController.resetCurves();
					}
					else if (pos == 1)
					{
						curveController.resetChannel(curveController.getChannel());
					}
					else if (pos == 2)
					{
						// Launch file picker to import curves from disk
						String curvesPrefix = getToolName() + ".ImportFile.CurvesDir";
						AppDatabase db = AppDatabase.getInstance();
						String lastDir = db.getString(curvesPrefix, StorageUtils.getExternalStoragePathWith(null));
						// Starts in the last import folder, or the external storage path when none
						// is stored, and filters names by the .acv ending.
						curvesImporter.pickDocument(lastDir, "\\.acv$");
					}
					else if (pos == 3)
					{
						curvesExporter.showPicker(null);
					}
				}
			});

		if (isWideLayout())
		{
			popup.showQuick(pointsButton);
		}
		else
		{
			if (getTabLayout().isWideLayout())
			{
				View anchor = pointsButton;
		 		// Offset to the right by one button width and up by three button heights.
		 		popup.showAt(anchor, anchor.getWidth(), -(3 * pointsButton.getHeight()));
			}
			else
			{
				popup.showPositioned(presetsButton, 2, 36, 0,
					-(3 * pointsButton.getHeight()), true);
			}
		}
	}

	/**
	 * Marks the button of the active channel and draws its histogram on top.
	 */
	private void updateChannelSelection()
	{
		int activeChannel = curveController.getChannel();

		for (int c = 0; c < channelButtons.length; c++)
		{
			// Compares through channelOrder, so the RGB button is selected while channel 3 is
			// active.
			channelButtons[c].setSelected(channelOrder[c] == activeChannel);
		}
		histogramView.selectChannel(activeChannel);
		// Redraws so the newly selected channel is painted on top and opaque.
		histogramView.postInvalidate();
	}

	/**
	 * Aligns the side panel to the top or the bottom of the preview and
	 * shows the toggle button on the matching side of the histogram.
	 */
	private void updateToggleButtons()
	{
		// Exactly one toggle button is shown: the collapse button below the histogram when
		// top-aligned, the expand button above it otherwise.
		if (histogramCollapsed)
		{
			getOverlayLayout().setGravity(Gravity.TOP);
			expandButton.setVisibility(View.GONE);
			collapseButton.setVisibility(View.VISIBLE);
		}
		else
		{
			getOverlayLayout().setGravity(Gravity.BOTTOM);
			expandButton.setVisibility(View.VISIBLE);
			collapseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Moves the side panel to the top once the curve's end value reaches 0.5,
	 * and back to the bottom when it drops below.
	 */
	private void updateHistogramState()
	{
		// Example: an end value of 0.7 sets the collapsed state and moves the panel to the top;
		// the buttons are updated only when the state actually changes.
		if (curveController.getEndValue() < 0.5f)
		{
			if (histogramCollapsed)
			{
				histogramCollapsed = false;
				updateToggleButtons();
			}
		}
		else
		{
			if (!histogramCollapsed)
			{
				histogramCollapsed = true;
				updateToggleButtons();
			}
		}
	}

	/**
	 * Show or hide the histogram.
	 *
	 * @param toggle true to flip the current state and save it,
	 *               false to restore the saved state
	 */
	private void setHistogramVisible(boolean toggle)
	{
		boolean visible;
		if (toggle)
		{
			// Toggling flips whatever is shown now.
			visible = (histogramLayout.getVisibility() != View.VISIBLE);
		}
		else
		{
			// Show or hide the histogram based on user preference (default)
			visible = AppDatabase.getInstance().getBoolean(getToolName() + ".HistogramVisible", true);
		}

		// The icons on both toggle buttons swap so that they match the new visibility.
		if (visible)
		{
			histogramLayout.setVisibility(View.VISIBLE);
			Context context = getContext();
			expandButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ICON_ID_COLLAPSE_RIGHT));
			collapseButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ICON_ID_COLLAPSE_LEFT));
		}
		else
		{
			histogramLayout.setVisibility(View.GONE);
			Context context = getContext();
			expandButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ICON_ID_COLLAPSE_LEFT));
			collapseButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ICON_ID_COLLAPSE_RIGHT));
		}

		// Only a user toggle writes the preference; restoring never overwrites it.
		if (toggle)
		{
			// Save the histogram setting
			AppDatabase.getInstance().putBoolean(getToolName() + ".HistogramVisible", visible);
		}
	}

	@Override
	public void saveState(Bundle outState)
	{
		super.saveState(outState);

		// Saved only while the tool is active; onEvent reads the same keys back from a
		// RestoreParam bundle.
		if (isActive())
		{
			outState.putString(getToolName() + ".Data", curveController.getCurveSpec().getData());
			outState.putInt(getToolName() + ".Channel", curveController.getChannel());
		}
	}

	@Override
	public void onLayoutChanged(boolean visible)
	{
		super.onLayoutChanged(visible);

		Context context = getContext();

		// Detach the histogram view from the layout
		ViewUtils.removeFromParent(histogramView);

		if (visible)
		{
			sideLayout.setVisibility(View.VISIBLE);
			// Show the histogram view and buttons on the right side of the image preview
			histogramParams.width = ResourceUtils.getDimensionPixelSize(context, DimenIds.HISTOGRAM_WIDTH);
			histogramParams.height = ResourceUtils.getDimensionPixelSize(context, DimenIds.HISTOGRAM_HEIGHT);
			histogramParams.topMargin = 0;

			histogramLayout.addView(histogramView, histogramParams);
		}
		else
		{
			sideLayout.setVisibility(View.GONE);
			// Show the histogram view below the buttons, full width
			histogramParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			histogramParams.height = ResourceUtils.getDimensionPixelSize(context, DimenIds.HISTOGRAM_HEIGHT);
			histogramParams.topMargin = ResourceUtils.dpToPx(context, 8);

			getContentLayout().addView(histogramView, histogramParams);
		}

		// Called after the histogram has been placed, with the same layout flag.
		buttonGroup.distribute(visible);
	}

	@Override
	public void onEvent(EditEvent event)
	{
		super.onEvent(event);

		switch (event.type)
		{
			case 2:
				// The overlay is removed from the photo view before the curve controller is
				// cancelled.
				getPhotoView().setOverlayController(null);
				curveController.cancel();
				break;

			case 1:
				setViewOptions(true, true);
				setTitle(ResourceUtils.getString(getContext(), 485), getPhotoView().getImageInfo().getDescription());
				// Reloads the last stored curve string; an empty string is the default when none
				// was saved.
				curveController.setCurveFromString(AppDatabase.getInstance().getString(getToolName() + ".NumberOfPoints", ""));
				getPhotoView().setOverlayController(curveController);
				// False restores the saved visibility preference instead of toggling.
				setHistogramVisible(false);
				updateChannelSelection();
				setModified(false);

				// The filter is reset, sized to the bitmap and asked for an initial histogram
				// before the first render below.
				curveFilter.reset();
				curveFilter.setBitmapSize(getPhotoView().getBitmapWidth(), getPhotoView().getBitmapHeight());
				curveFilter.setObject("initHistogram", Boolean.TRUE);

				Object payload = event.argObject;
				Runnable initCurve = null;

				// When restoring, the saved curve and channel are applied only after the first
				// render's dialog closes, and a pending picker result is handed to
				// setCurveFromSpec along with the curve.
				if (payload instanceof RestoreParam)
				{
					final RestoreParam param = (RestoreParam)payload;
					Runnable pickerRestore = null;
					if (param.isRequest(6000))
					{
						pickerRestore = new Runnable()
						{
							@Override
							public void run()
							{
								// Restore URI receiver for export curves
								curvesExporter.onActivityResult(param.requestCode, param.resultCode, param.data);
							}
						};
					}
					else if (param.isRequest(6010))
					{
						pickerRestore = new Runnable()
						{
							@Override
							public void run()
							{
								// Restore URI receiver for import curves
								curvesImporter.onActivityResult(param.requestCode, param.resultCode, param.data);
							}
						};
					}
					final Runnable afterRestore = pickerRestore;
					initCurve = new Runnable() {
						@Override
						public void run()
						{
							AppDatabase.PresetRecord record = new AppDatabase.PresetRecord();
							record.setData(param.bundle.getString(getToolName() + ".Data", null));
							curveController.setCurveFromSpec(record, afterRestore);

							// Defaults to channel 3, the RGB button at position 0.
							int preferredChannel = param.bundle.getInt(getToolName() + ".Channel", 3);

							// Emulate button click for desired channel
							for (int i = 0; i < channelOrder.length; i++)
							{
								if (channelOrder[i] == preferredChannel)
								{
									// Going through the click listener applies the same channel,
									// selection and placement updates as a tap.
									channelButtons[i].callOnClick();
									break;
								}
							}
						}
					};
				}
				// initCurve stays null unless state is being restored, which runWithProgress
				// accepts.
				runWithProgress(initCurve);
				break;

			case 5:
				setZoom(event.argInt);
				break;

			case 7:
				// The modified flag follows the filter's adjustments; canClose reads it.
				setModified(curveFilter.hasAdjustments());
				break;

			case 11:
				// Update the bitmap as is being dragged
				Object payloadObj = event.argObject;
				// The payload is cast without a check, and only sub-type 0 triggers a render.
				GraphicObject.Event graphicEvent = (GraphicObject.Event)payloadObj;
				int eventType = graphicEvent.getType();
				if (eventType == 0)
				{
					curveFilter.reset();
					curveFilter.setObject("colorMap", graphicEvent.getData());
					Object extra = graphicEvent.getExtra();
					// An extra Runnable on the event becomes the completion callback, run after
					// the render's dialog is dismissed.
					Runnable complete = (extra instanceof Runnable) ? (Runnable)extra : null;
					runWithProgress(complete);
				}
				break;
		}
	}

	@Override
	public boolean canClose()
	{
		// Back leaves without asking while nothing is changed.
		return !isModified();
	}

	@Override
	public String getToolName()
	{
		// Prefix for every preference and bundle key this panel uses.
		return "Filter.Color.Curve";
	}

	@Override
	public int getToolId()
	{
		// Passed to addEventListener together with the tool name.
		return 4;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Pass URI to importer or exporter objects for import or export of ACV curves.
		curvesExporter.onActivityResult(requestCode, resultCode, data);
		// Every result goes to both pickers; they were built with request codes 6000 and 6010.
		curvesImporter.onActivityResult(requestCode, resultCode, data);
	}
}
