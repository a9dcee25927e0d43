/*
 * Lets the user fit the image into a chosen width and height, with a background colour, an X/Y
 * offset and a no-enlargement option, and then apply the result. The constructor builds every
 * control once. After that, photo-view events drive the page: event type 1 loads stored
 * preferences, switches the resize mode and schedules a state restore, then falls through to type
 * 4, which reloads the image size and refreshes the quick-set buttons. Quick-set sizes come first
 * from the "Resize.Fit.Size" history, which apply appends to, and then from the preset table. The
 * popup chooser lists the presets plus any history entries not already shown as buttons.
 * onLayoutChanged decides how many quick-set slots are visible and rebuilds them only when that
 * number changes.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.database.AppDatabase;
import app.media.DeviceInfo;
import app.dialog.SizeDialogs;
import app.curve.EditEvent;
import app.storage.Formats;
import grid.ColorGrid;
import lib.widget.ColorPickerBase;
import lib.widget.IncDecView;
import lib.widget.LabeledSlider;
import lib.widget.OptionDialogBuilder;
import lib.widget.PickerDialog;
import lib.widget.QuickActionPopup;
import lib.widget.TintImageView;
import lib.widget.ViewGrid;
import lib.widget.ViewUtils;
import res.DimenIds;
import res.DrawableIds;
import app.activity2.RestoreParam;
import res.AttrIds;
import units.SizeFormat;
import util.ResourceUtils;

/**
 * "Fit" resize mode: fits the image into a chosen size, with background colour,
 * offset and no-enlargement options plus quick-set size buttons.
 */
public class ResizeFitPage extends BaseCropFragment {
    /**
     * Seven quick-set buttons; a click on button i applies whatever shownSizes[i] holds at the
     * moment of the click.
     */
    private final Button[] sizeButtons;
    /**
     * Ordered by ascending pixel count, from 160*160 = 25600 up to 2880*1800 = 5184000;
     * updatePresetSizes relies on this order when it picks the first preset that passes a
     * threshold.
     */
    private final int[][] presetSizes;
    /**
     * Number of quick-set buttons in use; starts at 3 and is set to 3, 5 or 7 by onLayoutChanged,
     * so it never exceeds the seven-element arrays.
     */
    private int slotCount;
    /**
     * Starts at -1 so the first onLayoutChanged call always differs from it and rebuilds the
     * buttons.
     */
    private int lastSlotCount;
    /**
     * Scratch rows filled by updatePresetSizes; a row of {0, 0} marks an empty slot.
     */
    private final int[][] recentSizes;
    /**
     * Copy of recentSizes that the button click handlers read.
     */
    private final int[][] shownSizes;

    /**
     * Image size from the last type 1 or type 4 event; updatePresetSizes compares preset areas
     * with its product.
     */
    private int imageWidth, imageHeight;
    /**
     * Pixel limit taken from the photo view; it caps the preset window and is passed to the size
     * check in the custom size dialog.
     */
    private long maxResizePixels;

    private LinearLayout controlRow;
    private Button offsetButton;
    private TintImageView backgroundColorView;
    private CheckBox noEnlargementCheckBox;
    private ImageButton sizePickerButton;
    private ViewGrid presetPanel;
    /**
     * Non-null only between enterEyedropper and exitEyedropper.
     */
    private PickerDialog colorPicker;

    /**
     * The arrays are created before buildControls runs, because buildControls makes one button per
     * element of sizeButtons.
     */
    public ResizeFitPage(TabbedContentLayout layout) {
        super(layout);

        presetSizes = new int[][]{
                {160, 160},
                {320, 200},
                {480, 320},
                {640, 480},
                {1024, 768},
                {1280, 1024},
                {1600, 1200},
                {1920, 1200},
                {2048, 1536},
                {2880, 1800},
        };

        lastSlotCount = -1;
        slotCount = 3;
        sizeButtons = new Button[7];
        shownSizes = new int[7][];
        recentSizes = new int[7][];

        // Each row is allocated once here; updatePresetSizes overwrites the values in place and
        // never replaces the rows.
        for (int i = 0; i < 7; i++) {
            shownSizes[i] = new int[2];
            recentSizes[i] = new int[2];
        }

        buildControls(getContext());
    }

