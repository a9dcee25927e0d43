/*
 * Draws a four-cornered guide whose corners are dragged one at a time, stored in content
 * coordinates apart from the object's rectangle. In variant 0 a centre handle moves all four
 * corners at once, and a touch inside the shape grabs the nearest corner. Variant 1 draws a 4x4
 * grid inside the shape instead. beginTransform records start positions, and onDrag applies the
 * touch offset to them and refits the object's rectangle to the corners' bounding box. onDragEnd
 * and onLayout rebuild the corners as the plain corners of the content rectangle.
 */
package shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import geometry.GeometryUtils;

public class PerspectiveGuide extends ShapeObject {
    private final PointF centerPoint = new PointF();
    /**
     * Position of the corner being dragged, updated on every drag step. getShadowAngleRadians and
     * getPaddingY read it back.
     */
    private final PointF activePoint = new PointF();
    private final Path path = new Path();
    /**
     * After updateCorners the order is top-left, top-right, bottom-right, bottom-left. Both the
     * outline and the grid rely on this order.
     */
    private final PointF[] corners;
    /**
     * Corner positions at touch-down. A corner drag records only that corner, and a centre drag
     * records all four.
     */
    private final PointF[] cornersStart;
    private final int variant;
    /**
     * -1 means nothing is grabbed, 0 to 3 a corner, and 10000 the centre handle.
     */
    private int activeIndex = -1;
    private final PointF touchStart = new PointF();
    private final PointF centerStart = new PointF();
    private final RectF bounds = new RectF();

    public PerspectiveGuide(Context context, int variant) {
        super(context);
        this.variant = variant;

        corners = new PointF[4];
        cornersStart = new PointF[4];
        for (int i = 0; i < 4; i++) {
            corners[i] = new PointF();
            cornersStart[i] = new PointF();
        }

        setResizeMode(0);
    }

    /**
     * Chained assignments set the corners straight from the rectangle. For example, bounds (10,
     * 20, 110, 220) give (10,20), (110,20), (110,220) and (10,220). Only variant 0 recentres
     * centerPoint.
     */
    private void updateCorners() {
        getContentRect(bounds);
        float l, t, r, b;
        l = corners[0].x = bounds.left;
        t = corners[0].y = bounds.top;
        r = corners[1].x = bounds.right;
        corners[1].y = t;
        b = corners[2].y = bounds.bottom;
        corners[2].x = r;
        corners[3].x = l;
        corners[3].y = b;
        if (variant == 0) centerPoint.set(bounds.centerX(), bounds.centerY());
    }

    @Override
    public String getShapeType() {
        if (variant == 0) return "GuidePerspective";
        return "GuidePerspective2";
    }

    @Override
    protected void buildPath(Path path, RectF contentRect) {
        path.moveTo(corners[0].x, corners[0].y);
        for (int i = 1; i < 4; i++) {
            path.lineTo(corners[i].x, corners[i].y);
        }
        path.lineTo(corners[0].x, corners[0].y);
        path.close();
    }

    @Override
    public boolean isCached() {
        return variant == 1;
    }

    @Override
    public float getShadowAngleRadians() {
        return activePoint.x;
    }

    @Override
    public int getPaddingY() {
        return (int) activePoint.y;
    }

    @Override
    protected void drawContent(Canvas canvas, boolean transformed, boolean splitParts, int partIndex, float partScale) {

    }

    @Override
    public void onLayout(int width, int height, int screenWidth, int screenHeight) {
        setInitialRect(0, 0, getCanvasWidth(), getCanvasHeight());
        updateCorners();
    }

