/*
 * Keeps the brush point and an optional grip beside it, turns touches into painting or moving, and
 * draws both. hitTestStart decides from where the finger lands whether the touch paints or moves
 * the brush. It stores the offset dx, dy between finger and brush for the whole touch. hitTestDrag
 * moves origin by that offset, toImageX and toImageY apply it to touch points, and hitTestEnd
 * clears the state. Calls must come as start, any number of drags, then end, because a drag moves
 * nothing while state is -1.
 */
package app.curve;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import res.ColorRes;
import res.DimenIds;
import util.ResourceUtils;

/**
 * The brush handle of the brush and eraser: a grip beside the brush so the finger does not cover
 * the point that paints. The handle index places the grip like the keys of a numeric keypad around
 * the brush (1 lower left ... 9 upper right); 5 puts it on the brush itself, so the brush paints
 * where the finger is. With a grip, a touch on the grip paints from the brush, and a touch anywhere
 * else moves the brush (with its grip) without painting.
 *
 * Positions are in image pixels; the brush size and the grip's distance are in view pixels.
 * hitTestStart, hitTestDrag and hitTestEnd return 1 while painting, 0 while moving the brush and
 * -1 when no touch is going on.
 */
public class BrushTool {

    /**
     * View pixels between the brush centre and the grip along each axis, so a corner grip is this
     * far away in both x and y.
     */
    private final float handleDistance;
    /**
     * The grip's radius in view pixels; hit testing uses twice this, or the brush radius if that
     * is larger.
     */
    private final float handleRadius;
    private final int lineWidth;
    private final int shadowWidth;
    private final int fillColor;
    private final int strokeColor;
    private final int lineColor;
    private final int shadowColor;
    private final Paint paint;

    /**
     * The brush centre in image pixels, moved by setOrigin and by every start and drag of a touch.
     */
    private final PointF origin = new PointF();
    private int handleIndex = 5;
    private int size = 8;
    /**
     * -1 no touch, 0 moving the brush, 1 painting; the hit tests return it, and draw reads it to
     * decide whether an outline without grip shows.
     */
    private int state = -1;
    /**
     * Added to a touch point (image pixels) to get the brush point; fixed by hitTestStart for the
     * rest of the touch.
     */
    private float dx;
    private float dy;

