package shape;

import android.graphics.Path;
import android.graphics.PathMeasure;

/**
 * A class for building SVG path data.
 */
public class SvgPathBuilder {
    /** The path data. */
    private final StringBuilder pathData;

    /** The last point X. */
    private float lastX;

    /** The last point Y. */
    private float lastY;

    /** Constructs a {@code SvgPathBuilder}. */
    public SvgPathBuilder() {
        this.pathData = new StringBuilder();
    }

    /**
     * Copy constructor.
     *
     * @param other Other
     */
    public SvgPathBuilder(SvgPathBuilder other) {
        this.pathData = new StringBuilder();
        this.pathData.delete(0, pathData.length());
        pathData.append(other.toString());
        this.lastX = other.lastX;
        this.lastY = other.lastY;
    }

    /**
     * Appends a relative line to point command to the path.
     *
     * @param x Absolute X
     * @param y Absolute Y
     */
    public void appendLineTo(float x, float y) {
        // Append a line to (l command)
        float cx = (int)((x - lastX) * 100) / 100.0f;
        float cy = (int)((y - lastY) * 100) / 100.0f;
        // lastX advances by the truncated delta, not to x, so the tracked point matches what the
        // string encodes and rounding never accumulates. For example, from 0 to 1.239 writes 1.23;
        // a next x of 2.5 then writes 1.27.
        lastX = lastX + cx;
        lastY = lastY + cy;
        pathData.append('l');
        pathData.append(cx);
        pathData.append(',');
        pathData.append(cy);
    }

    /**
     * Sets the builder's path.
     *
     * @param path Path
     * @param detectLastPoint Detect the last point as the ending pen point
     */
    public void setPath(String path, boolean detectLastPoint) {
        // Reset the path data to the new path
        pathData.delete(0, pathData.length());
        pathData.append(path);

        // Set the last point to the end of the path
        if (detectLastPoint) {
            // PathParser may return null, and that case resets the last point to the origin.
            Path converted = PathParser.parse(path);

            if (converted != null) {
                PathMeasure pathMeasure = new PathMeasure(converted, false);
                float[] points = new float[2];
                // Asking for the position at the measured length yields the end point of the
                // measured contour.
                pathMeasure.getPosTan(pathMeasure.getLength(), points, null);

                lastX = points[0];
                lastY = points[1];
            } else {
                lastX = 0;
                lastY = 0;
            }
        } else {
            // Do not detect last point
            lastX = 0;
            lastY = 0;
        }
    }

    /**
     * Appends a move to (absolute) point command to the path.
     *
     * @param x X, truncated to 2 decimals
     * @param y Y, truncated to 2 decimals
     */
    public void moveTo(float x, float y) {
        // The absolute point is truncated toward zero to two decimals. For example, 10.567 becomes
        // 10.56.
        float cx = (int)(x * 100) / 100.0f;
        float cy = (int)(y * 100) / 100.0f;
        this.lastX = cx;
        this.lastY = cy;

        // Move to (M command)
        pathData.append('M');
        pathData.append(cx);
        pathData.append(',');
        pathData.append(cy);
    }

    /**
     * Appends a relative quadratic Bézier to point command to the path.
     *
     * @param x2 X for quadratic Bézier control point
     * @param y2 Y for quadratic Bézier control point
     * @param x3 X for quadratic Bézier ending point
     * @param y3 Y for quadratic Bézier ending point
     */
    public void appendQuadTo(float x2, float y2, float x3, float y3) {
        // Append relative draw quadratic Bézier curve (q command)
        float x = lastX;
        float y = lastY;
        // As with lines, only the truncated end delta advances the last point.
        float cx = (int)((x3 - x) * 100) / 100.0f;
        float cy = (int)((y3 - y) * 100) / 100.0f;
        lastX = x + cx;
        lastY = y + cy;
        pathData.append('q');
        // The control point is written relative to the segment's start point, as SVG "q" expects.
        pathData.append((int)((x2 - x) * 100) / 100.0f);
        pathData.append(',');
        pathData.append((int)((y2 - y) * 100) / 100.0f);
        pathData.append(',');
        pathData.append(cx);
        pathData.append(',');
        pathData.append(cy);
    }

    /**
     * Clears the builder.
     */
    public void clear() {
        // The last point is kept, so relative commands appended after clear() still measure from
        // it.
        pathData.delete(0, pathData.length());
    }

    /**
     * Returns the current path data into an android {@code Path} object.
     *
     * @return The current path in android's {@code Path} object format
     */
    public Path toPath() {
        Path returnValue = PathParser.parse(pathData.toString());
        // This never returns null; unparsable data yields an empty path.
        if (returnValue == null) {
            returnValue = new Path();
        }
        return returnValue;
    }

    /**
     * Returns the current path as a string.
     *
     * @return The current path as a string.
     */
    @Override
    public String toString() {
        return pathData.toString();
    }
}
