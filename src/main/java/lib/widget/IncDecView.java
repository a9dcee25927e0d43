/*
 * Shows a text button that, when tapped, is swapped for a pair of decrement and increment buttons
 * stacked in the same frame. Every step moves the optional slider by its step size, reports the
 * direction to the listener and restarts a 2-second timer on a WeakHandler. When message 0 fires,
 * the controls swap back unless they are set to stay visible. Listener calls are wrapped so their
 * failures are only logged.
 */
package lib.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.storage.WeakHandler;
import util.ResourceUtils;
import log.Log2;
import res.DrawableIds;

public class IncDecView extends FrameLayout implements WeakHandler.MessageListener {
    /**
     * Callbacks for steps, with direction -1 or +1, and for each show or hide of the controls;
     * isKeepVisible returning true stops a tap on the text from revealing them.
     */
    public interface IncDecListener {
        void onStep(int direction);

        void onControlsVisibilityChanged(boolean visible);

        default boolean isKeepVisible() {
            return false;
        }
    }

    private final ImageButton decButton;
    private final WeakHandler handler = new WeakHandler(this);
    private final ImageButton incButton;
    private final LinearLayout incDecContainer;
    private final Button textButton;
    private IncDecListener eventListener;
    /**
     * When true, the increment and decrement buttons stay shown; hideControls still hides the
     * slider label and notifies the listener.
     */
    private boolean incDecAlwaysVisible;
    private LabeledSlider slider;
    private CharSequence text;

    public IncDecView(Context context) {
        this(context, null);
    }

    public IncDecView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IncDecView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ColorStateList tintList = ResourceUtils.getTintList(context);
        textButton = ViewUtils.createAppCompatWidget(context);
        textButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, the tap always reveals the controls.
                if (eventListener == null || !eventListener.isKeepVisible()) {
                    showControls();
                }
            }
        });
        addView(textButton);
        incDecContainer = new LinearLayout(context);
        incDecContainer.setOrientation(LinearLayout.HORIZONTAL);
        incDecContainer.setGravity(Gravity.CENTER);
        // Controls start hidden; the frame stacks them over the text button, and the show and hide
        // paths keep just one of the two visible.
        incDecContainer.setVisibility(INVISIBLE);
        addView(incDecContainer);
        decButton = ViewUtils.createSpinner(context);
        decButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.decrementIcon, tintList));
        ViewUtils.setRepeatClickListener(decButton, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs first so the hide timer restarts before the slider moves and the listener
                // hears -1.
                showControls();
                if (slider != null) {
                    slider.setProgress(slider.getProgress() - slider.stepFor(false));
                }
                if (eventListener != null) {
                    try {
                        eventListener.onStep(-1);
                    } catch (Throwable ex) {
                        Log2.logError(ex);
                    }
                }
            }
        });
        incDecContainer.addView(decButton);
        incButton = ViewUtils.createSpinner(context);
        incButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.incrementIcon, tintList));
        ViewUtils.setRepeatClickListener(incButton, new OnClickListener() {
            @Override
            public void onClick(View v) {
                showControls();
                if (slider != null) {
                    slider.setProgress(slider.getProgress() + slider.stepFor(true));
                }
                if (eventListener != null) {
                    try {
                        eventListener.onStep(1);
                    } catch (Throwable ex) {
                        Log2.logError(ex);
                    }
                }
            }
        });
        incDecContainer.addView(incButton);
    }

    public IncDecView(LabeledSlider slider, Context context) {
        this(context, null);
        setSlider(slider);
    }

    private void hideControls() {
        if (!incDecAlwaysVisible) {
            textButton.setVisibility(VISIBLE);
            incDecContainer.setVisibility(INVISIBLE);
        }
        if (slider != null) {
            slider.hideLabel();
        }
        if (eventListener != null) {
            try {
                eventListener.onControlsVisibilityChanged(false);
            } catch (Throwable ex) {
                Log2.logError(ex);
            }
        }
    }

    /**
     * Cancels a pending timeout before hiding, so the hide does not run a second time later.
     */
    private void hideImmediately() {
        handler.removeMessages(0);
        hideControls();
    }

    private void showControls() {
        // Removing and then resending message 0 means the controls hide 2000 ms after the last
        // interaction, not the first.
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, 2000);
        textButton.setVisibility(INVISIBLE);
        incDecContainer.setVisibility(VISIBLE);
        if (slider != null) {
            slider.showLabel();
        }
        if (eventListener != null) {
            try {
                eventListener.onControlsVisibilityChanged(true);
            } catch (Throwable ex) {
                Log2.logError(ex);
            }
        }
    }

    @Override
    public void onMessage(WeakHandler me, Message msg) {
        // Only message 0 from this view's own handler triggers the hide.
        if (me == handler && msg.what == 0) {
            hideControls();
        }
    }

    public CharSequence getText() {
        return text;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Hiding on detach drops the pending message and resets the controls before the view is
        // attached again.
        hideImmediately();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // INVISIBLE or GONE on this view or an ancestor hides the controls at once.
        if (visibility != VISIBLE) {
            hideImmediately();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        textButton.setEnabled(enabled);
        decButton.setEnabled(enabled);
        incButton.setEnabled(enabled);
        // The inner buttons carry their own enabled state, so they are switched along with the
        // frame.
        super.setEnabled(enabled);
    }

    public void setIncDecAlwaysVisible(boolean alwaysVisible) {
        if (incDecAlwaysVisible != alwaysVisible) {
            incDecAlwaysVisible = alwaysVisible;
            // Swaps the children directly without touching the timer or notifying the listener; a
            // pending timeout can still call hideControls later.
            if (alwaysVisible) {
                textButton.setVisibility(INVISIBLE);
                incDecContainer.setVisibility(VISIBLE);
            } else {
                textButton.setVisibility(VISIBLE);
                incDecContainer.setVisibility(INVISIBLE);
            }
        }
    }

    public void setMaxLines(int maxlines) {
        textButton.setMaxLines(maxlines);
    }

    public void setMaxWidth(int maxpixels) {
        textButton.setMaxWidth(maxpixels);
    }

    public void setOnEventListener(IncDecListener listener) {
        eventListener = listener;
    }

    public void setSingleLine(boolean singleLine) {
        textButton.setSingleLine(singleLine);
    }

    public void setSlider(LabeledSlider newSlider) {
        slider = newSlider;
    }

    public void setText(CharSequence text) {
        // The text is kept so getText returns exactly what was set.
        this.text = text;
        textButton.setText(text);
    }
}
