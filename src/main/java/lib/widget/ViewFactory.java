/*
 * Builds list and grid views whose item highlight is removed and whose scroll cache tint is off.
 * It can also move a list to a position once its pending layout has run.
 */
package lib.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import util.ResourceUtils;

public abstract class ViewFactory {
    public static GridView createGridView(Context context) {
        final GridView gridView = new GridView(context);
        // An empty state list draws nothing in any state, so touched cells show no highlight.
        StateListDrawable listDrawable = new StateListDrawable();
        gridView.setSelector(listDrawable);
        // A transparent cache hint keeps the parent's background visible behind items while
        // scrolling.
        gridView.setCacheColorHint(Color.TRANSPARENT);
        return gridView;
    }

    public static ListView makeListView(Context context) {
        ListView listView = new ListView(context);
        listView.setSelector(new StateListDrawable());
        // A transparent divider with zero height leaves rows flush against each other.
        listView.setDivider(new ColorDrawable(ResourceUtils.getColor(listView.getContext(), android.R.color.transparent)));
        listView.setDividerHeight(0);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        return listView;
    }

    public static void scrollToPosition(final AbsListView listView, final int position) {
        // Posting defers setSelection until after pending layout, so the call works even right
        // after the adapter or its data has changed.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(position);
            }
        });
    }

}
