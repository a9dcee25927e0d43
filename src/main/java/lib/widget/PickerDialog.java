/*
 * Contract for a picker dialog that can be dismissed and have its color set.
 */
package lib.widget;

public interface PickerDialog {
    void dismiss();
    void setPickerColor(int color);
}
