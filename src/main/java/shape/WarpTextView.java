/*
 * Draws a scaled preview of a text object with the warp being edited and, in points mode, lets the
 * user drag warp points up and down. setTextObject copies the object and its warp, and getWarp
 * then hands that warp to the dialog. Every change ends in postInvalidate, which calls the
 * preview's onDragEnd before queuing the redraw. onDraw and onTouchEvent rebuild the same mapping
 * from warp coordinates to view pixels through updateArea, so a handle is hit where it is drawn.
 * Without a preview, edits go to a private fallback style and only the handles are shown.
 */
package shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import util.ResourceUtils;

/**
 * The preview of the warp dialog: a copy of the text object drawn with the warp being edited.
 * In points mode the points of the curve are shown as handles that can be dragged up and down
 * and along the text.
 */
public class WarpTextView extends View {

    /**
     * Null until setTextObject runs, and also when the copy is not a TextGraphicObject; getWarp
     * then returns fallback.
     */
    private TextGraphicObject preview;
    private final PathTextStyle fallback = new PathTextStyle();
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final RectF area = new RectF();
    /**
     * Radius of a drawn handle; a touch within twice this distance of a handle's centre picks it
     * up.
     */
    private final float handleRadius;
    private final int padding;
    /**
     * Index into the warp's points of the handle being dragged, or -1 when no handle is held.
     */
    private int dragIndex = -1;
    /**
     * minX and rangeX are set by updateArea; toViewX maps minX to area.left and minX + rangeX to
     * area.right.
     */
    private float minX;
    private float rangeX;

    public WarpTextView(Context context) {
        super(context);
        this.handleRadius = ResourceUtils.dpToPx(context, 10);
        this.padding = ResourceUtils.dpToPx(context, 24);
        this.handlePaint.setStyle(Paint.Style.STROKE);
        this.handlePaint.setStrokeWidth(ResourceUtils.dpToPx(context, 2));
        this.handlePaint.setColor(0xff2196f3);
        setMinimumHeight(ResourceUtils.dpToPx(context, 160));
    }

    /** Works on a copy of the object; its warp is the one the dialog edits. */
    public void setTextObject(TextGraphicObject object) {
        // The preview draws and edits the copy, so the caller's object is not changed here.
        SelectableItem copy = object.createCopy(getContext());
        this.preview = copy instanceof TextGraphicObject ? (TextGraphicObject) copy : null;
        if (this.preview != null) {
            this.preview.setSelected(false);
            // Copying the warp after createCopy makes the preview's warp equal the object's,
            // whatever the copy started with.
            this.preview.getWarp().copyFrom(object.getWarp());
            this.preview.onDragEnd();
        }
        postInvalidate();
    }

    public PathTextStyle getWarp() {
        return this.preview != null ? this.preview.getWarp() : this.fallback;
    }

    public void resetWarp() {
        int mode = getWarp().getMode();
        // reset may change the mode as well, so the mode is saved first and restored; the dialog
        // stays in points mode after a reset.
        getWarp().reset();
        getWarp().setMode(mode);
        reloadWarp();
    }

    /** Lays the preview out again after its warp changed. */
    public void reloadWarp() {
        postInvalidate();
    }

    public void setNumberOfPoints(int count) {
        getWarp().setNumberOfPoints(count);
        reloadWarp();
    }

    /**
     * Overridden so every redraw request first calls onDragEnd on the preview; reloadWarp and
     * setNumberOfPoints rely on this.
     */
    @Override
    public void postInvalidate() {
        if (this.preview != null) {
            this.preview.onDragEnd();
        }
        super.postInvalidate();
    }

    private boolean hasPoints() {
        PointF[] points = getWarp().getPoints();
        // Handles exist only in mode 0 with at least one point; otherwise touches go to the
        // default View handling.
        return getWarp().getMode() == 0 && points != null && points.length > 0;
    }

