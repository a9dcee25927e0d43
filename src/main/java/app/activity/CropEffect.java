/*
 * Crops an image in one of three modes, and can cut the result to a circle. Size places a fixed
 * width and height at one of nine anchors or at typed X/Y. Offset trims a border from each edge.
 * Ratio fits a width:height rectangle inside the image and places it at an anchor. buildView
 * builds the option panel from the current fields, its pick lists write the position fields
 * directly, and validate reads the panel back into the fields and checks the chosen mode.
 * processBitmap turns those fields into a rectangle in request coordinates, scales it to the
 * working bitmap and draws it into a new bitmap, while the load/save pairs move the fields through
 * a preset record, either all of them or only the chosen mode's.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.database.AppDatabase;
import lib.exception.LException;
import lib.widget.OptionDialogBuilder;
import lib.widget.ViewUtils;
import shape.Alignment;

/**
 * Holds the settings of all three modes at once, so switching modes in the panel keeps the values
 * of the other modes. Only the mode in cropMode, plus the circular flag, affects processBitmap.
 */
public class CropEffect extends ImageEffect {
    /**
     * cropMode is null until loadParams or buildView runs; processBitmap then falls through to the Size
     * branch.
     */
    private String cropMode;
    /**
     * Used only in Size mode when cropPosition is outside 0..8; processBitmap then takes these as
     * the top-left corner.
     */
    private int cropX = 0;
    private int cropY = 0;
    /**
     * Size-mode rectangle size in request pixels; validate rejects values below 1 when Size is
     * chosen.
     */
    private int cropWidth = 0;
    private int cropHeight = 0;
    /**
     * Size-mode anchor: 0..8 pick a fixed corner, edge midpoint or the center, and any other value
     * (such as -1) selects the typed cropX/cropY.
     */
    private int cropPosition = -1;
    /**
     * Offset-mode borders in request pixels, removed from the left, top, right and bottom edges
     * respectively.
     */
    private int cropLeft = 0;
    private int cropTop = 0;
    private int cropRight = 0;
    private int cropBottom = 0;
    /**
     * Ratio-mode sides; validate keeps each within 0.1 to 100000 before they are used as divisors
     * in processBitmap.
     */
    private float ratioWidth = 1.0f;
    private float ratioHeight = 1.0f;
    /**
     * Ratio-mode anchor with the same 0..8 layout as cropPosition; 4 centers the rectangle, and
     * processBitmap also centers for values outside 0..8.
     */
    private int ratioPosition = 4;
    /**
     * When set, processBitmap squares the rectangle to its shorter side and paints only the
     * inscribed circle.
     */
    private boolean circular = false;
    /**
     * Shared by both drawing paths; the circular path attaches a shader for one draw and then
     * detaches it.
     */
    private final Paint paint;

