/*
 * Builds a projective map from an axis-aligned rectangle onto a four-point quad and appends it to
 * a given Matrix. The rectangle is first normalized to the unit square. A second matrix then sends
 * the unit-square corners (0,0), (1,0), (0,1) and (1,1) to points 0, 1, 2 and 3. Every step is
 * post-concatenated, so the matrix must be reset first when only this mapping is wanted.
 */
package imagefilter;

import android.graphics.Matrix;

public abstract class MatrixUtils {
    // Appends to the matrix a mapping from the given rectangle onto the quad (x0,y0) (x1,y1) (x2,y2) (x3,y3)
    public static void setQuadMapping(Matrix matrix, float left, float top, float width, float height, float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3) {
        Matrix matrix2 = new Matrix();
        // A non-positive width or height scales by 1 instead of dividing by it; for example, left
        // 0 and width 200 send x 200 to 1.
        float scaleX = width > 0.0f ? 1.0f / width : 1.0f;
        float scaleY = height > 0.0f ? 1.0f / height : 1.0f;
        matrix.postTranslate(-left, -top);
        matrix.postScale(scaleX, scaleY);
        float[] fArr = new float[9];
        float f = x1 - x3;
        float f2 = x2 - x3;
        float f3 = x0 - x1 + x3 - x2;
        float f4 = y1 - y3;
        float f5 = y2 - y3;
        float f6 = y0 - y1 + y3 - y2;
        // When both are zero the quad is a parallelogram, so the map is affine and the perspective
        // terms stay 0.
        if (f3 == 0.0f && f6 == 0.0f) {
            fArr[0] = x1 - x0;
            fArr[1] = x3 - x1;
            fArr[2] = x0;
            fArr[3] = y1 - y0;
            fArr[4] = y3 - y1;
            fArr[5] = y0;
            fArr[6] = 0.0f;
            fArr[7] = 0.0f;
        } else {
            float f7 = f3 * f5 - f6 * f2;
            float f8 = f5 * f - f2 * f4;
            float f9;
            // When the denominator is 0, both perspective terms fall back to 1 instead of dividing
            // by zero.
            if (f8 == 0.0f) {
                f9 = 1.0f;
            } else {
                f9 = f7 / f8;
            }
            fArr[6] = f9;
            float f10 = f * f6 - f4 * f3;
            float f11;
            if (f8 == 0.0f) {
                f11 = 1.0f;
            } else {
                f11 = f10 / f8;
            }
            fArr[7] = f11;
            fArr[0] = x1 - x0 + f9 * x1;
            fArr[1] = x2 - x0 + f11 * x2;
            fArr[2] = x0;
            fArr[3] = y1 - y0 + f9 * y1;
            fArr[4] = y2 - y0 + f11 * y2;
            fArr[5] = y0;
        }
        fArr[8] = 1.0f;
        matrix2.setValues(fArr);
        matrix.postConcat(matrix2);
    }
}
