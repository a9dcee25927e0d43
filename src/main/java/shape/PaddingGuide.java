/*
 * Draws an adjustable box over the whole canvas made of two vertical and two horizontal guide
 * lines. Each line's position is a fraction of the canvas size, so the box keeps its proportions
 * when the canvas changes. drawTransformed draws the lines a little past the content edges, fills
 * the area between them and adds a thin outline around that area. beginTransform picks the line
 * under the touch, onDrag moves it and onTouchUp ends the drag. Because drawContent is empty, all
 * drawing happens in drawTransformed.
 */
package shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import app.resources.ThemeAttrs;
import res.ColorRes;
import util.ResourceUtils;

public class PaddingGuide extends ShapeObject {
    /**
     * Fraction of the grabbed line when the drag began. onDrag adds the full touch offset to this
     * value, so rounding error doesn't build up across drag events.
     */
    private float dragStart;
    private final Path path = new Path();
    /**
     * Order is left x, top y, right x, bottom y, each in 0..1. Index 0 may end up to the right of
     * index 2 (and 1 below 3), because each line is clamped on its own.
     */
    private final float[] edgeFractions = new float[]{0, 0, 1, 1};
    private boolean drawInner = true;
    private boolean drawOuter = true;
    /**
     * 0 means no drag is active. Values 1 to 4 select edgeFractions[0] to edgeFractions[3].
     */
    private int dragHandle = 0;
    private final PointF touchStart = new PointF();
    private final RectF contentRect = new RectF();
    /**
     * How far the guide lines reach past the content rectangle on each side, in unscaled units.
     */
    private float padding;
    private final Paint paint = new Paint();
    private final int innerColor;
    private final int outerColor;
    private final int outerGap;

    public PaddingGuide(Context context) {
        super(context);
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        paint.setStyle(Paint.Style.FILL);
        innerColor = ResourceUtils.getColor(context, ColorRes.guideFill);
        outerColor = ResourceUtils.resolveColorAttr(context, ThemeAttrs.guideOutline);
        outerGap = ResourceUtils.dpToPx(context, 4);

        setMovable(false);
        setResizeMode(0);
    }

    @Override
    public String getShapeType() {
        return "GuidePadding";
    }

    @Override
    protected void buildPath(Path path, RectF contentRect) {
        path.addRect(contentRect, Path.Direction.CW);
    }

    @Override
    protected void drawContent(Canvas canvas, boolean transformed, boolean splitParts, int partIndex, float partScale) {

    }

    @Override
    public void onLayout(int width, int height, int screenWidth, int screenHeight) {
        int w = getCanvasWidth();
        int h = getCanvasHeight();

        // Ten percent of the shorter canvas side, truncated to a whole number. For example, a
        // 1080x1920 canvas gives 108.
        padding = (int) (Math.min(w, h) * 0.1f);

        // The guide always covers the full canvas.
        setInitialRect(0, 0, w, h);
    }

    @Override
    protected boolean drawTransformed(Canvas canvas, float tmpScale, boolean skipDrawContent) {
        getContentRect(contentRect);

        int screenWidth = getCanvasWidth();
        int screenHeight = getCanvasHeight();

        // These bounds set how far the lines reach, not where they sit. Multiplying by tmpScale
        // converts content units to drawing units.
        float left = (this.contentRect.left - padding) * tmpScale;
        float top = (this.contentRect.top - padding) * tmpScale;
        float right = (this.contentRect.right + padding) * tmpScale;
        float bottom = (this.contentRect.bottom + padding) * tmpScale;

        // Line positions are content origin plus fraction times canvas size. For example, left 0,
        // width 1000 and edgeFractions[0] 0.25 give x = 250 before scaling.
        float v1 = (contentRect.left + screenWidth * edgeFractions[0]) * tmpScale;
        float v2 = (contentRect.left + screenWidth * edgeFractions[2]) * tmpScale;
        float h1 = (contentRect.top + screenHeight * edgeFractions[1]) * tmpScale;
        float h2 = (contentRect.top + screenHeight * edgeFractions[3]) * tmpScale;

        path.reset();

        path.moveTo(v1, top);
        path.lineTo(v1, bottom);

        path.moveTo(left, h1);
        path.lineTo(right, h1);

        path.moveTo(v2, top);
        path.lineTo(v2, bottom);

        path.moveTo(left, h2);
        path.lineTo(right, h2);
        drawGuidePath(canvas, path);

        float fooXmin;
        float fooXmax;
        float fooYmin;
        float fooYmax;
        // The lines can cross while being dragged. Ordering them here lets the filled area and the
        // outline cover the space between the lines whichever way they lie.
        if (v1 > v2) {
            fooXmin = v2;
            fooXmax = v1;
        } else {
            fooXmin = v1;
            fooXmax = v2;
        }
        if (h1 > h2) {
            fooYmin = h2;
            fooYmax = h1;
        } else {
            fooYmin = h1;
            fooYmax = h2;
        }
        if (drawInner) {
            path.reset();
            path.addRect(fooXmin, fooYmin, fooXmax, fooYmax, Path.Direction.CW);
            paint.setColor(innerColor);
            canvas.drawPath(path, paint);
        }

        if (drawOuter) {
            // Frame of width outerGap around the inner rectangle (inner rect wound the other way).
            path.reset();
            path.addRect(fooXmin - outerGap, fooYmin - outerGap, fooXmax + outerGap, fooYmax + outerGap, Path.Direction.CW);
            path.addRect(fooXmin, fooYmin, fooXmax, fooYmax, Path.Direction.CCW);
            paint.setColor(outerColor);
            canvas.drawPath(path, paint);
        }

        return true;
    }

