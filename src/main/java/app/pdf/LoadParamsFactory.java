/*
 * Returns a fresh builder for the platform's PDF loading parameters.
 */
package app.pdf;

import android.graphics.pdf.LoadParams;

public abstract class LoadParamsFactory {
    public static LoadParams.Builder newBuilder() {
        return new LoadParams.Builder();
    }
}
