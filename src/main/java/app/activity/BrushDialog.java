/*
 * Builds and shows a modal editor for a set of brush channels, each carrying up to three integer
 * values where a negative value means "not editable". The constructor copies each channel into
 * per-channel arrays, creates a tab and a ColorPreview page only for channels with at least one
 * editable value, and wires three sliders that write into the copies and redraw the current
 * channel's preview. updateControls is called whenever the current channel changes; it sets row
 * visibility and loads that channel's values into the sliders. When a tool is given, a row of
 * swatch buttons plus a palette popup choose an integer colour, kept in selectedColor and mirrored
 * by syncSwatchSelection. Pressing button 0 copies every channel's values back into the caller's
 * BrushParams objects and reports the chosen colour through BrushChangeListener.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatImageButton;
import app.curve.BrushTool;
import grid.ColorGrid;
import lib.widget.IncDecView;
import lib.widget.LabeledSlider;
import lib.widget.OptionDialogBuilder;
import lib.widget.PageContainer;
import lib.widget.QuickActionPopup;
import lib.widget.TabBarLayout;
import lib.widget.ViewUtils;
import res.ColorRes;
import res.DrawableIds;
import shape.BrushStroke;
import util.ResourceUtils;

/**
 * Dialog that edits up to three values per channel, with one tab per channel that has at least one
 * editable value, plus a swatch row when a tool is given. Values are written back into the
 * BrushParams array only when button 0 is pressed.
 */
public class BrushDialog {
	/**
	 * Tag values stored on the swatch buttons and reported as the chosen colour; swatchIcons is
	 * parallel to this array, so both must keep the same length and order.
	 */
	private static final int[] swatchIds = { 1, 2, 3, 4, 5, 6, 7, 8, 9 };
	private static final int[] swatchIcons = { DrawableIds.SWATCH_1, DrawableIds.SWATCH_2, DrawableIds.SWATCH_3, DrawableIds.SWATCH_4, DrawableIds.SWATCH_5, DrawableIds.SWATCH_6, DrawableIds.SWATCH_7, DrawableIds.SWATCH_8, DrawableIds.SWATCH_9 };

	/**
	 * Indexed by channel, not by tab; the entry is null for a channel that has no editable value
	 * and therefore no page.
	 */
	private final ColorPreview[] previews;
	/**
	 * Working copy of each channel's three values, indexed by BrushParams.FIRST_VALUE,
	 * SECOND_VALUE and THIRD_VALUE; non-editable slots hold a default instead of the caller's
	 * negative value.
	 */
	private final int[][] channelValues;
	/**
	 * True where the caller passed a non-negative value for that slot, meaning its slider may be
	 * shown for that channel.
	 */
	private final boolean[][] channelEnabled;
	/**
	 * Indexed by value slot (length 3); true when any channel can edit that slot, which decides
	 * between hiding a slider row and only making it invisible.
	 */
	private final boolean[] channelUsed;
	/**
	 * True when a channel's first value was negative, so its preview computes the blur from the
	 * base size instead of the slider width.
	 */
	private final boolean[] useDefault;
	private final TextView hintLabel;
	private final LabeledSlider firstSlider;
	private final IncDecView firstLabel;
	private final LabeledSlider secondSlider;
	private final IncDecView secondLabel;
	private final LabeledSlider thirdSlider;
	private final IncDecView thirdLabel;
	private final LinearLayout swatchRow;
	/**
	 * Chosen swatch tag; it matches one of swatchIds only when it comes from a click, and
	 * otherwise starts as the tool's handle index or 5.
	 */
	private int selectedColor = 0;
	/**
	 * Holds a channel index, not a tab index; tab listeners translate through tabToChannel before
	 * storing here.
	 */
	private int selectedIndex = BrushParams.FIRST_VALUE;
	private final ImageButton[] swatchButtons = new ImageButton[swatchIds.length];
	private ImageButton customButton;
	/**
	 * Starts at -1 so the first rebuildSwatchRow call differs from the target state and actually
	 * fills the row.
	 */
	private int layoutState;

