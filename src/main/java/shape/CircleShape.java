/*
 * Draws a circle, or a pie wedge when the sweep is less than a full turn, inside bounds that
 * layout and bound updates keep square and centred. The fill, wedge and full-circle paths take the
 * radius as half the oval's width, so they rely on that squaring.
 */
package shape;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;

public class CircleShape extends AngleObjectModel {

    private final RectF squareBounds = new RectF();

    public CircleShape(Context context) {
        super(context);
    }

    @Override
    public boolean isRound() {
        return true;
    }

    @Override
    public boolean keepsAspectRatio() {
        return false;
    }

    @Override
    public String getShapeType() {
        return "Circle";
    }

    @Override
    protected void buildFillPath(Path path, RectF oval) {
        path.addCircle(oval.centerX(), oval.centerY(), oval.width() / 2.0f, Path.Direction.CW);
    }

    /**
     * A sweep of exactly 360 gives a closed circle. Any other sweep starts at the centre, arcs and
     * closes back, which forms a wedge.
     */
    @Override
    protected void buildPath(Path path, RectF oval) {
        if (this.sweepAngle == 360) {
            path.addCircle(oval.centerX(), oval.centerY(), oval.width() / 2.0f, Path.Direction.CW);
        } else {
            path.moveTo(oval.centerX(), oval.centerY());
            path.arcTo(oval, this.startAngle, this.sweepAngle);
            path.close();
        }
    }

    /**
     * The stroke starts at the centre plus the first offset pair, arcs (arcTo joins that point to
     * the arc start), and ends at the centre plus the second pair without closing.
     */
    @Override
    protected void buildStrokePath(Path path, RectF oval) {
        float centerX = oval.centerX();
        float centerY = oval.centerY();
        float[] offsets = this.getArcEndOffsets(oval.width() / 2.0f, oval.width() / 2.0f);
        path.moveTo(centerX + offsets[0], centerY + offsets[1]);
        path.arcTo(oval, this.startAngle, this.sweepAngle);
        path.lineTo(centerX + offsets[2], centerY + offsets[3]);
    }

    @Override
    public void onLayout(int left, int top, int right, int bottom) {
        super.onLayout(left, top, right, bottom);
        // Shrinks the laid-out box to a square of its shorter side, centred on the same point.
        float min = Math.min(this.getAbsWidth(), this.getAbsHeight());
        this.setSizeCentered(min, min);
    }

    /**
     * Returns end whatever start is, so the value jumps instead of blending.
     */
    @Override
    public float interpolate(float start, float end, boolean applyAngle) {
        return end;
    }

    @Override
    public SelectableItem createCopy(Context context) {
        ShapeObject shape = new CircleShape(context);
        shape.copyShapeFrom(this);
        return shape;
    }

    @Override
    public void updateBounds() {
        super.updateBounds();
        // Squares the bounds around their centre: 0,0,100,60 gives min 60 and left (0+100-60)/2 =
        // 20, so the result is 20,0,80,60.
        this.getSortedBounds(this.squareBounds);
        float min = Math.min(this.squareBounds.width(), this.squareBounds.height());
        float left = (this.squareBounds.left + this.squareBounds.right - min) / 2.0f;
        float top = (this.squareBounds.top + this.squareBounds.bottom - min) / 2.0f;
        this.setBounds(left, top, left + min, top + min);
    }

    @Override
    protected void drawRect(RectF viewBounds, RectF bounds, int paddingLeft) {
        this.fitAspect(viewBounds, bounds, paddingLeft, 1f, 1f);
    }
}
