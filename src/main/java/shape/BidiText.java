/*
 * Builds one line of text from plain runs and emoji spans in order, keeping the run list and a
 * concatenated string side by side. Callers add runs with addText and addSpan, then call build,
 * which freezes the builder into the string that measuring and text paths read. drawDecorations
 * walks the same runs and advances by each run's measured width to place the spans.
 */
package shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Spanned;
import android.text.style.ReplacementSpan;

import java.util.ArrayList;

/**
 * One line of text as runs of plain text and emoji spans (from EmojiSplitter), with the whole
 * line as a plain string for measuring and for text paths.
 */
public class BidiText {

    private final ArrayList<SpanText> items = new ArrayList<>();
    private final StringBuilder builder = new StringBuilder();
    private String text = "";

    public BidiText() {
    }

    public BidiText(String str) {
        // Builds straight away, so getText is ready after this constructor.
        addText(str, 0, str.length());
        build();
    }

    public BidiText(BidiText other) {
        // addAll copies references: the copy shares the SpanText objects but has its own list and
        // builder, so later additions stay separate.
        this.items.addAll(other.items);
        this.builder.append(other.builder);
        this.text = other.text;
    }

    public void addText(CharSequence str, int start, int end) {
        // An empty or reversed range adds no run.
        if (end > start) {
            String part = str.subSequence(start, end).toString();
            this.items.add(new SpanText(part));
            this.builder.append(part);
        }
    }

    public void addSpan(ReplacementSpan span, Spanned str, int start, int end) {
        // Unlike addText, this adds a run even for an empty range.
        String part = str.subSequence(start, end).toString();
        this.items.add(new SpanText(part, span, str, start, end));
        this.builder.append(part);
    }

    /** Ends the building; getText then holds the whole line. */
    public void build() {
        // Until this runs, getText returns the text of the last build, or "" for a new line.
        this.text = this.builder.toString();
    }

    public String getText() {
        return this.text;
    }

    public ArrayList<SpanText> getItems() {
        return this.items;
    }

    /** Measures the line with the paint: its ink bounds when drawn at the origin. */
    public void applyStyle(Paint paint, Rect bounds) {
        // Measures the built text only, so runs added after build are left out.
        paint.getTextBounds(this.text, 0, this.text.length(), bounds);
    }

    /**
     * Draws the emoji spans of the line, drawn as text at (x, y), over their places; the lines
     * ascent and descent give the height they take.
     */
    public void drawDecorations(Canvas canvas, float x, float y, Paint paint, int ascent, int descent) {
        float offset = 0;
        for (SpanText item : this.items) {
            // Each span is drawn with y as the baseline, its top at y + ascent and its bottom at y
            // + descent, at the x where its run starts.
            item.drawSpan(canvas, x + offset, (int) (y + ascent), (int) y, (int) (y + descent), paint);
            // Advancing by each run's measured text keeps spans in step with the plain string
            // drawn at x with the same paint.
            offset += paint.measureText(item.text);
        }
    }
}
