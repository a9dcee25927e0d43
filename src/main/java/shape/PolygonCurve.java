/*
 * Editable closed shape whose outline runs through a ring of points kept in the shape's unrotated
 * local frame. Depending on the curve type, the outline is drawn as straight lines,
 * midpoint-smoothed quadratic curves, curved sides with sharp corners, or straight sides with
 * rounded corners. The point count is always a multiple of four from 4 to 64, so the ring splits
 * into four equal runs that start at the corners of the bounds. beginTransform hit-tests a touch
 * against the lock handle, the points and the polygon interior, and snapshots the points. onDrag
 * then moves one point or the whole shape from that snapshot until onTouchUp clears the drag.
 * Curve type and point count are persisted through saveState/loadState and remembered as defaults
 * in ShapePrefs by onRelease and onAttach.
 */
package shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import geometry.GeometryUtils;

public class PolygonCurve extends ShapeObject
{
    /**
     * Curve styles chosen in buildPath; in ShapePrefs they are stored as "none", "all", "in"
     * (TYPE_SEMI_ALL) and "out" (TYPE_FILL).
     */
    private static final int TYPE_NONE      = 0;
    private static final int TYPE_ALL       = 2;
    private static final int TYPE_SEMI_ALL  = 3;
    private static final int TYPE_FILL      = 4;

    /**
     * Corners of the unit square in the order top-left, top-right, bottom-right, bottom-left, with
     * the first repeated so that index seg+1 stays valid for the last edge in resetPointsToBounds.
     */
    private static final float[] UNIT_SQUARE_X = {0f, 1f, 1f, 0f, 0f};
    private static final float[] UNIT_SQUARE_Y = {0f, 0f, 1f, 1f, 0f};
    
    /**
     * Scratch point reused by hit tests and drags so that no allocation is needed.
     */
    private final PointF tempPoint = new PointF();
    private int curveType;
    private int pointCount;
    private PointF[] points;
    /**
     * Copy of points taken in beginTransform; onDrag computes every position from it plus the
     * total movement, so repeated drag events do not accumulate.
     */
    private PointF[] savedPoints;
    private int handleIndex = 0; // point next to which the lock handle is drawn
    
    private final Path curvePath = new Path();
    
    private int dragIndex = -1; // index of point to drag, or 10000 to move the whole shape
    /**
     * Touch position and sorted bounds at the start of the current drag, the reference for
     * onDrag's deltas.
     */
    private final PointF dragStart = new PointF();
    private final RectF dragStartRect = new RectF();
    private final RectF bounds = new RectF();
    
    public PolygonCurve(Context context)
    {
        super(context);
        setHandleMask(0);
    }
    
    /**
     * Mirrors p about (cx, cy) on each flipped axis; applying it twice restores the point, so it
     * serves both to enter and to leave the flipped frame.
     */
    private void flipPoint(float cx, float cy, PointF p)
    {
        if (isFlippedX())
            p.x = cx * 2.f - p.x;
        if (isFlippedY())
            p.y = cy * 2.f - p.y;
    }

    /**
     * Rounds down to a multiple of four within 4..64: 10 gives 8, 0 gives 4 and 100 gives 64.
     */
    private int clampPointCount(int count)
    {
        return Math.min(Math.max(count / 4, 1), 16) * 4;
    }

    /**
     * Corners sit at indices 0, s, 2s and 3s (top-left, top-right, bottom-right, bottom-left of
     * the unflipped bounds). The chosen corner is the one that appears at the top-left after
     * flipping; e.g. flipped on X only with 8 points gives index 2, the stored top-right.
     */
    private void updateHandleIndex()
    {
        getSortedBounds(bounds);
        int s = pointCount / 4;
        if (isFlippedX())
            handleIndex = s * (isFlippedY() ? 2 : 1);
        else
            handleIndex = s * (isFlippedY() ? 3 : 0);
    }

