/*
 * Cuts the image to a centred circle with a one-pixel soft edge by scaling each pixel's alpha,
 * then reports the bounding square so the editor can crop to it.
 */
package effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Circle: the largest circle in the middle of the image; outside it everything is transparent
 * (the edge is smoothed), and the result is the square around the circle.
 */
class CircleFilter extends filter.BaseFilter {

    public CircleFilter(Context context, String name, String title) {
        super(context, name, title);
    }

    @Override
    public int getFlags() {
        return 6145;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        int w = Math.min(src.getWidth(), dst.getWidth()), h = Math.min(src.getHeight(), dst.getHeight());
        int[] p = new int[w * h];
        src.getPixels(p, 0, w, 0, 0, w, h);
        float r = Math.min(w, h) / 2.0f, cx = w / 2.0f, cy = h / 2.0f;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float d = (float) Math.hypot(x + 0.5f - cx, y + 0.5f - cy);
                // Coverage ramps linearly over one pixel: full when the pixel centre lies at least
                // half a pixel inside the radius, zero when it lies half a pixel outside. For a
                // 10x6 image r is 3, and pixel (0,3) sits about 4.53 from the centre, so its alpha
                // becomes 0.
                float cover = Math.max(0, Math.min(1, r - d + 0.5f));
                if (cover < 1) {
                    int k = y * w + x;
                    int a = (int) ((p[k] >>> 24) * cover);
                    p[k] = (a << 24) | (p[k] & 0xFFFFFF);
                }
            }
        }
        dst.setPixels(p, 0, w, 0, 0, w, h);
        int d = Math.min(w, h);
        int x = (w - d) / 2, y = (h - d) / 2;
        // For 10x6, d is 6 and the square is (2,0)-(8,6).
        return new Rect(x, y, x + d, y + d);
    }
}
