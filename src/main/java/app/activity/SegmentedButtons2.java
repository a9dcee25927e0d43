/*
 * Offers a row of four mutually exclusive buttons, each standing for one of the values 0 to 3. The
 * constructor creates the buttons and attaches one shared click handler, and addToLayout places
 * them with equal widths. A click selects only the tapped button and then passes getSelectedValue
 * to the listener. setSelectedValue changes the selection in code without notifying the listener.
 */
package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import lib.widget.ViewUtils;

public class SegmentedButtons2 {

    public interface SelectionListener {
        void select(int i);
    }

    /**
     * Holds one button per entry in values, at the same index.
     */
    private final Button[] buttons;
    private SelectionListener listener;

    /**
     * Index-aligned with buttons and labels, so index 2 is the third button, reports 2 and shows
     * labels[2].
     */
    private final int[] values = new int[]{0, 1, 2, 3};

    // String resource ids of the button labels
    private final int[] labels = new int[]{112, 113, 114, 115};

    public SegmentedButtons2(Context context) {
        buttons = new Button[values.length];

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button[] btns = buttons;
                int len = btns.length;

                for (int i = 0; i < len; ++i) {
                    View btn = btns[i];
                    // Selects only the clicked button and deselects every other one.
                    btns[i].setSelected(btn == view);
                }

                if (listener != null) {
                    // Exceptions thrown by the listener are logged, so a failing listener cannot
                    // break click handling.
                    try {
                        listener.select(SegmentedButtons2.this.getSelectedValue());
                    } catch (Exception e) {
                        log.Log2.logException(e);
                    }
                }

            }
        };

        for(int index = 0; index < values.length; ++index) {
            Button btn = ViewUtils.createAppCompatWidget(context);
            buttons[index] = btn;
            btn.setSingleLine(true);
            btn.setText(util.ResourceUtils.getString(context, labels[index]));
            btn.setOnClickListener(onClickListener);
        }
    }

    public void addToLayout(LinearLayout layout) {
        // Width 0 with weight 1 gives each button an equal share of the row, at full row height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1.0F);

        for (Button button : buttons) {
            layout.addView(button, params);
        }
    }

    public int getSelectedValue() {
        // Returns the value of the first selected button.
        for(int index = 0; index < buttons.length; ++index) {
            if (buttons[index].isSelected()) {
                return values[index];
            }
        }

        // Nothing selected
        return 1;
    }

    public void setListener(SelectionListener eventSelectionListener) {
        listener = eventSelectionListener;
    }

    /**
     * A value not in values deselects every button, after which getSelectedValue returns 1. The
     * listener is not called.
     */
    public void setSelectedValue(int value) {
        for(int index = 0; index < buttons.length; ++index) {
            buttons[index].setSelected(value == values[index]);
        }
    }
}
