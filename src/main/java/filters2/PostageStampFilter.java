/*
 * Draws a coloured border around the image through FrameFilter's begin and finish, punches round
 * holes into its edges with a clearing paint, then draws the image. Hole size and spacing follow
 * from the margin, so they scale with the image. Returns the layout rect for cropping.
 */
package filters2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import filter.ColorParameter;
import filter.IntParameter;
import lib.image.bitmap.BitmapUtils;

/**
 * Postage stamp: the image on a paper border whose edges are perforated (half-round holes, left
 * transparent).
 */
class PostageStampFilter extends FrameFilter {
    private final Paint paint;
    private final Paint holePaint;

    public PostageStampFilter(Context context, String name, String title) {
        super(context, name, title);
        addParameter(new IntParameter("Margin", util.ResourceUtils.getString(context, 118), 10, 100, 30));
        addParameter(new ColorParameter("Color", util.ResourceUtils.getString(context, 141), Color.WHITE, 3));
        paint = createPaint();
        holePaint = createPaint();
        // CLEAR turns whatever this paint covers to transparent, so the holes show through instead
        // of being painted.
        holePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        int m = marginLength(((IntParameter) getParameter(0)).getValue(), src);
        int color = ((ColorParameter) getParameter(1)).getColor();
        int lw = src.getWidth() + 2 * m, lh = src.getHeight() + 2 * m;
        Canvas cv = new Canvas(dst);
        Rect layout = begin(cv, dst, lw, lh);
        cv.drawColor(color);
        // Hole radius is a quarter of the margin, at least 1, so a hole never reaches the image.
        float r = Math.max(m / 4.0f, 1);
        float gap = r * 3;
        // Hole counts are rounded so holes are spread evenly along each side: m = 20 and lw = 440
        // give r = 5, gap 15 and nx = round(29.3) = 29, about 15.2 apart.
        int nx = Math.max(1, Math.round(lw / gap)), ny = Math.max(1, Math.round(lh / gap));
        for (int i = 0; i <= nx; i++) {
            float x = i * lw / (float) nx;
            // Centres lie on the layout edge, so half of each circle falls outside it and only a
            // half-round bite shows.
            cv.drawCircle(x, 0, r, holePaint);
            cv.drawCircle(x, lh, r, holePaint);
        }
        // The corners get holes from both loops, which overlap at the same spot.
        for (int j = 0; j <= ny; j++) {
            float y = j * lh / (float) ny;
            cv.drawCircle(0, y, r, holePaint);
            cv.drawCircle(lw, y, r, holePaint);
        }
        // The image is drawn after the holes, so nothing of it is cleared.
        BitmapUtils.drawBitmap(cv, src, m, m, paint, false);
        finish(cv, dst, layout);
        BitmapUtils.releaseCanvas(cv);
        return layout;
    }
}
