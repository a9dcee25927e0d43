/*
 * Inverse-maps dst onto src. Each filter supplies a Mapping in dst coordinates; map turns its
 * answer into src pixel positions and samples them bilinearly. Pixels that map outside src stay
 * transparent.
 */
package effects;

import android.graphics.Bitmap;

/**
 * Renders dst by asking, for each of its pixels, where in src it comes from (bilinear sampling;
 * outside src is transparent).
 */
final class Warp {
    interface Mapping {
        /** Sets out[0], out[1] to the src position of the dst pixel x,y; cx, cy is the centre. */
        void map(float x, float y, float cx, float cy, float[] out);
    }

    private Warp() {
    }

    static void map(Bitmap src, Bitmap dst, Mapping mapping) {
        int sw = src.getWidth(), sh = src.getHeight();
        int w = dst.getWidth(), h = dst.getHeight();
        int[] s = new int[sw * sh];
        src.getPixels(s, 0, sw, 0, 0, sw, sh);
        int[] out = new int[w * h];
        float[] p = new float[2];
        float cx = w / 2.0f, cy = h / 2.0f;
        // Mappings work in dst space; these factors carry the position into src when the sizes
        // differ.
        float fx = sw / (float) w, fy = sh / (float) h;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                mapping.map(x + 0.5f, y + 0.5f, cx, cy, p);
                // Pixel centres sit at .5, so subtracting 0.5 gives array coordinates in which u =
                // 0 is the centre of column 0.
                float u = p[0] * fx - 0.5f, v = p[1] * fy - 0.5f;
                // Points up to half a pixel beyond the edge are still sampled, clamped to the
                // border, so the image edge loses no pixel.
                if (u < -0.5f || v < -0.5f || u > sw - 0.5f || v > sh - 0.5f) {
                    continue;
                }
                out[y * w + x] = bilinear(s, sw, sh, u, v);
            }
        }
        dst.setPixels(out, 0, w, 0, 0, w, h);
    }

    private static int bilinear(int[] p, int w, int h, float u, float v) {
        u = Math.max(0, Math.min(u, w - 1));
        v = Math.max(0, Math.min(v, h - 1));
        int x0 = (int) u, y0 = (int) v;
        int x1 = Math.min(x0 + 1, w - 1), y1 = Math.min(y0 + 1, h - 1);
        float ax = u - x0, ay = v - y0;
        int c00 = p[y0 * w + x0], c10 = p[y0 * w + x1], c01 = p[y1 * w + x0], c11 = p[y1 * w + x1];
        int out = 0;
        // Each of the four bytes, alpha included, is blended separately; for u = 1.25, a channel
        // takes 75% from column 1 and 25% from column 2.
        for (int sh = 0; sh < 32; sh += 8) {
            float a = ((c00 >>> sh) & 0xFF) * (1 - ax) + ((c10 >>> sh) & 0xFF) * ax;
            float b = ((c01 >>> sh) & 0xFF) * (1 - ax) + ((c11 >>> sh) & 0xFF) * ax;
            int c = (int) (a * (1 - ay) + b * ay + 0.5f);
            out |= Math.max(0, Math.min(255, c)) << sh;
        }
        return out;
    }
}
