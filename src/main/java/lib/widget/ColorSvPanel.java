/*
 * Picks a color with a square where x sets saturation and y sets value, next to a vertical hue
 * strip. Dragging the strip calls svSquare.setHue, which redraws the square and reports the full
 * color; dragging the square reports it directly. Both paths end in the panel's square listener,
 * which forces full alpha, stores the color and passes it to notifyAction. activate pushes color
 * into both views without any callback firing, so only touches produce notifyAction.
 */
package lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import util.ResourceUtils;

/**
 * Color picker panel with a saturation/value canvas and a vertical hue strip.
 */
class ColorSvPanel extends PickerTool {
    private final HueStrip hueStrip;
    private final SvSquare svSquare;
    private final LinearLayout root;
    private final float[] hsv = new float[3];
    private int color;

    public ColorSvPanel(Context context) {
        super(context);

        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);

        hueStrip = new HueStrip(context);

        svSquare = new SvSquare(context);

        // Zero width with weights 9 and 1 splits the row 90/10 between square and strip, after the
        // 8dp gap.
        LinearLayout.LayoutParams svParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 9);
        svParams.setMarginEnd(ResourceUtils.dpToPx(context, 8));
        root.addView(svSquare, svParams);

        LinearLayout.LayoutParams hueParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        root.addView(hueStrip, hueParams);

        hueStrip.setOnHueChangeListener(new HueStrip.OnHueChangeListener() {
            @Override
            public void onHueChanged(int hue) {
                svSquare.setHue(hue);
            }
        });

        svSquare.setOnSvChangeListener(new SvSquare.OnSvChangeListener() {
            @Override
            public void onColorChanged(int c) {
                // Alpha is forced to 255 before the color is stored and reported, as in
                // performAction.
                color = c | 0xff000000;
                notifyAction(color);
            }
        });

        activate();
    }

    @Override
    public Drawable getIcon() {
        return ResourceUtils.getDrawable(getContext(), res.DrawableIds.svPanelIcon);
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    public void performAction(int color) {
        this.color = color | 0xff000000;
        activate();
    }

    @Override
    public void activate() {
        Color.colorToHSV(color, hsv);
        // Hue is truncated rather than rounded, e.g. 359.7 becomes 359; the square receives the
        // exact floats.
        hueStrip.setHue((int) hsv[0]);
        svSquare.setHsv(hsv);
    }

    @Override
    public LinearLayout createView() {
        return root;
    }

    /**
     * Vertical hue strip used to select the hue component of the panel.
     */
    private static class HueStrip extends View {
        /**
         * Thumb half-height; the top and bottom thumbRadius pixels act as margins so the thumb
         * stays inside the view at hue 359 and 0.
         */
        private final int thumbRadius;
        private final Paint fillPaint;
        private final Paint strokePaint;
        /**
         * Filled in reverse, index 0 holding hue 359 and index 359 hue 0, so the gradient runs
         * from hue 359 at the top down to 0 at the bottom.
         */
        private final int[] hueColors = new int[360];
        private LinearGradient gradient;
        private int cachedHeight;
        private int hue;
        private OnHueChangeListener listener;

        public HueStrip(Context context) {
            super(context);

            thumbRadius = ResourceUtils.dpToPx(context, 10);

            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setDither(false);
            fillPaint.setColor(Color.WHITE);
            fillPaint.setStyle(Paint.Style.FILL);

            strokePaint = new Paint();
            strokePaint.setAntiAlias(true);
            strokePaint.setDither(false);
            strokePaint.setColor(Color.WHITE);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(ResourceUtils.dpToPx(context, 2));

            for (int i = hueColors.length - 1, k = 0; i >= 0; i--, k++) {
                hueColors[k] = Color.HSVToColor(new float[]{i, 1, 1});
            }
        }

        public void setHue(int hue) {
            // Clamps to 0-359 and redraws without calling the listener; only touches notify.
            this.hue = Math.min(Math.max(hue, 0), 359);
            postInvalidate();
        }

        public void setOnHueChangeListener(OnHueChangeListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            int width = getWidth();
            int height = getHeight();

            // The gradient is rebuilt only when the height changes. With null positions its colors
            // are spaced evenly between the two margins, and CLAMP extends the end colors into
            // them.
            if (gradient == null || cachedHeight != height) {
                cachedHeight = height;
                gradient = new LinearGradient(
                        0, thumbRadius,
                        0, cachedHeight - thumbRadius,
                        hueColors, null, Shader.TileMode.CLAMP);
            }

            // Fills the whole view with the gradient, then removes the shader so the paint is
            // plain for later draws.
            fillPaint.setShader(gradient);
            canvas.drawPaint(fillPaint);
            fillPaint.setShader(null);

            float slideRange = height - (thumbRadius * 2);
            // Same mapping as onTouchEvent: hue 359 sits at y = thumbRadius and hue 0 at height -
            // thumbRadius.
            float thumbCenterY = thumbRadius + slideRange * (359 - hue) / 359.0f;
            float halfStroke = strokePaint.getStrokeWidth() * 1.5f;

            // Black outline on light hues and white on dark ones, as judged by
            // ColorUtils.isLightHue; the rectangle is inset by 1.5 stroke widths.
            strokePaint.setColor(ColorUtils.isLightHue(hue) ? Color.BLACK : Color.WHITE);
            canvas.drawRect(halfStroke, thumbCenterY - thumbRadius + halfStroke, width - halfStroke, thumbCenterY + thumbRadius - halfStroke, strokePaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();

            switch (action) {
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    // Touch y is clamped to the slide range and mapped inversely to hue. Example:
                    // height 220 and thumbRadius 10 give a range of 200; y = 110 is 100/200 of it,
                    // so hue 359 - 179.5 = 179.5, truncated to 179.
                    float slideableHeight = getHeight() - thumbRadius * 2f;
                    int newHue = (int) (359f
                            - 359f * Math.min(Math.max(event.getY() - thumbRadius, 0f), slideableHeight)
                            / slideableHeight);
                    newHue = Math.min(Math.max(newHue, 0), 359);

                    // The listener is called only when the hue actually changes; a throwing
                    // listener is logged and the redraw still happens.
                    if (newHue != hue) {
                        hue = newHue;

                        if (listener != null) {
                            try {
                                listener.onHueChanged(hue);
                            } catch (Exception ex) {
                                log.Log2.error(ex);
                            }
                        }

                        postInvalidate();
                    }
                    // Consuming down, move and up keeps the rest of the gesture coming to this
                    // view; any other action returns false.
                    return true;

                default:
                    return false;
            }
        }

        public interface OnHueChangeListener {
            void onHueChanged(int hue);
        }
    }

    /**
     * Two-dimensional saturation/value canvas used to tune the chosen hue.
     */
    private static class SvSquare extends View {
        private final int thumbRadius;
        private final Paint fillPaint;
        private final Paint strokePaint;
        /**
         * Current hue, saturation and value, starting at red with full saturation and value.
         * scratchHsv holds the pure-hue color so this array stays untouched.
         */
        private final float[] hsv = new float[3];
        private final float[] scratchHsv = new float[3];
        private LinearGradient whiteGradient;
        private LinearGradient blackGradient;
        /**
         * The hue at full saturation and value; the right end of the white gradient.
         */
        private int color;
        private int cachedWidth;
        private int cachedHeight;
        private OnSvChangeListener listener;

        public SvSquare(Context context) {
            super(context);

            thumbRadius = ResourceUtils.dpToPx(context, 10);

            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setDither(false);
            fillPaint.setColor(Color.WHITE);
            fillPaint.setStyle(Paint.Style.FILL);

            strokePaint = new Paint();
            strokePaint.setAntiAlias(true);
            strokePaint.setDither(false);
            strokePaint.setColor(Color.WHITE);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(ResourceUtils.dpToPx(context, 2));

            hsv[0] = 0;
            hsv[1] = 1;
            hsv[2] = 1;

            updateStrokeColor();
        }

        private void updateColor() {
            // Recomputes the pure-hue color and nulls whiteGradient so onDraw rebuilds it with the
            // new hue. blackGradient does not depend on hue and is kept.
            scratchHsv[0] = hsv[0];
            scratchHsv[1] = 1;
            scratchHsv[2] = 1;
            color = Color.HSVToColor(scratchHsv);
            whiteGradient = null;
            updateStrokeColor();

            postInvalidate();
        }

        private void updateStrokeColor() {
            strokePaint.setColor(ColorUtils.isLightHsv(hsv) ? Color.BLACK : Color.WHITE);
        }

        public void setHsv(float[] hsv) {
            // Copies the three values and redraws without calling the listener.
            this.hsv[0] = hsv[0];
            this.hsv[1] = hsv[1];
            this.hsv[2] = hsv[2];
            updateColor();
        }

        public void setHue(int hue) {
            // Unlike setHsv, this reports the resulting color with the current saturation and
            // value, which is how hue strip drags reach the panel.
            this.hsv[0] = hue;
            updateColor();

            if (listener != null) {
                try {
                    listener.onColorChanged(Color.HSVToColor(this.hsv));
                } catch (Exception ex) {
                    log.Log2.error(ex);
                }
            }
        }

        public void setOnSvChangeListener(OnSvChangeListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            int width = getWidth();
            int height = getHeight();

            // White runs left to right into the pure hue, giving saturation along x. The vertical
            // gradient from transparent (0) to black is drawn over it, darkening toward the bottom
            // for value.
            if (whiteGradient == null || width != cachedWidth) {
                cachedWidth = width;
                whiteGradient = new LinearGradient(
                        thumbRadius, 0,
                        cachedWidth - thumbRadius, 0,
                        Color.WHITE, color, Shader.TileMode.CLAMP);
            }

            if (blackGradient == null || height != cachedHeight) {
                cachedHeight = height;
                blackGradient = new LinearGradient(
                        0, thumbRadius,
                        0, cachedHeight - thumbRadius,
                        0, Color.BLACK, Shader.TileMode.CLAMP);
            }

            canvas.save();

            fillPaint.setShader(whiteGradient);
            canvas.drawPaint(fillPaint);

            fillPaint.setShader(blackGradient);
            canvas.drawPaint(fillPaint);

            fillPaint.setShader(null);

            canvas.restore();

            // The thumb center follows saturation on x and 1 - value on y. Example: width 220 and
            // thumbRadius 10 with saturation 0.5 put it at x = 10 + 200 * 0.5 = 110.
            float slideRangeX = width - (thumbRadius * 2);
            float slideRangeY = height - (thumbRadius * 2);
            float thumbCenterX = thumbRadius + slideRangeX * hsv[1];
            float thumbCenterY = thumbRadius + slideRangeY * (1 - hsv[2]);
            // Inset by half the stroke so the circle's outer edge lands at thumbRadius.
            float halfStroke = strokePaint.getStrokeWidth() * 0.5f;

            canvas.drawCircle(thumbCenterX, thumbCenterY, thumbRadius - halfStroke, strokePaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();

            switch (action) {
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    float slideableWidth = getWidth() - thumbRadius * 2f;
                    float slideableHeight = getHeight() - thumbRadius * 2f;
                    // Inverse of the thumb mapping in onDraw, each axis clamped to 0..1; y at the
                    // top margin gives value 1.
                    float newSaturation = Math.min(Math.max(event.getX() - thumbRadius, 0f), slideableWidth) / slideableWidth;
                    float newValue = 1f - Math.min(Math.max(event.getY() - thumbRadius, 0f), slideableHeight) / slideableHeight;
                    // The listener is called only when saturation or value changes; the hue stays
                    // as last set.
                    if (newSaturation != hsv[1] || newValue != hsv[2]) {
                        hsv[1] = newSaturation;
                        hsv[2] = newValue;
                        updateStrokeColor();

                        if (listener != null) {
                            try {
                                listener.onColorChanged(Color.HSVToColor(hsv));
                            } catch (Exception ex) {
                                log.Log2.error(ex);
                            }
                        }
                        postInvalidate();
                    }

                    return true;

                default:
                    return false;
            }
        }

        public interface OnSvChangeListener {
            void onColorChanged(int color);
        }
    }
}
