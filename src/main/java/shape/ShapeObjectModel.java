package shape;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Base of the line-like shapes: the bounds run from one end of the line to the other (a new one
 * is placed with a height of 0), and the path is built along the line from the line thickness.
 * The shadow and the placement take the thickness as the shape's size.
 */
public abstract class ShapeObjectModel extends ShapeObject {

    private final Matrix boundsMatrix = new Matrix();

    public ShapeObjectModel(Context context) {
        super(context);
    }

    @Override
    protected void buildFillPath(Path path, RectF bounds) {
        buildDefaultPath(path, bounds);
    }

    @Override
    protected void buildPath(Path path, RectF bounds) {
        buildCurrentPath(path, bounds);
    }

    /** The outline for icons. */
    protected void buildDefaultPath(Path path, RectF bounds) {
        buildCurrentPath(path, bounds);
    }

    protected abstract void buildCurrentPath(Path path, RectF bounds);

    @Override
    public SelectableItem createCopy(Context context) {
        return createInstance(context);
    }

    public abstract SelectableItem createInstance(Context context);

    protected float getLineWidth() {
        return getStrokeThickness();
    }

    /** The size that shadow offsets and blurs are measured from. */
    public float getShapeSize() {
        return Math.max(getLineWidth(), 1.0f);
    }

    @Override
    protected boolean hasLinePath() {
        return true;
    }

    /**
     * Turns a line built horizontally through the centre of the bounds onto the diagonal from
     * (left, top) to (right, bottom), about the centre.
     */
    protected Matrix getBoundsMatrix(float left, float top, float right, float bottom) {
        this.boundsMatrix.reset();
        float dx = right - left;
        float dy = bottom - top;
        if (dx != 0.0f || dy != 0.0f) {
            float degrees = (float) Math.toDegrees(Math.atan2(dy, dx));
            this.boundsMatrix.postRotate(degrees, (left + right) / 2.0f, (top + bottom) / 2.0f);
        }
        return this.boundsMatrix;
    }
}
