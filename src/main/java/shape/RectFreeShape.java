/*
 * A free four-point outline whose corners are stored apart from the bounds. The corners live in
 * the unrotated, unflipped frame of the sorted bounds. Touch points are mapped into that frame by
 * rotating them back by the angle around the bounds center and then mirroring them for each flip
 * flag. beginTransform picks either a corner or the whole shape, onDrag moves corners and
 * recomputes the bounds, and onTouchUp or reset ends the drag. Corners are saved as eight
 * comma-separated floats under "points", while onLayout and onDragEnd rebuild them from the
 * bounds.
 */
package shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import geometry.GeometryUtils;

// 自由四边形
public class RectFreeShape extends ShapeObject {
    /**
     * Scratch point reused by hit testing and dragging; it holds a touch after it is mapped into
     * the unrotated frame.
     */
    private final PointF tmpPoint = new PointF();
    /**
     * 0 means no flip, 1 X only, 2 both and 3 Y only, as set in updateFlipState and carried over
     * by onCopied.
     */
    private int flipState = 0;
    private final Path path = new Path();
    /**
     * -1 means no drag, 0 to 3 is the index of the dragged corner, and 10000 means the whole shape
     * is being moved.
     */
    private int dragIndex = -1;
    private final PointF dragStart = new PointF();  // 按下时的位置
    /**
     * Bounds captured when a drag begins; every onDrag works from this and the total offset from
     * dragStart, so small errors do not pile up between events.
     */
    private final RectF startRect = new RectF();
    private final RectF sortedBounds = new RectF(); // 四条边八个坐标形成的矩形
    private final PointF[] corners = new PointF[4];
    /**
     * Snapshot of the corners, taken only when beginTransform accepts a drag.
     */
    private final PointF[] startCorners = new PointF[4];

    public RectFreeShape(Context ctx) {
        super(ctx);
        for (int i = 0; i < 4; i++) {
            corners[i] = new PointF();
            startCorners[i] = new PointF();
        }
        setHandleMask(0);
    }

    /**
     * Reflects the point across the center lines for each flipped axis; for example, with rcx = 50
     * and x = 70, a flip in X gives 30.
     */
    private void mirrorPoint(float rcx, float rcy, PointF p) {
        if (isFlippedX()) p.x = rcx * 2 - p.x;
        if (isFlippedY()) p.y = rcy * 2 - p.y;
    }

    private void updateFlipState() {
        getSortedBounds(sortedBounds);
        if (isFlippedX()) flipState = isFlippedY() ? 2 : 1;
        else flipState = isFlippedY() ? 3 : 0;
    }

    /**
     * Overwrites all four corners with a fixed trapezoid made from the sorted bounds. Bounds of
     * (0,0,100,50) give (0,0), (50,0), (100,50) and (0,50).
     */
    private void updateCorners() {
        getSortedBounds(sortedBounds);
        corners[0].x = sortedBounds.left;
        corners[0].y = sortedBounds.top;
        corners[1].x = sortedBounds.centerX();
        corners[1].y = sortedBounds.top;
        corners[2].x = sortedBounds.right;
        corners[2].y = sortedBounds.bottom;
        corners[3].x = sortedBounds.left;
        corners[3].y = sortedBounds.bottom;
    }

    @Override
    public void scaleBounds(float scale) {
        super.scaleBounds(scale);
        for (int i = 0; i < 4; i++) {
            corners[i].x *= scale;
            corners[i].y *= scale;
        }
    }

    @Override
    public boolean isResizable() {
        return false;
    }

    @Override
    public boolean isMovable() {
        return false;
    }

    @Override
    public String getShapeName() {
        return "RectFree";
    }

    @Override
    public void setFlipX(boolean flipX) {
        super.setFlipX(flipX);
        updateFlipState();
    }

    @Override
    public void setFlipY(boolean flipY) {
        super.setFlipY(flipY);
        updateFlipState();
    }

    @Override
    protected void buildFillPath(Path p, RectF rectOnly) {
        float x1 = rectOnly.left;
        float y1 = rectOnly.top;
        float w = rectOnly.width();
        float h = rectOnly.height();
        p.moveTo(x1, y1);
        p.lineTo(x1 + w * 0.5f, y1);
        p.lineTo(x1 + w, y1 + h);
        p.lineTo(x1, y1 + h);
        p.close();
    }

    @Override
    protected void buildPath(Path p, RectF bounds) {
        p.moveTo(corners[0].x, corners[0].y);
        for (int i = 1; i < 4; i++) {
            p.lineTo(corners[i].x, corners[i].y);
        }
        p.lineTo(corners[0].x, corners[0].y);
        p.close();
    }

