/*
 * Outlines the opaque part of the source. A copy recoloured to a flat silhouette is stamped at
 * many points on a circle of radius t around the image, and the image itself is then drawn on top
 * at (t, t). The layout grows by t on every side.
 */
package filters2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;

import filter.ColorParameter;
import filter.IntParameter;
import lib.image.bitmap.BitmapUtils;

/**
 * A stroke of one colour around the outline of the image: around its opaque part, so a cut-out
 * gets an outline that follows its shape, a plain photo a border.
 */
class StrokeFilter extends FrameFilter {
    private final Paint paint;

    public StrokeFilter(Context context, String name, String title) {
        super(context, name, title);
        addParameter(new IntParameter("Thickness", util.ResourceUtils.getString(context, 157), 1, 100, 20));
        addParameter(new ColorParameter("Color", util.ResourceUtils.getString(context, 141), Color.WHITE, 3));
        paint = createPaint();
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        int t = marginLength(((IntParameter) getParameter(0)).getValue(), src);
        int color = ((ColorParameter) getParameter(1)).getColor();
        Canvas cv = new Canvas(dst);
        Rect layout = begin(cv, dst, src.getWidth() + 2 * t, src.getHeight() + 2 * t);
        // the silhouette of the image in the stroke colour, drawn around the image
        paint.setColorFilter(new ColorMatrixColorFilter(new float[]{
                0, 0, 0, 0, Color.red(color),
                0, 0, 0, 0, Color.green(color),
                0, 0, 0, 0, Color.blue(color),
                0, 0, 0, Color.alpha(color) / 255.0f, 0}));
        // The number of stamps grows with the thickness but stays within 16..64: t = 3 gives 16, t
        // = 10 gives 40, t = 20 gives 64.
        int steps = Math.max(16, Math.min(64, t * 4));
        for (int i = 0; i < steps; i++) {
            double a = 2 * Math.PI * i / steps;
            BitmapUtils.drawBitmap(cv, src, t + (float) (t * Math.cos(a)), t + (float) (t * Math.sin(a)), paint, false);
        }
        // The filter must be removed before the last draw, or the image itself would come out as a
        // silhouette; it also leaves the reused Paint without a filter for the next call.
        paint.setColorFilter(null);
        BitmapUtils.drawBitmap(cv, src, t, t, paint, false);
        finish(cv, dst, layout);
        BitmapUtils.releaseCanvas(cv);
        return layout;
    }
}