    public CropEffect(Context context, String id, String name) {
        super(context, id, name);
        // Anti-aliasing smooths the circle's edge, bitmap filtering smooths a scaled source, and
        // the opaque white color carries the alpha used where the shader supplies the pixel
        // colors.
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setDither(false);
        p.setFilterBitmap(true);
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFFFFFFFF);
        this.paint = p;
    }

    /**
     * Builds a labelled decimal field for a ratio side; hasNext chooses whether the keyboard
     * action moves to the next field or finishes input.
     */
    private TextInputLayout createFloatField(Context context, int id, float value, String hint, boolean hasNext) {
        TextInputLayout layout = ViewUtils.createTextInputLayout(context);
        layout.setHint(hint);
        EditText input = layout.getEditText();
        Objects.requireNonNull(input);
        input.setId(id);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        ViewUtils.setImeAction(input, hasNext ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
        // Caps the typed text at six characters, which still fits the 100000 upper bound that
        // validate allows.
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });

        // Whole values are shown without a fraction, so 16.0f appears as "16" while 1.5f stays
        // "1.5".
        int intValue = (int) value;
        if (value == ((float) intValue)) {
            input.setText("" + intValue);
        } else {
            input.setText("" + value);
        }
        ViewUtils.moveCursorToEndDeferred(input);
        return layout;
    }

    /**
     * Integer counterpart of createFloatField, with no length cap and no fraction handling.
     */
    private TextInputLayout createIntField(Context context, int id, int value, String hint, boolean hasNext) {
        TextInputLayout layout = ViewUtils.createTextInputLayout(context);
        layout.setHint(hint);
        EditText input = layout.getEditText();
        Objects.requireNonNull(input);
        input.setId(id);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtils.setImeAction(input, hasNext ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
        input.setText("" + value);
        ViewUtils.moveCursorToEndDeferred(input);
        return layout;
    }

    /**
     * Computes the crop rectangle from request.sourceWidth/sourceHeight rather than from the
     * bitmap, then scales it down if the bitmap is smaller. It returns null when the output bitmap
     * cannot be created.
     */
    @Override
    protected Bitmap processBitmap(Context context, ImageRequest request, Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int requestW = request.sourceWidth;
        int requestH = request.sourceHeight;
        int x;
        int y;
        int cropWidth;
        int cropHeight;

        // Offset mode: for a 1000-wide request with left 100 and right 150, x is 100 and the width
        // is 1000-150-100 = 750.
        if ("Offset".equals(cropMode)) {
            x = this.cropLeft;
            y = this.cropTop;
            cropWidth = requestW - this.cropRight - x;
            cropHeight = requestH - this.cropBottom - y;
            // Borders that meet or overlap would give a zero or negative size; the rectangle is
            // kept at least 1x1.
            if (cropWidth <= 0) {
                cropWidth = 1;
            }
            if (cropHeight <= 0) {
                cropHeight = 1;
            }
        } else if ("Ratio".equals(cropMode)) {
            // True when the image is relatively taller than the target ratio, so the width limits
            // the fit. For a 1000x1000 request at 16:9, 9000 < 16000, so the height becomes
            // 1000*9/16 = 562 and, since 16 > 9, the width becomes 562*16/9 = 999 after
            // truncation.
            if ((requestW * this.ratioHeight) < (requestH * this.ratioWidth)) {
                cropHeight = (int) ((requestW * this.ratioHeight) / this.ratioWidth);
                // When the ratio is not wider than tall, the full request width already fits. For
                // example, a 1000x2000 request at 1:1.5 gives height 1500 and width 1000.
                if (this.ratioWidth <= this.ratioHeight) {
                    cropWidth = requestW;
                } else {
                    cropWidth = (int) ((cropHeight * this.ratioWidth) / this.ratioHeight);
                }
            } else {
                // The height limits the fit: a 1000x1000 request at 9:16 gives width 1000*9/16 =
                // 562 and, since 16 > 9, height 562*16/9 = 999.
                cropWidth = (int) ((requestH * this.ratioWidth) / this.ratioHeight);
                if (this.ratioHeight <= this.ratioWidth) {
                    cropHeight = requestH;
                } else {
                    cropHeight = (int) ((cropWidth * this.ratioHeight) / this.ratioWidth);
                }
            }
            // Guards against a side truncated to zero by an extreme ratio.
            if (cropWidth <= 0) {
                cropWidth = 1;
            }
            if (cropHeight <= 0) {
                cropHeight = 1;
            }
            // Anchors run row by row: 0..2 top, 3..5 middle, 6..8 bottom, each left, center or
            // right. For example, 5 on a 1000x800 request with a 500x400 rectangle gives x = 500
            // and y = 200.
            int i2 = this.ratioPosition;
            if (i2 == 0) {
                x = 0;
                y = 0;
            } else if (i2 == 1) {
                x = (requestW - cropWidth) / 2;
                y = 0;
            } else if (i2 == 2) {
                x = requestW - cropWidth;
                y = 0;
            } else if (i2 == 3) {
                x = 0;
                y = (requestH - cropHeight) / 2;
            } else if (i2 == 4) {
                x = (requestW - cropWidth) / 2;
                y = (requestH - cropHeight) / 2;
            } else if (i2 == 5) {
                x = requestW - cropWidth;
                y = (requestH - cropHeight) / 2;
            } else if (i2 == 6) {
                x = 0;
                y = requestH - cropHeight;
            } else if (i2 == 7) {
                x = (requestW - cropWidth) / 2;
                y = requestH - cropHeight;
            } else if (i2 != 8) {
                x = (requestW - cropWidth) / 2;
                y = (requestH - cropHeight) / 2;
            } else {
                x = requestW - cropWidth;
                y = requestH - cropHeight;
            }
        } else {
            // Same anchor layout as the Ratio branch, but it uses the stored Size width and
            // height.
            int i3 = this.cropPosition;
            if (i3 == 0) {
                x = 0;
                y = 0;
            } else if (i3 == 1) {
                x = (requestW - this.cropWidth) / 2;
                y = 0;
            } else if (i3 == 2) {
                x = requestW - this.cropWidth;
                y = 0;
            } else if (i3 == 3) {
                x = 0;
                y = (requestH - this.cropHeight) / 2;
            } else if (i3 == 4) {
                x = (requestW - this.cropWidth) / 2;
                y = (requestH - this.cropHeight) / 2;
            } else if (i3 == 5) {
                x = requestW - this.cropWidth;
                y = (requestH - this.cropHeight) / 2;
            } else if (i3 == 6) {
                x = 0;
                y = requestH - this.cropHeight;
            } else if (i3 == 7) {
                x = (requestW - this.cropWidth) / 2;
                y = requestH - this.cropHeight;
            } else if (i3 != 8) {
                x = this.cropX;
                y = this.cropY;
            } else {
                x = requestW - this.cropWidth;
                y = requestH - this.cropHeight;
            }
            cropWidth = this.cropWidth;
            cropHeight = this.cropHeight;
        }

        // The working bitmap may be smaller than the requested image size; scale the crop rect down.
        if (requestW > w || requestH > h) {
            // Separate factors per axis; for a 4000-wide request rendered at 1000 wide, f is 0.25,
            // so x 800 becomes 200 and width 2000 becomes 500.
            float f = ((float) w) / ((float) requestW);
            float f2 = ((float) h) / ((float) requestH);
            x = (int) (x * f);
            y = (int) (y * f2);
            // Scaled sizes are floored at 1 so createBitmap never receives a zero dimension.
            cropWidth = (int) Math.max(cropWidth * f, 1.0d);
            cropHeight = (int) Math.max(cropHeight * f, 1.0d);
        }

        if (this.circular) {
            // Squares the rectangle around its center: for 400x300, x moves right by (400-300)/2 =
            // 50 and the width becomes 300; a taller rectangle shifts y instead.
            if (cropWidth < cropHeight) {
                y += (cropHeight - cropWidth) / 2;
                cropHeight = cropWidth;
            } else if (cropWidth > cropHeight) {
                int cropHeight2 = cropHeight;
                x += (cropWidth - cropHeight2) / 2;
                cropWidth = cropHeight2;
            }
        }

        Bitmap newBitmap;
        try {
            // Keeps the source bitmap's config; if allocation fails, the error is reported and
            // null is returned instead of a bitmap.
            newBitmap = lib.image.bitmap.BitmapUtils.createBitmap(cropWidth, cropHeight, bitmap.getConfig());
        } catch (LException e) {
            reportError(e, null);
            return null;
        }

        Canvas canvas = new Canvas(newBitmap);
        if (this.circular) {
            // CLAMP tiling repeats the source's edge pixels for any part of the circle that lies
            // outside the source.
            this.paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            float radius = Math.min(cropWidth, cropHeight) * 0.5f;
            Path path = new Path();
            // The circle is built in source coordinates, centered on the crop rectangle, and the
            // translate below maps that rectangle's corner to the new bitmap's origin, so only the
            // inscribed circle is painted.
            path.addCircle((cropWidth * 0.5f) + x, (cropHeight * 0.5f) + y, radius, Path.Direction.CW);
            canvas.translate(-x, -y);
            canvas.drawPath(path, this.paint);
            // Clearing the shader keeps the shared paint plain for the next non-circular draw.
            this.paint.setShader(null);
        } else {
            // Negative offsets shift the source so the crop rectangle's top-left lands at (0,0) of
            // the new bitmap; anything outside falls off the canvas.
            lib.image.bitmap.BitmapUtils.drawBitmap(canvas, bitmap, -x, -y, this.paint, false);
        }

        lib.image.bitmap.BitmapUtils.releaseCanvas(canvas);
        // Reports the cropped size back through the request so the caller sees the new dimensions.
        request.width = newBitmap.getWidth();
        request.height = newBitmap.getHeight();
        return newBitmap;
    }

    @Override
    public void loadParams(AppDatabase.PresetRecord presetRecord) {
        // Missing keys fall back to 100-pixel borders, a 100×100 size, position -1 (typed X/Y) and
        // a centered 1:1 ratio. These defaults differ from the field initializers. The keys must
        // stay identical to those in saveParams and saveByMode.
        this.cropMode = presetRecord.getString("CropMode", "Size");
        this.cropX = presetRecord.getInt("CropX", 0);
        this.cropY = presetRecord.getInt("CropY", 0);
        this.cropWidth = presetRecord.getInt("CropWidth", 100);
        this.cropHeight = presetRecord.getInt("CropHeight", 100);
        this.cropPosition = presetRecord.getInt("CropPosition", -1);
        this.cropLeft = presetRecord.getInt("CropLeft", 100);
        this.cropTop = presetRecord.getInt("CropTop", 100);
        this.cropRight = presetRecord.getInt("CropRight", 100);
        this.cropBottom = presetRecord.getInt("CropBottom", 100);
        this.ratioWidth = presetRecord.getFloat("CropRatioWidth", 1.0f);
        this.ratioHeight = presetRecord.getFloat("CropRatioHeight", 1.0f);
        this.ratioPosition = presetRecord.getInt("CropRatioPosition", 4);
        this.circular = presetRecord.getBoolean("CropCircular", false);
    }

    /**
     * Reads only the keys of the stored mode plus the circle flag; fields of the other modes keep
     * whatever values they already had, unlike loadParams.
     */
    public void loadByMode(AppDatabase.PresetRecord presetRecord) {
        this.cropMode = presetRecord.getString("CropMode", "Size");
        if ("Offset".equals(this.cropMode)) {
            this.cropLeft = presetRecord.getInt("CropLeft", 100);
            this.cropTop = presetRecord.getInt("CropTop", 100);
            this.cropRight = presetRecord.getInt("CropRight", 100);
            this.cropBottom = presetRecord.getInt("CropBottom", 100);
        } else if ("Ratio".equals(this.cropMode)) {
            this.ratioWidth = presetRecord.getFloat("CropRatioWidth", 1.0f);
            this.ratioHeight = presetRecord.getFloat("CropRatioHeight", 1.0f);
            this.ratioPosition = presetRecord.getInt("CropRatioPosition", 4);
        } else {
            this.cropX = presetRecord.getInt("CropX", 0);
            this.cropY = presetRecord.getInt("CropY", 0);
            this.cropWidth = presetRecord.getInt("CropWidth", 100);
            this.cropHeight = presetRecord.getInt("CropHeight", 100);
            this.cropPosition = presetRecord.getInt("CropPosition", -1);
        }
        this.circular = presetRecord.getBoolean("CropCircular", false);
    }

    /**
     * Writes every field regardless of mode, so a preset restored with loadParams brings back the
     * inactive modes' values too.
     */
    @Override
    public void saveParams(AppDatabase.PresetRecord presetRecord) {
        presetRecord.putString("CropMode", this.cropMode);
        presetRecord.putInt("CropX", this.cropX);
        presetRecord.putInt("CropY", this.cropY);
        presetRecord.putInt("CropWidth", this.cropWidth);
        presetRecord.putInt("CropHeight", this.cropHeight);
        presetRecord.putInt("CropPosition", this.cropPosition);
        presetRecord.putInt("CropLeft", this.cropLeft);
        presetRecord.putInt("CropTop", this.cropTop);
        presetRecord.putInt("CropRight", this.cropRight);
        presetRecord.putInt("CropBottom", this.cropBottom);
        presetRecord.putFloat("CropRatioWidth", this.ratioWidth);
        presetRecord.putFloat("CropRatioHeight", this.ratioHeight);
        presetRecord.putInt("CropRatioPosition", this.ratioPosition);
        presetRecord.putBoolean("CropCircular", this.circular);
    }

    /**
     * Mirror of loadByMode: only the current mode's keys and the circle flag are written, and keys
     * of other modes already in the record are left as they are.
     */
    public void saveByMode(AppDatabase.PresetRecord presetRecord) {
        presetRecord.putString("CropMode", this.cropMode);
        if ("Offset".equals(this.cropMode)) {
            presetRecord.putInt("CropLeft", this.cropLeft);
            presetRecord.putInt("CropTop", this.cropTop);
            presetRecord.putInt("CropRight", this.cropRight);
            presetRecord.putInt("CropBottom", this.cropBottom);
        } else if ("Ratio".equals(this.cropMode)) {
            presetRecord.putFloat("CropRatioWidth", this.ratioWidth);
            presetRecord.putFloat("CropRatioHeight", this.ratioHeight);
            presetRecord.putInt("CropRatioPosition", this.ratioPosition);
        } else {
            presetRecord.putInt("CropX", this.cropX);
            presetRecord.putInt("CropY", this.cropY);
            presetRecord.putInt("CropWidth", this.cropWidth);
            presetRecord.putInt("CropHeight", this.cropHeight);
            presetRecord.putInt("CropPosition", this.cropPosition);
        }
        presetRecord.putBoolean("CropCircular", this.circular);
    }

    @Override
    public String validate(OptionPanel optionPanel) {
        // The getView indices follow the addView order in buildView: 0 mode radios, 1 position
        // button, 2 X/Y and left/top rows, 3 size, right/bottom and ratio rows, 4 circular box.
        // Reordering those calls breaks these casts and lookups.
        View view2 = optionPanel.getView(2);
        // Empty or unparseable fields read as 0. That value then fails the Size (below 1) and
        // Ratio (below 0.1) checks, and counts as no border in Offset mode.
        this.cropX = ViewUtils.getIntOrDefault((EditText) view2.findViewById(res.ViewIds.cropXInput), 0);
        this.cropY = ViewUtils.getIntOrDefault((EditText) view2.findViewById(res.ViewIds.cropYInput), 0);
        this.cropLeft = ViewUtils.getIntOrDefault((EditText) view2.findViewById(res.ViewIds.cropLeftInput), 0);
        this.cropTop = ViewUtils.getIntOrDefault((EditText) view2.findViewById(res.ViewIds.cropTopInput), 0);

        View view3 = optionPanel.getView(3);
        // All fields are copied into the effect before the mode is checked, so they stay updated
        // even when an error string is returned.
        this.cropWidth = ViewUtils.getIntOrDefault((EditText) view3.findViewById(res.ViewIds.cropWidthInput), 0);
        this.cropHeight = ViewUtils.getIntOrDefault((EditText) view3.findViewById(res.ViewIds.cropHeightInput), 0);
        this.cropRight = ViewUtils.getIntOrDefault((EditText) view3.findViewById(res.ViewIds.cropRightInput), 0);
        this.cropBottom = ViewUtils.getIntOrDefault((EditText) view3.findViewById(res.ViewIds.cropBottomInput), 0);
        this.ratioWidth = ViewUtils.getFloatOrDefault((EditText) view3.findViewById(res.ViewIds.ratioWidthInput), 0.0f);
        this.ratioHeight = ViewUtils.getFloatOrDefault((EditText) view3.findViewById(res.ViewIds.ratioHeightInput), 0.0f);

        // Returns an error message, built from a template with the offending field's label as
        // "name", or null when the chosen mode's values pass.
        this.circular = ((CheckBox) optionPanel.getView(4)).isChecked();

        View view4 = optionPanel.getView(0);
        RadioButton radioSize = (RadioButton) view4.findViewById(res.ViewIds.sizeModeRadio);
        RadioButton radioOffset = (RadioButton) view4.findViewById(res.ViewIds.offsetModeRadio);

        // Ratio is chosen by elimination when neither the Size nor the Offset radio is checked.
        if (radioSize.isChecked()) {
            this.cropMode = "Size";
            if (this.cropWidth < 1) {
                app.storage.Template template = new app.storage.Template(getString(261));
                StringBuilder labelBuilder = new StringBuilder();
                labelBuilder.append(getString(104));
                template.putValue("name", labelBuilder.toString());
                return template.render();
            } else if (this.cropHeight < 1) {
                app.storage.Template template2 = new app.storage.Template(getString(261));
                StringBuilder labelBuilder2 = new StringBuilder();
                labelBuilder2.append(getString(105));
                template2.putValue("name", labelBuilder2.toString());
                return template2.render();
            }
        } else if (radioOffset.isChecked()) {
            this.cropMode = "Offset";
            // Only all four borders at zero or below is rejected; a single positive border, such
            // as left 10 with the rest 0, passes.
            if (this.cropLeft <= 0 && this.cropTop <= 0 && this.cropRight <= 0 && this.cropBottom <= 0) {
                app.storage.Template template3 = new app.storage.Template(getString(261));
                StringBuilder labelBuilder3 = new StringBuilder();
                labelBuilder3.append(getString(109));
                labelBuilder3.append("/");
                labelBuilder3.append(getString(112));
                labelBuilder3.append("/");
                labelBuilder3.append(getString(111));
                labelBuilder3.append("/");
                labelBuilder3.append(getString(114));
                template3.putValue("name", labelBuilder3.toString());
                return template3.render();
            }
        } else {
            this.cropMode = "Ratio";
            // Both ratio sides must lie in 0.1..100000, and the allowed range is appended to the
            // message text.
            if (this.ratioWidth < 0.1f || this.ratioWidth > 100000.0f || this.ratioHeight < 0.1f || this.ratioHeight > 100000.0f) {
                app.storage.Template template4 = new app.storage.Template(getString(261));
                template4.putValue("name", getString(153));
                return template4.render() + " ( " + 0.1f + " ~ " + 100000.0f + " )";
            }
        }
        return null;
    }

    @Override
    public void buildView(OptionPanel optionPanel, Context context, boolean z) {
        // Match-parent width, wrap-content height and weight 1, so the two fields in a row share
        // its width equally.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2, 1.0f);

        RadioGroup radioGroup = new RadioGroup(context);
        // Orientation 0 is horizontal and 1 is vertical for these LinearLayout and RadioGroup
        // containers.
        radioGroup.setOrientation(0);
        RadioGroup.LayoutParams radioGroupParams = new RadioGroup.LayoutParams(-1, -2, 1.0f);
        final RadioButton radioSize = ViewUtils.createCenteredCompoundView(context);
        radioSize.setId(res.ViewIds.sizeModeRadio);
        radioSize.setText(getString(152));
        radioGroup.addView(radioSize, radioGroupParams);
        final RadioButton radioOffset = ViewUtils.createCenteredCompoundView(context);
        radioOffset.setId(res.ViewIds.offsetModeRadio);
        radioOffset.setText(getString(167));
        radioGroup.addView(radioOffset, radioGroupParams);
        AppCompatRadioButton radioRatio = ViewUtils.createCenteredCompoundView(context);
        radioRatio.setId(res.ViewIds.ratioModeRadio);
        radioRatio.setText(getString(153));
        radioGroup.addView(radioRatio, radioGroupParams);
        optionPanel.addView(radioGroup);

        LinearLayout positionContainer = new LinearLayout(context);
        positionContainer.setOrientation(1);
        final Button positionButton = ViewUtils.createButton(context);
        positionContainer.addView(positionButton);
        optionPanel.addView(positionContainer);

        LinearLayout positionBlock = new LinearLayout(context);
        positionBlock.setOrientation(1);
        // Kept in a variable so updatePositionButton can enable or disable the X/Y fields when the
        // Size anchor changes.
        final LinearLayout positionInputsRow = new LinearLayout(context);
        positionInputsRow.setOrientation(0);
        positionBlock.addView(positionInputsRow);
        positionInputsRow.addView(createIntField(context, res.ViewIds.cropXInput, this.cropX, "X", true), layoutParams);
        TextView sepText = ViewUtils.createTextView(context);
        sepText.setText(" × ");
        positionInputsRow.addView(sepText);
        positionInputsRow.addView(createIntField(context, res.ViewIds.cropYInput, this.cropY, "Y", true), layoutParams);

        // Left/top border fields, shown only in Offset mode; they share the block at panel index 2
        // with the X/Y row.
        final LinearLayout borderInputsRow = new LinearLayout(context);
        borderInputsRow.setOrientation(0);
        positionBlock.addView(borderInputsRow);
        borderInputsRow.addView(createIntField(context, res.ViewIds.cropLeftInput, this.cropLeft, util.ResourceUtils.getString(context, 109), true), layoutParams);
        TextView sepText2 = ViewUtils.createTextView(context);
        sepText2.setText(" × ");
        borderInputsRow.addView(sepText2);
        borderInputsRow.addView(createIntField(context, res.ViewIds.cropTopInput, this.cropTop, util.ResourceUtils.getString(context, 112), true), layoutParams);
        optionPanel.addView(positionBlock);

        LinearLayout sizeBlock = new LinearLayout(context);
        sizeBlock.setOrientation(1);
        optionPanel.addView(sizeBlock);
        LinearLayout sizeRow1 = new LinearLayout(context);
        sizeRow1.setOrientation(0);
        sizeBlock.addView(sizeRow1);
        TextInputLayout widthLayout = createIntField(context, res.ViewIds.cropWidthInput, this.cropWidth, util.ResourceUtils.getString(context, 104), true);
        sizeRow1.addView(widthLayout, layoutParams);
        TextView sepText3 = ViewUtils.createTextView(context);
        sepText3.setText(" × ");
        sizeRow1.addView(sepText3);
        // The last field of each row uses z to choose between Next and Done on the keyboard.
        sizeRow1.addView(createIntField(context, res.ViewIds.cropHeightInput, this.cropHeight, util.ResourceUtils.getString(context, 105), z), layoutParams);

        LinearLayout sizeRow2 = new LinearLayout(context);
        sizeRow2.setOrientation(0);
        sizeBlock.addView(sizeRow2);
        sizeRow2.addView(createIntField(context, res.ViewIds.cropRightInput, this.cropRight, util.ResourceUtils.getString(context, 111), true), layoutParams);
        TextView sepSize2 = ViewUtils.createTextView(context);
        sepSize2.setText(" × ");
        sizeRow2.addView(sepSize2);
        sizeRow2.addView(createIntField(context, res.ViewIds.cropBottomInput, this.cropBottom, util.ResourceUtils.getString(context, 114), z), layoutParams);

        LinearLayout ratioBlock = new LinearLayout(context);
        ratioBlock.setOrientation(0);
        sizeBlock.addView(ratioBlock);
        TextInputLayout ratioWidthLayout = createFloatField(context, res.ViewIds.ratioWidthInput, this.ratioWidth, util.ResourceUtils.getString(context, 104), true);
        ratioBlock.addView(ratioWidthLayout, layoutParams);
        TextView sepText4 = ViewUtils.createTextView(context);
        sepText4.setText(" : ");
        ratioBlock.addView(sepText4);
        TextInputLayout ratioHeightLayout = createFloatField(context, res.ViewIds.ratioHeightInput, this.ratioHeight, util.ResourceUtils.getString(context, 105), z);
        ratioBlock.addView(ratioHeightLayout, layoutParams);
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(-2, -2);
        // Gravity 16 centers the image buttons vertically within the ratio row.
        btnParams.gravity = 16;
        androidx.appcompat.widget.AppCompatImageButton swapButton = ViewUtils.createImageButton(context);
        swapButton.setImageDrawable(util.ResourceUtils.getDrawable(context, res.DrawableIds.swapIcon));
        // Swaps the two ratio fields' text in place; the effect's own ratio fields change only
        // when validate reads the panel.
        swapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Editable tmp = ratioWidthLayout.getEditText().getText();
                ratioWidthLayout.getEditText().setText(ratioHeightLayout.getEditText().getText());
                ratioHeightLayout.getEditText().setText(tmp);
            }
        });
        ratioBlock.addView(swapButton, btnParams);
        androidx.appcompat.widget.AppCompatImageButton presetButton = ViewUtils.createImageButton(context);
        presetButton.setImageDrawable(util.ResourceUtils.getDrawable(context, res.DrawableIds.listIcon));
        // Opens the preset list, which writes the chosen ratio into these two fields rather than
        // into the effect.
        presetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRatioPresetList(context, ratioWidthLayout.getEditText(), ratioHeightLayout.getEditText());
            }
        });
        ratioBlock.addView(presetButton, btnParams);

        AppCompatCheckBox circularCheck = ViewUtils.createCheckBox(context);
        circularCheck.setText(util.ResourceUtils.getString(context, 702));
        circularCheck.setChecked(this.circular);
        optionPanel.addView(circularCheck);

        // Size mode offers the list with a typed "(X, Y)" entry; in Ratio mode only the nine
        // anchors are offered. Offset mode hides the button, so it never reaches here.
        positionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (radioSize.isChecked()) {
                    showOffsetPositionList(context, positionButton, positionInputsRow);
                } else {
                    showRatioPositionList(context, positionButton, positionInputsRow);
                }
            }
        });
        // Gives the button an initial label; the listener call at the end of this method updates
        // it again for the mode that gets checked.
        updatePositionButton(context, "Ratio".equals(this.cropMode), positionButton, positionInputsRow);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Visibility 0 shows a view and 8 removes it from layout. Each branch shows
                // exactly the rows its mode uses and refreshes the button label for Size and
                // Ratio.
                if (radioSize.isChecked()) {
                    positionButton.setVisibility(0);
                    updatePositionButton(context, false, positionButton, positionInputsRow);
                    positionInputsRow.setVisibility(0);
                    borderInputsRow.setVisibility(8);
                    sizeRow1.setVisibility(0);
                    sizeRow2.setVisibility(8);
                    ratioBlock.setVisibility(8);
                } else if (radioOffset.isChecked()) {
                    positionButton.setVisibility(8);
                    positionInputsRow.setVisibility(8);
                    borderInputsRow.setVisibility(0);
                    sizeRow1.setVisibility(8);
                    sizeRow2.setVisibility(0);
                    ratioBlock.setVisibility(8);
                } else {
                    positionButton.setVisibility(0);
                    updatePositionButton(context, true, positionButton, positionInputsRow);
                    positionInputsRow.setVisibility(8);
                    borderInputsRow.setVisibility(8);
                    sizeRow1.setVisibility(8);
                    sizeRow2.setVisibility(8);
                    ratioBlock.setVisibility(0);
                }
            }
        };
        radioSize.setOnClickListener(listener);
        radioOffset.setOnClickListener(listener);
        radioRatio.setOnClickListener(listener);

        // Checks the radio for the stored mode and runs the listener once so the rows match it. A
        // null or unknown mode is normalised to "Size" here, so cropMode is set after this method.
        if ("Offset".equals(this.cropMode)) {
            radioOffset.setChecked(true);
            listener.onClick(radioOffset);
        } else if ("Ratio".equals(this.cropMode)) {
            radioRatio.setChecked(true);
            listener.onClick(radioRatio);
        } else {
            this.cropMode = "Size";
            radioSize.setChecked(true);
            listener.onClick(radioSize);
        }
    }

    /**
     * Built-in ratios come first, and their count is passed to applyOrder together with the saved
     * order string. The loop below reads the ordered result from ratios2.
     */
    private void showRatioPresetList(Context context, final EditText widthInput, final EditText heightInput) {
        // Built-in ratios go first, and size marks where they end before the extra ratios are
        // appended.
        List<AspectRatio> builtIn = new ArrayList<>();
        builtIn.addAll(AspectRatio.getDefaultRatios());
        int size = builtIn.size();
        builtIn.addAll(AspectRatio.getExtraRatios());
        int size2 = builtIn.size();

        AspectRatio[] ratios = builtIn.toArray(new AspectRatio[size2]);
        AspectRatio[] ratios2 = new AspectRatio[size2];
        // The stored order string may be empty, in which case applyOrder receives "" as the order.
        String order = AppDatabase.getInstance().getString("Crop.CropRatioOrder", "");
        AspectRatio.applyOrder(order, ratios, ratios2, size);

        OptionDialogBuilder builder = new OptionDialogBuilder(context);
        builder.setTitle(getString(686));
        builder.setButtonText(1, util.ResourceUtils.getString(context, 51));

        List<OptionDialogBuilder.ListItem> items = new ArrayList<>();
        // Only ratios with positive sides are listed; ratios is reused to map list index to ratio.
        int filteredCount = 0;
        for (int i = 0; i < size2; i++) {
            AspectRatio ratio = ratios2[i];
            if (ratio.getRatioB() > 0.0f && ratio.getRatioA() > 0.0f) {
                items.add(new OptionDialogBuilder.ListItem(ratio.getLabel(context, false)));
                ratios[filteredCount] = ratio;
                filteredCount++;
            }
        }

        // -1 leaves no entry preselected, because the current ratio is in the text fields rather
        // than in the list.
        builder.setItems(items, -1);
        builder.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
            @Override
            public void onItemSelected(OptionDialogBuilder dialog, int which) {
                dialog.dismissDialog();
                // Indexes the compacted ratios array, so which matches the filtered list rather
                // than ratios2; getRatioB fills the width field and getRatioA the height field.
                float widthValue = ratios[which].getRatioB();
                float heightValue = ratios[which].getRatioA();
                int w = (int) widthValue;
                // Whole values are written without a fraction, the same way createFloatField
                // formats them.
                if (widthValue == w) {
                    widthInput.setText("" + w);
                } else {
                    widthInput.setText("" + widthValue);
                }
                int h = (int) heightValue;
                if (heightValue == h) {
                    heightInput.setText("" + h);
                } else {
                    heightInput.setText("" + heightValue);
                }
            }
        });
        builder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder dialog, int which) {
                dialog.dismissDialog();
            }
        });
        builder.show();
    }

    /**
     * Stores the chosen anchor straight into ratioPosition, without waiting for validate, and then
     * refreshes the button label.
     */
    private void showRatioPositionList(Context context, final Button button, final LinearLayout layout) {
        final int[] options = {0, 1, 2, 3, 4, 5, 6, 7, 8};
        OptionDialogBuilder builder = new OptionDialogBuilder(context);
        builder.setButtonText(1, util.ResourceUtils.getString(context, 51));
        List<OptionDialogBuilder.ListItem> items = new ArrayList<>();
        // Highlights the center entry when ratioPosition is not one of the nine anchors.
        int selectedIdx = 4;
        for (int i = 0; i < 9; i++) {
            items.add(new OptionDialogBuilder.ListItem(Alignment.getLabel(context, options[i])));
            if (options[i] == this.ratioPosition) {
                selectedIdx = i;
            }
        }
        builder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder dialog, int which) {
                dialog.dismissDialog();
            }
        });
        builder.setItems(items, selectedIdx);
        builder.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
            @Override
            public void onItemSelected(OptionDialogBuilder dialog, int which) {
                dialog.dismissDialog();
                CropEffect.this.ratioPosition = options[which];
                updatePositionButton(context, true, button, layout);
            }
        });
        builder.show();
    }

    /**
     * List index 0 is the typed "(X, Y)" entry and index i+1 is anchor options[i], so choosing
     * index 5 stores anchor 4 and choosing index 0 stores -1.
     */
    private void showOffsetPositionList(Context context, final Button button, final LinearLayout layout) {
        final int[] options = {0, 1, 2, 3, 4, 5, 6, 7, 8};
        OptionDialogBuilder builder = new OptionDialogBuilder(context);
        builder.setButtonText(1, util.ResourceUtils.getString(context, 51));
        List<OptionDialogBuilder.ListItem> items = new ArrayList<>();
        // Stays on the "(X, Y)" entry when cropPosition is not one of the nine anchors, such as
        // the default -1.
        int selectedIdx = 0;
        items.add(new OptionDialogBuilder.ListItem("(X, Y)"));
        for (int i = 0; i < 9; i++) {
            items.add(new OptionDialogBuilder.ListItem(Alignment.getLabel(context, options[i])));
            if (options[i] == this.cropPosition) {
                selectedIdx = i + 1;
            }
        }
        builder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder dialog, int which) {
                dialog.dismissDialog();
            }
        });
        builder.setItems(items, selectedIdx);
        builder.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
            @Override
            public void onItemSelected(OptionDialogBuilder dialog, int which) {
                dialog.dismissDialog();
                int position = -1;
                if (which >= 1) {
                    position = options[which - 1];
                }
                // Written to the field immediately, like ratioPosition, then the X/Y row is
                // enabled or disabled to match.
                CropEffect.this.cropPosition = position;
                updatePositionButton(context, false, button, layout);
            }
        });
        builder.show();
    }

    /**
     * In Ratio mode only the label changes. In Size mode the label follows cropPosition, and the
     * X/Y row's children, the separator included, are enabled only when processBitmap will use the
     * typed coordinates.
     */
    private void updatePositionButton(Context context, boolean isRatio, Button button, LinearLayout layout) {
        if (isRatio) {
            button.setText(Alignment.getLabel(context, this.ratioPosition));
            return;
        }
        // Positions 0..8 are fixed anchors; anything else means the X/Y inputs are used.
        int i = this.cropPosition;
        if (i < 0 || i > 8) {
            int count = layout.getChildCount();
            for (int i2 = 0; i2 < count; i2++) {
                layout.getChildAt(i2).setEnabled(true);
            }
            button.setText("(X, Y)");
            return;
        }
        int count2 = layout.getChildCount();
        // An anchor overrides the typed X/Y in processBitmap, so the inputs are disabled rather
        // than hidden, which keeps their values for later.
        for (int i3 = 0; i3 < count2; i3++) {
            layout.getChildAt(i3).setEnabled(false);
        }
        button.setText(Alignment.getLabel(context, this.cropPosition));
    }
}