    /**
     * Places the points evenly clockwise around the perimeter of the bounds, starting at the
     * top-left corner; this discards any individually dragged positions.
     */
    private void resetPointsToBounds()
    {
        getSortedBounds(bounds);
        float x0 = bounds.left, y0 = bounds.top, w = bounds.width(), h = bounds.height();
        for (int i = 0; i < pointCount; i++)
        {
            // uniform spacing along perimeter
            float u = i * 4f / pointCount;
            // u runs from 0 to just under 4, so seg picks one of the four edges and t the fraction
            // along it. With 8 points, i = 3 gives u = 1.5, the midpoint of the right edge.
            int seg = (int) u;
            float t = u - seg;
            PointF p = points[i];
            p.set(x0 + w * (UNIT_SQUARE_X[seg] * (1f - t) + UNIT_SQUARE_X[seg + 1] * t),
                  y0 + h * (UNIT_SQUARE_Y[seg] * (1f - t) + UNIT_SQUARE_Y[seg + 1] * t));
        }
    }

    @Override
    public void onRelease()
    {
        super.onRelease();
        String type = getShapeType();
        // Maps the numeric type to the string stored as the default for new shapes; onAttach reads
        // it back.
        String curveType = (this.curveType == PolygonCurve.TYPE_NONE ? "none" :
                (this.curveType == TYPE_SEMI_ALL ? "in" :
                        (this.curveType == TYPE_FILL ? "out" :
                                "all"
                           )));
        ShapePrefs.putString(type + ".CurveType", curveType);
        ShapePrefs.putInt(type + ".NumberOfPoints", pointCount);
    }

    @Override
    public void scaleBounds(float factor)
    {
        super.scaleBounds(factor);
        // Points share the bounds' coordinate space, so they are scaled about the origin by the
        // same factor.
        for (int i = 0; i < pointCount; i++)
        {
            PointF p = points[i];
            p.x *= factor;
            p.y *= factor;
        }
    }

    /**
     * Returns false here and in isMovable; this class handles moving and point dragging itself in
     * beginTransform and onDrag.
     */
    @Override
    public boolean isResizable()
    {
        return false;
    }

    @Override
    public boolean isMovable()
    {
        return false;
    }

    @Override
    public String getShapeType()
    {
        return "PolygonCurve";
    }

    @Override
    public void setFlipX(boolean fx)
    {
        super.setFlipX(fx);
        // The lock handle must follow the visual top-left corner whenever a flip changes.
        updateHandleIndex();
    }

    @Override
    public void setFlipY(boolean fy)
    {
        super.setFlipY(fy);
        updateHandleIndex();
    }

    @Override
    protected void buildFillPath(Path as, RectF rect)
    {
        // Four quadratic edges join the corners of rect. Each bows inward, with its control point
        // 20% of the size inside the edge's midpoint.
        float cx = rect.left, cy = rect.top, w = rect.width(), h = rect.height();
        as.moveTo(cx, cy);
        float mw = w * 0.5f, mh = h * 0.5f;
        as.quadTo(cx + mw, cy + h * 0.2f, cx + w, cy);
        as.quadTo(cx + w * 0.8f, cy + mh, cx + w, cy + h);
        as.quadTo(cx + mw, cy + h * 0.8f, cx, cy + h);
        as.quadTo(cx + w * 0.2f, cy + mh, cx, cy);
        as.close();
    }

