/*
 * Draws a solid border: begin sizes the layout to the image plus m on each side, the colour fills
 * it, the image goes at (m, m), and finish clears outside the layout. Returns the layout rect for
 * cropping.
 */
package filters2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import filter.ColorParameter;
import filter.IntParameter;
import lib.image.bitmap.BitmapUtils;

/**
 * A plain border of one colour around the image.
 */
class ColorFilter extends FrameFilter {
    private final Paint paint;

    public ColorFilter(Context context, String name, String title) {
        super(context, name, title);
        // Margin here may go as low as 1, and marginLength still gives at least 1 px.
        addParameter(new IntParameter("Margin", util.ResourceUtils.getString(context, 118), 1, 100, 30));
        // Default border colour is white.
        addParameter(new ColorParameter("Color", util.ResourceUtils.getString(context, 141), Color.WHITE, 3));
        paint = createPaint();
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        // Example: 400x300 at margin 30 gives m = 22 and a 444x344 layout.
        int m = marginLength(((IntParameter) getParameter(0)).getValue(), src);
        int color = ((ColorParameter) getParameter(1)).getColor();
        Canvas cv = new Canvas(dst);
        Rect layout = begin(cv, dst, src.getWidth() + 2 * m, src.getHeight() + 2 * m);
        // Fills the whole layout, since the canvas is already clipped to it by begin.
        cv.drawColor(color);
        BitmapUtils.drawBitmap(cv, src, m, m, paint, false);
        finish(cv, dst, layout);
        BitmapUtils.releaseCanvas(cv);
        return layout;
    }
}