    /**
     * Confirmation for clearing the size history. Button 0 deletes the stored list and also
     * empties the list the open chooser holds. It then closes the chooser and refreshes the
     * quick-set buttons, which fall back to presets. Any other button only dismisses the dialog.
     */
    private void showClearSizesMenu(QuickActionPopup menu, List entries) {
        Context context = getContext();
        OptionDialogBuilder builder = new OptionDialogBuilder(context);
        builder.setMessage(ResourceUtils.getString(context, 77));
        builder.setButtonText(0, ResourceUtils.getString(context, 71));
        builder.setButtonText(1, ResourceUtils.getString(context, 51));
        builder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
             @Override
             public void onItemClick(OptionDialogBuilder dialog, int button) {
                 dialog.dismissDialog();
                 if (button == 0) {
                     AppDatabase.getInstance().clearHistory("Resize.Fit.Size");
                     entries.clear();
                     menu.dismiss();
                     updatePresetSizes();
                 }
             }
        });
        builder.show();
    }

    /**
     * Builds the apply action, a top row (no-enlargement checkbox, offset button, colour swatch
     * and custom size button) and a secondary grid of the seven size buttons plus the chooser
     * button. It then registers for the photo-view events that onEvent handles.
     */
    private void buildControls(Context context) {
        addActionButton(DrawableIds.ic_apply, ResourceUtils.getString(context, 53), new Runnable() {
            @Override
            public void run() {
                // The chosen size is read before apply(null), then stored as "width,height", the
                // format both history readers split on ",".
                int oldW = getPhotoView().getResizeWidth();
                int oldH = getPhotoView().getResizeHeight();
                apply(null);

                List hl = AppDatabase.getInstance().getHistory("Resize.Fit.Size");
                AppDatabase.getInstance().addHistory("Resize.Fit.Size", hl, oldW + "," + oldH, 10);
            }
        });

        LinearLayout.LayoutParams matchWrap = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        int gap = ResourceUtils.getDimension(context, DimenIds.control_spacing);
        ColorStateList iconTint = ResourceUtils.getIconTintList(context);

        controlRow = new LinearLayout(context);
        controlRow.setOrientation(LinearLayout.HORIZONTAL);
        controlRow.setGravity(Gravity.CENTER_VERTICAL);
        controlRow.setPadding(0, 0, 0, gap);
        LinearLayout controlRow = this.controlRow;
        getContentLayout().addView(controlRow, matchWrap);

        LinearLayout squeezeRow = new LinearLayout(context);
        squeezeRow.setOrientation(LinearLayout.HORIZONTAL);
        // With width 0 and weight 1, this row takes only the width left over after the
        // wrap-content buttons, so the checkbox is the control that shrinks on narrow screens.
        controlRow.addView(squeezeRow, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        noEnlargementCheckBox = ViewUtils.createCenteredWidget(context);
        noEnlargementCheckBox.setText(ResourceUtils.getString(context, 712));
        noEnlargementCheckBox.setSingleLine(true);
        noEnlargementCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checked = noEnlargementCheckBox.isChecked();
                getPhotoView().setResizeFitNoEnlargement(checked);
                // The stored value is read back on event type 1, where it defaults to true.
                AppDatabase.getInstance().putBoolean(getToolName() + ".Fit.NoEnlargement", checked);
                getPhotoView().postInvalidate();
            }
        });
        squeezeRow.addView(noEnlargementCheckBox);

        // One params object with a 4dp start margin is shared by the offset, colour and custom
        // size views.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMarginStart(ResourceUtils.dpToPx(context, 4));

        offsetButton = ViewUtils.createAppCompatWidget(context);
        offsetButton.setText(ResourceUtils.getString(context, 167));
        offsetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOffsetDialog();
            }
        });
        controlRow.addView(offsetButton, layoutParams);

        backgroundColorView = new TintImageView(context);
        backgroundColorView.setMinimumWidth(ResourceUtils.dpToPx(context, 48));
        backgroundColorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showColorPicker(getPhotoView().getResizeFitBackgroundColor());
            }
        });
        controlRow.addView(backgroundColorView, layoutParams);

        AppCompatImageButton customButton = ViewUtils.createSpinner(context);
        customButton.setMinimumWidth(ResourceUtils.dpToPx(context, 48));

        customButton.setImageDrawable(
                ResourceUtils.getTintedDrawable(context, DrawableIds.ic_edit_size, iconTint));
        customButton.setPadding(0, customButton.getPaddingTop(), 0, customButton.getPaddingBottom());
        customButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCustomSizeDialog();
            }
        });
        controlRow.addView(customButton, layoutParams);

        List<View> allChildren = new ArrayList<>();

        // Each listener captures its own index rather than a size, so later refreshes of
        // shownSizes need no new listeners.
        for (int i = 0; i < sizeButtons.length; i++) {
            final int index = i;
            AppCompatButton sizeButton = ViewUtils.createAppCompatWidget(context);
            sizeButton.setText("");
            sizeButton.setSingleLine(true);
            sizeButton.setEllipsize(TextUtils.TruncateAt.END);
            sizeButton.setPadding(0, sizeButton.getPaddingTop(), 0, sizeButton.getPaddingBottom());
            sizeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getPhotoView().setResizeSize(shownSizes[index][0], shownSizes[index][1]);
                }
            });
            allChildren.add(sizeButton);
            sizeButtons[index] = sizeButton;
        }

        sizePickerButton = ViewUtils.createSpinner(context);
        sizePickerButton.setImageDrawable(
                ResourceUtils.getTintedDrawable(context, DrawableIds.ic_size_list, iconTint));
        sizePickerButton.setPadding(0, sizePickerButton.getPaddingTop(), 0, sizePickerButton.getPaddingBottom());
        sizePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSizeChooser();
            }
        });
        // The chooser button is added last, so it follows the size buttons in the grid.
        allChildren.add(sizePickerButton);

        presetPanel = new ViewGrid(context, allChildren, 1, 2);
        getSecondaryLayout().addView(presetPanel, matchWrap);

        // Registers for event types 1, 2, 4, 20 and 21 under this tool's name and id; onEvent
        // dispatches on these same numbers.
        getPhotoView().addEventListener(getToolName(), getToolId(), 1, this);
        getPhotoView().addEventListener(getToolName(), getToolId(), 2, this);
        getPhotoView().addEventListener(getToolName(), getToolId(), 4, this);
        getPhotoView().addEventListener(getToolName(), getToolId(), 20, this);
        getPhotoView().addEventListener(getToolName(), getToolId(), 21, this);
    }

    /**
     * Stores the image size and pixel limit, then syncs the swatch and checkbox with the photo
     * view. It must run before updatePresetSizes, which reads these fields.
     */
    private void loadFromImage(int width, int height) {
        imageWidth = width;
        imageHeight = height;
        maxResizePixels = getPhotoView().getMaxResizePixels();

        backgroundColorView.setColor(getPhotoView().getResizeFitBackgroundColor());
        noEnlargementCheckBox.setChecked(getPhotoView().getResizeFitNoEnlargement());
    }

    /**
     * Opens a colour picker seeded with the current background colour; a chosen colour is applied,
     * redrawn, shown on the swatch and stored.
     */
    private void showColorPicker(final int initialColor) {
        // Pick mode is switched off while the picker is open; enterEyedropper switches it back on.
        getPhotoView().setPickerActive(false, false);

        ColorPickerBase picker = new ColorPickerBase() {
            @Override
            public int getInitialColor() {
                return initialColor;
            }

            @Override
            public void enterEyedropper() {
                super.enterEyedropper();
                getPhotoView().setPickerActive(true, false);
                // colorPicker is set on enterEyedropper and cleared on exitEyedropper; onEvent
                // types 2 and 21 act on the picker only while it is set.
                colorPicker = this;
            }

            @Override
            public void exitEyedropper() {
                colorPicker = null;
                super.exitEyedropper();
            }

            @Override
            public void onColorSelected(int color) {
                getPhotoView().setResizeFitBackgroundColor(color);
                getPhotoView().postInvalidate();
                backgroundColorView.setColor(color);
                // Stored under the key that event type 1 reads, with black as the default.
                AppDatabase.getInstance().putInt(getToolName() + ".Fit.BackgroundColor", color);
            }
        };
        // With the eyedropper enabled, the picker can enter eyedropper mode, which routes event
        // type 21 colours back into it.
        picker.setEyedropperEnabled(true);
        picker.buildView(getContext());
    }

    /**
     * Shows a two-column popup: first the presets, then the valid history entries beyond those
     * already on quick-set buttons, then a clear button. The counter col alternates the items
     * between the columns.
     */
    private void showSizeChooser() {
        final Context context = getContext();
        QuickActionPopup menu = new QuickActionPopup(context);

        LinearLayout outer = new LinearLayout(context);
        outer.setOrientation(LinearLayout.HORIZONTAL);
        outer.setGravity(Gravity.TOP);

        // Buttons are added to columns[col % 2], so even counts go left and odd counts go right.
        final LinearLayout[] columns = new LinearLayout[2];

        for (int i = 0; i < columns.length; i++) {
            columns[i] = new LinearLayout(context);
            columns[i].setOrientation(LinearLayout.VERTICAL);
            outer.addView(columns[i], new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }

        int minButtonWidth = ResourceUtils.dpToPx(context, 140);
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menu.dismiss();
                Object tag = view.getTag();
                if (tag instanceof Long) {
                    // Width in the high 32 bits, height in the low 32 bits.
                    long packed = (Long) tag;
                    getPhotoView().setResizeSize((int) (packed >>> 32), (int) (packed & 0xFFFFFFFFL));
                }
            }
        };

        LinearLayout.LayoutParams itemlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        int col = 0;
        for (int i = 0; i < presetSizes.length; i++) {
            int width = presetSizes[i][0];
            int height = presetSizes[i][1];
            AppCompatButton button = ViewUtils.createAppCompatWidget(context);
            button.setSingleLine(true);
            button.setEllipsize(TextUtils.TruncateAt.END);
            button.setMinimumWidth(minButtonWidth);
            button.setText(Formats.formatDimensions(width, height));
            // Packs the size into one long; for example 1024x768 becomes (1024 << 32) + 768, and
            // the click handler recovers 1024 from the high half and 768 from the low half.
            button.setTag(((long) width << 32) + height);
            button.setOnClickListener(onClick);
            columns[col % 2].addView(button, itemlp);
            col++;
        }

        // After an odd number of presets, an invisible spacer fills the right column so the
        // history items start level in both columns.
        if (col % 2 != 0) {
            AppCompatButton button = ViewUtils.createAppCompatWidget(context);
            button.setSingleLine(true);
            button.setEllipsize(TextUtils.TruncateAt.END);
            button.setMinimumWidth(minButtonWidth);
            button.setText(Formats.formatDimensions(1, 1));
            button.setVisibility(View.INVISIBLE);
            columns[col % 2].addView(button, itemlp);
            col++;
        }

        // Kept final because the clear button passes this same list to showClearSizesMenu, which
        // empties it.
        final List entries = AppDatabase.getInstance().getHistory("Resize.Fit.Size");
        int historyCount = 0;

        int i = 0;
        for (i = 0; i < entries.size(); i++) {
            AppDatabase.HistoryEntry e = (AppDatabase.HistoryEntry) entries.get(i);
            String[] part = e.data.split(",");
            // Entries without a comma-separated pair are skipped; unparsable or non-positive parts
            // are dropped by the check below.
            if (part.length < 2) continue;
            int width, height;
            try {
                width = Integer.parseInt(part[0]);
            } catch (Exception ew) {
                width = 0;
            }
            try {
                height = Integer.parseInt(part[1]);
            } catch (Exception eh) {
                height = 0;
            }
            if (width > 0 && height > 0) {
                // Before the first valid entry, a thin spacer goes into each column to separate
                // history from presets.
                if (historyCount == 0) {
                    LinearLayout.LayoutParams vspLp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            ResourceUtils.dpToPx(context, 8));
                    columns[0].addView(new Space(context), vspLp);
                    columns[1].addView(new Space(context), vspLp);
                }
                historyCount++;
                // The first entries are already shown as quick-set buttons.
                if (historyCount > slotCount) {
                    AppCompatButton button = ViewUtils.createAppCompatWidget(context);
                    button.setSingleLine(true);
                    button.setEllipsize(TextUtils.TruncateAt.END);
                    button.setMinimumWidth(minButtonWidth);
                    button.setText(Formats.formatDimensions(width, height));
                    button.setTag(((long) width << 32) + height);
                    button.setOnClickListener(onClick);
                    columns[col % 2].addView(button, itemlp);
                    col++;
                }
            }
        }

        // The clear button appears only when at least one valid entry exists, and always in the
        // right column.
        if (historyCount > 0) {
            AppCompatButton button = ViewUtils.createAppCompatWidget(context);
            button.setSingleLine(true);
            button.setEllipsize(TextUtils.TruncateAt.END);
            button.setMinimumWidth(minButtonWidth);
            button.setText(ResourceUtils.getString(context, 71));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showClearSizesMenu(menu, entries);
                }
            });
            columns[1].addView(button, itemlp);
        }

        menu.setContentView(outer);
        if (isWideLayout()) {
            menu.showQuick(sizePickerButton);
        } else {
            menu.show(sizePickerButton);
        }
    }

    /**
     * Dialog with width and height fields plus two helper pickers that fill them in. Apply
     * validates the pair against the pixel limit before setting the resize size.
     */
    private void showCustomSizeDialog() {
        final Context context = getContext();
        int unitButtonWidth = ResourceUtils.dpToPx(context, 42);
        // The length filter allows at most five digits per field, so typed values stay at or below
        // 99999.
        InputFilter[] filters = new InputFilter[] { new InputFilter.LengthFilter(5) };
        LinearLayout.LayoutParams editLp = new LinearLayout.LayoutParams(
                ResourceUtils.dpToPx(context, 90),
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);

        LinearLayout sizeRow = new LinearLayout(context);
        sizeRow.setOrientation(LinearLayout.HORIZONTAL);
        row.addView(sizeRow);

        final TextInputLayout widthField = ViewUtils.createTextInputLayout(context);
        widthField.setHint(ResourceUtils.getString(context, 104));
        sizeRow.addView(widthField, editLp);

        final EditText widthInput = widthField.getEditText();
        Objects.requireNonNull(widthInput);
        widthInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtils.setImeAction(widthInput, 5);
        widthInput.setFilters(filters);

        TextView spacer = ViewUtils.createStartAlignedTextView(context);
        spacer.setText(" \u00D7 ");
        sizeRow.addView(spacer);

        final TextInputLayout heightField = ViewUtils.createTextInputLayout(context);
        heightField.setHint(ResourceUtils.getString(context, 105));
        sizeRow.addView(heightField, editLp);

        final EditText heightInput = heightField.getEditText();
        Objects.requireNonNull(heightInput);
        heightInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtils.setImeAction(heightInput, 6);
        heightInput.setFilters(filters);

        LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonLp.gravity = Gravity.CENTER_VERTICAL;

        AppCompatImageButton zoomButton = ViewUtils.createSpinner(context);
        zoomButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_size_units));
        zoomButton.setMinimumWidth(unitButtonWidth);
        sizeRow.addView(zoomButton, buttonLp);

        AppCompatImageButton listButton = ViewUtils.createSpinner(context);
        listButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_size_pick));
        listButton.setMinimumWidth(unitButtonWidth);
        sizeRow.addView(listButton, buttonLp);

        // Hidden as INVISIBLE rather than GONE, so its space stays reserved in the layout.
        final TextView errorText = ViewUtils.createTextViewWithGravity(context, 1);
        errorText.setVisibility(View.INVISIBLE);
        errorText.setTextColor(ResourceUtils.getAttrColor(context, AttrIds.colorError));
        errorText.setPadding(0, ResourceUtils.dpToPx(context, 8), 0, 0);
        row.addView(errorText);

        zoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty or unparsable field is passed on as 0.
                int curWidth = ViewUtils.getIntOrDefault(widthInput, 0);
                int curHeight = ViewUtils.getIntOrDefault(heightInput, 0);
                SizeDialogs.showSizePicker(
                        context, curWidth, curHeight, 0, new SizeDialogs.OnSizeSelectedListener() {
                    @Override
                    public void onSizeSelected(float width, float height, int mode) {
                        // Both fields are written in the unit mode the picker returned, and each
                        // cursor is moved to the end of its text.
                        widthInput.setText(SizeFormat.formatSize(width, mode));
                        heightInput.setText(SizeFormat.formatSize(height, mode));
                        ViewUtils.moveCursorToEnd(widthInput);
                        ViewUtils.moveCursorToEnd(heightInput);
                    }
                });
            }
        });
        listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int curWidth = ViewUtils.getIntOrDefault(widthInput, 0);
                int curHeight = ViewUtils.getIntOrDefault(heightInput, 0);
                SizeDialogs.showCustomSizeDialog(context, curWidth, curHeight, new SizeDialogs.OnCustomSizeListener() {
                    @Override
                    public void onCustomSizeSelected(int width, int height) {
                        widthInput.setText("" + width);
                        heightInput.setText("" + height);
                        ViewUtils.moveCursorToEnd(widthInput);
                        ViewUtils.moveCursorToEnd(heightInput);
                    }
                });
            }
        });

        OptionDialogBuilder dialog = new OptionDialogBuilder(context);
        dialog.setTitle(ResourceUtils.getString(context, 152));
        dialog.setButtonText(1, ResourceUtils.getString(context, 51));
        dialog.setButtonText(0, ResourceUtils.getString(context, 53));
        dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder dialog, int item) {
                // On apply, empty fields count as 0. If AspectRatioLinker.updateSizeLabel rejects
                // the pair for this pixel limit, the method returns before dismissDialog, so the
                // dialog stays open for correction. Other buttons fall through to the dismiss.
                if (item == 0) {
                    int width = ViewUtils.getIntOrDefault(widthInput, 0);
                    int height = ViewUtils.getIntOrDefault(heightInput, 0);
                    if (!AspectRatioLinker.updateSizeLabel(errorText, width, height, maxResizePixels)) {
                        return;
                    }
                    getPhotoView().setResizeSize(width, height);
                }
                dialog.dismissDialog();
            }
        });
        dialog.setCustomView(row);
        dialog.show();
    }

    /**
     * Popup with X and Y sliders in the range 0 to 100; each move writes the offset to the photo
     * view straight away.
     */
    private void showOffsetDialog() {
        final Context context = getContext();
        QuickActionPopup menu = new QuickActionPopup(context);

        int pad = ResourceUtils.dpToPx(context, 6);
        ResourceUtils.dpToPx(context, 8);
        int labelWidth = ResourceUtils.dpToPx(context, 120);
        View anchor = getPhotoView();

        ColorGrid grid = new ColorGrid(context);
        grid.setPadding(pad, pad, pad, pad);
        // The grid is at least as wide as the popup allows for the photo view's width.
        grid.setMinimumWidth(menu.getAvailableWidth(anchor.getWidth()));

        final LabeledSlider slider1 = new LabeledSlider(context);
        slider1.setRange(0, 100);
        slider1.setProgress(getPhotoView().getResizeFitOffsetX());
        slider1.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
             @Override
             public void onValueChanged(LabeledSlider slider, int value, boolean fromUser) {
                 getPhotoView().setResizeFitOffsetX(value);
             }

             @Override
             public void onStartTracking(LabeledSlider slider) {
             }

             @Override
             public void onStopTracking(LabeledSlider slider) {
             }

             @Override
             public String getValueText(int value) {
                 return Formats.formatPercentHundredthsLong(value);
             }
        });
        // Row 0 holds X and row 1 holds Y; a slider sits in column 1 with width 0 and weight 1 so
        // it takes the free space, and its label sits in column 0.
        ColorGrid.ColorGridParams glp1 = new ColorGrid.ColorGridParams(ColorGrid.spec(0), ColorGrid.spec(1, 1.0f));
        glp1.width = 0;
        glp1.bottomMargin = pad;
        grid.addView(slider1, glp1);

        // The IncDecView is bound to slider1 and labelled "X", with its width capped at
        // labelWidth.
        IncDecView idv1 = new IncDecView(slider1, context);
        idv1.setText("X");
        idv1.setMaxWidth(labelWidth);
        ColorGrid.ColorGridParams glp2 = new ColorGrid.ColorGridParams(ColorGrid.spec(0), ColorGrid.spec(0));
        glp2.bottomMargin = pad;
        grid.addView(idv1, glp2);

        final LabeledSlider slider2 = new LabeledSlider(context);
        slider2.setRange(0, 100);
        slider2.setProgress(getPhotoView().getResizeFitOffsetY());
        slider2.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
             @Override
             public void onValueChanged(LabeledSlider slider, int value, boolean fromUser) {
                 getPhotoView().setResizeFitOffsetY(value);
             }

             @Override
             public void onStartTracking(LabeledSlider slider) {
             }

             @Override
             public void onStopTracking(LabeledSlider slider) {
             }

             @Override
             public String getValueText(int value) {
                 return Formats.formatPercentHundredthsLong(value);
             }
        });
        ColorGrid.ColorGridParams glp3 = new ColorGrid.ColorGridParams(ColorGrid.spec(1), ColorGrid.spec(1, 1.0f));
        glp3.width = 0;
        grid.addView(slider2, glp3);

        IncDecView idv2 = new IncDecView(slider2, context);
        idv2.setText("Y");
        idv2.setMaxWidth(labelWidth);
        ColorGrid.ColorGridParams glp4 = new ColorGrid.ColorGridParams(ColorGrid.spec(1), ColorGrid.spec(0));
        grid.addView(idv2, glp4);

        menu.setContentView(grid);
        if (isWideLayout()) {
            menu.showPositioned(controlRow, 2, 33, 0, 0, false);
        } else {
            menu.showQuickAt(controlRow, 2, 33);
        }
    }

    /**
     * Rebuilds the quick-set buttons. It first takes up to slotCount valid history entries, then
     * fills the remaining slots from a window of presets, then clears the rest of the seven slots.
     */
    private void updatePresetSizes() {
        int added = 0;
        List entries = AppDatabase.getInstance().getHistory("Resize.Fit.Size");
        for (int i = 0; i < entries.size(); i++) {
            String data = ((AppDatabase.HistoryEntry) entries.get(i)).data;
            String[] tokens = data.split(",");
            if (tokens.length < 2) continue;
            int width;
            try {
                width = Integer.parseInt(tokens[0]);
            } catch (Exception ew) {
                width = 0;
            }
            int height;
            try {
                height = Integer.parseInt(tokens[1]);
            } catch (Exception eh) {
                height = 0;
            }
            // Only the first slotCount valid entries are used; the rest are ignored.
            if (width > 0 && height > 0 && added < slotCount) {
                recentSizes[added][0] = width;
                recentSizes[added][1] = height;
                added++;
            }
        }

        // Fill the remaining slots with presets between the image size and the pixel limit.
        if (added < slotCount) {
            long imagePixels = imageWidth * imageHeight;
            // firstLarger is the first preset larger than the image, and firstFit is the first
            // preset at or above the pixel limit; together they bound the window as [firstLarger,
            // firstFit).
            int firstLarger = -1;
            int firstFit = -1;

            for (int i = 0; i < presetSizes.length; i++) {
                long presetPixels = presetSizes[i][0] * presetSizes[i][1];
                if (firstLarger == -1 && presetPixels > imagePixels) {
                    firstLarger = i;
                }
                if (firstFit == -1 && presetPixels >= maxResizePixels) {
                    firstFit = i;
                }
            }

            // If no preset is larger than the image, the window is just the last preset; if none
            // reaches the limit, the window runs to the end of the table.
            if (firstLarger == -1) {
                firstFit = presetSizes.length;
                firstLarger = firstFit - 1;
            } else if (firstFit == -1) {
                firstFit = presetSizes.length;
            }

            // A window narrower than slotCount is moved back so that it ends at firstFit. For
            // example, with an 800x600 image (480000) and a 2000000 limit, firstLarger = 4 and
            // firstFit = 7. With slotCount 5 the start becomes 2, giving 480x320 up to 1600x1200.
            if (firstFit - firstLarger < slotCount) {
                firstLarger = Math.max(firstFit - slotCount, 0);
            }

            while (firstLarger < firstFit && added < slotCount) {
                recentSizes[added][0] = presetSizes[firstLarger][0];
                recentSizes[added][1] = presetSizes[firstLarger][1];
                added++;
                firstLarger++;
            }
        }

        // Slots past the filled ones are zeroed all the way to 7, so buttons outside slotCount
        // never keep old sizes.
        for (; added < 7; added++) {
            recentSizes[added][0] = 0;
            recentSizes[added][1] = 0;
        }

        for (int i = 0; i < 7; i++) {
            shownSizes[i][0] = recentSizes[i][0];
            shownSizes[i][1] = recentSizes[i][1];
            int width = recentSizes[i][0];
            int height = recentSizes[i][1];
            if (width > 0 && height > 0) {
                sizeButtons[i].setText(Formats.formatDimensions(width, height));
                sizeButtons[i].setVisibility(View.VISIBLE);
            } else {
                // Empty slots inside slotCount stay INVISIBLE to hold their grid cell; slots
                // beyond slotCount are GONE.
                sizeButtons[i].setVisibility(i >= slotCount ? View.GONE : View.INVISIBLE);
            }
        }
    }

    /**
     * Photo-view tool state is saved only while this page is active; event type 1 restores it from
     * a RestoreParam.
     */
    @Override
    public void saveState(Bundle bundle) {
        super.saveState(bundle);
        if (isActive()) {
            getPhotoView().saveToolState(getToolName(), bundle);
        }
    }

    /**
     * A wide layout uses 3 slots on screens narrower than 600dp and 5 otherwise; a non-wide layout
     * uses all 7. The buttons are rebuilt only when this count changes.
     */
    @Override
    public void onLayoutChanged(boolean wide) {
        super.onLayoutChanged(wide);
        int newSlots = wide ? (DeviceInfo.getScreenWidthDp(getContext()) < 600 ? 3 : 5) : 7;
        if (lastSlotCount != newSlots) {
            lastSlotCount = newSlots;
            slotCount = newSlots;
            updatePresetSizes();
        }
        presetPanel.distribute(wide);
        getPhotoView().setResizeDrawInfo(isInfoVisible());
    }

    /**
     * Type 1 sets up the tool and runs on into type 4, which reloads the image and clears the
     * modified flag. Type 2 closes an open eyedropper picker. Type 20 shows the pending size and
     * the modified flag. Type 21 passes a picked colour to the picker.
     */
    @Override
    public void onEvent(EditEvent e) {
        super.onEvent(e);
        switch (e.type) {
            case 1:
                setViewOptions(false, false);
                setTitle(ResourceUtils.getString(getContext(), 713), getPhotoView().getImageInfo().getDescription());

                getPhotoView().setResizeFitBackgroundColor(
                        AppDatabase.getInstance().getInt(getToolName() + ".Fit.BackgroundColor", Color.BLACK));
                getPhotoView().setResizeFitNoEnlargement(
                        AppDatabase.getInstance().getBoolean(getToolName() + ".Fit.NoEnlargement", true));

                getPhotoView().setResizeMode(2);

                if (e.argObject instanceof RestoreParam) {
                    final RestoreParam restore = (RestoreParam) e.argObject;
                    // post defers the restore until after this event handling, including the
                    // fall-through load below, has finished.
                    getPhotoView().post(new Runnable() {
                        @Override
                        public void run() {
                            getPhotoView().restoreToolState(getToolName(), restore.state);
                        }
                    });
                }

                // fall through
            case 4:
                loadFromImage(e.width, e.height);
                updatePresetSizes();
                setModified(false);
                break;

            case 2:
                if (colorPicker != null) {
                    colorPicker.dismiss();
                    colorPicker = null;
                }
                break;

            case 20:
                // argObject carries {width, height}, and a non-zero argInt means there is an
                // unapplied change.
                int[] dim = (int[]) e.argObject;
                setInfoText(formatSize(dim[0], dim[1], true));
                setModified(e.argInt != 0);
                break;

            case 21:
                if (colorPicker != null) {
                    colorPicker.setPickerColor(e.argInt);
                }
                break;
        }
    }

    /**
     * The page can close only when no unapplied change is pending.
     */
    @Override
    public boolean canClose() {
        return !isModified();
    }

    @Override
    public String getToolName() {
        return "Fit";
    }

    @Override
    public int getToolId() {
        // Used with getToolName when registering for photo-view events in buildControls.
        return 1024;
    }
}
