/*
 * Builds two 256-entry tone curves once per filter instance. Subclasses blend between the identity
 * and one of these curves into a table they own, then hand that table to the native colour-map
 * call.
 */
package filter;

import android.content.Context;

/**
 * A filter that maps the channels through lookup tables built from two fixed curves: lightTable
 * lightens (screen: 255 - (255 - i)^2 / 255, 128 goes to 192) and darkTable darkens (multiply:
 * i^2 / 255, 128 goes to 64).
 */
public abstract class ColorMapFilter extends BaseFilter {
    protected final int[] lightTable = new int[256];
    protected final int[] darkTable = new int[256];

    public ColorMapFilter(Context context, String name, String label) {
        super(context, name, label);
        for (int i = 0; i < 256; i++) {
            lightTable[i] = 255 - (255 - i) * (255 - i) / 255;
            darkTable[i] = i * i / 255;
        }
    }

    /**
     * Fills out with the identity moved toward curve by amount percent (0 leaves the colours, 100
     * takes the curve).
     */
    protected void buildTable(int[] curve, int amount, int[] out) {
        for (int i = 0; i < 256; i++) {
            // Integer maths truncates toward zero: with curve[128]=192 and amount 30, v = 128 +
            // 64*30/100 = 147; with curve[64]=16, v = 64 - 48*30/100 = 50.
            int v = i + (curve[i] - i) * amount / 100;
            // Clamping keeps entries in 0..255 even when amount lies outside 0..100.
            out[i] = Math.max(0, Math.min(255, v));
        }
    }
}
