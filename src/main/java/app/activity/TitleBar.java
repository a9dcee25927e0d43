/*
 * Builds a horizontal title bar with a weighted container, which holds a middle-ellipsized title
 * and an optional extra label, and a right-side action that appears either as a text button or as
 * an icon button. addExtraViews is called between adding the container and creating the buttons.
 * Both buttons share one click listener that runs the current rightAction, so setRightButton swaps
 * the action without rebinding. updateRightButtonVisibility shows the text button only when text
 * mode is on and the screen is wider than 480 dp, shows the icon button otherwise, and shows
 * neither while no action is set. refreshLayout reapplies sizing and text styles, and subclasses
 * can override both steps.
 */
package app.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import lib.widget.ViewUtils;
import app.media.DeviceInfo;
import res.ColorIds;
import res.DimenIds2;
import res.DrawableIds;
import util.ResourceUtils;

public abstract class TitleBar extends LinearLayout {

    /**
     * Context built from the title_bar_theme attribute; every child view and icon is created with
     * it rather than with the bar's own context.
     */
    private final Context themedContext;
    private final TextView titleView;
    private final LinearLayout titleContainer;
    private final Button rightButton;
    private final ImageButton rightIconButton;
    /**
     * Layout params of titleExtraView, kept so setTitleText can change its side margins.
     */
    private final LinearLayout.LayoutParams titleParams;
    private final TextView titleExtraView;
    private String contentDescription;
    private Runnable rightAction;
    private boolean rightTextEnabled = false;

    public TitleBar(Context context) {
        super(context);
        themedContext = ResourceUtils.createThemedContext(context, ResourceUtils.resolveThemeResId(
                context, ColorIds.title_bar_theme));
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Match parent with weight 1, shared by the container and the title so they take whatever
        // width the buttons leave.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1, 1.0F);

        titleContainer = new LinearLayout(themedContext);
        titleContainer.setOrientation(HORIZONTAL);
        addView(titleContainer, params);

        titleView = ViewUtils.createTextViewWithGravity(themedContext, Gravity.CENTER_VERTICAL);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        titleContainer.addView(titleView, params);

        titleExtraView = ViewUtils.createTextViewWithGravity(themedContext, Gravity.CENTER);
        titleExtraView.setSingleLine(true);
        titleExtraView.setEllipsize(TextUtils.TruncateAt.END);
        titleExtraView.setVisibility(GONE);
        titleParams = new LinearLayout.LayoutParams(-2, -1);
        titleContainer.addView(titleExtraView, titleParams);

        // Runs inside this constructor, so an override executes before the subclass's own field
        // initializers and before the right buttons exist.
        addExtraViews(themedContext);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-2, -1);

