/*
 * Builds a row of export option buttons that read and write a shared MetadataOptions object: a
 * size button that opens a density dialog, a mode button that opens a popup menu, an options
 * button that opens ToolDialogs, and, in the stacked layout, a DPI toggle. Each click writes into
 * settings and then calls the matching update method. That method redraws the button text from
 * settings and calls updateEnabled to decide whether the size button can be used. The size dialog
 * works on a local ImageEdit, and its unit picker is handled by SizeChoiceListener and
 * SizeChoiceCallback, which call back into the static applyButtonState. Callers push the current
 * image format through setImageFormat and call refresh after changing settings elsewhere.
 */
package app.activity;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.curve.DocumentInfo;
import lib.image.bitmap.LBitmapCodec;
import lib.widget.OptionDialogBuilder;
import lib.widget.QuickActionPopup;
import lib.widget.RangeGridLayout;
import lib.widget.ViewUtils;
import metadata.TagTable;
import app.color.metadata.ImageEdit;
import res.DrawableIds;
import units.SizeFormat;
import size.SizePresets;
import util.ResourceUtils;

public class ImageFormatView extends LinearLayout {

	private final MetadataOptions settings;
	private final DocumentInfo host;
	/**
	 * Picks the menu variant: values 1 and 2 have their own entry lists in showFormatMenu and
	 * updateModeText, and any other value falls to the two-entry branch.
	 */
	private final int mode;
	private final Button sizeButton;
	/**
	 * Created only in the stacked layout and null otherwise, which updateEnabled and updateDpiText
	 * both test for.
	 */
	private final Button dpiButton;
	private final Button modeButton;
	/**
	 * Stays UNKNOWN until setImageFormat is called; it drives the WEBP check in updateEnabled and
	 * the JPEG flag passed to the metadata editor.
	 */
	private LBitmapCodec.ImageFormat format;

