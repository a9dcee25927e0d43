/*
 * Shows a dialog holding a hue wheel and reports the chosen hue when button 0 is pressed. The
 * callback runs only if the hue differs from the initial one, and any exception it throws is
 * logged instead of propagated. The wheel draws a ring sweeping through all hues, a center disc in
 * the current color and a marker rotated to the hue; a touch inside the ring's radius sets the hue
 * from the touch angle.
 */
package lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;
import log.Log2;
import util.ResourceUtils;

/**
 * Provides a special widget for top level hue-only color picker.
 *
 */
public class HuePicker {

    /**
     * 显示调色窗口.
     *
     * @param context    上下文
     * @param initialHue 初始色相
     * @param callback   回调接口
     */
    public void showHuePicker(Context context, final int initialHue, final HueCallback callback) {

        // Vars.
        final OptionDialogBuilder d = new OptionDialogBuilder(context);
        // The click listener captures the wheel and reads its hue when the dialog closes.
        final HueWheelView wheel = new HueWheelView(context);

        wheel.setHue(initialHue);

        d.setButtonText(1, ResourceUtils.getString(context, 51));
        d.setButtonText(0, ResourceUtils.getString(context, 53));
        d.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder dialog, int which) {

                // Dismiss the dialog.
                dialog.dismissDialog();

                // Button 0 confirms; any other index only dismisses the dialog.
                if (which == 0) {
                    int value = wheel.getHue();

                    // Nothing is reported if no callback was given or the hue is unchanged.
                    if (value != initialHue && callback != null) {
                        try {
                            callback.onHueChanged(value);
                        } catch (Exception e) {
                            Log2.logException(e);
                        }
                    }
                }
            }
        });
        d.setCustomView(wheel);
        d.setMaxSize(100, 0);
        d.show();
    }

    /**
     * Defines an event handler for hue changes.
     */
    public interface HueCallback {
        /**
         * Called when the hue has been changed.
         *
         * @param hue The selected hue.
         */
        void onHueChanged(int hue);
    }

    /**
     * Defines a hue selector.
     */
    private static class HueWheelView extends View {
        // Private fields.
        private final float[] hsvBuffer = {0, 1f, 1f};
        private final Paint fillPaint;
        private final Paint strokePaint;
        private final int padding;
        private HueCallback listener;
        private SweepGradient gradient;
        /**
         * Hue in whole degrees, 0..359, measured counterclockwise on screen.
         */
        private int hue;
        /**
         * Half of the smaller view side, cached so the gradient is rebuilt only when the size
         * changes.
         */
        private int radius;
        private int strokeWidth;
        private int color;

        public HueWheelView(Context context) {
            super(context);

            // Body.
            hsvBuffer[0] = hue;
            // hue is still 0 here, so the first color is the hue-0 color at full saturation and
            // value.
            color = Color.HSVToColor(hsvBuffer);
            padding = ResourceUtils.dpToPx(context, 10);

            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setDither(false);
            fillPaint.setColor(0xFFFFFFFF);
            fillPaint.setStyle(Paint.Style.FILL);

            strokePaint = new Paint();
            strokePaint.setAntiAlias(true);
            strokePaint.setDither(false);
            strokePaint.setColor(0xFFFFFFFF);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(ResourceUtils.dpToPx(context, 2));
        }

        private void updateGradient(int radius) {
            // Vars.
            int[] colors;

            if (radius != this.radius) {
                this.radius = radius;
                // The ring is a quarter of the radius thick; for example, a radius of 200 gives a
                // 50-pixel ring.
                strokeWidth = (int) (radius * 0.25f);
                gradient = null;
            }

            if (gradient == null) {
                // Generate the colors.
                colors = new int[12 + 1];

                // Vars.
                final float[] hsv = {0, 1f, 1f};

                for (int i = 0; i < 12; ++i) {
                    // Stops run 0, 330, 300 … 30, so hue falls as the sweep goes clockwise and
                    // rises counterclockwise, which matches the touch angle math. The 13th stop
                    // repeats the first to close the ring.
                    hsv[0] = (360 - (i * 30)) % 360;
                    colors[i] = Color.HSVToColor(hsv);
                }

                colors[colors.length - 1] = colors[0];

                // Create the gradient.
                gradient = new SweepGradient(this.radius, this.radius, colors, null);
            }
        }

        public int getHue() {
            return hue;
        }

        public void setHue(int value) {
            // Clamps out-of-range input, so 400 becomes 359 and -5 becomes 0.
            this.hue = Math.min(Math.max(value, 0), 359);
            hsvBuffer[0] = this.hue;
            this.color = Color.HSVToColor(hsvBuffer);
            postInvalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Vars.
            int w = getWidth();
            int h = getHeight();

            // Body.
            updateGradient(Math.min(w, h) / 2);
            canvas.save();
            // Shifts the origin so that a square of side 2·radius sits centered in the view.
            canvas.translate((w * 0.5f) - this.radius, (h * 0.5f) - this.radius);

            // Draw the circle.
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(strokeWidth);
            fillPaint.setShader(gradient);
            // The stroke is centered on its path, so a path radius of radius − stroke/2 puts the
            // ring's outer edge exactly at the radius.
            canvas.drawCircle(this.radius, this.radius, this.radius - strokeWidth * 0.5f, fillPaint);
            fillPaint.setShader(null);

            // Draw the position marker.
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(this.color);
            // The center disc's radius equals the ring thickness.
            canvas.drawCircle(this.radius, this.radius, this.strokeWidth, fillPaint);
            fillPaint.setColor(0xFFFFFFFF);

            // Draw the palette slider.
            canvas.rotate(360 - hue, this.radius, this.radius);

            // Draw the slider marker background.
            strokePaint.setColor(this.color);
            // The line runs from the edge of the center disc to the ring's inner edge.
            canvas.drawLine(this.radius + strokeWidth, this.radius, this.radius + this.radius - strokeWidth, this.radius, strokePaint);

            // Draw the slider border and focus marker.
            float b = strokePaint.getStrokeWidth() * 1.5f;
            // Picks black or white for contrast with the current hue.
            strokePaint.setColor(ColorUtils.isLightHue(this.hue) ? 0xFF000000 : 0xFFFFFFFF);
            // The marker box spans the ring band, inset on each side by 1.5 stroke widths so that
            // its border stays inside the band.
            canvas.drawRect(this.radius + this.radius - strokeWidth + b,
                    this.radius - padding + b, this.radius + this.radius - b, this.radius + padding - b, strokePaint);
            canvas.restore();
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int w = getMeasuredWidth();
            // Limits the height to the width so the measured area stays close to square.
            setMeasuredDimension(w, Math.min(w, getMeasuredHeight()));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {

            int action = event.getActionMasked();

            // Only down, move and up are handled; cancel and other actions fall through
            // unconsumed.
            if ((action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP)) {
                return false;
            }

            float x = event.getX();
            float y = event.getY();
            float ox = getWidth() * 0.5f;
            float oy = getHeight() * 0.5f;
            float px = x - ox;
            float py = y - oy;
            float ai = (float) Math.sqrt(px * px + py * py);

            // Accepts distances from strokeWidth up to the radius, which covers the area inside
            // the ring as well as the band; with radius 200 that is 50..200 pixels.
            if (ai < strokeWidth || ai > this.radius) {
                // Ignore the event.
                return false;
            }

            // atan2 with y pointing down gives a clockwise angle, and subtracting it from 360
            // makes it counterclockwise. A touch straight above the center gives atan2 = −90°,
            // then 450 % 360 = 90.
            int angle = (int) Math.round(360.0 - Math.toDegrees(Math.atan2(py, px))) % 360;

            if (angle != hue) {
                // Save the color.
                this.hue = angle;
                hsvBuffer[0] = angle;
                this.color = Color.HSVToColor(hsvBuffer);

                if (listener != null) {
                    try {
                        listener.onHueChanged(hue);
                    } catch (Exception e) {
                        Log2.logException(e);
                    }
                }

                postInvalidate();
            }

            // Consuming the accepted event keeps later move events of the gesture arriving here.
            return true;
        }
    }
}
