/*
 * Mirrors one half of the image onto the other in a single pass over a pixel array copied from src
 * and written back to dst.
 */
package effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.BaseFilter;
import filter.ChoiceParameter;
import util.ResourceUtils;

/**
 * Mirror: one half of the image (the chosen side) is kept and mirrored onto the other half.
 */
class MirrorFilter extends BaseFilter {

    public MirrorFilter(Context context, String name, String title) {
        super(context, name, title);
        // The option order fixes the index apply reads: 0 left, 1 right, 2 top, 3 bottom.
        addParameter(new ChoiceParameter("Side", ResourceUtils.getString(context, 108), new ChoiceParameter.Option[]{
                new ChoiceParameter.Option("Left", ResourceUtils.getString(context, 109)),
                new ChoiceParameter.Option("Right", ResourceUtils.getString(context, 111)),
                new ChoiceParameter.Option("Top", ResourceUtils.getString(context, 112)),
                new ChoiceParameter.Option("Bottom", ResourceUtils.getString(context, 114))}, 0));
    }

    @Override
    public int getFlags() {
        return 6151;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        int w = Math.min(src.getWidth(), dst.getWidth()), h = Math.min(src.getHeight(), dst.getHeight());
        int[] p = new int[w * h];
        src.getPixels(p, 0, w, 0, 0, w, h);
        int side = ((ChoiceParameter) getParameter(0)).getSelectedIndex();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int mx = w - 1 - x, my = h - 1 - y;
                // Writing in place works because every source pixel lies in the kept half, which
                // is never written. For odd sizes the middle line is kept: with width 5 and side
                // 0, column 3 takes column 1, column 4 takes column 0, and column 2 stays.
                if (side == 0 && x >= w / 2 + w % 2) p[y * w + x] = p[y * w + mx];
                else if (side == 1 && x < w / 2) p[y * w + x] = p[y * w + mx];
                else if (side == 2 && y >= h / 2 + h % 2) p[y * w + x] = p[my * w + x];
                else if (side == 3 && y < h / 2) p[y * w + x] = p[my * w + x];
            }
        }
        dst.setPixels(p, 0, w, 0, 0, w, h);
        return null;
    }
}
