/*
 * Draws a heart inside the shape's content rectangle. Two cubic curves, one per lobe, meet at a
 * notch near the top and a point near the bottom. A matrix then shifts and stretches the outline
 * about the rectangle's centre. Copies are new instances filled through copyFrom.
 */
package shape;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

public class HeartShape extends ShapeObject {
    private final Matrix transform = new Matrix();

    public HeartShape(Context context) {
        super(context);
    }

    @Override
    public String getShapeType() {
        return "Heart";
    }

    @Override
    protected void buildPath(Path path, RectF contentRect) {
        float left = contentRect.left;
        float top = contentRect.top;
        float width = contentRect.width();
        float height = contentRect.height();
        // Points are fractions of the content rectangle. The path starts at the top notch (0.5,
        // 0.3), follows the right lobe down to the tip (0.5, 0.9), and returns up the left lobe to
        // the notch.
        path.moveTo(left + width * 0.5f, top + height * 0.3f);
        path.cubicTo(left + width * 0.9f, top + height * 0.0f,
                left + width * 1.0f, top + height * 0.6f,
                left + width * 0.5f, top + height * 0.9f);
        path.cubicTo(left + width * 0.0f, top + height * 0.6f,
                left + width * 0.1f, top + height * 0.0f,
                left + width * 0.5f, top + height * 0.3f);
        path.close();
        transform.reset();
        transform.postTranslate(0f, -height * 0.0591f);
        // postScale follows postTranslate, so the upward shift happens first and is then scaled
        // about the centre along with the outline.
        transform.postScale(1.4769f, 1.4667f, contentRect.centerX(), contentRect.centerY());
        path.transform(transform);
    }

    @Override
    public float getTextOffset() {
        return 1;
    }

    @Override
    public SelectableItem createCopy(Context context) {
        ShapeObject instance = new HeartShape(context);
        instance.copyFrom(this);
        return instance;
    }
}