    public BrushTool(Context context) {
        handleRadius = ResourceUtils.getDimensionPixelSize(context, DimenIds.handleSize);
        handleDistance = ResourceUtils.dpToPx(context, 64);
        lineWidth = ResourceUtils.getLineWidth(context);
        shadowWidth = ResourceUtils.getShadowWidth(context);
        fillColor = ResourceUtils.getColor(context, ColorRes.handleFill);
        strokeColor = ResourceUtils.getColor(context, ColorRes.handleStroke);
        lineColor = ResourceUtils.getColor(context, ColorRes.line);
        shadowColor = ResourceUtils.getColor(context, ColorRes.shadow);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    // ------------------------------------------------------------------------------------
    // handle

    /** 1..9, the place of the grip around the brush; 5 is no grip. */
    public void setHandleIndex(int index) {
        // Any value outside 1..9 falls back to 5, and a touch in progress is dropped, so drags
        // after the change move nothing until the next start.
        handleIndex = (index >= 1 && index <= 9) ? index : 5;
        state = -1;
    }

    public int getHandleIndex() {
        return handleIndex;
    }

    /** The handle index as kept in the settings. */
    public String getHandleState() {
        return "" + handleIndex;
    }

    public void setHandleState(String state) {
        try {
            // Surrounding spaces are ignored; null and text that is not a number end in the catch,
            // and numbers out of range end at 5 through setHandleIndex.
            setHandleIndex(Integer.parseInt(state.trim()));
        } catch (Exception e) {
            setHandleIndex(5);
        }
    }

    /** The grip's offset from the brush in view pixels, x. */
    private float getHandleOffsetX() {
        // Keypad column: (index - 1) % 3 is 0, 1 or 2 for left, middle, right, so index 3 gives
        // +distance and index 7 gives -distance.
        return ((handleIndex - 1) % 3 - 1) * handleDistance;
    }

    /** y: keys 7..9 are above the brush, 1..3 below. */
    private float getHandleOffsetY() {
        // Keypad row: (index - 1) / 3 is 0 for 1..3, 1 for 4..6, 2 for 7..9, so the factor is +1,
        // 0 or -1; view y grows downward, so index 9 gives -distance, above the brush.
        return (1 - (handleIndex - 1) / 3) * handleDistance;
    }

    private boolean hasHandle() {
        return handleIndex != 5;
    }

    // ------------------------------------------------------------------------------------
    // brush

    /** The brush diameter in view pixels. */
    public void setSize(int size) {
        this.size = size;
    }

    /** Places the brush (image pixels), e.g. at the centre of the view. */
    public void setOrigin(float x, float y) {
        origin.set(x, y);
    }

    /** The point the brush paints for a touch at x (image pixels). */
    public float toImageX(float x) {
        return x + dx;
    }

    public float toImageY(float y) {
        return y + dy;
    }

    public int hitTestStart(float x, float y, float scale) {
        // Without a grip the brush jumps to the finger and every touch paints, with no offset.
        if (!hasHandle()) {
            dx = dy = 0;
            origin.set(x, y);
            state = 1;
            return state;
        }
        // Grip centre in image pixels; the offset is in view pixels and is divided by the view
        // scale, so a distance of 64 at scale 2 puts the grip 32 image pixels away.
        float hx = origin.x + getHandleOffsetX() / scale;
        float hy = origin.y + getHandleOffsetY() / scale;
        // Hit radius, also in image pixels, tested as a square box; a large brush widens it so the
        // grip stays easy to take.
        float r = Math.max(handleRadius * 2, size / 2f) / scale;
        if (Math.abs(x - hx) <= r && Math.abs(y - hy) <= r) {
            // Grabbed the grip: paints from the brush, keeping the grip where it was taken.
            dx = origin.x - x;
            dy = origin.y - y;
            state = 1;
        } else {
            // Moves the brush: it stays beside the finger at the grip's offset.
            dx = -getHandleOffsetX() / scale;
            dy = -getHandleOffsetY() / scale;
            origin.set(x + dx, y + dy);
            state = 0;
        }
        return state;
    }

    public int hitTestDrag(float x, float y, float scale) {
        // Only a touch that hitTestStart accepted moves the brush.
        if (state >= 0) {
            origin.set(x + dx, y + dy);
        }
        return state;
    }

    public int hitTestEnd(float x, float y, float scale) {
        // Returns the state the touch had, so the caller can tell whether a stroke or a move
        // ended.
        int s = state;
        state = -1;
        return s;
    }

    /**
     * Draws the brush outline and the grip; left and top are the image's offset (view pixels /
     * scale), so an image point p is at (p + left) * scale in the view.
     */
    public void draw(Canvas canvas, float left, float top, float scale, boolean drawing) {
        if (!hasHandle() && state < 0) {
            return;
        }
        // Brush centre in view pixels: the image point plus the image's offset, times the scale.
        float bx = (origin.x + left) * scale;
        float by = (origin.y + top) * scale;
        // size is a diameter, so half is the radius; at least 1 px so a zero size still shows.
        float radius = Math.max(size / 2f, 1f);

        // Every shape is stroked twice, the wide shadow colour under the thin line colour, so it
        // stays visible on light and dark photos.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(shadowColor);
        paint.setStrokeWidth(shadowWidth);
        canvas.drawCircle(bx, by, radius, paint);
        paint.setColor(lineColor);
        paint.setStrokeWidth(lineWidth);
        canvas.drawCircle(bx, by, radius, paint);

        if (!hasHandle()) {
            return;
        }
        // Grip in view pixels; the offsets are not divided by the scale here because both ends are
        // already in view pixels.
        float hx = bx + getHandleOffsetX();
        float hy = by + getHandleOffsetY();
        paint.setColor(shadowColor);
        paint.setStrokeWidth(shadowWidth);
        canvas.drawLine(bx, by, hx, hy, paint);
        paint.setColor(lineColor);
        paint.setStrokeWidth(lineWidth);
        canvas.drawLine(bx, by, hx, hy, paint);

        paint.setStyle(Paint.Style.FILL);
        // The grip is filled with the stroke colour while painting and with the fill colour
        // otherwise, then outlined.
        paint.setColor(drawing ? strokeColor : fillColor);
        canvas.drawCircle(hx, hy, handleRadius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        paint.setStrokeWidth(lineWidth);
        canvas.drawCircle(hx, hy, handleRadius, paint);
    }
}
