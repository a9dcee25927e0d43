/*
 * Rotates a bitmap by -90, +90 or 180 degrees as an image effect, with the angle picked from a row
 * of radio buttons and kept in preset records under RotateAngle. buildView checks the button that
 * matches the stored angle, validate reads the checked button back into angle, and processBitmap
 * draws the source onto a new bitmap through a translated and rotated canvas. The EXIF button
 * stores 0, which takes no rotation branch in processBitmap, so the pixels are copied unrotated.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;

import app.database.AppDatabase.PresetRecord;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.widget.ViewUtils;
import res.ViewIds;

public class RotateEffect extends ImageEffect {
    private int angle;
    /**
     * Anti-aliased, filtering paint reused for every draw.
     */
    private final Paint paint;

    public RotateEffect(Context context, String tool, String effect) {
        super(context, tool, effect);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        this.paint = paint;
    }

    @Override
    protected Bitmap processBitmap(Context context, ImageRequest request, Bitmap src) {
        // request carries the current size in and the result size out.
        request.width = src.getWidth();
        request.height = src.getHeight();
        // Quarter turns swap width and height, e.g. a 400x300 source becomes 300x400; 180 and 0
        // keep the size.
        int w = angle == -90 || angle == 90 ? request.height : request.width;
        int h = angle == -90 || angle == 90 ? request.width : request.height;
        Bitmap tmp;
        try {
            // If creation fails, the error is reported and null returned, leaving request with the
            // source size.
            tmp = BitmapUtils.createBitmap(w, h, src.getConfig());
        } catch (LException e) {
            reportError(e, null);
            return null;
        }

        Canvas canvas = new Canvas(tmp);
        // Each translation moves the rotated image back into view: with W and H the source width
        // and height, a source point (x, y) lands at (y, W - x) for -90, at (H - y, x) for +90 and
        // at (W - x, H - y) for 180.
        if (angle == -90) {
            canvas.translate(0, request.width);
            canvas.rotate(angle, 0, 0);
        } else if (angle == 90) {
            canvas.translate(request.height, 0);
            canvas.rotate(angle, 0, 0);
        } else if (angle == 180) {
            canvas.translate(request.width, request.height);
            canvas.rotate(angle, 0, 0);
        }
        BitmapUtils.drawBitmap(canvas, src, 0, 0, paint, angle % 90 != 0);
        BitmapUtils.releaseCanvas(canvas);

        // Read back from tmp so the caller sees the rotated dimensions.
        request.width = tmp.getWidth();
        request.height = tmp.getHeight();

        return tmp;
    }

    private void readSettings(PresetRecord rec) {
        // A missing setting defaults to -90; any stored value is accepted here, and buildView
        // later replaces one outside the four known angles with -90.
        angle = rec.getInt("RotateAngle", -90);
    }

    @Override
    public void loadParams(PresetRecord rec) {
        readSettings(rec);
    }

    private void writeSettings(PresetRecord rec) {
        rec.putInt("RotateAngle", angle);
    }

    @Override
    public void saveParams(PresetRecord rec) {
        writeSettings(rec);
    }

    /**
     * Maps the checked button to its angle and returns null; with no button checked it sets 0 and
     * returns an error string.
     */
    @Override
    public String validate(OptionPanel panel) {
        View pageView = panel.getView(0);
        RadioGroup group = (RadioGroup) pageView.findViewById(ViewIds.radioGroup);
        int checkId = group.getCheckedRadioButtonId();
        if (checkId == ViewIds.rotateLeft) {
            angle = -90;
        } else if (checkId == ViewIds.rotateRight) {
            angle = 90;
        } else if (checkId == ViewIds.rotate180) {
            angle = 180;
        } else if (checkId == ViewIds.rotateExif) {
            angle = 0;
        } else {
            angle = 0;
            return "ERROR";
        }
        return null;
    }

    @Override
    public void buildView(OptionPanel panel, Context context, boolean advMode) {
        RadioGroup group = new RadioGroup(context);
        group.setId(ViewIds.radioGroup);
        group.setOrientation(LinearLayout.HORIZONTAL);
        // Weight 1 for every button shares the row equally among the four.
        RadioGroup.LayoutParams params =
                new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1);

        AppCompatRadioButton radioButton = ViewUtils.createCenteredCompoundView(context);
        radioButton.setId(ViewIds.rotateLeft);
        radioButton.setText("-90°");
        group.addView(radioButton, params);

        radioButton = ViewUtils.createCenteredCompoundView(context);
        radioButton.setId(ViewIds.rotateRight);
        radioButton.setText("+90°");
        group.addView(radioButton, params);

        radioButton = ViewUtils.createCenteredCompoundView(context);
        radioButton.setId(ViewIds.rotate180);
        radioButton.setText("180°");
        group.addView(radioButton, params);

        radioButton = ViewUtils.createCenteredCompoundView(context);
        radioButton.setId(ViewIds.rotateExif);
        radioButton.setText("EXIF");
        group.addView(radioButton, params);

        // The stored angle selects the initially checked button, so reopening the panel shows the
        // saved choice.
        if (angle == -90) {
            group.check(ViewIds.rotateLeft);
        } else if (angle == 90) {
            group.check(ViewIds.rotateRight);
        } else if (angle == 180) {
            group.check(ViewIds.rotate180);
        } else if (angle == 0) {
            group.check(ViewIds.rotateExif);
        } else {
            angle = -90;
            group.check(ViewIds.rotateLeft);
        }
        panel.addView(group);
    }
}