        // A null rightAction makes a click do nothing.
        View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View view) {
                if(rightAction != null)
                    rightAction.run();
            }
        };

        rightButton = ViewUtils.createAppCompatWidget(themedContext);
        rightButton.setOnClickListener(clickListener);
        rightButton.setBackgroundResource(DrawableIds.title_button_background);
        addView(rightButton, buttonParams);
        rightButton.setVisibility(GONE);

        rightIconButton = ViewUtils.createSpinner(themedContext);
        rightIconButton.setOnClickListener(clickListener);
        rightIconButton.setBackgroundResource(DrawableIds.title_button_background);
        addView(rightIconButton, buttonParams);
        rightIconButton.setVisibility(GONE);

        applySizing();
        refreshTextStyles();
    }

    protected boolean isWideScreen() {
        // 360 dp is the boundary for the 56 dp instead of 48 dp minimum button width in
        // getMinButtonWidth.
        return DeviceInfo.getScreenWidthDp(themedContext) >= 360;
    }

    public boolean isRightButtonEnabled() {
        return rightButton.isEnabled();
    }

    protected abstract void addExtraViews(Context context);

    /**
     * Reapplies sizing, which also re-runs the 480 dp test that picks the right button, and then
     * the text styles.
     */
    public final void refreshLayout() {
        applySizing();
        refreshTextStyles();
    }

    protected void applySizing() {
        int minButtonWidth = getMinButtonWidth();
        rightButton.setMinimumWidth(minButtonWidth);
        rightIconButton.setMinimumWidth(minButtonWidth);
        ViewUtils.setTextSizePx(rightButton, getButtonTextSize());
        updateRightButtonVisibility();
    }

    protected void refreshTextStyles() {
        applyTextStyles();
    }

    protected int getButtonTextSize() {
        return ResourceUtils.dpToPx(getContext(), 12);
    }

    protected int getMinButtonWidth() {
        return ResourceUtils.dpToPx(getContext(), isWideScreen() ? 56 : 48);
    }

    protected Context getThemedContext() {
        return themedContext;
    }

    public void setRightButton(int iconRes, String text, Runnable action) {
        contentDescription = text;
        rightAction = action;
        // Locale.US keeps upper-casing independent of the device locale; null text gives an empty
        // label.
        rightButton.setText(text != null ? text.toUpperCase(Locale.US) : "");
        rightButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
                ResourceUtils.getIconDrawable(themedContext, iconRes),
                null, null, null);
        rightButton.setEnabled(true);
        rightIconButton.setImageDrawable(ResourceUtils.getIconDrawable(themedContext, iconRes));
        rightIconButton.setEnabled(true);
        // Both buttons are re-enabled, and the visible one is picked again now that rightAction
        // may have changed.
        updateRightButtonVisibility();
    }

    protected void setTextSizes(int titleSizeDp, int extraSizeDp) {
        ViewUtils.setTextSizePx(titleView, ResourceUtils.dpToPx(getContext(), titleSizeDp));
        ViewUtils.setTextSizePx(titleExtraView, ResourceUtils.dpToPx(getContext(), extraSizeDp));
    }

    public void setRightButtonEnabled(boolean enabled) {
        rightButton.setEnabled(enabled);
        rightIconButton.setEnabled(enabled);
    }

    public void setRightButtonTextEnabled(boolean enabled) {
        // Only an actual change triggers a visibility update.
        if(rightTextEnabled != enabled) {
            rightTextEnabled = enabled;
            updateRightButtonVisibility();
        }
    }

    public void setTitleExtraText(String text) {
        // Null or empty text hides the extra label with GONE, so it takes no space.
        if(text != null && !text.isEmpty()) {
            titleExtraView.setText(text);
            titleExtraView.setVisibility(VISIBLE);
        } else {
            titleExtraView.setText("");
            titleExtraView.setVisibility(GONE);
        }
    }

    public void setTitleText(String text) {
        if(text != null && !text.isEmpty()) {
            titleView.setText(text);
            // The 4 dp margins separate the extra label from a non-empty title and drop to 0 when
            // there is no title; setLayoutParams is called again so the changed margins take
            // effect.
            int margin = ResourceUtils.dpToPx(getContext(), 4);
            titleParams.leftMargin = margin;
            titleParams.rightMargin = margin;
            titleExtraView.setLayoutParams(titleParams);
        } else {
            titleView.setText("");
            titleParams.leftMargin = 0;
            titleParams.rightMargin = 0;
            titleExtraView.setLayoutParams(titleParams);
        }
    }

    public void setTitleTextVisible(boolean visible) {
        titleContainer.setVisibility(visible ? VISIBLE : GONE);
    }

    private void updateRightButtonVisibility() {
        // The screen width is read when this runs, so the choice is refreshed only through
        // setRightButton, setRightButtonTextEnabled or applySizing. The icon button shows no
        // label, so it gets the text as its content description and tooltip.
        if(rightTextEnabled && DeviceInfo.getScreenWidthDp(themedContext) > 480) {
            rightButton.setVisibility(rightAction == null ? GONE : VISIBLE);
            rightIconButton.setVisibility(GONE);
        } else {
            rightButton.setVisibility(GONE);
            if(rightAction != null) {
                rightIconButton.setVisibility(VISIBLE);
                rightIconButton.setContentDescription(contentDescription);
                ViewUtils.setTooltipText(rightIconButton, contentDescription);
            } else {
                rightIconButton.setVisibility(GONE);
            }
        }
    }

    private void applyTextStyles() {
        ViewUtils.setTextAppearanceSafe(titleView, DimenIds2.title_text);
        ViewUtils.setTextAppearanceSafe(titleExtraView, DimenIds2.title_extra_text);
    }
}
