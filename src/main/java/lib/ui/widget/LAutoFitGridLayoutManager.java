/*
 * Grid layout manager that sets its span count before each layout by dividing the cross-axis
 * space, minus two inset values, by a target column width, never going below one span. The column
 * width defaults to 100 dp when the given value is zero or less.
 */
package lib.ui.widget;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import util.ResourceUtils;

public class LAutoFitGridLayoutManager extends GridLayoutManager {
	
	private int columnWidth;
	private int lastSize;
	private boolean spanCountDirty = true;
	private boolean sizeDirty = true;
	
	public LAutoFitGridLayoutManager(Context context, int columnWidth) {
		super(context, 1);
		this.setColumnWidth(computeColumnWidth(context, columnWidth));
	}
	
	private int computeColumnWidth(Context c, int columnWidth) {
		return columnWidth > 0? columnWidth : ResourceUtils.dp(c, 100); 
	}

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
		int width = getWidth();
		int height = getHeight();
		
		// A change of width forces a recount even when the span flag is clear.
		if (width != lastSize) {
			sizeDirty = true;
			lastSize = width;
		}
		
		if ((spanCountDirty && columnWidth > 0 && width > 0 && height > 0) || sizeDirty) {
			int totalSpace;
			if (getOrientation() == RecyclerView.VERTICAL) {
				totalSpace = width - g0() - f0();
			} else {
				totalSpace = height - h0() - e0();
			}
			// E.g. 1000 px of space and 300 px columns gives 3 spans; space narrower than one
			// column still gives 1.
			int spanCount = Math.max(1, totalSpace / columnWidth);
			this.setSpanCount(spanCount);
			spanCountDirty = false;
			sizeDirty = false;
		}
		
		super.onLayoutChildren(recycler, state);
	}

	public void setColumnWidth(int newColumnWidth) {
		if (newColumnWidth > 0 && newColumnWidth != columnWidth) {
			columnWidth = newColumnWidth;
			spanCountDirty = true;
		}
	}
}
