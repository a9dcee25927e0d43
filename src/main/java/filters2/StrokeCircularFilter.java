/*
 * Crops the source to the centred square of its shorter side, shows it as a disc and surrounds it
 * with a solid ring as thick as the margin. begin and finish from FrameFilter frame the drawing in
 * a square layout; the one Paint is reused, so its shader is removed after each call.
 */
package filters2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

import filter.ColorParameter;
import filter.IntParameter;
import lib.image.bitmap.BitmapUtils;

/**
 * The image cut to a circle (the middle of its shorter side) inside a ring of one colour.
 */
class StrokeCircularFilter extends FrameFilter {
    private final Paint paint;

    public StrokeCircularFilter(Context context, String name, String title) {
        super(context, name, title);
        addParameter(new IntParameter("Thickness", util.ResourceUtils.getString(context, 157), 1, 100, 20));
        addParameter(new ColorParameter("Color", util.ResourceUtils.getString(context, 141), Color.WHITE, 3));
        paint = createPaint();
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        int t = marginLength(((IntParameter) getParameter(0)).getValue(), src);
        int color = ((ColorParameter) getParameter(1)).getColor();
        int d = Math.min(src.getWidth(), src.getHeight());
        float size = d + 2 * t;
        Canvas cv = new Canvas(dst);
        Rect layout = begin(cv, dst, size, size);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        // A full disc in the ring colour comes first; the image disc drawn next is d / 2 in
        // radius, so a ring t wide stays visible around it.
        cv.drawCircle(size / 2, size / 2, size / 2, paint);
        BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix m = new Matrix();
        // Moves the centred square of the source to (t, t): a 600x400 source with t = 20 has d =
        // 400 and gets an offset of (-80, 20).
        m.setTranslate(t - (src.getWidth() - d) / 2.0f, t - (src.getHeight() - d) / 2.0f);
        shader.setLocalMatrix(m);
        paint.setColor(Color.BLACK);
        paint.setShader(shader);
        cv.drawCircle(size / 2, size / 2, d / 2.0f, paint);
        paint.setShader(null);
        finish(cv, dst, layout);
        BitmapUtils.releaseCanvas(cv);
        return layout;
    }
}
