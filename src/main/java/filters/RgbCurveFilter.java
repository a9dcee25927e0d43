/*
 * Builds a 256-entry lookup table for each of red, green and blue from three sliders and applies
 * them with the native color-map routine. initCurves fills six fixed weight curves once. apply
 * turns each slider into a shift (slider/10, so -100 to 100) and stores it in the middle slot of
 * that channel's shift array. applyCurves then chains three shift-times-curve steps per channel
 * into the tables. All arrays are allocated once and rewritten in place.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.BaseFilter;
import filter.IntParameter;
import lib.image.filter.jni.LNativeFilter;
import util.ResourceUtils;

public class RgbCurveFilter extends BaseFilter {
    /**
     * Curve weights indexed by input level; a Pos curve serves a positive shift, and a Neg curve
     * serves a shift of zero or less.
     */
    private final float[] bluePosCurve;
    private final float[] greenPosCurve;
    private final float[] redPosCurve;
    private final int[] redLut;
    private final float[] blueNegCurve;
    private final float[] greenNegCurve;
    private final float[] redNegCurve;
    /**
     * For each output channel, three shifts are applied in order with the red-, green- and
     * blue-named curves; apply only ever sets index 1, so indices 0 and 2 stay at the zero set by
     * resetShifts.
     */
    private final float[] redShift = new float[3];
    private final float[] greenShift = new float[3];
    private final float[] blueShift = new float[3];
    private final int[] greenLut;
    private final int[] blueLut;

    public RgbCurveFilter(Context context, String name, String title) {
        super(context, name, title);
        this.bluePosCurve = new float[256];
        this.greenPosCurve = new float[256];
        this.redPosCurve = new float[256];
        this.blueNegCurve = new float[256];
        this.greenNegCurve = new float[256];
        this.redNegCurve = new float[256];
        this.redLut = new int[256];
        this.greenLut = new int[256];
        this.blueLut = new int[256];
        initCurves();
        resetShifts();
        IntParameter.ValueFormatter formatter = new IntParameter.ValueFormatter() {
            @Override // filter.IntParameter.ValueFormatter
            public String format(int i) {
                return "" + (((float) i) / 10.0f);
            }
        };
        IntParameter intParameter = new IntParameter("Red", ResourceUtils.getString(context, 99), -1000, 1000, 0);
        intParameter.setFormatter(formatter);
        addParameter(intParameter);
        IntParameter intParameter2 = new IntParameter("Green", ResourceUtils.getString(context, 100), -1000, 1000, 0);
        intParameter2.setFormatter(formatter);
        addParameter(intParameter2);
        IntParameter intParameter3 = new IntParameter("Blue", ResourceUtils.getString(context, 101), -1000, 1000, 0);
        intParameter3.setFormatter(formatter);
        addParameter(intParameter3);
    }

    private void applyCurves() {
        float[] redPos = this.redPosCurve;
        // Each step picks its curve by the sign of its own shift; a shift of exactly 0 takes the
        // Neg curve, which has no effect because the product is then 0.
        float[][] redCurves = {this.redShift[0] > 0.0f ? redPos : this.redNegCurve, this.redShift[1] > 0.0f ? this.greenPosCurve : this.greenNegCurve, this.redShift[2] > 0.0f ? this.bluePosCurve : this.blueNegCurve};
        float[][] greenCurves = {this.greenShift[0] > 0.0f ? redPos : this.redNegCurve, this.greenShift[1] > 0.0f ? this.greenPosCurve : this.greenNegCurve, this.greenShift[2] > 0.0f ? this.bluePosCurve : this.blueNegCurve};
        float[][] blueCurves = {this.blueShift[0] > 0.0f ? redPos : this.redNegCurve, this.blueShift[1] > 0.0f ? this.greenPosCurve : this.greenNegCurve, this.blueShift[2] > 0.0f ? this.bluePosCurve : this.blueNegCurve};
        for (int i = 0; i <= 255; i++) {
            float f = i;
            // Each step adds shift times the curve weight at the current level, truncates toward
            // zero and clamps to 0 to 255; the clamp also keeps the next step's index in range.
            // Example: a red slider of 500 gives shift 50; at i=127 the green-named weight is
            // 0.667, so 127 + 33.35 gives 160.
            int min = Math.min(Math.max((int) ((this.redShift[0] * redCurves[0][i]) + f), 0), 255);
            int min2 = Math.min(Math.max((int) (((float) min) + (this.redShift[1] * redCurves[1][min])), 0), 255);
            int min3 = Math.min(Math.max((int) (((float) min2) + (this.redShift[2] * redCurves[2][min2])), 0), 255);
            int min4 = Math.min(Math.max((int) ((this.greenShift[0] * greenCurves[0][i]) + f), 0), 255);
            int min5 = Math.min(Math.max((int) (((float) min4) + (this.greenShift[1] * greenCurves[1][min4])), 0), 255);
            int min6 = Math.min(Math.max((int) (((float) min5) + (this.greenShift[2] * greenCurves[2][min5])), 0), 255);
            int min7 = Math.min(Math.max((int) ((this.blueShift[0] * blueCurves[0][i]) + f), 0), 255);
            int min8 = Math.min(Math.max((int) (((float) min7) + (this.blueShift[1] * blueCurves[1][min7])), 0), 255);
            int min9 = Math.min(Math.max((int) (((float) min8) + (this.blueShift[2] * blueCurves[2][min8])), 0), 255);
            this.redLut[i] = min3;
            this.greenLut[i] = min6;
            this.blueLut[i] = min9;
        }
    }

    private void initCurves() {
        for (int i = 0; i <= 255; i++) {
            float f = i;
            // f2 rises from 0.075 at level 0 to about 1.016 at 255; f4 is a parabola with 0 at
            // level 0, a peak of 0.667 at 127, and about -0.01 at 255.
            float f2 = 1.075f - (1.0f / ((f / 16.0f) + 1.0f));
            float f3 = (f - 127.0f) / 127.0f;
            float f4 = (1.0f - (f3 * f3)) * 0.667f;
            // Red Neg and blue Pos hold f2 mirrored (index 255-i), so they weigh dark levels most;
            // both green curves are the same parabola.
            int i2 = 255 - i;
            this.redPosCurve[i] = f2;
            this.redNegCurve[i2] = f2;
            this.greenPosCurve[i] = f4;
            this.greenNegCurve[i] = f4;
            this.bluePosCurve[i2] = f2;
            this.blueNegCurve[i] = f2;
        }
    }

    private void resetShifts() {
        for (int i = 0; i <= 2; i++) {
            this.redShift[i] = 0.0f;
            this.greenShift[i] = 0.0f;
            this.blueShift[i] = 0.0f;
        }
    }

    @Override // filter.BaseFilter
    public Rect apply(Bitmap bitmap, Bitmap dstBitmap, boolean isPreview) {
        // The slider range of -1000 to 1000 divided by ten gives shifts of -100 to 100, matching
        // the formatter's display.
        float value = ((IntParameter) getParameter(0)).getValue() / 10.0f;
        float value2 = ((IntParameter) getParameter(1)).getValue() / 10.0f;
        float value3 = ((IntParameter) getParameter(2)).getValue() / 10.0f;
        if (isPreview) {
            value3 = 50.0f;
        }
        this.redShift[1] = value;
        this.greenShift[1] = value2;
        this.blueShift[1] = value3;
        applyCurves();
        LNativeFilter.applyColorMapRGB(bitmap, dstBitmap, this.redLut, this.greenLut, this.blueLut);
        return null;
    }

    @Override // filter.BaseFilter
    public int getFlags() {
        return 6151;
    }
}
