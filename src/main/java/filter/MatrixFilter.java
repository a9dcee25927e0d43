/*
 * Gives subclasses one call that runs a colour matrix over the source into the destination through
 * the native library.
 */
package filter;

import android.content.Context;
import android.graphics.Bitmap;

import lib.image.filter.jni.LNativeFilter;

/**
 * A filter that maps every pixel through a 4x5 colour matrix (rows R, G, B, A; the fifth column is
 * an offset in 0..255), as android.graphics.ColorMatrix.
 */
public abstract class MatrixFilter extends BaseFilter {

    public MatrixFilter(Context context, String name, String label) {
        super(context, name, label);
    }

    /**
     * matrix is read row by row, 20 floats: R, G, B, A rows, each with four factors and an offset.
     */
    protected void applyMatrix(Bitmap src, Bitmap dst, float[] matrix) {
        LNativeFilter.applyColorMatrix(src, dst, matrix);
    }
}
