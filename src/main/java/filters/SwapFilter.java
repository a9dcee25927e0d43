/*
 * Turns the selected order into a 3x4 channel-mixer matrix with a single weight of 100 per output
 * row and runs the native mixer from src into dst. ORDERS leaves out RGB, since that order would
 * change nothing. Returns null rather than a layout rect.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.BaseFilter;
import filter.ChoiceParameter;
import lib.image.filter.jni.LNativeFilter;
import util.ResourceUtils;

/**
 * Swaps the colour channels: the option names the order in which the red, green and blue of the
 * image go into red, green and blue (BGR swaps red and blue).
 */
class SwapFilter extends BaseFilter {
    /**
     * Indexes match the option list, so the selected index picks the order string directly.
     */
    private static final String[] ORDERS = {"RBG", "GRB", "GBR", "BRG", "BGR"};
    /**
     * Three output rows of four entries, indexed out * 4 + in; only the first three columns of
     * each row are set here.
     */
    private final int[] mix = new int[12];

    public SwapFilter(Context context, String name, String title) {
        super(context, name, title);
        ChoiceParameter.Option[] options = new ChoiceParameter.Option[ORDERS.length];
        for (int i = 0; i < ORDERS.length; i++) {
            options[i] = new ChoiceParameter.Option(ORDERS[i], ORDERS[i]);
        }
        // Default index 4 is BGR.
        addParameter(new ChoiceParameter("Order", ResourceUtils.getString(context, 141), options, 4));
    }

    @Override
    public int getFlags() {
        return 6151;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        String order = ORDERS[((ChoiceParameter) getParameter(0)).getSelectedIndex()];
        // Clears the previous selection's weights; without it an old 100 would stay and mix two
        // inputs into one output.
        java.util.Arrays.fill(mix, 0);
        for (int out = 0; out < 3; out++) {
            // The letter at position out names which input feeds that output: for BGR, red takes
            // blue (mix[2]), green takes green (mix[5]) and blue takes red (mix[8]).
            int in = "RGB".indexOf(order.charAt(out));
            mix[out * 4 + in] = 100;
        }
        LNativeFilter.applyChannelMixer(src, dst, mix);
        return null;
    }
}
