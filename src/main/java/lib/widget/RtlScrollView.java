/*
 * Keeps the horizontal scroll offset across a detach and reattach when the layout direction is
 * RTL. The offset is saved on detach and applied once, after the next layout pass.
 */
package lib.widget;

import android.content.Context;
import android.widget.HorizontalScrollView;

public class RtlScrollView extends HorizontalScrollView {

    private int savedScrollX;
    private boolean restoreScroll;

    public RtlScrollView(Context context) {
        super(context);
    }

    protected void onDetachedFromWindow() {

        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            this.restoreScroll = true;
            this.savedScrollX = getScrollX();
        } else {
            restoreScroll = false;
        }

        super.onDetachedFromWindow();
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        super.onLayout(changed, l, t, r, b);

        if (this.restoreScroll) {
            this.restoreScroll = false;
            // Applied after the base layout runs and then cleared, so it is restored only once per
            // detach.
            setScrollX(this.savedScrollX);
        }
    }

}
