/*
 * Gives the round shapes a common base: a wedge angle pair, a locked aspect ratio and a hook that
 * re-fits the bounds after a resize. ShapeObject calls onInteractionEnd when a drag ends, and
 * updateBounds then runs only if the size changed. Resizing goes through applyAspect, then
 * drawRect, then ShapeObject's own fit.
 */
package shape;

import android.content.Context;
import android.graphics.RectF;

/**
 * Base of the round shapes drawn as a whole or as a wedge: the wedge starts at startAngle and
 * runs over sweepAngle degrees (360 draws the whole shape). The shape is kept square while it is
 * resized.
 */
public abstract class AngleObjectModel extends ShapeObject {

    /**
     * Degrees; with the defaults of 0 and 360 the full shape is drawn.
     */
    protected float startAngle = 0.0f;
    protected float sweepAngle = 360.0f;

    public AngleObjectModel(Context context) {
        super(context);
    }

    public boolean isRound() {
        return false;
    }

    public boolean keepsAspectRatio() {
        return true;
    }

    /**
     * Returns start unchanged, whatever end and applyAngle are.
     */
    public float interpolate(float start, float end, boolean applyAngle) {
        return start;
    }

    /**
     * Offsets from the centre of the two open ends of the stroke of a wedge: {startX, startY,
     * endX, endY}. A wedge closes at the centre, so both are 0.
     */
    protected float[] getArcEndOffsets(float radiusX, float radiusY) {
        return new float[]{0.0f, 0.0f, 0.0f, 0.0f};
    }

    @Override
    protected boolean supportsInnerStroke() {
        // An inner stroke is offered only for a partial wedge; at exactly 360 the outline is
        // closed.
        return this.sweepAngle != 360.0f;
    }

    /** Brings the bounds back to the shape's own proportions after a change. */
    public void updateBounds() {
    }

    @Override
    protected void onInteractionEnd(boolean hasResized) {
        super.onInteractionEnd(hasResized);
        // A move without a resize leaves the bounds as they are.
        if (hasResized) {
            updateBounds();
        }
    }

    @Override
    protected void applyAspect(RectF area, RectF rect, int direction) {
        // Going through drawRect lets a subclass replace the resize fit by overriding drawRect
        // alone; both paths end in ShapeObject's applyAspect.
        drawRect(area, rect, direction);
    }

    protected void drawRect(RectF area, RectF rect, int direction) {
        super.applyAspect(area, rect, direction);
    }
}
