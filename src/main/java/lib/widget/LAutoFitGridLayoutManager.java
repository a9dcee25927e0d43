/*
 * A GridLayoutManager that sets its span count before each layout by dividing the padded length
 * across its scroll direction by a column width. It recalculates only when that length or the
 * column width changes.
 */
package lib.widget;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import util.ResourceUtils;

public class LAutoFitGridLayoutManager extends GridLayoutManager
{

  private int columnWidth;
  private int lastWidth;
  private int lastHeight;
  private boolean needsRecalc = true;

  public LAutoFitGridLayoutManager(Context context, int columnWidth)
  {
    super(context, 1);
    setColumnWidth(resolveColumnWidth(context, columnWidth));
  }

  // falls back to a default width when none is given
  private int resolveColumnWidth(Context context, int columnWidth)
  {
    // For example, 0 or -5 becomes 100dp in pixels, which setColumnWidth then accepts because it
    // is positive.
    if (columnWidth <= 0) columnWidth = ResourceUtils.dpToPx(context, 100);

    return columnWidth;
  }

  public void setColumnWidth(int columnWidth)
  {
    // Zero, negative or unchanged widths are ignored and do not force a recalculation.
    if (columnWidth > 0 && columnWidth != this.columnWidth)
    {
      this.columnWidth = columnWidth;
      needsRecalc = true;
    }
  }

  @Override
  public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state)
  {

    int width = getWidth();
    int height = getHeight();

    boolean layoutIsVertical = getOrientation() == RecyclerView.VERTICAL;
    if (layoutIsVertical)
    {
      // Before the first real layout the width or height is 0, so the span count keeps its current
      // value.
      if (columnWidth > 0 && width > 0 && height > 0)
      {
        if (needsRecalc || width != lastWidth)
        {
          // Floor division with a minimum of 1. With width 1000, getPaddingLeft() and
          // getPaddingRight() both 20, and columnWidth 300, this gives 960 / 300 = 3.
          setSpanCount(Math.max(1, (width - getPaddingLeft() - getPaddingRight()) / columnWidth));
          needsRecalc = false;
        }
      }
    } else
    {
      if (columnWidth > 0 && width > 0 && height > 0)
      {
        if (needsRecalc || height != lastHeight)
        {
          // Horizontal grids divide the padded height instead; for example, height 800 with 10 top
          // and 10 bottom and a columnWidth of 250 gives 780 / 250 = 3.
          setSpanCount(Math.max(1, (height - getPaddingTop() - getPaddingBottom()) / columnWidth));
          needsRecalc = false;
        }
      }
    }

    // The size is recorded on every pass, even when no recalculation ran, so the next comparison
    // uses the latest size.
    lastWidth = width;
    lastHeight = height;

    super.onLayoutChildren(recycler, state);
  }

}