    @Override
    protected void buildPath(Path as, RectF rect)
    {
        // TYPE_ALL: the curve passes through the midpoint of each pair of neighbouring points and
        // uses each point as the control, so it never touches the points themselves and has no
        // sharp corners.
        if (curveType == TYPE_ALL)
        {
            // Smooth quadratic splines between midpoints
            PointF o = points[0], ctrl = points[1];
            float startX = (o.x + ctrl.x) / 2, startY = (o.y + ctrl.y) / 2;
            float midX, midY;
            as.moveTo(startX, startY);
            for (int i = 1; i < pointCount; )
            {
                // i is incremented before use, so each step takes points[i-1] as control and ends
                // at its midpoint with the next point, wrapping to points[0] on the last step. The
                // final quadTo uses points[0] as control to return to the start.
                int i2 = ++i % pointCount;
                ctrl = points[i-1];
                o = points[i2];
                midX = (ctrl.x + o.x) / 2;
                midY = (ctrl.y + o.y) / 2;
                as.quadTo(ctrl.x, ctrl.y, midX, midY);
            }
            o = points[0];
            as.quadTo(o.x, o.y, startX, startY);
            as.close();
        }
        else if (curveType == TYPE_SEMI_ALL)
        {
        	// t is the number of points per side. With 4 points a plain polygon is drawn, with 8
        	// points on-curve and control points alternate, and with more points the corners stay
        	// sharp while each side curves.
        	int t = pointCount / 4;
            if (t == 1)
            {
                PointF p = points[0];
                as.moveTo(p.x, p.y);
                for (int i = 1; i < pointCount; i++)
                {
                    p = points[i];
                    as.lineTo(p.x, p.y);
                }
                p = points[0];
                as.lineTo(p.x, p.y);
                as.close();
            }
            else if (t == 2)
            {
            	// smoother lines
            	int t2 = pointCount - 1;
                PointF p = points[0];
                as.moveTo(p.x, p.y);
                // Even indices lie on the curve and odd ones are controls: with 8 points it draws
                // 0→2→4→6, then closes from 6 back to 0 with points[7] as control.
                for (int i = 1; i < t2; i += 2)
                {
                    p = points[i];
                    float pX = p.x, pY = p.y;
                    p = points[i+1];
                    as.quadTo(pX, pY, p.x, p.y);
                }
                p = points[t2];
                float pX = p.x, pY = p.y;
                p = points[0];
                as.quadTo(pX, pY, p.x, p.y);
                as.close();
            }
            else
            {
                PointF p = points[0];
                float midX, midY;
                as.moveTo(p.x, p.y);
                for (int i = 0; i < 4; i++)
                {
                    // For side i the corner is points[so]. The path goes straight to the midpoint
                    // after the corner, curves through the side's interior points, ends at the
                    // midpoint before the next corner, and then lines straight into that corner,
                    // keeping it sharp.
                    int so = i * t;
                    int e = so + t;
                    p = points[so];
                    midX = (p.x + points[so+1].x) / 2;
                    midY = (p.y + points[so+1].y) / 2;
                    as.lineTo(midX, midY);
                    for (int o = so+1; o < e; )
                    {
                        int o2 = ++o % pointCount;
                        PointF ctrl = points[o-1];
                        PointF next = points[o2];
                        midX = (ctrl.x + next.x) / 2;
                        midY = (ctrl.y + next.y) / 2;
                        as.quadTo(ctrl.x, ctrl.y, midX, midY);
                    }
                    int e2 = e % pointCount;
                    p = points[e2];
                    as.lineTo(p.x, p.y);
                }
                as.close();
            }
        }
        else if (curveType == TYPE_FILL)
        {
            // Smooth quadratic splines between midpoints
        	int t = pointCount / 4;

        	// start point for outside curve (midpoint of first and second point)
            PointF o = points[0], ctrl = points[1];
            float midX = (o.x + ctrl.x) / 2, midY = (o.y + ctrl.y) / 2;
            as.moveTo(midX, midY);

        	// TYPE_FILL: sides run straight through the interior points, and each corner points[e
        	// % pointCount] is only a control point, rounded from the midpoint before it to the
        	// midpoint after it. The last rounding ends at the start midpoint, so close adds no
        	// visible segment.
        	for (int i = 0; i < 4; i++)
            {
                int so = i * t;
                int e = so + t;

                // first draw inside borders using lineTo
                for (int j = so+1; j < e; j++)
                {
                    o = points[j];
                    as.lineTo(o.x, o.y);
                }

                int e2 = e % pointCount;

                // line to the midpoint before the corner, then round the corner with a quadratic curve
                o = points[e-1];
                ctrl = points[e2];
                midX = (o.x + ctrl.x) / 2;
                midY = (o.y + ctrl.y) / 2;
                as.lineTo(midX, midY);

                int e3 = (e+1) % pointCount;
                o = points[e2];
                ctrl = points[e3];
                midX = (o.x + ctrl.x) / 2;
                midY = (o.y + ctrl.y) / 2;
                as.quadTo(o.x, o.y, midX, midY);
            }

            as.close();
        }
        else
        {
            // TYPE_NONE and any other value: straight lines through every point.
            PointF p = points[0];
            as.moveTo(p.x, p.y);
            for (int i = 1; i < pointCount; i++)
            {
                p = points[i];
                as.lineTo(p.x, p.y);
            }
            p = points[0];
            as.lineTo(p.x, p.y);
            as.close();
        }
    }

