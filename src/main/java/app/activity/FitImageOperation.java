/*
 * Fits a source bitmap into an output bitmap of fixed size, scaled with its aspect ratio kept,
 * over a background fill, and placed by percentage offsets. In size mode the target is an exact
 * width and height; in axis mode a long and a short length are given to the source's longer and
 * shorter sides. The option panel has three views: view 0 holds the two number fields, the
 * checkbox and the color label, and views 1 and 2 each hold an offset slider. readPanelInputs and
 * writePanelInputs copy between those widgets and only the current mode's fields, and validate
 * reads the panel before checking it. loadParams and saveParams persist both field groups, while
 * loadSettings and saveSettings handle only the active one.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageButton;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Objects;

import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.widget.ColorLabelView;
import lib.widget.ColorPickerBase;
import lib.widget.IncDecView;
import lib.widget.LabeledSlider;
import lib.widget.OptionDialogBuilder;
import lib.widget.ViewUtils;
import app.database.AppDatabase.PresetRecord;
import res.DrawableIds;
import res.ViewIds;
import app.storage.Template;
import app.storage.Formats;
import util.ResourceUtils;

/**
 * Both parameter groups live side by side, so switching modes in the dialog keeps the other mode's
 * values for when it is chosen again.
 */
public class FitImageOperation extends ImageEffect {
    /**
     * The constants are also the dialog's item order through the modes array in showModeDialog;
     * presets store them by name through modeName, not as numbers.
     */
    public static final int MODE_SIZE = 0;
    public static final int MODE_AXIS = 1;

    /**
     * Selects which field group processBitmap, validate and the panel read and write.
     */
    private int fitMode;
    private int fitWidth;
    private int fitHeight;
    /**
     * Offsets are percentages from 0 to 100 of the free space along that axis: 0 puts the image at
     * the left or top edge, 100 at the right or bottom, and the default 50 centers it.
     */
    private int fitOffsetX;
    private int fitOffsetY;
    /**
     * axisLong goes to the source's larger dimension. A square source counts as landscape, so
     * axisLong becomes the width.
     */
    private int axisLong;
    private int axisShort;
    private int axisLongOffset;
    private int axisShortOffset;
    /**
     * A packed ARGB int, split into channels in processBitmap.
     */
    private int backgroundColor;
    /**
     * When true, processBitmap caps the scale at 1, so a small source keeps its size and is padded
     * with background instead of being scaled up.
     */
    private boolean noEnlargement = true;

    /**
     * One Paint serves every draw; bitmap filtering smooths the scaled image.
     */
    private final Paint paint;
    /**
     * The templates are filled with putValue and then rendered. They are reused across calls, so
     * each render shows the latest values put in.
     */
    private final Template pixelReport;
    private final Template sizeReport;
    private final Template missingReport;

    public FitImageOperation(Context context, String name, String iconName) {
        super(context, name, iconName);

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setDither(false);
        p.setFilterBitmap(true);
        paint = p;

        pixelReport = new Template(ResourceUtils.getString(context, 267));
        sizeReport = new Template(ResourceUtils.getString(context, 262));
        missingReport = new Template(ResourceUtils.getString(context, 261));
    }

    /**
     * Any value other than MODE_AXIS is stored as "Size"; parseMode reverses this.
     */
    private String modeName(int m) {
        return (m == MODE_AXIS ? "Axis" : "Size");
    }

    /**
     * Unknown strings fall back to MODE_SIZE. The value must be non-null, because a switch on a
     * null String throws NullPointerException.
     */
    private int parseMode(String value) {
        switch (value) {
            case "Axis":
                return MODE_AXIS;
            default:
                return MODE_SIZE;
        }
    }

    /**
     * Joins the same two strings that writePanelInputs uses as that mode's field hints, so the
     * dialog item names the two inputs the mode asks for.
     */
    private String modeLabel(Context context, int m) {
        if (m == MODE_AXIS) {
            return ResourceUtils.getString(context, 106) + " × " + ResourceUtils.getString(context, 107);
        } else {
            return ResourceUtils.getString(context, 104) + " × " + ResourceUtils.getString(context, 105);
        }
    }

