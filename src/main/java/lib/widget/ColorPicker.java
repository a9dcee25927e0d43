/*
 * Shows four colour swatches and an edit button in one row; the swatch colours are saved as a
 * comma-separated list of ints in AppDatabase under the listener's key. The constructor first
 * loads the colours, falling back to defaults, and makes sure the listener's current colour is in
 * the set, marking that slot as selected. Tapping a swatch reports its colour with fromSwatch
 * true. The edit button opens a dialog of copies that can each be re-picked; confirming writes
 * them back, persists them, and reports with fromSwatch false only if the selected slot's colour
 * changed.
 */
package lib.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatImageButton;

import app.database.AppDatabase;
import res.DrawableIds;
import util.ResourceUtils;

public class ColorPicker extends LinearLayout {
	/**
	 * Fallback for any slot that storage does not fill; its length matches colors.
	 */
	private static final int[] defaultColors = new int[]{0xff000000, 0xff303030, 0xff757575, 0xffffffff};
	private final int[] colors;
	/**
	 * Slot whose colour matches the listener's colour; loadColors always leaves it in the range 0
	 * to 3.
	 */
	private int selectedIndex;

	public ColorPicker(Context context, ColorListener l) {
		super(context);
		colors = new int[4];
		selectedIndex = 0;
		setOrientation(HORIZONTAL);
		// Must run before the swatches are built, because they read colors and selectedIndex.
		loadColors(l);
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		addView(row, new LayoutParams(-1, -2, 1));
		OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				l.onColorChanged(((ColorLabelView) view).getColor(), true);
			}
		};
		ColorLabelView[] labels = new ColorLabelView[colors.length];
		// One shared params object with width 0 and weight 1, so the four swatches and the edit
		// button split the row into five equal parts.
		LayoutParams layoutParams = new LayoutParams(0, -1, 1f);
		for (int i = 0; i < colors.length; i++) {
			ColorLabelView label = new ColorLabelView(context);
			label.setColor(colors[i]);
			label.setSelected(i == selectedIndex);
			label.setText("");
			label.setOnClickListener(onClickListener);
			row.addView(label, layoutParams);
			labels[i] = label;
		}
		AppCompatImageButton spinner = ViewUtils.createSpinner(context);
		spinner.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.editColorsIcon));
		spinner.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				openEditor(labels, l);
			}
		});
		row.addView(spinner, layoutParams);
	}

	private void persistColors(ColorListener l) {
		// Ints are written as signed decimals, so 0xff000000 becomes -16777216 and 0xffffffff
		// becomes -1, giving for example "-16777216,-13619152,-9079435,-1".
		String value = "";
		for (int item : colors) {
			if (value.length() > 0) value += ",";
			value += item;
		}
		AppDatabase.getInstance().putString(l.getKey(), value);
	}

	private void openEditor(ColorLabelView[] views, ColorListener l) {
		Context context = getContext();
		OptionDialogBuilder dialogBuilder = new OptionDialogBuilder(context);
		dialogBuilder.setTitle(ResourceUtils.getString(context, 142));
		dialogBuilder.setButtonText(1, ResourceUtils.getString(context, 51));
		dialogBuilder.setButtonText(0, ResourceUtils.getString(context, 53));
		LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				editSwatch((ColorLabelView) view);
			}
		};
		LayoutParams layoutParams = new LayoutParams(-1, -2);
		layoutParams.bottomMargin = ResourceUtils.dp(context, 8);
		// The dialog edits copies, so closing it with any other button leaves the row and the
		// stored colours unchanged.
		ColorLabelView[] dialogViews = new ColorLabelView[views.length];
		for (int i = 0; i < views.length; i++) {
			ColorLabelView label = new ColorLabelView(context);
			label.setColor(views[i].getColor());
			label.setOnClickListener(onClickListener);
			container.addView(label, layoutParams);
			dialogViews[i] = label;
		}
		dialogBuilder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onClick(OptionDialogBuilder dialogBuilder, int which) {
				dialogBuilder.dismissDialog();
				// Only button 0 applies the edits; every button closes the dialog first.
				if (which == 0) {
					boolean changedSelected = false;
					for (int i = 0; i < dialogViews.length; i++) {
						int color = dialogViews[i].getColor();
						// Only a change to the selected slot is reported to the listener, since
						// that is the colour in use.
						if (i == selectedIndex && colors[i] != color) changedSelected = true;
						colors[i] = color;
						views[i].setColor(color);
					}
					persistColors(l);
					if (changedSelected) {
						// fromSwatch is false here, to tell an edit apart from a tap.
						l.onColorChanged(colors[selectedIndex], false);
					}
				}
			}
		});
		ScrollView scrollView = new ScrollView(context);
		scrollView.setScrollbarFadingEnabled(false);
		scrollView.addView(container);
		dialogBuilder.setCustomView(scrollView);
		dialogBuilder.show();
	}

	private void editSwatch(final ColorLabelView swatch) {
		ColorPickerBase colorPicker = new ColorPickerBase() {
			@Override
			public int getInitialColor() {
				return swatch.getColor();
			}

			@Override
			public void onColorSelected(int color) {
				swatch.setColor(color);
			}
		};
		colorPicker.setAlphaEnabled(false);
		// The picker calls onColorSelected, which recolours only the dialog copy of the swatch.
		colorPicker.buildView(getContext());
	}

	private void loadColors(ColorListener l) {
		for (int i = 0; i < colors.length; i++) {
			colors[i] = defaultColors[i];
		}
		int index = 0;
		// A missing key yields "", which splits into one unparsable entry, so all defaults stay.
		// Entries that fail to parse are skipped without using up a slot, and entries beyond the
		// fourth are ignored: "1,x,2" sets slot 0 to 1 and slot 1 to 2.
		for (String text : AppDatabase.getInstance().getString(l.getKey(), "").split(",")) {
			try {
				int parsed = Integer.parseInt(text);
				if (index >= colors.length) {
					continue;
				}
				int target = index + 1;
				try {
					colors[index] = parsed;
					index = target;
				} catch (Exception e) {
					index = target;
				}
			} catch (Exception ignored) {

			}
		}
		// -1 means no slot matches yet.
		selectedIndex = -1;
		int current = l.getColor();
		for (int i = 0; i < colors.length; i++) {
			if (colors[i] == current) {
				selectedIndex = i;
				break;
			}
		}
		// A current colour outside the set replaces slot 0 in memory only; it is stored only if
		// the editor is later confirmed.
		if (selectedIndex < 0) {
			colors[0] = current;
			selectedIndex = 0;
		}
	}

	public interface ColorListener {
		int getColor();

		String getKey();

		/**
		 * fromSwatch is true for a swatch tap and false after a confirmed edit.
		 */
		void onColorChanged(int color, boolean fromSwatch);
	}
}
