/*
 * Holds seven colour settings, each clamped to its range, and turns them into one Android 4x5
 * colour matrix. KEYS, MIN, MAX and DEFAULT are parallel tables indexed like values, so every
 * method reads the same index across all of them. toStateString writes the settings as "key=value"
 * text, setFromString reads it back through setValue, and differsFromString compares against such
 * text on a scratch copy. getColorMatrix chains one small matrix per setting through concat, and
 * getColorFilter wraps the result for drawing.
 */
package shape;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;

/**
 * The seven colour adjustments of the Color tab and of image objects, by index: 0 exposure
 * (-127..127), 1 brightness (-127..127), 2 contrast (-127..127), 3 saturation (0..200, 100 =
 * unchanged), 4 temperature (3000..17000 K, 6500 = unchanged), 5 green tint (-100..100), 6 hue
 * (-180..180 degrees). Together they make one colour matrix.
 */
public class ColorFilterParams {
    public static final int COUNT = 7;

    private static final String[] KEYS = {"exposure", "brightness", "contrast", "saturation", "temperature", "tintGreen", "hue"};
    private static final int[] MIN = {-127, -127, -127, 0, 3000, -100, -180};
    private static final int[] MAX = {127, 127, 127, 200, 17000, 100, 180};
    private static final int[] DEFAULT = {0, 0, 0, 100, 6500, 0, 0};

    private final int[] values = new int[COUNT];

    public ColorFilterParams() {
        reset();
    }

    public static int getMinValue(int index) {
        return MIN[index];
    }

    public static int getMaxValue(int index) {
        return MAX[index];
    }

    public static int getDefaultValue(int index) {
        return DEFAULT[index];
    }

    /** The key of a value in state strings and presets. */
    public static String getKey(int index) {
        return KEYS[index];
    }

    public void reset() {
        System.arraycopy(DEFAULT, 0, values, 0, COUNT);
    }

    public int getValue(int index) {
        return values[index];
    }

    /** Sets a value, kept in its range; an index out of 0..6 is ignored. */
    public void setValue(int index, int value) {
        if (index >= 0 && index < COUNT) {
            // Example: setValue(4, 20000) stores 17000, and setValue(3, -5) stores 0.
            values[index] = Math.max(MIN[index], Math.min(MAX[index], value));
        }
    }

    /**
     * At the defaults getColorMatrix yields the identity matrix: an exposure gain of 1, a contrast
     * factor of 1 with no offset, saturation 1, and the temperature and hue steps skipped.
     */
    public boolean isIdentity() {
        for (int i = 0; i < COUNT; i++) {
            if (values[i] != DEFAULT[i]) {
                return false;
            }
        }
        return true;
    }

    public void copyFrom(ColorFilterParams other) {
        System.arraycopy(other.values, 0, values, 0, COUNT);
    }

