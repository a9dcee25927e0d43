/*
 * Adds margins around an image by building a larger bitmap, filling it with the background color
 * and drawing the source inside at the left/top offset. loadParams fills the margin and color
 * fields from a preset, with defaults of 20 px per side and transparent. buildView shows those
 * values as two rows of number fields and a color label. validate then reads the fields back from
 * those rows, so buildView must run first. Picking a color writes backgroundColor at once, and
 * saveParams stores all five values under the same keys that loadParams reads.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Objects;

import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.widget.ColorLabelView;
import lib.widget.ColorPickerBase;
import lib.widget.ViewUtils;
import app.database.AppDatabase.PresetRecord;
import res.ViewIds;
import app.storage.Template;

public class MarginEffect extends ImageEffect {

    /**
     * Margin sizes in pixels for each side. loadParams and validate set them, and processBitmap
     * and buildView read them.
     */
    private int                  marginLeft            = 0;
    private int                  marginTop             = 0;
    private int                  marginRight           = 0;
    private int                  marginBottom          = 0;
    /**
     * Packed ARGB color. 0 equals Color.TRANSPARENT, so the margins stay see-through until a color
     * is picked.
     */
    private int                  backgroundColor       = 0;

    /**
     * One Paint reused for every draw, with bitmap filtering on and dithering off.
     */
    private final Paint paint;

    public MarginEffect(Context context, String effectName, String optionTitle) {
        super(context, effectName, optionTitle);

        this.paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
    }


    /**
     * Builds one numeric field with the given id so validate can find it later with findViewById.
     * nextField selects the Next IME action for the fields in the chain and Done for the last one.
     */
    private TextInputLayout createField(Context context, @IdRes int id, int value, String name, boolean nextField) {
        TextInputLayout layout = ViewUtils.createTextInputLayout(context);
        layout.setHint(name);

        EditText editText = Objects.requireNonNull(layout.getEditText());
        editText.setId(id);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtils.setImeAction(editText, nextField ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
        // Concatenating with an empty string turns the int into text, so 20 becomes "20".
        editText.setText("" + value);
        ViewUtils.moveCursorToEndDeferred(editText);
        return layout;
    }

    @Override
    protected Bitmap processBitmap(Context context, ImageRequest request, Bitmap bitmap) {
        Bitmap result;
        try {
            result = BitmapUtils.createBitmap(
                bitmap.getWidth() + marginLeft + marginRight,
                bitmap.getHeight() + marginTop + marginBottom,
                bitmap.getConfig()
            );
        } catch (LException err) {
            reportError(err, null);
            return null;
        }

        Canvas canvas = new Canvas(result);
        // Fill the whole canvas with the background color, then draw the source at the left/top offset
        canvas.drawARGB(backgroundColor >> 24 & 0xff, backgroundColor >> 16 & 0xff, backgroundColor >> 8 & 0xff, backgroundColor & 0xff);

        // The source lands at (marginLeft, marginTop), so the right and bottom margins are the
        // extra width and height left over past it.
        BitmapUtils.drawBitmap(canvas, bitmap, marginLeft, marginTop, paint, false);
        BitmapUtils.releaseCanvas(canvas);

        // Writes the grown size back to the request so later steps see the new dimensions.
        request.width = result.getWidth();
        request.height = result.getHeight();
        return result;
    }

    /**
     * Any missing key falls back to 20 px for a margin, or to transparent for the color.
     */
    private void readSettings(PresetRecord preset) {
        marginLeft = preset.getInt("MarginLeft", 20);
        marginTop = preset.getInt("MarginTop", 20);
        marginRight = preset.getInt("MarginRight", 20);
        marginBottom = preset.getInt("MarginBottom", 20);
        backgroundColor = preset.getInt("MarginBackgroundColor", Color.TRANSPARENT);
    }

    @Override
    public void loadParams(PresetRecord settings) {
        readSettings(settings);
    }

    /**
     * Uses the same keys as readSettings, so a saved preset loads back to the same values.
     */
    private void writeSettings(PresetRecord preset) {
        preset.putInt("MarginLeft", marginLeft);
        preset.putInt("MarginTop", marginTop);
        preset.putInt("MarginRight", marginRight);
        preset.putInt("MarginBottom", marginBottom);
        preset.putInt("MarginBackgroundColor", backgroundColor);
    }

    @Override
    public void saveParams(PresetRecord settings) {
        writeSettings(settings);
    }

    @Override
    public String validate(OptionPanel panel) {
        View view1 = panel.getView(0);
        // Panel views 0 and 1 must be the rows added by buildView in that order: left and top
        // first, then right and bottom. Fields are read with 0 as the default. The values are
        // stored even if the check below fails.
        marginLeft = ViewUtils.getIntOrDefault((EditText) view1.findViewById(ViewIds.left), 0);
        marginTop = ViewUtils.getIntOrDefault((EditText) view1.findViewById(ViewIds.top), 0);

        View view2 = panel.getView(1);
        marginRight = ViewUtils.getIntOrDefault((EditText) view2.findViewById(ViewIds.right), 0);
        marginBottom = ViewUtils.getIntOrDefault((EditText) view2.findViewById(ViewIds.bottom), 0);
        // At least one margin must be positive
        if (marginLeft <= 0 && marginTop <= 0 && marginRight <= 0 && marginBottom <= 0) {
            // The template's "name" placeholder is filled with the four field labels joined by
            // slashes. These are the same resource ids that buildView uses for the hints.
            Template template = new Template(getString(261));
            template.putValue(
                "name",
                getString(109) + "/" + getString(112) + "/" +
                getString(111) + "/" + getString(114)
            );
            return template.render();
        }
        return null;
    }

    @Override
    public void buildView(OptionPanel panel, Context context, boolean hasNext) {
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT. With weight 1 on both fields, the two fields
        // in a row split the width evenly around the × label.
        LinearLayout.LayoutParams loneWeight = new LinearLayout.LayoutParams(-1, -2, 1.0F);
        LinearLayout topRow = new LinearLayout(context);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.addView(
            createField(context, ViewIds.left, marginLeft, util.ResourceUtils.getString(context, 109), true),
            loneWeight
        );

        TextView timesLabel1 = ViewUtils.createStartAlignedTextView(context);
        timesLabel1.setText(" \u00d7 ");
        topRow.addView(timesLabel1);
        topRow.addView(
            createField(context, ViewIds.top, marginTop, util.ResourceUtils.getString(context, 112), true),
            loneWeight
        );
        panel.addView(topRow);

        LinearLayout bottomRow = new LinearLayout(context);
        bottomRow.setOrientation(LinearLayout.HORIZONTAL);
        bottomRow.addView(
            createField(context, ViewIds.right, marginRight, util.ResourceUtils.getString(context, 111), true),
            loneWeight
        );

        TextView timesLabel2 = ViewUtils.createStartAlignedTextView(context);
        timesLabel2.setText(" \u00d7 ");
        bottomRow.addView(timesLabel2);
        bottomRow.addView(
            createField(context, ViewIds.bottom, marginBottom, util.ResourceUtils.getString(context, 114), hasNext),
            loneWeight
        );
        panel.addView(bottomRow);

        LinearLayout colorLayout = new LinearLayout(context);
        colorLayout.setOrientation(LinearLayout.HORIZONTAL);
        colorLayout.setGravity(Gravity.CENTER_VERTICAL);
        ColorLabelView colorLabel = new ColorLabelView(context);
        colorLabel.setLabel(util.ResourceUtils.getString(context, 142) + " ", true);
        colorLabel.setColor(backgroundColor);
        // A tap builds a picker seeded with the current color. Choosing a color updates
        // backgroundColor and the label directly, without going through validate.
        colorLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                colorPicker(context);
            }

            private ColorPickerBase colorPicker(Context pickerContext) {
                ColorPickerBase picker = new ColorPickerBase() {
                    @Override
                    public int getInitialColor() {
                        return backgroundColor;
                    }

                    @Override
                    public void onColorSelected(int color) {
                        backgroundColor = color;
                        colorLabel.setColor(backgroundColor);
                    }
                };

                picker.setTitle(util.ResourceUtils.getString(pickerContext, 142));
                picker.setEyedropperEnabled(false);
                // Alpha is enabled so a fully or partly transparent margin can be chosen.
                picker.setAlphaEnabled(true);
                picker.buildView(pickerContext);
                return picker;
            }
        });
        colorLayout.addView(colorLabel, loneWeight);
        panel.addView(colorLayout);
    }

}
