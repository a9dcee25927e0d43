package app.activity;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import filter.BaseFilter;
import lib.widget.ViewUtils;
import util.ResourceUtils;

/**
 * The row of action buttons of the current filter (e.g. undo, redo, add, grid): one button per
 * action with its icon and label, enabled while the filter offers the action and selected while
 * a toggle is on. A tap tells the listener which action. Hidden for filters without actions.
 */
class DialogRegistry extends LinearLayout {

    public interface SelectListener {
        void onSelect(int action);
    }

    private final SelectListener listener;

    public DialogRegistry(Context context, SelectListener listener) {
        super(context);
        this.listener = listener;
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);
        setVisibility(View.GONE);
    }

    /** Shows the actions of filter (null or a filter without actions hides the row). */
    public void setImageFilter(BaseFilter filter) {
        removeAllViews();
        int count = filter != null ? filter.getActionCount() : 0;
        if (count <= 0) {
            setVisibility(View.GONE);
            return;
        }
        Context context = getContext();
        for (int i = 0; i < count; i++) {
            final int action = i;
            LinearLayout item = new LinearLayout(context);
            item.setOrientation(LinearLayout.HORIZONTAL);
            item.setGravity(Gravity.CENTER_VERTICAL);
            ImageButton button = ViewUtils.createSpinner(context);
            int icon = filter.getActionIcon(i);
            if (icon != 0) {
                button.setImageDrawable(ResourceUtils.getDrawable(context, icon));
            }
            boolean enabled = filter.isActionAvailable(i);
            button.setEnabled(enabled);
            button.setSelected(filter.isToggleOn(i));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onSelect(action);
                    }
                }
            });
            item.addView(button);
            String label = filter.getActionLabel(context, i);
            if (label != null && !label.isEmpty()) {
                TextView text = ViewUtils.createTextView(context, Gravity.CENTER_VERTICAL);
                text.setText(label);
                text.setEnabled(enabled);
                item.addView(text);
            }
            addView(item, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
        }
        setVisibility(View.VISIBLE);
    }
}
