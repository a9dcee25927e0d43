package shape;

import android.graphics.Matrix;
import android.graphics.PointF;

/**
 * The perspective of an object: where its four corners (top left, top right, bottom right,
 * bottom left) go, as fractions of its width and height. The identity keeps every corner in
 * place. It is stored as "x0,y0,x1,y1,x2,y2,x3,y3", or "" for the identity.
 */
public class PerspectiveSpec {

    private static final float[] IDENTITY = {0, 0, 1, 0, 1, 1, 0, 1};

    private final float[] points = IDENTITY.clone();
    private final float[] src = new float[8];
    private final float[] dst = new float[8];
    private final Matrix matrix = new Matrix();

    public PerspectiveSpec() {
    }

    public boolean isIdentity() {
        for (int i = 0; i < 8; i++) {
            if (points[i] != IDENTITY[i]) {
                return false;
            }
        }
        return true;
    }

    /** True while the perspective moves any corner. */
    public boolean isEnabled() {
        return !isIdentity();
    }

    /** Back to the identity. */
    public void reset() {
        System.arraycopy(IDENTITY, 0, points, 0, 8);
    }

    public void clear() {
        reset();
    }

    /** Nothing is held beyond the points. */
    public void release() {
    }

    public void copyFrom(PerspectiveSpec other) {
        System.arraycopy(other.points, 0, points, 0, 8);
    }

    public void getPoints(PointF[] out) {
        for (int i = 0; i < 4 && i < out.length; i++) {
            out[i].set(points[i * 2], points[i * 2 + 1]);
        }
    }

    public void setPoints(PointF[] in) {
        for (int i = 0; i < 4 && i < in.length; i++) {
            points[i * 2] = in[i].x;
            points[i * 2 + 1] = in[i].y;
        }
    }

    /** The matrix that takes the rectangle (x, y, width, height) to the moved corners. */
    public Matrix getMatrix(float x, float y, float width, float height) {
        for (int i = 0; i < 4; i++) {
            src[i * 2] = x + IDENTITY[i * 2] * width;
            src[i * 2 + 1] = y + IDENTITY[i * 2 + 1] * height;
            dst[i * 2] = x + points[i * 2] * width;
            dst[i * 2 + 1] = y + points[i * 2 + 1] * height;
        }
        matrix.reset();
        if (width > 0 && height > 0 && !matrix.setPolyToPoly(src, 0, dst, 0, 4)) {
            matrix.reset();
        }
        return matrix;
    }

    public String toStorageString() {
        if (isIdentity()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            if (i > 0) sb.append(',');
            sb.append(points[i]);
        }
        return sb.toString();
    }

    /** Reads what toStorageString wrote; anything else gives the identity. */
    public void setFromString(String value) {
        reset();
        if (value == null || value.isEmpty()) {
            return;
        }
        String[] parts = value.split(",");
        if (parts.length != 8) {
            return;
        }
        float[] read = new float[8];
        try {
            for (int i = 0; i < 8; i++) {
                read[i] = Float.parseFloat(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return;
        }
        System.arraycopy(read, 0, points, 0, 8);
    }
}