    public boolean differsFrom(ColorFilterParams other) {
        if (other == null) {
            return !isIdentity();
        }
        for (int i = 0; i < COUNT; i++) {
            if (values[i] != other.values[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * "key=value,..."; withDefaults false leaves out the values at their default (an unchanged set
     * gives "").
     */
    public String toStateString(boolean withDefaults) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < COUNT; i++) {
            // Example: with only saturation at 120, false gives "saturation=120", while true lists
            // all seven keys in table order.
            if (withDefaults || values[i] != DEFAULT[i]) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(KEYS[i]).append('=').append(values[i]);
            }
        }
        return sb.toString();
    }

    /** A key for caches: all values, defaults included. */
    public String toKeyString() {
        return toStateString(true);
    }

    /**
     * Reads a string of toStateString. Keys it lacks get their default; with keepOthers they keep
     * their value instead. A null string sets the defaults (or leaves all with keepOthers).
     */
    public void setFromString(String state, boolean keepOthers) {
        if (!keepOthers) {
            reset();
        }
        if (state == null) {
            return;
        }
        for (String entry : state.split(",")) {
            int eq = entry.indexOf('=');
            // Entries without '=' or with '=' first are skipped, so an empty key is never matched
            // and "" changes nothing.
            if (eq <= 0) {
                continue;
            }
            String key = entry.substring(0, eq).trim();
            for (int i = 0; i < COUNT; i++) {
                // Unknown keys are ignored, a repeated key keeps its last readable value, and
                // out-of-range numbers are clamped by setValue.
                if (KEYS[i].equals(key)) {
                    try {
                        setValue(i, Integer.parseInt(entry.substring(eq + 1).trim()));
                    } catch (NumberFormatException e) {
                        // an unreadable value keeps what the key had
                    }
                    break;
                }
            }
        }
    }

    public boolean differsFromString(String state, boolean keepOthers) {
        // With keepOthers false, keys the string lacks are compared against their defaults rather
        // than against this object's values.
        ColorFilterParams other = new ColorFilterParams();
        other.copyFrom(this);
        other.setFromString(state, keepOthers);
        return differsFrom(other);
    }

    /** The 4x5 colour matrix (android.graphics.ColorMatrix layout) of the values. */
    public float[] getColorMatrix() {
        // Each step is concatenated on the left of m, so the finished matrix applies exposure
        // first and hue last. Exposure -64 halves the light, and the maximum 127 gives a gain of
        // about 3.96.
        float[] m = identity();
        // exposure: a gain of 2^(e / 64), so 64 doubles the light
        float g = (float) Math.pow(2.0, values[0] / 64.0);
        m = concat(scale(g, g, g), m);
        // temperature and tint: the gains that take a light of that colour back to 6500 K
        if (values[4] != DEFAULT[4] || values[5] != 0) {
            float[] light = kelvinToRgb(values[4]);
            float[] ref = kelvinToRgb(6500);
            float gr = ref[0] / light[0], gg = ref[1] / light[1], gb = ref[2] / light[2];
            gg *= 1.0f + values[5] / 250.0f;
            // Dividing by this luminance-weighted sum keeps 0.2126*r + 0.7152*g + 0.0722*b of the
            // gains at 1, so a grey input keeps its luminance. Tint 100 multiplies green by 1.4
            // before this, and -100 by 0.6.
            float norm = 0.2126f * gr + 0.7152f * gg + 0.0722f * gb;
            m = concat(scale(gr / norm, gg / norm, gb / norm), m);
        }
        // brightness: an offset in 0..255 units
        float b = values[1];
        float[] bm = identity();
        bm[4] = b;
        bm[9] = b;
        bm[14] = b;
        m = concat(bm, m);
        // contrast around the middle grey
        float c = (values[2] + 128) / 128.0f;
        float t = 128.0f * (1.0f - c);
        float[] cm = scale(c, c, c);
        cm[4] = t;
        cm[9] = t;
        cm[14] = t;
        m = concat(cm, m);
        // saturation
        m = concat(saturation(values[3] / 100.0f), m);
        // hue
        if (values[6] != 0) {
            m = concat(hueRotation(values[6]), m);
        }
        return m;
    }

    public ColorFilter getColorFilter() {
        return new ColorMatrixColorFilter(getColorMatrix());
    }

    @Override
    public String toString() {
        return toStateString(true);
    }

    private static float[] identity() {
        return new float[]{1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0};
    }

    private static float[] scale(float r, float g, float b) {
        return new float[]{r, 0, 0, 0, 0, 0, g, 0, 0, 0, 0, 0, b, 0, 0, 0, 0, 0, 1, 0};
    }

    private static float[] saturation(float s) {
        float r = 0.2126f * (1 - s), g = 0.7152f * (1 - s), b = 0.0722f * (1 - s);
        return new float[]{r + s, g, b, 0, 0, r, g + s, b, 0, 0, r, g, b + s, 0, 0, 0, 0, 0, 1, 0};
    }

    /**
     * The three weights sum to 1, so on a grey input each row's cos and sin terms cancel and greys
     * stay unchanged at any angle.
     */
    private static float[] hueRotation(float degrees) {
        double a = Math.toRadians(degrees);
        float cos = (float) Math.cos(a), sin = (float) Math.sin(a);
        float lr = 0.213f, lg = 0.715f, lb = 0.072f;
        return new float[]{
                lr + cos * (1 - lr) + sin * (-lr), lg + cos * (-lg) + sin * (-lg), lb + cos * (-lb) + sin * (1 - lb), 0, 0,
                lr + cos * (-lr) + sin * 0.143f, lg + cos * (1 - lg) + sin * 0.140f, lb + cos * (-lb) + sin * (-0.283f), 0, 0,
                lr + cos * (-lr) + sin * (-(1 - lr)), lg + cos * (-lg) + sin * lg, lb + cos * (1 - lb) + sin * lb, 0, 0,
                0, 0, 0, 1, 0};
    }

    /** a applied after b. */
    private static float[] concat(float[] a, float[] b) {
        float[] r = new float[20];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 5; col++) {
                float v = 0;
                for (int k = 0; k < 4; k++) {
                    v += a[row * 5 + k] * b[k * 5 + col];
                }
                // The 4x5 layout acts as 5x5 with a hidden last row (0,0,0,0,1), so the offset
                // column gets a applied to b's offsets plus a's own offset. A scale of 2 after an
                // offset of 10 gives an offset of 20.
                if (col == 4) {
                    v += a[row * 5 + 4];
                }
                r[row * 5 + col] = v;
            }
        }
        return r;
    }

    private static float[] kelvinToRgb(int kelvin) {
        double t = Math.max(1000, Math.min(40000, kelvin)) / 100.0;
        double r, g, b;
        // Two curve pieces meet at 6600 K. For 6500 K this gives about 255, 254 and 250 before the
        // division to 0..1.
        if (t <= 66) {
            r = 255;
            g = 99.4708025861 * Math.log(t) - 161.1195681661;
            b = t <= 19 ? 0 : 138.5177312231 * Math.log(t - 10) - 305.0447927307;
        } else {
            r = 329.698727446 * Math.pow(t - 60, -0.1332047592);
            g = 288.1221695283 * Math.pow(t - 60, -0.0755148492);
            b = 255;
        }
        return new float[]{(float) clamp(r) / 255f, (float) clamp(g) / 255f, (float) clamp(b) / 255f};
    }

    private static double clamp(double v) {
        // The floor of 1 keeps every channel above zero, so the gains in getColorMatrix never
        // divide by zero.
        return Math.max(1, Math.min(255, v));
    }
}
