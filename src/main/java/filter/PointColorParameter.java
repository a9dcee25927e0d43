/*
 * Holds a colour picked on the photo, with a default for reset. Unlike ColorParameter it stores
 * any int as given, alpha included.
 */
package filter;

/**
 * A colour the user picks on the photo: the filter bar's panel asks the editor for a pick and
 * takes the colour of the touched point.
 */
public class PointColorParameter extends FilterParam {
    private final int defaultColor;
    private int color;

    public PointColorParameter(String name, String label, int color) {
        super(name, label);
        this.defaultColor = color;
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public void reset() {
        color = defaultColor;
    }

    @Override
    public boolean isDefault() {
        return color == defaultColor;
    }

    @Override
    public String getStoredValue() {
        return "" + color;
    }

    @Override
    public boolean setStoredValue(String s) {
        try {
            // Parsing as long and narrowing accepts signed or unsigned decimal, such as
            // "-16777216" or "4278190080". Null or non-numeric text returns false.
            color = (int) Long.parseLong(s.trim());
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
