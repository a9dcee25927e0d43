/*
 * Shows a short text message in a CoordinatorLayout, fading it in and out, and hides it after the
 * given duration through a delayed WeakHandler message. obtain reuses the layout's existing
 * instance or adds a new one, centred. show can pin the message to a side of an anchor view.
 * AnchorListener holds both views weakly and re-runs updatePosition on each global layout of the
 * anchor. updatePosition turns the anchor's window position into top-left gravity and margins.
 * Without an anchor the view stays centred.
 */
package lib.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.storage.WeakHandler;
import util.ResourceUtils;

import java.lang.ref.WeakReference;

public class SnackbarView extends LinearLayout implements WeakHandler.MessageListener {

    /**
     * Delivers the delayed auto-hide message, what 0, back to onMessage.
     */
    private final WeakHandler handler = new WeakHandler(this);
    private final TextView messageView;
    /**
     * Current anchor tracker, or null when the view is centred. It is released before being
     * replaced and on hide.
     */
    private AnchorListener anchor;

    public SnackbarView(Context context) {
        this(context, null);
    }

    public SnackbarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SnackbarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(LinearLayout.HORIZONTAL);
        setBackgroundResource(res.DrawableIds.snackbar_background);

        messageView = ViewUtils.createStartAlignedTextView(context);
        messageView.setTextColor(ResourceUtils.getColor(context, res.ColorRes.snackbar_text));
        messageView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        ViewUtils.setTextSizePx(messageView, ResourceUtils.spToPx(context, 14));
        messageView.setLineSpacing(0, 1.2f);

        LayoutParams p = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        p.leftMargin = p.rightMargin = ResourceUtils.dpToPx(context, 24);
        p.topMargin = p.bottomMargin = ResourceUtils.dpToPx(context, 15);
        addView(messageView, p);

