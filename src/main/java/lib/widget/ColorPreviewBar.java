/*
 * Displays one swatch filling the bar, painting either a solid colour or a gradient over a tinted
 * pattern background. setGradient passes both values to the inner SwatchView, which keeps its own
 * fill instance and redraws.
 */
package lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.ui.drawable.PatternFillDrawable;
import app.ui.drawable.TintedDrawable;
import shape.BackgroundFill;
import util.ResourceUtils;

public class ColorPreviewBar extends LinearLayout {

    /**
     * Paints its padded area with the fill. When a gradient is set, it takes priority and
     * solidColor is ignored.
     */
    private static class SwatchView extends View {
        private final Paint paint = new Paint();
        private int solidColor;
        /**
         * A separate instance filled by copyFrom, so the view never holds the caller's object.
         * Null means solid mode.
         */
        private BackgroundFill gradient;

        public SwatchView(Context context) {
            super(context);

            paint.setAntiAlias(true);
            paint.setDither(false);
            paint.setFilterBitmap(true);
            paint.setStyle(Paint.Style.FILL);

            // Measured at least 48dp wide.
            int min = ResourceUtils.dpToPx(context, 48);
            setMinimumWidth(min);

            TintedDrawable d = PatternFillDrawable.create(context, 3);
            d.setStrokeWidth(ResourceUtils.dpToPx(context, 1));
            d.setTintList(ResourceUtils.getAttrColorStateList(context, res.ColorIds.checker_tint));
            setBackground(d);
        }

        public void setFill(int c, BackgroundFill grad) {
            solidColor = c;
            if (grad != null) {
                gradient = new BackgroundFill();
                gradient.copyFrom(grad);
            } else {
                gradient = null;
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            int left = getPaddingLeft();
            int top = getPaddingTop();
            int right = getWidth() - getPaddingRight();
            int bottom = getHeight() - getPaddingBottom();
            int w = right - left, h = bottom - top;

            if (gradient != null) {
                // Opaque white, so the paint's colour does not dim the shader; with a shader set,
                // the paint colour's alpha would scale its output.
                paint.setColor(Color.WHITE);
                // For example, a 100x40 view with 2px padding gives a shader area at (2,2) of
                // 96x36.
                paint.setShader(gradient.createShader(left, top, w, h, gradient.getDirection()));
            } else {
                paint.setColor(solidColor);
            }

            canvas.drawRect(left, top, right, bottom, paint);
            // Cleared because the solid branch never resets the shader, so otherwise a later solid
            // draw would reuse the gradient.
            paint.setShader(null);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Minimum sizes are resolved against the parent's specs through ViewUtils.
            setMeasuredDimension(
                    ViewUtils.resolveMeasuredSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                    ViewUtils.resolveMeasuredSize(getSuggestedMinimumHeight(), heightMeasureSpec)
            );
        }
    }

    private final SwatchView swatch;

    public ColorPreviewBar(Context context) {
        this(context, null);
    }

    public ColorPreviewBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPreviewBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(HORIZONTAL);

        int h = ViewUtils.getMinHeight(context);
        setMinimumHeight(h);

        swatch = new SwatchView(context);
        int d = ViewUtils.getTwoDp(context);
        LayoutParams p = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The swatch fills the bar minus an equal margin on all four sides.
        p.leftMargin = p.topMargin = p.rightMargin = p.bottomMargin = d;
        addView(swatch, p);
    }

    public void setGradient(int c, BackgroundFill grad) {
        swatch.setFill(c, grad);
    }
}
