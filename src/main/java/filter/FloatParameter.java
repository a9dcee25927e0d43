/*
 * Holds a clamped float and optionally shows it as pixels. It multiplies the value by a limit that
 * setLimit keeps at 1 or more. With no formatter, the raw float text is shown.
 */
package filter;

/**
 * A float in min..max with a default, typically a fraction of the image size. The limit is the
 * size in pixels the formatter multiplies the value by.
 */
public class FloatParameter extends FilterParam {

    /** Shows a fraction as pixels: value * scale, rounded. */
    public static class FloatPixelFormatter {
        public String format(float value, int scale) {
            // Example: value 0.25 with scale 800 gives "200px".
            return Math.round(value * scale) + "px";
        }
    }

    private final float min;
    private final float max;
    private final float defaultValue;
    private float value;
    /**
     * Starting at 1 means that, before setLimit is called, a formatter shows the fraction itself
     * rounded, e.g. 0.6 becomes "1px".
     */
    private int limit = 1;
    private FloatPixelFormatter formatter = null;

    public FloatParameter(String name, String label, float min, float max, float defaultValue) {
        super(name, label);
        this.min = min;
        this.max = max;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }

    public float getDefault() {
        return defaultValue;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        // Clamps to min..max; with 0..1, both 1.5 and a loaded "1.5" end up as 1.0.
        this.value = Math.max(min, Math.min(max, value));
    }

    /** The size in pixels that a value of 1 stands for. */
    public void setLimit(int limit) {
        // Zero or negative limits become 1, so the formatter never multiplies by less than 1.
        this.limit = Math.max(limit, 1);
    }

    public int getLimit() {
        return limit;
    }

    public void setFormatter(FloatPixelFormatter formatter) {
        this.formatter = formatter;
    }

    public String format(float v) {
        // A set formatter takes precedence; otherwise Float.toString gives e.g. "0.25".
        if (formatter != null) {
            return formatter.format(v, limit);
        }
        return "" + v;
    }

    @Override
    public void reset() {
        value = defaultValue;
    }

    @Override
    public boolean isDefault() {
        // Exact comparison holds after a save and load because Float.toString and Float.parseFloat
        // round-trip a float exactly.
        return value == defaultValue;
    }

    @Override
    public String getStoredValue() {
        return "" + value;
    }

    @Override
    public boolean setStoredValue(String s) {
        try {
            // Null text throws inside the try and returns false; a readable number is clamped
            // through setValue.
            setValue(Float.parseFloat(s.trim()));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
