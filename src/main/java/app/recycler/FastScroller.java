/*
 * Draws a fading fast-scroll track and thumb over a RecyclerView and lets the user drag the thumb
 * to jump through the list. Scroll events move the state to VISIBLE, which fades the thumb in
 * through a shared ValueAnimator and posts a delayed hide. That hide fades it out, and once the
 * fade ends at zero the state returns to IDLE. Each draw re-estimates the thumb's place from the
 * first visible child, treating every row as that child's height and hiding the thumb unless the
 * content scrolls more than three view heights. A touch down on the thumb switches to DRAG, after
 * which touches are intercepted and the finger's fraction of the track becomes a row and pixel
 * offset to scroll to.
 */
package app.recycler;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import res.AttrIds;
import util.ResourceUtils;

public class FastScroller extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {

    private final int thumbWidth;
    private final int thumbHeight;

    private final int trackWidth;
    private final int touchWidth;
    private final int touchInset;
    private final int touchSlop;

    private final int activeColor;
    private final int inactiveColor;
    private final int trackColor;

    private final Paint thumbPaint;
    /**
     * (-1, -1) marks the thumb as hidden or unknown; isThumbTouched and onDrawOver both check for
     * it before using the position.
     */
    private final Point thumbPosition = new Point(-1, -1);
    private final Paint trackPaint;

    private final Rect thumbBounds = new Rect();