	public BrushDialog(final Context context, final float scale, final BrushParams[] channels, final int selectedChannel, final BrushTool tool, final BrushChangeListener callback) {
		int count = channels.length;
		this.layoutState = -1;
		TabBarLayout tabBar = new TabBarLayout(context);
		// Maps tab position to channel index; only the first getTabCount() entries are filled
		// because skipped channels get no tab.
		int[] tabToChannel = new int[count];
		PageContainer pages = new PageContainer(context);
		this.previews = new ColorPreview[count];
		this.channelValues = new int[count][];
		this.channelEnabled = new boolean[count][];
		this.channelUsed = new boolean[3];
		this.useDefault = new boolean[count];
		int baseSize = BrushStroke.computeBaseSize(context);
		int tabIndex = 0;
		for (int index = 0; index < count; index++) {
			this.channelValues[index] = new int[3];
			boolean[] active = this.channelEnabled[index] = new boolean[3];
			int[] values = this.channelValues[index];
			BrushParams channel = channels[index];
			// A negative value marks a value as not editable; a default is used instead.
			values[BrushParams.FIRST_VALUE] = channel.firstValue >= 0 ? channel.firstValue : baseSize;
			values[BrushParams.SECOND_VALUE] = channel.secondValue >= 0 ? channel.secondValue : 100;
			values[BrushParams.THIRD_VALUE] = channel.thirdValue >= 0 ? channel.thirdValue : 255;
			active[BrushParams.FIRST_VALUE] = channel.firstValue >= 0;
			active[BrushParams.SECOND_VALUE] = channel.secondValue >= 0;
			active[BrushParams.THIRD_VALUE] = channel.thirdValue >= 0;
			// Only the first value controls the preview's width rule; the second and third have no
			// matching flag.
			this.useDefault[index] = channel.firstValue < 0;
			// Example: a channel passed as (-1, 40, -1) gets values {baseSize, 40, 255} and flags
			// {false, true, false}, so it still gets a tab because the second value is editable.
			if (active[BrushParams.FIRST_VALUE] || active[BrushParams.SECOND_VALUE] || active[BrushParams.THIRD_VALUE]) {
				int tab = tabBar.getTabCount();
				if (index == selectedChannel) {
					tabIndex = tab;
				}
				tabBar.addTab(ResourceUtils.getString(context, channels[index].labelId));
				tabToChannel[tab] = index;
				this.previews[index] = new ColorPreview(context);
				this.previews[index].setScale(scale);
				pages.addView(this.previews[index]);
			} else {
				this.previews[index] = null;
			}
		}
		// For each value slot, checks every channel; the result lets updateControls tell "no
		// channel has this value" from "the current channel lacks it".
		for (int value = 0; value < 3; value++) {
			boolean found = false;
			for (int index = 0; index < count; index++) {
				if (this.channelEnabled[index][value]) {
					found = true;
					break;
				}
			}
			this.channelUsed[value] = found;
		}
		OptionDialogBuilder dialog = new OptionDialogBuilder(context);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams full = new LinearLayout.LayoutParams(-1, -2);
		int tabCount = tabBar.getTabCount();
		tabBar.setSelectedItem(tabIndex);
		tabBar.addOnTabTextListener(new TabBarLayout.OnTabTextListener() {
			@Override
			public void onTabText(int index, String text) {
				BrushDialog.this.selectedIndex = tabToChannel[index];
				BrushDialog.this.updateControls();
			}
		});
		// With zero or one tab there is nothing to switch between, so the bar is set to GONE.
		if (tabCount <= 1) {
			tabBar.setVisibility(8);
		}
		content.addView(tabBar, full);
		ScrollView scrollView = new ScrollView(context);
		scrollView.setScrollbarFadingEnabled(false);
		content.addView(scrollView, full);
		LinearLayout body = new LinearLayout(context);
		body.setOrientation(LinearLayout.VERTICAL);
		int padding = ResourceUtils.dpToPx(context, 4);
		body.setPadding(padding, padding, padding, padding);
		scrollView.addView(body);
		// The page height is fixed from a dp amount derived from BrushStroke.getMaxHardness() plus
		// 50, not from the content.
		body.addView(pages, new LinearLayout.LayoutParams(-1, ResourceUtils.dpToPx(context, BrushStroke.getMaxHardness() + 50)));
		tabBar.setupWithPageLayout(pages);
		this.hintLabel = ViewUtils.createTextViewWithGravity(context, 1);
		ViewUtils.setTextSizePx(this.hintLabel, ResourceUtils.getTextSize(context));
		this.hintLabel.setText(ResourceUtils.getString(context, 156));
		this.hintLabel.setPadding(0, ResourceUtils.dpToPx(context, 4), 0, 0);
		body.addView(this.hintLabel, full);
		ColorGrid controlGrid = new ColorGrid(context);
		body.addView(controlGrid, full);
		int margin = ResourceUtils.dpToPx(context, 6);
		this.firstSlider = new LabeledSlider(context);
		// The upper bound equals the same base size used as the default for a non-editable first
		// value.
		this.firstSlider.setRange(1, baseSize);
		this.firstLabel = new IncDecView(this.firstSlider, context);
		this.firstLabel.setText(ResourceUtils.getString(context, 152));
		controlGrid.addView(this.firstLabel, createGridParams(0, 0, margin));
		controlGrid.addView(this.firstSlider, createGridParams(0, 1, margin));
		this.secondSlider = new LabeledSlider(context);
		this.secondSlider.setRange(0, 100);
		this.secondLabel = new IncDecView(this.secondSlider, context);
		this.secondLabel.setText(ResourceUtils.getString(context, 155));
		controlGrid.addView(this.secondLabel, createGridParams(1, 0, margin));
		controlGrid.addView(this.secondSlider, createGridParams(1, 1, margin));
		this.thirdSlider = new LabeledSlider(context);
		this.thirdSlider.setRange(0, 255);
		this.thirdLabel = new IncDecView(this.thirdSlider, context);
		this.thirdLabel.setText(ResourceUtils.getString(context, 103));
		controlGrid.addView(this.thirdLabel, createGridParams(2, 0, margin));
		controlGrid.addView(this.thirdSlider, createGridParams(2, 1, margin));
		// The swatch row and its buttons exist only when a tool is supplied; syncSwatchSelection
		// and rebuildSwatchRow return early when swatchRow is null.
		if (tool != null) {
			this.selectedColor = tool.getHandleIndex();
			this.swatchRow = new LinearLayout(context);
			this.swatchRow.setOrientation(LinearLayout.HORIZONTAL);
			controlGrid.addView(this.swatchRow, createGridParams(3, -1, margin));
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Integer color = (Integer) view.getTag();
					if (color != null) {
						BrushDialog.this.selectedColor = color;
						BrushDialog.this.syncSwatchSelection();
					}
				}
			};
			ColorStateList tint = ResourceUtils.getIconTintList(context);
			for (int index = 0; index < BrushDialog.swatchIds.length; index++) {
				AppCompatImageButton button = ViewUtils.createSpinner(context);
				button.setImageDrawable(ResourceUtils.getTintedDrawable(context, swatchIcons[index], tint));
				button.setTag(BrushDialog.swatchIds[index]);
				button.setOnClickListener(listener);
				this.swatchButtons[index] = button;
			}
			this.customButton = ViewUtils.createSpinner(context);
			this.customButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.SWATCH_MORE, tint));
			this.customButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					BrushDialog.this.showPalettePopup(context);
				}
			});
		} else {
			// Without a tool no swatches are built, and this value is what button 0 passes to the
			// callback.
			this.selectedColor = 5;
			this.swatchRow = null;
		}
		this.firstSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
			@Override
			public void onProgressChanged(LabeledSlider slider, int progress, boolean fromUser) {
				// Each slider listener redraws the current channel's preview from all three
				// sliders, taking its own new progress and reading the other two directly, so the
				// preview always shows the combined state.
				BrushDialog.this.previews[BrushDialog.this.selectedIndex].applyValues(progress, BrushDialog.this.secondSlider.getProgress(), BrushDialog.this.thirdSlider.getProgress());
				BrushDialog.this.channelValues[BrushDialog.this.selectedIndex][BrushDialog.BrushParams.FIRST_VALUE] = progress;
			}

			@Override
			public String getValueText(int progress) {
				return null;
			}

			@Override
			public void onStartTrackingTouch(LabeledSlider slider) {
			}

			@Override
			public void onStopTrackingTouch(LabeledSlider slider) {
			}
		});
		this.secondSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
			@Override
			public void onProgressChanged(LabeledSlider slider, int progress, boolean fromUser) {
				BrushDialog.this.previews[BrushDialog.this.selectedIndex].applyValues(BrushDialog.this.firstSlider.getProgress(), progress, BrushDialog.this.thirdSlider.getProgress());
				// Unlike the first and third listeners, this one stores progress only when the
				// slot is editable, and it shows the hint label for any value below 100.
				if (BrushDialog.this.channelEnabled[BrushDialog.this.selectedIndex][BrushDialog.BrushParams.SECOND_VALUE]) {
					BrushDialog.this.channelValues[BrushDialog.this.selectedIndex][BrushDialog.BrushParams.SECOND_VALUE] = progress;
					BrushDialog.this.hintLabel.setVisibility(progress == 100 ? 4 : 0);
				}
			}

			@Override
			public String getValueText(int progress) {
				return null;
			}

			@Override
			public void onStartTrackingTouch(LabeledSlider slider) {
			}

			@Override
			public void onStopTrackingTouch(LabeledSlider slider) {
			}
		});
		this.thirdSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
			@Override
			public void onProgressChanged(LabeledSlider slider, int progress, boolean fromUser) {
				BrushDialog.this.previews[BrushDialog.this.selectedIndex].applyValues(BrushDialog.this.firstSlider.getProgress(), BrushDialog.this.secondSlider.getProgress(), progress);
				BrushDialog.this.channelValues[BrushDialog.this.selectedIndex][BrushDialog.BrushParams.THIRD_VALUE] = progress;
			}

			@Override
			public String getValueText(int progress) {
				return null;
			}

			@Override
			public void onStartTrackingTouch(LabeledSlider slider) {
			}

			@Override
			public void onStopTrackingTouch(LabeledSlider slider) {
			}
		});
		// The tab bar's selection is clamped to 0 before lookup so a negative selection still maps
		// to the first tab's channel; updateControls then loads that channel.
		this.selectedIndex = tabToChannel[Math.max(tabBar.getSelectedItem(), 0)];
		this.updateControls();
		dialog.setButtonText(1, ResourceUtils.getString(context, 51));
		dialog.setButtonText(0, ResourceUtils.getString(context, 53));
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onItemClick(OptionDialogBuilder dialog, int index) {
				// Button 0 writes every channel back, including slots that were not editable, so
				// those fields end up holding the substituted defaults rather than their original
				// negative values.
				if (index == 0) {
					dialog.dismissDialog();
					for (int channel = 0; channel < count; channel++) {
						channels[channel].firstValue = channelValues[channel][BrushParams.FIRST_VALUE];
						channels[channel].secondValue = channelValues[channel][BrushParams.SECOND_VALUE];
						channels[channel].thirdValue = channelValues[channel][BrushParams.THIRD_VALUE];
					}
					// The colour is reported after the values are copied, so a listener reading
					// the BrushParams array already sees the new values.
					callback.onColorChanged(BrushDialog.this.selectedColor);
				} else {
					dialog.dismissDialog();
				}
			}
		});
		// On cancel the row is rebuilt, but with layoutState already 0 the guard in
		// rebuildSwatchRow makes this return immediately.
		dialog.setCancelListener(new OptionDialogBuilder.OnCancelListener() {
			@Override
			public void onCancel() {
				BrushDialog.this.rebuildSwatchRow(context);
			}
		});
		// Fills the swatch row before the dialog is shown; this is the call that moves layoutState
		// from -1 to 0.
		this.rebuildSwatchRow(context);
		dialog.setCustomView(content);
		dialog.setMarginMode(0);
		dialog.setMaxSize(100, 0);
		dialog.show();
	}

	/**
	 * Builds grid cell parameters: column 0 for labels, 1 for sliders, and any other value for a
	 * cell spanning both columns, such as the swatch row at row 3.
	 */
	private ColorGrid.ColorGridParams createGridParams(int rowIndex, int column, int margin) {
		ColorGrid.ColorGridParams params;
		if (column == 0) {
			params = new ColorGrid.ColorGridParams(ColorGrid.alignedSpec(rowIndex, ColorGrid.ROW_ALIGNMENT), ColorGrid.alignedSpec(0, ColorGrid.COLUMN_ALIGNMENT));
		} else if (column == 1) {
			params = new ColorGrid.ColorGridParams(ColorGrid.alignedSpec(rowIndex, ColorGrid.ROW_ALIGNMENT), ColorGrid.weightedSpec(1, 1.0f));
			// A zero width together with weight 1.0 lets the slider take whatever horizontal space
			// the label column leaves.
			params.width = 0;
		} else {
			params = new ColorGrid.ColorGridParams(ColorGrid.alignedSpec(rowIndex, ColorGrid.ROW_ALIGNMENT), ColorGrid.spanSpec(0, 2, ColorGrid.COLUMN_ALIGNMENT));
		}
		params.topMargin = margin;
		return params;
	}

	/**
	 * Shows all nine swatches in a 3x3 popup anchored on the custom button, marking the current
	 * selection; a click dismisses the popup, stores the tag and resyncs the row.
	 */
	private void showPalettePopup(Context context) {
		QuickActionPopup popup = new QuickActionPopup(context);
		int minWidth = ResourceUtils.dpToPx(context, 90);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				popup.dismiss();
				Integer color = (Integer) view.getTag();
				if (color != null) {
					BrushDialog.this.selectedColor = color;
					BrushDialog.this.syncSwatchSelection();
				}
			}
		};
		ColorStateList tint = ResourceUtils.getIconTintList(context);
		ColorGrid grid = new ColorGrid(context);
		grid.setLayoutDirection(ColorGrid.LAYOUT_DIRECTION_LTR);
		for (int index = 0; index < swatchIds.length; index++) {
			// Row-major placement: index 7 gives row 2, column 1, the middle of the last row.
			int rowIndex = index / 3;
			int colIndex = index % 3;
			int color = swatchIds[index];
			AppCompatImageButton button = ViewUtils.createSpinner(context);
			button.setImageDrawable(ResourceUtils.getTintedDrawable(context, swatchIcons[index], tint));
			button.setTag(color);
			button.setSelected(color == this.selectedColor);
			button.setMinimumWidth(minWidth);
			button.setOnClickListener(listener);
			grid.addView(button, new ColorGrid.ColorGridParams(ColorGrid.indexSpec(rowIndex), ColorGrid.indexSpec(colIndex)));
		}
		popup.setContentView(grid);
		// customButton is created only when a tool is present, and only its click handler calls
		// this method.
		popup.showQuickAt(this.customButton, 2, 12);
	}

	/**
	 * Marks the row button whose tag equals selectedColor and clears the rest; the custom button
	 * has no tag and is skipped.
	 */
	private void syncSwatchSelection() {
		if (this.swatchRow == null) {
			return;
		}
		int childCount = this.swatchRow.getChildCount();
		boolean customFound = false;
		boolean selectionApplied = false;
		for (int index = 0; index < childCount; index++) {
			View child = this.swatchRow.getChildAt(index);
			if (child == this.customButton) {
				customFound = true;
				continue;
			}
			Object tag = child.getTag();
			if (tag instanceof Integer) {
				if (((Integer) tag).intValue() == this.selectedColor) {
					child.setSelected(true);
					selectionApplied = true;
				} else {
					child.setSelected(false);
				}
			}
		}
		// The custom button is highlighted when the selection is not shown in the row.
		if (customFound) {
			this.customButton.setSelected(!selectionApplied);
		}
	}

	/**
	 * Rearranges the swatch buttons into the row for the target layout state and resyncs
	 * selection; it does nothing without a row or when the state has not changed.
	 */
	private void rebuildSwatchRow(Context context) {
		if (this.swatchRow == null) {
			return;
		}
		int targetState = 0;
		// targetState is always 0 here, so after the first call every later call returns at this
		// check.
		if (this.layoutState == targetState) {
			return;
		}
		this.layoutState = targetState;
		for (int index = 0; index < this.swatchButtons.length; index++) {
			ViewUtils.removeFromParent(this.swatchButtons[index]);
		}
		ViewUtils.removeFromParent(this.customButton);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1.0f);
		// State 0 shows the buttons at indexes 0, 2, 4, 6 and 8 (tags 1, 3, 5, 7, 9) plus the
		// custom button, so selecting an even tag highlights the custom button instead.
		if (targetState == 0) {
			this.swatchRow.addView(this.swatchButtons[0], params);
			this.swatchRow.addView(this.swatchButtons[2], params);
			this.swatchRow.addView(this.swatchButtons[4], params);
			this.swatchRow.addView(this.swatchButtons[6], params);
			this.swatchRow.addView(this.swatchButtons[8], params);
			this.swatchRow.addView(this.customButton, params);
		} else {
			for (int index = 0; index < this.swatchButtons.length; index++) {
				this.swatchRow.addView(this.swatchButtons[index], params);
			}
		}
		this.syncSwatchSelection();
	}

	private void updateControls() {
		// Visibility per row: GONE (8) when no channel uses the slot, INVISIBLE (4) when some
		// channel does but the current one does not, VISIBLE (0) otherwise; INVISIBLE keeps the
		// row's space so rows do not shift between tabs.
		int firstVisibility = this.channelUsed[BrushParams.FIRST_VALUE] ? (this.channelEnabled[this.selectedIndex][BrushParams.FIRST_VALUE] ? 0 : 4) : 8;
		this.firstSlider.setVisibility(firstVisibility);
		this.firstLabel.setVisibility(firstVisibility);
		int secondVisibility;
		if (this.channelUsed[BrushParams.SECOND_VALUE]) {
			if (this.channelEnabled[this.selectedIndex][BrushParams.SECOND_VALUE]) {
				secondVisibility = 0;
				// The hint visibility follows the same rule as the second slider's listener, shown
				// for any value below 100.
				this.hintLabel.setVisibility(this.channelValues[this.selectedIndex][BrushParams.SECOND_VALUE] == 100 ? 4 : 0);
			} else {
				secondVisibility = 4;
				this.hintLabel.setVisibility(4);
			}
		} else {
			secondVisibility = 8;
			this.hintLabel.setVisibility(8);
		}
		this.secondSlider.setVisibility(secondVisibility);
		this.secondLabel.setVisibility(secondVisibility);
		int thirdVisibility = this.channelUsed[BrushParams.THIRD_VALUE] ? (this.channelEnabled[this.selectedIndex][BrushParams.THIRD_VALUE] ? 0 : 4) : 8;
		this.thirdSlider.setVisibility(thirdVisibility);
		this.thirdLabel.setVisibility(thirdVisibility);
		// Without any tab there is no preview and every row is GONE, so nothing is left to restore.
		if (this.previews[this.selectedIndex] == null) {
			return;
		}
		// Slider progress is restored from the working copy of the current channel, since the
		// sliders are shared by every tab.
		this.firstSlider.setProgress(this.channelValues[this.selectedIndex][BrushParams.FIRST_VALUE]);
		this.secondSlider.setProgress(this.channelValues[this.selectedIndex][BrushParams.SECOND_VALUE]);
		this.thirdSlider.setProgress(this.channelValues[this.selectedIndex][BrushParams.THIRD_VALUE]);
		this.previews[this.selectedIndex].setUseDefaultWidth(this.useDefault[this.selectedIndex]);
		// The preview is fed from the sliders' progress after it is set, rather than from
		// channelValues directly.
		this.previews[this.selectedIndex].applyValues(this.firstSlider.getProgress(), this.secondSlider.getProgress(), this.thirdSlider.getProgress());
	}

	public static interface BrushChangeListener {
		void onColorChanged(int color);
	}

	/**
	 * Mutable holder for one channel: a negative value disables that slot in the dialog, and
	 * labelId is the string resource used as the tab title.
	 */
	public static class BrushParams {
		public static final int FIRST_VALUE = 0;
		public static final int SECOND_VALUE = 1;
		public static final int THIRD_VALUE = 2;
		public int firstValue;
		public int secondValue;
		public int thirdValue;
		public int labelId;

		public BrushParams(int firstValue, int secondValue, int thirdValue, int labelId) {
			this.firstValue = firstValue;
			this.secondValue = secondValue;
			this.thirdValue = thirdValue;
			this.labelId = labelId;
		}
	}

	/**
	 * Draws a filled circle whose on-screen diameter equals the first value in pixels, blurred by
	 * the second value and faded by the third.
	 */
	private static class ColorPreview extends View {
		private final Path circlePath;
		private final Paint paint;
		private float strokeWidth;
		private float scale;
		private boolean useDefaultWidth;

		public ColorPreview(Context context) {
			super(context);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(false);
			paint.setFilterBitmap(true);
			paint.setColor(ResourceUtils.getColor(context, ColorRes.PREVIEW));
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(0.0f);
			this.paint = paint;
			this.circlePath = new Path();
			float baseSize = BrushStroke.computeBaseSize(context);
			this.strokeWidth = baseSize;
			this.scale = 1.0f;
			paint.setStrokeWidth(baseSize);
		}

		public void setUseDefaultWidth(boolean value) {
			this.useDefaultWidth = value;
		}

		public void applyValues(int width, int hardness, int alpha) {
			// Dividing by scale cancels the canvas scaling in onDraw; for example, width 40 with
			// scale 2 gives strokeWidth 20, a radius of 10 canvas units, which is 20 px on screen,
			// a 40 px circle.
			this.strokeWidth = (float) width / this.scale;
			this.paint.setStrokeWidth(this.strokeWidth);
			// The blur is computed from either the base size or the scaled width, depending on
			// useDefaultWidth, so setUseDefaultWidth must be called before this method to take
			// effect.
			this.paint.setMaskFilter(BrushStroke.createBlurFilterForContext(this.getContext(), this.useDefaultWidth ? BrushStroke.computeBaseSize(this.getContext()) : this.strokeWidth, hardness));
			this.paint.setAlpha(alpha);
			this.postInvalidate();
		}

		public void setScale(float value) {
			this.scale = value;
		}

		@Override
		public void onAttachedToWindow() {
			super.onAttachedToWindow();
			ViewUtils.handleAttachedToWindow(this);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Scaling about the origin means positions below are given in unscaled units; dividing
			// the view size by scale and halving it puts the centre at the view's centre after
			// scaling.
			canvas.scale(this.scale, this.scale, 0.0f, 0.0f);
			this.circlePath.reset();
			// The path is rebuilt on every draw so the circle follows both the current view size
			// and the latest strokeWidth.
			this.circlePath.addCircle((float) this.getWidth() / this.scale / 2.0f, (float) this.getHeight() / this.scale / 2.0f, this.strokeWidth / 2.0f, Path.Direction.CW);
			this.circlePath.close();
			canvas.drawPath(this.circlePath, this.paint);
		}
	}
}
