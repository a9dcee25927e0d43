package lib.widget;

import android.content.Context;

public class SpanGridLayout extends GridViewGroup {
    private int columnStep = 1;
    private int rows = 2;

    public SpanGridLayout(Context context) {
        super(context);
    }

    @Override
    protected void computeMeasure(int widthMode, int parentWidth, int childCount, int childWidth, int padding) {
        // Without a width limit, use the widest layout: columnStep * rows.
        if (widthMode != MeasureSpec.AT_MOST && widthMode != MeasureSpec.EXACTLY) {
            columns = columnStep * rows;
            return;
        }
        int widthLeft = parentWidth;
        int columns3 = columnStep;
        // Column counts grow in steps of columnStep, at most rows steps, until one no longer fits
        // the width.
        for (int i = 0; i < rows; i++) {
            int requiredWidth =
                    columns3 * childWidth +
                            horizontalSpacing * (columns3 - 1) +
                            padding;
            if (requiredWidth > widthLeft)
                break;
            columns3 += columnStep;
        }
        // The loop ends one step past the last count that fit, so step back. At least columnStep is
        // kept even if nothing fits. Example: columnStep 2, rows 3, width fits 4 but not 6: tries 2,
        // 4, breaks at 6, gives 4.
        columns3 -= columnStep;
        columns3 = Math.max(columns3, columnStep);
        columns = columns3;
    }

    /**
     * Both values are clamped to at least 1. Layout is requested only when something changed.
     */
    public void setGridSize(int columns, int rows) {
        columns = Math.max(columns, 1);
        rows = Math.max(rows, 1);
        if (columns != columnStep || rows != this.rows) {
            this.columnStep = columns;
            this.rows = rows;
            requestLayout();
        }
    }
}
