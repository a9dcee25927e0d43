/*
 * Returns a new platform RenderParams builder created with the given flags.
 */
package app.pdf;

import android.graphics.pdf.RenderParams;

public abstract class RenderParamsFactory {
    public static RenderParams.Builder newBuilder(int flags) {
        return new RenderParams.Builder(flags);
    }
}
