/*
 * Adds no layout behaviour of its own: every type and factory here forwards to GridLayout, so cell
 * placement, spans and weights behave exactly as in the platform class. A ColorGridRow can only be
 * built through the static factories, because its constructor is package-private, and
 * ColorGridParams unwraps it back to the Spec.
 */
package grid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridLayout;

/**
 * The platform GridLayout under the name the screens use. A cell position along one axis is a
 * ColorGridRow (wrapping a GridLayout.Spec); ColorGridParams places a child by its row and column
 * positions. GridLayout.spec gives a plain Spec; the other factories are GridLayout.spec under
 * the names their callers use.
 */
public class ColorGrid extends GridLayout {

    /** One axis position of a cell: start index, span, alignment and weight. */
    public static final class ColorGridRow {
        /**
         * Read directly by ColorGridParams; it is final, so a ColorGridRow never changes after
         * creation.
         */
        final Spec spec;

        ColorGridRow(Spec spec) {
            this.spec = spec;
        }
    }

    /**
     * Four constructors cover every mix of wrapped and plain specs, and all of them end in the
     * same GridLayout.LayoutParams constructor.
     */
    public static class ColorGridParams extends GridLayout.LayoutParams {
        public ColorGridParams(Spec rowSpec, Spec columnSpec) {
            super(rowSpec, columnSpec);
        }

        public ColorGridParams(ColorGridRow rowSpec, ColorGridRow columnSpec) {
            super(rowSpec.spec, columnSpec.spec);
        }

        public ColorGridParams(ColorGridRow rowSpec, Spec columnSpec) {
            super(rowSpec.spec, columnSpec);
        }

        public ColorGridParams(Spec rowSpec, ColorGridRow columnSpec) {
            super(rowSpec, columnSpec.spec);
        }
    }

    // alignments along the row axis (vertical placement in a line)
    public static final Alignment ROW_ALIGNMENT = CENTER;
    /**
     * Like ROW_ALIGNMENT, these are CENTER, which centres the child in its cell along whichever
     * axis the alignment is given for; the three names are interchangeable.
     */
    public static final Alignment COLUMN = CENTER;
    public static final Alignment DEFAULT_ANCHOR = CENTER;
    // alignments along the column axis (horizontal placement in a cell)
    public static final Alignment COLUMN_ALIGNMENT = FILL;
    /**
     * Like COLUMN_ALIGNMENT, these are all FILL, which stretches the child to the full cell along
     * the axis it is used for.
     */
    public static final Alignment SPAN_ALIGNMENT = FILL;
    public static final Alignment ROW = FILL;
    public static final Alignment DEFAULT_SPAN = FILL;
    public static final Alignment defaultSpan = FILL;
    public static final Alignment defaultAlignment = FILL;

    /**
     * Constructor for building the grid in code.
     */
    public ColorGrid(Context context) {
        super(context);
    }

    /**
     * Constructor used when the grid is inflated from layout XML.
     */
    public ColorGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // the same factories under the names their callers use

    public static ColorGridRow single(int start) { return new ColorGridRow(spec(start)); }
    /**
     * A span of one cell at start, with the default alignment and no weight; identical to the
     * other single-argument factories beside it.
     */
    public static ColorGridRow rowOf(int start) { return new ColorGridRow(spec(start)); }
    public static ColorGridRow rowSpec(int start) { return new ColorGridRow(spec(start)); }
    public static ColorGridRow colSpec(int start) { return new ColorGridRow(spec(start)); }
    public static ColorGridRow specAt(int start) { return new ColorGridRow(spec(start)); }
    public static ColorGridRow indexSpec(int start) { return new ColorGridRow(spec(start)); }
    public static ColorGridRow fixedColumnSpec(int start) { return new ColorGridRow(spec(start)); }

    /**
     * A weight above zero lets the cell take a share of spare space, in proportion to the weights
     * on that axis.
     */
    public static ColorGridRow weighted(int start, float weight) { return new ColorGridRow(spec(start, weight)); }
    public static ColorGridRow weightedSpec(int start, float weight) { return new ColorGridRow(spec(start, weight)); }
    public static ColorGridRow specWeighted(int start, float weight) { return new ColorGridRow(spec(start, weight)); }
    public static ColorGridRow columnSpec(int start, float weight) { return new ColorGridRow(spec(start, weight)); }
    public static ColorGridRow weightedColumnSpec(int start, float weight) { return new ColorGridRow(spec(start, weight)); }

    /**
     * Covers size cells starting at start, with a weight: start 1 with size 2 covers cells 1 and
     * 2.
     */
    public static ColorGridRow weightedSpec(int start, int size, float weight) { return new ColorGridRow(spec(start, size, weight)); }
    public static ColorGridRow weightedSpan(int start, int size, float weight) { return new ColorGridRow(spec(start, size, weight)); }
    public static ColorGridRow rowWeighted(int start, int size, float weight) { return new ColorGridRow(spec(start, size, weight)); }

    /**
     * One cell with the given alignment, for instance CENTER or FILL from above.
     */
    public static ColorGridRow rowSpec(int start, Alignment alignment) { return new ColorGridRow(spec(start, alignment)); }
    public static ColorGridRow columnSpec(int start, Alignment alignment) { return new ColorGridRow(spec(start, alignment)); }
    public static ColorGridRow alignedSpec(int start, Alignment alignment) { return new ColorGridRow(spec(start, alignment)); }
    public static ColorGridRow specAligned(int start, Alignment alignment) { return new ColorGridRow(spec(start, alignment)); }
    public static ColorGridRow track(int start, Alignment alignment) { return new ColorGridRow(spec(start, alignment)); }

    /**
     * size cells from start, with the given alignment.
     */
    public static ColorGridRow span(int start, int size, Alignment alignment) { return new ColorGridRow(spec(start, size, alignment)); }
    public static ColorGridRow rowSpan(int start, int size, Alignment alignment) { return new ColorGridRow(spec(start, size, alignment)); }
    public static ColorGridRow spanSpec(int start, int size, Alignment alignment) { return new ColorGridRow(spec(start, size, alignment)); }
    public static ColorGridRow specSpan(int start, int size, Alignment alignment) { return new ColorGridRow(spec(start, size, alignment)); }
    public static ColorGridRow spanColumnSpec(int start, int size, Alignment alignment) { return new ColorGridRow(spec(start, size, alignment)); }
    public static ColorGridRow trackSpan(int start, int size, Alignment alignment) { return new ColorGridRow(spec(start, size, alignment)); }
}
