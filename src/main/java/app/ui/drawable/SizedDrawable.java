/*
 * Keeps the common Drawable state for drawables that paint themselves: intrinsic size, alpha and
 * colour filter. Subclasses set width and height and read getAlpha and getColorFilter when they
 * draw.
 */
package app.ui.drawable;

import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Base of the app's code-drawn drawables: an intrinsic size set by the subclass (-1 for none) and
 * the alpha and colour filter kept for the subclass to apply when drawing.
 */
public abstract class SizedDrawable extends Drawable {
    /**
     * -1 is the Drawable value for having no intrinsic size, so the view sizes the drawable
     * itself.
     */
    protected int width = -1;
    protected int height = -1;
    private int alpha = 255;
    private ColorFilter colorFilter;

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        // Invalidates only when the alpha really changes.
        if (this.alpha != alpha) {
            this.alpha = alpha;
            invalidateSelf();
        }
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Always invalidates, even when the same filter is set again.
        this.colorFilter = colorFilter;
        invalidateSelf();
    }

    @Override
    public ColorFilter getColorFilter() {
        return colorFilter;
    }

    @Override
    public int getOpacity() {
        // Always reported as translucent, whatever is drawn.
        return PixelFormat.TRANSLUCENT;
    }
}