        // Starts gone and fully transparent. The show animation makes it visible when the fade-in
        // begins.
        setVisibility(View.GONE);
        setAlpha(0f);
    }

    /**
     * Entry point that AnchorListener uses to reposition the snackbar.
     */
    static void updateLayout(SnackbarView snackbarView, boolean forced) {
        snackbarView.updatePosition(forced);
    }

    /**
     * Scans from the last child down, so the topmost existing snackbar is reused. A new one is
     * created and added, centred, only when none exists.
     */
    public static SnackbarView obtain(CoordinatorLayout parent) {
        for (int count = parent.getChildCount(), i = count - 1; i >= 0; --i) {
            final View child = parent.getChildAt(i);
            if (child instanceof SnackbarView) {
                if (i < count - 1) {
                    // If we're not the last child then make sure we're the last or we're obscured
                    // if added later
                    parent.bringChildToFront(child);
                }

                return (SnackbarView) child;
            }
        }

        final Context context = parent.getContext();
        SnackbarView snackbar = new SnackbarView(context);
        CoordinatorLayout.LayoutParams p = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.CENTER;
        parent.addView(snackbar, p);
        return snackbar;
    }

    private void updatePosition(boolean forced) {
        View anchorView = null;
        // These stay zero when there is no anchor, and the else branch further down then centres
        // the view.
        int targetSide = 0, listenerAlign = 0;
        if (anchor != null) {
            if ((anchorView = anchor.getAnchor()) == null) {
                // Anchor has been gone
                return;
            }

            targetSide = anchor.getAnchorSide();
            listenerAlign = anchor.getAnchorAlign();
        }

        CoordinatorLayout parent;
        final ViewParent vp = getParent();
        // Positioning works only through CoordinatorLayout params. Under any other parent this
        // returns with nothing changed.
        if (vp instanceof CoordinatorLayout) {
            parent = (CoordinatorLayout) vp;
        } else {
            return;
        }

        final ViewGroup.LayoutParams lp = getLayoutParams();
        if (!(lp instanceof CoordinatorLayout.LayoutParams)) {
            return;
        }

        final CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) lp;
        // The old values let the method skip requestLayout when nothing moved.
        final int oldGravity = p.gravity;
        final int oldXMargin = p.leftMargin;
        final int oldYMargin = p.topMargin;

        if (anchorView != null) {
            final int[] p_xy = new int[]{ 0, 0 };
            parent.getLocationInWindow(p_xy);
            int px = p_xy[0];
            int py = p_xy[1];

            final int[] av_xy = new int[]{ 0, 0 };
            anchorView.getLocationInWindow(av_xy);
            // Both locations are window coordinates, so subtracting the parent's location gives
            // the anchor's offset inside the parent.
            int avx = av_xy[0] - px;
            int avy = av_xy[1] - py;
            int av_w = anchorView.getWidth(), av_h = anchorView.getHeight();

            // Measure
            measure(
                    MeasureSpec.makeMeasureSpec(parent.getWidth(), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(parent.getHeight(), MeasureSpec.AT_MOST));
            // Measured with the parent's size as an upper bound, so the offsets below use the real
            // size before layout runs.
            final int mw = getMeasuredWidth();
            final int mh = getMeasuredHeight();

            // targetSide picks a point on the anchor, and listenerAlign picks which part of the
            // snackbar sits on that point.
            final int listenerAlignHorizontal = listenerAlign & Gravity.HORIZONTAL_GRAVITY_MASK;
            final int listenerAlignVertical = listenerAlign & Gravity.VERTICAL_GRAVITY_MASK;
            final int gravityHorizontal = targetSide & Gravity.HORIZONTAL_GRAVITY_MASK;
            final int gravityVertical = targetSide & Gravity.VERTICAL_GRAVITY_MASK;

            int dx = 0, dy = 0;

            // Offset by the side of the anchor
            switch (gravityHorizontal) {
                // Any horizontal value other than centre or right, including none, uses the
                // anchor's left edge.
                default:
                case Gravity.LEFT:
                    dx = avx;
                    break;
                case Gravity.CENTER_HORIZONTAL:
                    dx = avx + av_w / 2;
                    break;
                case Gravity.RIGHT:
                    dx = avx + av_w;
                    break;
            }
            switch (gravityVertical) {
                default:
                case Gravity.TOP:
                    dy = avy;
                    break;
                case Gravity.CENTER_VERTICAL:
                    dy = avy + av_h / 2;
                    break;
                case Gravity.BOTTOM:
                    dy = avy + av_h;
                    break;
            }

            // Offset by the alignment
            switch (listenerAlignHorizontal) {
                // With centre, the snackbar's middle sits on the point. With right, dx is left
                // alone, so its left edge starts there.
                case Gravity.CENTER_HORIZONTAL:
                    dx -= mw / 2;
                    break;
                case Gravity.RIGHT:
                    break;
                // Any other value shifts the snackbar by its full width so its right edge meets
                // the point. For example, an anchor at x 100, width 40 and side RIGHT gives 140,
                // and a 200px wide snackbar then gets dx -60.
                default:
                    dx -= mw;
                    break;
            }
            // Same rule vertically: BOTTOM puts the snackbar below the point, and TOP or none puts
            // it above. For example, an anchor top of 300 with side TOP and mh 48 gives dy 252.
            switch (listenerAlignVertical) {
                case Gravity.CENTER_VERTICAL:
                    dy -= mh / 2;
                    break;
                case Gravity.BOTTOM:
                    break;
                default:
                    dy -= mh;
                    break;
            }

            // Apply the offset to the layout params
            p.gravity = Gravity.TOP | Gravity.LEFT;
            // The margins act as absolute x and y only because the gravity is top-left.
            p.leftMargin = dx;
            p.topMargin = dy;
        } else {
            // No anchor, so the view goes back to centred with the margins cleared.
            p.gravity = Gravity.CENTER;
            p.leftMargin = 0;
            p.topMargin = 0;
        }

        // show passes forced, so every new message gets a layout pass. Anchor callbacks pass
        // false, so an unchanged position does not request another layout on every global layout.
        if (forced || p.gravity != oldGravity
                || p.leftMargin != oldXMargin
                || p.topMargin != oldYMargin) {
            requestLayout();
        }
    }

    @Override
    public void onMessage(WeakHandler handlerObj, Message msg) {
        // Ignores messages from any other handler.
        if (handlerObj == handler) {
            switch (msg.what) {
                case 0:
                    this.hide();
                    break;
            }
        }
    }

    /**
     * Visibility changes at the start of fade-in and at the end of fade-out.
     */
    private final AnimatorListenerAdapter showListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationStart(Animator animation) {
            setVisibility(View.VISIBLE);
        }
    };

    private final AnimatorListenerAdapter hideListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            setVisibility(View.GONE);
        }
    };

    /**
     * Drops anchor tracking and any pending auto-hide, then fades out over 500ms.
     */
    public void hide() {
        if (anchor != null) {
            anchor.release();
            anchor = null;
        }
        handler.removeMessages(0);
        this.animate().alpha(0f).setDuration(500).setListener(hideListener);
    }

    public void show(CharSequence text, int duration,
                     View anchor, int targetSide, int listenerAlign) {
        // Releases any earlier anchor first, so only one tracker ever watches an anchor.
        if (this.anchor != null) {
            this.anchor.release();
        }

        // An anchor is used only when both side and alignment are non-zero. Otherwise the message
        // is centred.
        if (anchor == null || targetSide == 0 || listenerAlign == 0) {
            this.anchor = null;
        } else {
            this.anchor = AnchorListener.attach(this, anchor, targetSide, listenerAlign);
        }

        messageView.setText(text);
        // The text is set before positioning, so measuring uses the new message's size.
        updatePosition(true);

        // Cancels any older auto-hide, so the new duration counts from now.
        handler.removeMessages(0);
        this.animate().alpha(1f).setDuration(500).setListener(showListener);
        handler.sendEmptyMessageDelayed(0, duration);
    }

    public void setTextColor(int color) {
        messageView.setTextColor(color);
    }

    /**
     * Holds both views through weak references. Once the snackbar has been collected, the next
     * callback unregisters everything.
     */
    private static class AnchorListener
            implements View.OnAttachStateChangeListener, ViewTreeObserver.OnGlobalLayoutListener {

        private final int anchorSide, anchorAlign;
        private final WeakReference snackbarRef, anchorRef;

        private AnchorListener(
                SnackbarView snackbar, View anchor,
                int anchorSide, int anchorAlign) {
            snackbarRef = new WeakReference(snackbar);

            anchorRef = new WeakReference(anchor);

            this.anchorSide = anchorSide;
            this.anchorAlign = anchorAlign;
        }

        public static AnchorListener attach(
                SnackbarView snackbar, View anchor,
                int side, int align) {
            AnchorListener l = new AnchorListener(snackbar, anchor, side, align);

            // The global layout listener is added now only if the anchor is already attached.
            // Otherwise onViewAttachedToWindow adds it.
            if (anchor.isAttachedToWindow()) {
                anchor.getViewTreeObserver().addOnGlobalLayoutListener(l);
            }
            anchor.addOnAttachStateChangeListener(l);

            return l;
        }

        /**
         * Returns true, after unregistering, when the snackbar has been collected.
         */
        private boolean releaseIfGone() {
            if (snackbarRef.get() == null) {
                // Clean up staff
                release();
                return true;
            }

            return false;
        }

        public int getAnchorSide() {
            return anchorSide;
        }

        public View getAnchor() {
            return (View) anchorRef.get();
        }

        public int getAnchorAlign() {
            return anchorAlign;
        }

        /**
         * Removes both listeners from the anchor if it still exists, then clears both references
         * so getAnchor returns null and updatePosition stops.
         */
        public void release() {
            View anchor = (View) anchorRef.get();
            if (anchor != null) {
                anchor.removeOnAttachStateChangeListener(this);
                anchor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            anchorRef.clear();
            snackbarRef.clear();
        }

        @Override
        public void onGlobalLayout() {
            if (releaseIfGone()) {
                return;
            }

            // Not forced, so a relayout is requested only when the computed position changes.
            SnackbarView.updateLayout((SnackbarView) snackbarRef.get(), false);
        }

        @Override
        public void onViewAttachedToWindow(View v) {
            if (releaseIfGone()) {
                return;
            }

            v.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            if (releaseIfGone()) {
                return;
            }

            // Stops layout callbacks while detached. The attach-state listener stays registered,
            // so reattaching adds them back.
            v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }
}
