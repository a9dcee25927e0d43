/*
 * Builds a one-row bar with a back button, a single-line title and a commit button, and places it
 * in the activity's snackbar host container while the mode is active. start finds that container
 * through BaseActivity, and the container then calls createView and the appearance setters. A
 * non-null actionModeView is what marks the mode active. The commit button runs callback.commit
 * and then finish, while the back button runs only finish. Exceptions from either callback are
 * logged and not rethrown.
 */
package lib.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StyleRes;

import app.activity2.BaseActivity;
import log.Log2;
import util.ResourceUtils;

public class ActionModeController {

    /**
     * Client hooks: commit for the end button, finish when the mode ends, and the end button's
     * icon, read each time createView builds the bar.
     */
    public interface ActionModeCallback {

        void commit();

        void finish();

        @DrawableRes
        int getIconRes();
    }

    private final Context context;
    private final ActionModeCallback callback;
    /**
     * Title view from the latest createView. The container clears it when it switches controllers,
     * and while it is null setTitle and setTitleAppearance do nothing.
     */
    private TextView titleView;
    /**
     * Container currently showing this controller. start sets it and finish clears it, and
     * isActive reads only this field.
     */
    private ActionModeContainer actionModeView;

    public ActionModeController(Context context, ActionModeCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Runs only while active, so a second call, or a call before start, skips the callback. The
     * container is detached first, so callback.finish already sees isActive() as false.
     */
    protected final void finish() {
        if (actionModeView != null) {
            actionModeView.setActionMode(null);
            actionModeView = null;

            try {
                callback.finish();
            } catch (Exception e) {
                Log2.logError(e);
            }
        }
    }

    public final Context getContext() {
        return context;
    }

    public final boolean isActive() {
        return actionModeView != null;
    }

    /**
     * Called from ActionModeContainer.setActionMode. Each call builds a fresh row and replaces the
     * stored title view with the new one.
     */
    public View createView(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams iconParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Both buttons are at least 56dp wide, and the title gets a 4dp margin on each side.
        int minWd = ResourceUtils.dpToPx(getContext(), 56);
        int titleInset = ResourceUtils.dpToPx(getContext(), 4);

        // Back button
        ImageButton beginButton = ViewUtils.createSpinner(context);
        beginButton.setImageDrawable(ResourceUtils.wrapDrawable(ResourceUtils.getTintedDrawable(
                context, res.DrawableIds.ic_back,
                ResourceUtils.getAttrColorStateList(context, res.AttrIds.action_icon_tint))));
        beginButton.setBackgroundResource(res.DrawableIds.action_button_background);
        beginButton.setMinimumWidth(minWd);
        beginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        layout.addView(beginButton, iconParams);

        // Zero width with weight 1 gives the title all the space left between the two buttons.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        titleParams.setMarginStart(titleInset);
        titleParams.setMarginEnd(titleInset);

        TextView titleView = ViewUtils.createTextViewWithGravity(context, Gravity.CENTER_VERTICAL);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        layout.addView(titleView, titleParams);

        // Commit button
        ImageButton endButton = ViewUtils.createSpinner(context);
        endButton.setImageDrawable(ResourceUtils.getIconDrawable(
                context, callback.getIconRes()));
        endButton.setBackgroundResource(res.DrawableIds.action_button_background);
        endButton.setMinimumWidth(minWd);
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores clicks that arrive after the mode has ended. finish still runs if commit
                // throws, because the exception is caught first.
                if (isActive()) {
                    try {
                        callback.commit();
                    } catch (Exception e) {
                        Log2.logError(e);
                    }
                    finish();
                }
            }
        });
        layout.addView(endButton, iconParams);

        this.titleView = titleView;

        return layout;
    }

    public void clearTitleView() {
        this.titleView = null;
    }

    /**
     * Calls start or finish only when the state actually changes, so repeated calls with the same
     * value do nothing.
     */
    public final void setActive(boolean active) {
        if (active) {
            if (!isActive()) {
                start();
            }
        } else if (isActive()) {
            finish();
        }
    }

    public void setSubtitleAppearance(@StyleRes int resId) {
    }

    public void setTitle(CharSequence title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setTitleAppearance(@StyleRes int resId) {
        if (titleView != null) {
            ViewUtils.setTextAppearanceSafe(titleView, resId);
        }
    }

    protected final void start() {
        // Detaches from any earlier container without calling callback.finish.
        if (actionModeView != null) {
            actionModeView.setActionMode(null);
            actionModeView = null;
        }

        BaseActivity activity = BaseActivity.findActivity(context);
        if (activity != null) {
            // The host is stored before the null check. If there is no activity or no host,
            // actionModeView stays null and the controller remains inactive.
            ActionModeContainer container = actionModeView = activity.getSnackbarHost();

            if (container != null) {
                container.setActionMode(this);
            }
        }
    }
}
