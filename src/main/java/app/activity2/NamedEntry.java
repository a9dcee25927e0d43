/*
 * Immutable holder of an action's id, icon resource and label.
 */
package app.activity2;

/**
 * One action offered in a list or menu: its id (what runs when picked), icon and label.
 */
public class NamedEntry {

    public final int id;
    public final int iconRes;
    public final String label;

    public NamedEntry(int id, int iconRes, String label) {
        this.id = id;
        this.iconRes = iconRes;
        this.label = label;
    }

    @Override
    public String toString() {
        // Returns the label, so a list adapter that displays toString() shows it.
        return label;
    }
}
