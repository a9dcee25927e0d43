/*
 * Builds the editing panel for a text object: a live PreviewView strip, tabbed pages for the text,
 * for colors and typography, for effects and, in advanced mode, for angle, size and initial
 * position, plus a row of preset buttons. Most control listeners write straight into the shared
 * TextGraphicObject and mirror the same value into the preview. The text box, angle field and size
 * field reach the style only through readControls, which validateText and the warp and perspective
 * editors call first. collectSettings turns the style into a string map for presets and per-host
 * history records in AppDatabase, and applyHistoryEntry pushes such a record back into the style,
 * the controls and the preview. Sub-pickers that open from the panel are tracked in the dialog
 * field so outside callers can close them or hand them a color.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.activity2.BaseActivity;
import app.database.AppDatabase;
import app.media.DeviceInfo;
import app.dialog.BackupPickerView;
import app.dialog.NameInputView;
import app.ui.drawable.PatternFillDrawable;
import lib.widget.ColorPickerView;
import lib.widget.DividerView;
import lib.widget.ErrorReporter;
import lib.widget.IncDecView;
import lib.widget.LabeledSlider;
import lib.widget.OptionDialogBuilder;
import lib.widget.PageContainer;
import lib.widget.PickerDialog;
import lib.widget.QuickActionPopup;
import lib.widget.SelectableAdapter;
import lib.widget.TabBarLayout;
import lib.widget.ViewUtils;
import log.Log2;
import app.pdf.PageRenderer;
import res.DimenIds;
import res.DrawableIds;
import shape.BackgroundFill;
import shape.FontInfo;
import shape.PathCallback;
import shape.PathTextStyle;
import shape.PerspectiveEditor;
import shape.SelectableItem;
import shape.ShapeListener;
import shape.StrokeStyleView;
import shape.TextGraphicObject;
import app.storage.Formats;
import app.storage.Template;
import util.ResourceUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Serves as its own OptionDialogBuilder.OnCancelListener, where onCancel resizes the preview. It
 * is also the SymbolPicker.SymbolCallback, where insertText receives picked symbols, characters
 * and snippets. As a PickerDialog, dismiss and setPickerColor are forwarded to whichever
 * sub-picker the dialog field currently holds, and do nothing when it is null.
 */
public class TextEditPanel implements OptionDialogBuilder.OnCancelListener, SymbolPicker.SymbolCallback, PickerDialog {

	/**
	 * Returns the vertical root that holds the preview, tab bar, pages, divider and preset
	 * buttons; the caller decides where it is shown.
	 */
	public View getPanel() {
		return rootLayout;
	}

	private final Context context;
	private final int padding;
	private final LinearLayout rootLayout;
	private final PreviewView preview;
	private final TabBarLayout tabs;
	private final EditText textBox;
	private final Button wrapButton;
	/**
	 * Working wrap settings, edited in showWrapDialog. readControls applies them to the style only
	 * while wrapButton is selected; otherwise it passes a limit of -1 and no word breaking, so
	 * these values survive an off/on toggle.
	 */
	private int wrapLength;
	private boolean wrapBreakWord;
	private final ImageButton insertButton;
	private final ColorPickerView textColorPicker;
	private final ColorPickerView outlineColorPicker;
	private final ColorPickerView backgroundColorPicker;
	private final LabeledSlider alphaSlider;
	private final LabeledSlider outlineSizeSlider;
	private final StrokeStyleView strokeStyleView;
	private final LabeledSlider letterSpacingSlider;
	private final LabeledSlider lineHeightSlider;
	private final LabeledSlider paddingXSlider;
	private final LabeledSlider paddingYSlider;
	private final Button fontButton;
	private final CheckBox vectorModeCheck;
	private final ToggleButtonGroup fontStyleSelector;
	private final SegmentedButtons alignSelector;
	private final SegmentedButtons2 verticalAlignSelector;
	private final CheckBox warpCheck;
	private final CheckBox orientationCheck;
	private final Button gradientAngleButton;
	private final Button blurButton;
	private final Button shadowButton;
	private final Button innerShadowButton;
	private final Button blendModeButton;
	private final Button warpButton;
	private final Button perspectiveButton;
	private final EditText angleField;
	private final EditText sizeField;
	private final Button initialPositionButton;
	private final CheckBox keepAspectCheck;
	/**
	 * Shared LayoutParams objects. addView keeps the object it is given, so every view added with
	 * one instance shares it and a change to it reaches all of them. -1 and -2 are MATCH_PARENT
	 * and WRAP_CONTENT, and the 1.0F weights split the leftover row width.
	 */
	private final LinearLayout.LayoutParams fullWidthParams;
	private final LinearLayout.LayoutParams wrapContentParams;
	private final LinearLayout.LayoutParams fixedWrapParams;
	private final LinearLayout.LayoutParams weightParams;
	private final LinearLayout.LayoutParams weightedWrapParams;
	private final LinearLayout.LayoutParams zeroWidthParams;
	private final LinearLayout.LayoutParams zeroWidthMarginParams;
	private final LinearLayout.LayoutParams fillHeightParams;
	private final LinearLayout.LayoutParams swatchParams;
	private final LinearLayout.LayoutParams previewParams;
	/**
	 * The object under edit. Almost every control listener changes it at once, so for those
	 * properties there is no separate apply step and no undo inside this panel.
	 */
	private final TextGraphicObject style;
	private final TextPanelHost host;
	/**
	 * Map from host.getSettingsMap(), passed along with the text to both the preview and
	 * style.setTextContent so the two render the text the same way.
	 */
	private final Map historyMap;
	/**
	 * Receives callbacks from the property panels that showStylePopup opens. The key given to the
	 * panel comes back in onValueChanged and chooses what is copied from the item into the preview
	 * and labels: 10 refreshes the three color pickers, 16 the three blur values, 18 the drop
	 * shadow and 19 the inner shadow. Other keys are ignored.
	 */
	private final PanelFactory.PanelListener panelListener;

	public TextEditPanel(Context context, TextGraphicObject style, boolean isNewObject, TextPanelHost host) {
		this.panelListener = new PanelFactory.PanelListener() {
			@Override
			public void onUpdated(SelectableItem item) {
			}

			@Override
			public void onValueChanged(SelectableItem item, int key) {
				if (key == 10) {
					refreshColorPickers();
				} else if (key == 16) {
					TextGraphicObject textItem = (TextGraphicObject) item;
					preview.setTextBlur(textItem.getTextBlur());
					preview.setOutlineBlur(textItem.getOutlineBlur());
					preview.setBackgroundBlur(textItem.getBackgroundBlur());
					updateBlurText();
				} else if (key == 18) {
					preview.setShadowDistance(item.getShadowDistance());
					preview.setShadowAngle(item.getShadowAngle());
					preview.setShadowBlur(item.getShadowBlur());
					preview.setShadowColor(item.getShadowColor());
					updateShadowText();
				} else if (key == 19) {
					preview.setInnerShadowDistance(item.getInnerShadowDistance());
					preview.setInnerShadowAngle(item.getInnerShadowAngle());
					preview.setInnerShadowBlur(item.getInnerShadowBlur());
					preview.setInnerShadowColor(item.getInnerShadowColor());
					updateInnerShadowText();
				}
			}

			@Override
			public void onSelected(PickerDialog dialog) {
				// Remembers the open panel so dismiss and setPickerColor can reach it; onClosed
				// clears the reference again.
				onPickerOpen();
				TextEditPanel.this.dialog = dialog;
			}

			@Override
			public void onClosed() {
				dialog = null;
				onPickerClose();
			}
		};
		this.context = context;
		this.style = style;
		this.host = host;
		historyMap = host.getSettingsMap();
		// 6dp in pixels, used as top padding for the color pickers and for every row addSubRow
		// creates with its flag set.
		padding = ResourceUtils.dpToPx(context, 6);

		fullWidthParams = new LinearLayout.LayoutParams(-1, -2);
		wrapContentParams = new LinearLayout.LayoutParams(-2, -1);
		fixedWrapParams = new LinearLayout.LayoutParams(-2, -2);
		weightParams = new LinearLayout.LayoutParams(-2, -1, 1.0F);
		weightedWrapParams = new LinearLayout.LayoutParams(-2, -2, 1.0F);
		zeroWidthParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
		zeroWidthMarginParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
		zeroWidthMarginParams.setMarginStart(ResourceUtils.dpToPx(context, 8));
		fillHeightParams = new LinearLayout.LayoutParams(0, -1, 1.0F);
		swatchParams = new LinearLayout.LayoutParams(ResourceUtils.dpToPx(context, 100), -2);
		
		ColorStateList state = ResourceUtils.getIconTintList(context);

		rootLayout = new LinearLayout(context);
		// Orientation 1 is vertical and gravity 1 centers children horizontally.
		rootLayout.setOrientation(1);
		rootLayout.setGravity(1);
		int pad = ResourceUtils.dpToPx(context, 4);
		rootLayout.setPadding(pad, pad, pad, 0);
		rootLayout.setFocusableInTouchMode(true);
		
		preview = new PreviewView(context);
		preview.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		preview.setBackground(PatternFillDrawable.create(context, 0));
		// Starts at 56dp. onCancel, which runs at the end of the constructor, sets it again to 56
		// or 64dp depending on screen height.
		previewParams = new LinearLayout.LayoutParams(-1, ResourceUtils.dpToPx(context, 56));
		rootLayout.addView(preview, previewParams);

		tabs = new TabBarLayout(context);
		tabs.setAutoMode(true);

		PageContainer pages = new PageContainer(context);

		ScrollView textPage = new ScrollView(context);
		textPage.setFillViewport(true);
		textPage.setScrollbarFadingEnabled(false);
		pages.addView(textPage);
		tabs.addTab(ResourceUtils.getString(context, 617));

		ScrollView colorPage = new ScrollView(context);
		colorPage.setScrollbarFadingEnabled(false);
		pages.addView(colorPage);
		tabs.addTab(ResourceUtils.getString(context, 643));

		ScrollView effectPage = new ScrollView(context);
		effectPage.setScrollbarFadingEnabled(false);
		pages.addView(effectPage);
		tabs.addTab(ResourceUtils.getString(context, 644));

		ScrollView advancedPage = new ScrollView(context);
		advancedPage.setScrollbarFadingEnabled(false);
		// The advanced page and its controls are always built, but the page and its tab are
		// attached in advanced mode alone. Outside that mode the tab count is three, and
		// angleField and sizeField still exist and are still read by readControls and
		// collectSettings.
		if (host.isAdvancedMode()) {
			pages.addView(advancedPage);
			tabs.addTab(ResourceUtils.getString(context, 645));
		}

		// Restores the last tab from a string property on the style. A non-numeric value leaves 0
		// because the parse exception is swallowed, and an out-of-range value falls back to 0; for
		// example "3" with three tabs gives index 0.
		int selectedIndex = 0;
		String savedIndex = (String) style.getProperty("TextBoxTabIndex");
		if (savedIndex != null) {
			try {
				selectedIndex = Integer.parseInt(savedIndex);
			} catch (Exception ignored) {
			}
			if (selectedIndex < 0 || selectedIndex >= tabs.getTabCount()) {
				selectedIndex = 0;
			}
		}

		tabs.setSelectedItem(selectedIndex);
		
		tabs.addOnTabTextListener(new TabBarLayout.OnTabTextListener() {
			@Override
			public void onTabText(int position, String text) {
				// Every tab change is written back as a string, so the next panel for this same
				// object opens on the same tab. The soft keyboard is also closed.
				TextEditPanel.this.style.setProperty("TextBoxTabIndex", "" + position);
				ViewUtils.hideSoftInput(rootLayout);
			}
		});
		tabs.setupWithPageLayout(pages);
		rootLayout.addView(tabs, fullWidthParams);
		rootLayout.addView(pages, new LinearLayout.LayoutParams(-1, -1, 1.0F));

		LinearLayout textSection = new LinearLayout(this.context);
		textSection.setOrientation(1);
		textPage.addView(textSection);

		textBox = ViewUtils.createFixedHeightEditText(this.context);
		// Multi-line text input, with the IME action set to done.
		textBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		ViewUtils.setImeAction(textBox, EditorInfo.IME_ACTION_DONE);
		textBox.setGravity(Gravity.TOP);
		textBox.setMinLines(5);
		textBox.setText(style.getText());
		ViewUtils.moveCursorToEndDeferred(textBox);
		textBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence chars, int start, int before, int count) {
				// The watcher touches the preview alone. The style's text changes when
				// readControls runs, so anything that reads style.getText() before then sees the
				// old text.
				preview.setText(chars.toString(), historyMap);
			}

