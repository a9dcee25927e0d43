/*
 * Holds one content view inside a rounded, padded ScrollView, pinned to the bottom of a full-size
 * FrameLayout. That frame is added to the layout's middle layout on the first show and afterwards
 * only switched between VISIBLE and GONE. setShown is the single path for visibility: it ignores a
 * request for the current state, then tells the single panel listener and then every added
 * visibility listener. The frame's own touch handling decides whether taps beside the content hide
 * the panel.
 */
package app.activity;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.util.ArrayList;

import lib.widget.ViewUtils;
import util.ResourceUtils;

/**
 * A panel that floats over the bottom of the photo of the editor (TabbedContentLayout), holding
 * one view at a time, such as an object's property panel. It can be hidden and shown again
 * without losing its view; dismiss drops the view. Back hides it first (the layout's back
 * callback).
 */
public class FloatingPanel {

    public interface PanelListener {
        void onVisibilityChanged(boolean visible);
    }

    private final Context context;
    private final TabbedContentLayout layout;
    private final FrameLayout frame;
    private final ScrollView scrollView;
    /**
     * Raw list of PanelListener objects. setShown iterates over a copy, so a listener may add
     * listeners during a callback without breaking the loop.
     */
    private final ArrayList listeners = new ArrayList();
    private PanelListener panelListener;
    /**
     * Tracks the last requested state. The frame is attached to the layout only once this first
     * becomes true.
     */
    private boolean shown = false;
    private boolean outsideTouchable = false;

    public FloatingPanel(Context context, TabbedContentLayout layout) {
        this.context = context;
        this.layout = layout;

        // The frame fills the middle layout, so every touch that the scroll view does not take
        // arrives here.
        frame = new FrameLayout(context) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // A touch outside the panel's view closes the panel when outside touches are
                // allowed; otherwise the panel keeps the touch from reaching the photo.
                if (outsideTouchable && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    hide();
                }
                // Returns true, consuming the gesture, while outside touches are not allowed.
                // Returns false once they are, after the hide on ACTION_DOWN.
                return !outsideTouchable;
            }
        };
        frame.setVisibility(View.GONE);

        scrollView = new ScrollView(context);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(ResourceUtils.getAttrColor(context, android.R.attr.colorBackground));
        bg.setCornerRadius(ResourceUtils.dpToPx(context, 8));
        scrollView.setBackground(bg);
        int pad = ResourceUtils.dpToPx(context, 8);
        scrollView.setPadding(pad, pad, pad, pad);
        // A clickable view consumes its touches, so taps on the panel's content never reach the
        // frame's onTouchEvent and cannot hide the panel.
        scrollView.setClickable(true);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Bottom gravity with a wrap_content height keeps the panel at the bottom edge. It grows
        // upward and scrolls once it is taller than the frame.
        lp.gravity = Gravity.BOTTOM;
        lp.setMargins(pad, pad, pad, pad);
        frame.addView(scrollView, lp);
    }

    public void setPanelListener(PanelListener listener) {
        panelListener = listener;
    }

    public void addVisibilityListener(PanelListener listener) {
        listeners.add(listener);
    }

    /**
     * Puts the view in the panel, replacing the one it held.
     */
    public void setView(View view) {
        scrollView.removeAllViews();
        if (view != null) {
            // A view can have only one parent, and addView throws if it already has one. Detaching
            // first lets a view be moved here from elsewhere.
            ViewUtils.removeFromParent(view);
            scrollView.addView(view);
        }
    }

    /**
     * Whether a touch outside the panel closes it (and reaches nothing else).
     */
    public void setOutsideTouchable(boolean touchable) {
        outsideTouchable = touchable;
    }

    public boolean isShowing() {
        return shown;
    }

    public void show() {
        setShown(true);
    }

    public void hide() {
        setShown(false);
    }

    /**
     * Hides the panel and drops its view.
     */
    public void dismiss() {
        setShown(false);
        // Unlike hide, the content is removed too, so a later show displays an empty panel until
        // setView is called again.
        scrollView.removeAllViews();
    }

    public void setShown(boolean show) {
        // Because of this early return, listeners hear only real changes; calling show twice
        // notifies nobody the second time.
        if (show == shown) {
            return;
        }
        shown = show;
        if (show) {
            // Attached only once. Later hides leave the frame in the middle layout, just GONE.
            if (frame.getParent() == null) {
                layout.getMiddleLayout().addView(frame, new CoordinatorLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            // Raises the frame above any views added to the middle layout after it was attached.
            frame.bringToFront();
            frame.setVisibility(View.VISIBLE);
        } else {
            frame.setVisibility(View.GONE);
        }
        if (panelListener != null) {
            panelListener.onVisibilityChanged(show);
        }
        // Iterating over a copy keeps the loop valid if a callback adds a listener.
        for (Object o : new ArrayList(listeners)) {
            ((PanelListener) o).onVisibilityChanged(show);
        }
    }

    public Context getContext() {
        return context;
    }
}
