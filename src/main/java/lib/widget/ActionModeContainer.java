/*
 * Hosts at most one ActionModeController's view, stretched to fill the frame, and keeps the frame
 * visible only while a controller is set. The title and subtitle text appearances are stored here.
 * Each newly set controller gets them after its view is built, and later changes go straight to
 * the current controller.
 */
package lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.StyleRes;

import util.ResourceUtils;

public class ActionModeContainer extends FrameLayout {

    /**
     * Current controller, or null while the container is hidden. Only setActionMode changes it.
     */
    private ActionModeController actionMode;
    private int subtitleTextAppearance = res.DimenIds2.action_mode_subtitle;
    private int titleTextAppearance = res.DimenIds2.action_mode_title;

    public ActionModeContainer(Context context) {
        this(context, null);
    }

    public ActionModeContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActionModeContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setBackgroundColor(
                ResourceUtils.getAttrColor(context, android.R.attr.colorBackground));

        // Starts hidden. setActionMode makes it visible once a controller is attached.
        setVisibility(View.GONE);
    }

    // Consumes all touches so they do not reach the views underneath
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public void setActionMode(ActionModeController mode) {
        // The outgoing controller drops its title view reference, so its later setTitle calls no
        // longer touch the view that removeAllViews detaches below.
        if (actionMode != null) {
            actionMode.clearTitleView();
        }

        actionMode = mode;

        removeAllViews();
        if (actionMode != null) {
            Context context = getContext();
            addView(actionMode.createView(context),
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));

            // Applied after createView because the controller can only style its title view once
            // createView has stored it.
            actionMode.setTitleAppearance(titleTextAppearance);
            actionMode.setSubtitleAppearance(subtitleTextAppearance);

            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }

    /**
     * Stored so that a controller set later also receives it, and pushed to the current controller
     * at once.
     */
    public void setSubtitleTextAppearance(@StyleRes int resId) {
        subtitleTextAppearance = resId;

        if (actionMode != null) {
            actionMode.setSubtitleAppearance(resId);
        }
    }

    public void setTitleTextAppearance(@StyleRes int resId) {
        titleTextAppearance = resId;

        if (actionMode != null) {
            actionMode.setTitleAppearance(resId);
        }
    }
}
