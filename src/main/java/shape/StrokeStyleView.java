/*
 * Shows a horizontal row of three image buttons, one for each stroke style, with the button for
 * the current style marked as selected. Tapping a button selects its style and notifies the
 * listener only when the style actually changes. setStrokeStyle clamps its input and updates the
 * selection without notifying anyone.
 */
package shape;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import lib.widget.ViewUtils;
import res.DrawableIds;
import util.ResourceUtils;

public class StrokeStyleView extends LinearLayout {

    public interface OnStrokeStyleChangedListener {
        void onStrokeStyleChanged(int _style);
    }

    // round, square, bevel
    private final int[] styleValues = new int[] {
        1,
        0,
        2
    };

    /**
     * Indexed in step with styleValues, so each button gets the image that matches its style.
     */
    private final int[] styleLabels = new int[] {
        DrawableIds.stroke_style_round,
        DrawableIds.stroke_style_square,
        DrawableIds.stroke_style_bevel
    };

    /**
     * Filled in the constructor; setStrokeStyle indexes into it, so it must not run before the
     * buttons exist.
     */
    private final ImageButton[] buttons = new ImageButton[styleValues.length];

    private OnStrokeStyleChangedListener listener;

    private int strokeStyle = 1;

    public void setOnStrokeStyleChangedListener(OnStrokeStyleChangedListener _listener) {
        listener = _listener;
    }

    /**
     * Out-of-range values are clamped first, so 5 selects the round button. The listener is not
     * called from here.
     */
    public void setStrokeStyle(int _style) {
        strokeStyle = ShapeStyles.clampStyle(_style);

        for(int i = 0; i < styleValues.length; i++) {
            buttons[i].setSelected(styleValues[i] == strokeStyle);
        }
    }

    public StrokeStyleView(Context _context) {
        super(_context);

        setOrientation(HORIZONTAL);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View _view) {
                Object tag = _view.getTag();

                // Each tag was set from styleValues in the constructor.
                if(tag instanceof Integer) {
                    // Comparing the old and new style means tapping the already selected button
                    // triggers no callback.
                    int oldStrokeStyle = strokeStyle;
                    setStrokeStyle((int) tag);

                    if(strokeStyle != oldStrokeStyle && listener != null) {
                        listener.onStrokeStyleChanged(strokeStyle);
                    }
                }
            }
        };

        for(int i = 0; i < styleValues.length; i++) {
            buttons[i] = ViewUtils.createSpinner(_context);
            buttons[i].setTag(styleValues[i]);
            buttons[i].setImageDrawable(ResourceUtils.getDrawable(_context, styleLabels[i]));
            buttons[i].setOnClickListener(clickListener);
            addView(buttons[i]);
        }

        // Runs after the loop so that every button exists, and marks round, the default, as
        // selected.
        setStrokeStyle(strokeStyle);
    }
}
