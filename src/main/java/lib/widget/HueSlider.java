/*
 * Draws a horizontal hue bar from 0 at the left to 359 at the right, with an outlined rectangular
 * thumb, and turns horizontal touches into a hue in 0-359. Touch changes reach the listener with
 * fromUser true; setHue reports with false. tracking chooses between reporting each change during
 * a drag or, when false, reporting once on release if the hue differs from the hue at touch down.
 */
package lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import util.ResourceUtils;

/**
 * A horizontal slider with a rainbow hue gradient background.
 */
public class HueSlider extends View {

    private final int preferredWidth;
    private final int preferredHeight;
    private final int thumbRadius;
    private final Paint fillPaint;
    private final Paint strokePaint;
    private final int[] hueColors = new int[360];
    private LinearGradient gradient;
    private int cachedWidth;
    private int hue = 0;
    private OnSliderChangeListener listener;
    /**
     * True reports every change while dragging; false defers to a single report on ACTION_UP.
     */
    private boolean tracking = true;
    /**
     * Hue when the current gesture began; compared on release when tracking is off.
     */
    private int hueAtTouchDown;

    public HueSlider(Context context) {
        this(context, null);
    }

    public HueSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HueSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.fillPaint = new Paint();
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setDither(false);
        this.fillPaint.setColor(Color.WHITE);
        this.fillPaint.setStyle(Paint.Style.FILL);

        this.strokePaint = new Paint();
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setDither(false);
        this.strokePaint.setColor(Color.WHITE);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth(ResourceUtils.dpToPx(context, 2));

        this.thumbRadius = ResourceUtils.dpToPx(context, 10);
        // The preferred size is 64dp wide by ViewUtils' minimum height, plus padding; onMeasure
        // reconciles it with the parent's specs.
        this.preferredWidth = ResourceUtils.dpToPx(context, 64);
        this.preferredHeight = ViewUtils.getMinHeight(context);

        for (int i = 0; i < hueColors.length; i++) {
            hueColors[i] = Color.HSVToColor(new float[]{i, 1, 1});
        }
    }

    public int getHue() {
        return hue;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        // Rebuilt only when the width changes. The gradient spans between the margins, and CLAMP
        // fills the thumbRadius margins with the end colors.
        if (gradient == null || cachedWidth != width) {
            cachedWidth = width;
            gradient = new LinearGradient(
                    thumbRadius, 0,
                    cachedWidth - thumbRadius, 0,
                    hueColors, null, Shader.TileMode.CLAMP);
        }

        fillPaint.setShader(gradient);
        canvas.drawPaint(this.fillPaint);
        fillPaint.setShader(null);

        float slideRange = width - (thumbRadius * 2);
        // Hue 0 puts the thumb center at x = thumbRadius, and hue 359 at width - thumbRadius.
        float thumbCenterX = thumbRadius + slideRange * hue / 359.0f;
        float halfStroke = strokePaint.getStrokeWidth() * 1.5f;

        // Black outline on light hues and white on dark ones, inset by 1.5 stroke widths from the
        // thumb's edges.
        strokePaint.setColor(ColorUtils.isLightHue(hue) ? Color.BLACK : Color.WHITE);
        canvas.drawRect(thumbCenterX - thumbRadius + halfStroke, halfStroke, thumbCenterX + thumbRadius - halfStroke, height - halfStroke, strokePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = preferredWidth + getPaddingLeft() + getPaddingRight();
        int height = preferredHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(
                ViewUtils.resolveMeasuredSize(width, widthMeasureSpec),
                ViewUtils.resolveMeasuredSize(height, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Down records the starting hue and then falls through, so a tap alone can move
                // the thumb.
                hueAtTouchDown = hue;
                // falls through
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                // Example: width 220 and thumbRadius 10 give a range of 200; x = 60 clamps to 50,
                // so 359 * 50 / 200 = 89.75, truncated to 89.
                float slideableWidth = getWidth() - thumbRadius * 2f;
                int newHue = (int) (359f
                        * Math.min(Math.max(event.getX() - thumbRadius, 0f), slideableWidth)
                        / slideableWidth);
                newHue = Math.min(Math.max(newHue, 0), 359);

                boolean notify = false;
                if (newHue != hue) {
                    hue = newHue;
                    postInvalidate();
                    notify = tracking;
                }

                // With tracking off, release reports only a net change. Example: down at hue 100,
                // drag to 200 and back to 100; on release 100 equals 100, so nothing is reported.
                if (action == MotionEvent.ACTION_UP) {
                    if (!tracking) {
                        notify = hueAtTouchDown != hue;
                    }
                    hueAtTouchDown = hue;
                }

                if (notify && listener != null) {
                    try {
                        listener.onValueChanged(this, hue, true);
                    } catch (Exception ex) {
                        log.Log2.error(ex);
                    }
                }
                return true;
        }
        // Every action, including ones not handled above, is consumed.
        return true;
    }

    /**
     * Sets the hue in the range 0-359 and refreshes the display.
     */
    public void setHue(int hue) {
        // Clamping comes before the comparison, so setHue(400) while already at 359 does nothing.
        hue = Math.min(Math.max(hue, 0), 359);
        if (hue != this.hue) {
            this.hue = hue;
            postInvalidate();

            if (listener != null) {
                try {
                    listener.onValueChanged(this, hue, false);
                } catch (Exception ex) {
                    log.Log2.error(ex);
                }
            }
        }
    }

    public void setOnSliderChangeListener(OnSliderChangeListener listener) {
        this.listener = listener;
    }

    public void setTracking(boolean tracking) {
        this.tracking = tracking;
    }

    public interface OnSliderChangeListener {
        void onValueChanged(HueSlider hueSlider, int hue, boolean isFromUser);
    }


}