    @Override
    protected boolean drawTransformed(Canvas canvas, float tmpScale, boolean skipDrawContent) {
        path.reset();
        path.moveTo(corners[0].x * tmpScale, corners[0].y * tmpScale);
        for (int i = 1; i < 4; i++) {
            path.lineTo(corners[i].x * tmpScale, corners[i].y * tmpScale);
        }
        path.lineTo(corners[0].x * tmpScale, corners[0].y * tmpScale);
        drawGuidePath(canvas, path);

        for (int i = 0; i < 4; i++) {
            float cx = corners[i].x * tmpScale, cy = corners[i].y * tmpScale;
            if (i != activeIndex) {
                drawHandle(canvas, cx, cy);
            }
            addHandlePosition(cx, cy);
        }
        if (variant == 0) {
            if (activeIndex != 10000) {
                drawHandle(canvas, centerPoint.x * tmpScale, centerPoint.y * tmpScale);
            }
        } else if (variant == 1) {
            // Quarter steps along the top (0 to 1), right (1 to 2), bottom (3 to 2) and left (0 to
            // 3) edges. For a 400x400 square at the origin, i = 1 gives lines (100,0)-(100,400)
            // and (400,100)-(0,100).
            float v1x = (corners[1].x - corners[0].x) / 4;
            float v1y = (corners[1].y - corners[0].y) / 4;

            float v2x = (corners[2].x - corners[1].x) / 4;
            float v2y = (corners[2].y - corners[1].y) / 4;

            float v3x = (corners[2].x - corners[3].x) / 4;
            float v3y = (corners[2].y - corners[3].y) / 4;

            float u1x = (corners[3].x - corners[0].x) / 4;
            float u1y = (corners[3].y - corners[0].y) / 4;
            // Grid lines joining points at the same fraction on opposite edges.
            for (int i = 1; i <= 3; i++) {
                float fx1 = corners[0].x + v1x * i;
                float fy1 = corners[0].y + v1y * i;

                float fx2 = corners[1].x + v2x * i;
                float fy2 = corners[1].y + v2y * i;

                float fx3 = corners[3].x + v3x * i;
                float fy3 = corners[3].y + v3y * i;

                float fx4 = corners[0].x + u1x * i;
                float fy4 = corners[0].y + u1y * i;
                path.reset();
                path.moveTo(fx1 * tmpScale, fy1 * tmpScale);
                path.lineTo(fx3 * tmpScale, fy3 * tmpScale);

                path.moveTo(fx2 * tmpScale, fy2 * tmpScale);
                path.lineTo(fx4 * tmpScale, fy4 * tmpScale);

                drawGuidePath(canvas, path);
            }
        }

        return true;
    }

    /**
     * Returns the live field, so changes made by the caller move the centre handle.
     */
    public PointF getCenter() {
        return centerPoint;
    }

    /**
     * Returns the live array, so a caller changing its points reshapes the guide directly.
     */
    public PointF[] getCorners() {
        return corners;
    }

    @Override
    public SelectableItem createCopy(Context context) {
        ShapeObject instance = new PerspectiveGuide(context, variant);
        instance.copyFrom(this);
        return instance;
    }

    @Override
    public void reset() {
        // Only the grab state is cleared. Corner positions stay as they are.
        if (activeIndex != -1) {
            activeIndex = -1;
        }
    }

    public void setCenter(float x, float y) {
        centerPoint.set(x, y);
    }

    /**
     * Values are copied into the existing points. An array shorter than four is ignored without
     * effect, and entries past the fourth are not read. The centre is not updated.
     */
    public void setCorners(PointF[] corners) {
        if (corners.length >= this.corners.length) {
            for (int i = 0, count = this.corners.length; i < count; i++) {
                this.corners[i].set(corners[i]);
            }
        }
    }

