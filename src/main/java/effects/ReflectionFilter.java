/*
 * Draws the image with a fading upside-down copy below it, scales the pair to fit dst, centres it,
 * and returns the area it covers so the editor can crop to it.
 */
package effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.BaseFilter;
import filter.IntParameter;

/**
 * Reflection: the image stands on a mirror; below it its upside-down copy fades out. The amount
 * is the height of the reflection in percent of the image height.
 */
class ReflectionFilter extends BaseFilter {

    public ReflectionFilter(Context context, String name, String title) {
        super(context, name, title);
        IntParameter amount = new IntParameter("Amount", util.ResourceUtils.getString(context, 158), 10, 100, 30);
        amount.setScale(100);
        addParameter(amount);
    }

    @Override
    public int getFlags() {
        return 6145;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        int sw = src.getWidth(), sh = src.getHeight();
        int w = dst.getWidth(), h = dst.getHeight();
        float part = ((IntParameter) getParameter(0)).getValue() / 100.0f;
        // the layout (image plus reflection) scaled to fit dst and centred
        float lh = sh * (1 + part);
        float scale = Math.min(w / (float) sw, h / lh);
        int iw = Math.max(1, Math.round(sw * scale)), ih = Math.max(1, Math.round(sh * scale));
        int rh = Math.max(1, Math.round(sh * part * scale));
        // With a 100x100 src and dst at 30: lh is 130, scale is about 0.769, iw and ih are 77, rh
        // is 23, x0 is 11 and y0 is 0.
        int x0 = (w - iw) / 2, y0 = (h - ih - rh) / 2;
        int[] s = new int[sw * sh];
        src.getPixels(s, 0, sw, 0, 0, sw, sh);
        int[] out = new int[w * h];
        for (int y = 0; y < ih + rh; y++) {
            int dy = y0 + y;
            if (dy < 0 || dy >= h) continue;
            boolean reflected = y >= ih;
            // Reflected rows run back up the scaled image, so the first reflected row repeats the
            // image's bottom row.
            int sy = reflected ? ih - 1 - (y - ih) : y;
            int syy = Math.min(sh - 1, (int) (sy / scale));
            // Alpha starts at 160/255 just below the image and falls towards 0; in the example,
            // row 77 gets 160 and row 99 gets 6.
            int fade = reflected ? 160 * (rh - (y - ih)) / rh : 255;
            for (int x = 0; x < iw; x++) {
                int dx = x0 + x;
                if (dx < 0 || dx >= w) continue;
                // Sampling takes the nearest pixel; out starts as zeros, so everything outside the
                // layout stays transparent.
                int c = s[syy * sw + Math.min(sw - 1, (int) (x / scale))];
                int a = (c >>> 24) * fade / 255;
                out[dy * w + dx] = (a << 24) | (c & 0xFFFFFF);
            }
        }
        dst.setPixels(out, 0, w, 0, 0, w, h);
        return new Rect(x0, y0, x0 + iw, y0 + ih + rh);
    }
}
