/*
 * Builds the outline of a filled arrow as one closed path: a shaft one thickness wide that ends in
 * a triangular head. Both build methods lay the arrow out horizontally through addArrow. The
 * current path is then mapped by getBoundsMatrix into the bounds.
 */
package shape;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * A line that ends in an arrow head, built like LineShape along the bounds from the line
 * thickness. The head is three thicknesses long and wide, and never longer than half the line.
 */
public class ExtendedShapeModel extends ShapeObjectModel {

    private final Path linePath = new Path();

    public ExtendedShapeModel(Context context) {
        super(context);
    }

    @Override
    public String getTypeName() {
        return "Arrow";
    }

    @Override
    protected void buildDefaultPath(Path path, RectF bounds) {
        // The thickness is an eighth of the height, at least 1. A height of 40 gives 5, and a head
        // 15 long when the width allows it.
        float t = Math.max(bounds.height() / 8.0f, 1.0f);
        addArrow(path, bounds.left, bounds.right, bounds.centerY(), t);
    }

    @Override
    protected void buildCurrentPath(Path path, RectF bounds) {
        float width = bounds.width();
        float height = bounds.height();
        // The arrow spans the bounds diagonal and is centred on the bounds, so 30 by 40 bounds
        // give a length of 50. linePath is reused and is reset on every call.
        float length = (float) Math.sqrt(width * width + height * height);
        float thickness = Math.max(getLineThickness(), 1);
        float cx = bounds.centerX();
        float cy = bounds.centerY();
        this.linePath.reset();
        addArrow(this.linePath, cx - length / 2.0f, cx + length / 2.0f, cy, thickness);
        this.linePath.transform(getBoundsMatrix(bounds.left, bounds.top, bounds.right, bounds.bottom));
        path.addPath(this.linePath);
    }

    private static void addArrow(Path path, float x0, float x1, float y, float thickness) {
        float length = x1 - x0;
        // The head is capped at half the length, so a 10-long arrow at thickness 4 gets a head of
        // 5 rather than 12. The barbs reach 1.5 thicknesses from the axis.
        float head = Math.min(thickness * 3.0f, length / 2.0f);
        float half = thickness / 2.0f;
        float headHalf = Math.max(thickness * 1.5f, half);
        path.moveTo(x0, y - half);
        path.lineTo(x1 - head, y - half);
        path.lineTo(x1 - head, y - headHalf);
        path.lineTo(x1, y);
        path.lineTo(x1 - head, y + headHalf);
        path.lineTo(x1 - head, y + half);
        path.lineTo(x0, y + half);
        path.close();
    }

    @Override
    protected float getLineWidth() {
        return getLineThickness();
    }

    @Override
    public SelectableItem createInstance(Context context) {
        ShapeObject instance = new ExtendedShapeModel(context);
        instance.copyStateFrom(this);
        return instance;
    }
}
