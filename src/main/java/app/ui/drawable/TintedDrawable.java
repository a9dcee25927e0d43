/*
 * Paints a rounded rectangle inside its bounds less the insets. It draws, in order, the fill, the
 * content clipped to the shape, and an optional border. All setters only store values and
 * invalidate; the path, colours and content bounds are worked out again on every draw. The tint is
 * the only state that depends on the drawable state, and it affects either the border or, when
 * there is no border, the fill. The padding the view reads is the sum of the insets and the
 * content padding.
 */
package app.ui.drawable;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A rectangle, with the corners in the corner mask rounded (1 top left, 2 top right, 4 bottom
 * right, 8 bottom left), drawn inside its insets. Its layers, bottom to top: the fill colour, the
 * content (a drawable, or what a subclass draws in drawContent), and a border when the stroke width
 * is above 0. The tint list gives the border colour for the drawable's state; with no border it
 * fills the shape instead. Content padding is reported to the view as the drawable's padding.
 */
public class TintedDrawable extends SizedDrawable {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path shapePath = new Path();
    private final RectF shapeRect = new RectF();
    private final Rect insets = new Rect();
    private final Rect contentPadding = new Rect();
    private final int corners;
    private float cornerRadius;
    private int color;
    private int strokeWidth;
    private ColorStateList tint;
    private Drawable content;

    public TintedDrawable(Context context) {
        // Mask 15 is 1|2|4|8, so all four corners are rounded, with radius 0 and colour 0; nothing
        // is filled until a colour or a tint is set.
        this(15, 0, 0);
    }

    public TintedDrawable(int corners, int cornerRadius, int color) {
        this.corners = corners;
        this.cornerRadius = cornerRadius;
        this.color = color;
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    public void setColor(int color) {
        this.color = color;
        invalidateSelf();
    }

    public void setCornerRadius(int radius) {
        this.cornerRadius = radius;
        invalidateSelf();
    }

    /**
     * setRadius, setBorderWidth and setDrawable only pass on to the matching setter.
     */
    public void setRadius(int radius) {
        setCornerRadius(radius);
    }

    public void setStrokeWidth(int width) {
        this.strokeWidth = width;
        invalidateSelf();
    }

    public void setBorderWidth(int width) {
        setStrokeWidth(width);
    }

    public void setContentDrawable(Drawable drawable) {
        this.content = drawable;
        invalidateSelf();
    }

    public void setDrawable(Drawable drawable) {
        setContentDrawable(drawable);
    }

    public void setInsets(int left, int top, int right, int bottom) {
        insets.set(left, top, right, bottom);
        invalidateSelf();
    }

    public void setContentPadding(int left, int top, int right, int bottom) {
        contentPadding.set(left, top, right, bottom);
        invalidateSelf();
    }

    /**
     * Sets only left and right; top and bottom keep their values.
     */
    public void setHorizontalPadding(int padding) {
        contentPadding.left = padding;
        contentPadding.right = padding;
        invalidateSelf();
    }

    public void setVerticalPadding(int padding) {
        contentPadding.top = padding;
        contentPadding.bottom = padding;
        invalidateSelf();
    }

    @Override
    public void setTintList(ColorStateList tint) {
        this.tint = tint;
        invalidateSelf();
    }

    @Override
    public boolean isStateful() {
        // Stateful only with a stateful tint, so state changes redraw only in that case.
        return tint != null && tint.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        if (isStateful()) {
            invalidateSelf();
            return true;
        }
        return false;
    }

    @Override
    public boolean getPadding(Rect padding) {
        // Insets of 2 with content padding of 4 on a side give 6 on that side; returns true when
        // any side is non-zero.
        padding.set(insets.left + contentPadding.left, insets.top + contentPadding.top,
                insets.right + contentPadding.right, insets.bottom + contentPadding.bottom);
        return padding.left != 0 || padding.top != 0 || padding.right != 0 || padding.bottom != 0;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int left = bounds.left + insets.left;
        int top = bounds.top + insets.top;
        int right = bounds.right - insets.right;
        int bottom = bounds.bottom - insets.bottom;
        // When the insets leave no area, nothing is drawn at all, not even the border.
        if (right <= left || bottom <= top) {
            return;
        }
        int alpha = getAlpha();
        // Without a tint this is 0, which is fully transparent.
        int tintColor = tint != null ? tint.getColorForState(getState(), tint.getDefaultColor()) : 0;

        // The border is drawn inside the shape, so half the stroke width is taken off each side.
        float half = strokeWidth / 2f;
        shapeRect.set(left + half, top + half, right - half, bottom - half);
        shapePath.reset();
        float r = cornerRadius;
        // Each corner takes an x and a y radius, clockwise from top left; mask 3 rounds only the
        // top two corners.
        float[] radii = new float[]{
                (corners & 1) != 0 ? r : 0, (corners & 1) != 0 ? r : 0,
                (corners & 2) != 0 ? r : 0, (corners & 2) != 0 ? r : 0,
                (corners & 4) != 0 ? r : 0, (corners & 4) != 0 ? r : 0,
                (corners & 8) != 0 ? r : 0, (corners & 8) != 0 ? r : 0};
        shapePath.addRoundRect(shapeRect, radii, Path.Direction.CW);

        // A tint replaces the colour as the fill only when there is no border.
        int fill = (strokeWidth <= 0 && tint != null) ? tintColor : color;
        // Skips the fill when the colour's alpha byte is 0.
        if ((fill >>> 24) != 0) {
            fillPaint.setColor(fill);
            // Scales the colour's alpha by the drawable's: colour alpha 255 with drawable alpha
            // 128 gives 128, and colour alpha 128 gives 64.
            fillPaint.setAlpha(((fill >>> 24) * alpha) / 255);
            fillPaint.setColorFilter(getColorFilter());
            canvas.drawPath(shapePath, fillPaint);
        }

        // The clip is removed before the border is drawn, so only the content is cut to the
        // rounded shape.
        canvas.save();
        canvas.clipPath(shapePath);
        drawContent(canvas, left, top, right, bottom);
        canvas.restore();

        if (strokeWidth > 0) {
            // Without a tint the border is opaque black.
            int stroke = tint != null ? tintColor : 0xff000000;
            strokePaint.setColor(stroke);
            strokePaint.setAlpha(((stroke >>> 24) * alpha) / 255);
            strokePaint.setStrokeWidth(strokeWidth);
            strokePaint.setColorFilter(getColorFilter());
            canvas.drawPath(shapePath, strokePaint);
        }
    }

    /**
     * Draws what sits between the fill and the border, clipped to the shape: the content drawable
     * over the whole area inside the insets.
     */
    protected void drawContent(Canvas canvas, int left, int top, int right, int bottom) {
        if (content != null) {
            // The content covers the full inset area; the clip to the shape, which is half a
            // stroke smaller, trims its edges.
            content.setBounds(left, top, right, bottom);
            content.setAlpha(getAlpha());
            content.draw(canvas);
        }
    }
}