    @Override
    public void getRotatedBounds(RectF output) {
        getSortedBounds(output);
        float r = getAngle();
        if (r != 0) {
            computeRotatedBounds(corners, output.centerX(), output.centerY(),
                    r, isFlippedX(), isFlippedY(), output);
        }
    }

    @Override
    protected boolean isPropertiesChanged(SettingsStore state) {
        if (super.isPropertiesChanged(state)) return true;
        String cmp = state.getString("points", "");
        String[] a = cmp.split(",");
        if (a.length < 8) return true;
        try {
            for (int i = 0; i < 4; i++) {
                if (corners[i].x != Float.parseFloat(a[i * 2])) return true;
                if (corners[i].y != Float.parseFloat(a[i * 2 + 1])) return true;
            }
        } catch (Throwable e) {
            return true;
        }
        return false;
    }

    @Override
    public void onLayout(int l, int t, int r, int b) {
        super.onLayout(l, t, r, b);
        updateCorners();
    }

    @Override
    public float getAspectRatio() {
        return 1.0f;
    }

    @Override
    protected boolean drawTransformed(Canvas canvas, float scale, boolean previewOnly) {
        getSortedBounds(sortedBounds);
        float rcx = sortedBounds.centerX() * scale;
        float rcy = sortedBounds.centerY() * scale;
        canvas.rotate(getAngle(), rcx, rcy);
        int flipx = isFlippedX() ? -1 : 1;
        int flipy = isFlippedY() ? -1 : 1;
        if (flipx != 1 || flipy != 1) canvas.scale(flipx, flipy, rcx, rcy);
        final Path path = this.path;
        path.reset();
        path.moveTo(corners[0].x * scale, corners[0].y * scale);
        for (int i = 1; i < 4; i++) {
            path.lineTo(corners[i].x * scale, corners[i].y * scale);
        }
        path.lineTo(corners[0].x * scale, corners[0].y * scale);
        drawOutline(canvas, path);
        if (previewOnly) return true;
        // Selected.
        if (!isResizeAllowed()) return true;
        for (int i = 0; i < 4; i++) {
            drawResizeHandle(canvas, corners[i].x * scale, corners[i].y * scale);
        }
        return true;
    }

    @Override
    protected void loadState(SettingsStore state) {
        super.loadState(state);
        String cmp = state.getString("points", "");
        String[] a = cmp.split(",");
        // With fewer than eight values every corner is left as it was; a pair that fails to parse
        // keeps only that corner's old value.
        if (a.length >= 8) {
            for (int i = 0; i < 4; i++) {
                try {
                    corners[i].set(Float.parseFloat(a[i * 2]),
                            Float.parseFloat(a[i * 2 + 1]));
                } catch (Throwable e) {
                    // nop
                }
            }
        }
        updateFlipState();
    }

