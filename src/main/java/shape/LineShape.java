/*
 * Produces a straight line shape. The line spans the bounds' diagonal length, is transformed by
 * the bounds matrix, and is then converted into a filled outline path. The reusable paint carries
 * the current thickness, cap and dash settings into Paint.getFillPath, so buildCurrentPath
 * overwrites the paint's state on every call.
 */
package shape;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Line shape.
 */
public class LineShape extends ShapeObjectModel {
    /** The shape path. */
    private final Path linePath;

    /** The paint for outlining. */
    private final Paint paint;

    /**
     * Constructs a {@code LineShape}.
     *
     * @param context A context
     */
    public LineShape(Context context) {
        super(context);
        this.linePath = new Path();

        // The paint is used only to turn the line into a fill path and is never drawn with
        // directly; its width, cap and path effect are reset in each build.
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        paint.setColor(0xffffffff);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(1);
    }

    @Override
    public String getTypeName() {
        return "Line";
    }

    @Override
    protected void buildDefaultPath(Path path, RectF bounds) {
        // The default preview is a horizontal line across the middle of the bounds.
        path.moveTo(bounds.left, bounds.centerY());
        path.lineTo(bounds.right, bounds.centerY());
    }

    @Override
    protected void buildCurrentPath(Path path, RectF bounds) {
        // The line length is the bounds' diagonal. The line is laid out horizontally around the
        // center and then transformed.
        float width = bounds.width();
        float height = bounds.height();
        float diagonal =
            (float)Math.sqrt(width * width + height * height);
        float radius = diagonal / 2;
        float cx = bounds.centerX();
        float cy = bounds.centerY();
        float thickness = getLineThickness();

        // Clamp thickness for when it's wider than the diagonal length
        if (diagonal < thickness) {
            // This keeps the segment length from going negative when the thickness exceeds the
            // diagonal.
            thickness = Math.max(diagonal - 0.5f, 0);
        }
        // The ends are inset by half the thickness, so the caps bring the total length back to the
        // diagonal. For example, width 30, height 40 and thickness 10 give a diagonal of 50, ends
        // at cx ± 20, and caps adding 5 on each side.
        float x0 = cx - (radius - thickness * 0.5f);
        float x1 = cx + (radius - thickness * 0.5f);

        linePath.reset();
        linePath.moveTo(x0, cy);
        linePath.lineTo(x1, cy);

        // The matrix is built from the bounds' edges and applied to the horizontal segment.
        Matrix matrix = getBoundsMatrix(
            bounds.left, bounds.top, bounds.right, bounds.bottom);
        linePath.transform(matrix);

        // Round or square cap depending on the line cap setting
        paint.setStrokeCap(isLineCap() ?
                Paint.Cap.ROUND : Paint.Cap.SQUARE);

        // The dash pattern is configured with the same possibly clamped thickness that is set as
        // the stroke width.
        paint.setStrokeWidth(thickness);
        DashEffectHolder dashEffectHolder = getDashEffectHolder();
        dashEffectHolder.configure(thickness, getLinePattern(),
                getLinePatternInterval());
        paint.setPathEffect(dashEffectHolder.getPathEffect());
        // The output path receives the stroked outline, caps and dashes included, rather than the
        // bare centerline.
        paint.getFillPath(linePath, path);
    }

    /**
     * The outline width is reported as the line thickness.
     */
    @Override
    protected float getLineWidth() {
        // Line should use the line thickness
        return getLineThickness();
    }

    @Override
    public SelectableItem createInstance(Context context) {
        ShapeObject instance = new LineShape(context);
        instance.copyStateFrom(this);
        return instance;
    }
}
