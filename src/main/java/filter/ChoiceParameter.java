/*
 * Keeps the selection as an index into a fixed options array and stores it as that option's name.
 * A preset therefore restores by name rather than by position. The value given to the constructor
 * is both the start value and what reset returns to.
 */
package filter;

/**
 * One of a fixed list of options; the stored value is the option's name.
 */
public class ChoiceParameter extends FilterParam {

    /**
     * name is the key written to presets and matched on load; label is only display text.
     */
    public static class Option {
        public final String name;
        public final String label;

        public Option(String name, String label) {
            this.name = name;
            this.label = label;
        }
    }

    private final Option[] options;
    private final int defaultIndex;
    private int selected;

    public ChoiceParameter(String name, String label, Option[] options, int selected) {
        super(name, label);
        this.options = options;
        this.defaultIndex = selected;
        this.selected = selected;
    }

    public Option[] getOptions() {
        return options;
    }

    public int getSelectedIndex() {
        return selected;
    }

    public void setSelectedIndex(int index) {
        // An index outside 0..options.length-1 is ignored, so the previous selection stays.
        if (index >= 0 && index < options.length) {
            selected = index;
        }
    }

    @Override
    public void reset() {
        selected = defaultIndex;
    }

    @Override
    public boolean isDefault() {
        return selected == defaultIndex;
    }

    @Override
    public String getStoredValue() {
        return options[selected].name;
    }

    @Override
    public boolean setStoredValue(String s) {
        // Linear search by exact, case-sensitive name; when names repeat, the first match wins. An
        // unknown name returns false and leaves the selection unchanged.
        for (int i = 0; i < options.length; i++) {
            if (options[i].name.equals(s)) {
                selected = i;
                return true;
            }
        }
        return false;
    }
}