    @Override
    protected void saveState(SettingsStore state) {
        // Writes x,y pairs in corner order, for example "0.0,0.0,50.0,0.0,100.0,50.0,0.0,50.0",
        // which loadState reads back.
        super.saveState(state);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            if (i > 0) sb.append(",");
            sb.append(corners[i].x);
            sb.append(",");
            sb.append(corners[i].y);
        }
        state.putString("points", sb.toString());
    }

    @Override
    public SelectableItem createCopy(Context ctx) {
        ShapeObject shape = new RectFreeShape(ctx);
        shape.copyFrom(this);
        return shape;
    }

    @Override
    public void reset() {
        if (dragIndex != -1) {
            dragIndex = -1;
        }
    }

    @Override
    public boolean containsPoint(float threshold, float x, float y) {
        copyBounds(sortedBounds);
        float cx = sortedBounds.centerX(), cy = sortedBounds.centerY();
        rotatePoint(x, y, cx, cy, -getAngle(), tmpPoint); // 变换到正常角度的坐标系下,方便计算
        mirrorPoint(cx, cy, tmpPoint);
        return GeometryUtils.isInsidePolygon(tmpPoint.x, tmpPoint.y, corners);
    }

    @Override
    public boolean beginTransform(float scale, float x, float y, float pivotX,
                                  float pivotY, int controlMask) {
        getSortedBounds(sortedBounds);
        final float cx = sortedBounds.centerX(), cy = sortedBounds.centerY();
        final float angle = getAngle();
        dragStart.set(x, y);
        startRect.set(sortedBounds);

        rotatePoint(x, y, cx, cy, -angle, tmpPoint); // 变换到正常角度的坐标系下,方便计算
        mirrorPoint(cx, cy, tmpPoint);
        final float tx = tmpPoint.x, ty = tmpPoint.y;
        dragIndex = -1;
        float drawScale = scale;
        final float limit = getScaledHandleRadius(drawScale);
        // 拖动顶点
        if ((controlMask & 1) != 0) {
            for (int i = 0; i < 4; i++) {
                if (Math.abs(corners[i].x - tx) < limit && Math.abs(corners[i].y - ty) < limit) {
                    dragIndex = i;
                    break;
                }
            }
            // A corner hit is dropped when resizing is not allowed, but an interior move can still
            // be chosen below.
            if (!isResizeAllowed()) dragIndex = -1;
        }
        if (dragIndex == -1 && (controlMask & 2) != 0 && GeometryUtils.isInsidePolygon(tx, ty, corners)) {
            // 中心拖动
            dragIndex = 10000;
        }
        if (dragIndex != -1) {
            for (int i = 0; i < 4; i++) startCorners[i].set(corners[i]);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onDrag(float scale, float x, float y) {
        // A move shifts the corners and bounds by the raw screen delta from the start, then lets
        // an enabled snapper adjust the position.
        if (dragIndex == 10000) {
            // 移动
            float dx = x - dragStart.x;
            float dy = y - dragStart.y;
            for (int i = 0; i < 4; i++) {
                corners[i].set(startCorners[i].x + dx, startCorners[i].y + dy);
            }
            sortedBounds.set(startRect);
            sortedBounds.offset(dx, dy);
            setBounds(sortedBounds.left, sortedBounds.top, sortedBounds.right, sortedBounds.bottom);
            EdgeSnapper controller = getController();
            if (controller != null && controller.isEnabled()) {
                controller.snapPoint(this, scale, null);
            }
            return true;
        } else if (dragIndex == -1) return false;
        float cx = startRect.centerX(), cy = startRect.centerY();
        float angle = getAngle();
        // The screen delta is rotated back about the origin and mirrored about zero, which negates
        // each flipped axis; in a shape flipped in X, dragging right by 10 moves the corner left
        // by 10 in its own frame.
        rotatePoint(x - dragStart.x, y - dragStart.y, 0, 0, -angle, tmpPoint);
        mirrorPoint(0, 0, tmpPoint);
        float tx = tmpPoint.x, ty = tmpPoint.y;
        // The other corners are restored from the snapshot on every event, so only the dragged one
        // moves.
        for (int i = 0; i < 4; i++) {
            if (i == dragIndex) {
                corners[i].set(startCorners[i].x + tx, startCorners[i].y + ty);
            } else {
                corners[i].set(startCorners[i].x, startCorners[i].y);
            }
        }
        float minx = corners[0].x, miny = corners[0].y;
        float maxx = minx, maxy = miny;
        for (int i = 1; i < 4; i++) {
            PointF p = corners[i];
            if (p.x < minx) {
                minx = p.x;
            } else if (p.x > maxx) {
                maxx = p.x;
            }
            if (p.y < miny) {
                miny = p.y;
            } else if (p.y > maxy) {
                maxy = p.y;
            }
        }
        sortedBounds.left = minx;
        sortedBounds.top = miny;
        sortedBounds.right = maxx;
        sortedBounds.bottom = maxy;

        // 旋转后中心有偏移
        tmpPoint.set(sortedBounds.centerX(), sortedBounds.centerY());
        mirrorPoint(cx, cy, tmpPoint);
        rotatePoint(tmpPoint.x, tmpPoint.y, cx, cy, angle, tmpPoint);
        float dx = tmpPoint.x - sortedBounds.centerX();
        float dy = tmpPoint.y - sortedBounds.centerY();
        sortedBounds.offset(dx, dy);
        setBounds(sortedBounds.left, sortedBounds.top, sortedBounds.right, sortedBounds.bottom);
        for (int i = 0; i < 4; i++) {
            corners[i].x += dx;
            corners[i].y += dy;
        }
        return true;
    }

    @Override
    public void moveBy(float dx, float dy) {
        // Keeps the corners in step with the base class move.
        super.moveBy(dx, dy);
        for (int i = 0; i < 4; i++) {
            corners[i].set(corners[i].x + dx, corners[i].y + dy);
        }
    }

    @Override
    public void onDragEnd() {
        // Rebuilds the corners from the bounds using updateCorners.
        super.onDragEnd();
        updateCorners();
    }

    @Override
    public void onCopied(ShapeObject from) {
        // Corners and flipState are copied only from another RectFreeShape; any other source
        // leaves them unchanged.
        super.onCopied(from);
        if (from instanceof RectFreeShape) {
            RectFreeShape rect = (RectFreeShape) from;
            for (int i = 0; i < 4; i++) {
                corners[i].set(rect.corners[i]);
            }
            flipState = rect.flipState;
        }
    }

    @Override
    public boolean onTouchUp(float x, float y, float baseSize) {
        // Returns true only when a drag was in progress.
        if (dragIndex != -1) {
            dragIndex = -1;
            return true;
        }
        return false;
    }
}
