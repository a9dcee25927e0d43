/*
 * Chooses and builds special editors for metadata fields, each wrapping a TextInputLayout whose
 * EditText holds the stored text. createEditor tests the entry's mode flags, then its name, and
 * returns null when no special editor applies. Each editor registers itself as a TextWatcher on
 * that original EditText and runs the subclass isValid check on every change. isValid may also
 * refresh a separate display, and the shared base classes swap in the theme error color only when
 * validity flips. Pickers open dialogs and write the result either into the field text, which
 * re-runs validation, or into the ValueStore passed to openPicker.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Date;
import java.util.Locale;

import clipboard.ClipboardHelper;
import app.curve.DocumentInfo;
import lib.exception.LException;
import lib.widget.ErrorReporter;
import lib.widget.OptionDialogBuilder;
import lib.widget.ViewUtils;
import app.dialog.MapLocationPicker;
import log.Log2;
import app.color.metadata.GpsCoordinate;
import app.color.metadata.PdfDates;
import metadata.TagTable.TagEntry;
import res.DrawableIds;
import res.AttrIds;
import util.ResourceUtils;

/**
 * Factory for creating appropriate field editor wrappers.
 */
public abstract class FieldEditorFactory {
	
	/**
	 * Creates a field editor for the given field, or null if the default behavior is applied.
	 */
	public static FieldEditor createEditor(
			Context context, TextInputLayout layout, TagEntry entry, DocumentInfo document) {
		
		// Mode flags are checked before the name, so an entry in single mode gets the date-time
		// editor whatever its name. Without a document, the time handed on is 0.
		if (entry.isSingleMode()) {
			return new DateTimeEditor(context, layout,
					document != null ? document.getDateModified() : 0);
		}
		if (entry.isPairMode()) {
			return new DateEditor(context, layout);
		}
		// Name matches are exact and case-sensitive. Any other name falls through to null, and the
		// caller keeps its default field.
		if (("Gps").equals(entry.getName())) {
			return new GpsEditor(context, layout);
		}
		if (("CopyrightStatus").equals(entry.getName())) {
			return new CopyrightStatusEditor(context, layout);
		}
		if (("CopyrightUrl").equals(entry.getName())) {
			return new CopyrightUrlEditor(context, layout);
		}
		if (("Rating").equals(entry.getName())) {
			return new RatingEditor(context, layout);
		}
		return null;
	}
	
	/**
	 * Base class for field editor wrappers.
	 */
	public static abstract class FieldEditor {
		protected final Context context;
		protected final TextInputLayout layout;
		/**
		 * Set through setAnchor. Read-only display fields forward their taps here, and a tap does
		 * nothing while it is null.
		 */
		protected View anchorView;
	
		public FieldEditor(Context context, TextInputLayout layout) {
			this.context = context;
			this.layout = layout;
		}
	
		/**
		 * Returns an optional secondary view for the field; null by default.
		 */
		public View getContentView() {
			return null;
		}
	
		/**
		 * Returns the view that holds the editor.
		 */
		public abstract View getRootView();
		
		/**
		 * Returns true if this editor supports a picker button.
		 */
		public abstract boolean hasPicker();
		
		/**
		 * Opens the picker for this field.
		 */
		public abstract void openPicker(Context context, ValueStore store, int fieldIndex);
	
		/**
		 * Sets the view whose click is forwarded from read-only fields.
		 */
		public void setAnchor(View anchor) {
			this.anchorView = anchor;
		}
	
		/**
		 * Writes into the original EditText, so every TextWatcher the editor registered there
		 * fires, and the display and tint follow the new text.
		 */
		protected void setFieldText(String text) {
			layout.getEditText().setText(text);
		}
	}
	
	/**
	 * Date-time field built on the overlay base. The two tokens checked in isValid count as valid
	 * and are shown through the read-only overlay. The picker offers a concrete time or either
	 * token.
	 */
	private static class DateTimeEditor extends OverlayFieldEditor {
		/**
		 * Document modification time, or 0 without a document. It is used only to build the slider
		 * in the picker.
		 */
		private final long timeValue;
	