    /**
     * Choosing an item sets fitMode and calls writePanelInputs, which swaps the widgets over to
     * the new mode's values, hints and slider labels. The caller reads the panel first, at the
     * mode button, so edits made under the old mode are kept.
     */
    private void showModeDialog(OptionPanel panel, Context context) {
        OptionDialogBuilder mt = new OptionDialogBuilder(context);
        mt.setText(1, ResourceUtils.getString(context, 51));

        final int[] modes = { MODE_SIZE, MODE_AXIS };
        ArrayList<OptionDialogBuilder.ListItem> items = new ArrayList<>();
        int selected = -1;
        for (int i = 0; i < modes.length; i++) {
            items.add(new OptionDialogBuilder.ListItem(modeLabel(context, modes[i])));
            // Marks the current mode as checked in the list.
            if (modes[i] == fitMode) selected = i;
        }
        mt.setItems(items, selected);
        mt.setOnItemSelectedCallback(new OptionDialogBuilder.OnItemSelectedCallback() {
            @Override
            public void onItemSelected(OptionDialogBuilder dialog, int which) {
                dialog.dismiss();
                fitMode = modes[which];
                writePanelInputs(panel);
            }
        });
        // This listener only dismisses; fitMode changes only through onItemSelected.
        mt.setOnItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder dialog, int which) {
                dialog.dismiss();
            }
        });
        mt.show();
    }

    /**
     * Copies widget values into the current mode's group only. Text that yields no number gives 0,
     * which is passed as the fallback, and validate then reports it as missing.
     */
    private void readPanelInputs(OptionPanel panel) {
        View content = panel.getView(0);
        this.noEnlargement = ((CheckBox) content.findViewById(ViewIds.checkBox)).isChecked();
        if (fitMode == MODE_AXIS) {
            this.axisLong = ViewUtils.getInt((EditText) content.findViewById(ViewIds.firstInput), 0);
            this.axisShort = ViewUtils.getInt((EditText) content.findViewById(ViewIds.secondInput), 0);
            // The two sliders are shared: in axis mode slider 1 is the long-side offset and slider
            // 2 the short-side offset, while in size mode they are X and Y.
            this.axisLongOffset = ((LabeledSlider) panel.getView(1).findViewById(ViewIds.firstSlider)).getProgress();
            this.axisShortOffset = ((LabeledSlider) panel.getView(2).findViewById(ViewIds.secondSlider)).getProgress();
        } else {
            this.fitWidth = ViewUtils.getInt(((EditText) content.findViewById(ViewIds.firstInput)), 0);
            this.fitHeight = ViewUtils.getInt(((EditText) content.findViewById(ViewIds.secondInput)), 0);
            this.fitOffsetX = ((LabeledSlider) panel.getView(1).findViewById(ViewIds.firstSlider)).getProgress();
            this.fitOffsetY = ((LabeledSlider) panel.getView(2).findViewById(ViewIds.secondSlider)).getProgress();
        }
    }

    /**
     * The reverse of readPanelInputs. It also relabels hints and slider labels, because the same
     * widgets serve both modes.
     */
    private void writePanelInputs(OptionPanel panel) {
        Context context = panel.getContext();
        View content = panel.getView(0);
        ((CheckBox) content.findViewById(ViewIds.checkBox)).setChecked(noEnlargement);
        if (fitMode == MODE_AXIS) {
            EditText dimW = (EditText) content.findViewById(ViewIds.firstInput);
            dimW.setText(axisLong + "");
            // Putting the cursor after the digits lets the user keep typing at the end of the
            // value.
            ViewUtils.moveCursorToEnd(dimW);
            ((TextInputLayout) content.findViewById(ViewIds.firstInputLayout)).
                setHint(ResourceUtils.getString(context, 106));

            EditText dimH = (EditText) content.findViewById(ViewIds.secondInput);
            dimH.setText(axisShort + "");
            ViewUtils.moveCursorToEnd(dimH);
            ((TextInputLayout) content.findViewById(ViewIds.secondInputLayout)).
                setHint(ResourceUtils.getString(context, 107));

            View part1 = panel.getView(1);
            ((LabeledSlider) part1.findViewById(ViewIds.firstSlider)).setProgress(axisLongOffset);
            ((IncDecView) part1.findViewById(ViewIds.firstSliderLabel)).
                setText(ResourceUtils.getString(context, 167) + " (L)");

            View part2 = panel.getView(2);
            ((LabeledSlider) part2.findViewById(ViewIds.secondSlider)).setProgress(axisShortOffset);
            ((IncDecView) part2.findViewById(ViewIds.secondSliderLabel)).
                setText(ResourceUtils.getString(context, 167) + " (S)");
        } else {
            EditText dimW = (EditText) content.findViewById(ViewIds.firstInput);
            dimW.setText(fitWidth + "");
            ViewUtils.moveCursorToEnd(dimW);
            ((TextInputLayout) content.findViewById(ViewIds.firstInputLayout)).
                setHint(ResourceUtils.getString(context, 104));

            EditText dimH = (EditText) content.findViewById(ViewIds.secondInput);
            dimH.setText(fitHeight + "");
            ViewUtils.moveCursorToEnd(dimH);
            ((TextInputLayout) content.findViewById(ViewIds.secondInputLayout)).
                setHint(ResourceUtils.getString(context, 105));

            View ox = panel.getView(1);
            ((LabeledSlider) ox.findViewById(ViewIds.firstSlider)).setProgress(fitOffsetX);
            ((IncDecView) ox.findViewById(ViewIds.firstSliderLabel)).
                setText(ResourceUtils.getString(context, 167) + " (X)");

            View oy = panel.getView(2);
            ((LabeledSlider) oy.findViewById(ViewIds.secondSlider)).setProgress(fitOffsetY);
            ((IncDecView) oy.findViewById(ViewIds.secondSliderLabel)).
                setText(ResourceUtils.getString(context, 167) + " (Y)");
        }
    }

    @Override
    protected Bitmap processBitmap(Context context, ImageRequest req, Bitmap src) {
        int width = src.getWidth();
        int height = src.getHeight();
        int targetW;
        int targetH;
        int offX;
        int offY;

        if (fitMode == MODE_AXIS) {
            // Example: a 1000×2000 source with axis 800 and 600 is portrait, so targetW is 600,
            // targetH is 800, offX uses the short offset and offY the long one.
            boolean landscape = width >= height;
            targetW = landscape ? axisLong : axisShort;
            targetH = landscape ? axisShort : axisLong;
            offX = landscape ? axisLongOffset : axisShortOffset;
            offY = landscape ? axisShortOffset : axisLongOffset;
        } else {
            targetW = fitWidth;
            targetH = fitHeight;
            offX = fitOffsetX;
            offY = fitOffsetY;
        }

        Bitmap out;
        try {
            // If allocation fails, the error is reported and null is returned, and req keeps its
            // old size.
            out = BitmapUtils.createBitmap(targetW, targetH, src.getConfig());
        } catch (LException e) {
            reportError(e, null);
            return null;
        }

        // The smaller ratio makes the whole source fit. For a 1000×2000 source into 600×800,
        // min(0.6, 0.4) is 0.4, so it is drawn at 400×800. For a 300×200 source into 800×600 the
        // ratio is min(2.67, 3) = 2.67, which noEnlargement caps to 1.
        float scale = Math.min((float)targetW / width, (float)targetH / height);
        if (noEnlargement) {
            scale = Math.min(scale, 1);
        }

        Canvas canvas = new Canvas(out);

        // Set background
        int argb = backgroundColor;
        // Splits the packed color into alpha, red, green and blue bytes and fills the whole output
        // before the image is drawn. With the transparent default the output stays transparent
        // around the image.
        canvas.drawARGB((argb >> 24) & 0xff, (argb >> 16) & 0xff, (argb >> 8) & 0xff, argb & 0xff);

        // Once the canvas is scaled, drawing coordinates are in source pixels, which is why the
        // offset below divides the target size by scale.
        canvas.scale(scale, scale);

        // Draw source bitmap
        BitmapUtils.drawBitmap(canvas, src,
            ((float)targetW / scale - width) * offX / 100,
            ((float)targetH / scale - height) * offY / 100, paint, false);

        // Releases the canvas once drawing is done and before the bitmap is handed back.
        BitmapUtils.releaseCanvas(canvas);
        // Records the new size on the request so later steps see the fitted dimensions.
        req.width = out.getWidth();
        req.height = out.getHeight();
        return out;
    }

    @Override
    public void loadParams(PresetRecord preset) {
        // Reads every key, with defaults of 800×600, centered offsets, a transparent background
        // and enlargement off.
        this.fitMode = parseMode(preset.getString("FitMode", "Size"));
        this.fitWidth = preset.getInt("FitWidth", 800);
        this.fitHeight = preset.getInt("FitHeight", 600);
        this.fitOffsetX = preset.getInt("FitOffsetX", 50);
        this.fitOffsetY = preset.getInt("FitOffsetY", 50);
        this.axisLong = preset.getInt("FitAxisLong", 800);
        this.axisShort = preset.getInt("FitAxisShort", 600);
        this.axisLongOffset = preset.getInt("FitAxisLongOffset", 50);
        this.axisShortOffset = preset.getInt("FitAxisShortOffset", 50);
        this.backgroundColor = preset.getInt("FitBackgroundColor", Color.TRANSPARENT);
        this.noEnlargement = preset.getBoolean("FitNoEnlargement", true);
    }

    /**
     * Unlike loadParams, this reads only the stored mode's group. The other mode's fields keep
     * their current values.
     */
    public void loadSettings(PresetRecord preset) {
        this.fitMode = parseMode(preset.getString("FitMode", "Size"));
        if (fitMode == MODE_AXIS) {
            this.axisLong = preset.getInt("FitAxisLong", 800);
            this.axisShort = preset.getInt("FitAxisShort", 600);
            this.axisLongOffset = preset.getInt("FitAxisLongOffset", 50);
            this.axisShortOffset = preset.getInt("FitAxisShortOffset", 50);
        } else {
            this.fitWidth = preset.getInt("FitWidth", 800);
            this.fitHeight = preset.getInt("FitHeight", 600);
            this.fitOffsetX = preset.getInt("FitOffsetX", 50);
            this.fitOffsetY = preset.getInt("FitOffsetY", 50);
        }
        // Background and enlargement are shared by both modes, so they are read whatever the mode
        // is.
        this.backgroundColor = preset.getInt("FitBackgroundColor", Color.TRANSPARENT);
        this.noEnlargement = preset.getBoolean("FitNoEnlargement", true);
    }

    /**
     * Writes both field groups, so the inactive mode round-trips through loadParams.
     */
    @Override
    public void saveParams(PresetRecord preset) {
        // The mode is stored by name so parseMode can read it back.
        preset.putString("FitMode", modeName(fitMode));
        preset.putInt("FitWidth", fitWidth);
        preset.putInt("FitHeight", fitHeight);
        preset.putInt("FitOffsetX", fitOffsetX);
        preset.putInt("FitOffsetY", fitOffsetY);
        preset.putInt("FitAxisLong", axisLong);
        preset.putInt("FitAxisShort", axisShort);
        preset.putInt("FitAxisLongOffset", axisLongOffset);
        preset.putInt("FitAxisShortOffset", axisShortOffset);
        preset.putInt("FitBackgroundColor", backgroundColor);
        preset.putBoolean("FitNoEnlargement", noEnlargement);
    }

    /**
     * The counterpart of loadSettings: only the active mode's keys are written, along with the
     * shared background and enlargement keys.
     */
    public void saveSettings(PresetRecord preset) {
        preset.putString("FitMode", modeName(fitMode));
        if (fitMode == MODE_AXIS) {
            preset.putInt("FitAxisLong", axisLong);
            preset.putInt("FitAxisShort", axisShort);
            preset.putInt("FitAxisLongOffset", axisLongOffset);
            preset.putInt("FitAxisShortOffset", axisShortOffset);
        } else {
            preset.putInt("FitWidth", fitWidth);
            preset.putInt("FitHeight", fitHeight);
            preset.putInt("FitOffsetX", fitOffsetX);
            preset.putInt("FitOffsetY", fitOffsetY);
        }
        preset.putInt("FitBackgroundColor", backgroundColor);
        preset.putBoolean("FitNoEnlargement", noEnlargement);
    }

    private long getMaxPixels() {
        return MemoryUtil.getMaxPixels(getContext());
    }

    /**
     * Reads the text fields directly rather than the fields, so the report follows typing before
     * readPanelInputs runs. The product is taken as a long because two five-digit inputs, up to
     * 99999 × 99999 (about 10^10), overflow an int. The second argument to setStatus flags when
     * the current count exceeds the maximum.
     */
    public void updatePixelReport(OptionPanel panel) {
        View ov = panel.getView(0);
        long currentMP = (long) ViewUtils.getInt((EditText) ov.findViewById(ViewIds.firstInput), 0) *
            ViewUtils.getInt((EditText) ov.findViewById(ViewIds.secondInput), 0);
        long maxMP = getMaxPixels();

        pixelReport.putValue("maxPixels", Formats.formatMegapixelCount(maxMP));
        pixelReport.putValue("currentPixels", Formats.formatMegapixelCount(currentMP));
        panel.setStatus(pixelReport.render(), currentMP > maxMP);
    }

    @Override
    public String validate(OptionPanel panel) {
        readPanelInputs(panel);
        if (fitMode == MODE_AXIS) {
            long maxMP = getMaxPixels();
            // A value of zero or less also covers an empty field, since reading falls back to 0.
            if (axisLong <= 0) {
                updatePixelReport(panel);
                missingReport.putValue("name", getString(106));
                return missingReport.render();
            }
            if (axisShort <= 0) {
                updatePixelReport(panel);
                missingReport.putValue("name", getString(107));
                return missingReport.render();
            }
            // Multiplying as long avoids overflow: 50000 × 50000 is 2.5 billion, which is above
            // the int range.
            if ((long) axisLong * axisShort > maxMP) {
                updatePixelReport(panel);
                sizeReport.putValue("size",
                    Formats.formatDimensions(axisLong, axisShort));
                sizeReport.putValue("pixels",
                    Formats.formatMegapixels(axisLong, axisShort));
                sizeReport.putValue("maxPixels", Formats.formatMegapixelCount(maxMP));
                return sizeReport.render();
            }
        } else {
            long maxMP = getMaxPixels();
            if (fitWidth <= 0) {
                updatePixelReport(panel);
                missingReport.putValue("name", getString(104));
                return missingReport.render();
            }
            if (fitHeight <= 0) {
                updatePixelReport(panel);
                missingReport.putValue("name", getString(105));
                return missingReport.render();
            }
            if ((long) fitWidth * fitHeight > maxMP) {
                updatePixelReport(panel);
                sizeReport.putValue("size",
                    Formats.formatDimensions(fitWidth, fitHeight));
                sizeReport.putValue("pixels",
                    Formats.formatMegapixels(fitWidth, fitHeight));
                sizeReport.putValue("maxPixels", Formats.formatMegapixelCount(maxMP));
                return sizeReport.render();
            }
        }

        return null;
    }

    @Override
    public void buildView(OptionPanel panel, Context context, boolean multiple) {
        // A single weighted LayoutParams instance is passed to several addView calls so those
        // views share the row's width equally.
        LayoutParams lightWeight = new LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT, 1.0f);
        // Limits each dimension to five digits, so 99999 at most.
        InputFilter[] imageFilters = {new InputFilter.LengthFilter(5)};

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        LinearLayout line1 = new LinearLayout(context);
        line1.setOrientation(LinearLayout.HORIZONTAL);
        content.addView(line1, lightWeight);

        TextInputLayout etLayoutX = ViewUtils.createTextInputLayout(context);
        etLayoutX.setId(ViewIds.firstInputLayout);
        line1.addView(etLayoutX, lightWeight);
        EditText etX = Objects.requireNonNull(etLayoutX.getEditText());
        etX.setId(ViewIds.firstInput);
        etX.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtils.setImeAction(etX, 5);
        etX.setFilters(imageFilters);

        TextView lblX = ViewUtils.createLabel(context);
        lblX.setText(" × ");
        line1.addView(lblX);

        TextInputLayout etLayoutY = ViewUtils.createTextInputLayout(context);
        etLayoutY.setId(ViewIds.secondInputLayout);
        line1.addView(etLayoutY, lightWeight);
        EditText etY = Objects.requireNonNull(etLayoutY.getEditText());
        etY.setId(ViewIds.secondInput);
        etY.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtils.setImeAction(etY, multiple ? 5 : 6);
        etY.setFilters(imageFilters);

        // Any edit in either field refreshes the pixel report at once.
        TextWatcher tw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence cs, int i, int i1, int i2) {
                updatePixelReport(panel);
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        };
        etX.addTextChangedListener(tw);
        etY.addTextChangedListener(tw);

        AppCompatImageButton mode = ViewUtils.createImageButton(context);
        mode.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.iconMode));
        mode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves the fields under the current mode before the dialog can switch modes and
                // rewrite the widgets.
                readPanelInputs(panel);
                showModeDialog(panel, context);
            }
        });
        line1.addView(mode);

        LinearLayout colorLine = new LinearLayout(context);
        colorLine.setOrientation(LinearLayout.HORIZONTAL);
        colorLine.setGravity(Gravity.CENTER_VERTICAL);
        content.addView(colorLine, lightWeight);
        AppCompatCheckBox check = ViewUtils.createCheckBox(context);
        check.setId(ViewIds.checkBox);
        check.setText(ResourceUtils.getString(context, 712));
        colorLine.addView(check, lightWeight);

        ColorLabelView cl = new ColorLabelView(context);
        // The color label starts at the current color. The picker writes backgroundColor as soon
        // as a color is chosen, outside readPanelInputs, and alpha is enabled so a see-through
        // background can be picked.
        cl.setColor(backgroundColor);
        cl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ColorPickerBase cp = new ColorPickerBase() {
                    @Override
                    public int getInitialColor() {
                        return backgroundColor;
                    }

                    @Override
                    public void onColorSelected(int color) {
                        backgroundColor = color;
                        cl.setColor(backgroundColor);
                    }
                };
                cp.setTitle(ResourceUtils.getString(context, 142));
                cp.setEyedropperEnabled(false);
                cp.setAlphaEnabled(true);
                cp.show(context);
            }
        });
        colorLine.addView(cl, lightWeight);

        // The order in which views are added sets their panel indexes: content is 0 and the two
        // slider rows are 1 and 2, which must match the getView indexes used in readPanelInputs
        // and writePanelInputs.
        panel.addView(content);

        LabeledSlider sl = new LabeledSlider(context);
        sl.setId(ViewIds.firstSlider);
        // The 0–100 range matches the /100 in processBitmap.
        sl.setRange(0, 100);
        IncDecView lo = sl.addLabel("");
        lo.setId(ViewIds.firstSliderLabel);

        LinearLayout part = new LinearLayout(context);
        part.setOrientation(LinearLayout.HORIZONTAL);
        part.addView(sl, new LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
        panel.addView(part);

        sl = new LabeledSlider(context);
        sl.setId(ViewIds.secondSlider);
        sl.setRange(0, 100);
        lo = sl.addLabel("");
        lo.setId(ViewIds.secondSliderLabel);

        part = new LinearLayout(context);
        part.setOrientation(LinearLayout.HORIZONTAL);
        part.addView(sl, new LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
        panel.addView(part);
        // Runs last, because it looks up the slider views at indexes 1 and 2, which exist only
        // after both rows have been added.
        writePanelInputs(panel);
    }
}