    /**
     * sort swaps the values so the result has left <= right and top <= bottom even when the lines
     * have crossed.
     */
    public void getRatioRect(RectF s) {
        s.set(edgeFractions[0], edgeFractions[1], edgeFractions[2], edgeFractions[3]);
        s.sort();
    }

    /**
     * Each value is clamped to 0..1 on its own, for example 1.2 becomes 1 and -0.1 becomes 0. The
     * order of the lines is not enforced.
     */
    public void setRatioRect(float l, float t, float r, float b) {
        edgeFractions[0] = Math.max(0, Math.min(l, 1));
        edgeFractions[1] = Math.max(0, Math.min(t, 1));
        edgeFractions[2] = Math.max(0, Math.min(r, 1));
        edgeFractions[3] = Math.max(0, Math.min(b, 1));
    }

    @Override
    public SelectableItem createCopy(Context context) {
        ShapeObject instance = new PaddingGuide(context);
        instance.copyFrom(this);
        return instance;
    }

    public void setDrawOuter(boolean drawOuter) {
        this.drawOuter = drawOuter;
    }

    public void setDrawInner(boolean drawInner) {
        this.drawInner = drawInner;
    }

    @Override
    public boolean beginTransform(float tmpScale, float x, float y, float softKeyShift, float eventY, int hitType) {
        getContentRect(contentRect);
        touchStart.set(x, y);
        // Clearing the handle first means a touch that misses every line leaves no drag active.
        dragHandle = 0;
        float gapThr = getTouchTolerance(tmpScale);
        int w = getCanvasWidth();
        int h = getCanvasHeight();
        float fx = contentRect.left + w * edgeFractions[0];
        float fy = contentRect.top + h * edgeFractions[1];
        float fx2 = contentRect.left + w * edgeFractions[2];
        float fy2 = contentRect.top + h * edgeFractions[3];
        // The checks run bottom, right, top, left, and the first match wins. When two lines are
        // close, the later one in edgeFractions gets the drag.
        if (Math.abs(fy2 - y) < gapThr) {
            dragHandle = 4;
            dragStart = edgeFractions[3];
        } else if (Math.abs(fx2 - x) < gapThr) {
            dragHandle = 3;
            dragStart = edgeFractions[2];
        } else if (Math.abs(fy - y) < gapThr) {
            dragHandle = 2;
            dragStart = edgeFractions[1];
        } else if (Math.abs(fx - x) < gapThr) {
            dragHandle = 1;
            dragStart = edgeFractions[0];
        }
        return dragHandle > 0;
    }

    @Override
    public boolean onDrag(float tmpScale, float x, float y) {
        boolean moved = false;
        if (dragHandle == 1) {
            int w = getCanvasWidth();
            float dx = x - touchStart.x;
            float ratio = (dragStart * w + dx) / w;
            edgeFractions[0] = Math.min(Math.max(0, ratio), 1);
            moved = true;
        } else if (dragHandle == 2) {
            int h = getCanvasHeight();
            float dy = y - touchStart.y;
            float ratio = (dragStart * h + dy) / h;
            edgeFractions[1] = Math.min(Math.max(0, ratio), 1);
            moved = true;
        } else if (dragHandle == 3) {
            int w = getCanvasWidth();
            float dx = x - touchStart.x;
            float ratio = (dragStart * w + dx) / w;
            edgeFractions[2] = Math.min(Math.max(0, ratio), 1);
            moved = true;
        } else if (dragHandle == 4) {
            int h = getCanvasHeight();
            float dy = y - touchStart.y;
            float ratio = (dragStart * h + dy) / h;
            edgeFractions[3] = Math.min(Math.max(0, ratio), 1);
            moved = true;
        }
        return moved;
    }

    @Override
    public void onCopied(ShapeObject tmp) {
        super.onCopied(tmp);
        if (tmp instanceof PaddingGuide) {
            PaddingGuide s = (PaddingGuide) tmp;
            System.arraycopy(s.edgeFractions, 0, edgeFractions, 0, edgeFractions.length);
            drawInner = s.drawInner;
            drawOuter = s.drawOuter;
        }
    }

    @Override
    public boolean onTouchUp(float tmpScale, float x, float y) {
        if (dragHandle > 0) {
            dragHandle = 0;
            return true;
        }
        return false;
    }

}
