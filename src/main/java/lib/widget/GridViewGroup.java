/*
 * Lays out children in a grid of equal cells filled row by row. onMeasure first measures every
 * child at its natural size to find the widest and tallest. It then lets the subclass choose
 * columns and spacing through computeMeasure, resolves its own size from the measure specs, splits
 * the space into equal cells and remeasures each child exactly to its cell. onLayout walks the
 * children in order, starting a new row every columns items and mirroring x positions in
 * right-to-left layouts.
 */
package lib.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public abstract class GridViewGroup extends ViewGroup {
    /**
     * Column count chosen by computeMeasure; it divides sizes in onMeasure, so it must stay at
     * least 1.
     */
    protected int columns;
    protected int horizontalSpacing = 0;
    protected int verticalSpacing = 0;

    public GridViewGroup(Context context) {
        super(context);
        columns = 1;
    }

    /**
     * Sets the spacing between cells; negative values are treated as 0.
     *
     * @param horizontal padding between columns
     * @param vertical padding between rows
     */
    public final void setSpacing(int horizontal, int vertical) {
        horizontal = Math.max(horizontal, 0);
        vertical = Math.max(vertical, 0);
        // Unchanged values return early so no needless relayout is requested.
        if (horizontal == horizontalSpacing && vertical == verticalSpacing) {
            return;
        }
        horizontalSpacing = horizontal;
        verticalSpacing = vertical;
        requestLayout();
    }

    /**
     * Computes layout parameters (columns and {@link #horizontalSpacing}) that can be adjusted
     * before x bounds are calculated.
     *
     * @param widthMode the measure specs' widthMode
     * @param width the measure specs' width size
     * @param itemCount number of viewgroup's items
     * @param maxItemWidth the largest child's width
     * @param paddings the view's x padding total
     */
    protected abstract void computeMeasure(
            int widthMode,
            int width,
            int itemCount,
            int maxItemWidth,
            int paddings);

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        if (count <= 0) {
            return;
        }
        // In right-to-left layouts x is tracked from the right padding and mirrored when each
        // child is placed.
        final boolean isRtl = (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
        final int initialStartX = isRtl ? getPaddingRight() : getPaddingLeft();
        int x = initialStartX;
        int y = getPaddingTop();
        // Bottom of the previously laid out child; the next row starts below it
        int cb = y;
        final int viewWidth = r - l;
        // j holds the index where the next row begins; with 3 columns, rows start at children 3,
        // 6, 9 and so on.
        for (int i = 0, j = columns; i < count; ++i) {
            final View cv = getChildAt(i);
            if (i == j) {
                j += columns;
                x = initialStartX;
                // A new row starts below the previous child's bottom; onMeasure gives every cell
                // in a row the same height, so that bottom is the row's bottom.
                y = cb + verticalSpacing;
            }
            int cr = x + cv.getMeasuredWidth();
            cb = y + cv.getMeasuredHeight();
            if (isRtl) {
                // Mirrors the span within the view's width: with width 100, x 10 and right edge
                // 40, the child occupies 60 to 90.
                cv.layout(viewWidth - cr, y, viewWidth - x, cb);
            } else {
                cv.layout(x, y, cr, cb);
            }
            x += cv.getMeasuredWidth() + horizontalSpacing;
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        final int count = getChildCount();
        if (count <= 0) {
            setMeasuredDimension(0, 0);
            return;
        }
        // Easiest approach to compute best column with is to assume the widest item.
        int maxWidth = 0;
        int maxHeight = 0;
        View child;
        for (int i = 0; i < count; ++i) {
            child = getChildAt(i);
            // The UNSPECIFIED constant used as a whole spec means size 0 with no limit, so each
            // child reports its natural size.
            child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            int w = child.getMeasuredWidth();
            if (w > maxWidth) {
                maxWidth = w;
            }
            int h = child.getMeasuredHeight();
            if (h > maxHeight) {
                maxHeight = h;
            }
        }
        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        final int paddings = paddingLeft + paddingRight;
        final int paddingTop = getPaddingTop();
        final int paddingBottom = getPaddingBottom();
        final int paddingsVertical = paddingTop + paddingBottom;
        // Get layout parameters that can be adjusted before x bounds calculation
        computeMeasure(widthMode, width, count, maxWidth, paddings);
        // Resolve level width and verify as best we can
        if (widthMode == MeasureSpec.AT_MOST) {
            final int naturalWidth = maxWidth * columns + horizontalSpacing
                    * (columns - 1) + paddings;
            if (naturalWidth < width) {
                width = naturalWidth;
            }
        } else if (widthMode != MeasureSpec.EXACTLY) {
            width = maxWidth * columns + horizontalSpacing * (columns - 1)
                    + paddings;
        }
        // Rows round up: 7 children in 3 columns need 3 rows.
        final int rows = (count / columns) + ((count % columns != 0) ? 1 : 0);
        if (heightMode == MeasureSpec.AT_MOST) {
            final int naturalHeight = maxHeight * rows + verticalSpacing
                    * (rows - 1) + paddingsVertical;
            if (naturalHeight < height) {
                height = naturalHeight;
            }
        } else if (heightMode != MeasureSpec.EXACTLY) {
            height = maxHeight * rows + verticalSpacing * (rows - 1)
                    + paddingsVertical;
        }
        // Space left for cells after spacing and padding, clamped at 0, is divided evenly; width
        // 184 with the numbers above leaves 152, so each cell gets 50.
        int drawingWidth = width - horizontalSpacing * (columns - 1) - paddings;
        drawingWidth = Math.max(drawingWidth, 0);
        final int xIncrement = drawingWidth / columns;
        int drawingHeight = height - verticalSpacing * (rows - 1) - paddingsVertical;
        drawingHeight = Math.max(drawingHeight, 0);
        final int yIncrement = drawingHeight / rows;
        // Pixels lost to integer division go one each to the leading columns, at most columns - 1
        // of them: width 184 leaves 2, so columns 0 and 1 get 51 pixels. Rows are handled the same
        // way.
        int remainderX = width - (xIncrement * columns + horizontalSpacing * (columns - 1) + paddings);
        remainderX = Math.max(remainderX, 0);
        remainderX = Math.min(remainderX, columns - 1);
        int remainderY = height - (yIncrement * rows + verticalSpacing * (rows - 1) + paddingsVertical);
        remainderY = Math.max(remainderY, 0);
        remainderY = Math.min(remainderY, rows - 1);
        final int xSpecSmall = MeasureSpec.makeMeasureSpec(xIncrement, MeasureSpec.EXACTLY);
        final int xSpecBig = MeasureSpec.makeMeasureSpec(xIncrement + 1, MeasureSpec.EXACTLY);
        final int ySpecSmall = MeasureSpec.makeMeasureSpec(yIncrement, MeasureSpec.EXACTLY);
        final int ySpecBig = MeasureSpec.makeMeasureSpec(yIncrement + 1, MeasureSpec.EXACTLY);
        // adjust the widths
        int colIndex = 0;
        int rowIndex = 0;
        // Second pass: each child is measured exactly to its cell, with colIndex and rowIndex
        // tracking its place in row-major order.
        for (int i = 0; i < count; ++i) {
            child = getChildAt(i);
            int xSpec = colIndex < remainderX ? xSpecBig : xSpecSmall;
            int ySpec = rowIndex < remainderY ? ySpecBig : ySpecSmall;
            child.measure(xSpec, ySpec);
            if (++colIndex == columns) {
                colIndex = 0;
                rowIndex++;
            }
        }
        setMeasuredDimension(width, height);
    }
}