    @Override
    public void getRotatedBounds(RectF dst)
    {
        float angle;
        getSortedBounds(dst);
        // Without rotation the sorted bounds are returned unchanged; only a nonzero angle needs
        // the points to recompute the box.
        if ((angle = getAngle()) != 0)
            computeRotatedBounds(points, dst.centerX(), dst.centerY(), angle, isFlippedX(), isFlippedY(), dst);
    }

    @Override
    protected boolean differsFromState(SettingsStore in)
    {
        if (super.differsFromState(in))
            return true;
        // Each stored value defaults to the current one, so a missing key does not count as a
        // change. A points list with fewer than two numbers per point, or one that fails to parse,
        // does count.
        if (curveType != in.getInt("curveType", curveType) || pointCount != in.getInt("numberOfPoints", pointCount))
            return true;
        String[] savedPoints = in.getString("points", "").split(",");
        if (savedPoints.length < pointCount * 2)
            return true;
        try
        {
            for (int i = 0; i < pointCount; i++)
            {
                if (points[i].x != Float.parseFloat(savedPoints[i*2]) || points[i].y != Float.parseFloat(savedPoints[i*2+1]))
                    return true;
            }
        }
        catch (Throwable t) { return true; }
        return false;
    }

    @Override
    public void onLayout(int left, int top, int right, int bottom)
    {
        super.onLayout(left, top, right, bottom);
        // A layout change spreads the points evenly over the new bounds rather than stretching
        // their previous positions.
        resetPointsToBounds();
    }

    @Override
    public float getTextOffset()
    {
        return 1f;
    }

    @Override
    protected boolean drawTransformed(Canvas canvas, float scale, boolean curvesOnly)
    {
        getSortedBounds(bounds);
        // The canvas is rotated and mirrored about the scaled bounds centre, so the points can be
        // drawn in their unrotated local coordinates times scale.
        float cx = bounds.centerX() * scale, cy = bounds.centerY() * scale;
        canvas.rotate(getAngle(), cx, cy);
        int sx = isFlippedX() ? -1 : 1;
        int sy = isFlippedY() ? -1 : 1;
        if (sx != 1 || sy != 1)
            canvas.scale(sx, sy, cx, cy);
        // The outline drawn here is always the straight polygon through the points, whatever the
        // curve type; with curvesOnly the handles are skipped.
        curvePath.reset();
        Path as = curvePath;
        PointF p = points[0];
        as.moveTo(p.x * scale, p.y * scale);
        for (int i = 1; i < pointCount; i++)
        {
            p = points[i];
            as.lineTo(p.x * scale, p.y * scale);
        }
        p = points[0];
        as.lineTo(p.x * scale, p.y * scale);
        drawOutline(canvas, curvePath);
        if (curvesOnly)
            return true;
        if (isResizeAllowed())
        {
            for (int i = 0; i < pointCount; i++)
            {
                p = points[i];
                drawResizeHandle(canvas, p.x * scale, p.y * scale);
            }
        }
        // Dividing by 1.414 (about √2) puts the lock handle on the diagonal, two handle radii plus
        // the rotate gap away from the point. The signs flip with each mirrored axis so that,
        // after the canvas mirroring, the handle still sits up and to the left of the corner.
        float trs = (getScaledHandleRadius(1) * 2 + getScaledRotateGap(1)) / 1.414f;
        float lx = isFlippedX() ? -trs : trs, ly = isFlippedY() ? -trs : trs;
        p = points[handleIndex];
        drawLockHandle(canvas, p.x * scale - lx, p.y * scale - ly);
        return true;
    }

