/*
 * A half-disc whose flat edge lies on the rect's left side and whose curve reaches the right edge.
 * An optional inner half-ellipse is cut back from the flat side, turning the outline into a
 * crescent. The cut depth is a percentage clamped to 0..95, saved under "concaveLength" and copied
 * between shapes.
 */
package shape;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;

// 类似于一个半月
public class SemiCircleShape extends BaseRectShape {
    private int concaveLength = 0; // 0-95,单位百分比，好似在中心平移了百分比的距离
    private final RectF arcBounds = new RectF();

    public SemiCircleShape(Context ctx) {
        super(ctx);
    }

    @Override
    public String getShapeName() {
        return "SemiCircle";
    }

    @Override
    protected void buildPath(Path path, RectF rect) {
        // 大半圆
        path.moveTo(rect.left, rect.top);
        // Holds the full rect width, which is the outer arc's horizontal radius; the oval extends
        // one width to the left of rect.left, so only its right half falls inside the rect.
        float halfWidth = rect.width();
        arcBounds.set(rect.left - halfWidth, rect.top, rect.left + halfWidth, rect.bottom);
        // The arc starts at the oval's top center, (left, top), which matches the moveTo. It
        // sweeps through the right-edge midpoint to (left, bottom).
        path.arcTo(arcBounds, -90, 180);
        // 小半圆，内切
        if (concaveLength > 0) {
            // With a width of 100 and concaveLength 40, the inner radius is 40. The arc runs
            // counterclockwise from the bottom back to (left, top) before close.
            float inner = concaveLength * halfWidth / 100;
            arcBounds.set(rect.left - inner, rect.top, rect.left + inner, rect.bottom);
            path.arcTo(arcBounds, 90, -180);
        }
        path.close();
    }

    @Override
    protected boolean isPropertiesChanged(SettingsStore state) {
        if (super.isPropertiesChanged(state)) return true;
        int old = concaveLength;
        int proValue = state.getInt("concaveLength", concaveLength);
        return old != proValue;
    }

    @Override
    public float getAspectRatio() {
        // A circular half-disc fits a box whose width is half its height.
        return 0.5f;
    }

    @Override
    protected void loadState(SettingsStore state) {
        super.loadState(state);
        setConcaveLength(state.getInt("concaveLength", concaveLength));
    }

    @Override
    protected void saveState(SettingsStore state) {
        super.saveState(state);
        state.putInt("concaveLength", concaveLength);
    }

    public int getConcaveLength() {
        return concaveLength;
    }

    @Override
    public SelectableItem createCopy(Context ctx) {
        ShapeObject shape = new SemiCircleShape(ctx);
        shape.copyFrom(this);
        return shape;
    }

    public void setConcaveLength(int length) {
        // Clamped to 0..95, so 120 becomes 95 and -3 becomes 0.
        this.concaveLength = Math.max(0, Math.min(95, length));
    }

    @Override
    public void onCopied(ShapeObject shape) {
        super.onCopied(shape);
        if (shape instanceof SemiCircleShape) {
            SemiCircleShape r = (SemiCircleShape) shape;
            this.concaveLength = r.concaveLength;
        }
    }
}
