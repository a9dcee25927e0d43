/*
 * Loads a vector path from a resource id once, in the constructor. buildPath fits that path into
 * the content rectangle, and the shape's type name includes the loaded path's name. Copies reload
 * the path from the same resource id.
 */
package shape;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;

public class VectorShape extends ShapeObject {
    private final VectorPathLoader vectorPath;
    private final int resId;

    public VectorShape(Context context, int resId) {
        super(context);
        this.resId = resId;
        vectorPath = new VectorPathLoader();
        vectorPath.load(context, resId, false);
    }

    @Override
    public String getShapeType() {
        return "Vector:" + vectorPath.getName();
    }

    @Override
    protected void buildPath(Path path, RectF contentRect) {
        vectorPath.addToPath(path, contentRect.left, contentRect.top, contentRect.right, contentRect.bottom);
    }

    @Override
    public float getTextOffset() {
        // The loaded path's width divided by its height. For example, a 200x100 path gives 2.
        return vectorPath.getWidth() / vectorPath.getHeight();
    }

    @Override
    public SelectableItem createCopy(Context context) {
        ShapeObject instance = new VectorShape(context, resId);
        instance.copyFrom(this);
        return instance;
    }
}