    private void updateArea() {
        // Recomputed from the current size on every draw and touch, so it follows layout changes:
        // width 400 with padding 24 spans x 24 to 376.
        this.area.set(this.padding, this.padding, getWidth() - this.padding, getHeight() - this.padding);
        PointF[] points = getWarp().getPoints();
        this.minX = 0;
        float maxX = 1;
        if (points != null && points.length > 0) {
            this.minX = points[0].x;
            maxX = points[0].x;
            for (PointF p : points) {
                this.minX = Math.min(this.minX, p.x);
                maxX = Math.max(maxX, p.x);
            }
        }
        // The floor keeps rangeX above zero when every point shares one x, so toViewX never
        // divides by zero.
        this.rangeX = Math.max(maxX - this.minX, 1e-3f);
    }

    private float toViewX(float x) {
        // Example: minX 0, rangeX 2, area.left 24 and width 352 put x = 1 at 24 + 0.5 × 352 = 200.
        return this.area.left + (x - this.minX) / this.rangeX * this.area.width();
    }

    private float toViewY(float y) {
        // y runs from -1 at the top of area through 0 at its centre to 1 at its bottom;
        // onTouchEvent inverts this.
        return this.area.centerY() + y * this.area.height() / 2.0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        updateArea();
        if (this.preview != null) {
            this.preview.getSortedBounds(this.bounds);
            // Empty bounds, or an area that padding has squeezed to nothing, skip the text but
            // still draw the handles.
            if (this.bounds.width() > 0 && this.bounds.height() > 0 && this.area.width() > 0 && this.area.height() > 0) {
                // The smaller ratio fits the whole text and keeps its aspect: area 352×112 and
                // bounds 704×100 give min(0.5, 1.12) = 0.5.
                float scale = Math.min(this.area.width() / this.bounds.width(), this.area.height() / this.bounds.height());
                canvas.save();
                // Applied to the drawing in reverse order: the bounds' corner moves to the origin,
                // is scaled, then the scaled box is centred in area.
                canvas.translate(this.area.centerX() - this.bounds.width() * scale / 2.0f,
                        this.area.centerY() - this.bounds.height() * scale / 2.0f);
                canvas.scale(scale, scale);
                canvas.translate(-this.bounds.left, -this.bounds.top);
                this.preview.draw(canvas, true, false);
                canvas.restore();
            }
        }
        if (hasPoints()) {
            for (PointF p : getWarp().getPoints()) {
                canvas.drawCircle(toViewX(p.x), toViewY(p.y), this.handleRadius, this.handlePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!hasPoints()) {
            return super.onTouchEvent(event);
        }
        updateArea();
        PointF[] points = getWarp().getPoints();
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The first point in array order that lies within reach wins when handles overlap.
                this.dragIndex = -1;
                for (int i = 0; i < points.length; i++) {
                    if (Math.hypot(x - toViewX(points[i].x), y - toViewY(points[i].y)) <= this.handleRadius * 2) {
                        this.dragIndex = i;
                        break;
                    }
                }
                // Returning false for a touch away from every handle means the rest of that
                // gesture is not delivered here.
                return this.dragIndex >= 0;
            case MotionEvent.ACTION_MOVE:
                if (this.dragIndex >= 0 && this.area.height() > 0) {
                    // The points are copied and handed back through setPoints rather than being
                    // changed in place.
                    PointF[] moved = new PointF[points.length];
                    for (int i = 0; i < points.length; i++) {
                        moved[i] = new PointF(points[i].x, points[i].y);
                    }
                    // Inverse of toViewY, clamped to -1..1: centre 100 and height 112 turn a touch
                    // at y 156 into 1. Only y changes; x keeps its value.
                    float ny = (y - this.area.centerY()) * 2.0f / this.area.height();
                    moved[this.dragIndex].y = Math.max(-1.0f, Math.min(1.0f, ny));
                    getWarp().setPoints(moved);
                    reloadWarp();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.dragIndex = -1;
                return true;
            default:
                return true;
        }
    }
}