    /**
     * Only y is used. It holds the finger's distance below the thumb's top at touch down, so the
     * thumb keeps the same grip point while dragged.
     */
    private final Point dragOffset = new Point(0, 0);
    /**
     * One animator serves both fades. fadeIn and fadeOut retarget it from its current animated
     * value, so reversing mid-fade continues from the present opacity.
     */
    private final ValueAnimator fadeAnimator = ValueAnimator.ofFloat(0, 1);
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            fadeOut();
        }
    };
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Scrolls during DRAG, including those caused by scrollToFraction, leave the state
            // alone so the drag is not ended.
            if (scrollState == ScrollState.IDLE || scrollState == ScrollState.VISIBLE) {
                setState(ScrollState.VISIBLE);
            }
        }
    };
    private final ScrollInfo scrollInfo = new ScrollInfo();

    /**
     * Opacity from 0 to 255, written by OpacityUpdater and applied to both paints at draw time.
     */
    private int thumbAlpha = 255;
    private RecyclerView recyclerView;
    /**
     * Zero means no move has been handled yet in the current drag, so the first move is never held
     * back by the touch slop.
     */
    private int lastTouchY;
    private int scrollState = ScrollState.IDLE;
    private int dragState = DragState.UNTOUCHED;
    private int animationState = AnimationState.OFF;

    public FastScroller(RecyclerView recyclerView) {
        final Context context = recyclerView.getContext();

        thumbWidth = ResourceUtils.dpToPx(context, 8);
        thumbHeight = ResourceUtils.dpToPx(context, 48);
        trackWidth = ResourceUtils.dpToPx(context, 8);
        touchWidth = Math.max(trackWidth, thumbWidth);
        // The negative inset makes isThumbTouched grow the touch rectangle by 24dp on every side.
        touchInset = ResourceUtils.dpToPx(context, -24);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();


        activeColor = ResourceUtils.getThemeColor(context, AttrIds.activeColor);
        inactiveColor = ResourceUtils.getThemeColor(context, AttrIds.inactiveColor);
        // The track colour is the inactive colour with its alpha scaled by 57/255, so an opaque
        // colour ends up with alpha 57.
        trackColor = withAlpha(inactiveColor, 57);

        thumbPaint = new Paint();
        thumbPaint.setAntiAlias(true);
        thumbPaint.setDither(false);
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(inactiveColor);

        trackPaint = new Paint();
        trackPaint.setAntiAlias(true);
        trackPaint.setDither(false);
        trackPaint.setStyle(Paint.Style.FILL);
        trackPaint.setColor(trackColor);

        fadeAnimator.addListener(new FadeListener());
        fadeAnimator.addUpdateListener(new OpacityUpdater());

        // Registration comes last, once paints and the animator are ready to be used by draw and
        // touch callbacks.
        setRecyclerView(recyclerView);
    }

    /**
     * Fills the snapshot from the first attached child. All three fields stay -1 when the adapter
     * is empty or nothing is laid out; callers check that an adapter is set before calling.
     */
    private void updateScrollInfo(ScrollInfo scrollInfo) {
        scrollInfo.firstVisiblePosition = RecyclerView.NO_POSITION;
        scrollInfo.firstVisibleOffset = RecyclerView.NO_POSITION;
        scrollInfo.itemExtent = RecyclerView.NO_POSITION;

        if (recyclerView.getAdapter().getItemCount() == 0
                || recyclerView.getChildCount() == 0) {
            return;
        }

        final View firstView = recyclerView.getChildAt(0);
        scrollInfo.firstVisiblePosition = recyclerView.getChildAdapterPosition(firstView);

        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        if (layoutManager instanceof GridLayoutManager) {
            // For grids the adapter position becomes a row index, so position 7 with 3 spans is
            // row 2.
            scrollInfo.firstVisiblePosition = scrollInfo.firstVisiblePosition / ((GridLayoutManager) layoutManager).getSpanCount();
        }

        // The decorated top is negative when the first row is partly scrolled off the top.
        scrollInfo.firstVisibleOffset = layoutManager.getDecoratedTop(firstView);

        final int topMargin = layoutManager.getTopDecorationHeight(firstView);
        final int bottomMargin = layoutManager.getBottomDecorationHeight(firstView);
        // The scroll estimates use this extent as the height of every row.
        scrollInfo.itemExtent = topMargin   // top margin
                + firstView.getHeight()                  // item height
                + bottomMargin;        // bottom margin
    }

    private void fadeOut() {
        // SHOWING has no break, so after cancelling the fade in it continues into the IN branch
        // and starts the fade out. HIDING and OFF match no case and change nothing.
        switch (animationState) {
            case AnimationState.OFF: {
                return;
            }
            case AnimationState.SHOWING: {
                fadeAnimator.cancel();
            }
            case AnimationState.IN: {
                animationState = AnimationState.HIDING;
                fadeAnimator.setFloatValues((float) fadeAnimator.getAnimatedValue(), 0);
                fadeAnimator.setDuration(500);
                fadeAnimator.start();
            }
        }
    }

    private boolean isReverseLayout() {
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) recyclerView.getLayoutManager()).getReverseLayout();
        }
        return false;
    }

    private boolean isRtl() {
        return recyclerView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * The touch area is touchWidth by thumbHeight at the thumb position, widened by touchInset;
     * with 8dp and 48dp it becomes 56dp by 96dp.
     */
    private boolean isThumbTouched(int x, int y) {
        if (thumbPosition.x < 0 || thumbPosition.y < 0) {
            return false;
        }
        thumbBounds.set(thumbPosition.x, thumbPosition.y, thumbPosition.x + touchWidth, thumbPosition.y + thumbHeight);
        thumbBounds.inset(touchInset, touchInset);
        return thumbBounds.contains(x, y);
    }

    private void invalidateView() {
        recyclerView.invalidate();
    }

    private void scheduleHide(int delay) {
        // Removing first keeps at most one hide pending, so each call pushes the hide further
        // back.
        removeHideCallback();
        recyclerView.postDelayed(hideRunnable, delay);
    }

    private void setState(int state) {

        // Entering DRAG cancels any pending hide, so the thumb stays visible while the finger is
        // down.
        if (state == ScrollState.DRAG) {
            if (scrollState != ScrollState.DRAG) {

                invalidateView();
                removeHideCallback();
            }
        }

        // IDLE only redraws. FadeListener sets IDLE after the state turns OFF, and onDrawOver then
        // draws nothing.
        if (state == ScrollState.IDLE) {
            invalidateView();//  remove scroller ;
        } else {
            fadeIn(); //  show the scroller ;
        }

        // Leaving a drag hides after 1.2 s, while plain scrolling re-posts a 1.5 s hide on every
        // scroll event.
        if (scrollState == ScrollState.DRAG && state != ScrollState.DRAG) {

            invalidateView();
            scheduleHide(1200);
        } else if (state == ScrollState.VISIBLE) {
            scheduleHide(1500);
        }
        // Assigned last because the checks above compare against the previous state.
        scrollState = state;

    }

    private void attachListeners() {
        recyclerView.addItemDecoration(this);
        recyclerView.addOnItemTouchListener(this);
        recyclerView.addOnScrollListener(scrollListener);
    }

    private void fadeIn() {
        // HIDING has no break, so after cancelling it continues into the OFF branch and fades in
        // from the current opacity. A running SHOWING fade is left as it is.
        switch (animationState) {
            case AnimationState.IN: {
                return;
            }
            case AnimationState.HIDING: {
                fadeAnimator.cancel();
            }
            case AnimationState.OFF: {
                animationState = AnimationState.SHOWING;
                fadeAnimator.setFloatValues((float) fadeAnimator.getAnimatedValue(), 1);
                fadeAnimator.setDuration(500);
                fadeAnimator.setStartDelay(0);
                fadeAnimator.start();
            }
        }

    }

    /**
     * Scales the colour's own alpha by alpha/255 instead of replacing it, so 57 at thumbAlpha 128
     * gives 57*128/255 = 28. An alpha of 0 returns the colour fully transparent, and 255 or more
     * returns it unchanged.
     */
    private int withAlpha(int color, int alpha) {
        if (alpha == 0) {
            return color & 0x00FFFFFF;
        } else if (alpha < 255) {
            return (color & 0x00FFFFFF) | (((((color >>> 24) & 0xFF) * alpha / 255) << 24) & 0xFF000000);
        } else {
            return color;
        }
    }

    /**
     * This is how far the thumb's top can travel. It can be zero or negative on a view shorter
     * than the thumb plus padding, which onTouchEvent clamps.
     */
    protected int getScrollableHeight() {
        return recyclerView.getHeight() - getTopInset() - getBottomInset() - thumbHeight;
    }

    /**
     * Padding limits the drawing area only when the view clips to it.
     */
    private int getBottomInset() {
        return recyclerView.getClipToPadding() ? recyclerView.getPaddingBottom() : 0;
    }

    private int getTopInset() {
        return recyclerView.getClipToPadding() ? recyclerView.getPaddingTop() : 0;
    }

    private void removeHideCallback() {
        recyclerView.removeCallbacks(hideRunnable);
    }


    private void detachListeners() {
        recyclerView.removeItemDecoration(this);
        recyclerView.removeOnItemTouchListener(this);
        recyclerView.removeOnScrollListener(scrollListener);
        removeHideCallback();
    }

    /**
     * Recomputes thumbPosition, or sets it to (-1, -1) when there are no rows or no laid-out
     * child; with no adapter it is left as it is. Grids count rows, so 10 items in 3 spans give
     * ceil(10/3) = 4.
     */
    public void updateThumbPosition() {

        if (recyclerView.getAdapter() == null) {
            return;
        }
        int itemCount = recyclerView.getAdapter().getItemCount();

        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            int spanCount = ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
            itemCount = (int) Math.ceil(itemCount / (double) spanCount);
        }

        if (itemCount == 0) {
            thumbPosition.set(-1, -1);
            return;
        }

        updateScrollInfo(scrollInfo);
        if (scrollInfo.firstVisiblePosition < 0) {
            thumbPosition.set(-1, -1);
            return;
        }

        computeThumbPosition(scrollInfo, itemCount);
    }

    /**
     * The cast at the end requires a LinearLayoutManager, and GridLayoutManager is one. The
     * fraction is taken of the estimated scroll extent.
     */
    public void scrollToFraction(float relativePosition) {

        if (recyclerView.getAdapter() == null) {
            return;
        }

        int itemCount = recyclerView.getAdapter().getItemCount();
        if (itemCount == 0) {
            return;
        }

        int spanCount = 1;
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
            itemCount = (int) Math.ceil(itemCount / (double) spanCount);
        }


        // Stopping any fling first keeps it from overriding the jump.
        recyclerView.stopScroll();

        updateScrollInfo(scrollInfo);
        final int offset = (int) (getScrollExtent(itemCount * scrollInfo.itemExtent) * relativePosition);

        // With an extent of 100, 3 spans and an offset of 1050, this gives row 10 and adapter
        // position 30, with an item offset of -50 so that row's top sits 50 px above the view top.
        final int itemPosition = spanCount * offset / scrollInfo.itemExtent;
        final int itemOffset = -(offset % scrollInfo.itemExtent);

        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(itemPosition, itemOffset);
    }


    /**
     * Estimated maximum scroll distance, content plus padding minus view height. With 50 rows of
     * 100 px in a 1000 px view and no padding it is 4000.
     */
    protected int getScrollExtent(int extent) {
        int recyclerHeight = recyclerView.getHeight();
        return recyclerView.getPaddingTop() + extent + recyclerView.getPaddingBottom() - recyclerHeight;
    }

    protected void computeThumbPosition(ScrollInfo scrollInfo, int itemCount) {

        final int minScrollExtent = itemCount * scrollInfo.itemExtent;
        final int scrollExtent = getScrollExtent(minScrollExtent);

        final int minThumbPosition = scrollInfo.firstVisiblePosition * scrollInfo.itemExtent;
        final int scrollableHeight = getScrollableHeight();


        // The thumb is hidden unless the content scrolls more than three view heights. In a 1000
        // px view an extent of 3000 hides it and 4000 shows it.
        if (scrollExtent <= recyclerView.getHeight() * 3) {
            thumbPosition.set(-1, -1);
            return;
        }


        int currentScrollOffset;

        if (isReverseLayout()) {
            // In a reverse layout the offset is measured to the bottom edge of the first visible
            // row instead.
            int bottomEdge = Math.min(scrollExtent, minThumbPosition + recyclerView.getPaddingBottom()) + scrollInfo.firstVisibleOffset + scrollInfo.itemExtent;
            currentScrollOffset = bottomEdge - recyclerView.getHeight();
        } else {
            // Pixels scrolled so far, capped at the extent. Row 12 of 100 px with its top at -30
            // and no padding gives 1200 + 30 = 1230.
            currentScrollOffset = Math.min(scrollExtent, minThumbPosition + recyclerView.getPaddingTop()) - scrollInfo.firstVisibleOffset;
        }


        // This local shadows the field, which is written below through this. An offset of 1230
        // with an extent of 4000 and a scrollable height of 856 puts the thumb top 263 px below
        // the top inset.
        final int thumbPosition = (int) ((float) currentScrollOffset / scrollExtent * scrollableHeight);

        int y;

        if (isReverseLayout()) {
            // Reverse layouts flip the thumb so that it travels from the bottom up.
            y = scrollableHeight - thumbPosition + getTopInset();
        } else {
            y = thumbPosition + getTopInset();
        }

        // The touch column sits at the right edge, or at the left edge for RTL.
        int x = isRtl() ? 0 : recyclerView.getWidth() - touchWidth;
        this.thumbPosition.set(x, y);
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {

        // Only a down on the visible thumb starts a drag. Once in DRAG every event is claimed, so
        // RecyclerView routes it to onTouchEvent instead of scrolling with the finger.
        boolean handled = false;
        if (this.scrollState == ScrollState.VISIBLE) {
            final int action = e.getActionMasked();
            final int x = (int) e.getX();
            final int y = (int) e.getY();
            if (action == MotionEvent.ACTION_DOWN && isThumbTouched(x, y)) {

                dragOffset.set(0, y - thumbPosition.y);

                dragState = DragState.DRAGGING;
                setState(ScrollState.DRAG);
                handled = true;
            }
        } else if (this.scrollState == ScrollState.DRAG) {

            handled = true;
        }
        return handled;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {

        if (scrollState == ScrollState.IDLE) {
            return;
        }

        final int action = e.getActionMasked();
        final int x = (int) e.getX();
        final int y = (int) e.getY();


        if (action == MotionEvent.ACTION_DOWN) {
            if (isThumbTouched(x, y)) {
                dragOffset.set(0, y - thumbPosition.y);
                dragState = DragState.DRAGGING;
                lastTouchY = 0;
                setState(ScrollState.DRAG);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (scrollState == ScrollState.DRAG) {
                dragOffset.set(0, 0);
                dragState = DragState.UNTOUCHED;
                lastTouchY = 0;
                setState(ScrollState.VISIBLE);
            }
        } else if (action == MotionEvent.ACTION_MOVE) {

            if (scrollState == ScrollState.DRAG) {
                // Keeps the thumb shown during the drag; it does nothing once the fade in has
                // finished.
                fadeIn();

                // Moves closer than touchSlop to the last handled y are dropped, so the list is
                // not re-scrolled on every pixel.
                if (lastTouchY != 0) {
                    if (Math.abs(lastTouchY - y) < touchSlop) {
                        return;
                    }
                }
                lastTouchY = y;

                // A range of at least 1 avoids dividing by zero on short views. Finger y minus
                // grip and top inset is clamped to [0, range], so a grip of 20, y of 448 and range
                // of 856 give 428, which is 0.5.
                int range = Math.max(getScrollableHeight(), 1);
                final int delta = Math.min(range, Math.max(0, y - dragOffset.y - getTopInset()));
                float percent = (float) delta / range;

                if (isReverseLayout()) {
                    // Reverse layouts invert the fraction to match the flipped thumb.
                    percent = (1.0f - percent);
                }
                scrollToFraction(percent);
            }
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) {

    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView rv, RecyclerView.State state) {

        // Nothing is drawn once the scroller has fully faded out. The position is recomputed on
        // each frame because scrolling moves it.
        if (animationState == AnimationState.OFF) {
            return;
        }

        updateThumbPosition();


        if (thumbPosition.x < 0 || thumbPosition.y < 0) {
            return;
        }

        trackPaint.setColor(withAlpha(trackColor, thumbAlpha));
        // Track and thumb are centred within the touch column; with both widths at 8dp the offsets
        // are 0.
        int trackLeft = (touchWidth - trackWidth) >> 1;
        canvas.drawRect(thumbPosition.x + trackLeft, // left
                getTopInset(),
                thumbPosition.x + trackLeft + trackWidth, // right
                recyclerView.getHeight() - getBottomInset(),
                trackPaint);

        // The thumb takes the active colour only while dragging, and both paints are faded by
        // thumbAlpha.
        thumbPaint.setColor(withAlpha(scrollState == ScrollState.DRAG ? activeColor : inactiveColor, thumbAlpha));
        int thumbLeft = (touchWidth - thumbWidth) >> 1;
        // A radius of half the width gives the thumb rounded ends.
        float radius = thumbWidth * 0.5f;


        canvas.drawRoundRect(thumbPosition.x + thumbLeft, // left
                thumbPosition.y,
                thumbPosition.x + thumbLeft + thumbWidth, // right
                thumbPosition.y + thumbHeight,
                radius,
                radius,
                thumbPaint);
    }

    /**
     * Passing the same instance returns early, so listeners are never added twice. The old view is
     * detached first, and passing null only detaches.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        if (this.recyclerView == recyclerView) {
            return;
        }

        if (this.recyclerView != null) {
            detachListeners();
        }
        this.recyclerView = recyclerView;
        if (this.recyclerView != null) {
            attachListeners();
        }
    }

    interface ScrollState {
        int IDLE = 0;
        int VISIBLE = 1;
        int DRAG = 2;
    }

    /**
     * OFF is invisible, SHOWING is fading in, IN is fully shown and HIDING is fading out; the
     * values only need to be distinct.
     */
    interface AnimationState {
        int OFF = 0;
        int IN = 2;
        int SHOWING = 1;
        int HIDING = 3;
    }

    interface DragState {
        int UNTOUCHED = 0;
        int DRAGGING = 2;
    }

    private class OpacityUpdater implements ValueAnimator.AnimatorUpdateListener {
        OpacityUpdater() {
        }

        @Override
        public void onAnimationUpdate(@NonNull ValueAnimator valueAnimator) {
            // The animated value from 0 to 1 becomes an alpha from 0 to 255, truncated, so 0.5
            // gives 127.
            thumbAlpha = (int) ((float) valueAnimator.getAnimatedValue() * 255);
            invalidateView();
        }
    }

    private class FadeListener extends AnimatorListenerAdapter {
        /**
         * ValueAnimator.cancel() reports onAnimationCancel and then onAnimationEnd. This flag
         * makes that end do nothing, so a fade cancelled to start the other direction does not
         * overwrite animationState.
         */
        private boolean cancelled = false;

        FadeListener() {
        }

        @Override
        public void onAnimationCancel(@NonNull Animator animation) {
            cancelled = true;
        }

        @Override
        public void onAnimationEnd(@NonNull Animator animation) {
            if (cancelled) {
                cancelled = false;
                return;
            }

            // A fade that ends at 0 completes the hide and returns the scroller to IDLE; any other
            // end value means the fade in has finished.
            if ((float) fadeAnimator.getAnimatedValue() == 0) {
                animationState = AnimationState.OFF;
                setState(ScrollState.IDLE);
            } else {
                animationState = AnimationState.IN;
                invalidateView();
            }
        }
    }

    /**
     * Snapshot filled by updateScrollInfo, where -1 in every field means nothing is laid out. For
     * grids firstVisiblePosition is a row index.
     */
    public static class ScrollInfo {
        int firstVisiblePosition;
        int firstVisibleOffset;
        int itemExtent;
    }
}