		public DateTimeEditor(Context context, TextInputLayout layout, long timeValue) {
			super(context, layout);
			this.timeValue = timeValue;
		}
	
		@Override
		public boolean hasPicker() {
			return true;
		}
	
		/**
		 * Runs during the superclass constructor, before timeValue is assigned. This is harmless
		 * because it touches only overlay state that the superclass has already created.
		 */
		@Override
		protected boolean isValid(String value) {
			// Empty text and strings PdfDates accepts are valid and restore the editable view. Of
			// the rest, only the two exact tokens pass, each putting its resource string in the
			// overlay. For example, "@FileTime@" fails the date check, matches the second token
			// and returns true. "abc" clears the overlay and returns false, so the base applies
			// the error color.
			if (!value.isEmpty() && !PdfDates.isValidDateTime(value, null)) {
				if (("@CurrentTime@").equals(value)) {
					setHintText(ResourceUtils.getString(context, 474));
					return true;
				} else if (("@FileTime@").equals(value)) {
					setHintText(ResourceUtils.getString(context, 475));
					return true;
				}
				setHintText(null);
				return false;
			}
			setHintText(null);
			return true;
		}
	
		public void openPicker(Context context, final ValueStore store, final int index) {
			// Captured before the local LinearLayout named layout below shadows the field.
			final TextInputLayout targetLayout = layout;
			ViewUtils.requestFocusSafely(targetLayout);
	
			String currentText = targetLayout.getEditText().getText().toString().trim();
			String text = "";
			// The current text picks the initial radio index. The tokens give index 1 or 2 and
			// blank the slider text. Anything else gives index 0 and hands the slider the typed
			// text plus the store's display string for this index.
			int option = 0;
			if (("@CurrentTime@").equals(currentText)) {
				currentText = "";
				option = 1;
			} else if (("@FileTime@").equals(currentText)) {
				currentText = "";
				option = 2;
			} else {
				text = currentText;
				currentText = store.getDisplay(index);
			}
			
			final OptionDialogBuilder dialog = new OptionDialogBuilder(context);
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			// The buttons sit in a plain LinearLayout, not a RadioGroup, so the listener below
			// enforces single selection by hand. Index 0 goes with the slider, and 1 and 2 use the
			// same strings as the overlay text in isValid.
			final RadioButton[] radioButtons = new RadioButton[3];
			RadioButton radioButton = ViewUtils.createCenteredCompoundView(context);
			radioButtons[0] = radioButton;
			radioButtons[0].setText(ResourceUtils.getString(context, 473));
			layout.addView(radioButtons[0]);
			
			final AlphaSlider slider = new AlphaSlider(
					context, text, currentText, timeValue);
			slider.setPaddingRelative(
					ResourceUtils.dpToPx(context, 32), 0,
					0, ResourceUtils.dpToPx(context, 4));
			layout.addView(slider);
			
			radioButton = ViewUtils.createCenteredCompoundView(context);
			radioButtons[1] = radioButton;
			radioButtons[1].setText(ResourceUtils.getString(context, 474));
			layout.addView(radioButtons[1]);
			
			radioButton = ViewUtils.createCenteredCompoundView(context);
			radioButtons[2] = radioButton;
			radioButtons[2].setText(ResourceUtils.getString(context, 475));
			layout.addView(radioButtons[2]);
			
			// Leaves the clicked button checked and unchecks the other two. The slider shows when
			// button 0 is clicked and hides whenever button 0 gets unchecked.
			View.OnClickListener radioListener = new View.OnClickListener() {
				
				public void onClick(View view) {
					for (int i=0; i<radioButtons.length; ++i) {
						final RadioButton btn = radioButtons[i];
						if (view == btn) {
							if (i == 0) {
								slider.setVisibility(View.VISIBLE);
							}
							continue;
						}
						btn.setChecked(false);
						if (i == 0) {
							slider.setVisibility(View.GONE);
						}
					}
				}
			};
			
			for (RadioButton btn : radioButtons) {
				btn.setOnClickListener(radioListener);
			}
			// setChecked does not run click listeners, so the initial slider visibility must be
			// set by hand as well.
			radioButtons[option].setChecked(true);
			slider.setVisibility(option == 0 ? View.VISIBLE : View.GONE);
			
			LinearLayout buttonLayout = new LinearLayout(context);
			buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			
			androidx.appcompat.widget.AppCompatButton button = ViewUtils.createAppCompatWidget(context);
			button.setText(ResourceUtils.getString(context, 54));
			// This action writes the choice to every field through setDateTimeForAll. Tokens go
			// with an empty offset; otherwise the slider's date-time and offset values are used.
			// The dialog is dismissed before writing.
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismissDialog();
					if (radioButtons[1].isChecked()) {
						store.setDateTimeForAll("@CurrentTime@", "");
					} else if (radioButtons[2].isChecked()) {
						store.setDateTimeForAll("@FileTime@", "");
					} else {
						store.setDateTimeForAll(slider.getDateTimeValue(),
								slider.getOffsetTimeValue());
					}
				}
			});
			buttonLayout.addView(button, buttonLayoutParams);
			button = ViewUtils.createAppCompatWidget(context);
			button.setText(ResourceUtils.getString(context, 53));
			// Same choice as above, but applied only to this field's index.
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismissDialog();
					if (radioButtons[1].isChecked()) {
						store.setDateTime(index, "@CurrentTime@", "");
					} else if (radioButtons[2].isChecked()) {
						store.setDateTime(index, "@FileTime@", "");
					} else {
						store.setDateTime(index, slider.getDateTimeValue(),
								slider.getOffsetTimeValue());
					}
				}
			});
			buttonLayout.addView(button, buttonLayoutParams);
			
			// Dialog button 1 and any item click only dismiss the dialog and store nothing.
			dialog.setButtonText(1, ResourceUtils.getString(context, 51));
			dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
				public void onClick(OptionDialogBuilder actualDialog, int which) {
					actualDialog.dismissDialog();
				}
			});
			
			// Only the option list scrolls. The action row is passed to the dialog separately, not
			// inside the scroll view.
			ScrollView scrollView = new ScrollView(context);
			scrollView.setScrollbarFadingEnabled(false);
			scrollView.addView(layout);
			dialog.setCustomView(scrollView);
			dialog.setContentViewWithDivider(buttonLayout, true);
			dialog.setSizePercent(420, 0);
			dialog.show();
		}
	}

	/**
	 * Date-only field drawn by the split base. The hint label shows while the field is empty and
	 * the value text otherwise. The picker writes the chosen date straight into the ValueStore.
	 */
	private static class DateEditor extends SplitFieldEditor {
		public DateEditor(Context context, TextInputLayout layout) {
			super(context, layout);
		}
	
		@Override
		public boolean hasPicker() {
			return true;
		}
	
		@Override
		public void openPicker(Context context, final ValueStore store, final int index) {
			final TextInputLayout targetLayout = layout;
			// The start date is parsed from the stored value, not the visible text. The visible
			// trimmed text is passed as the last argument.
			Date date = PdfDates.parseDate(store.getValue(index), null);
			PdfDates.showDatePicker(context, new PdfDates.DateCallback() {
				public void onDateSelected(String date) {
					store.setValue(index, date);
				}
			}, date, targetLayout.getEditText().getText().toString().trim());
		}
	
		@Override
		protected boolean isValid(String value) {
			// Three outcomes. A valid date shows the value and returns true. Empty restores the
			// label and returns true. Anything else still shows the raw text but returns false, so
			// the base applies the error color to it.
			if (PdfDates.isValidDate(value)) {
				valueText.setText(value);
				showLabel(false);
				return true;
			}
			if (value.isEmpty()) {
				valueText.setText("");
				showLabel(true);
				return true;
			}
			valueText.setText(value);
			showLabel(false);
			return false;
		}
	}

	/**
	 * Coordinate field laid out as the original input beside a paste button. A content view
	 * beneath it shows the toDmsString form of the text, or the raw text struck through when it
	 * does not parse.
	 */
	private static class GpsEditor extends FieldEditor implements TextWatcher {
		private final ColorStateList normalColors;
		private final ColorStateList errorColors;
		private final TextView valueText;
		private final LinearLayout contentLayout;
		private final LinearLayout rootLayout;
		/**
		 * -1 matches neither state, so the first updateDisplay call always applies the colors and
		 * the strike-through.
		 */
		private int lastState = -1;
	
		public GpsEditor(final Context context, TextInputLayout layout) {
			super(context, layout);
			
			rootLayout = new LinearLayout(context);
			rootLayout.setOrientation(LinearLayout.HORIZONTAL);
			rootLayout.setGravity(Gravity.CENTER_VERTICAL);
			
			// Moves the given layout into this row. Android rejects adding a view that already has
			// a parent, so the layout must be detached when the editor is built. Zero width with
			// weight 1 lets it fill whatever the button leaves.
			rootLayout.addView(layout, new LinearLayout.LayoutParams(
					0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			
			androidx.appcompat.widget.AppCompatImageButton pasteButton = ViewUtils.createSpinner(context);
			pasteButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.pasteIcon));
			ViewUtils.setTooltipText(pasteButton, ResourceUtils.getString(context, 332));
			pasteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						// A null clipboard text clears the field. A read failure is reported and
						// leaves the text unchanged. Any change reaches updateDisplay through the
						// text watcher.
						String text = ClipboardHelper.getText(context);
						layout.getEditText().setText(text == null ? "" : text);
					} catch (LException ex) {
						ErrorReporter.showErrorWithException(context, 44, ex, true);
					}
				}
			});
			rootLayout.addView(pasteButton);
			
			EditText editText = layout.getEditText();
			
			contentLayout = new LinearLayout(context);
			contentLayout.setOrientation(LinearLayout.VERTICAL);
			
			valueText = ViewUtils.createStartAlignedTextView(context);
			ViewUtils.setTextSizePx(valueText, ResourceUtils.getDefaultTextSize(context));
			valueText.setSingleLine(true);
			valueText.setEllipsize(TextUtils.TruncateAt.END);
			valueText.setPaddingRelative(editText.getPaddingStart(),
					valueText.getPaddingTop(), valueText.getSelectionEnd(),
					valueText.getPaddingBottom());
			contentLayout.addView(valueText);
			
			// Registered only after valueText exists, because onTextChanged writes to it.
			editText.addTextChangedListener(this);
			
			normalColors = editText.getTextColors();
			errorColors = ColorStateList.valueOf(
					ResourceUtils.getThemeColor(context, AttrIds.colorError));
			// Sets the initial display for text already in the field, since no change event has
			// fired yet.
			updateDisplay(editText.getText().toString().trim());
		}
	
		public View getRootView() {
			return rootLayout;
		}
	
		@Override
		public View getContentView() {
			return contentLayout;
		}
	
		@Override
		public boolean hasPicker() {
			return true;
		}
	
		public void openPicker(Context context, final ValueStore store, final int index) {
			final TextInputLayout targetLayout = layout;
			ViewUtils.requestFocusSafely(targetLayout);
			// parse yields null for unreadable text, and that null is what the picker receives. A
			// picked position is written back in decimal form, and a null pick clears the field.
			MapLocationPicker.showPicker(context, GpsCoordinate.parse(
					targetLayout.getEditText().getText().toString()),
					new MapLocationPicker.PositionListener() {
				public void onPositionPicked(GpsCoordinate position) {
					targetLayout.getEditText().setText(
							position != null ? position.toDecimalString() : "");
				}
			});
		}
	
		public void afterTextChanged(Editable s) {}
	
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			updateDisplay(s.toString().trim());
		}
	
		/**
		 * Empty text is valid and blanks the display. Text that parses is shown via toDmsString.
		 * Text that does not parse stays as typed and marks the state invalid. Colors change only
		 * on a flip: the first bad character moves the state from 0 to 1 once, and later bad edits
		 * skip the update.
		 */
		private void updateDisplay(String value) {
			boolean valid = true;
			if (value.isEmpty()) {
				value = "";
			} else {
				GpsCoordinate coord = GpsCoordinate.parse(value);
				if (coord == null) {
					valid = false;
				} else {
					value = coord.toDmsString();
				}
			}
			valueText.setText(value);
			
			int newState = !valid ? 1 : 0;
			if (newState != lastState) {
				lastState = newState;
				layout.getEditText().setTextColor(lastState == 1 ? errorColors : normalColors);
				ViewUtils.setStrikeThrough(valueText, lastState == 1);
			}
		}
	}

	/**
	 * Three-state field shown as read-only resource text, while the stored value stays true, false
	 * or empty.
	 */
	private static class CopyrightStatusEditor extends PickerFieldEditor {
		/**
		 * 1 is true, 0 false, -1 empty and -2 unrecognised. isValid sets it during the superclass
		 * constructor. The field has no initializer because one would run afterwards and overwrite
		 * that value.
		 */
		private int selectedChoice;
		
		public CopyrightStatusEditor(Context context, TextInputLayout layout) {
			super(context, layout);
		}
	
		@Override
		public boolean hasPicker() {
			return true;
		}
	
		@Override
		protected boolean isValid(String value) {
			String displayText;
			// Matching ignores case under a fixed locale, so "TRUE" and "true" both give choice 1.
			// Unrecognised text is shown as typed and reported invalid.
			String normalizedValue = value.toLowerCase(Locale.US);
			if (("true").equals(normalizedValue)) {
				selectedChoice = 1;
				displayText = ResourceUtils.getString(context, 460);
			} else if (("false").equals(normalizedValue)) {
				selectedChoice = 0;
				displayText = ResourceUtils.getString(context, 461);
			} else if (normalizedValue.isEmpty()) {
				selectedChoice = -1;
				displayText = "";
			} else {
				selectedChoice = -2;
				displayText = value;
			}
			textLayout.getEditText().setText(displayText);
			return selectedChoice != -2;
		}
	
		public void openPicker(Context context, final ValueStore store, final int index) {
			final OptionDialogBuilder dialog = new OptionDialogBuilder(context);
			String[] options = new String[] {
					ResourceUtils.getString(context, 460),
					ResourceUtils.getString(context, 461),
					ResourceUtils.getString(context, 462)
			};
			// Maps the stored choice to a dialog row: true to row 0, false to row 1, empty to row
			// 2. Unrecognised text passes -1.
			int selected;
			if (selectedChoice == 1) {
				selected = 0;
			} else if (selectedChoice == 0) {
				selected = 1;
			} else if (selectedChoice == -1) {
				selected = 2;
			} else {
				selected = -1;
			}
			dialog.setItemsArray(options, selected);
			dialog.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
				public void onItemSelected(OptionDialogBuilder actualDialog, int which) {
					actualDialog.dismissDialog();
					// Writes the canonical spelling into the original field, which runs isValid
					// again and refreshes the display. The third row clears the field.
					if (which == 0) {
						setFieldText("True");
					} else if (which == 1) {
						setFieldText("False");
					} else {
						setFieldText("");
					}
				}
			});
			dialog.setButtonText(1, ResourceUtils.getString(context, 51));
			dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
				public void onClick(OptionDialogBuilder actualDialog, int which) {
					actualDialog.dismissDialog();
				}
			});
			dialog.show();
		}
	}

	private static class CopyrightUrlEditor extends ValidatedFieldEditor {
		public CopyrightUrlEditor(Context context, TextInputLayout layout) {
			super(context, layout);
		}
	
		@Override
		public boolean hasPicker() {
			return false;
		}
	
		@Override
		public void openPicker(Context context, final ValueStore store, final int index) {}
	
		@Override
		protected boolean isValid(String value) {
			return value.isEmpty() || value.startsWith("http://") || value.startsWith("https://");
		}
	}

	/**
	 * Rating field shown as read-only text. -1 and 0 map to resource strings, and 1 to 5 to that
	 * many star characters.
	 */
	private static class RatingEditor extends PickerFieldEditor {
		// -3 = invalid
		// -2 = empty
		// -1..5 = rating value
		private int rating;
		
		public RatingEditor(Context context, TextInputLayout layout) {
			super(context, layout);
		}
	
		public boolean hasPicker() {
			return true;
		}
	
		protected boolean isValid(String value) {
			String displayText;
			if (value.isEmpty()) {
				rating = -2;
				displayText = "";
			} else {
				// Non-numbers are logged and become -3. Numbers outside -1..5, such as 7, reach
				// the default branch, also become -3, and are shown raw.
				try {
					rating = Integer.parseInt(value);
				} catch (Exception ex) {
					Log2.logException(ex);
					rating = -3;
				}
				switch (rating) {
					case -1:
						displayText = ResourceUtils.getString(context, 463);
						break;
					case 0:
						displayText = ResourceUtils.getString(context, 464);
						break;
					case 1:
						displayText = "\u2605";
						break;
					case 2:
						displayText = "\u2605\u2605";
						break;
					case 3:
						displayText = "\u2605\u2605\u2605";
						break;
					case 4:
						displayText = "\u2605\u2605\u2605\u2605";
						break;
					case 5:
						displayText = "\u2605\u2605\u2605\u2605\u2605";
						break;
					default:
						rating = -3;
						displayText = value;
						break;
				}
			}
			textLayout.getEditText().setText(displayText);
			return rating != -3;
		}
	
		public void openPicker(Context context, final ValueStore store, final int index) {
			final OptionDialogBuilder dialog = new OptionDialogBuilder(context);
			String[] options = new String[] {
					ResourceUtils.getString(this.context, 463),
					ResourceUtils.getString(this.context, 464),
					"\u2605",
					"\u2605\u2605",
					"\u2605\u2605\u2605",
					"\u2605\u2605\u2605\u2605",
					"\u2605\u2605\u2605\u2605\u2605"
			};
			// The row index is the rating plus one, so rating 3 preselects row 4; empty or invalid
			// values pass -1. Picking row 4 writes "3" back, and row 0 writes "-1".
			int selected = rating >= -1 && rating <= 5 ? rating + 1 : -1;
			dialog.setItemsArray(options, selected);
			dialog.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
				public void onItemSelected(OptionDialogBuilder actualDialog, int which) {
					actualDialog.dismissDialog();
					if (which >= 0 && which <= 6) {
						setFieldText(""+(which - 1));
					} else {
						setFieldText("");
					}
				}
			});
			dialog.setButtonText(1, ResourceUtils.getString(context, 51));
			dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
				public void onClick(OptionDialogBuilder actualDialog, int which) {
					actualDialog.dismissDialog();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Base for fields edited only through a picker. A new read-only TextInputLayout with the same
	 * hint becomes the visible root. The original layout stays the value holder, and its text
	 * changes drive isValid. Subclasses write their display text into textLayout.
	 */
	private static abstract class PickerFieldEditor extends FieldEditor implements TextWatcher {
	
		protected final TextInputLayout textLayout;
		private int validState = -1;
		private final ColorStateList errorColors;
		private final ColorStateList normalColors;
	
		public PickerFieldEditor(Context context, TextInputLayout layout) {
			super(context, layout);
			textLayout = ViewUtils.createTextInputLayout(context);
			textLayout.setHint(layout.getHint());
			EditText editText  = textLayout.getEditText();
			editText.setSingleLine(true);
			// No key listener, no focus and no long click make the display field read-only. A tap
			// is forwarded to the anchor view when one is set.
			editText.setKeyListener(null);
			editText.setFocusable(false);
			editText.setLongClickable(false);
			editText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (anchorView != null) {
						anchorView.callOnClick();
					}
				}
			});
			// The default colors come from the display field, because that is the field tinted
			// below.
			normalColors = editText.getTextColors();
			errorColors = ColorStateList.valueOf(
					ResourceUtils.getThemeColor(context, AttrIds.colorError));
			// The watcher goes on the original field, not the display, so only value changes
			// trigger validation.
			editText = layout.getEditText();
			editText.addTextChangedListener(this);
			updateTint(editText.getText().toString());
		}
	
		@Override
		public View getRootView() {
			return textLayout;
		}
	
		public void afterTextChanged(Editable s) {}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			updateTint(s.toString());
		}
	
		/**
		 * validState starts at -1, so the first call always sets a color. Later calls touch the
		 * color only when validity flips.
		 */
		private void updateTint(String value) {
			int newState = !isValid(value.trim()) ? 1 : 0;
			if (newState != validState) {
				validState = newState;
				textLayout.getEditText().setTextColor(validState == 1 ? errorColors : normalColors);
			}
		}
	
		protected abstract boolean isValid(String value);
	}

	/**
	 * Base that replaces the field with a frame holding a hint label and a value text stacked on
	 * each other, both end-aligned. showLabel keeps exactly one of them visible, and the error
	 * tint applies to the value text.
	 */
	private static abstract class SplitFieldEditor extends FieldEditor implements TextWatcher {
		protected final TextView valueText;
		private int validState = -1;
		private final ColorStateList errorColors;
		private final ColorStateList normalColors;
		private final FrameLayout rootLayout;
		private final TextView labelText;
	
		public SplitFieldEditor(Context context, TextInputLayout layout) {
			super(context, layout);
	
			rootLayout = new FrameLayout(context);
			
			// Both children share one full-size parameter object, so they overlap exactly.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			
			labelText = ViewUtils.createTitleTextView(context);
			labelText.setSingleLine(true);
			labelText.setFocusable(false);
			labelText.setClickable(false);
			labelText.setText(layout.getHint());
			ViewUtils.setRtlAwareGravity(labelText, Gravity.END | Gravity.CENTER_VERTICAL);
			rootLayout.addView(labelText, params);
			
			valueText = ViewUtils.createTextViewWithGravity(context, Gravity.END | Gravity.CENTER_VERTICAL);
			valueText.setSingleLine(true);
			valueText.setFocusable(false);
			valueText.setClickable(false);
			rootLayout.addView(valueText, params);
			
			normalColors = valueText.getTextColors();
			errorColors = ColorStateList.valueOf(
					ResourceUtils.getThemeColor(context, AttrIds.colorError));
			
			// Shows the label first, so an empty field displays the hint. The initial updateTint
			// may then switch views through isValid.
			showLabel(true);
			
			EditText editText = layout.getEditText();
			editText.addTextChangedListener(this);
			updateTint(editText.getText().toString());
			
			// Copies the original field's horizontal padding so the text lines up with other
			// inputs.
			rootLayout.setPadding(editText.getPaddingLeft(), 0,
					editText.getPaddingRight(), 0);
		}
	
		public View getRootView() {
			return rootLayout;
		}
	
		public void afterTextChanged(Editable s) {}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			updateTint(s.toString());
		}
	
		private void updateTint(String value) {
			int newState = !isValid(value.trim()) ? 1 : 0;
			if (newState != validState) {
				validState = newState;
				valueText.setTextColor(newState == 1 ? errorColors : normalColors);
			}
		}
	
		protected abstract boolean isValid(String value);
	
		protected final void showLabel(boolean show) {
			if (show) {
				labelText.setVisibility(View.VISIBLE);
				valueText.setVisibility(View.INVISIBLE);
			} else {
				labelText.setVisibility(View.INVISIBLE);
				valueText.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Base that keeps the original layout as the visible root and applies the error color to its
	 * own text whenever isValid fails.
	 */
	private static abstract class ValidatedFieldEditor extends FieldEditor implements TextWatcher {
	
		private int validState = -1;
		private final ColorStateList errorColors;
		private final ColorStateList normalColors;
	
		public ValidatedFieldEditor(Context context, TextInputLayout layout) {
			super(context, layout);
			EditText editText = layout.getEditText();
			normalColors = editText.getTextColors();
			errorColors = ColorStateList.valueOf(
					ResourceUtils.getThemeColor(context, AttrIds.colorError));
			editText.addTextChangedListener(this);
			updateTint(editText.getText().toString());
		}
	
		@Override
		public View getRootView() {
			return layout;
		}
	
		public void afterTextChanged(Editable s) {}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			updateTint(s.toString());
		}
	
		private void updateTint(String value) {
			int newState = !isValid(value.trim()) ? 1 : 0;
			if (newState != validState) {
				validState = newState;
				layout.getEditText().setTextColor(validState == 1 ? errorColors : normalColors);
			}
		}
	
		protected abstract boolean isValid(String value);
	}

	/**
	 * Base that stacks the original layout and a hidden read-only copy with the same hint in one
	 * frame. setHintText swaps which of the two is visible, and taps on the copy go to the anchor
	 * view.
	 */
	private static abstract class OverlayFieldEditor extends FieldEditor implements TextWatcher {
		private final ColorStateList normalColors;
		private final ColorStateList errorColors;
		private final FrameLayout overlayLayout;
		private final TextInputLayout hintLayout;
		/**
		 * Text currently shown in the overlay. Null means the editable field is showing.
		 */
		private String lastText = null;
		private int validState = -1;
	
		public OverlayFieldEditor(Context context, TextInputLayout layout) {
			super(context, layout);
			
			overlayLayout = new FrameLayout(context);
			// Reparents the given layout, so it must have no parent when the editor is built.
			overlayLayout.addView(layout);
			
			hintLayout = ViewUtils.createTextInputLayout(context);
			hintLayout.setHint(layout.getHint());
			hintLayout.setVisibility(View.INVISIBLE);
			overlayLayout.addView(hintLayout);
			
			EditText editText = hintLayout.getEditText();
			editText.setSingleLine(true);
			editText.setKeyListener(null);
			editText.setFocusable(false);
			editText.setLongClickable(false);
			editText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (anchorView != null) {
						anchorView.callOnClick();
					}
				}
			});
			
			editText = layout.getEditText();
			normalColors = editText.getTextColors();
			errorColors = ColorStateList.valueOf(
					ResourceUtils.getThemeColor(context, AttrIds.colorError));
			
			editText.addTextChangedListener(this);
			updateTint(editText.getText().toString());
		}
		
		public final View getRootView() {
			return overlayLayout;
		}
	
		public void afterTextChanged(Editable s) {}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			updateTint(s.toString());
		}
	
		private void updateTint(String value) {
			int newState = !isValid(value.trim()) ? 1 : 0;
			if (newState != validState) {
				validState = newState;
				layout.getEditText().setTextColor(validState == 1 ? errorColors : normalColors);
			}
		}
	
		protected abstract boolean isValid(String value);
	
		/**
		 * Shows the given text in a read-only overlay instead of the editable field,
		 * or restores the editable field when text is null.
		 */
		public void setHintText(String text) {
			// Null-safe comparison, so only a real change swaps the views and the frequent calls
			// from isValid on every keystroke cost nothing. The overlay text is set only when the
			// overlay is shown.
			if (lastText != null ? !lastText.equals(text) : text != null) {
				lastText = text;
				if (text != null) {
					layout.setVisibility(View.INVISIBLE);
					hintLayout.setVisibility(View.VISIBLE);
					hintLayout.getEditText().setText(lastText);
				} else {
					layout.setVisibility(View.VISIBLE);
					hintLayout.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

}