	public ImageFormatView (final Context context, final int mode, final boolean stacked, final TagTable exif, final MetadataOptions settings, final DocumentInfo host) {
		super(context);

		final LayoutParams lp0 = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
		final LayoutParams lp1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		final LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

		this.format = LBitmapCodec.ImageFormat.UNKNOWN;
		this.mode = mode;
		this.settings = settings;
		this.host = host;

		this.sizeButton = ViewUtils.createAppCompatWidget(context);
		this.sizeButton.setSingleLine(true);
		updateSizeText();
		this.sizeButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick (final View view) {
				showSizeDialog(stacked);
			}
		});

		final LinearLayout modeLayout;

		// Stacked puts a DPI and size row above a separate row for the mode controls; otherwise
		// every control sits in this one horizontal row, after the size button.
		if (stacked) {
			setOrientation(LinearLayout.VERTICAL);

			final int margin = ResourceUtils.dpToPx(context, 6);

			// Top sub-row: DPI + Size
			{
				final LinearLayout row = new LinearLayout(context);
				row.setOrientation(LinearLayout.HORIZONTAL);
				row.setPadding(0, 0, 0, margin);
				addView(row);

				dpiButton = ViewUtils.createAppCompatWidget(context);
				updateDpiText();
				row.addView(dpiButton, lp0);
				row.addView(sizeButton, lp0);

				dpiButton.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick (final View view) {
						// With the view stacked, setting preserveDensity makes updateEnabled turn
						// the size button off, and clearing it turns the button back on.
						settings.preserveDensity = !settings.preserveDensity;
						updateDpiText();
						updateEnabled();
					}
				});
			}

			modeLayout = new LinearLayout(context);
			modeLayout.setOrientation(LinearLayout.HORIZONTAL);
			modeLayout.setPadding(0, 0, 0, margin);
			addView(modeLayout);
		} else {
			setOrientation(LinearLayout.HORIZONTAL);
			addView(sizeButton, lp1);
			dpiButton = null;
			modeLayout = this;
		}

		// Created only after dpiButton has been assigned in both branches, because updateModeText
		// ends in updateEnabled, which reads dpiButton and sizeButton.
		this.modeButton = ViewUtils.createAppCompatWidget(context);
		this.modeButton.setSingleLine(true);
		updateModeText();
		this.modeButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick (final View view) {
				showFormatMenu(exif, stacked);
			}
		});

		modeLayout.addView(this.modeButton, lp0);

		final boolean curveEnabled = (host != null && host.getCurve().hasPoints());

		// The curve view always appears in the stacked layout, but in the single row only when a
		// non-null host's curve has points; createView is told which case applies.
		if (CurveOptions.enabled && (stacked || curveEnabled)) {
			modeLayout.addView(CurveOptions.createView(context, curveEnabled), lp2);
		}

		final ImageView iccButton = ViewUtils.createSpinner(context);
		iccButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.OPTIONS));
		iccButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick (final View view) {
				ToolDialogs.showOptionsDialog(context, new ToolDialogs.IccOptions() {
					@Override public boolean isIccChecked () {
						// Bit 0x1000L of settings.flags holds this check box, and the setter below
						// sets or clears only that bit, leaving the other flags as they were.
						return ((settings.flags & 0x1000L) != 0L);
					}
					@Override public void setIccChecked (final boolean checked) {
						if (checked) {
							settings.flags |= 0x1000L;
						} else {
							settings.flags &= ~0x1000L;
						}
					}
					@Override public boolean isIccOptionVisible () {
						return settings.enabled;
					}
					@Override public void setIccProfileIndex (final int index) {
						// Callbacks run only when the index actually changes, so picking the same
						// profile again notifies nobody.
						if (settings.iccProfile != index) {
							settings.iccProfile = index;
							settings.runCallbacks();
						}
					}
					@Override public int getIccProfileIndex () {
						return settings.iccProfile;
					}
					@Override public boolean isCheckboxVisible () {
						return true;
					}
				});
			}
		});
		modeLayout.addView(iccButton, lp2);
	}

	/**
	 * hideCheckbox receives the stacked flag from the constructor, so the checkbox shows only in
	 * the single-row layout. Nothing reaches settings until the button at index 0 is pressed.
	 */
	private void showSizeDialog (final boolean hideCheckbox) {
		final OptionDialogBuilder dialog = new OptionDialogBuilder(getContext());
		final Context context = dialog.getWrapperContext();
		dialog.setButtonText(1, ResourceUtils.getString(context, 51));
		dialog.setButtonText(0, ResourceUtils.getString(context, 53));

		// Main layout: [density row] + [presets scroll]
		final LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setFocusableInTouchMode(true);

		// --- Density row: numeric input + unit button ---
		final LinearLayout densityLayout = new LinearLayout(context);
		densityLayout.setOrientation(LinearLayout.HORIZONTAL);
		mainLayout.addView(densityLayout);

		// A fresh ImageEdit filled from the active density, so unit changes and typed values are
		// applied to settings only on confirmation.
		final ImageEdit size = new ImageEdit();
		size.copyFrom(settings.getActiveDensity());

		final LayoutParams lp0 = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);

		final EditText input = ViewUtils.createEditText(context);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		ViewUtils.setImeAction(input, EditorInfo.IME_ACTION_DONE);
		// Digits only and at most six of them, so the parsed value stays well inside int range.
		input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(6)});
		input.setText("" + size.getSize());
		ViewUtils.moveCursorToEndDeferred(input);

		densityLayout.addView(input, lp0);

		final Button button = ViewUtils.createAppCompatWidget(context);
		button.setSingleLine(true);
		densityLayout.addView(button, lp0);

		// Shared by the auto button and every preset button: it copies the Integer tag into the
		// input, which for the auto button is 0.
		final View.OnClickListener l = new View.OnClickListener() {
			@Override public void onClick (final View view) {
				final Object tag = view.getTag();
				if (tag instanceof Integer) {
					input.setText("" + ((Integer) tag).intValue());
					ViewUtils.moveCursorToEnd(input);
				}
			}
		};

		// --- Preset grids, one per unit, wrapped in a scroll view ---
		final ScrollView scrollView = new ScrollView(context);
		scrollView.setScrollbarFadingEnabled(false);
		mainLayout.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

		final LinearLayout gridContainer = new LinearLayout(context);
		gridContainer.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(gridContainer);

		final Button autoButton = ViewUtils.createAppCompatWidget(context);
		autoButton.setSingleLine(true);
		autoButton.setText(ResourceUtils.getString(context, 116));
		autoButton.setTag(0);
		autoButton.setOnClickListener(l);
		gridContainer.addView(autoButton);

		// Holds the three preset grids as children 0, 1 and 2 in group order; applyButtonState
		// relies on that order to show the grid for kinds 1, 2 and 3.
		final FrameLayout button1 = new FrameLayout(context);
		gridContainer.addView(button1);

		{
			final int[][] groups = {SizePresets.groupA, SizePresets.groupB, SizePresets.groupC};
			final int minCols = 2, maxCols = 4;
			final FrameLayout.LayoutParams gridlp = new FrameLayout.LayoutParams(-1, -2);
			for (int g = 0; g < groups.length; g++) {
				final int[] group = groups[g];
				final RangeGridLayout grid = new RangeGridLayout(context);
				grid.setSizeRange(minCols, maxCols);
				button1.addView(grid, gridlp);
				for (int i = 0; i < group.length; i++) {
					final int entry = group[i];
					final Button entry1 = ViewUtils.createAppCompatWidget(context);
					entry1.setSingleLine(true);
					entry1.setText("" + entry);
					entry1.setTag(entry);
					entry1.setOnClickListener(l);
					grid.addView(entry1);
				}
			}
		}

		final LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(-1, -2);
		lp3.topMargin = ResourceUtils.dpToPx(context, 8);
		final CheckBox box = ViewUtils.createCenteredWidget(context);
		box.setText(ResourceUtils.getString(context, 94));
		box.setChecked(settings.densityIgnoreSource);
		box.setVisibility(hideCheckbox ? View.GONE : View.VISIBLE);
		mainLayout.addView(box, lp3);

		// The unit button opens a picker that edits this same size object and input, then redraws
		// this button and the grids.
		button.setOnClickListener(new SizeChoiceListener(this, context, size, input, button, button1));

		applyButtonState(button, button1, size);

		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override public void onItemClick (final OptionDialogBuilder dialog, final int index) {
				dialog.dismissDialog();
				if (index == 0) {
					// An empty field gives the default 0, which updateSizeText then shows as a
					// dash.
					final int w = ViewUtils.getIntOrDefault(input, 0);
					size.setSize(w, size.getKind());
					settings.applyDensity(size, box.isChecked());
					updateSizeText();
				}
			}
		});
		dialog.setContentView(mainLayout);
		dialog.show();
	}

	/**
	 * flag is the stacked flag, forwarded only to the metadata editor.
	 */
	private void showFormatMenu (final TagTable exif, final boolean flag) {
		final Context context = getContext();
		final QuickActionPopup popup = new QuickActionPopup(context);
		final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		int count = 0;
		// Four slots cover the longest list, the four entries of variant 2.
		final int[] values = new int[4];
		final String[] labels = new String[4];

		// Suffix added only to the entry for value 2 or value 0, and only when settings.mode
		// already equals it.
		final String current = " (" + ResourceUtils.getString(context, 73) + ")";

		if (mode == 1) {
			values[0] = 1;
			labels[0] = ResourceUtils.getString(context, 420);
			values[1] = 2;
			labels[1] = ResourceUtils.getString(context, 421) + (settings.mode == 2 ? current : "");
			values[2] = 3;
			labels[2] = ResourceUtils.getString(context, 422);
			count = 3;
		} else if (mode == 2) {
			values[0] = 1;
			labels[0] = ResourceUtils.getString(context, 420);
			values[1] = 0;
			labels[1] = ResourceUtils.getString(context, 419) + " & " + ResourceUtils.getString(context, 421) + (settings.mode == 0 ? current : "");
			values[2] = 2;
			labels[2] = ResourceUtils.getString(context, 421) + (settings.mode == 2 ? current : "");
			values[3] = 3;
			labels[3] = ResourceUtils.getString(context, 422);
			count = 4;
		} else {
			values[0] = 3;
			labels[0] = ResourceUtils.getString(context, 418);
			values[1] = 0;
			labels[1] = ResourceUtils.getString(context, 419) + (settings.mode == 0 ? current : "");
			count = 2;
		}

		final int width = ResourceUtils.dpToPx(context, 160);
		for (int i = 0; i < count; i++) {
			final int entry = values[i];
			final Button button = ViewUtils.createAppCompatWidget(context);
			button.setText(labels[i]);
			button.setMinimumWidth(width);
			// Marks the entry equal to settings.mode; if none matches, nothing is marked.
			button.setSelected(entry == settings.mode);
			button.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick (final View view) {
					popup.dismiss();
					settings.mode = entry;
					// updateModeText runs first so settings.mode is normalized and the size button
					// state refreshed before any editor opens.
					updateModeText();

					// Only values 0 and 2 open the metadata editor, which is told whether the
					// current format is JPEG.
					if (settings.mode == 0 || settings.mode == 2) {
						final MetadataEditorPanel panel = new MetadataEditorPanel(context);
						panel.showMetadataEditor(exif, settings, (format == LBitmapCodec.ImageFormat.JPEG), host, flag);
					}
				}
			});
			layout.addView(button);
		}

		popup.setContentView(layout);
		// Set after setContentView, stretching the list to the width the popup reports as
		// available for the mode button.
		layout.setMinimumWidth(popup.getAvailableWidth(modeButton.getWidth()));
		popup.show(modeButton);
	}

	/**
	 * Kinds 1, 2 and 3 pair unit name 0 with unit 1, 4 or 5; e.g. kind 2 with size 300 gives "300
	 * " followed by units 0 and 4. Any other kind uses unit 1 with value 0.
	 */
	private void updateSizeText () {
		final Context context = getContext();
		final ImageEdit size = settings.getActiveDensity();
		final int value;
		final String type;
		if (size.getKind() == 1) {
			type = SizeFormat.getUnitName(context, 0) + "/" + SizeFormat.getUnitName(context, 1);
			value = size.getSize();
		} else if (size.getKind() == 2) {
			type = SizeFormat.getUnitName(context, 0) + "/" + SizeFormat.getUnitName(context, 4);
			value = size.getSize();
		} else if (size.getKind() == 3) {
			type = SizeFormat.getUnitName(context, 0) + "/" + SizeFormat.getUnitName(context, 5);
			value = size.getSize();
		} else {
			type = SizeFormat.getUnitName(context, 0) + "/" + SizeFormat.getUnitName(context, 1);
			value = 0;
		}
		// Zero or negative sizes, including the auto value 0 and unknown kinds, show "-" in place
		// of a number.
		if (value <= 0) {
			sizeButton.setText("- " + type);
		} else {
			sizeButton.setText(value + " " + type);
		}
	}

	/**
	 * Size is disabled for WEBP with settings.mode 3, or when stacked with preserveDensity set; a
	 * JPEG in the single-row view is always enabled.
	 */
	private void updateEnabled () {
		final boolean modeDependency = (format != LBitmapCodec.ImageFormat.WEBP || settings.mode != 3);
		final boolean keepDensity = (dpiButton != null && settings.preserveDensity);
		sizeButton.setEnabled(!keepDensity && modeDependency);
	}

	private void updateDpiText () {
		if (dpiButton != null) {
			final Context context = getContext();
			if (settings.preserveDensity) {
				dpiButton.setText("DPI: " + ResourceUtils.getString(context, 420));
			} else {
				dpiButton.setText("DPI: " + ResourceUtils.getString(context, 421));
			}
		}
	}

	/**
	 * Static so SizeChoiceCallback can reuse it. frame must hold at least three children in preset
	 * group order; kind 1, 2 or 3 leaves only child 0, 1 or 2 visible. Hidden grids use INVISIBLE,
	 * so they still take space in the FrameLayout. Any other kind changes nothing.
	 */
	static void applyButtonState (final Button button, final FrameLayout frame, final ImageEdit size) {
		final Context context = button.getContext();
		if (size.getKind() == 1) {
			button.setText(SizeFormat.getUnitName(context, 0) + "/" + SizeFormat.getUnitName(context, 1));
			frame.getChildAt(0).setVisibility(View.VISIBLE);
			frame.getChildAt(1).setVisibility(View.INVISIBLE);
			frame.getChildAt(2).setVisibility(View.INVISIBLE);
		} else if (size.getKind() == 2) {
			button.setText(SizeFormat.getUnitName(context, 0) + "/" + SizeFormat.getUnitName(context, 4));
			frame.getChildAt(0).setVisibility(View.INVISIBLE);
			frame.getChildAt(1).setVisibility(View.VISIBLE);
			frame.getChildAt(2).setVisibility(View.INVISIBLE);
		} else if (size.getKind() == 3) {
			button.setText(SizeFormat.getUnitName(context, 0) + "/" + SizeFormat.getUnitName(context, 5));
			frame.getChildAt(0).setVisibility(View.INVISIBLE);
			frame.getChildAt(1).setVisibility(View.INVISIBLE);
			frame.getChildAt(2).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Also corrects settings.mode: in variant 1 anything but 2 or 3 becomes 1, in variant 2
	 * anything but 0, 2 or 3 becomes 1, and otherwise anything but 0 becomes 3. Ends with
	 * updateEnabled because mode 3 can disable the size button.
	 */
	private void updateModeText () {
		final Context context = getContext();
		final String title = ResourceUtils.getString(context, 91) + ": ";
		final String mode;
		if (this.mode == 1) {
			if (settings.mode == 2) {
				mode = title + ResourceUtils.getString(context, 421);
			} else if (settings.mode == 3) {
				mode = title + ResourceUtils.getString(context, 422);
			} else {
				settings.mode = 1;
				mode = title + ResourceUtils.getString(context, 420);
			}
		} else if (this.mode == 2) {
			if (settings.mode == 0) {
				mode = title + ResourceUtils.getString(context, 419) + " & " + ResourceUtils.getString(context, 421);
			} else if (settings.mode == 2) {
				mode = title + ResourceUtils.getString(context, 421);
			} else if (settings.mode == 3) {
				mode = title + ResourceUtils.getString(context, 422);
			} else {
				settings.mode = 1;
				mode = title + ResourceUtils.getString(context, 420);
			}
		} else {
			if (settings.mode == 0) {
				mode = title + ResourceUtils.getString(context, 419);
			} else {
				settings.mode = 3;
				mode = title + ResourceUtils.getString(context, 418);
			}
		}
		modeButton.setText(mode);
		updateEnabled();
	}

	/**
	 * Re-reads settings into both labels; call after settings change outside this view.
	 */
	public void refresh () {
		updateSizeText();
		updateModeText();
	}

	/**
	 * The JPEG check that uses this value runs later, when the metadata editor opens.
	 */
	public void setImageFormat (final LBitmapCodec.ImageFormat f) {
		this.format = f;
		updateEnabled();
	}
}
