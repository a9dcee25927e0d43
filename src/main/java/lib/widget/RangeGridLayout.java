/*
 * A grid whose column count is derived from the width on each measure and then clamped into the
 * range set by setSizeRange.
 */
package lib.widget;

import android.content.Context;

public class RangeGridLayout extends GridViewGroup {
    private int minSize = 1;
    private int maxSize = Integer.MAX_VALUE;

    public RangeGridLayout(Context context) {
        super(context);
    }

    @Override
    protected void computeMeasure(int widthMode, int parentWidth, int childCount, int childWidth, int padding) {
        if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY) {
            // n columns need n*childWidth + (n-1)*spacing, so one spacing is added to the width;
            // e.g. width 1000, padding 40, spacing 10, child 200: 970 / 210 gives 4.
            columns = Math.max((parentWidth + horizontalSpacing - padding), 0) / Math.max((childWidth + horizontalSpacing), 1);
            if (columns < minSize) {
                columns = minSize;
            }
            if (columns > maxSize) {
                columns = maxSize;
            }
        } else {
            // Without a width limit each child gets its own column, within the same range.
            columns = childCount;
            if (columns < minSize) {
                columns = minSize;
            }
            if (columns > maxSize) {
                columns = maxSize;
            }
        }
    }

    public void setSizeRange(int minSize, int maxSize) {
        // Clamped so that 1 <= minSize <= maxSize.
        minSize = Math.max(minSize, 1);
        maxSize = Math.max(maxSize, minSize);
        if (minSize == this.minSize && maxSize == this.maxSize) return;
        this.minSize = minSize;
        this.maxSize = maxSize;
        requestLayout();
    }
}