    @Override
    protected void loadState(SettingsStore sp_in)
    {
        super.loadState(sp_in);

        // map the old type 1 and unknown types to supported ones
        curveType = sp_in.getInt("curveType", curveType);
        if (curveType == 1)
            curveType = TYPE_SEMI_ALL;
        if (curveType != TYPE_NONE && curveType != TYPE_SEMI_ALL && curveType != TYPE_FILL && curveType != TYPE_ALL)
            curveType = TYPE_ALL;

        // Fresh arrays are allocated for the clamped count. A point whose coordinates fail to
        // parse stays at (0, 0), and if the list is too short every point does.
        pointCount = clampPointCount(sp_in.getInt("numberOfPoints", pointCount));
        points = new PointF[pointCount];
        savedPoints = new PointF[pointCount];
        for (int i = 0; i < pointCount; i++)
        {
            points[i] = new PointF();
            savedPoints[i] = new PointF();
        }
        String[] savedPoints = sp_in.getString("points", "").split(",");
        if (savedPoints.length >= pointCount * 2)
        {
            for (int i = 0; i < pointCount; i++)
            {
                try
                {
                    points[i].set(Float.parseFloat(savedPoints[i*2]), Float.parseFloat(savedPoints[i*2+1]));
                }
                catch (Throwable t) { }
            }
        }
        // handleIndex is not stored, so it is rederived from the current flips.
        updateHandleIndex();
    }

    @Override
    protected void saveState(SettingsStore sp_out)
    {
        super.saveState(sp_out);
        sp_out.putInt("curveType", curveType);
        sp_out.putInt("numberOfPoints", pointCount);
        // Writes "x0,y0,x1,y1,…" with no trailing comma, the layout that loadState and
        // differsFromState index as 2i and 2i+1.
        StringBuilder p = new StringBuilder();
        for (int i = 0; i < pointCount; i++)
        {
            if (i > 0)
                p.append(",");
            p.append(points[i].x);
            p.append(",");
            p.append(points[i].y);
        }
        sp_out.putString("points", p.toString());
    }

    @Override
    public SelectableItem createCopy(Context context)
    {
        ShapeObject obj;
        obj = new PolygonCurve(context);
        obj.copyFrom(this);
        return obj;
    }

    @Override
    public void reset()
    {
        // Only drag state is cleared; points, type and count are kept.
        if (dragIndex != -1)
            dragIndex = -1;
    }
    
    public int getCurveType()
    {
        return curveType;
    }

    @Override
    public boolean containsPoint(float scale, float x, float y)
    {
        // The touch is brought into the local frame by undoing rotation and then flip about the
        // bounds centre. It is tested against the straight polygon, not the curved outline.
        copyBounds(bounds);
        float cX = bounds.centerX(), cY = bounds.centerY();
        rotatePoint(x, y, cX, cY, -getAngle(), tempPoint);
        flipPoint(cX, cY, tempPoint);
        return GeometryUtils.isInsidePolygon(tempPoint.x, tempPoint.y, points);
    }

    public int getPointCount()
    {
        return pointCount;
    }

