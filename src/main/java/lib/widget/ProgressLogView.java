/*
 * Shows a scrolling text log above a row with a circular busy indicator and a linear progress bar.
 * Appended text posts message 0 to a WeakHandler, which scrolls to the end while autoScroll is on.
 * A touch going down in the log turns autoScroll off; showErrorState turns it back on, hides the
 * busy indicator and may add a help button. The help button appears only when both an error id and
 * a help listener are set beforehand.
 */
package lib.widget;

import android.content.Context;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.storage.WeakHandler;
import util.ResourceUtils;
import progress.CircularProgressIndicator;
import progress.LinearProgressIndicator;
import res.DrawableIds;

public class ProgressLogView extends LinearLayout implements WeakHandler.MessageListener {
    public interface HelpClickListener {
        void onHelpClick(String helpId);
    }

    private final CircularProgressIndicator indicator;
    private final TextView logText;
    private final LinearProgressIndicator progressBar;
    private final WeakHandler messageHandler = new WeakHandler(this);
    private final LinearLayout progressContainer;
    private final ScrollView scrollView;
    private String errorId = null;
    private HelpClickListener errorListener = null;
    /**
     * Whether new text keeps the log scrolled to its end.
     */
    private boolean autoScroll = true;

    public ProgressLogView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        scrollView = new ScrollView(context) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                // Reading the touch here, before children see it, lets any finger press in the log
                // stop the automatic scrolling.
                if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    autoScroll = false;
                }
                return super.onInterceptTouchEvent(ev);
            }
        };
        scrollView.setScrollbarFadingEnabled(false);
        // Weight 1 gives the log all height left over by the progress row and any added content.
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
        logText = ViewUtils.createStartAlignedTextView(context);
        scrollView.addView(logText);
        progressContainer = new LinearLayout(context);
        progressContainer.setOrientation(HORIZONTAL);
        progressContainer.setGravity(Gravity.CENTER_VERTICAL);
        addView(progressContainer);
        indicator = new CircularProgressIndicator(context);
        indicator.setIndicatorSize(ResourceUtils.dpToPx(context, 28));
        indicator.setIndeterminate(true);
        progressContainer.addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Keeps the row as tall as the indicator with its insets, so it does not shrink when the
        // indicator is hidden.
        progressContainer.setMinimumHeight(indicator.getIndicatorSize() + indicator.getIndicatorInset() * 2);
        progressBar = new LinearProgressIndicator(context);
        // With a maximum of 100, setProgress takes values from 0 to 100.
        progressBar.setMax(100);
        progressBar.setProgress(0);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f);
        lp.setMarginStart(ResourceUtils.dpToPx(context, 4));
        progressContainer.addView(progressBar, lp);
    }

    private void addHelpButton() {
        if (errorId == null || errorListener == null) {
            return;
        }
        Context context = getContext();
        LinearLayout childLayout = new LinearLayout(context);
        childLayout.setOrientation(HORIZONTAL);
        childLayout.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Index 1 places the help row directly below the log and above the progress row.
        addView(childLayout, 1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        androidx.appcompat.widget.AppCompatButton helpButton = ViewUtils.createAppCompatWidget(context);
        helpButton.setText(ResourceUtils.getString(context, 62));
        helpButton.setSingleLine(true);
        ViewUtils.setUnderline(helpButton, true);
        helpButton.setCompoundDrawablePadding(ResourceUtils.dpToPx(context, 4));
        helpButton.setCompoundDrawablesRelativeWithIntrinsicBounds(ResourceUtils.getDrawable(context, DrawableIds.helpIcon), null, null, null);
        helpButton.setBackgroundResource(DrawableIds.helpButtonBackground);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads errorId and errorListener when clicked, so later changes to either apply.
                errorListener.onHelpClick(errorId);
            }
        });
        childLayout.addView(helpButton);
    }

    @Override
    public void onMessage(WeakHandler me, Message msg) {
        if (msg.what == 0 && autoScroll) {
            // Scrolls so the bottom of the text plus the scroll view's bottom padding lines up
            // with its bottom edge: text bottom 1200, padding 10 and height 400 give 810.
            int pos = logText.getBottom() + scrollView.getPaddingBottom() - scrollView.getHeight();
            scrollView.scrollTo(0, pos);
        }
    }

    public void addContent(View view) {
        // Added content goes after all existing children, below the progress row.
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void appendText(CharSequence msg) {
        logText.append(msg);
        if (autoScroll) {
            // The scroll runs later through the handler. onMessage checks autoScroll again, in
            // case a touch turned it off in the meantime.
            messageHandler.sendEmptyMessage(0);
        }
    }

    public void showErrorState(boolean showHelp) {
        indicator.setVisibility(GONE);
        if (showHelp) {
            // The progress row is hidden only when help is requested; the busy indicator is hidden
            // in both cases.
            progressContainer.setVisibility(GONE);
        }
        addHelpButton();
        // Turning autoScroll back on makes text appended after the error follow the end again.
        autoScroll = true;
    }

    public void setErrorId(String id) {
        // A null id is ignored, so an id once set is never cleared.
        if (id != null) {
            errorId = id;
        }
    }

    /**
     * Switches between an indeterminate bar without the circular indicator and
     * a determinate bar with the circular indicator shown.
     * @param isIndeterminate - set model as indeterminate
     */
    public void setIndeterminate(boolean isIndeterminate) {
        if (isIndeterminate) {
            indicator.setVisibility(GONE);
            progressBar.setIndeterminate(true);
        } else {
            indicator.setVisibility(VISIBLE);
            progressBar.setIndeterminate(false);
        }
    }

    public void setOnErrorHelpClickListener(HelpClickListener l) {
        errorListener = l;
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }
}
