package lib.widget;

import android.content.Context;

public class SpanGridLayout extends GridViewGroup {
    private int columns2 = 1;
    private int rows = 2;

    public SpanGridLayout(Context context) {
        super(context);
    }

    @Override
    protected void computeMeasure(int widthMode, int parentWidth, int childCount, int childWidth, int padding) {
        // Without a width limit, use the widest layout: columns2 * rows.
        if (widthMode != MeasureSpec.AT_MOST && widthMode != MeasureSpec.EXACTLY) {
            columns = columns2 * rows;
            return;
        }
        int widthLeft = parentWidth;
        int columns3 = columns2;
        // Column counts grow in steps of columns2, at most rows steps, until one no longer fits
        // the width.
        for (int i = 0; i < rows; i++) {
            int requiredWidth =
                    columns3 * childWidth +
                            horizontalSpacing * (columns3 - 1) +
                            padding;
            if (requiredWidth > widthLeft)
                break;
            columns3 += columns2;
        }
        // The loop ends one step past the last count that fit, so step back. At least columns2 is
        // kept even if nothing fits. Example: columns2 2, rows 3, width fits 4 but not 6: tries 2,
        // 4, breaks at 6, gives 4.
        columns3 -= columns2;
        columns3 = Math.max(columns3, columns2);
        columns = columns3;
    }

    /**
     * Both values are clamped to at least 1. Layout is requested only when something changed.
     */
    public void setGridSize(int columns, int rows) {
        columns = Math.max(columns, 1);
        rows = Math.max(rows, 1);
        if (columns != columns2 || rows != this.rows) {
            this.columns2 = columns;
            this.rows = rows;
            requestLayout();
        }
    }
}
