/*
 * Switches a text view between one ellipsized line and unlimited lines, through a tap and through
 * selection.
 */
package lib.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Explanatory text shown on one line, ending in an ellipsis, until it is expanded. Selecting it
 * (as a screen does when its explanation applies) expands it to the full text, and a tap toggles
 * it.
 */
public class ExpandableTextView extends AppCompatTextView {

    public ExpandableTextView(Context context) {
        super(context);
        // The view starts collapsed.
        setExpanded(false);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A collapsed view holds one max line, so a tap expands it; any other max-lines
                // count means it is expanded, so a tap collapses it.
                setExpanded(getMaxLines() == 1);
            }
        });
    }

    private void setExpanded(boolean expanded) {
        if (expanded) {
            setMaxLines(Integer.MAX_VALUE);
            setEllipsize(null);
        } else {
            setMaxLines(1);
            setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Deselecting collapses the text even if a tap had expanded it.
        setExpanded(selected);
    }
}
