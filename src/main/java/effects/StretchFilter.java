/*
 * Scales the image about its centre by mapping each dst pixel back through Warp with the inverse
 * factors.
 */
package effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.BaseFilter;
import filter.IntParameter;
import util.ResourceUtils;

/**
 * Stretches the image about its centre: width and height in percent (100 = unchanged); what
 * leaves the frame is cut, what it uncovers stays transparent.
 */
class StretchFilter extends BaseFilter {

    public StretchFilter(Context context, String name, String title) {
        super(context, name, title);
        // Width and height both run 50..200, with defaults of 130 and 100; the declared ranges
        // keep the divisors in apply at 0.5 or more.
        IntParameter w = new IntParameter("Width", ResourceUtils.getString(context, 104), 50, 200, 130);
        w.setScale(100);
        addParameter(w);
        IntParameter h = new IntParameter("Height", ResourceUtils.getString(context, 105), 50, 200, 100);
        h.setScale(100);
        addParameter(h);
    }

    @Override
    public int getFlags() {
        return 6151;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        float fx = ((IntParameter) getParameter(0)).getValue() / 100.0f;
        float fy = ((IntParameter) getParameter(1)).getValue() / 100.0f;
        Warp.map(src, dst, (x, y, cx, cy, out) -> {
            // Dividing inverts the stretch: at 130, a pixel 130 right of the centre reads src 100
            // right of it.
            out[0] = cx + (x - cx) / fx;
            out[1] = cy + (y - cy) / fy;
        });
        return null;
    }
}
