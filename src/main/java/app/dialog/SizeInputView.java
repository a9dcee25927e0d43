/*
 * Builds a vertical panel for entering an image size: width and height fields, a grid of six unit
 * buttons, and a density field whose unit comes from a dialog. The fields' text is the only store
 * of the values, reread and rounded by every action, while the ints unit and density hold the unit
 * codes. Switching either unit converts the shown numbers through SizeFormat before the code is
 * replaced. Sizes round-trip through a unit:width,height|densityUnit:value string, the density
 * part is also kept in AppDatabase, and setMode picks an embedded paper preview or a button
 * opening it in a dialog.
 */
package app.dialog;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.color.metadata.ImageEdit;
import app.database.AppDatabase;
import lib.widget.OptionDialogBuilder;
import lib.widget.SpanGridLayout;
import lib.widget.ViewUtils;
import res.DrawableIds;
import units.SizeDefaults;
import units.SizeFormat;
import util.ResourceUtils;

public class SizeInputView
extends LinearLayout
{
	/**
	 * Unit codes behind the grid buttons, in display order; each button's tag is its index here,
	 * and the click handler maps that index back to the code.
	 */
	private static final Integer[] unitValues = { 0, 1, 2, 3, 4, 5 };

	/**
	 * Code of the unit the width and height fields are shown in; the pixel getters and pixelToSize
	 * treat code 0 as pixels.
	 */
	private int unit = 0;
	/**
	 * Code of the density field's unit, one of 1 to 5 from showUnitDialog; loadDensity falls back
	 * to 1 when the saved code is absent or 0.
	 */
	private int density = 1;
	private final EditText widthField;
	private final EditText heightField;
	private final EditText densityField;
	private final Button[] unitButtons = new Button[unitValues.length];
	private final Button ratioButton;
	private final int buttonSize;
	private final LinearLayout sizeRow;
	private final LayoutParams buttonParams;
	/**
	 * Set only while setMode(true) has embedded the preview; the swap button and setSizes push the
	 * orientation into it when it is non-null.
	 */
	private PaperSizeView previewView;
	/**
	 * Created by setMode(false) and cleared by setMode(true).
	 */
	private ImageButton modeButton;

	public SizeInputView(Context context)
	{
		super(context);

		setOrientation(VERTICAL);
		buttonSize = ResourceUtils.dpToPx(context, 42);

		LayoutParams flexParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		LayoutParams fullParams = new LayoutParams(-1, LayoutParams.WRAP_CONTENT);
		fullParams.bottomMargin = ResourceUtils.dpToPx(context, 6);
		buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buttonParams.gravity = Gravity.CENTER_VERTICAL;

		InputFilter[] inputFilters = { new InputFilter.LengthFilter(8) };

		// Row 1: [width] [x] [height] [⇄] [≡]
		sizeRow = new LinearLayout(context);
		sizeRow.setOrientation(HORIZONTAL);
		addView(sizeRow, fullParams);

		TextInputLayout widthLayout = ViewUtils.createTextInputLayout(context);
		widthLayout.setHint(ResourceUtils.getString(context, 104));
		sizeRow.addView(widthLayout, flexParams);
		// Fails at once if the input layout has no inner EditText, since later code reads this
		// field without null checks.
		widthField = Objects.requireNonNull(widthLayout.getEditText());
		widthField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		ViewUtils.setImeAction(widthField, EditorInfo.IME_ACTION_NEXT);
		widthField.setFilters(inputFilters);

		TextView xLabel = ViewUtils.createStartAlignedTextView(context);
		xLabel.setText(" \u00d7 ");
		sizeRow.addView(xLabel);

		TextInputLayout heightLayout = ViewUtils.createTextInputLayout(context);
		heightLayout.setHint(ResourceUtils.getString(context, 105));
		sizeRow.addView(heightLayout, flexParams);
		heightField = Objects.requireNonNull(heightLayout.getEditText());
		heightField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		ViewUtils.setImeAction(heightField, EditorInfo.IME_ACTION_NEXT);
		heightField.setFilters(inputFilters);

		AppCompatImageButton swapButton = ViewUtils.createImageButton(context);
		swapButton.setMinimumWidth(buttonSize);
		swapButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_swap));
		swapButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Every button that starts an action first normalizes the density text, so a
				// raised rounded density is visible before the value is reused.
				normalizeDensityField();
				// Both values are rounded in the current unit before they trade places;
				// orientation 0 means the new width is at most the new height, e.g. 300 by 200
				// becomes 200 by 300 and gives 0.
				float width = SizeFormat.roundSize(ViewUtils.getFloatOrDefault(widthField, 0), unit);
				float height = SizeFormat.roundSize(ViewUtils.getFloatOrDefault(heightField, 0), unit);
				widthField.setText(SizeFormat.formatSize(height, unit));
				heightField.setText(SizeFormat.formatSize(width, unit));
				ViewUtils.moveCursorToEnd(widthField);
				ViewUtils.moveCursorToEnd(heightField);
				if (previewView != null) previewView.setPaperOrientation(height <= width ? 0 : 1);
			}
		});
		sizeRow.addView(swapButton, buttonParams);

		AppCompatImageButton presetButton = ViewUtils.createImageButton(context);
		presetButton.setMinimumWidth(buttonSize);
		presetButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_size_preset));
		presetButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				normalizeDensityField();
				float currentWidth = ViewUtils.getFloatOrDefault(widthField, 0);
				float currentHeight = ViewUtils.getFloatOrDefault(heightField, 0);
				SizeDialogs.showSizePickerDialog(context, currentWidth, currentHeight, unit, null, new SizeDialogs.OnSizeSelectedListener()
				{
					@Override
					public void onSizeSelected(float outcome, float newOutcome, int sendUnit)
					{
						// The picker may return another unit, so unit is replaced before
						// formatting and the grid highlight is refreshed afterwards.
						unit = sendUnit;
						widthField.setText(SizeFormat.formatSize(outcome, unit));
						heightField.setText(SizeFormat.formatSize(newOutcome, unit));
						ViewUtils.moveCursorToEnd(widthField);
						ViewUtils.moveCursorToEnd(heightField);
						updateUnitSelection();
					}
				});
			}
		});
		sizeRow.addView(presetButton, buttonParams);

		// Row 2: Unit grid
		SpanGridLayout unitGrid = new SpanGridLayout(context);
		unitGrid.setGridSize(3, 2);
		addView(unitGrid, fullParams);

		View.OnClickListener unitClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Object tag = v.getTag();
				// Tags hold indices, so a view with a non-Integer tag is ignored.
				if (tag instanceof Integer)
				{
					int newUnit = getUnitValues()[((Integer)tag).intValue()];
					normalizeDensityField();

					// Clicking the already selected unit does nothing, so the values are not
					// rounded again.
					if (unit != newUnit)
					{
						// The density is rounded in its own code first, so conversion uses the
						// value serializeDensity would store.
						float allDensity = ViewUtils.getFloatOrDefault(densityField, 0);
						allDensity = SizeFormat.roundDensity(allDensity, density);
						float allWidth = ViewUtils.getFloatOrDefault(widthField, 0);
						float allHeight = ViewUtils.getFloatOrDefault(heightField, 0);
						allWidth = SizeFormat.convertSize(allWidth, unit, allDensity, density, newUnit);
						allHeight = SizeFormat.convertSize(allHeight, unit, allDensity, density, newUnit);
						allWidth = SizeFormat.roundSize(allWidth, newUnit);
						allHeight = SizeFormat.roundSize(allHeight, newUnit);

						// unit still held the old code during convertSize; assigning it earlier
						// would convert from the new unit to itself.
						unit = newUnit;
						widthField.setText(SizeFormat.formatSize(allWidth, unit));
						heightField.setText(SizeFormat.formatSize(allHeight, unit));
						ViewUtils.moveCursorToEnd(widthField);
						ViewUtils.moveCursorToEnd(heightField);
						updateUnitSelection();
					}
				}
			}
		};

		for (int i = 0; i < unitButtons.length; i++)
		{
			AppCompatButton button = ViewUtils.createAppCompatWidget(context);
			button.setSingleLine(true);
			button.setText(SizeFormat.getUnitName(context, unitValues[i].intValue()));
			button.setTag(Integer.valueOf(i));
			button.setOnClickListener(unitClickListener);
			unitGrid.addView(button);
			unitButtons[i] = button;
		}

		// Row 3: [Density] [Ratio button]
		LinearLayout densityRow = new LinearLayout(context);
		densityRow.setOrientation(HORIZONTAL);
		addView(densityRow, fullParams);

		densityField = ViewUtils.createEditText(context);
		densityField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		// The density field ends the form by default; setLastEditTextActionNext can change this to
		// a next action.
		ViewUtils.setImeAction(densityField, EditorInfo.IME_ACTION_DONE);
		densityField.setFilters(inputFilters);
		densityRow.addView(densityField, flexParams);

		ratioButton = ViewUtils.createAppCompatWidget(context);
		ratioButton.setSingleLine(true);
		ratioButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				normalizeDensityField();
				showUnitDialog();
			}
		});
		densityRow.addView(ratioButton, flexParams);

		// Only the unit highlight is set here; the density text and ratio label stay empty until
		// loadDensity runs through restoreDensity or restoreSize.
		updateUnitSelection();
	}

	/**
	 * Shows a paper-size picker in a dialog, seeded with the fields' current orientation; choosing
	 * a size converts it through updateSizes and closes the dialog, and the single button only
	 * dismisses it.
	 */
	private void showPreviewDialog()
	{
		Context context = getContext();
		final OptionDialogBuilder dialog = new OptionDialogBuilder(context);
		float pixelWidth = ViewUtils.getFloatOrDefault(widthField, 0);
		float pixelHeight = ViewUtils.getFloatOrDefault(heightField, 0);
		final PaperSizeView paperView = new PaperSizeView(context, false, false);
		paperView.setOnEventListener(new PaperSizeView.SelectionListener()
		{
			@Override
			public void onOrientationChanged(int orientation)
			{}

			@Override
			public void onSizeChanged(String preset, float widthMm, float heightMm)
			{
				// The picker's own orientation is passed so updateSizes can swap the size for
				// orientation 1 before converting.
				updateSizes(widthMm, heightMm, paperView.getPaperOrientation());
				dialog.dismissDialog();
			}
		});
		paperView.setPaperOrientation(pixelWidth <= pixelHeight ? 0 : 1);

		dialog.setButtonText(1, ResourceUtils.getString(context, 51));
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener()
		{
			@Override
			public void onItemClick(OptionDialogBuilder sender, int which)
			{
				sender.dismissDialog();
			}
		});
		ScrollView scrollView = new ScrollView(context);
		scrollView.setScrollbarFadingEnabled(false);
		scrollView.addView(paperView);
		dialog.setCustomView(scrollView);
		dialog.setSizePercent(420, 0);
		dialog.show();
	}

	private void updateRatioText()
	{
		Context context = getContext();
		ratioButton.setText(SizeFormat.getUnitName(context, 0) + "/" + SizeFormat.getUnitName(context, density));
	}

	private void updateUnitSelection()
	{
		for (int i = 0; i < unitButtons.length; i++)
		{
			unitButtons[i].setSelected(unitValues[i].intValue() == unit);
		}
	}

	static Integer[] getUnitValues()
	{
		return unitValues;
	}

	/**
	 * Rewrites the density text only when rounding gives a larger number than was read; a value
	 * that rounds down, or does not change, keeps the user's text.
	 */
	private void normalizeDensityField()
	{
		float value = ViewUtils.getFloatOrDefault(densityField, 0);
		float current = SizeFormat.roundDensity(value, density);
		if (value < current)
		{
			densityField.setText(SizeFormat.formatDensity(current, density));
		}
	}

	/**
	 * Parses densityUnit:value; a string whose first piece parses to a nonzero code and whose
	 * second piece is 72 sets density to that code and shows 72 after rounding. A missing or zero
	 * code resets density to 1 and leaves tag empty, so the default is used.
	 */
	private void loadDensity(String densityData)
	{
		String tag = "";
		if (densityData != null && !densityData.isEmpty())
		{
			String[] values = densityData.split(":");
			if (values.length >= 2)
			{
				density = SizeFormat.parseUnit(values[0], 1);
				if (density == 0) density = 1;
				else tag = values[1];
			}
			else
			{
				density = 1;
			}
		}
		else
		{
			density = 1;
		}
		float value = 0;
		try { value = Float.parseFloat(tag); }
		catch (Exception e) {}
		// An empty, unparsable or non-positive value is replaced by the default density, which is
		// given in code 1 and converted into the current code.
		if (value <= 0) value = SizeFormat.convertDensity(SizeDefaults.defaultDensity, 1, density);
		value = SizeFormat.roundDensity(value, density);
		densityField.setText(SizeFormat.formatDensity(value, density));
		ViewUtils.moveCursorToEndDeferred(densityField);
		updateRatioText();
	}

	/**
	 * Yields the form loadDensity reads; float concatenation writes 72 as 72.0, which
	 * Float.parseFloat reads back.
	 */
	private String serializeDensity()
	{
		float value = ViewUtils.getFloatOrDefault(densityField, 0);
		value = SizeFormat.roundDensity(value, density);
		return SizeFormat.unitToString(density) + ":" + value;
	}

	/**
	 * Converts a size given in unit code 1 into the current unit, using the rounded density;
	 * orientation 1 swaps width and height first.
	 */
	private void updateSizes(float newWidth, float newHeight, int orientation)
	{
		if (orientation == 1)
		{
			float temp = newWidth;
			newWidth = newHeight;
			newHeight = temp;
		}

		// This local shadows the field: it holds the density value, while this.density is its unit
		// code.
		float density = ViewUtils.getFloatOrDefault(densityField, 0);
		density = SizeFormat.roundDensity(density, this.density);
		newWidth = SizeFormat.convertSize(newWidth, 1, density, this.density, unit);
		newHeight = SizeFormat.convertSize(newHeight, 1, density, this.density, unit);
		newWidth = SizeFormat.roundSize(newWidth, unit);
		newHeight = SizeFormat.roundSize(newHeight, unit);

		widthField.setText(SizeFormat.formatSize(newWidth, unit));
		heightField.setText(SizeFormat.formatSize(newHeight, unit));
		ViewUtils.moveCursorToEnd(widthField);
		ViewUtils.moveCursorToEnd(heightField);
	}

	private void showUnitDialog()
	{
		Context context = getContext();
		final OptionDialogBuilder dialog = new OptionDialogBuilder(context);
		dialog.setButtonText(1, ResourceUtils.getString(context, 51));

		// Density codes offered; selectedIndex stays 0 when the current code is not among them.
		final int[] densityValues = new int[] { 1, 2, 3, 4, 5 };
		int selectedIndex = 0;
		int i;

		ArrayList<OptionDialogBuilder.ListItem> list = new ArrayList<OptionDialogBuilder.ListItem>();
		String prefix = SizeFormat.getUnitName(context, 0);
		for (i = 0; i < densityValues.length; i++)
		{
			list.add(new OptionDialogBuilder.ListItem(prefix + "/" + SizeFormat.getUnitName(context, densityValues[i])));
			if (densityValues[i] == density) selectedIndex = i;
		}
		dialog.setItems(list, selectedIndex);
		dialog.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback()
		{
			@Override
			public void onItemSelected(OptionDialogBuilder sender, int which)
			{
				sender.dismissDialog();
				int newDensity = densityValues[which];

				// Convert the current value to the newly chosen density unit.
				float density = ViewUtils.getFloatOrDefault(densityField, 0);
				// Converted from the old code before this.density is overwritten; the opposite
				// order would convert the value into its own unit.
				density = SizeFormat.convertDensity(density, SizeInputView.this.density, newDensity);
				density = SizeFormat.roundDensity(density, newDensity);
				SizeInputView.this.density = newDensity;

				densityField.setText(SizeFormat.formatDensity(density, SizeInputView.this.density));
				ViewUtils.moveCursorToEnd(densityField);
				updateRatioText();
			}
		});
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener()
		{
			@Override
			public void onItemClick(OptionDialogBuilder sender, int which)
			{
				sender.dismissDialog();
			}
		});
		dialog.show();
	}

	public void restoreDensity()
	{
		// An empty default makes loadDensity use code 1 and the default density.
		String densityText = AppDatabase.getInstance().getString("Size.Density", "");
		loadDensity(densityText);
	}

	public void saveDensity()
	{
		String serialized = serializeDensity();
		// Stores only the density part, under the key restoreDensity reads.
		AppDatabase.getInstance().putString("Size.Density", serialized);
	}

	/**
	 * Converts a pixel count (code 0) into the current unit; adjustSize runs before roundSize, a
	 * step the two pixel getters do not take.
	 */
	public float pixelToSize(int width)
	{
		float density = ViewUtils.getFloatOrDefault(densityField, 0);
		density = SizeFormat.roundDensity(density, this.density);
		float pixels = width;
		pixels = SizeFormat.convertSize(pixels, 0, density, this.density, unit);
		pixels = SizeFormat.adjustSize(pixels, unit);
		pixels = SizeFormat.roundSize(pixels, unit);
		return pixels;
	}

	public int getPixelWidth()
	{
		float density = ViewUtils.getFloatOrDefault(densityField, 0);
		density = SizeFormat.roundDensity(density, this.density);
		float pixels = ViewUtils.getFloatOrDefault(widthField, 0);
		// Converts from the current unit to code 0 with the rounded density; the int cast then
		// truncates toward zero whatever roundSize leaves.
		pixels = SizeFormat.convertSize(pixels, unit, density, this.density, 0);
		pixels = SizeFormat.roundSize(pixels, 0);
		return (int)pixels;
	}

	public int getPixelHeight()
	{
		float density = ViewUtils.getFloatOrDefault(densityField, 0);
		density = SizeFormat.roundDensity(density, this.density);
		float pixels = ViewUtils.getFloatOrDefault(heightField, 0);
		pixels = SizeFormat.convertSize(pixels, unit, density, this.density, 0);
		pixels = SizeFormat.roundSize(pixels, 0);
		return (int)pixels;
	}

	public int getSizeUnit()
	{
		return unit;
	}

	/**
	 * For hosts that place more inputs after this view, so the keyboard moves on instead of
	 * finishing.
	 */
	public void setLastEditTextActionNext(boolean next)
	{
		ViewUtils.setImeAction(densityField, next ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
	}

	public ImageEdit getDensityHolder()
	{
		ImageEdit edit = new ImageEdit();
		// Code 1 passes through with resolution unit 1; any other code, e.g. 2, is converted to
		// code 4 and paired with resolution unit 2, then truncated to int.
		int targetDensity = density == 1 ? 1 : 4;
		int resolutionUnit = density == 1 ? 1 : 2;
		float value = ViewUtils.getFloatOrDefault(densityField, 0);
		value = SizeFormat.convertDensity(value, this.density, targetDensity);
		value = SizeFormat.roundDensity(value, targetDensity);
		edit.setDensity((int)value, resolutionUnit);
		return edit;
	}

	public String serializeSize()
	{
		float newWidth = ViewUtils.getFloatOrDefault(widthField, 0);
		newWidth = SizeFormat.roundSize(newWidth, unit);
		float newHeight = ViewUtils.getFloatOrDefault(heightField, 0);
		newHeight = SizeFormat.roundSize(newHeight, unit);
		// Writes unit:width,height|densityUnit:value; if rounding leaves 100 and 50, the middle
		// reads 100.0,50.0. restoreSize splits this on |, then on :, then on commas.
		return SizeFormat.unitToString(unit) + ":" + newWidth + "," + newHeight + "|" + serializeDensity();
	}

	public void restoreSize(String sizeData, float newWidth, float newHeight, int newUnit)
	{
		int savedUnit;
		float savedWidth;
		float savedHeight;

		// With a | present, the first piece gives unit and size and the second gives the density.
		// Without one, the stored density is loaded, the unit is 0, and the whole string is read
		// as width,height.
		if (sizeData != null && !sizeData.isEmpty())
		{
			String[] pieces = sizeData.split("\\|");
			if (pieces.length >= 2)
			{
				String[] values = pieces[0].split(":");
				if (values.length >= 2)
				{
					savedUnit = SizeFormat.parseUnit(values[0], 1);
					sizeData = values[1];
				}
				else
				{
					// A first piece with no colon clears the size text, so both dimensions become
					// 0 and the given size is used.
					sizeData = "";
					savedUnit = 0;
				}
				loadDensity(pieces[1]);
			}
			else
			{
				restoreDensity();
				savedUnit = 0;
			}

			// A missing comma or an unparsable number leaves that dimension 0, which rules out the
			// saved size below.
			String[] values = sizeData.split(",");
			if (values.length >= 2)
			{
				savedWidth = 0;
				try { savedWidth = Float.parseFloat(values[0]); }
				catch (Exception e) {}
				savedHeight = 0;
				try { savedHeight = Float.parseFloat(values[1]); }
				catch (Exception e) {}
			}
			else
			{
				savedHeight = 0;
				savedWidth = 0;
			}
		}
		else
		{
			restoreDensity();
			savedUnit = 0;
			savedHeight = 0;
			savedWidth = 0;
		}

		// The saved size replaces the given one only when both values are usable.
		if (!(savedWidth <= 0) && !(savedHeight <= 0))
		{
			newHeight = savedHeight;
			newWidth = savedWidth;
			newUnit = savedUnit;
		}

		setSizes(newWidth, newHeight, newUnit);
	}

	public void setSizes(float newWidth, float newHeight, int newUnit)
	{
		// unit is set first because the rounding and formatting below depend on it; the cursor
		// moves are deferred here, unlike in the click handlers.
		unit = newUnit;
		newWidth = SizeFormat.roundSize(newWidth, unit);
		newHeight = SizeFormat.roundSize(newHeight, unit);

		widthField.setText(SizeFormat.formatSize(newWidth, unit));
		heightField.setText(SizeFormat.formatSize(newHeight, unit));
		ViewUtils.moveCursorToEndDeferred(widthField);
		ViewUtils.moveCursorToEndDeferred(heightField);

		// Orientation 0 when the width is at most the height, matching the swap button.
		if (previewView != null)
			previewView.setPaperOrientation(newWidth <= newHeight ? 0 : 1);

		updateUnitSelection();
	}

	/**
	 * Each branch removes both the preview and the mode button from their parents before adding
	 * its own control.
	 */
	public void setMode(boolean embedPreview)
	{
		if (embedPreview)
		{
			ViewUtils.removeFromParent(previewView);
			ViewUtils.removeFromParent(modeButton);
			modeButton = null;

			Context context = getContext();
			final LayoutParams fullParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			fullParams.bottomMargin = ResourceUtils.dpToPx(context, 6);

			previewView = new PaperSizeView(context, false, false);
			previewView.setOnEventListener(new PaperSizeView.SelectionListener()
			{
				@Override
				public void onOrientationChanged(int orientation)
				{
					float newWidth = ViewUtils.getFloatOrDefault(widthField, 0);
					newWidth = SizeFormat.roundSize(newWidth, unit);
					float newHeight = ViewUtils.getFloatOrDefault(heightField, 0);
					newHeight = SizeFormat.roundSize(newHeight, unit);

					// Swaps the fields when they disagree with the chosen orientation: 1 wants
					// width greater than height, e.g. 100 by 200 becomes 200 by 100, and any other
					// value wants width at most height.
					if ((orientation == 1 && newWidth < newHeight) ||
						(orientation != 1 && newWidth > newHeight))
					{
						widthField.setText(SizeFormat.formatSize(newHeight, unit));
						heightField.setText(SizeFormat.formatSize(newWidth, unit));
						ViewUtils.moveCursorToEnd(widthField);
						ViewUtils.moveCursorToEnd(heightField);
					}
				}

				@Override
				public void onSizeChanged(String preset, float width, float height)
				{
					updateSizes(width, height, previewView.getPaperOrientation());
				}
			});
			ScrollView scrollView = new ScrollView(context);
			scrollView.setScrollbarFadingEnabled(false);
			scrollView.addView(previewView);
			addView(scrollView, fullParams);
		}
		else
		{
			ViewUtils.removeFromParent(previewView);
			previewView = null;
			ViewUtils.removeFromParent(modeButton);

			Context context = getContext();
			modeButton = ViewUtils.createImageButton(context);
			modeButton.setMinimumWidth(buttonSize);
			modeButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_paper_size));
			modeButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					normalizeDensityField();
					showPreviewDialog();
				}
			});
			sizeRow.addView(modeButton, buttonParams);
		}
	}

}
