/*
 * Two toggle image buttons whose selection states combine into a bit mask, with bit 1 for the
 * first button and bit 2 for the second. A click flips that button and sends the whole new mask to
 * the listener, logging any exception it throws. setSelectedMask sets the states without calling
 * the listener. The constructor creates the buttons, and addButtonsTo places them in a row.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import lib.widget.ViewUtils;
import log.Log2;

public class ToggleButtonGroup {
    public interface SelectionListener {
        void onSelectionChanged(int mask);
    }

    /**
     * bitValues, buttonIds and buttons are parallel by index. Only the second button selected
     * gives mask 2, and both selected give 3.
     */
    private final int[] bitValues = {1, 2};
    private final int[] buttonIds = {res.DrawableIds.ic_toggle_first,
            res.DrawableIds.ic_toggle_second};
    private final ImageButton[] buttons = new ImageButton[bitValues.length];
    private SelectionListener listener;

    public ToggleButtonGroup(Context context) {
        ColorStateList tint = util.ResourceUtils.getTintList(context);

        View.OnClickListener clickHandler = new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                button.setSelected(!button.isSelected());
                if (listener != null) {
                    try {
                        listener.onSelectionChanged(getSelectedMask());
                    } catch (Exception e) {
                        Log2.logError(e);
                    }
                }
            }
        };

        for (int i = 0; i < bitValues.length; i++) {
            buttons[i] = ViewUtils.createSpinner(context);
            buttons[i].setImageDrawable(
                util.ResourceUtils.getTintedDrawable(context, buttonIds[i], tint));
            buttons[i].setOnClickListener(clickHandler);
        }
    }

    public void addButtonsTo(LinearLayout row) {
        LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        for (ImageButton button : buttons) {
            row.addView(button, fillParams);
        }
    }

    public int getSelectedMask() {
        int mask = 0;
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i].isSelected()) {
                mask |= bitValues[i];
            }
        }
        return mask;
    }

    public void setSelectedMask(int mask) {
        for (int i = 0; i < buttons.length; i++) {
            // For example, mask 3 selects both buttons and mask 0 clears both; bits above 2 are
            // ignored.
            buttons[i].setSelected((bitValues[i] & mask) != 0);
        }
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }
}
