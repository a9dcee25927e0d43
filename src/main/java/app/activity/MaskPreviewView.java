/*
 * Draws a preview of a mask over a checkerboard. The setters store the shape, outline size, alpha,
 * fill, aspect and inversion, and each calls invalidate so onDraw repaints from those fields.
 * onDraw scales the shape plus its outline into the padded view and builds black coverage in an
 * offscreen layer: the shape, or everything but the shape when inverted. It then paints the fill
 * into that coverage only. The paints, path and PathMeasure are reused fields, so onDraw resets
 * every mode it changes before it returns.
 */
package app.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.view.View;

import shape.BackgroundFill;
import shape.ShapeInfo;
import util.ResourceUtils;

/**
 * The preview of the mask dialog: the mask's shape with its outline, filled with the mask's fill at
 * its alpha, or the area around the shape when inverted. With keep-aspect-ratio the shape keeps its
 * proportions, otherwise it fills the view.
 */
public class MaskPreviewView extends View {
    private ShapeInfo shape;
    private int outlineSize;
    /**
     * Kept within 0..255 by setMaskAlpha; 255 draws the fill opaque.
     */
    private int maskAlpha = 255;
    /**
     * Owned by the view: setFill copies into it and getFill copies out, so callers never share
     * this instance.
     */
    private final BackgroundFill fill = new BackgroundFill();
    private boolean keepAspectRatio;
    private boolean inverted;

    private final Paint checkerPaint = new Paint();
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path contour = new Path();
    private final PathMeasure measure = new PathMeasure();
    private final RectF area = new RectF();

    public MaskPreviewView(Context context) {
        super(context);
        checkerPaint.setColor(0xff808080);
        strokePaint.setStyle(Paint.Style.STROKE);
        setMinimumHeight(ResourceUtils.dpToPx(context, 120));
    }

    public void setShape(ShapeInfo shape) {
        this.shape = shape;
        invalidate();
    }

    public int getOutlineSize() {
        return outlineSize;
    }

    public void setOutlineSize(int size) {
        outlineSize = size;
        invalidate();
    }

    public int getMaskAlpha() {
        return maskAlpha;
    }

    public void setMaskAlpha(int alpha) {
        // Clamped, so 300 becomes 255 and -5 becomes 0.
        maskAlpha = Math.max(0, Math.min(255, alpha));
        invalidate();
    }

    public BackgroundFill getFill() {
        BackgroundFill f = new BackgroundFill();
        f.set(fill);
        return f;
    }

    public void setFill(BackgroundFill f) {
        // A null fill keeps the current one but still redraws.
        if (f != null) {
            fill.set(f);
        }
        invalidate();
    }

    public boolean isKeepAspectRatio() {
        return keepAspectRatio;
    }

    public void setKeepAspectRatio(boolean keep) {
        keepAspectRatio = keep;
        invalidate();
    }

    public boolean isInverted() {
        return inverted;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // a checkerboard shows what the mask leaves transparent
        int cell = Math.max(ResourceUtils.dpToPx(getContext(), 8), 1);
        canvas.drawColor(0xffc0c0c0);
        // cell is at least 1 px, so both loops always advance.
        for (int y = 0; y < h; y += cell) {
            // Odd rows start one cell in, so squares alternate: with 16 px cells, row y=0 draws at
            // x=0, 32, ... and row y=16 at x=16, 48, ...
            for (int x = (y / cell) % 2 == 0 ? 0 : cell; x < w; x += 2 * cell) {
                canvas.drawRect(x, y, x + cell, y + cell, checkerPaint);
            }
        }
        // An absent or empty shape leaves only the checkerboard, and this also keeps sw and sh
        // above zero for the divisions below.
        if (shape == null || shape.bounds.width() <= 0 || shape.bounds.height() <= 0) {
            return;
        }
        // outlineSize is a percentage of shape.radius, so radius 200 at 10 gives a 20 px stroke.
        // Half of the stroke lies outside the path on each side, so the drawn size grows by the
        // full width: a 300 by 300 shape becomes 320 by 320.
        float outlinePx = shape.radius * outlineSize / 100.0f;
        float sw = shape.bounds.width() + outlinePx;
        float sh = shape.bounds.height() + outlinePx;
        float pad = ResourceUtils.dpToPx(getContext(), 8);
        // The drawable area is the view minus 8 dp on every side, at least 1 px, so the scales
        // stay positive.
        float aw = Math.max(w - 2 * pad, 1);
        float ah = Math.max(h - 2 * pad, 1);
        float sx = aw / sw;
        float sy = ah / sh;
        // Example: a 400 by 200 view with 16 px padding gives 368 by 168. For 320 by 320 that is
        // sx 1.15 and sy 0.525, and keeping the ratio uses 0.525 for both.
        if (keepAspectRatio) {
            sx = sy = Math.min(sx, sy);
        }
        // Centres the scaled shape; in that example the area is 168 px wide and starts at x 116.
        area.set((w - sw * sx) / 2.0f, (h - sh * sy) / 2.0f, (w + sw * sx) / 2.0f, (h + sh * sy) / 2.0f);

        // An offscreen layer bounded by area, so CLEAR and SRC_IN below act only on the mask
        // drawing and never erase the checkerboard.
        int layer = canvas.saveLayer(area, null);
        canvas.translate(area.left, area.top);
        canvas.scale(sx, sy);
        // the mask's coverage in black, then the fill drawn into it
        fillPaint.setShader(null);
        fillPaint.setColor(Color.BLACK);
        fillPaint.setStyle(Paint.Style.FILL);
        // Inverted: fill the whole area black, then erase the shape and its outline with CLEAR so
        // only the surroundings stay covered.
        if (inverted) {
            canvas.drawRect(0, 0, sw, sh, fillPaint);
            fillPaint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.CLEAR));
            strokePaint.setXfermode(fillPaint.getXfermode());
        }
        canvas.save();
        // Moves the shape's bounds to start half a stroke in from the area's corner, so the outer
        // half of the outline fits inside sw by sh.
        canvas.translate(outlinePx / 2.0f - shape.bounds.left, outlinePx / 2.0f - shape.bounds.top);
        canvas.drawPath(shape.path, fillPaint);
        if (outlinePx > 0) {
            strokePaint.setStrokeWidth(outlinePx);
            strokePaint.setColor(Color.BLACK);
            // forceClosed is false, so open contours are stroked open. The do-while copies and
            // strokes each contour in turn, handling the first one before nextContour and skipping
            // empty ones.
            measure.setPath(shape.path, false);
            do {
                contour.reset();
                measure.getSegment(0, measure.getLength(), contour, true);
                if (!contour.isEmpty()) {
                    canvas.drawPath(contour, strokePaint);
                }
            } while (measure.nextContour());
        }
        canvas.restore();
        // Both paints drop CLEAR here, so later drawing, and the next onDraw, start from plain
        // modes.
        fillPaint.setXfermode(null);
        strokePaint.setXfermode(null);
        // SRC_IN keeps the fill only where the black coverage is, at the mask's alpha, giving
        // either the shape or its surroundings filled.
        fillPaint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
        fillPaint.setShader(fill.createShader(0, 0, sw, sh, fill.getAngle()));
        fillPaint.setAlpha(maskAlpha);
        canvas.drawRect(0, 0, sw, sh, fillPaint);
        fillPaint.setXfermode(null);
        fillPaint.setShader(null);
        // Restores the fill paint, so the next onDraw starts from an opaque paint without a
        // shader.
        fillPaint.setAlpha(255);
        // Composites the finished mask layer onto the checkerboard.
        canvas.restoreToCount(layer);
    }
}
