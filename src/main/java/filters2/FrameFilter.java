/*
 * Shared base of the frame filters: its subclasses build a layout larger than the image and call
 * begin, draw in layout coordinates, then call finish, which must follow begin because it restores
 * the canvas state begin saved. marginLength turns a margin setting into pixels of the source
 * image, so frames scale with it. The frames use flags of their own, different from those of the
 * plain filters.
 */
package filters2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import filter.BaseFilter;

/**
 * Base of the frames that put the image into a larger layout (the image plus a border): the
 * layout is scaled to fit the output and centred, the bands outside it stay transparent, and
 * apply returns the layout's rect so the result can be cropped to it.
 */
abstract class FrameFilter extends BaseFilter {

    FrameFilter(Context context, String name, String title) {
        super(context, name, title);
    }

    @Override
    public int getFlags() {
        return 6145;
    }

    /** A margin setting (about 10..100) in pixels of this image: at 100 a quarter of its short side. */
    static int marginLength(int margin, Bitmap image) {
        // Integer arithmetic with a floor of 1 px: margin 30 on a 400x300 image gives 30 * 300 /
        // 400 = 22, and on a 40x30 thumbnail it gives 2.
        return Math.max(1, margin * Math.min(image.getWidth(), image.getHeight()) / 400);
    }

    /**
     * Clears dst, then sets the canvas so that a layout of layoutWidth x layoutHeight can be drawn
     * in layout coordinates; returns the layout's rect in dst. Call finish when done.
     */
    static Rect begin(Canvas cv, Bitmap dst, float layoutWidth, float layoutHeight) {
        // Fit-inside scale: the smaller ratio keeps the whole layout visible.
        int dw = dst.getWidth(), dh = dst.getHeight();
        float scale = Math.min(dw / layoutWidth, dh / layoutHeight);
        // Truncated to whole pixels and never 0; e.g. a 444x344 layout in a 1000x800 dst gives
        // scale about 2.252, w = 1000, h = 774, tx = 0 and ty = 13.
        int w = Math.max((int) (layoutWidth * scale), 1);
        int h = Math.max((int) (layoutHeight * scale), 1);
        int tx = (dw - w) / 2, ty = (dh - h) / 2;
        // Clears all of dst first, so the bands outside the layout end up transparent.
        cv.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // Pairs with the restore in finish; skipping finish would leave the translation, clip and
        // scale on the canvas.
        cv.save();
        cv.translate(tx, ty);
        // The clip is set after the translation but before the scale, so it is w by h in dst
        // pixels.
        cv.clipRect(0, 0, w, h);
        cv.scale(scale, scale);
        return new Rect(tx, ty, tx + w, ty + h);
    }

    /** Restores the canvas and clears what lies outside the layout. */
    static void finish(Canvas cv, Bitmap dst, Rect layout) {
        // Drops begin's translation, clip and scale, so the clearing below works in dst pixels.
        cv.restore();
        Path outside = new Path();
        outside.addRect(0, 0, dst.getWidth(), dst.getHeight(), Path.Direction.CW);
        // Drawn in the opposite direction, the inner rect cancels the outer under the path's
        // default winding fill, so the clip covers only the band outside the layout.
        outside.addRect(layout.left, layout.top, layout.right, layout.bottom, Path.Direction.CCW);
        cv.save();
        cv.clipPath(outside);
        cv.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        cv.restore();
    }
}
