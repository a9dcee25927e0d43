/*
 * Adapts an OnTabSelectedListener onto TabBarLayout's tab text callbacks, forwarding the position
 * and text unchanged.
 */
package lib.widget;

import android.content.Context;

/**
 * The tab strip of TabBarLayout under the name some screens use, with a listener told the
 * position and plain text of each tab that gets selected.
 */
public class TabBar extends TabBarLayout {

    public interface OnTabSelectedListener {
        void onTabSelected(int index, String title);
    }

    public TabBar(Context context) {
        super(context);
    }

    /**
     * The listener must be non-null: it is called without a check on each selection.
     */
    public void setOnTabSelectedListener(final OnTabSelectedListener listener) {
        addOnTabTextListener(new OnTabTextListener() {
            @Override
            public void onTabText(int position, String text) {
                listener.onTabSelected(position, text);
            }
        });
    }
}
