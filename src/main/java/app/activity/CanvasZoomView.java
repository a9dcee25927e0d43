/*
 * Builds a zoom toolbar for a photo canvas. It has a horizontal row of reset, zoom value and
 * hold-to-compare controls. It also has a vertical column with the same controls plus extra action
 * buttons, held in a scroll view that callers fetch with getVerticalView. Zoom changes made from
 * these controls go through setZoom, which sets the scale on the CurveHostView given to
 * setPhotoView and then notifies the ZoomScaleListener. Tapping the value area opens a popup with
 * a slider, up to three preset buttons, background mode toggles and a color picker; from there the
 * preset editor and the background settings dialog change settings and persist them in AppDatabase
 * and AppSettings. Which buttons show depends on the scale and compare flags and on a width bucket
 * that onLayout recomputes and the handler applies after a short delay.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatRadioButton;

import com.google.android.material.textfield.TextInputLayout;

import app.storage.Formats;
import app.storage.Template;
import app.storage.WeakHandler;
import app.curve.CurveHostView;
import app.database.AppDatabase;
import app.media.DeviceInfo;
import app.ui.drawable.TintedDrawable;
import lib.widget.ColorLabelView;
import lib.widget.ColorPicker;
import lib.widget.ColorPickerBase;
import lib.widget.DividerView;
import lib.widget.LabeledSlider;
import lib.widget.OptionDialogBuilder;
import lib.widget.QuickActionPopup;
import lib.widget.ViewUtils;
import util.ResourceUtils;
import com.iudesk.android.photo.editos.R;
import app.dialog.AppSettings;
import shape.Alignment;
import app.activity2.NamedEntry;
import app.activity2.Premium;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class CanvasZoomView extends TitleBar implements WeakHandler.MessageListener {
	/**
	 * Receives the new scale, the percent divided by 100, after setZoom has applied it to
	 * photoView; any exception thrown by the listener is caught and ignored.
	 */
	public interface ZoomScaleListener {
		void onScaleChanged(float scale);
	}

	/**
	 * Three preset zoom percentages, kept sorted ascending with unused slots set to -1 so those
	 * come first. Written by applyZoomOptions and read by the canvas menu, the preset editor and
	 * ZoomResetRunnable, which is why it is package-private.
	 */
	final int[] zoomOptions = new int[3];

	private ZoomRow primaryRow;
	private ZoomRow compareRow;
	/**
	 * One-pixel-high view in the vertical column that only marks the position where the canvas
	 * menu popup opens when it is opened from that column.
	 */
	private Space spacer;
	private LinearLayout contentLayout;
	private ScrollView scrollView;
	private ZoomScaleListener zoomListener;
	/**
	 * Delivers the delayed message 0 that applies a new width bucket; this view is its
	 * MessageListener, so the message arrives in onMessage.
	 */
	private final WeakHandler handler = new WeakHandler(this);
	private boolean scaleEnabled = true;
	private boolean compareEnabled = false;
	/**
	 * Width class set by onLayout: 0 for 200 dp or wider, 1 for 152 to 199 dp, 2 below 152 dp.
	 * Higher buckets hide more primary-row buttons in updateVisibility.
	 */
	private int sizeBucket = 0;

	/**
	 * Canvas that every zoom, compare and background control acts on; null until setPhotoView. It
	 * is package-private so ZoomResetRunnable can read its scales.
	 */
	CurveHostView photoView;

	/**
	 * Views of one zoom row. In the horizontal row, leftButton, extraButton and presetButton are
	 * null; only the vertical row, built with isCompare true, has them. tint holds the secondary
	 * color used for the value background and the dropdown arrow.
	 */
	private static class ZoomRow {
		public LinearLayout container;
		public ImageButton leftButton; //Image only
		public ImageButton resetButton; //Image only
		public TextView valueView;
		public ImageButton compareButton; //Image only
		public ImageButton extraButton; //Image only
		public ImageButton presetButton; //Image only
		public ColorStateList tint;
	}

	public CanvasZoomView(Context context) {
		super(context);
	}

	@Override
	protected void addExtraViews(Context context) {
		// Wraps the width and fills the bar height, so each primary control stands as a
		// full-height cell in this title bar.
		LinearLayout.LayoutParams lpWrap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Primary top row
		primaryRow = createZoomRow(context, false);
		// The primary row goes into the bar as reset, value container, compare; the vertical-only
		// buttons of this row are null and are not added.
		addView(primaryRow.resetButton, lpWrap);
		addView(primaryRow.container, lpWrap);
		addView(primaryRow.compareButton, lpWrap);

		// Vertical row inside a scroll view
		Context ctx = getContext();
		LinearLayout.LayoutParams lpWrapOnly = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// This column is never added to this view. It is wrapped in scrollView and handed out
		// through getVerticalView for the caller to place.
		contentLayout = new LinearLayout(ctx);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);

		// Built with isCompare true, so this row gets the options-menu, extra and preset buttons,
		// 48 dp minimum heights, and a container click that anchors the canvas menu at spacer.
		compareRow = createZoomRow(ctx, true);
		contentLayout.addView(compareRow.leftButton, lpWrapOnly);

		// Divider
		DividerView divider = new DividerView(ctx);
		// Separates the options-menu button from the rest of the column, inset by ratio 0.3 and
		// padded 2 dp above and below.
		divider.setDividerInsetRatio(0.3f);
		int dividerPadding = ResourceUtils.dimenToPixels(ctx, 2);
		divider.setPadding(0, dividerPadding, 0, dividerPadding);
		contentLayout.addView(divider, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		contentLayout.addView(compareRow.extraButton, lpWrapOnly);
		contentLayout.addView(compareRow.compareButton, lpWrapOnly);

		// Anchor for the canvas menu popup
		spacer = new Space(ctx);
		// Only 1 px high; showCanvasMenu(true) places the popup relative to this view and its
		// width.
		contentLayout.addView(spacer, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, 1));

		contentLayout.addView(compareRow.container, lpWrapOnly);
		contentLayout.addView(compareRow.resetButton, lpWrapOnly);
		contentLayout.addView(compareRow.presetButton, lpWrapOnly);

		scrollView = new ScrollView(ctx);
		// The scroll view keeps the whole column reachable when it is taller than the space the
		// caller gives it, with the scrollbar kept on screen.
		scrollView.setScrollbarFadingEnabled(false);
		scrollView.addView(contentLayout);
	}

	@Override
	protected void applySizing() {
		// The base sizing runs first; then reset, value and compare get the bar's minimum button
		// width. On wide screens the value text shows a dropdown arrow at its end, tinted with the
		// row's secondary color, with 2 dp padding. Otherwise the drawable and padding are both
		// cleared, so a narrow bar carries no extra width.
		super.applySizing();
		Context ctx = getThemedContext();
		int minWidth = getMinButtonWidth();
		// reset button
		primaryRow.resetButton.setMinimumWidth(minWidth);
		// value
		primaryRow.valueView.setMinimumWidth(minWidth);
		if ( isWideScreen() ) {
			primaryRow.valueView.setCompoundDrawablesRelativeWithIntrinsicBounds(
				null, null, ResourceUtils.tintedDrawable(ctx, R.drawable.ic_dropdown, primaryRow.tint), null);
			primaryRow.valueView.setCompoundDrawablePadding(ResourceUtils.dimenToPixels(ctx, 2));
		} else {
			primaryRow.valueView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
			primaryRow.valueView.setCompoundDrawablePadding(0);
		}
		// compare button
		primaryRow.compareButton.setMinimumWidth(minWidth);
	}

	@Override
	protected void refreshTextStyles() {
		setTextSizes(16, 14);
		// Both value views get 14 converted by dimenToPixels; the compareRow check skips the
		// vertical row while it is null.
		int smallSp = ResourceUtils.dimenToPixels(getContext(), 14);
		ViewUtils.setTextSize(primaryRow.valueView, smallSp);
		if (compareRow != null)
			ViewUtils.setTextSize(compareRow.valueView, smallSp);
	}

	public View getVerticalView() {
		// Null until addExtraViews has run; the caller is responsible for attaching the returned
		// view.
		return scrollView;
	}

	@Override
	public void setRightButton(int iconRes, String description, final Runnable action) {
		// Besides the base title bar button, this copies icon, description, tooltip and action
		// onto the vertical row's extraButton, which stays GONE until this is called. Both buttons
		// run the same Runnable.
		super.setRightButton(iconRes, description, action);
		if ( compareRow != null ) {
			compareRow.extraButton.setImageDrawable(ResourceUtils.drawable(getContext(), iconRes));
			compareRow.extraButton.setVisibility(VISIBLE);
			compareRow.extraButton.setContentDescription(description);
			ViewUtils.setTooltip(compareRow.extraButton, description);
			compareRow.extraButton.setEnabled(true);
			compareRow.extraButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) { action.run(); } });
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Only a change of bounds with a non-negative width is measured. The width in dp picks the
		// bucket: a 160 dp bar is not below 152 but is below 200, so it gets bucket 1.
		if (!changed || r < l) return;
		int dp = ResourceUtils.pxToDp(getContext(), r - l);
		int bucket = dp < 152 ? 2 : dp < 200 ? 1 : 0;
		if (bucket != sizeBucket) {
			sizeBucket = bucket;
			// A pending message is dropped and a new one sent 200 ms later. During a burst of
			// layouts, updateVisibility therefore runs once, with the last bucket.
			handler.removeMessages(0);
			handler.sendEmptyMessageDelayed(0, 200);
		}
	}

	@Override
	public void onMessage(WeakHandler source, Message msg2) {
		// Only message 0 from this view's own handler is handled; onLayout is the only sender.
		if (source != handler || msg2.what != 0) return;
		updateVisibility();
	}

	/**
	 * Sets reset, value container and compare visibility in both rows from scaleEnabled,
	 * compareEnabled and sizeBucket. The vertical row ignores sizeBucket and is driven by the two
	 * flags alone. Its left, extra and preset buttons are never changed here.
	 */
	public void updateVisibility() {
		if (scaleEnabled && compareEnabled) {
			// With both modes on, bucket 2 leaves only the value container in the primary row,
			// bucket 1 drops just reset, and bucket 0 shows all three.
			if (sizeBucket == 2) {
				// Collapse reset and compare
				primaryRow.resetButton.setVisibility(View.GONE);
				primaryRow.compareButton.setVisibility(View.GONE);
			} else if (sizeBucket == 1) {
				// Hide reset and display compare
				primaryRow.resetButton.setVisibility(View.GONE);
				primaryRow.compareButton.setVisibility(View.VISIBLE);
			} else {
				// Default: show reset and compare, display value
				primaryRow.resetButton.setVisibility(View.VISIBLE);
				primaryRow.compareButton.setVisibility(View.VISIBLE);
			}
			primaryRow.container.setVisibility(View.VISIBLE);
			if (compareRow != null) {
				compareRow.resetButton.setVisibility(View.VISIBLE);
				compareRow.compareButton.setVisibility(View.VISIBLE);
				compareRow.container.setVisibility(View.VISIBLE);
			}
		} else if (scaleEnabled) {
			// Show reset, hide compare.
			primaryRow.resetButton.setVisibility(sizeBucket <= 1 ? View.VISIBLE : View.GONE);
			primaryRow.compareButton.setVisibility(View.GONE);
			primaryRow.container.setVisibility(View.VISIBLE);
			if (compareRow != null) {
				compareRow.resetButton.setVisibility(View.VISIBLE);
				compareRow.compareButton.setVisibility(View.GONE);
				compareRow.container.setVisibility(View.VISIBLE);
			}
		} else if (compareEnabled) {
			// Show compare, hide reset, hide value
			primaryRow.resetButton.setVisibility(View.GONE);
			// Compare only: the value containers hide in both rows, and the primary compare button
			// shows for buckets 0 and 1.
			primaryRow.compareButton.setVisibility(sizeBucket <= 1 ? View.VISIBLE : View.GONE);
			primaryRow.container.setVisibility(View.GONE);
			if (compareRow != null) {
				// Vertical row only shows the compare button
				compareRow.resetButton.setVisibility(View.GONE);
				compareRow.compareButton.setVisibility(View.VISIBLE);
				compareRow.container.setVisibility(View.GONE);
			}
		} else {
			// Scale and compare modes not available -> hide all
			primaryRow.resetButton.setVisibility(View.GONE);
			primaryRow.compareButton.setVisibility(View.GONE);
			primaryRow.container.setVisibility(View.GONE);
			if (compareRow != null) {
				compareRow.resetButton.setVisibility(View.GONE);
				compareRow.compareButton.setVisibility(View.GONE);
				compareRow.container.setVisibility(View.GONE);
			}
		}
	}

	// Core

	private void applyZoomOptions(ArrayList<Integer> options, int maxInt, boolean update)
	{
		// We need 3 values in our array, unused slots are -1
		for (int i=0; i<zoomOptions.length; i++) {
			// Only the first three options are kept, and missing slots become -1.
			zoomOptions[i] = i < options.size() ? options.get(i) : -1;
		}
		// Sorting puts -1 slots before the positive presets: options [300, 100] fill the slots as
		// [300, 100, -1] and sort to [-1, 100, 300]. The setMaxScale call below needs photoView to
		// be set already and receives the maximum divided by 100, so 300 becomes 3.0.
		Arrays.sort(zoomOptions);

		// Update the maximum scale
		photoView.setMaxScale((float)maxInt / 100f);

		// Save the new values
		if (update) {
			// Only positive slots are saved, joined by commas: [-1, 100, 300] becomes "100,300".
			// The maximum is stored separately as a percent.
			String zoomslist = "";
			for (int count=0, i=0; i<zoomOptions.length; i++) {
				if (zoomOptions[i] > 0) {
					zoomslist += (count > 0 ? "," : "") + zoomOptions[i];
					count++;
				}
			}
			// These two keys are the ones loadZoomSettings reads back.
			AppDatabase.getInstance().putInt("Home.MaxZoom", maxInt);
			AppDatabase.getInstance().putString("Home.ZoomList", zoomslist);
		}
	}

	/**
	 * Lets the user choose the editor's maximum from the levels of at least 100. zoomlevel is a
	 * one-element array so the choice reaches the editor's other listeners. selection holds
	 * indexes into levels, and buttons is indexed the same way.
	 */
	private void showZoomPicker(
		final int[] zoomlevel, final Button resetButton, final int[] levels, final Button[] buttons,
		final ArrayList<Integer> selection
	) {
		Context ctx = getContext();
		OptionDialogBuilder bld = new OptionDialogBuilder(ctx);
		bld.setTitle(ResourceUtils.string(ctx, 414));
		bld.setButtonText(1, ResourceUtils.string(ctx, 51));

		int offset = 0;
		// offset is the index of the first level of at least 100. With the editor's list that is
		// index 3, so the dialog lists 100 through 4000 and list position p maps back to levels[p
		// + offset2].
		for (offset=0; offset<levels.length; offset++) {
			if ( levels[offset] >= 100 ) break;
		}
		final int offset2 = offset;
		int count = levels.length - offset;
		ArrayList<OptionDialogBuilder.ListItem> items = new ArrayList<>();
		int index = -1;
		for (int i=0; i<count; i++) {
			// Check which item to select
			if ( levels[offset+i] == zoomlevel[0] ) index = i;
			items.add(new OptionDialogBuilder.ListItem(Formats.formatPercentHundredthsLong(levels[offset+i])));
		}
		bld.setItems(items, index);

		bld.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
			@Override
			public void onItemSelected(OptionDialogBuilder dialog, int position) {
				dialog.dismissDialog();
				// Lowering the maximum deselects every chosen preset above it: picking 200
				// deselects 300 and 400. Walking selection from the end keeps removal by position
				// from skipping entries.
				zoomlevel[0] = levels[position + offset2];
				//Remove any value in 'selection' that is above new zoomlevel
				for (int i=selection.size()-1; i>=0; i--) {
					if (levels[selection.get(i)] > zoomlevel[0]) {
						int idx = selection.get(i);
						selection.remove(i);
						buttons[idx].setSelected(false);
					}
				}
				resetButton.setText(Formats.formatPercentHundredthsLong(zoomlevel[0]));
			}
		});
		bld.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onItemClick(OptionDialogBuilder dialog, int num) {
				// Any dialog button just closes the dialog; a choice takes effect as soon as an
				// item is selected.
				dialog.dismissDialog();
			}
		});
		bld.show();
	}

	/** Show the editor for the zoom presets */
	void showZoomListEditor(final Runnable onResult) {
		// Shows 25 fixed levels as toggle buttons, with at most zoomOptions.length (three)
		// selected, plus a maximum picker. Nothing is stored until OK, which hands the selected
		// levels and the maximum to applyZoomOptions with saving on and then runs onResult.
		// Without photoView the maximum starts at 200.
		Context ctx = getContext();
		OptionDialogBuilder b = new OptionDialogBuilder(ctx);
		b.setButtonText(1, ResourceUtils.string(ctx, 51));
		b.setButtonText(0, ResourceUtils.string(ctx, 53));

		int padding = ResourceUtils.dimenToPixels(ctx, 8);
		LinearLayout mainlayout = new LinearLayout(ctx);
		mainlayout.setOrientation(LinearLayout.VERTICAL);

		// ==== Text for current zoom selection
		TextView sizeView = ViewUtils.createLabel(ctx);
		Template t = new Template(ResourceUtils.string(ctx, 415));
		// The heading template's max value is the slot count, 3.
		t.putValue("max", "" + zoomOptions.length);
		sizeView.setText(t.render());
		mainlayout.addView(sizeView);

		// New maximum value
		final int[] maximum = new int[]{photoView != null ? (int)(photoView.getMaxScale() * 100) : 200};

		// Show number buttons - 25 buttons in total
		int[] levelset = new int[] {25,50,75,100,125,150,200,300,400,500,600,700,800,900,1000,1100,1200,1300,1400,
			1500,2000,2500,3000,3500,4000};

		// selection holds levelset indexes in the order they were chosen. Preset values that are
		// not among the 25 levels, and -1 slots, match nothing and start unselected; OK then saves
		// only what is selected.
		final ArrayList<Integer> selection = new ArrayList<>();
		// Load current selection from the current zoom options
		for (int i=0; i<zoomOptions.length; i++) {
			int saveval = zoomOptions[i];
			for (int j=0; j<levelset.length; j++) {
				if (levelset[j] == saveval) {
					selection.add(j);
					break;
				}
			}
		}

		// Indexed like levelset, so any code holding a selection index can deselect the matching
		// button.
		final Button[] buttons = new Button[25];
		// Button to show current 'maximum' selection
		final Button resetButton = ViewUtils.createButton(ctx);
		resetButton.setText(Formats.formatPercentHundredthsLong(maximum[0]));
		resetButton.setSingleLine(true);
		final View.OnClickListener resetListener = new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Opens the maximum picker with the shared arrays and lists, so the picker can
				// change the maximum and the selection in place.
				showZoomPicker(maximum, resetButton, levelset, buttons, selection);
			}
		};
		resetButton.setOnClickListener(resetListener);

		//Creator for the different buttons
		View.OnClickListener buttonlistener = new View.OnClickListener() {
			@Override public void onClick(View v) {
				// The tag is the button's levelset index, set when the grid is built.
				Integer index = (Integer)v.getTag();
				if (index == null) return; //Button has been clicked without a valid value

				// For a selected button, the boxed Integer index goes to remove(Object), so that
				// level leaves selection wherever it sits rather than the entry at that position
				// being removed.
				if (v.isSelected()) {
					//Button select, remove selection
					selection.remove(index);
					v.setSelected(false);
				} else {
					// This button is not selected, Add it to the selection.
					// If too many items are selected then deselect the last one
					int count = selection.size();
					// With three already selected, the most recently added one is dropped first:
					// choosing 50 after 100, 200 and 300 leaves 100, 200 and 50.
					if (count >= zoomOptions.length) {
						count--;
						int idx = selection.get(count);
						selection.remove(count);
						buttons[idx].setSelected(false);
					}
					selection.add(index);
					v.setSelected(true);

					// If these values are bigger than the maximum, increase the maximum
					int valuesel = levelset[index];
					// Choosing a level above the maximum raises the maximum to it, so choosing 500
					// with a maximum of 300 makes it 500 and relabels the maximum button.
					if (valuesel > maximum[0]) {
						maximum[0] = valuesel;
						resetButton.setText(Formats.formatPercentHundredthsLong(maximum[0]));
					}
				}
			}
		};

		LinearLayout.LayoutParams lpWrap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lpWrap.topMargin = padding;
		LinearLayout row = null;
		LinearLayout.LayoutParams lpWeight = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		// Lays out the 25 levels five per row with equal weights; row is created at i = 0 before
		// its first use.
		for (int i=0; i<25; i++) {
			if ((i % 5) == 0) {
				// Start a new row after 5 buttons
				row = new LinearLayout(ctx);
				row.setOrientation(LinearLayout.HORIZONTAL);
				row.setGravity(Gravity.CENTER_VERTICAL);
				mainlayout.addView(row, lpWrap);
			}
			Button b2 = ViewUtils.createButton(ctx);
			b2.setText(Formats.formatPercentHundredthsLong(levelset[i]));
			b2.setTag(i);
			b2.setSingleLine(true);
			b2.setOnClickListener(buttonlistener);
			// Buttons for loaded presets start selected, so the grid reflects the current slots.
			if (selection.contains(i)) {
				b2.setSelected(true);
			}
			row.addView(b2, lpWeight);
			buttons[i] = b2;
		}

		// ==== Final 'select max' line at the end
		LinearLayout select_max = new LinearLayout(ctx);
		select_max.setOrientation(LinearLayout.HORIZONTAL);
		select_max.setGravity(Gravity.CENTER_VERTICAL);
		mainlayout.addView(select_max, lpWrap);
		LinearLayout.LayoutParams lpWeight2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lpWeight2.weight = 1;
		TextView labelView = ViewUtils.createLabel(ctx);
		labelView.setText(ResourceUtils.string(ctx, 414));
		select_max.addView(labelView, lpWeight2);
		// The maximum button shares this last row equally with its label and opens the same
		// picker.
		select_max.addView(resetButton, lpWeight2);

		ScrollView scroller = new ScrollView(ctx);
		scroller.setScrollbarFadingEnabled(false);
		scroller.addView(mainlayout);
		b.setCustomView(scroller);
		b.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override public void onItemClick(OptionDialogBuilder dialog, int num) {
				dialog.dismissDialog();

				// Button 0 is OK. Selected indexes become levels in selection order,
				// applyZoomOptions sorts and saves them, and onResult runs; any other button only
				// closes the dialog.
				if ( num == 0 ) {//Ok
					ArrayList<Integer> levels = new ArrayList<>();
					for (int i : selection) {
						levels.add(levelset[i]);
					}
					applyZoomOptions(levels, maximum[0], true);
					onResult.run();
				}
			}
		});
		b.show();
	}

	/**
	 * Asks for a zoom percent in a number field prefilled with currentlevel. On OK the value read
	 * is raised to at least 1 before setZoom, so an entry of 0 becomes 1 percent, a scale of 0.01.
	 */
	private void showZoomInput(int currentlevel) {
		Context ctx = getContext();

		// ==== Create small dialog to enter a zoom level
		OptionDialogBuilder b = new OptionDialogBuilder(ctx);

		// ==== LinearLayout
		LinearLayout zoomlayout = new LinearLayout(ctx);
		zoomlayout.setOrientation(LinearLayout.HORIZONTAL);

		EditText zoomtextbox = ViewUtils.createEditText(ctx);
		zoomtextbox.setInputType(InputType.TYPE_CLASS_NUMBER);
		ViewUtils.setImeAction(zoomtextbox, 6);
		zoomtextbox.setMinimumWidth(ResourceUtils.dimenToPixels(ctx, 100));
		zoomtextbox.setText("" + currentlevel);
		ViewUtils.setFocused(zoomtextbox);

		LinearLayout.LayoutParams lpBoth = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		lpBoth.setMarginEnd(ResourceUtils.dimenToPixels(ctx, 8));
		zoomlayout.addView(zoomtextbox, lpBoth);
		TextView perctext = ViewUtils.createLabel(ctx);
		perctext.setText(Formats.getPercentSymbol());
		zoomlayout.addView(perctext);

		b.setButtonText(1, ResourceUtils.string(ctx, 51));
		b.setButtonText(0, ResourceUtils.string(ctx, 53));
		b.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override public void onItemClick(OptionDialogBuilder dialog, int num) {
				dialog.dismissDialog();

				if ( num == 0 ) {//OK
					int newzoom = ViewUtils.getInt(zoomtextbox, 0);
					setZoom(Math.max(newzoom, 1));
				}
			}
		});
		b.setCustomView(zoomlayout);
		b.show();
	}

	/**
	 * Opens the canvas popup. With fullSize true (the vertical row) it is positioned at spacer;
	 * otherwise it opens from the primary value view. photoView must be set, since the size label,
	 * slider and toggles all read it.
	 */
	public final void showCanvasMenu(final boolean fullSize) {
		Context ctx = getContext();

		final QuickActionPopup popup = new QuickActionPopup(ctx);
		int padding = ResourceUtils.dimenToPixels(ctx, 8);
		int padding2 = ResourceUtils.dimenToPixels(ctx, 6);

		LinearLayout root = new LinearLayout(ctx);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(padding, padding, padding, padding);
		// The width is 95 percent of the screen width in dp, capped at 420 dp, converted to pixels
		// and then limited by the popup: a 360 dp screen asks for 342 dp.
		int preferredWidth = ResourceUtils.dimenToPixels(ctx, Math.min((int) (DeviceInfo.getScreenWidthDp(ctx) * 0.95f), 420));
		int row1Width = popup.getAvailableWidth(preferredWidth);
		root.setMinimumWidth(row1Width);

		// === Top part with slider etc
		int rowWeight = 1;

		LinearLayout.LayoutParams lpMatch = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Weight 1 on every button of both button rows, so they share each row's width equally.
		LinearLayout.LayoutParams lpWrapMatch = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, rowWeight);

		ColorStateList tint = ResourceUtils.foregroundColor(ctx);

		TextView imagesize = ViewUtils.createTextView(ctx, 1);
		// The first line shows the bitmap size together with its megapixel count.
		imagesize.setText(formatSize(photoView.getBitmapWidth(), photoView.getBitmapHeight(), true));
		root.addView(imagesize, lpMatch);

		// -- Slider row
		LinearLayout sliderLayout = new LinearLayout(ctx);
		sliderLayout.setOrientation(LinearLayout.HORIZONTAL);
		root.addView(sliderLayout, lpMatch);

		final LabeledSlider slider = new LabeledSlider(ctx);
		slider.setLabelEnabled(false);
		// The slider works in percent: scales 0.1 to 3.0 give a range of 10 to 300, and a current
		// scale of 1.5 starts it at 150.
		slider.setRange((int)(photoView.getMinScale()*100), (int)(photoView.getMaxScale()*100));
		slider.setProgress(Math.round(photoView.getScale() * 100f));
		slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
			@Override public void onProgressChanged(LabeledSlider sl, int value, boolean fromUser) {
				// Only progress changes the user makes call setZoom; any other progress update is
				// ignored here.
				if ( !fromUser ) return;
				setZoom(value);
			}
			@Override public void onStartTrackingTouch(LabeledSlider s) {
				// A drag is bracketed by beginScaleChange and endScaleChange on photoView, and
				// releasing the slider also closes the popup.
				photoView.beginScaleChange(null);
			}
			@Override public void onStopTrackingTouch(LabeledSlider s) {
				popup.dismiss();
				photoView.endScaleChange();
			}
			@Override public String formatValue(int value) {
				return Formats.formatPercentHundredthsLong(value);
			}
		});
		sliderLayout.addView(slider, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		//Add button to popup a textbox
		final AppCompatImageButton zoommanualbtn = ViewUtils.createImageButton(ctx);
		zoommanualbtn.setImageDrawable(ResourceUtils.tintedDrawable(ctx, R.drawable.ic_edit, tint));
		zoommanualbtn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				popup.dismiss();
				// The manual entry dialog starts from the slider's current percent.
				showZoomInput(slider.getProgress());
			}
		});
		sliderLayout.addView(zoommanualbtn);

		// -- Row of buttons
		LinearLayout buttonlayout = new LinearLayout(ctx);
		buttonlayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonlayout.setGravity(Gravity.CENTER_VERTICAL);
		buttonlayout.setPadding(0, padding2, 0, 0);
		root.addView(buttonlayout, lpMatch);

		//Button to reset the zoom
		AppCompatImageButton fitbutton = ViewUtils.createImageButton(ctx);
		fitbutton.setImageDrawable(ResourceUtils.tintedDrawable(ctx, R.drawable.ic_zoom_reset, tint));
		fitbutton.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
			popup.dismiss();
			// Level 0 reaches photoView.setScale as 0.0f, the same value that the reset buttons in
			// both rows send.
			setZoom(0);
		}});
		buttonlayout.addView(fitbutton, lpWrapMatch);

		// One button per zoomOptions slot, kept so that ZoomResetListener can relabel them after
		// the preset editor is confirmed.
		final Button[] ZoomButtons = new Button[zoomOptions.length];
		//Add buttons for each of the different zoom levels
		for (int i=0; i<zoomOptions.length; i++)
		{
			Button b = ViewUtils.createButton(ctx);
			b.setSingleLine(true);
			final int index = i;
			b.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					popup.dismiss();
					// The slot is read at click time, so a preset changed in the editor while the
					// popup is open takes effect without a new listener.
					setZoom(zoomOptions[index]);
				}
			});
			int value = zoomOptions[index];
			b.setText(Formats.formatPercentHundredthsLong(value));
			// Slots holding -1 give hidden buttons, so with two presets only two buttons show.
			b.setVisibility( value > 0 ? View.VISIBLE : View.GONE );
			buttonlayout.addView(b, lpWrapMatch);
			ZoomButtons[index] = b;
		}

		//Make a button for editting
		AppCompatImageButton editbutton = ViewUtils.createImageButton(ctx);
		editbutton.setImageDrawable(ResourceUtils.tintedDrawable(ctx, R.drawable.ic_edit, tint));
		buttonlayout.addView(editbutton, lpWrapMatch);
		// The edit button leaves the popup open. After OK in the editor, ZoomResetRunnable
		// refreshes these buttons and the slider.
		editbutton.setOnClickListener(new ZoomResetListener(this, ZoomButtons, slider));

		//Create another layout with background_mode buttons
		LinearLayout buttonlayout2 = new LinearLayout(ctx);
		buttonlayout2.setOrientation(LinearLayout.HORIZONTAL);
		buttonlayout2.setGravity(Gravity.CENTER_VERTICAL);
		buttonlayout2.setPadding(0, padding2 + padding2, 0, 0);
		root.addView(buttonlayout2, lpMatch);

		// Each toggle owns one bit of the background mode: 1, 2 or 4, matched by index with the
		// icons below.
		final int[] buttonlist = new int[] {1,2,4};
		final int[] buttonicon = new int[]{ R.drawable.ic_background_flag_1, R.drawable.ic_background_flag_2, R.drawable.ic_background_flag_4 };

		// The mode is held in a one-element array so the shared click listener can update it.
		final int[] bgm = new int[] { photoView.getBackgroundMode() };
		View.OnClickListener modelistener = new View.OnClickListener() {@Override public void onClick(View v) {
			Object obj = v.getTag();
			if (obj instanceof Integer) {
				int flag = (Integer)obj;
				boolean selected = v.isSelected();
				v.setSelected(!selected);
				// Tapping a toggle sets or clears its bit: with mode 5 (bits 1 and 4), tapping the
				// 4 toggle gives 1. The new mode goes straight to photoView and is persisted when
				// the popup is dismissed.
				if (!selected)
					bgm[0] = bgm[0] | flag;
				else
					bgm[0] = bgm[0] & ~flag;
				photoView.setBackgroundMode(bgm[0]);
				photoView.postInvalidate();
			}
		}};

		for (int i=0; i<3; i++) {
			int btn = buttonlist[i];
			// Create ImageButton with different 'features'
			final AppCompatImageButton modeButton = ViewUtils.createImageButton(ctx);
			modeButton.setImageDrawable(ResourceUtils.tintedDrawable(ctx, buttonicon[i], tint));
			// A toggle starts selected when its bit is already set in photoView's mode.
			modeButton.setSelected( (bgm[0] & btn) != 0 ); //If flag is set, set it to selected
			modeButton.setTag(btn);
			modeButton.setOnClickListener(modelistener);
			buttonlayout2.addView(modeButton, lpWrapMatch);
		}

		{
			//Extend with Settings Button
			AppCompatImageButton settings = ViewUtils.createImageButton(ctx);
			settings.setImageDrawable(ResourceUtils.tintedDrawable(ctx, R.drawable.ic_settings, tint));
			settings.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
				//Show background settings
				popup.dismiss();
				// The popup closes before the background settings dialog opens.
				buildSettingsDialog(ctx);
			}});
			buttonlayout2.addView(settings, lpWrapMatch);
		}

		// === Bottom part - colorpicker

		View colorpicker = new ColorPicker(ctx, new ColorPicker.ColorListener() {
			@Override public String getKey() {
				return "Home.BackgroundColorList";
			}
			@Override
			public void onColorChanged(int color, boolean dismiss) {
				if (dismiss) {
					popup.dismiss();
				}
				// The color goes to photoView first, and AppSettings stores the value read back
				// from photoView. The popup closes only when the picker passes dismiss as true.
				photoView.setCanvasBackgroundColor(color);
				AppSettings.setCanvasBackgroundColor( photoView.getCanvasBackgroundColor() );
			}
			@Override
			public int getColor() {
				return photoView.getCanvasBackgroundColor();
			}
		});
		colorpicker.setPadding(0, padding2, 0, 0);
		root.addView(colorpicker, lpMatch);

		popup.setContentView(root);
		popup.setDismissListener(new QuickActionPopup.DismissListener() {@Override public void onDismiss3(QuickActionPopup sender) {
			// Every dismissal stores the current background mode in the form
			// CurveHostView.encodeBackgroundMode gives, so toggles made in the popup persist.
			AppSettings.setBackgroundMode( CurveHostView.encodeBackgroundMode(photoView.getBackgroundMode()) );
		}});

		if (fullSize) {
			popup.showPositioned(spacer, 2, 9, spacer.getWidth(), 0, false);
		} else {
			popup.show(primaryRow.valueView);
		}
	}

	//Show a dialog with the background settings
	private void buildSettingsDialog(Context ctx)
	{
		// Builds a dialog for checkerboard scale and colors, grid size, grid colors and alignment,
		// and bitmap interpolation mode, each prefilled from photoView. Edits stay in the dialog's
		// views until OK, which writes every value to photoView, persists it through AppSettings
		// and redraws.
		ColorStateList tint = ResourceUtils.foregroundColor(ctx);
		int padding = ResourceUtils.dimenToPixels(ctx, 8);
		LinearLayout root = new LinearLayout(ctx);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lpMatch = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lpMatch.bottomMargin = padding;
		LinearLayout.LayoutParams lpMatchCentered = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lpMatchCentered.topMargin = padding;
		lpMatchCentered.bottomMargin = padding;
		LinearLayout.LayoutParams lpMatchIndented = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lpMatchIndented.setMarginStart(ResourceUtils.dimenToPixels(ctx, 16));
		lpMatchIndented.bottomMargin = padding;
		LinearLayout.LayoutParams lpWeightIndented = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		LinearLayout.LayoutParams lpWrap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);

		//Adjust the background size and colors
		TextView text = ViewUtils.createLabel(ctx);
		text.setText(ResourceUtils.string(ctx, 123));
		root.addView(text, lpMatch);
		final LabeledSlider slider = new LabeledSlider(ctx);
		// Checkerboard scale is a percent from 50 to 200. Its listener does nothing because the
		// value is read only when OK is pressed.
		slider.setRange(50, 200);
		slider.setProgress(photoView.getBackgroundCheckerboardScale());
		slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
			@Override public void onProgressChanged(LabeledSlider sl, int value, boolean fromUser) {
			}
			@Override public void onStartTrackingTouch(LabeledSlider s) {
			}
			@Override public void onStopTrackingTouch(LabeledSlider s) {
			}
			@Override public String formatValue(int value) {
				return Formats.formatPercentHundredthsLong(value);
			}
		});
		slider.addLabelView(null);
		root.addView(slider, lpMatchIndented);

		//Add layout that allows you to change the color
		LinearLayout chk_layout = new LinearLayout(ctx);
		chk_layout.setOrientation(LinearLayout.HORIZONTAL);
		chk_layout.setGravity(Gravity.CENTER_VERTICAL);
		root.addView(chk_layout, lpMatchIndented);

		final ColorLabelView colorpre = new ColorLabelView(ctx);
		colorpre.setColor(photoView.getCheckerboardColorAt(0));
		colorpre.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Checkerboard colors are picked without alpha; the grid color labels below are
				// picked with alpha.
				showColorPicker(colorpre, false);
			}
		});
		chk_layout.addView(colorpre, lpWeightIndented);

		final ColorLabelView colorpost = new ColorLabelView(ctx);
		colorpost.setColor(photoView.getCheckerboardColorAt(1));
		colorpost.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				showColorPicker(colorpost, false);
			}
		});
		chk_layout.addView(colorpost, lpWeightIndented);

		AppCompatImageButton chk_reset = ViewUtils.createImageButton(ctx);
		chk_reset.setImageDrawable(ResourceUtils.tintedDrawable(ctx, R.drawable.ic_restore_default, tint));
		chk_reset.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
			// Puts fixed default checkerboard colors into the labels only; photoView changes only
			// on OK.
			colorpre.setColor(0xffffffff);
			colorpost.setColor(0xffc0c0c0);
		}});
		chk_layout.addView(chk_reset, lpWrap);

		//Edit grid settings
		TextView text2 = ViewUtils.createLabel(ctx);
		text2.setText(ResourceUtils.string(ctx, 124));
		root.addView(text2, lpMatchCentered);

		LinearLayout gridlayout = new LinearLayout(ctx);
		gridlayout.setOrientation(LinearLayout.HORIZONTAL);
		root.addView(gridlayout, lpMatchIndented);

		// Both size fields share one filter limiting them to five characters, so with number input
		// a size cannot exceed 99999.
		InputFilter[] filters = { new InputFilter.LengthFilter(5) };

		TextInputLayout widthLayout = ViewUtils.createTextInputLayout(ctx);
		widthLayout.setHint(ResourceUtils.string(ctx, 104));
		gridlayout.addView(widthLayout, lpWeightIndented);
		final EditText gridwidth = widthLayout.getEditText();
		// Objects.requireNonNull throws at once if the layout has no EditText, before the field is
		// configured.
		Objects.requireNonNull(gridwidth);
		gridwidth.setInputType(InputType.TYPE_CLASS_NUMBER);
		ViewUtils.setImeAction(gridwidth, 5);
		gridwidth.setFilters(filters);
		gridwidth.setText(photoView.getBackgroundGridWidth() + "");
		ViewUtils.setFocused(gridwidth);

		TextView lbl = ViewUtils.createLabel(ctx);
		lbl.setText(" \u00D7 ");
		gridlayout.addView(lbl);

		TextInputLayout heightLayout = ViewUtils.createTextInputLayout(ctx);
		heightLayout.setHint(ResourceUtils.string(ctx, 105));
		gridlayout.addView(heightLayout, lpWeightIndented);
		final EditText gridheight = heightLayout.getEditText();
		Objects.requireNonNull(gridheight);
		gridheight.setInputType(InputType.TYPE_CLASS_NUMBER);
		ViewUtils.setImeAction(gridheight, 6);
		gridheight.setFilters(filters);
		gridheight.setText(photoView.getBackgroundGridHeight() + "");
		ViewUtils.setFocused(gridheight);

		LinearLayout gridlayout1 = new LinearLayout(ctx);
		gridlayout1.setOrientation(LinearLayout.HORIZONTAL);
		gridlayout1.setGravity(Gravity.CENTER_VERTICAL);
		root.addView(gridlayout1, lpMatchIndented);

		//Add layout that allows you to change the grid color
		final ColorLabelView gridcolorpre = new ColorLabelView(ctx);
		gridcolorpre.setColor(photoView.getGridColorAt(0));
		gridcolorpre.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				showColorPicker(gridcolorpre, true);
			}
		});
		gridlayout1.addView(gridcolorpre, lpWeightIndented);

		final ColorLabelView gridcolorpost = new ColorLabelView(ctx);
		gridcolorpost.setColor(photoView.getGridColorAt(1));
		gridcolorpost.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				showColorPicker(gridcolorpost, true);
			}
		});
		gridlayout1.addView(gridcolorpost, lpWeightIndented);

		AppCompatImageButton gridcolor_restore = ViewUtils.createImageButton(ctx);
		gridcolor_restore.setImageDrawable(ResourceUtils.tintedDrawable(ctx, R.drawable.ic_restore_default, tint));
		gridcolor_restore.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
			// Puts fixed default grid colors, which carry alpha, into the labels only.
			gridcolorpre.setColor(0x80ffffff);
			gridcolorpost.setColor(0x80000000);
		}});
		gridlayout1.addView(gridcolor_restore, lpWrap);

		final Alignment gridAlign = new Alignment(false);
		// gridAlign holds the grid position, which starts from photoView's and is changed in its
		// own picker, until OK applies it.
		gridAlign.setFromAlign(photoView.getBackgroundGridPositionX(), photoView.getBackgroundGridPositionY());
		final Button alignbutton = ViewUtils.createButton(ctx);
		alignbutton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				gridAlign.showPicker(ctx, ResourceUtils.string(ctx, 108), alignbutton);
			}
		});
		alignbutton.setText(gridAlign.getCurrentLabel(ctx));
		root.addView(alignbutton, lpMatchIndented);


		// Canvas bitmap interpolation mode
		TextView modeLabel = ViewUtils.createLabel(ctx);
		modeLabel.setText(ResourceUtils.string(ctx, 416));
		root.addView(modeLabel, lpMatchCentered);

		final RadioGroup modeGroup = new RadioGroup(ctx);
		modeGroup.setOrientation(RadioGroup.VERTICAL);
		root.addView(modeGroup, lpMatchIndented);

		AppCompatRadioButton modeDefault = ViewUtils.createCenteredCompoundView(ctx);
		modeDefault.setId(R.id.interpolation_default);
		Template dt = new Template(ResourceUtils.string(ctx, 417));
		// The default option's template receives 200 formatted as a percent as its zoom value.
		dt.putValue("zoom", Formats.formatPercentHundredthsLong(200L));
		modeDefault.setText(dt.render());
		modeGroup.addView(modeDefault);

		AppCompatRadioButton modeOn = ViewUtils.createCenteredCompoundView(ctx);
		modeOn.setId(R.id.interpolation_on);
		modeOn.setText(ResourceUtils.string(ctx, 88));
		modeGroup.addView(modeOn);

		AppCompatRadioButton modeOff = ViewUtils.createCenteredCompoundView(ctx);
		modeOff.setId(R.id.interpolation_off);
		modeOff.setText(ResourceUtils.string(ctx, 89));
		modeGroup.addView(modeOff);

		// Set current mode from CurveHostView
		String currentMode = photoView.getCanvasBitmapInterpolationMode();
		// Any mode other than "on" or "off", null included, checks the default option; equals is
		// called on the literal, so a null mode is allowed.
		if ("on".equals(currentMode)) {
			modeOn.setChecked(true);
		} else if ("off".equals(currentMode)) {
			modeOff.setChecked(true);
		} else {
			modeDefault.setChecked(true);
		}

		OptionDialogBuilder builder = new OptionDialogBuilder(ctx);
		builder.setButtonText(1, ResourceUtils.string(ctx, 51));
		builder.setButtonText(0, ResourceUtils.string(ctx, 53));
		builder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onItemClick(OptionDialogBuilder dialog, int num) {
				// On OK each value is applied to photoView and then persisted from what photoView
				// reports, so the stored settings match what it accepted. Either button closes the
				// dialog afterwards.
				if ( num == 0 ) { //ok
					//Apply new changes
					int size = slider.getProgress();
					photoView.setBackgroundCheckerboardScale(size);
					AppSettings.setCheckerboardSize(size);
					photoView.setBackgroundCheckerboardColors(colorpre.getColor(), colorpost.getColor());
					AppSettings.setCheckerboardColor(photoView.getBackgroundCheckerboardColor());
					//Read values from textboxes and apply
					int width = ViewUtils.getInt(gridwidth, 0);
					int height = ViewUtils.getInt(gridheight, 0);
					photoView.setBackgroundGridSize(width, height);
					AppSettings.setGridSize(photoView.getBackgroundGridSize());
					photoView.setBackgroundGridColors(gridcolorpre.getColor(), gridcolorpost.getColor());
					AppSettings.setGridColor(photoView.getBackgroundGridColor());
					photoView.setBackgroundGridPosition(gridAlign.getHorizontalAlign(), gridAlign.getVerticalAlign());
					AppSettings.setGridPosition(gridAlign.toPrefString());

					// Save interpolation mode
					int checked = modeGroup.getCheckedRadioButtonId();
					// The default option maps to the empty mode string.
					String mode = "";
					if (checked == R.id.interpolation_on) mode = "on";
					else if (checked == R.id.interpolation_off) mode = "off";
					photoView.setCanvasBitmapInterpolationMode(mode);
					AppSettings.setForceBitmapInterpolation(mode);

					photoView.postInvalidate();

					// Update the selected state of the zoom value views
					boolean buttons = !photoView.isDefaultBackground();
					primaryRow.valueView.setSelected(buttons);
					if (compareRow != null) {
						compareRow.valueView.setSelected(buttons);
					}
				}
				dialog.dismissDialog();
			}
		});
		ScrollView scroller = new ScrollView(ctx);
		scroller.setScrollbarFadingEnabled(false);
		scroller.addView(root);
		scroller.setFocusableInTouchMode(true);
		ViewUtils.setupScrollView(scroller);
		builder.setCustomView(scroller);
		builder.setSizePercent(420, 0);
		builder.show();
	}

	/**
	 * Opens a picker seeded with the label's color and writes the choice back to the label only,
	 * so nothing reaches photoView until the settings dialog's OK.
	 */
	private void showColorPicker(final ColorLabelView label, boolean alpha) {
		ColorPickerBase picker = new ColorPickerBase() {
			@Override public int getInitialColor() {
				return label.getColor();
			}
			@Override
			public void onColorSelected(int color) {
				label.setColor(color);
			}
		};
		picker.setAlphaEnabled(alpha);
		picker.buildView(getContext());
	}

	/** Create row for a ZoomRow object
	 * @param ctx Context
	 * @param isCompare If true, also creates the extra buttons of the vertical row
	 */
	private ZoomRow createZoomRow(final Context ctx, final boolean isCompare) {
		// Icons use the foreground tint, and the value background uses the secondary color. In the
		// vertical row every button gets a 48 dp minimum height, while the primary row gets 4 dp
		// side padding and its widths from applySizing.
		ColorStateList tint = ResourceUtils.foregroundColor(ctx);
		ColorStateList color = ResourceUtils.secondaryColor(ctx);

		int minHeight = ResourceUtils.dimenToPixels(ctx, 48);

		final ImageButton addevall;
		final ImageButton addextra;
		final ImageButton addActions;

		if ( isCompare ) {

			addevall = ViewUtils.createImageButton(ctx);
			addevall.setImageDrawable(ResourceUtils.tintedDrawable(ctx, R.drawable.ic_activity_action, tint));
			addevall.setBackgroundResource(R.drawable.bg_toolbar_button);
			addevall.setMinimumHeight(minHeight);
			// Opens the options menu of the BaseActivity found from ctx through
			// Premium.findActivity.
			addevall.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					((BaseActivity)Premium.findActivity(ctx, BaseActivity.class)).openOptionsMenu();
				}
			});
			addextra = ViewUtils.createImageButton(ctx);
			// Hidden, with no icon or action, until setRightButton fills it.
			addextra.setVisibility(View.GONE);
			addextra.setBackgroundResource(R.drawable.bg_toolbar_button);
			addextra.setMinimumHeight(minHeight);
			addActions = ViewUtils.createImageButton(ctx);
			addActions.setImageDrawable(ResourceUtils.tintedDrawable(ctx, R.drawable.ic_quick_actions, tint));
			addActions.setBackgroundResource(R.drawable.bg_toolbar_button);
			addActions.setMinimumHeight(minHeight);
			final ImageButton anchor = addActions;
			addActions.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					final BaseActivity activity = (BaseActivity)Premium.findActivity(ctx, BaseActivity.class);
					// Lists one action per entry with its label and icon; a null list shows
					// nothing. The clicked item number picks the entry whose id is passed with the
					// activity to ActivityHelper.isSupportedRequest.
					final List<NamedEntry> presets = activity.getRequiredPermissions();
					if (presets != null) {
						int count = presets.size();
						QuickActionPopup.ActionItem[] actions = new QuickActionPopup.ActionItem[count];
						for (int i = 0; i < count; i++) {
							NamedEntry entry = presets.get(i);
							actions[i] = new QuickActionPopup.ActionItem(i, entry.label, ResourceUtils.getDrawable(ctx, entry.iconRes));
						}
						final QuickActionPopup popup = new QuickActionPopup(ctx);
						popup.buildContent(actions, 1, -1,
							new QuickActionPopup.ItemClickListener() {
								@Override public void onItemClick(QuickActionPopup sender, int num) {
									ActivityHelper.isSupportedRequest(activity, presets.get(num).id);
								}
							});
						popup.showQuickPositioned(anchor, 2, 9, anchor.getWidth(), 0);
					}
				}
			});
		} else {
			addevall = addextra = addActions = null;
		}

		final ImageButton zoomreset = ViewUtils.createImageButton(ctx);
		zoomreset.setImageDrawable(ResourceUtils.tintedDrawable(ctx, R.drawable.ic_zoom_reset, tint));
		zoomreset.setBackgroundResource(R.drawable.bg_toolbar_button);
		if (isCompare) {
			zoomreset.setMinimumHeight(minHeight);

		}
		zoomreset.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Both rows' reset buttons call setZoom with level 0.
				setZoom(0);
			}
		});

		LinearLayout container = new LinearLayout(ctx);
		container.setOrientation(LinearLayout.HORIZONTAL);
		container.setGravity(Gravity.CENTER_VERTICAL);
		container.setBackgroundResource(R.drawable.bg_toolbar_button);
		if (isCompare) {
			container.setMinimumHeight(minHeight);
		} else {
			int vInset = ResourceUtils.dimenToPixels(ctx, 4);
			container.setPadding(vInset, 0, vInset, 0);
		}
		container.setOnClickListener(new View.OnClickListener() {
			// The vertical row passes true, so its menu is placed at spacer; the primary row's
			// menu opens from its value view.
			@Override public void onClick(View v) { showCanvasMenu(isCompare); }
		});

		TextView valuetext = ViewUtils.createTextView(ctx, 1);
		valuetext.setSingleLine(true);
		TintedDrawable d = new TintedDrawable(ctx);
		d.setCornerRadius(8);
		valuetext.setBackground(ResourceUtils.tintDrawable(d, color));
		valuetext.setTextColor(ResourceUtils.textColor(ctx));
		// The value text neither takes focus nor handles clicks, so a tap on it falls through to
		// the container, which opens the menu.
		valuetext.setFocusable(false);
		valuetext.setClickable(false);
		container.addView(valuetext);

		final ImageButton compare = ViewUtils.createImageButton(ctx);
		compare.setVisibility(View.GONE);
		compare.setImageDrawable(ResourceUtils.tintedDrawable(ctx, R.drawable.ic_compare, tint));
		compare.setBackgroundResource(R.drawable.bg_toolbar_button);
		compare.setContentDescription(ResourceUtils.string(ctx, 87));
		if (isCompare) {
			compare.setMinimumHeight(minHeight);
		}
		compare.setOnTouchListener(new View.OnTouchListener() {
			// Compare while the button is held down
			@Override public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						compare.setSelected(true);
						photoView.setCompareActive(true);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						compare.setSelected(false);
						photoView.setCompareActive(false);
						break;
				}
				// Returning false lets the button's own touch handling run as well after compare
				// is switched on or off.
				return false;
			}
		});

		ZoomRow row = new ZoomRow();
		row.leftButton = addevall;
		row.resetButton = zoomreset;
		row.container = container;
		row.valueView = valuetext;
		row.compareButton = compare;
		row.extraButton = addextra;
		row.presetButton = addActions;
		// tint keeps the secondary color, which applySizing later uses for the dropdown arrow.
		row.tint = color;
		return row;
	}

	/** Formats an image size for display. */
	public String formatSize(int w, int h, boolean includesize) {
		// With includesize true, the text also carries the megapixel count.
		return includesize ? Formats.formatDimensionsWithMegapixels(w, h) : Formats.formatDimensions(w, h);
	}

	/** Read in the zoom settings */
	public void loadZoomSettings() {
		// Use database to get saved values
		int maximum = AppDatabase.getInstance().getInt("Home.MaxZoom", 300);
		// With nothing saved the maximum is 300, and a saved maximum below 100 is raised to 100.
		if (maximum < 100) maximum = 100;

		// Without a saved list the presets default to 100 and the maximum, for example "100,300".
		String[] zoomsarray = AppDatabase.getInstance().getString("Home.ZoomList", "100,"+maximum).split(",");

		ArrayList<Integer> zoomlevels = new ArrayList<Integer>();

		for (String zoom : zoomsarray) {
			try {
				// Entries that are not integers, or are not positive, are skipped, so a corrupt
				// list just yields fewer presets.
				int test = Integer.parseInt(zoom);
				if (test>0)
					zoomlevels.add(test);
			} catch (Exception ex) { }
		}

		// update is false because the values just came from the database: only the slots and
		// photoView's maximum scale change, so photoView must already be set.
		applyZoomOptions(zoomlevels, maximum, false);
	}

	/** Set the zoom level */
	private void setZoom(int level) {
		// level is a percent, so 150 becomes a scale of 1.5. Without photoView nothing happens and
		// the listener is not called; listener exceptions are swallowed after the scale is already
		// applied.
		if (photoView != null) {
			float scale = level/100.0f;
			photoView.setScale(scale);
			if (zoomListener != null) {
				try {
					zoomListener.onScaleChanged(scale);
				} catch (Exception e) {
				}
			}
		}
	}

	/** Show the zoom level in the value views */
	public void setZoomForDisplay(int zoom) {
		// Updates only the text and the selected look; the scale itself is not changed. photoView
		// must be set because its background state decides the selected look.
		String valuezoom = Formats.formatPercentHundredthsLong(zoom);
		boolean enableButtons = !photoView.isDefaultBackground();
		primaryRow.valueView.setText(valuezoom);
		primaryRow.valueView.setSelected(enableButtons);
		if ( compareRow != null ) {
			compareRow.valueView.setText(valuezoom);
			compareRow.valueView.setSelected(enableButtons);
		}
	}

	public void setPhotoView(CurveHostView v) {
		photoView = v;
	}

	public void setModes(boolean startInScale, boolean startInCompare) {
		// Each setter calls updateVisibility, so visibility is computed twice; only the second
		// pass sees both new flags.
		setTitleExtraText(null);
		setScaleEnabled(startInScale);
		setCompareEnabled(startInCompare);
	}

	public void setCompareEnabled(boolean compareEnabled) {
		this.compareEnabled = compareEnabled;
		updateVisibility();
	}

	public void setScaleEnabled(boolean scaleEnabled) {
		this.scaleEnabled = scaleEnabled;
		updateVisibility();
	}

	@Override public void setRightButtonEnabled(boolean enabled) {
		// Keeps the vertical row's extraButton enabled state in step with the title bar's right
		// button.
		super.setRightButtonEnabled(enabled);
		if ( compareRow != null )
			compareRow.extraButton.setEnabled(enabled);
	}

	public void setOnEventListener(ZoomScaleListener listener) {
		// A single listener is kept, and passing null stops the notifications from setZoom.
		this.zoomListener = listener;
	}
}
