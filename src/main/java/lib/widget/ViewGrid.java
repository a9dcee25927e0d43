package lib.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;

import java.util.List;

/**
 * <p>Grid view used to distribute a set of views on two axes based on their order in the master set.<p/>
 */
public class ViewGrid extends FrameLayout {
    // Fields.
    private final View[][] cellsPerLine = new View[2][];
    private final int[] rowCounts = new int[2];
    private final int[] lineCounts = new int[2];
    private final LinearLayout[] groupLayouts = new LinearLayout[2];
    private final LinearLayout[][] rowLayouts = new LinearLayout[2][];
    private final LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
    private View[] views;
    private boolean portrait = true;
    private boolean fillCellFirstPortrait = false;
    private boolean fillCellFirstLandscape = true;

    /**
     * Initializes a new instance of the object.
     *
     * @param context        The package context.
     * @param view          The views to display.
     * @param cols The number of cells per line in the portrait layout.
     * @param lines   The number of cells per line in the landscape layout.
     */
    public ViewGrid(Context context, List<View> view, int cols, int lines) {
        super(context);
        // Body.
        int c = view.size();
        views = new View[c];

        for (int i = 0; i < c; ++i) {
            views[i] = view.get(i);
        }

        rowCounts[0] = cols;
        rowCounts[1] = lines;

        // Only builds the layouts. Nothing is placed in them until distribute() is called.
        rebuild(context);
    }

    /**
     * Initializes a new instance of the object.
     *
     * @param context        The package context.
     * @param view          The views to display.
     * @param cols The number of cells per line in the portrait layout.
     * @param lines   The number of cells per line in the landscape layout.
     */
    public ViewGrid(Context context, View[] view, int cols, int lines) {
        // Keeps the caller's array itself rather than a copy, so later changes to it show up
        // through getViews().
        super(context);
        // Body.
        views = view;
        rowCounts[0] = cols;
        rowCounts[1] = lines;
        rebuild(context);
    }

    /**
     * Builds the layout for index 0 (portrait) or 1 (landscape). The cell count per line must be
     * at least 1, because zero throws ArithmeticException.
     */
    private void buildGroup(Context context, int index) {
        // Vars.
        int c = views.length;
        int fs = rowCounts[index];
        // Example: 7 views with 3 per line gives 3 lines and 3 × 3 − 7 = 2 Space fillers, so every
        // line is full.
        int cn = c / fs;
        int rm = views.length % fs;

        // Create space cells
        if (rm != 0) {
            lineCounts[index] = cn + 1;

            // Allocate the array.
            cellsPerLine[index] = new View[(lineCounts[index] * rowCounts[index]) - views.length];

            // Fill the array.
            for (int i = 0; i < cellsPerLine[index].length; ++i) {
                cellsPerLine[index][i] = new Space(context);
            }
        } else {
            lineCounts[index] = cn;
            cellsPerLine[index] = null;
        }

        // Create root layout.
        groupLayouts[index] = new LinearLayout(context);
        // Portrait puts vertical lines side by side. Landscape stacks horizontal lines.
        groupLayouts[index].setOrientation((index == 0) ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        groupLayouts[index].setVisibility(View.GONE);
        addView(groupLayouts[index], new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Create the line layouts.
        rowLayouts[index] = new LinearLayout[lineCounts[index]];

        // Create container row layouts if necessary.
        if (rowCounts[index] == 1) {
            // With one cell per line, every line is the group layout itself, so all cells go
            // straight into it.
            for (int i = 0; i < lineCounts[index]; ++i) {
                rowLayouts[index][i] = groupLayouts[index];
            }
        } else {
            for (int i = 0; i < lineCounts[index]; ++i) {
                rowLayouts[index][i] = new LinearLayout(context);
                rowLayouts[index][i].setOrientation((index == 0) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                groupLayouts[index].addView(rowLayouts[index][i], cellParams);
            }
        }
    }

    /**
     * Copies the list and rebuilds both groups, then places the views using the last orientation.
     */
    public void setViewsFromList(List<View> value) {
        // Vars.
        int c = value.size();
        views = new View[c];

        for (int i = 0; i < c; ++i) {
            views[i] = value.get(i);
        }

        rebuild(getContext());
        distribute(portrait);
    }

    public void setViews(View[] views) {

        this.views = views;
        rebuild(getContext());
        distribute(portrait);
    }

    /**
     * Throws away both groups and builds fresh ones. The views are placed again only by
     * distribute().
     */
    public void rebuild(Context context) {

        this.removeAllViews();
        buildGroup(context, 0);
        buildGroup(context, 1);
    }

    /**
     * Moves every view and filler into the chosen group. removeFromParent lets the same view move
     * between groups.
     */
    public void distribute(boolean portrait) {

        // Save the state.
        this.portrait = portrait;

        // Vars.
        int index = (portrait) ? 0 : 1;

        // Place the cells.
        if ((portrait) ? fillCellFirstPortrait : fillCellFirstLandscape) {

            int i;
            // Fill-first order: view i goes to line i / perLine. With 7 views and 3 per line, the
            // lines get 0–2, 3–5, and 6 plus two fillers.
            for (i = 0; i < views.length; ++i) {
                rowLayouts[index][i / rowCounts[index]].addView(ViewUtils.removeFromParent(views[i]), cellParams);
            }

            if (cellsPerLine[index] != null) {
                for (int j = 0; j < cellsPerLine[index].length; ++j, ++i) {
                    rowLayouts[index][i / rowCounts[index]].addView(ViewUtils.removeFromParent(cellsPerLine[index][j]), cellParams);
                }
            }
        } else {

            // Vars.
            int f = lineCounts[index];
            int i;

            for (i = 0; i < views.length; ++i) {
                rowLayouts[index][i % f].addView(ViewUtils.removeFromParent(views[i]), cellParams);
            }

            if (cellsPerLine[index] != null) {
                for (int j = 0; j < cellsPerLine[index].length; ++j, ++i) {
                    rowLayouts[index][i % f].addView(ViewUtils.removeFromParent(cellsPerLine[index][j]), cellParams);
                }
            }
        }

        // Apply the layout.
        groupLayouts[0].setVisibility((portrait) ? VISIBLE : GONE);
        // index == 1 means landscape, so exactly one group is visible.
        groupLayouts[1].setVisibility((index == 1) ? VISIBLE : GONE);
    }

    public View[] getViews() {
        return this.views;
    }

    public void setFillCellFirstLandscape(boolean value) {
        this.fillCellFirstLandscape = value;
    }

    public void setFillCellFirstPortrait(boolean value) {
        this.fillCellFirstPortrait = value;
    }

    // The methods above under the other names screens call them by.

    public void setHorizontal(boolean portrait) {
        distribute(portrait);
    }

    public void updateLayout(boolean portrait) {
        distribute(portrait);
    }

    public void setCompactMode(boolean portrait) {
        distribute(portrait);
    }
}