			@Override
			public void afterTextChanged(Editable text) {
			}
		});
		ViewUtils.disallowParentInterceptOnTouch(textBox, textPage);
		preview.setText(style.getText(), historyMap);

		LinearLayout.LayoutParams textBoxParams = new LinearLayout.LayoutParams(-1, -2, 1.0F);
		textBoxParams.rightMargin = textBoxParams.leftMargin = ResourceUtils.dpToPx(this.context, 8);
		textSection.addView(textBox, textBoxParams);

		LinearLayout row = addSubRow(textSection, false);

		wrapButton = ViewUtils.createAppCompatWidget(this.context);
		wrapButton.setSingleLine(true);
		wrapButton.setEllipsize(TextUtils.TruncateAt.END);
		wrapButton.setText(ResourceUtils.getString(this.context, 646));
		wrapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing true makes the dialog's result the stored default for new text under
				// this host's key prefix.
				showWrapDialog(true);
			}
		});

		// New objects take the stored defaults under the host prefix (length 24 and no word
		// breaking when nothing is stored), and the button is selected only if the stored flag is
		// on and the length is positive. An existing object with a positive wrap length keeps it
		// and is selected. Otherwise the stored defaults are loaded but the button stays
		// unselected, so the dialog opens prefilled while wrapping stays off.
		if (isNewObject) {
			wrapLength = AppDatabase.getInstance().getInt(host.getKeyPrefix() + ".AddText.WrapTextLength", 24);
			wrapBreakWord = AppDatabase.getInstance().getBoolean(host.getKeyPrefix() + ".AddText.WrapTextBreakWord", false);
			wrapButton.setSelected(wrapLength > 0 && AppDatabase.getInstance().getBoolean(host.getKeyPrefix() + ".AddText.WrapText", false));
		} else {
			wrapLength = style.getWrapLength();
			if (wrapLength > 0) {
				wrapBreakWord = style.isWrapBreakWord();
				wrapButton.setSelected(true);
			} else {
				wrapLength = AppDatabase.getInstance().getInt(host.getKeyPrefix() + ".AddText.WrapTextLength", 24);
				wrapBreakWord = AppDatabase.getInstance().getBoolean(host.getKeyPrefix() + ".AddText.WrapTextBreakWord", false);
				wrapButton.setSelected(false);
			}
		}

		row.addView(wrapButton, weightParams);
		// The symbol and snippet pickers get the host key prefix and the character picker does
		// not. All three return their choice through insertText on this panel.
		AppCompatImageButton symbolButton = ViewUtils.createSpinner(this.context);
		symbolButton.setImageDrawable(ResourceUtils.getTintedDrawable(this.context, DrawableIds.ic_symbol, state));
		symbolButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SymbolPicker.showSymbolPicker(context, TextEditPanel.this, host.getKeyPrefix());
			}
		});
		row.addView(symbolButton, weightParams);

		AppCompatImageButton letterButton = ViewUtils.createSpinner(this.context);
		letterButton.setImageDrawable(ResourceUtils.getTintedDrawable(this.context, DrawableIds.ic_character, state));
		letterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SymbolPicker.showCharacterPicker(context, TextEditPanel.this);
			}
		});
		row.addView(letterButton, weightParams);

		insertButton = ViewUtils.createSpinner(this.context);
		insertButton.setImageDrawable(ResourceUtils.getTintedDrawable(this.context, DrawableIds.ic_plus, state));
		insertButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SymbolPicker.showSnippetPicker(context, TextEditPanel.this, host.getKeyPrefix());
			}
		});
		row.addView(insertButton, weightParams);

		// The same flag goes to the three color pickers here and to each property panel built in
		// showStylePopup.
		boolean isPickerEnabled = host.isPickerEnabled();

		textColorPicker = new ColorPickerView(this.context);
		textColorPicker.setText(ResourceUtils.getString(context, 617));
		textColorPicker.setPickerEnabled(isPickerEnabled);
		textColorPicker.setPadding(0, padding, 0, 0);
		textSection.addView(textColorPicker, fullWidthParams);

		outlineColorPicker = new ColorPickerView(this.context);
		outlineColorPicker.setText(ResourceUtils.getString(context, 631));
		outlineColorPicker.setPickerEnabled(isPickerEnabled);
		outlineColorPicker.setPadding(0, padding, 0, 0);
		textSection.addView(outlineColorPicker, fullWidthParams);

		backgroundColorPicker = new ColorPickerView(this.context);
		backgroundColorPicker.setText(ResourceUtils.getString(context, 634));
		backgroundColorPicker.setPickerEnabled(isPickerEnabled);
		backgroundColorPicker.setPadding(0, padding, 0, 0);
		textSection.addView(backgroundColorPicker, fullWidthParams);

		// One listener serves all three color pickers. onColorChanged tells them apart by
		// identity, stores the fill in the matching style slot, mirrors it into the preview and
		// rewrites the gradient-angle label.
		ColorPickerView.Listener colorListener = new ColorPickerView.Listener() {
			@Override
			public void onOpen(ColorPickerView picker) {
				dialog = null;
				onPickerClose();
			}

			@Override
			public void onClose(ColorPickerView picker) {
				onPickerOpen();
				dialog = picker;
			}

			@Override
			public void onColorChanged(ColorPickerView picker, BackgroundFill fill) {
				if (picker == textColorPicker) {
					style.setFillColor(fill);
					preview.setTextFill(fill);
					updateRotationText();
				} else if (picker == outlineColorPicker) {
					style.setOutlineColor(fill);
					preview.setOutlineFill(fill);
					updateRotationText();
				} else if (picker == backgroundColorPicker) {
					style.setBackgroundColor(fill);
					preview.setBackgroundFill(fill);
					updateRotationText();
				}
			}
		};
		textColorPicker.setOnEventListener(colorListener);
		outlineColorPicker.setOnEventListener(colorListener);
		backgroundColorPicker.setOnEventListener(colorListener);

		LinearLayout colorSection = new LinearLayout(this.context);
		colorSection.setOrientation(1);
		colorPage.addView(colorSection);

		alphaSlider = new LabeledSlider(this.context);
		// Alpha runs from 0 to 255. The slider writes to the style and the preview on every
		// change.
		alphaSlider.setRange(0, 255);
		alphaSlider.setProgress(style.getAlpha());
		alphaSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
			@Override
			public void onProgressChanged(LabeledSlider slider, int value, boolean fromUser) {
				style.setAlpha(value);
				preview.setTextAlpha(value);
			}

			@Override
			public void onStartTrackingTouch(LabeledSlider slider) {
			}

			@Override
			public void onStopTrackingTouch(LabeledSlider slider) {
			}

			@Override
			public String formatValue(int value) {
				return null;
			}
		});

		IncDecView alphaLabel = new IncDecView(this.context);
		alphaLabel.setText(ResourceUtils.getString(context, 103));
		alphaLabel.setMaxLines(2);
		alphaLabel.setSlider(alphaSlider);
		preview.setTextAlpha(style.getAlpha());

		row = addSubRow(colorSection, true);
		row.addView(alphaLabel, swatchParams);
		row.addView(alphaSlider, zeroWidthParams);

		outlineSizeSlider = new LabeledSlider(this.context);
		// Outline size runs from 0 to 100. Its label text comes from
		// Formats.formatPercentHundredthsLong, as do the letter spacing, line height and padding
		// labels.
		outlineSizeSlider.setRange(0, 100);
		outlineSizeSlider.setProgress(style.getOutlineSize());
		outlineSizeSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
			@Override
			public void onProgressChanged(LabeledSlider slider, int value, boolean fromUser) {
				style.setOutlineSize(value);
				preview.setOutlineSize(value);
			}

			@Override
			public void onStartTrackingTouch(LabeledSlider slider) {
			}

			@Override
			public void onStopTrackingTouch(LabeledSlider slider) {
			}

			@Override
			public String formatValue(int value) {
				return Formats.formatPercentHundredthsLong(value);
			}
		});

		IncDecView outlineLabel = new IncDecView(this.context);
		outlineLabel.setText(ResourceUtils.getString(context, 631));
		outlineLabel.setMaxLines(2);
		outlineLabel.setSlider(outlineSizeSlider);
		preview.setOutlineSize(style.getOutlineSize());

		row = addSubRow(colorSection, true);
		row.addView(outlineLabel, swatchParams);
		row.addView(outlineSizeSlider, zeroWidthParams);
		StrokeStyleView styleHeader;
		// The stroke style row is built only when TextGraphicObject.apiAtLeast30 is set. Otherwise
		// strokeStyleView stays null, and applyHistoryEntry checks for that before using it. The
		// preview gets the outline cap either way.
		if (TextGraphicObject.apiAtLeast30) {
			styleHeader = new StrokeStyleView(context);
			strokeStyleView = styleHeader;
			styleHeader.setStrokeStyle(style.getOutlineCap());
			styleHeader.setOnStrokeStyleChangedListener(new StrokeStyleView.OnStrokeStyleChangedListener() {
				@Override
				public void onStrokeStyleChanged(int value) {
					style.setOutlineCap(value);
					preview.setOutlineCap(value);
				}
			});
			styleHeader.setPaddingRelative(ResourceUtils.dpToPx(context, 16), 0, 0, 0);
			row = addSubRow(colorSection, true);
			row.addView(new Space(context), swatchParams);
			row.addView(styleHeader, zeroWidthParams);
		} else {
			strokeStyleView = null;
		}
		preview.setOutlineCap(style.getOutlineCap());

		letterSpacingSlider = new LabeledSlider(this.context);
		// Letter spacing is signed, from -25 to 25, so 0 sits in the middle of the slider. Line
		// height below runs from 50 to 150.
		letterSpacingSlider.setRange(-25, 25);
		letterSpacingSlider.setProgress(style.getLetterSpacing());
		letterSpacingSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
			@Override
			public void onProgressChanged(LabeledSlider slider, int value, boolean fromUser) {
				style.setLetterSpacing(value);
				preview.setLetterSpacingPercent(value);
			}

			@Override
			public void onStartTrackingTouch(LabeledSlider slider) {
			}

			@Override
			public void onStopTrackingTouch(LabeledSlider slider) {
			}

			@Override
			public String formatValue(int value) {
				return Formats.formatPercentHundredthsLong(value);
			}
		});

		IncDecView letterSpacingLabel = new IncDecView(this.context);
		letterSpacingLabel.setText(ResourceUtils.getString(context, 649));
		letterSpacingLabel.setMaxLines(2);
		letterSpacingLabel.setSlider(letterSpacingSlider);
		preview.setLetterSpacingPercent(style.getLetterSpacing());

		row = addSubRow(colorSection, true);
		row.addView(letterSpacingLabel, swatchParams);
		row.addView(letterSpacingSlider, zeroWidthParams);

		lineHeightSlider = new LabeledSlider(this.context);
		lineHeightSlider.setRange(50, 150);
		lineHeightSlider.setProgress(style.getLineHeight());
		lineHeightSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
			@Override
			public void onProgressChanged(LabeledSlider slider, int value, boolean fromUser) {
				style.setLineHeight(value);
				preview.setLineHeightPercent(value);
			}

			@Override
			public void onStartTrackingTouch(LabeledSlider slider) {
			}

			@Override
			public void onStopTrackingTouch(LabeledSlider slider) {
			}

			@Override
			public String formatValue(int value) {
				return Formats.formatPercentHundredthsLong(value);
			}
		});

		IncDecView lineHeightLabel = new IncDecView(this.context);
		lineHeightLabel.setText(ResourceUtils.getString(context, 650));
		lineHeightLabel.setMaxLines(2);
		lineHeightLabel.setSlider(lineHeightSlider);
		preview.setLineHeightPercent(style.getLineHeight());

		row = addSubRow(colorSection, true);
		row.addView(lineHeightLabel, swatchParams);
		row.addView(lineHeightSlider, zeroWidthParams);

		paddingXSlider = new LabeledSlider(this.context);
		// Both padding sliders write to the style alone. The preview is never told about padding,
		// so it does not show padding changes.
		paddingXSlider.setRange(0, 100);
		paddingXSlider.setProgress(style.getPaddingX());
		paddingXSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
			@Override
			public void onProgressChanged(LabeledSlider slider, int value, boolean fromUser) {
				style.setPaddingX(value);
			}

			@Override
			public void onStartTrackingTouch(LabeledSlider slider) {
			}

			@Override
			public void onStopTrackingTouch(LabeledSlider slider) {
			}

			@Override
			public String formatValue(int value) {
				return Formats.formatPercentHundredthsLong(value);
			}
		});

		IncDecView paddingXLabel = new IncDecView(this.context);
		paddingXLabel.setText(ResourceUtils.getString(context, 119) + " (X)");
		paddingXLabel.setMaxLines(2);
		paddingXLabel.setSlider(paddingXSlider);

		row = addSubRow(colorSection, true);
		row.addView(paddingXLabel, swatchParams);
		row.addView(paddingXSlider, zeroWidthParams);

		paddingYSlider = new LabeledSlider(this.context);
		paddingYSlider.setRange(0, 100);
		paddingYSlider.setProgress(style.getPaddingY());
		paddingYSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
			@Override
			public void onProgressChanged(LabeledSlider slider, int value, boolean fromUser) {
				style.setPaddingY(value);
			}

			@Override
			public void onStartTrackingTouch(LabeledSlider slider) {
			}

			@Override
			public void onStopTrackingTouch(LabeledSlider slider) {
			}

			@Override
			public String formatValue(int value) {
				return Formats.formatPercentHundredthsLong(value);
			}
		});

		IncDecView paddingYLabel = new IncDecView(this.context);
		paddingYLabel.setText(ResourceUtils.getString(context, 119) + " (Y)");
		paddingYLabel.setMaxLines(2);
		paddingYLabel.setSlider(paddingYSlider);

		row = addSubRow(colorSection, true);
		row.addView(paddingYLabel, swatchParams);
		row.addView(paddingYSlider, zeroWidthParams);

		int iconSize = ResourceUtils.dpToPx(this.context, 52);
		// The picker and the previous and next buttons all report through setFont, which updates
		// the style, the preview and fontButton together. selectFontSynced is given -1 or +1 to
		// step from the current font and source.
		FontManager.OnFontSelectedListener fontListener = new FontManager.OnFontSelectedListener() {
			@Override
			public void onFontSelected(FontInfo font, String source) {
				setFont(font, source);
			}
		};

		fontButton = ViewUtils.createAppCompatWidget(this.context);
		fontButton.setSingleLine(true);
		fontButton.setMinimumHeight(ResourceUtils.dpToPx(context, 48));
		fontButton.setEllipsize(TextUtils.TruncateAt.END);
		fontButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FontManager.showFontPicker(BaseActivity.requireActivity(context), style.getFont(), style.getFontSource(), fontListener);
			}
		});

		AppCompatImageButton fontPrevButton = ViewUtils.createSpinner(this.context);
		fontPrevButton.setImageDrawable(ResourceUtils.getTintedDrawable(this.context, DrawableIds.ic_minus, state));
		fontPrevButton.setMinimumWidth(iconSize);
		fontPrevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FontManager.selectFontSynced(context, -1, style.getFont(), style.getFontSource(), fontListener);
			}
		});

		AppCompatImageButton fontNextButton = ViewUtils.createSpinner(this.context);
		fontNextButton.setImageDrawable(ResourceUtils.getTintedDrawable(this.context, DrawableIds.ic_plus, state));
		fontNextButton.setMinimumWidth(iconSize);
		fontNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FontManager.selectFontSynced(context, 1, style.getFont(), style.getFontSource(), fontListener);
			}
		});

		// Called before the row is assembled so fontButton already shows the current font's label
		// in its own typeface.
		setFont(style.getFont(), style.getFontSource());

		row = addSubRow(colorSection, true);
		row.addView(fontPrevButton, wrapContentParams);
		row.addView(fontButton, zeroWidthParams);
		row.addView(fontNextButton, wrapContentParams);

		vectorModeCheck = ViewUtils.createCenteredWidget(this.context);
		vectorModeCheck.setText(ResourceUtils.getString(this.context, 321));
		vectorModeCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turning vector mode on applies at once. Turning it off goes through the
				// confirmation below.
				if (vectorModeCheck.isChecked()) {
					style.setFontVectorMode(true);
					preview.setVectorMode(true);
				} else {
					// result starts true, and onDismiss sets the box to it when the question
					// closes. Only button 0 turns vector mode off and sets the outline
					// slider to 0.
					final boolean[] result = {true};
					OptionDialogBuilder dialogBuilder = new OptionDialogBuilder(context);
					dialogBuilder.setMessage(ResourceUtils.getString(context, 322));
					dialogBuilder.addButton(1, ResourceUtils.getString(context, 51));
					dialogBuilder.addButton(0, ResourceUtils.getString(context, 53));
					dialogBuilder.setOnItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
						@Override
						public void onItemClick(OptionDialogBuilder dialog, int which) {
							if (which == 0) {
								result[0] = false;
								dialog.dismiss();
								style.setFontVectorMode(false);
								preview.setVectorMode(false);
								outlineSizeSlider.setProgress(0);
							} else {
								dialog.dismiss();
							}
						}
					});
					dialogBuilder.setOnDismissListener(new OptionDialogBuilder.OnDismissListener() {
						@Override
						public void onDismiss(OptionDialogBuilder dialog) {
							vectorModeCheck.setChecked(result[0]);
						}
					});
					dialogBuilder.show();
				}
			}
		});
		// The initial check state and preview both come from the style, so the click listener
		// above does not run here.
		vectorModeCheck.setChecked(style.isFontVectorMode());
		preview.setVectorMode(style.isFontVectorMode());

		row = addSubRow(colorSection, true);
		row.addView(vectorModeCheck, wrapContentParams);

		row = addSubRow(colorSection, true);

		fontStyleSelector = new ToggleButtonGroup(this.context);
		// Font style is a bit mask handled by the toggle group. Horizontal alignment shares the
		// same row, and vertical alignment gets the next row.
		fontStyleSelector.addButtonsTo(row);
		fontStyleSelector.setSelectedMask(style.getFontStyle());
		fontStyleSelector.setListener(new ToggleButtonGroup.SelectionListener() {
			@Override
			public void onSelectionChanged(int mask) {
				style.setFontStyle(mask);
				preview.setFontStyle(mask);
			}
		});
		preview.setFontStyle(style.getFontStyle());

		alignSelector = new SegmentedButtons(this.context);
		alignSelector.addTo(row);
		alignSelector.setSelectedValue(style.getAlign());
		alignSelector.setListener(new SegmentedButtons.OnSelectListener() {
			@Override
			public void onSelect(int align) {
				style.setAlign(align);
				preview.setTextAlign(align);
			}
		});
		preview.setTextAlign(style.getAlign());

		row = addSubRow(colorSection, true);
		verticalAlignSelector = new SegmentedButtons2(this.context);
		verticalAlignSelector.addToLayout(row);
		verticalAlignSelector.setSelectedValue(style.getVerticalAlign());
		verticalAlignSelector.setListener(new SegmentedButtons2.SelectionListener() {
			@Override
			public void select(int align) {
				style.setVerticalAlign(align);
				preview.setVerticalAlign(align);
			}
		});
		preview.setVerticalAlign(style.getVerticalAlign());

		warpCheck = ViewUtils.createCenteredWidget(this.context);
		warpCheck.setText(ResourceUtils.getString(context, 651));

		orientationCheck = ViewUtils.createCenteredWidget(this.context);
		orientationCheck.setText(ResourceUtils.getString(context, 111) + " ➔ " + ResourceUtils.getString(context, 109));

		// Orientation 0 means the warp box is off. With it on, the orientation box picks 2 when
		// checked and 1 when not, and the orientation box is enabled only while the warp box is
		// checked.
		warpCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (warpCheck.isChecked()) {
					style.setOrientation(orientationCheck.isChecked() ? 2 : 1);
					orientationCheck.setEnabled(true);
				} else {
					style.setOrientation(0);
					orientationCheck.setEnabled(false);
				}
			}
		});

		orientationCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				style.setOrientation(orientationCheck.isChecked() ? 2 : 1);
			}
		});

		// The initial states come from the style: the warp box from isVertical, the orientation
		// box from orientation == 2, and the orientation box is enabled to match the warp box.
		warpCheck.setChecked(style.isVertical());
		orientationCheck.setChecked(style.getOrientation() == 2);
		orientationCheck.setEnabled(warpCheck.isChecked());
		addCheckRow(colorSection, warpCheck, orientationCheck);

		LinearLayout effectSection = new LinearLayout(this.context);
		effectSection.setOrientation(1);
		effectPage.addView(effectSection);

		// Opens the property panel with key 10. The button's text is set by updateRotationText
		// from the three gradient angles, and the reset button beside it calls rotateColors.
		gradientAngleButton = ViewUtils.createAppCompatWidget(this.context);
		gradientAngleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showStylePopup(10, gradientAngleButton);
			}
		});
		AppCompatImageButton gradientResetButton = ViewUtils.createSpinner(this.context);
		gradientResetButton.setImageDrawable(ResourceUtils.getTintedDrawable(this.context, DrawableIds.ic_reset, state));
		gradientResetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rotateColors();
			}
		});
		addTabRow(effectSection, 150, gradientAngleButton, gradientResetButton);

		blurButton = ViewUtils.createAppCompatWidget(this.context);
		blurButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showStylePopup(16, blurButton);
			}
		});
		// The blur values and the label are seeded before the row is built. Later changes arrive
		// through panelListener key 16 or through resetBlur.
		preview.setTextBlur(style.getTextBlur());
		preview.setOutlineBlur(style.getOutlineBlur());
		preview.setBackgroundBlur(style.getBackgroundBlur());
		updateBlurText();
		AppCompatImageButton blurResetButton = ViewUtils.createSpinner(this.context);
		blurResetButton.setImageDrawable(ResourceUtils.getTintedDrawable(this.context, DrawableIds.ic_reset, state));
		blurResetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetBlur();
			}
		});
		addTabRow(effectSection, 635, blurButton, blurResetButton);

		shadowButton = ViewUtils.createAppCompatWidget(this.context);
		shadowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showStylePopup(18, shadowButton);
			}
		});
		preview.setShadowDistance(style.getShadowDistance());
		preview.setShadowAngle(style.getShadowAngle());
		preview.setShadowBlur(style.getShadowBlur());
		preview.setShadowColor(style.getShadowColor());
		updateShadowText();
		AppCompatImageButton shadowResetButton = ViewUtils.createSpinner(this.context);
		shadowResetButton.setImageDrawable(ResourceUtils.getTintedDrawable(this.context, DrawableIds.ic_reset, state));
		shadowResetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetShadow();
			}
		});
		addTabRow(effectSection, 636, shadowButton, shadowResetButton);

		innerShadowButton = ViewUtils.createAppCompatWidget(this.context);
		innerShadowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showStylePopup(19, innerShadowButton);
			}
		});
		preview.setInnerShadowDistance(style.getInnerShadowDistance());
		preview.setInnerShadowAngle(style.getInnerShadowAngle());
		preview.setInnerShadowBlur(style.getInnerShadowBlur());
		preview.setInnerShadowColor(style.getInnerShadowColor());
		updateInnerShadowText();
		AppCompatImageButton innerShadowResetButton = ViewUtils.createSpinner(this.context);
		innerShadowResetButton.setImageDrawable(ResourceUtils.getTintedDrawable(this.context, DrawableIds.ic_reset, state));
		innerShadowResetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetInnerShadow();
			}
		});
		addTabRow(effectSection, 637, innerShadowButton, innerShadowResetButton);

		blendModeButton = ViewUtils.createAppCompatWidget(this.context);
		blendModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The blend mode object shows its own picker, anchored to the button. The two null
				// arguments are passed as they are.
				style.getBlendMode().showPicker(context, blendModeButton, null, null);
			}
		});
		style.getBlendMode().updateLabel(blendModeButton);
		AppCompatImageButton blendResetButton = ViewUtils.createSpinner(this.context);
		blendResetButton.setImageDrawable(ResourceUtils.getTintedDrawable(this.context, DrawableIds.ic_reset, state));
		blendResetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Gives setByName an empty name and then relabels the button from the blend mode
				// object.
				style.getBlendMode().setByName("");
				style.getBlendMode().updateLabel(blendModeButton);
			}
		});
		addTabRow(effectSection, 334, blendModeButton, blendResetButton);

		warpButton = ViewUtils.createAppCompatWidget(this.context);
		warpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// readControls runs first so the path editor works on the current text, wrap
				// settings, angle and size rather than the values from when the panel opened. The
				// callback relabels the button by whether warp is now enabled.
				readControls();
				PathTextStyle.showEditor(context, style, new PathCallback() {
					@Override
					public void onPath(TextGraphicObject textItem, boolean modified) {
						warpButton.setText(ResourceUtils.getString(context, style.getWarp().isEnabled() ? 89 : 88));
					}
				});
			}
		});
		warpButton.setText(ResourceUtils.getString(this.context, style.getWarp().isEnabled() ? 89 : 88));
		AppCompatImageButton warpResetButton = ViewUtils.createSpinner(this.context);
		warpResetButton.setImageDrawable(ResourceUtils.getTintedDrawable(this.context, DrawableIds.ic_reset, state));
		warpResetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PathTextStyle.reset(style, new PathCallback() {
					@Override
					public void onPath(TextGraphicObject textItem, boolean modified) {
						warpButton.setText(ResourceUtils.getString(context, 89));
					}
				});
			}
		});
		addTabRow(effectSection, 638, warpButton, warpResetButton);

		// Captured once at construction. The perspective dialog uses it when an existing object's
		// size is not positive at the time the dialog opens.
		final float defaultSize = style.getTextSize();
		perspectiveButton = ViewUtils.createAppCompatWidget(this.context);
		perspectiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog gets a throwaway copy to draw while the real style is passed as the
				// target. A new object gets placeholder text when blank and a fixed 0,0,200,200
				// rect. An existing one keeps its geometry, gets the captured size if its size is
				// not positive, then has onDragEnd called. The copy is released when the
				// shape-changed callback fires.
				readControls();
				TextGraphicObject temp = new TextGraphicObject(context);
				temp.copyFrom(style);
				if (isNewObject) {
					if (temp.getText().trim().isEmpty()) {
						temp.setTextContent(ResourceUtils.getString(context, 177), null, -1, false);
					}
					temp.setRect(0, 0, 200, 200);
				} else {
					if (temp.getTextSize() <= 0.0F) {
						temp.setTextSize(defaultSize);
					}
					temp.onDragEnd();
				}
				PerspectiveEditor.showPerspectiveDialog(context, temp, style, host.getStyleProvider(), new ShapeListener() {
					@Override
					public void onShapeChanged(SelectableItem item) {
						perspectiveButton.setText(ResourceUtils.getString(context, style.getPerspective().isEnabled() ? 89 : 88));
						temp.release();
					}
				});
			}
		});
		perspectiveButton.setText(ResourceUtils.getString(this.context, style.getPerspective().isEnabled() ? 89 : 88));
		AppCompatImageButton perspectiveResetButton = ViewUtils.createSpinner(this.context);
		perspectiveResetButton.setImageDrawable(ResourceUtils.getTintedDrawable(this.context, DrawableIds.ic_reset, state));
		perspectiveResetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				style.getPerspective().reset();
				perspectiveButton.setText(ResourceUtils.getString(context, 89));
			}
		});
		addTabRow(effectSection, 139, perspectiveButton, perspectiveResetButton);

		LinearLayout advancedSection = new LinearLayout(this.context);
		advancedSection.setOrientation(1);
		advancedPage.addView(advancedSection);

		angleField = ViewUtils.createEditText(this.context);
		angleField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		ViewUtils.setImeAction(angleField, EditorInfo.IME_ACTION_NEXT);
		// The angle accepts decimals. The size field is integer-only and shows the truncated size,
		// so 24.6 appears as 24. readControls and collectSettings compare truncated values so a
		// fractional size survives unless the user types a different integer.
		angleField.setText("" + style.getAngle());
		ViewUtils.moveCursorToEndDeferred(angleField);
		addLabeledRow(advancedSection, 135, angleField);

		sizeField = ViewUtils.createEditText(this.context);
		sizeField.setInputType(InputType.TYPE_CLASS_NUMBER);
		ViewUtils.setImeAction(sizeField, EditorInfo.IME_ACTION_DONE);
		sizeField.setText(((int) style.getTextSize()) + "");
		ViewUtils.moveCursorToEndDeferred(sizeField);
		addLabeledRow(advancedSection, 652, sizeField);

		initialPositionButton = ViewUtils.createAppCompatWidget(this.context);
		initialPositionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The initial-position object shows its own picker and is handed the button and
				// title. The button label is set from getCurrentLabel when the panel is built and
				// again in applyHistoryEntry.
				style.getInitialPosition().showPicker(context, ResourceUtils.getString(context, 664), initialPositionButton);
			}
		});
		initialPositionButton.setText(style.getInitialPosition().getCurrentLabel(this.context));
		addLabeledRow(advancedSection, 664, initialPositionButton);

		keepAspectCheck = ViewUtils.createCenteredWidget(this.context);
		keepAspectCheck.setText(ResourceUtils.getString(this.context, 170));
		// The box is stored with setCentered and read back with isDragging. collectSettings and
		// applyHistoryEntry use the same pair under the key KeepAspectRatio.
		keepAspectCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				style.setCentered(keepAspectCheck.isChecked());
			}
		});
		keepAspectCheck.setChecked(style.isDragging());
		addSubRow(advancedSection, true).addView(keepAspectCheck, weightedWrapParams);

		View dividerView = new DividerView(this.context);
		int verticalPad = ResourceUtils.dpToPx(this.context, 3);
		dividerView.setPadding(0, verticalPad, 0, verticalPad);
		rootLayout.addView(dividerView, fullWidthParams);

		LinearLayout presetActions = new LinearLayout(this.context);
		presetActions.setOrientation(0);
		presetActions.setGravity(16);
		rootLayout.addView(presetActions, fullWidthParams);

		// Three preset actions. The first applies a stored preset through applyPreset, the second
		// saves the current look as a new preset, and the third overwrites a chosen preset with
		// the current look.
		AppCompatImageButton buttonSave = ViewUtils.createSpinner(this.context);
		buttonSave.setImageDrawable(ResourceUtils.getTintedDrawable(this.context, DrawableIds.ic_load, state));
		buttonSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyPreset();
			}
		});
		presetActions.addView(buttonSave, weightParams);

		AppCompatImageButton buttonView = ViewUtils.createSpinner(this.context);
		buttonView.setImageDrawable(ResourceUtils.getTintedDrawable(this.context, DrawableIds.ic_plus, state));
		buttonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAsPreset();
			}
		});
		presetActions.addView(buttonView, weightParams);

		AppCompatImageButton buttonOverwrite = ViewUtils.createSpinner(this.context);
		buttonOverwrite.setImageDrawable(ResourceUtils.getTintedDrawable(this.context, DrawableIds.ic_save, state));
		buttonOverwrite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				overwritePreset();
			}
		});
		presetActions.addView(buttonOverwrite, weightParams);

		// Loads the style's three fills into the pickers. onCancel then sets the preview height
		// for the current screen.
		refreshColorPickers();
		onCancel();
	}

	/**
	 * Puts a label at the 100dp swatch width on the left, and the action button and reset button
	 * in a nested row filling the rest. showStylePopup relies on this nesting: the button's parent
	 * is the nested row and its grandparent is the whole row used as the popup anchor.
	 */
	private void addTabRow(LinearLayout parent, int labelResId, Button button, ImageButton imageButton) {
		LinearLayout row = addSubRow(parent, true);
		TextView label = ViewUtils.createStartAlignedTextView(context);
		label.setText(ResourceUtils.getString(context, labelResId));
		row.addView(label, swatchParams);

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setGravity(Gravity.CENTER_VERTICAL);
		row.addView(buttons, zeroWidthParams);
		buttons.addView(button, fillHeightParams);
		buttons.addView(imageButton, wrapContentParams);
	}

	/**
	 * The label and the control split the row width evenly, and the control gets an 8dp start
	 * margin.
	 */
	private void addLabeledRow(LinearLayout parent, int labelResId, View control) {
		LinearLayout row = addSubRow(parent, true);
		TextView label = ViewUtils.createStartAlignedTextView(context);
		label.setText(ResourceUtils.getString(context, labelResId));
		row.addView(label, zeroWidthParams);
		row.addView(control, zeroWidthMarginParams);
	}

	/**
	 * Two equal-width cells, each holding one check box at its own wrapped size and centered
	 * vertically.
	 */
	private void addCheckRow(LinearLayout parent, CheckBox first, CheckBox second) {
		LinearLayout row = addSubRow(parent, true);

		LinearLayout leftCell = new LinearLayout(context);
		leftCell.setOrientation(LinearLayout.HORIZONTAL);
		leftCell.setGravity(Gravity.CENTER_VERTICAL);
		row.addView(leftCell, zeroWidthParams);
		leftCell.addView(first, fixedWrapParams);

		LinearLayout rightCell = new LinearLayout(context);
		rightCell.setOrientation(LinearLayout.HORIZONTAL);
		rightCell.setGravity(Gravity.CENTER_VERTICAL);
		row.addView(rightCell, zeroWidthParams);
		rightCell.addView(second, fixedWrapParams);
	}

	/**
	 * The flag adds 6dp of top padding and nothing else; no divider is drawn. Rows are horizontal,
	 * full width and vertically centered.
	 */
	private LinearLayout addSubRow(LinearLayout parent, boolean hasDivider) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		if (hasDivider) {
			row.setPadding(0, padding, 0, 0);
		}
		parent.addView(row, fullWidthParams);
		return row;
	}

	/**
	 * Builds the string map used for presets and history. Angle and size come from the fields
	 * rather than the style, so edits not yet applied by readControls are still captured. With
	 * includeText false the Text key is left out entirely. With includeSize false Size is written
	 * as "0", and overwritePreset and the list swatch treat Size > 0 as meaning a size was saved.
	 * TreeMap keeps the keys in sorted order.
	 */
	private TreeMap collectSettings(boolean includeText, boolean includeSize) {
		float angle = ViewUtils.getFloatOrDefault(angleField, 0.0F);
		float sizeValue = style.getTextSize();
		
		int enteredSize = ViewUtils.getIntOrDefault(sizeField, 0);
		// Example: a style size of 24.6 with the field showing 24 keeps 24.6, while a field of 30
		// gives 30.
		if (enteredSize != (int) sizeValue) {
			sizeValue = enteredSize;
		}
		
		TreeMap settings = new TreeMap();
		if (includeText) {
			settings.put("Text", textBox.getText().toString());
		}

		settings.put("Font", style.getFont().getStorageKey());
		settings.put("FontSource", style.getFontSource());
		settings.put("FontVectorMode", style.isFontVectorMode() ? "1" : "0");
		settings.put("FontStyle", "" + style.getFontStyle());
		
		if (includeSize) {
			settings.put("Size", "" + sizeValue);
		} else {
			settings.put("Size", "" + 0);
		}
		
		settings.put("Color", style.getFillColor().serialize());
		settings.put("OutlineColor", style.getOutlineColor().serialize());
		settings.put("BackgroundColor", style.getBackgroundColor().serialize());
		settings.put("OutlineSize", "" + style.getOutlineSize());
		settings.put("OutlineCap", "" + style.getOutlineCap());
		settings.put("Align", "" + style.getAlign());
		settings.put("VerticalAlign", "" + style.getVerticalAlign());
		settings.put("Orientation", "" + style.getOrientation());
		settings.put("LetterSpacing", "" + style.getLetterSpacing());
		settings.put("LineHeight", "" + style.getLineHeight());
		settings.put("PaddingX", "" + style.getPaddingX());
		settings.put("PaddingY", "" + style.getPaddingY());
		settings.put("BackgroundRound", "" + style.getBackgroundRound());
		settings.put("BackgroundRoundCorners", "" + style.getBackgroundRoundCorners());
		settings.put("Alpha", "" + style.getAlpha());
		settings.put("KeepAspectRatio", style.isDragging() ? "1" : "0");
		settings.put("TextBlur", "" + style.getTextBlur());
		settings.put("OutlineBlur", "" + style.getOutlineBlur());
		settings.put("BackgroundBlur", "" + style.getBackgroundBlur());
		settings.put("ShadowDistance", "" + style.getShadowDistance());
		settings.put("ShadowAngle", "" + style.getShadowAngle());
		settings.put("ShadowBlur", "" + style.getShadowBlur());
		settings.put("ShadowColor", "" + style.getShadowColor());
		settings.put("InnerShadowDistance", "" + style.getInnerShadowDistance());
		settings.put("InnerShadowAngle", "" + style.getInnerShadowAngle());
		settings.put("InnerShadowBlur", "" + style.getInnerShadowBlur());
		settings.put("InnerShadowColor", "" + style.getInnerShadowColor());
		settings.put("BlendMode", "" + style.getBlendMode().toStorageString());
		settings.put("Warp", style.getWarp().serialize());
		settings.put("Perspective", style.getPerspective().toStorageString());
		settings.put("Angle", "" + angle);
		settings.put("InitialPosition", style.getInitialPosition().toPrefString());
		return settings;
	}

	/**
	 * Pushes one stored record into the style, the matching control and the preview, key by key.
	 * Most missing keys fall back to the current style value. Some fall back to fixed values
	 * instead (OutlineCap 1, VerticalAlign 1, Orientation 0, BackgroundBlur 0, empty Warp and
	 * Perspective), so applying an older record resets those. The color pickers are refreshed
	 * last, after the fills and any gradient angles are loaded.
	 */
	private void applyHistoryEntry(AppDatabase.PresetRecord entry) {
		// Text is replaced only when the record stores it. Otherwise the text box keeps what the
		// user typed.
		if (entry.containsKey("Text")) {
			setEditedText(entry.getString("Text", ""));
		}
		
		setFont(FontInfo.findByKey(entry.getString("Font", style.getFont().getStorageKey())), entry.getString("FontSource", style.getFontSource()));

		// Records without FontVectorMode infer it from whether OutlineSize is positive.
		// bindPreview applies the same rule for the list previews.
		if (entry.containsKey("FontVectorMode")) {
			style.setFontVectorMode(entry.getBoolean("FontVectorMode", true));
		}else {
			int outlineHistorySize = entry.getInt("OutlineSize", style.getOutlineSize());
			style.setFontVectorMode(outlineHistorySize > 0);
		}
		vectorModeCheck.setChecked(style.isFontVectorMode());
		preview.setVectorMode(style.isFontVectorMode());

		int fontStyleValue = entry.getInt("FontStyle", style.getFontStyle());
		style.setFontStyle(fontStyleValue);
		fontStyleSelector.setSelectedMask(fontStyleValue);
		preview.setFontStyle(fontStyleValue);
		
		float sizeValue = entry.getFloat("Size", style.getTextSize());
		style.setTextSize(sizeValue);
		sizeField.setText(((int) sizeValue) + "");
		
		// Each fill is loaded from its current key along with two extra keys per fill (Top and
		// Bottom variants) that older records may carry. The last two arguments are the fallback
		// colors passed to load.
		style.getFillColor().load(entry.getString("Color", ""), entry.getString("TopColor", ""), entry.getString("BottomColor", ""), 0xFFFFFFFF, 0xFFFFFFFF);
		style.getOutlineColor().load(entry.getString("OutlineColor", ""), entry.getString("OutlineTopColor", ""), entry.getString("OutlineBottomColor", ""), 0xFF000000, 0xFF000000);
		style.getBackgroundColor().load(entry.getString("BackgroundColor", ""), entry.getString("BackgroundTopColor", ""), entry.getString("BackgroundBottomColor", ""), 0x00FFFFFF, 0x00FFFFFF);
		
		int outlineSize = entry.getInt("OutlineSize", style.getOutlineSize());
		style.setOutlineSize(outlineSize);
		outlineSizeSlider.setProgress(outlineSize);
		
		int strokeStyle = entry.getInt("OutlineCap", 1);
		style.setOutlineCap(strokeStyle);
		preview.setOutlineCap(strokeStyle);
		if (strokeStyleView != null) {
			strokeStyleView.setStrokeStyle(strokeStyle);
		}
		
		int horizontalAlign = entry.getInt("Align", style.getAlign());
		style.setAlign(horizontalAlign);
		alignSelector.setSelectedValue(horizontalAlign);
		preview.setTextAlign(horizontalAlign);
		
		int verticalAlign = entry.getInt("VerticalAlign", 1);
		style.setVerticalAlign(verticalAlign);
		verticalAlignSelector.setSelectedValue(verticalAlign);
		preview.setVerticalAlign(verticalAlign);
		
		// Sets the check boxes from the stored orientation the same way the constructor does: the
		// warp box from isVertical and the orientation box from orientation == 2.
		int orientationMode = entry.getInt("Orientation", 0);
		style.setOrientation(orientationMode);
		warpCheck.setChecked(style.isVertical());
		orientationCheck.setChecked(style.getOrientation() == 2);
		
		int letterSpacing = entry.getInt("LetterSpacing", style.getLetterSpacing());
		style.setLetterSpacing(letterSpacing);
		letterSpacingSlider.setProgress(letterSpacing);
		
		int lineHeight = entry.getInt("LineHeight", style.getLineHeight());
		style.setLineHeight(lineHeight);
		lineHeightSlider.setProgress(lineHeight);
		
		// older presets store a single "Padding" value for both axes
		int legacyPadding;
		int paddingX;
		if (entry.containsKey("PaddingX")) {
			legacyPadding = entry.getInt("PaddingX", style.getPaddingX());
		} else {
			legacyPadding = entry.getInt("Padding", style.getPaddingX());
		}
		paddingX = Math.min(Math.max(0, legacyPadding), 100);

		style.setPaddingX(paddingX);
		paddingXSlider.setProgress(paddingX);
		
		int paddingY;
		if (entry.containsKey("PaddingY")) {
			legacyPadding = entry.getInt("PaddingY", style.getPaddingY());
		} else {
			legacyPadding = entry.getInt("Padding", style.getPaddingY());
		}
		paddingY = Math.min(Math.max(0, legacyPadding), 100);
		
		style.setPaddingY(paddingY);
		paddingYSlider.setProgress(paddingY);
		
		int round = entry.getInt("BackgroundRound", style.getBackgroundRound());
		style.setBackgroundRound(round);
		
		int cornersMode = entry.getInt("BackgroundRoundCorners", style.getBackgroundRoundCorners());
		style.setBackgroundRoundCorners(cornersMode);

		int alpha = entry.getInt("Alpha", style.getAlpha());
		style.setAlpha(alpha);
		alphaSlider.setProgress(alpha);
		
		boolean keepAspectRatio = entry.getBoolean("KeepAspectRatio", style.isDragging());
		style.setCentered(keepAspectRatio);
		keepAspectCheck.setChecked(keepAspectRatio);
		
		// Gradient angles are applied only when the GradientAngle key is present. When it is, a
		// missing OutlineGradientAngle falls back to the fill's angle rather than the outline's
		// own.
		if (entry.containsKey("GradientAngle")) {
			int gradientAngle = entry.getInt("GradientAngle", style.getFillColor().getAngle());
			style.getFillColor().setAngle(gradientAngle);
			
			int outlineGradientAngle = entry.getInt("OutlineGradientAngle", style.getFillColor().getAngle());
			style.getOutlineColor().setAngle(outlineGradientAngle);
			
			int backgroundGradientAngle = entry.getInt("BackgroundGradientAngle", style.getBackgroundColor().getAngle());
			style.getBackgroundColor().setAngle(backgroundGradientAngle);
		}
		
		int textBlur = entry.getInt("TextBlur", style.getTextBlur());
		style.setTextBlur(textBlur);
		preview.setTextBlur(textBlur);
		
		int outlineBlur = entry.getInt("OutlineBlur", style.getOutlineBlur());
		style.setOutlineBlur(outlineBlur);
		preview.setOutlineBlur(outlineBlur);
		
		int backgroundBlur = entry.getInt("BackgroundBlur", 0);
		style.setBackgroundBlur(backgroundBlur);
		preview.setBackgroundBlur(backgroundBlur);
		updateBlurText();
		
		int shadowDistance = entry.getInt("ShadowDistance", style.getShadowDistance());
		style.setShadowDistance(shadowDistance);
		preview.setShadowDistance(shadowDistance);
		
		int shadowAngle = entry.getInt("ShadowAngle", style.getShadowAngle());
		style.setShadowAngle(shadowAngle);
		preview.setShadowAngle(shadowAngle);
		
		int shadowBlur = entry.getInt("ShadowBlur", style.getShadowBlur());
		style.setShadowBlur(shadowBlur);
		preview.setShadowBlur(shadowBlur);
		
		int shadowColor = entry.getInt("ShadowColor", style.getShadowColor());
		style.setShadowColor(shadowColor);
		preview.setShadowColor(shadowColor);
		updateShadowText();
		
		int innerShadowDistance = entry.getInt("InnerShadowDistance", style.getInnerShadowDistance());
		style.setInnerShadowDistance(innerShadowDistance);
		preview.setInnerShadowDistance(innerShadowDistance);
		
		int innerShadowAngle = entry.getInt("InnerShadowAngle", style.getInnerShadowAngle());
		style.setInnerShadowAngle(innerShadowAngle);
		preview.setInnerShadowAngle(innerShadowAngle);
		
		int innerShadowBlur = entry.getInt("InnerShadowBlur", style.getInnerShadowBlur());
		style.setInnerShadowBlur(innerShadowBlur);
		preview.setInnerShadowBlur(innerShadowBlur);
		
		int innerShadowColor = entry.getInt("InnerShadowColor", style.getInnerShadowColor());
		style.setInnerShadowColor(innerShadowColor);
		preview.setInnerShadowColor(innerShadowColor);
		updateInnerShadowText();
		
		String blendMode = entry.getString("BlendMode", style.getBlendMode().toStorageString());
		style.getBlendMode().setFromString(blendMode);
		style.getBlendMode().updateLabel(blendModeButton);
		
		String warp = entry.getString("Warp", "");
		style.getWarp().deserialize(warp);
		warpButton.setText(ResourceUtils.getString(context, style.getWarp().isEnabled() ? 89 : 88));
		
		String perspective = entry.getString("Perspective", "");
		style.getPerspective().setFromString(perspective);
		perspectiveButton.setText(ResourceUtils.getString(context, style.getPerspective().isEnabled() ? 89 : 88));
		
		float angle = entry.getFloat("Angle", style.getAngle());
		style.setAngle(angle);
		angleField.setText("" + angle);
		
		String initialPosition = entry.getString("InitialPosition", style.getInitialPosition().toPrefString());
		style.getInitialPosition().parseFrom(initialPosition);
		initialPositionButton.setText(style.getInitialPosition().getCurrentLabel(context));
		refreshColorPickers();
	}

	/**
	 * Replaces the whole text and moves the cursor to the end. The text watcher also updates the
	 * preview, so the explicit preview call repeats that work with the same map.
	 */
	public void setEditedText(String value) {
		textBox.setText(value);
		ViewUtils.moveCursorToEnd(textBox);
		preview.setText(value, historyMap);
	}

	/**
	 * Keeps the style, the preview and fontButton in step. fontButton is drawn in the font's own
	 * typeface with its label.
	 */
	public void setFont(FontInfo font, String source) {
		style.setFont(font);
		style.setFontSource(source);
		preview.setFont(font);
		fontButton.setTypeface(font.getTypeface(context));
		fontButton.setText(font.getLabelText(context));
	}

	/**
	 * The key selects which property panel PanelFactory builds. Its changes come back through
	 * panelListener with the same key. The popup's width is derived from the anchor row's width.
	 */
	private void showStylePopup(int key, View source) {
		// anchor the popup to the whole row when the button sits inside one
		View target = (View) source.getParent();
		if (target != null) {
			target = (View) target.getParent();
		}
		target = target != null ? target : source;

		QuickActionPopup popup = new QuickActionPopup(context);
		PanelFactory.PanelController panelController = new PanelFactory.PanelController(popup);
		int width = popup.getAvailableWidth(target.getWidth());
		PanelFactory.buildPropertyPanel(context, panelController, width, false, style, 0.0F, key, panelListener, host.isPickerEnabled());
		popup.show(target);
	}

	/**
	 * Sets all three gradient angles to 180. updateRotationText offsets by 180, so this shows as
	 * 0° when the label is next rewritten.
	 */
	private void rotateColors() {
		style.getFillColor().setAngle(180);
		style.getOutlineColor().setAngle(180);
		style.getBackgroundColor().setAngle(180);
		refreshColorPickers();
	}

	private void refreshColorPickers() {
		textColorPicker.setColor(style.getFillColor());
		outlineColorPicker.setColor(style.getOutlineColor());
		backgroundColorPicker.setColor(style.getBackgroundColor());
	}

	/**
	 * Each angle is shown offset by 180 and wrapped into 0 to 359. For example, fill 0, outline
	 * 270 and background 180 give "180° / 90° / 0°".
	 */
	private void updateRotationText() {
		gradientAngleButton.setText(((style.getFillColor().getAngle() + 180) % 360) + "° / " + ((style.getOutlineColor().getAngle() + 180) % 360) + "° / " + ((style.getBackgroundColor().getAngle() + 180) % 360) + "°");
	}

	/**
	 * Zeroes all three blur values in both the style and the preview, then rewrites the label.
	 */
	private void resetBlur() {
		style.setTextBlur(0);
		style.setOutlineBlur(0);
		style.setBackgroundBlur(0);
		preview.setTextBlur(0);
		preview.setOutlineBlur(0);
		preview.setBackgroundBlur(0);
		updateBlurText();
	}

	private void updateBlurText() {
		blurButton.setText(style.getTextBlur() + " / " + style.getOutlineBlur() + " / " + style.getBackgroundBlur());
	}

	/**
	 * Zeroes the shadow distance and blur. The angle and color are kept, so the label still shows
	 * them.
	 */
	private void resetShadow() {
		style.setShadowDistance(0);
		style.setShadowBlur(0);
		preview.setShadowDistance(0);
		preview.setShadowBlur(0);
		updateShadowText();
	}

	private void updateShadowText() {
		// Example: distance 4, angle 45, blur 2 and color 0x80000000 give "(4, 45°) / 2 /
		// #80000000". Locale.US keeps the hex digits in ASCII.
		shadowButton.setText("(" + style.getShadowDistance() + ", " + style.getShadowAngle() + "°) / " + style.getShadowBlur() + " / " + String.format(Locale.US, "#%08X", Integer.valueOf(style.getShadowColor())));
	}

	private void resetInnerShadow() {
		style.setInnerShadowDistance(0);
		style.setInnerShadowBlur(0);
		preview.setInnerShadowDistance(0);
		preview.setInnerShadowBlur(0);
		updateInnerShadowText();
	}

	private void updateInnerShadowText() {
		innerShadowButton.setText("(" + style.getInnerShadowDistance() + ", " + style.getInnerShadowAngle() + "°) / " + style.getInnerShadowBlur() + " / " + String.format(Locale.US, "#%08X", Integer.valueOf(style.getInnerShadowColor())));
	}

	/**
	 * Saved presets are capped at 50 under "Object.Text", and the cap is checked before the dialog
	 * opens. An empty name shows an error and keeps the dialog open because the handler returns
	 * before dismiss. A record whose serialized data equals an existing preset's is refused with a
	 * message naming that preset, and the dialog also stays open.
	 */
	private void saveAsPreset() {
		List historyEntries = AppDatabase.getInstance().getPresets("Object.Text");
		if (historyEntries.size() >= 50) {
			Template tpl = new Template(ResourceUtils.getString(context, 693));
			tpl.putValue("max", "50");
			ErrorReporter.showErrorText(context, tpl.render());
			return;
		}

		final NameInputView nameInput = new NameInputView(this.context);
		LinearLayout inputBody = new LinearLayout(context);
		inputBody.setOrientation(1);
		inputBody.setPadding(0, ResourceUtils.dpToPx(context, 8), 0, 0);
		nameInput.addView(inputBody);
		
		TextView messageLabel = ViewUtils.createStartAlignedTextView(context);
		messageLabel.setText(ResourceUtils.getString(context, 690));
		inputBody.addView(messageLabel);
		
		CheckBox includeText = ViewUtils.createCenteredWidget(context);
		includeText.setText(ResourceUtils.getString(context, 617));
		inputBody.addView(includeText);
		
		CheckBox includeSize = ViewUtils.createCenteredWidget(context);
		includeSize.setText(ResourceUtils.getString(context, 652));
		inputBody.addView(includeSize);
		
		OptionDialogBuilder saveDialog = new OptionDialogBuilder(context);
		saveDialog.addButton(1, ResourceUtils.getString(context, 51));
		saveDialog.addButton(0, ResourceUtils.getString(context, 72));
		saveDialog.setOnItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onItemClick(OptionDialogBuilder dialog, int which) {
				// Button 0 saves and button 1 just closes. The settings are collected at click
				// time, so they reflect the panel as it is then, with the two check boxes choosing
				// whether text and size are included.
				if (which == 0) {
					String nameValue = nameInput.getResultName();
					if (nameValue.length() <= 0) {
						nameInput.setError(ResourceUtils.getString(context, 691));
						return;
					} else {
						
						AppDatabase.PresetRecord newEntry = new AppDatabase.PresetRecord();
						newEntry.setParams(collectSettings(includeText.isChecked(), includeSize.isChecked()));
						
						String serialized = newEntry.getData();
						for (AppDatabase.PresetRecord item : (List<AppDatabase.PresetRecord>) historyEntries) {
							if (serialized.equals(item.getData())) {
								Template duplicateTpl = new Template(ResourceUtils.getString(context, 692));
								duplicateTpl.putValue("name", item.name);
								String duplicateMessage = duplicateTpl.render();
								ErrorReporter.showErrorText(context, duplicateMessage);
								return;
							}
						}
						
						newEntry.name = nameValue;
						AppDatabase.getInstance().insertPreset("Object.Text", newEntry);
					}
				}
				dialog.dismiss();
			}
		});
		saveDialog.setCustomView(nameInput);
		saveDialog.show();
	}

	/**
	 * Lists the stored presets for picking; a tap applies that preset through applyHistoryEntry
	 * and closes the list. With no presets an error is shown instead. The list's selection toggle
	 * switches the adapter into delete mode, and deleting removes entries from this same list
	 * object.
	 */
	private void applyPreset() {
		List<AppDatabase.PresetRecord> historyEntries = AppDatabase.getInstance().getPresets("Object.Text");
		if (historyEntries.size() <= 0) {
			ErrorReporter.showError(context, 694);
			return;
		}
		
		final OptionDialogBuilder picker = new OptionDialogBuilder(context);
		picker.setTitle(ResourceUtils.getString(context, 686));
		picker.addButton(1, ResourceUtils.getString(context, 51));
		picker.setOnItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onItemClick(OptionDialogBuilder dialog, int which) {
				dialog.dismiss();
			}
		});
		
		final HistoryAdapter adapter = new HistoryAdapter(historyEntries);
		adapter.setItemListener(new HistoryAdapter.HistoryItemListener() {
			@Override
			public void onItemSelected(AppDatabase.PresetRecord selected) {
				applyHistoryEntry(selected);
				picker.dismiss();
			}
		});
		
		BackupPickerView pickerView = new BackupPickerView(context);
		// The add button is turned off because new presets are created with the other button.
		pickerView.setAddButtonEnabled(false);
		RecyclerView recyclerView = pickerView.getRecyclerView();
		recyclerView.setBackground(PatternFillDrawable.create(context, 0));
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		recyclerView.setAdapter(adapter);
		
		pickerView.setOnEventListener(new BackupPickerView.OnControlEventListener() {
			@Override
			public void onSelectionToggled(boolean selectionMode) {
				adapter.setEditMode(selectionMode);
			}

			@Override
			public void onRemoveClicked() {
			}
		});
		
		picker.setCustomView(pickerView);
		picker.setSizePercent(420, 0);
		picker.show();
	}

	/**
	 * Lets the user pick a preset to replace with the current look. The new data keeps the same
	 * parts the old preset had: Text if it stored text, and a real size if its Size was positive.
	 * The selected record then gets the new data through setFrom and is written back with
	 * updatePreset.
	 */
	private void overwritePreset() {
		List<AppDatabase.PresetRecord> historyEntries = AppDatabase.getInstance().getPresets("Object.Text");
		if (historyEntries.size() <= 0) {
			ErrorReporter.showError(context, 694);
			return;
		}
		
		final OptionDialogBuilder picker = new OptionDialogBuilder(context);
		picker.setTitle(ResourceUtils.getString(context, 687));
		picker.addButton(1, ResourceUtils.getString(context, 51));
		picker.setOnItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onItemClick(OptionDialogBuilder dialog, int which) {
				dialog.dismiss();
			}
		});
		
		final HistoryAdapter adapter = new HistoryAdapter(historyEntries);
		adapter.setItemListener(new HistoryAdapter.HistoryItemListener() {
			@Override
			public void onItemSelected(AppDatabase.PresetRecord selected) {
				picker.dismiss();
				boolean includeText =  selected.containsKey("Text");
				boolean includeSize = selected.getFloat("Size", 0.0F) > 0.0F;
				
				AppDatabase.PresetRecord updatedPreset = new AppDatabase.PresetRecord();
				updatedPreset.setParams(collectSettings(includeText, includeSize));
				selected.setFrom(updatedPreset);
				
				AppDatabase.getInstance().updatePreset(selected);
			}
		});
		
		BackupPickerView pickerView = new BackupPickerView(context);
		// The control layout is turned off, so this list has no selection toggle and no delete
		// mode.
		pickerView.setControlLayoutEnabled(false);
		RecyclerView recyclerView = pickerView.getRecyclerView();
		recyclerView.setBackground(PatternFillDrawable.create(context, 0));
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		recyclerView.setAdapter(adapter);
		
		picker.setCustomView(pickerView);
		picker.setSizePercent(420, 0);
		picker.show();
	}

	/**
	 * Edits wrap on/off, length and word breaking. wrapButton's selected state is the on/off flag,
	 * and readControls applies the values later. With persist set, the result is also stored as
	 * the default for new text under the host prefix.
	 */
	private void showWrapDialog(final boolean persist) {
		OptionDialogBuilder dialog = new OptionDialogBuilder(this.context);
		LinearLayout wrapPanel = new LinearLayout(this.context);
		wrapPanel.setMinimumWidth(ResourceUtils.dpToPx(context, 260));
		wrapPanel.setOrientation(1);
		
		LinearLayout wrapOptions = new LinearLayout(this.context);
		wrapOptions.setOrientation(0);
		wrapOptions.setGravity(16);
		wrapOptions.setPadding(0, 0, 0, ResourceUtils.dpToPx(context, 8));
		wrapPanel.addView(wrapOptions);
		
		final CheckBox wrapCheck = ViewUtils.createCenteredWidget(this.context);
		wrapCheck.setText(ResourceUtils.getString(context, 647));
		wrapCheck.setChecked(wrapButton.isSelected());
		wrapOptions.addView(wrapCheck, new LinearLayout.LayoutParams(-2, -2, 1.0F));
		
		final EditText lengthField = ViewUtils.createEditText(this.context);
		lengthField.setInputType(InputType.TYPE_CLASS_NUMBER);
		ViewUtils.setImeAction(lengthField, EditorInfo.IME_ACTION_DONE);
		lengthField.setMinimumWidth(ResourceUtils.dpToPx(context, 100));
		lengthField.setText(wrapLength + "");
		ViewUtils.moveCursorToEndDeferred(lengthField);
		
		LinearLayout.LayoutParams lengthParams = new LinearLayout.LayoutParams(-2, -2);
		lengthParams.setMarginStart(ResourceUtils.dpToPx(context, 8));
		wrapOptions.addView(lengthField, lengthParams);
		
		final CheckBox breakCheck = ViewUtils.createCenteredWidget(this.context);
		breakCheck.setText(ResourceUtils.getString(context, 648));
		breakCheck.setChecked(wrapBreakWord);
		wrapPanel.addView(breakCheck);
		
		dialog.addButton(1, ResourceUtils.getString(context, 51));
		dialog.addButton(0, ResourceUtils.getString(context, 53));
		dialog.setOnItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onItemClick(OptionDialogBuilder optionDialog, int which) {
				optionDialog.dismiss();
				if (which == 0) {
					// Negative or unreadable input ends up as 0 or more. For example, "-3" gives
					// 0, which leaves wrapButton unselected even if the wrap box is checked.
					wrapLength = Math.max(ViewUtils.getIntOrDefault(lengthField, 0), 0);
					wrapBreakWord = breakCheck.isChecked();
					
					wrapButton.setSelected(wrapLength > 0 && wrapCheck.isChecked());
					if (persist) {
						AppDatabase.getInstance().putBoolean(host.getKeyPrefix() + ".AddText.WrapText", wrapButton.isSelected());
						AppDatabase.getInstance().putInt(host.getKeyPrefix() + ".AddText.WrapTextLength", wrapLength);
						AppDatabase.getInstance().putBoolean(host.getKeyPrefix() + ".AddText.WrapTextBreakWord", wrapBreakWord);
					}
				}
			}
		});
		
		dialog.setCustomView(wrapPanel);
		dialog.show();
	}

	/**
	 * The sub-picker currently open from this panel, set by panelListener.onSelected and cleared
	 * by onClosed.
	 */
	private PickerDialog dialog;

	/**
	 * Hooks called around sub-picker open and close; empty in this class.
	 */
	public void onPickerOpen() {
	}

	public void onPickerClose() {
	}

	@Override
	public void dismiss() {
		PickerDialog pickerDialog = this.dialog;
		if (pickerDialog != null) {
			pickerDialog.dismiss();
			this.dialog = null;
		}
	}

	/**
	 * Applies the first record stored under the host prefix plus ".TextBoxHistory", if any.
	 * Entries from savedSettings are written into that record first and override its values; this
	 * changes the in-memory record only. Whatever the record said, vector mode is then forced on
	 * in the style, the check box and the preview.
	 */
	public void loadHistory(Map savedSettings) {
		String keyName = host.getKeyPrefix() + ".TextBoxHistory";
		List historyEntries = AppDatabase.getInstance().getPresets(keyName);
		AppDatabase.PresetRecord preset;
		
		if (historyEntries.size() > 0) {
			preset = (AppDatabase.PresetRecord) historyEntries.get(0);
			if (savedSettings != null) {
				for (Map.Entry entry : (Set<Map.Entry>) savedSettings.entrySet()) {
					preset.putString((String) entry.getKey(), (String) entry.getValue());
				}
			}
			applyHistoryEntry(preset);
		}
		
		style.setFontVectorMode(true);
		vectorModeCheck.setChecked(true);
		preview.setVectorMode(true);
	}

	/**
	 * Stores the current look as the history record without text or size. Angle, orientation,
	 * background rounding, blend mode, warp and perspective are then overwritten with fixed values
	 * so the history carries styling alone. A first record already named HISTORY is updated;
	 * otherwise the record is named HISTORY and inserted.
	 */
	public void saveHistory() {
		String keyName = host.getKeyPrefix() + ".TextBoxHistory";
		List historyEntries = AppDatabase.getInstance().getPresets(keyName);
		AppDatabase.PresetRecord preset;
		
		if (historyEntries.size() > 0) {
			preset = (AppDatabase.PresetRecord) historyEntries.get(0);
		} else {
			preset = new AppDatabase.PresetRecord();
		}
		
		preset.setParams(collectSettings(false, false));
		preset.putInt("Angle", 0);        
		preset.putInt("Orientation", 0);
		preset.putInt("BackgroundRound", 0);
		preset.putInt("BackgroundRoundCorners", 15);
		preset.putString("BlendMode", "");
		preset.putString("Warp", "");
		preset.putString("Perspective", "");
		
		if (preset.name != null && preset.name.equals("HISTORY")) {
			AppDatabase.getInstance().updatePreset(preset);
		} else {
			preset.name = "HISTORY";
			AppDatabase.getInstance().insertPreset(keyName, preset);
		}
	}

	/**
	 * Copies styling from an object into the existing history record without opening a panel.
	 * Nothing is saved when there is no record, or when the first one is not named HISTORY. Values
	 * go in as strings, except FontStyle which goes in as an int.
	 */
	public static void saveTextBoxHistory(String keyPrefix, TextGraphicObject textGraphicObject) {
		String keyName = keyPrefix + ".TextBoxHistory";
		List historyEntries = AppDatabase.getInstance().getPresets(keyName);
		
		if (historyEntries.size() > 0) {
			AppDatabase.PresetRecord preset = (AppDatabase.PresetRecord) historyEntries.get(0);
			preset.putString("Font", textGraphicObject.getFont().getStorageKey());
			preset.putString("FontSource", textGraphicObject.getFontSource());
			preset.putInt("FontStyle", textGraphicObject.getFontStyle());
			preset.putString("Color", textGraphicObject.getFillColor().serialize());
			preset.putString("OutlineColor", textGraphicObject.getOutlineColor().serialize());
			preset.putString("BackgroundColor", textGraphicObject.getBackgroundColor().serialize());
			preset.putString("OutlineSize", "" + textGraphicObject.getOutlineSize());
			preset.putString("OutlineCap", "" + textGraphicObject.getOutlineCap());
			preset.putString("LetterSpacing", "" + textGraphicObject.getLetterSpacing());
			preset.putString("LineHeight", "" + textGraphicObject.getLineHeight());
			preset.putString("PaddingX", "" + textGraphicObject.getPaddingX());
			preset.putString("PaddingY", "" + textGraphicObject.getPaddingY());
			preset.putString("Alpha", "" + textGraphicObject.getAlpha());
			preset.putString("TextBlur", "" + textGraphicObject.getTextBlur());
			preset.putString("OutlineBlur", "" + textGraphicObject.getOutlineBlur());
			preset.putString("BackgroundBlur", "" + textGraphicObject.getBackgroundBlur());
			preset.putString("ShadowDistance", "" + textGraphicObject.getShadowDistance());
			preset.putString("ShadowAngle", "" + textGraphicObject.getShadowAngle());
			preset.putString("ShadowBlur", "" + textGraphicObject.getShadowBlur());
			preset.putString("ShadowColor", "" + textGraphicObject.getShadowColor());
			preset.putString("InnerShadowDistance", "" + textGraphicObject.getInnerShadowDistance());
			preset.putString("InnerShadowAngle", "" + textGraphicObject.getInnerShadowAngle());
			preset.putString("InnerShadowBlur", "" + textGraphicObject.getInnerShadowBlur());
			preset.putString("InnerShadowColor", "" + textGraphicObject.getInnerShadowColor());
			
			if (preset.name != null && preset.name.equals("HISTORY")) {
				AppDatabase.getInstance().updatePreset(preset);
			}
		}
	}

	public void selectTab(int position) {
		tabs.setSelectedItem(position);
	}

	/**
	 * Applies the controls first so the text checked is the typed text. Blank or whitespace-only
	 * text switches to the first tab, focuses the text box and returns false.
	 */
	public boolean validateText() {
		readControls();
		if (style.getText().trim().length() <= 0) {
			selectTab(0);
			ViewUtils.requestFocusSafely(textBox);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * The one place where the text box, the wrap settings, the angle field and the size field are
	 * written into the style. Wrapping off passes a limit of -1. Size is compared after truncation
	 * so a fractional size stays unless the typed integer differs.
	 */
	private void readControls() {
		int wrapLimit;
		boolean breakWord;
		if (wrapButton.isSelected()) {
			wrapLimit = wrapLength;
			breakWord = wrapBreakWord;
		} else {
			wrapLimit = -1;
			breakWord = false;
		}
		
		style.setTextContent(textBox.getText().toString(), historyMap, wrapLimit, breakWord);
		style.setAngle(ViewUtils.getFloatOrDefault(angleField, 0.0F));
		int sizeValue = ViewUtils.getIntOrDefault(sizeField, 0);
		if (sizeValue != (int) style.getTextSize()) {
			style.setTextSize(sizeValue);
		}
	}

	@Override
	public void onCancel() {
		if (DeviceInfo.getScreenHeightDp(context) >= 640) {
			previewParams.height = ResourceUtils.dpToPx(context, 64);
			preview.setLayoutParams(previewParams);
		} else {
			previewParams.height = ResourceUtils.dpToPx(context, 56);
			preview.setLayoutParams(previewParams);
		}
	}

	@Override
	public void insertText(String text, boolean replaceSelection) {
		if (replaceSelection) {
			int start = Math.max(textBox.getSelectionStart(), 0);
			int end = Math.max(textBox.getSelectionEnd(), 0);
			textBox.getText().replace(Math.min(start, end), Math.max(start, end), text, 0, text.length());
		} else {
			setEditedText(text);
		}
	}

	@Override
	public void setPickerColor(int color) {
		PickerDialog pickerDialog = this.dialog;
		if (pickerDialog != null) {
			pickerDialog.setPickerColor(color);
		}
	}

	/**
	 * Small indicator in the preset list. bindHolder passes whether a preset stores text as the
	 * pressed flag and whether it stores a positive size as the focused flag. It draws "TS" when
	 * both are set, "T" or "S" when one is, and nothing otherwise.
	 */
	private static class PreviewSwatch extends View {

		private final Rect bounds = new Rect();
		private final Paint paint;
		private boolean pressedFlag;
		private boolean focusedFlag;

		public PreviewSwatch(Context context) {
			super(context);
			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setDither(false);
			p.setFilterBitmap(true);
			p.setStyle(Paint.Style.FILL);
			
			ColorStateList state = ResourceUtils.getIconTintList(context);
			// Takes the icon tint list's color for the enabled state, falling back to its default
			// color.
			p.setColor(state.getColorForState(new int[]{android.R.attr.state_enabled}, state.getDefaultColor()));
			paint = p;
		}

		/**
		 * Redraws only when a flag changes. Returns true when either flag is set, which bindHolder
		 * uses to decide visibility.
		 */
		public boolean updateState(boolean pressed, boolean focused) {
			if (pressed != pressedFlag || focused != focusedFlag) {
				pressedFlag = pressed;
				focusedFlag = focused;
				postInvalidate();
			}
			return pressedFlag || focusedFlag;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			String text;
			
			int w = getWidth();
			int h = getHeight();
			
			float targetW = w;
			float targetH = h;
			
			// Sizes the glyphs to fit 70% of the view in both directions. For example, in a 100×40
			// view, if "TS" measures 60×30 at text size 40, the scale is min(70/60, 28/30), about
			// 0.93. sX and sY are the view size in scaled units, used for centering.
			paint.setTextSize(targetH);
			paint.getTextBounds("TS", 0, 2, bounds);
			
			float padding = 0.7F;
			float scale = Math.min((targetW * padding) / bounds.width(), (targetH * padding) / bounds.height());
			float sX = targetW / scale;
			float sY = targetH / scale;
			
			canvas.scale(scale, scale);
			
			// A single letter is measured again so it is centered by its own bounds. "TS" reuses
			// the bounds measured above.
			if (pressedFlag && focusedFlag) {
				text = "TS";
			} else if (pressedFlag) {
				paint.getTextBounds("T", 0, 1, bounds);
				text = "T";
			} else if (focusedFlag) {
				paint.getTextBounds("S", 0, 1, bounds);
				text = "S";
			} else {
				text = null;
			}
			
			if (text != null) {
				canvas.drawText(text, 
					-bounds.left + (sX - bounds.width()) / 2.0F, 
					-bounds.top + (sY - bounds.height()) / 2.0F, 
					paint);
			}
		}
	}

	/**
	 * RecyclerView adapter over stored preset records, each shown as a styled preview of its name.
	 * The list passed in is used directly, so deletions change the caller's list too. In edit mode
	 * rows show a delete button and ignore taps.
	 */
	private static class HistoryAdapter extends SelectableAdapter {
		private boolean inEditMode;
		private HistoryItemListener listener;
		/**
		 * One BackgroundFill reused for the three fills of each bound row; it is reloaded before
		 * each preview call.
		 */
		private final BackgroundFill scratchSettings;
		private final View.OnClickListener deleteClick;
		private final List items;

		public HistoryAdapter(List list) {
			inEditMode = false;
			scratchSettings = new BackgroundFill();
			// Each HistoryViewHolder tags its delete button with itself. A negative position is
			// ignored. An item leaves the list and the view only when the database reports a
			// successful delete.
			deleteClick = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int position = getItemPosition(view);
					if (position >= 0) {
						AppDatabase.PresetRecord setting = (AppDatabase.PresetRecord) items.get(position);
						if (AppDatabase.getInstance().deletePreset(setting.id)) {
							items.remove(position);
							notifyItemRemoved(position);
						}
					}
				}
			};
			items = list;
		}

		/**
		 * In edit mode the swatch is GONE so the delete button takes its place. Otherwise the
		 * swatch is INVISIBLE when neither text nor size is stored, which keeps the row layout
		 * steady.
		 */
		public void bindHolder(HistoryAdapter.HistoryViewHolder holder, int position) {
			AppDatabase.PresetRecord setting = (AppDatabase.PresetRecord) items.get(position);
			
			if (inEditMode) {
				holder.deleteButton.setVisibility(View.VISIBLE);
				holder.swatch.setVisibility(View.GONE);
			} else {
				holder.deleteButton.setVisibility(View.GONE);
				boolean isText = setting.containsKey("Text");
				boolean hasSize = setting.getFloat("Size", 0.0F) > 0.0F;
				boolean active = holder.swatch.updateState(isText, hasSize);
				
				holder.swatch.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
			}
			bindPreview(holder.preview, setting);
		}

		/**
		 * Shows the preset's name in its own style. The defaults here (outline cap 1, line height
		 * 100, spacing 0, alpha 255) apply when a key is missing and are separate from the
		 * fallbacks in applyHistoryEntry.
		 */
		private void bindPreview(PreviewView preview, AppDatabase.PresetRecord s) {
			preview.setText(s.name, null);
			preview.setFont(FontInfo.findByKey(s.getString("Font", null)));
			preview.setVectorMode(s.containsKey("FontVectorMode") ? s.getBoolean("FontVectorMode", true) : s.getInt("OutlineSize", 0) > 0);
			preview.setFontStyle(s.getInt("FontStyle", 0));
			
			scratchSettings.load(s.getString("Color", ""), s.getString("TopColor", ""), s.getString("BottomColor", ""), 0xFFFFFFFF, 0xFFFFFFFF);
			preview.setTextFill(scratchSettings);
			
			scratchSettings.load(s.getString("OutlineColor", ""), s.getString("OutlineTopColor", ""), s.getString("OutlineBottomColor", ""), 0xFF000000, 0xFF000000);
			preview.setOutlineFill(scratchSettings);
			
			scratchSettings.load(s.getString("BackgroundColor", ""), s.getString("BackgroundTopColor", ""), s.getString("BackgroundBottomColor", ""), 0x00FFFFFF, 0x00FFFFFF);
			preview.setBackgroundFill(scratchSettings);
			
			preview.setOutlineSize(s.getInt("OutlineSize", 0));
			preview.setOutlineCap(s.getInt("OutlineCap", 1));
			preview.setTextAlign(s.getInt("Align", 0));
			preview.setLineHeightPercent(s.getInt("LineHeight", 100));
			preview.setLetterSpacingPercent(s.getInt("LetterSpacing", 0));
			
			// keep faint presets readable in the list
			int alpha = s.getInt("Alpha", 0xFF);
			preview.setTextAlpha(alpha < 128 ? 128 : alpha);
		}

		@Override
		public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			Context context = parent.getContext();
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(0);
			layout.setGravity(16);
			layout.setBackgroundResource(DrawableIds.bg_list_item);
			int itemPadding = ResourceUtils.getDimensionPixelSize(context, DimenIds.list_item_padding);
			layout.setPadding(itemPadding, 0, itemPadding, 0);
			layout.setMinimumHeight(ResourceUtils.getDimensionPixelSize(context, DimenIds.list_item_min_height));
			layout.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
			PreviewView preview = new PreviewView(context);
			LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(-1, -1, 1.0F);
			previewParams.topMargin = itemPadding;
			previewParams.bottomMargin = itemPadding;
			layout.addView(preview, previewParams);
			LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewUtils.getMinButtonWidth(context), -1);
			AppCompatImageButton deleteButton = ViewUtils.createSpinner(context);
			deleteButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_delete));
			deleteButton.setPadding(0, 0, 0, 0);
			deleteButton.setBackgroundColor(0);
			deleteButton.setOnClickListener(deleteClick);
			layout.addView(deleteButton, buttonParams);
			PreviewSwatch swatch = new PreviewSwatch(context);
			layout.addView(swatch, buttonParams);
			return (HistoryViewHolder) attachListeners(new HistoryViewHolder(layout, preview, deleteButton, swatch), true, false, null);
		}

		/**
		 * Rebinds every row so the delete buttons and swatches switch together.
		 */
		public void setEditMode(boolean value) {
			inEditMode = value;
			notifyDataSetChanged();
		}

		public void setItemListener(HistoryItemListener listener) {
			this.listener = listener;
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder adapterHolder, int position) {
			HistoryViewHolder holder = (HistoryViewHolder) adapterHolder;
			bindHolder(holder, position);
		}

		@Override
		public void onItemClick(int position, SelectableAdapter.SelectableViewHolder itemHolder) {
			HistoryViewHolder holder = (HistoryViewHolder) itemHolder;
			notifyItemClicked(position, holder);
		}

		/**
		 * Taps in edit mode are ignored. Exceptions thrown by the listener are logged rather than
		 * passed on.
		 */
		public void notifyItemClicked(int position, HistoryViewHolder holder) {
			if (inEditMode) {
				return;
			}
			if (position >= 0) {
				try {
					listener.onItemSelected((AppDatabase.PresetRecord) items.get(position));
				} catch (Exception e) {
					Log2.error(e);
				}
			}
		}

		public interface HistoryItemListener {
			void onItemSelected(AppDatabase.PresetRecord s);
		}

		/**
		 * Holds the row's preview, delete button and swatch. The constructor tags the delete
		 * button with the holder.
		 */
		public static class HistoryViewHolder extends SelectableAdapter.SelectableViewHolder {
			public final PreviewView preview;
			public final ImageButton deleteButton;
			public final PreviewSwatch swatch;

			public HistoryViewHolder(View view, PreviewView preview, ImageButton deleteButton, PreviewSwatch swatch) {
				super(view);
				this.preview = preview;
				this.deleteButton = deleteButton;
				this.swatch = swatch;
				deleteButton.setTag(this);
			}
		}
	}

	/**
	 * What the panel needs from its owner: the key prefix for stored defaults and history, the
	 * renderer handed to the perspective editor, the map passed with the text, whether to add the
	 * advanced tab, and whether color pickers are enabled.
	 */
	public interface TextPanelHost {
		String getKeyPrefix();
		PageRenderer getStyleProvider();
		Map getSettingsMap();
		boolean isAdvancedMode();
		boolean isPickerEnabled();
	}
}
