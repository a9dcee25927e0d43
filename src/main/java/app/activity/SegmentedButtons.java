/*
 * Builds a row of three image buttons that act as a single-choice selector, each tied to a value
 * from values. One shared click listener marks only the clicked button as selected and then
 * reports the selected value to the listener, if one is set. addTo lays the buttons out in a row,
 * and setSelectedValue changes the selection without notifying the listener.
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
import res.DrawableIds;
import util.ResourceUtils;

public class SegmentedButtons {

    public interface OnSelectListener {
        void onSelect(int index);
    }

    private final ImageButton[] buttons;
    private final int[] values = new int[] {
            0, 1, 2
    };
    private final int[] iconResIds = new int[] {
            DrawableIds.segment_first, DrawableIds.segment_middle, DrawableIds.segment_last
    };
    private final int[] labelResIds = new int[] {
            109, 110, 111
    };
    private OnSelectListener listener;

    public SegmentedButtons(Context context) {
        // values, iconResIds and labelResIds are read by the same index, so all three arrays must
        // keep the same length.
        buttons = new ImageButton[values.length];

        ColorStateList tintList = ResourceUtils.getTintList(context);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (ImageButton b : buttons) {
                    // Comparing by identity leaves exactly one button selected after any click.
                    b.setSelected(b == v);
                }
                if (listener != null) {
                    try {
                        listener.onSelect(getSelectedValue());
                    } catch (Exception ex) {
                        Log2.logError(ex);
                    }
                }
            }
        };

        for (int i = 0; i < values.length; i++) {
            buttons[i] = ViewUtils.createSpinner(context);
            buttons[i].setImageDrawable(ResourceUtils.getTintedDrawable(context, iconResIds[i], tintList));
            androidx.appcompat.widget.TooltipCompat.setTooltipText(buttons[i], ResourceUtils.getString(context, labelResIds[i]));
            buttons[i].setOnClickListener(clickListener);
        }
    }

    public void addTo(LinearLayout layout) {
        // Width 0 with weight 1 splits the row width evenly; the same params object is reused for
        // every button.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        for (ImageButton b : buttons) {
            layout.addView(b, lp);
        }
    }

    public int getSelectedValue() {
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i].isSelected()) {
                return values[i];
            }
        }
        // With no button selected, the result falls back to 1, the middle value.
        return 1;
    }

    public void setSelectedValue(int value) {
        for (int i = 0; i < buttons.length; i++) {
            // A value not found in values deselects every button, so getSelectedValue then returns
            // 1.
            buttons[i].setSelected(value == values[i]);
        }
    }

    public void setListener(OnSelectListener listener) {
        this.listener = listener;
    }
}
