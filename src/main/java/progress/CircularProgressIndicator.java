/*
 * Measures itself as a square of the indicator size plus an inset on each side. The inset is also
 * set as padding, so the ring is drawn inside it. Both sizes are converted from dp once, in the
 * constructor. Changing the indicator size triggers a new layout; the inset never changes.
 */
package progress;

import android.content.Context;
import android.util.TypedValue;

/**
 * Circular indicator: a circle of the indicator size (40 dp unless set) with a 4 dp inset on each
 * side.
 */
public class CircularProgressIndicator extends ProgressIndicator {

    private int indicatorSize;
    private final int indicatorInset;

    public CircularProgressIndicator(Context context) {
        super(context, null, android.R.attr.progressBarStyle);
        indicatorSize = dp(context, 40);
        indicatorInset = dp(context, 4);
        setPadding(indicatorInset, indicatorInset, indicatorInset, indicatorInset);
    }

    private static int dp(Context context, float value) {
        // Rounds to the nearest pixel, so 4 dp at density 1.5 gives 6 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }

    public int getIndicatorSize() {
        return indicatorSize;
    }

    public void setIndicatorSize(int size) {
        // Layout is requested only when the value really changes, which skips a pass when the same
        // size is set again.
        if (indicatorSize != size) {
            indicatorSize = size;
            requestLayout();
        }
    }

    public int getIndicatorInset() {
        return indicatorInset;
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: at density 2, 40 dp and 4 dp become 80 px and 8 px, so the wanted size is 96
        // px; resolveSize may shrink it under an AT_MOST spec or replace it under an EXACTLY spec.
        int size = indicatorSize + indicatorInset * 2;
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }
}