    @Override
    public boolean beginTransform(float tmpScale, float x, float y, float softKeyShift, float eventY, int hitType) {
        touchStart.set(x, y);
        activeIndex = -1;
        final float gapThr = getTouchTolerance(tmpScale);
        if ((hitType & 1) != 0) {
            for (int i = 0; i < 4; i++) {
                if (Math.abs(corners[i].x - x) < gapThr && Math.abs(corners[i].y - y) < gapThr) {
                    activeIndex = i;
                    break;
                }
            }

            if (activeIndex == -1) {
                if (variant == 0) {
                    // 10000 marks the centre handle, which moves the whole quad.
                    if (Math.abs(centerPoint.x - x) < gapThr && Math.abs(centerPoint.y - y) < gapThr) {
                        activeIndex = 10000;
                    } else if (GeometryUtils.isInsidePolygon(x, y, corners)) {
                        // Nearest corner by squared distance. A strict < keeps the lower index on
                        // ties. For example, a touch at (30,30) in the square (0,0)-(100,100)
                        // gives 1800 for corner 0 and 9800 for each of the others, so corner 0
                        // wins.
                        float minL = 0f;
                        int best = 0;
                        for (int i = 0; i < 4; i++) {
                            float dx = corners[i].x - x;
                            float dy = corners[i].y - y;
                            float target = dx * dx + dy * dy;
                            if (i == 0 || target < minL) {
                                minL = target;
                                best = i;
                            }
                        }
                        activeIndex = best;
                    }
                }
            }
        }
        if (activeIndex != -1) {
            if (activeIndex == 10000) {
                for (int i = 0; i < 4; i++) cornersStart[i].set(corners[i]);
                centerStart.set(centerPoint);
            } else {
                cornersStart[activeIndex].set(corners[activeIndex]);
                activePoint.set(cornersStart[activeIndex]);
            }
            return true;
        }

        return false;
    }

    @Override
    public boolean onDrag(float tmpScale, float x, float y) {
        boolean moved = false;
        if (activeIndex != -1) {
            // The offset is measured from touch-down and added to the start positions, so repeated
            // drag events don't build up error.
            float v1 = x - touchStart.x;
            float v2 = y - touchStart.y;
            if (activeIndex == 10000) {
                for (int i = 0; i < 4; i++) {
                    corners[i].set(cornersStart[i].x + v1, cornersStart[i].y + v2);
                }
                centerPoint.set(centerStart.x + v1, centerStart.y + v2);
            } else {
                corners[activeIndex].set(cornersStart[activeIndex].x + v1, cornersStart[activeIndex].y + v2);
                activePoint.set(corners[activeIndex]);
            }

            // The bounding box of the corners becomes the object's rectangle, so its bounds follow
            // the shape. else-if is enough here, because min <= max means a value can't both lower
            // the min and raise the max.
            float xMin = corners[0].x, xMax = xMin, yMin = corners[0].y, yMax = yMin;
            for (int i = 1; i < 4; i++) {
                if (corners[i].x < xMin) xMin = corners[i].x;
                else if (corners[i].x > xMax) xMax = corners[i].x;
                if (corners[i].y < yMin) yMin = corners[i].y;
                else if (corners[i].y > yMax) yMax = corners[i].y;
            }
            setRect(xMin, yMin, xMax, yMax);

            moved = true;
        }
        return moved;
    }

    @Override
    public void moveBy(float dx, float dy) {
        // The corners and centre are stored apart from the rectangle, so they are shifted by the
        // same offset here.
        super.moveBy(dx, dy);
        for (int i = 0; i < 4; i++) {
            corners[i].set(corners[i].x + dx, corners[i].y + dy);
        }
        centerPoint.set(centerPoint.x + dx, centerPoint.y + dy);
    }

    @Override
    public void onDragEnd() {
        // Resets the corners to the plain corners of the content rectangle, dropping any skew, and
        // in variant 0 recentres the handle.
        super.onDragEnd();
        updateCorners();
    }

    @Override
    public void onCopied(ShapeObject tmp) {
        // Rotation is forced to 0 on every copy. When the source is also a PerspectiveGuide, its
        // corner and centre values are copied point by point.
        super.onCopied(tmp);
        setRotation(0);
        if (tmp instanceof PerspectiveGuide) {
            PerspectiveGuide s = (PerspectiveGuide) tmp;
            for (int i = 0; i < 4; i++) {
                corners[i].set(s.corners[i]);
            }
            centerPoint.set(s.centerPoint);
        }
    }

    @Override
    public boolean onTouchUp(float tmpScale, float x, float y) {
        if (activeIndex != -1) {
            activeIndex = -1;
            return true;
        }
        return false;
    }

}
