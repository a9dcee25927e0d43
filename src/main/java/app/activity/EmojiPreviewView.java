/*
 * Previews a row of emojis in a custom View. Each setter updates the glyph list, alpha, hue or
 * spacing and calls invalidate. onDraw centres the glyphs in the padded area and shrinks them
 * evenly when they do not fit, then hands the drawing to ShadowRenderer.
 */
package app.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.view.View;

import shape.BlendModes;
import shape.ColorFilterParams;
import shape.EmojiCodeList;
import shape.EmojiSplitter;
import shape.ShadowRenderer;

/**
 * The row of emojis being put together in the emoji picker, drawn as the emoji object draws
 * them: each glyph as high as the view, with the spacing (percent of a glyph), hue and alpha
 * being chosen.
 */
public class EmojiPreviewView extends View {

    /**
     * Owned by the view: setEmojiList copies into it and getEmojiList copies out, so an outside
     * list never shares it.
     */
    private final EmojiCodeList emojiList = new EmojiCodeList();
    /**
     * Rebuilt on every setHue, and only used while the hue is not zero.
     */
    private final ColorFilterParams colorMatrix = new ColorFilterParams();
    private int emojiAlpha = 255;
    private int hue = 0;
    private int spacing = 0;

    public EmojiPreviewView(Context context) {
        super(context);
    }

    public void setEmojiList(EmojiCodeList list) {
        this.emojiList.setAll(list);
        invalidate();
    }

    /** A copy of the emojis. */
    public EmojiCodeList getEmojiList() {
        EmojiCodeList copy = new EmojiCodeList();
        copy.setAll(this.emojiList);
        return copy;
    }

    public int getCount() {
        return this.emojiList.size();
    }

    public void clear() {
        this.emojiList.clear();
        invalidate();
    }

    /** Adds one emoji at the end; false when the row is full. */
    public boolean appendEmoji(String name) {
        // Redraws even when the emoji was not added.
        boolean added = this.emojiList.addString(name);
        invalidate();
        return added;
    }

    /** The emojis of the text, split into glyphs, replace the row. */
    public void addEmoji(Context context, CharSequence text, boolean useCompat) {
        EmojiSplitter.emitSegments(context, this.emojiList, text, useCompat);
        invalidate();
    }

    public int getEmojiAlpha() {
        return this.emojiAlpha;
    }

    public void setEmojiAlpha(int alpha) {
        // Clamps to 0..255; for example, 300 becomes 255 and -5 becomes 0.
        this.emojiAlpha = Math.min(Math.max(alpha, 0), 255);
        invalidate();
    }

    public int getHue() {
        return this.hue;
    }

    public void setHue(int hue) {
        this.hue = hue;
        // Reset before setting, so the matrix holds only the new hue.
        this.colorMatrix.reset();
        this.colorMatrix.setValue(6, hue);
        invalidate();
    }

    public int getSpacing() {
        return this.spacing;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int n = this.emojiList.size();
        if (n <= 0) {
            return;
        }
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        if (h <= 0 || w <= 0) {
            return;
        }
        // Glyphs start as squares as high as the padded view, and spacing is a percent of that
        // size.
        float glyph = h;
        // Example: height 100, three glyphs and spacing 20 give a gap of 20 and a total of 3 × 100
        // + 2 × 20 = 340. In width 300 the scale is 300 / 340 ≈ 0.88, so glyphs are about 88 wide
        // and gaps about 18, filling the width exactly.
        float gap = this.spacing * glyph / 100.0f;
        float total = n * glyph + (n - 1) * gap;
        if (total > w) {
            float scale = w / total;
            glyph *= scale;
            gap *= scale;
            total = w;
        }
        // Centres the row by splitting any leftover width on both sides, and centres the glyph
        // vertically; for example, a scaled glyph of 88 in height 100 starts 6 below the top
        // padding.
        float x = getPaddingLeft() + (w - total) / 2.0f;
        float y = getPaddingTop() + (h - glyph) / 2.0f;
        // A hue of 0 draws without any filter.
        ColorFilter filter = this.hue != 0 ? this.colorMatrix.getColorFilter() : null;
        ShadowRenderer.getInstance().drawWithAlpha(canvas, this.emojiList, x, y, glyph, glyph, gap,
                this.emojiAlpha, filter, (BlendModes) null, false, true);
    }
}
