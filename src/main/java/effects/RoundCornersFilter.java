/*
 * Copies src to dst, then lowers the alpha of pixels in the four corner squares by how much of
 * each lies inside the rounded rectangle. Coverage is measured for one corner and applied to all
 * four mirrored positions.
 */
package effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.BaseFilter;
import filter.IntParameter;
import lib.image.filter.jni.LNativeFilter;

/**
 * Rounds the corners of the image: outside the rounded rectangle it becomes transparent. The
 * round is the corner radius in percent of half the shorter side.
 */
class RoundCornersFilter extends BaseFilter {

    public RoundCornersFilter(Context context, String name, String title) {
        super(context, name, title);
        IntParameter round = new IntParameter("Round", util.ResourceUtils.getString(context, 162), 0, 100, 20);
        round.setScale(100);
        addParameter(round);
    }

    @Override
    public int getFlags() {
        return 6151;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        int w = dst.getWidth(), h = dst.getHeight();
        LNativeFilter.copyPixels(src, dst);
        // At 100x100 with round 20, r is 50 * 0.2 = 10.
        float r = Math.min(w, h) / 2.0f * ((IntParameter) getParameter(0)).getValue() / 100.0f;
        // A radius under half a pixel would change nothing, so the plain copy is kept.
        if (r < 0.5f) {
            return null;
        }
        int n = (int) Math.ceil(r);
        int[] px = new int[w * h];
        dst.getPixels(px, 0, w, 0, 0, w, h);
        for (int y = 0; y < Math.min(n, h); y++) {
            for (int x = 0; x < Math.min(n, w); x++) {
                // coverage of the pixel by the corner circle (centre r,r), sampled 4x4
                int inside = 0;
                for (int sy = 0; sy < 4; sy++) {
                    for (int sx = 0; sx < 4; sx++) {
                        float dx = r - (x + (sx + 0.5f) / 4), dy = r - (y + (sy + 0.5f) / 4);
                        // Samples with dx or dy at or below 0 lie past the circle's centre towards
                        // the image, so they count as inside. At r 10, all 16 samples of pixel
                        // (0,0) fall outside, so it turns fully transparent.
                        if (dx <= 0 || dy <= 0 || dx * dx + dy * dy <= r * r) inside++;
                    }
                }
                if (inside == 16) continue;
                int[] idx = {y * w + x, y * w + (w - 1 - x), (h - 1 - y) * w + x, (h - 1 - y) * w + (w - 1 - x)};
                for (int k : idx) {
                    int a = (px[k] >>> 24) * inside / 16;
                    px[k] = (a << 24) | (px[k] & 0xFFFFFF);
                }
            }
        }
        dst.setPixels(px, 0, w, 0, 0, w, h);
        return null;
    }
}
