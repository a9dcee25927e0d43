package shape;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * A plain rectangle over the whole bounds; also the shape made for an unknown type name.
 */
public class RectangleShape extends ShapeObject {

    public RectangleShape(Context context) {
        super(context);
    }

    @Override
    public String getShapeType() {
        return "Rectangle";
    }

    @Override
    protected void buildPath(Path path, RectF bounds) {
        path.addRect(bounds, Path.Direction.CW);
    }

    @Override
    public SelectableItem createCopy(Context context) {
        ShapeObject shape = new RectangleShape(context);
        shape.copyFrom(this);
        return shape;
    }
}
