/*
 * A grid with a column count set directly, four by default, that ignores the available width.
 */
package lib.widget;

import android.content.Context;

public class ColumnLayout extends GridViewGroup {
    public ColumnLayout(Context context) {
        super(context);
        columns = 4;
    }


    @Override
    protected void computeMeasure(int widthMode, int parentWidth, int childCount, int childWidth, int padding) {
    }

    public void setColumnCount(int columns) {
        // Counts below 1 become 1; an unchanged count skips the relayout.
        columns = Math.max(columns, 1);
        if (columns != this.columns) {
            this.columns = columns;
            requestLayout();
        }
    }
}