    @Override
    public boolean beginTransform(float scale, float touchX, float touchY, float rawX, float rawY, int flags)
    {
        getSortedBounds(bounds);
        float cx = bounds.centerX(), cy = bounds.centerY();
        float angle = getAngle();
        dragStart.set(touchX, touchY);
        dragStartRect.set(bounds);
        rotatePoint(touchX, touchY, cx, cy, -angle, tempPoint);
        flipPoint(cx, cy, tempPoint);
        float x = tempPoint.x, y = tempPoint.y;
        
        // dragIndex ends as a point index, 10000 for a whole-shape move, or -1 when nothing was
        // hit.
        dragIndex = -1;
        float hh = getScaledHandleRadius(scale);
        float trs = getScaledRotateGap(scale);
        // bit 1: handles, bit 2: moving the whole shape
        if ((flags & 1) != 0)
        {
            float lx = (trs + hh * 2) / 1.414f, ly = (trs + hh * 2) / 1.414f;
            if (isFlippedX())
                lx = -lx;
            if (isFlippedY())
                ly = -ly;
            // Matches the lock handle placement in drawTransformed, in scaled units. A hit opens
            // the object menu and returns true without starting a drag.
            if (Math.abs(points[handleIndex].x - lx - x) < hh && Math.abs(points[handleIndex].y - ly - y) < hh)
            {
                drawLabel(scale, touchX, touchY, rawX, rawY, "ObjectMenu");
                return true;
            }

            // Square hit boxes of half-size hh; when several overlap, the lowest index wins.
            for (int i = 0; i < pointCount; i++)
            {
                if (Math.abs(points[i].x - x) < hh && Math.abs(points[i].y - y) < hh)
                {
                    dragIndex = i;
                    break;
                }
            }
            if (!isResizeAllowed())
                dragIndex = -1;
        }
        // Moving is tried only when no point was taken, so a point handle inside the polygon has
        // priority.
        if ((flags & 2) != 0 && dragIndex == -1 && GeometryUtils.isInsidePolygon(x, y, points))
            dragIndex = 10000;
        if (dragIndex != -1)
        {
            // onDrag offsets from this snapshot, so it must be taken whenever a drag starts.
            for (int i = 0; i < pointCount; i++)
                savedPoints[i].set(points[i]);
            return true;
        }
        return false;
    }

    public void setCurveType(int value)
    {
        curveType = value;
    }

    public void setPointCount(int count)
    {
        count = clampPointCount(count);
        // Passing the current count again keeps the existing, possibly edited, points; any other
        // count rebuilds them evenly on the bounds.
        if (count == pointCount) return;
        pointCount = count;
        points = new PointF[count];
        savedPoints = new PointF[count];
        for (int i = 0; i < pointCount; i++)
        {
            points[i] = new PointF();
            savedPoints[i] = new PointF();
        }
        resetPointsToBounds();
        updateHandleIndex();
    }

    @Override
    public boolean onDrag(float cs, float x, float y)
    {
        if (dragIndex == 10000) // move
        {
            // Whole-shape move: everything is offset from the start snapshot by the total touch
            // movement, and the controller may then snap the new position.
            float dx = x - dragStart.x, dy = y - dragStart.y;
            for (int i = 0; i < pointCount; i++)
                points[i].set(savedPoints[i].x + dx, savedPoints[i].y + dy);
            bounds.set(dragStartRect);
            bounds.offset(dx, dy);
            setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
            EdgeSnapper cg = getController();
            if (cg != null && cg.isEnabled())
            	cg.snapPoint(this, cs, null);
            return true;
        }
        else if (dragIndex != -1)
        {
            float cx = dragStartRect.centerX(), cy = dragStartRect.centerY();
            float angle = getAngle();
            // The screen delta is a vector, so it is un-rotated and un-flipped about the origin to
            // get the movement in the local frame. Only the dragged point gets it; the others are
            // restored from the snapshot.
            rotatePoint(x - dragStart.x, y - dragStart.y, 0, 0, -angle, tempPoint);
            flipPoint(0, 0, tempPoint);
            float dx = tempPoint.x, dy = tempPoint.y;
            for (int i = 0; i < pointCount; i++)
            {
                if (i == dragIndex)
                    points[i].set(savedPoints[i].x + dx, savedPoints[i].y + dy);
                else
                    points[i].set(savedPoints[i].x, savedPoints[i].y);
            }
            // New local bounding box of the points; one comparison per axis suffices because x0 ≤
            // x1 and y0 ≤ y1 hold throughout.
            float x0 = points[0].x, y0 = points[0].y, x1 = x0, y1 = y0;
            for (int i = 1; i < pointCount; i++)
            {
                PointF p = points[i];
                if (p.x < x0)
                    x0 = p.x;
                else if (p.x > x1)
                    x1 = p.x;
                if (p.y < y0)
                    y0 = p.y;
                else if (p.y > y1)
                    y1 = p.y;
            }
            RectF r = bounds;
            r.left = x0; r.top = y0; r.right = x1; r.bottom = y1;
            // Drawing rotates about the bounds centre, so moving the centre would shift the whole
            // shape on screen. The new centre is mapped through the old flip and rotation about
            // the old centre, and bounds and points are shifted by the difference so untouched
            // points stay in place. With angle 0 and no flip the mapped centre equals the centre,
            // and the shift is zero.
            tempPoint.set(r.centerX(), r.centerY());
            flipPoint(cx, cy, tempPoint);
            rotatePoint(tempPoint.x, tempPoint.y, cx, cy, angle, tempPoint);
            dx = tempPoint.x - r.centerX();
            dy = tempPoint.y - r.centerY();
            r.offset(dx, dy);
            setBounds(r.left, r.top, r.right, r.bottom);
            for (int i = 0; i < pointCount; i++)
            {
                PointF p = points[i];
                p.x += dx;
                p.y += dy;
            }
            return true;
        }
        return false;
    }

