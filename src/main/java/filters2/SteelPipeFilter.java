/*
 * Builds a frame of four trapezoids, one per side, with the outer edge along the layout and the
 * inner edge along the image, so neighbouring pieces meet on 45-degree mitres at the corners. Each
 * piece is filled with a gradient across its width, from its outer to its inner edge, through the
 * five SHADES, giving a round tube look. Layout and clearing go through FrameFilter's begin and
 * finish, and the layout rect is returned for cropping.
 */
package filters2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;

import filter.IntParameter;
import lib.image.bitmap.BitmapUtils;

/**
 * Steel pipe frame: four mitred pieces of round steel pipe, shaded dark at the sides and bright
 * along the middle, around the image.
 */
class SteelPipeFilter extends FrameFilter {
    /**
     * Dark, light, brightest, light, dark: the highlight sits in the middle of each pipe.
     */
    private static final int[] SHADES = {0xFF3A3A3A, 0xFFB8B8B8, 0xFFF2F2F2, 0xFF9A9A9A, 0xFF2E2E2E};
    private final Paint paint;
    private final Path path = new Path();

    public SteelPipeFilter(Context context, String name, String title) {
        super(context, name, title);
        addParameter(new IntParameter("Margin", util.ResourceUtils.getString(context, 118), 10, 100, 30));
        paint = createPaint();
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        int m = marginLength(((IntParameter) getParameter(0)).getValue(), src);
        int lw = src.getWidth() + 2 * m, lh = src.getHeight() + 2 * m;
        Canvas cv = new Canvas(dst);
        Rect layout = begin(cv, dst, lw, lh);
        // Each row is the four corners of one piece, in order: outer start, outer end, inner end,
        // inner start; top, right, bottom, left.
        float[][] pieces = {
                {0, 0, lw, 0, lw - m, m, m, m},
                {lw, 0, lw, lh, lw - m, lh - m, lw - m, m},
                {lw, lh, 0, lh, m, lh - m, lw - m, lh - m},
                {0, lh, 0, 0, m, m, m, lh - m}};
        // the gradient runs across each pipe, from its outer to its inner edge
        float[][] across = {{0, 0, 0, m}, {lw, 0, lw - m, 0}, {0, lh, 0, lh - m}, {0, 0, m, 0}};
        paint.setStyle(Paint.Style.FILL);
        for (int p = 0; p < 4; p++) {
            float[] q = pieces[p];
            path.reset();
            path.moveTo(q[0], q[1]);
            path.lineTo(q[2], q[3]);
            path.lineTo(q[4], q[5]);
            path.lineTo(q[6], q[7]);
            path.close();
            float[] a = across[p];
            // A null positions array spreads the shades evenly; CLAMP repeats the end colours
            // beyond the gradient line.
            paint.setShader(new LinearGradient(a[0], a[1], a[2], a[3], SHADES, null, Shader.TileMode.CLAMP));
            cv.drawPath(path, paint);
        }
        // Clears the gradient from the shared paint before the image is drawn and before the next
        // call.
        paint.setShader(null);
        BitmapUtils.drawBitmap(cv, src, m, m, paint, false);
        finish(cv, dst, layout);
        BitmapUtils.releaseCanvas(cv);
        return layout;
    }
}
