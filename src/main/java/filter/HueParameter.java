/*
 * Holds a hue in degrees that setHue, and so preset loading, wraps into 0..360.
 */
package filter;

/**
 * A hue in degrees, 0..360.
 */
public class HueParameter extends FilterParam {
    private final int defaultHue;
    private int hue;

    public HueParameter(String name, String label, int hue) {
        super(name, label);
        this.defaultHue = hue;
        this.hue = hue;
    }

    public int getHue() {
        return hue;
    }

    public void setHue(int hue) {
        // The double modulo is needed because Java's % keeps the sign: 370 gives 9, -1 gives 360,
        // and 361 gives 0. The constructor stores its value without wrapping.
        this.hue = ((hue % 361) + 361) % 361;
    }

    @Override
    public void reset() {
        hue = defaultHue;
    }

    @Override
    public boolean isDefault() {
        return hue == defaultHue;
    }

    @Override
    public String getStoredValue() {
        return "" + hue;
    }

    @Override
    public boolean setStoredValue(String s) {
        try {
            // Integer text only; "12.5", null or empty text returns false and leaves the hue
            // unchanged.
            setHue(Integer.parseInt(s.trim()));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