    @Override
    public void moveBy(float deltaX, float deltaY)
    {
        // Points share the bounds' coordinate space, so they move by the same delta.
        super.moveBy(deltaX, deltaY);
        for (int i = 0; i < pointCount; i++)
            points[i].set(points[i].x + deltaX, points[i].y + deltaY);
    }

    @Override
    public void onDragEnd()
    {
        super.onDragEnd();
        // Ending a drag spreads the points evenly over the final bounds again, replacing the
        // dragged layout.
        resetPointsToBounds();
    }

    @Override
    public void onCopied(ShapeObject src)
    {
        super.onCopied(src);
        // Copies type, count, point coordinates and handle index into fresh arrays, so no PointF
        // is shared with the source; the snapshot starts empty.
        if (src instanceof PolygonCurve)
        {
            PolygonCurve obj = (PolygonCurve) src;
            curveType = obj.curveType;
            pointCount = obj.pointCount;
            points = new PointF[pointCount];
            savedPoints = new PointF[pointCount];
            for (int i = 0; i < pointCount; i++)
            {
                points[i] = new PointF();
                savedPoints[i] = new PointF();
            }
            for (int i = 0; i < pointCount; i++)
                points[i].set(obj.points[i]);
            handleIndex = obj.handleIndex;
        }
    }
    
    @Override
    public boolean onTouchUp(float cs, float dx, float dy)
    {
        // Returns true only when a drag was in progress, consuming the touch-up.
        if (dragIndex != -1)
        {
            dragIndex = -1;
            return true;
        }
        return false;
    }

    @Override
    public void onAttach()
    {
        super.onAttach();
        String type = getShapeType();
        // Defaults come from ShapePrefs as written by onRelease: "none", "in" (or "semi"), "out",
        // and anything else means TYPE_ALL. The count defaults to 8 and is clamped.
        String curveType = ShapePrefs.getString(type + ".CurveType", "all");
        if ("none".equals(curveType))
            this.curveType = TYPE_NONE;
        else if ("in".equals(curveType) || "semi".equals(curveType))
        	this.curveType = TYPE_SEMI_ALL;
        else if ("out".equals(curveType))
        	this.curveType = TYPE_FILL;
        else
            this.curveType = TYPE_ALL;
        pointCount = clampPointCount(ShapePrefs.getInt(type + ".NumberOfPoints", 8));
        points = new PointF[pointCount];
        savedPoints = new PointF[pointCount];
        // Points stay at (0, 0) until onLayout places them on the bounds.
        for (int i = 0; i < pointCount; i++)
        {
            points[i] = new PointF();
            savedPoints[i] = new PointF();
        }
        handleIndex = 0;
    }
}
