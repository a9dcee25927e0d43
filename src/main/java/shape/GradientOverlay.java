/*
 * Draws and edits a radial guide made of a centre cross and a circle. Both are stored as
 * fractions, so the guide follows the canvas size. beginTransform picks a handle by hit testing
 * the touch, onDrag moves the centre or radius through the clamping setters, and onTouchUp ends
 * the drag. Touch points are compared with unscaled content positions, while drawing multiplies
 * those positions by tmpScale.
 */
package shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Guide of a radial effect (e.g. zoom blur) over the photo: a centre point and a circle. The
 * centre is a fraction of the canvas width and height, the radius a fraction of the shorter side.
 * It cannot be moved as a whole; dragging near the centre moves the centre, dragging near the
 * circle changes the radius within its range.
 */
public class GradientOverlay extends ShapeObject {
    private float ratioX = 0.5f;
    private float ratioY = 0.5f;
    private float radius = 0.1f;
    private float radiusMin = 0.0f;
    private float radiusMax = 1.0f;
    /** 0: no drag, 1: the centre, 2: the radius. */
    private int dragHandle = 0;
    private final PointF touchStart = new PointF();
    private final PointF dragStart = new PointF();
    private float dragStartRadius;
    private final RectF contentRect = new RectF();
    private final Path path = new Path();

    public GradientOverlay(Context context) {
        super(context);
        setMovable(false);
        setResizeMode(0);
    }

    /** The centre as fractions of the canvas width and height, each kept in 0..1. */
    public void setCenter(float x, float y) {
        ratioX = Math.max(0, Math.min(x, 1));
        ratioY = Math.max(0, Math.min(y, 1));
    }

    public float getRatioX() {
        return ratioX;
    }

    public float getRatioY() {
        return ratioY;
    }

    /** The radius as a fraction of the shorter canvas side, kept in the radius range. */
    public void setRadius(float r) {
        radius = Math.max(radiusMin, Math.min(r, radiusMax));
    }

    public float getRadius() {
        return radius;
    }

    public void setRadiusRange(float min, float max) {
        // The current radius is re-clamped into the new range. If min exceeds max, min wins.
        radiusMin = min;
        radiusMax = max;
        setRadius(radius);
    }

    @Override
    public String getShapeType() {
        return "GuideGradient";
    }

    @Override
    protected void buildPath(Path path, RectF contentRect) {
        path.addRect(contentRect, Path.Direction.CW);
    }

    /**
     * Nothing is drawn here; the centre and the circle are drawn in drawTransformed.
     */
    @Override
    protected void drawContent(Canvas canvas, boolean transformed, boolean splitParts, int partIndex, float partScale) {
    }

    @Override
    public void onLayout(int width, int height, int screenWidth, int screenHeight) {
        // The item covers the whole canvas, starting at the origin.
        setInitialRect(0, 0, getCanvasWidth(), getCanvasHeight());
    }

    @Override
    protected boolean drawTransformed(Canvas canvas, float tmpScale, boolean skipDrawContent) {
        getContentRect(contentRect);
        int w = getCanvasWidth();
        int h = getCanvasHeight();
        // The centre is the content origin plus the fractions of the canvas size. On a 1000 by 800
        // canvas, radius 0.1 gives a circle of 80 units before scaling.
        float cx = (contentRect.left + w * ratioX) * tmpScale;
        float cy = (contentRect.top + h * ratioY) * tmpScale;
        float r = Math.min(w, h) * radius * tmpScale;
        // Each cross arm reaches half the touch tolerance from the centre, so the whole cross
        // spans the tolerance. The circle's radius never drops below 1.
        float cross = getTouchTolerance(tmpScale) * tmpScale / 2;
        path.reset();
        path.addCircle(cx, cy, Math.max(r, 1), Path.Direction.CW);
        path.moveTo(cx - cross, cy);
        path.lineTo(cx + cross, cy);
        path.moveTo(cx, cy - cross);
        path.lineTo(cx, cy + cross);
        drawGuidePath(canvas, path);
        return true;
    }

    @Override
    public SelectableItem createCopy(Context context) {
        ShapeObject instance = new GradientOverlay(context);
        instance.copyFrom(this);
        return instance;
    }

    @Override
    public boolean beginTransform(float tmpScale, float x, float y, float softKeyShift, float eventY, int hitType) {
        getContentRect(contentRect);
        touchStart.set(x, y);
        dragHandle = 0;
        float gapThr = getTouchTolerance(tmpScale);
        int w = getCanvasWidth();
        int h = getCanvasHeight();
        float cx = contentRect.left + w * ratioX;
        float cy = contentRect.top + h * ratioY;
        float d = (float) Math.hypot(x - cx, y - cy);
        float r = Math.min(w, h) * radius;
        // The centre is tested first, so it wins when a small circle lies within tolerance of the
        // centre. Example: with tolerance 20 and radius 80, a touch 70 away is 10 from the circle
        // and grabs the radius.
        if (d < gapThr) {
            dragHandle = 1;
            dragStart.set(ratioX, ratioY);
        } else if (Math.abs(d - r) < gapThr) {
            dragHandle = 2;
            dragStartRadius = radius;
        }
        return dragHandle > 0;
    }

    @Override
    public boolean onDrag(float tmpScale, float x, float y) {
        int w = getCanvasWidth();
        int h = getCanvasHeight();
        if (dragHandle == 1) {
            // The finger's offset is divided by the canvas size, so moving 100 units across a
            // 1000-wide canvas shifts the centre by 0.1. The max with 1 avoids dividing by zero.
            setCenter(dragStart.x + (x - touchStart.x) / Math.max(w, 1), dragStart.y + (y - touchStart.y) / Math.max(h, 1));
            return true;
        } else if (dragHandle == 2) {
            getContentRect(contentRect);
            float cx = contentRect.left + w * ratioX;
            float cy = contentRect.top + h * ratioY;
            // The radius changes by how far the finger moved toward or away from the centre since
            // the touch began, divided by the shorter side. Moving from 80 to 120 on an 800 short
            // side adds 0.05.
            float d0 = (float) Math.hypot(touchStart.x - cx, touchStart.y - cy);
            float d = (float) Math.hypot(x - cx, y - cy);
            setRadius(dragStartRadius + (d - d0) / Math.max(Math.min(w, h), 1));
            return true;
        }
        return false;
    }

    @Override
    public void onCopied(ShapeObject tmp) {
        super.onCopied(tmp);
        // The geometry and the range are copied, but dragHandle is not, so a copy starts with no
        // drag.
        if (tmp instanceof GradientOverlay) {
            GradientOverlay s = (GradientOverlay) tmp;
            ratioX = s.ratioX;
            ratioY = s.ratioY;
            radius = s.radius;
            radiusMin = s.radiusMin;
            radiusMax = s.radiusMax;
        }
    }

    @Override
    public boolean onTouchUp(float tmpScale, float x, float y) {
        // The touch counts as consumed only when a handle was being dragged.
        if (dragHandle > 0) {
            dragHandle = 0;
            return true;
        }
        return false;
    }
}
