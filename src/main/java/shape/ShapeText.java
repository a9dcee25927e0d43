/*
 * Draws an editable block of text as a vector path that is stretched to fill the shape's
 * rectangle. Setting the text splits it into paragraph lines, and measuring fills in each line's
 * bounds, the font's extreme ascent and descent, the spacing between lines and the overall text
 * bounds. Building the path reads those cached values, places each line by its alignment, and
 * scales the whole outline into the target rectangle. When aspect ratio is kept, the same text
 * bounds drive layout, dimension calculation and resizing. Properties round-trip through
 * preferences and a settings store, and any change to the text, font or line height triggers
 * re-measuring.
 */
package shape;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import util.ResourceUtils;

public class ShapeText extends BaseRectShape {
    private String text;
    /**
     * Zero places lines at the left edge, 1 centers them and 2 right-aligns them within the widest
     * line; any other value is treated like zero.
     */
    private int align = 0;
    private FontInfo font;
    private String fontSource;
    /**
     * Rebuilt by rebuildLines; lineBounds is kept at the same length so both arrays can be indexed
     * together.
     */
    private BidiText[] lines;
    private Rect[] lineBounds;
    private int lineSpacing;
    /**
     * Line spacing as a percentage of the font's ascent-to-descent height; the load paths clamp it
     * to 50–150.
     */
    private int lineHeight = 100;
    private boolean keepAspectRatio = false;

    private final Paint paint;
    private final Rect lineRect = new Rect();
    /**
     * Font ascent and descent widened to cover every line's ink, so ascent is at most the font
     * ascent and descent at least the font descent.
     */
    private int ascent, descent;
    private final Rect textBounds = new Rect();
    private final Paint.FontMetricsInt fontMetrics = new Paint.FontMetricsInt();
    private final Path textPath = new Path();
    private final Path linePath = new Path();
    private final Matrix matrix = new Matrix();

    public ShapeText(Context ctx) {
        super(ctx);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.WHITE);
        paint.setTextSize(100);
        paint.setStyle(Paint.Style.FILL);
        PaintCompat.applyButtCapWorkaround(paint);

        // Runs rebuildLines and measureLines so that the lines, bounds and metrics exist before
        // any layout or drawing.
        setText("");
    }

    @Override
    protected void computeLayout(RectF dst, RectF gridTarget, int gc) {
        // Without kept aspect ratio the base layout applies; with it, empty text bounds leave dst
        // unchanged.
        if (!keepAspectRatio) {
            super.computeLayout(dst, gridTarget, gc);
            return;
        }
        float tw = textBounds.width();
        float th = textBounds.height();
        if (tw <= 0 || th <= 0) {
            return;
        }
        layoutKeepingRatio(dst, gridTarget, gc, tw, th);
    }

    private void rebuildLines() {
        String source = text;
        // Blank or null text falls back to a string from the app resources, so the shape always
        // has something to measure.
        if (source == null || source.trim().isEmpty()) {
            source = ResourceUtils.getString(getContext(), 617);
        }
        String[] paragraphs = source.split("\n");
        lines = new BidiText[paragraphs.length];
        for (int i = 0; i < paragraphs.length; i++) {
            lines[i] = EmojiSplitter.buildSegments(paragraphs[i]);
        }
        lineBounds = new Rect[lines.length];
    }

    private void measureLines() {
        paint.setTypeface(font != null ? font.getTypeface(getContext()) : null);
        paint.getFontMetricsInt(fontMetrics);
        int minTop = fontMetrics.ascent;
        int maxBottom = fontMetrics.descent;
        for (int i = 0; i < lines.length; i++) {
            // applyStyle leaves the line's bounds in lineRect, which the loop then reads.
            lines[i].applyStyle(paint, lineRect);
            if (i > 0) {
                // Only the horizontal extent is merged here; the vertical extent is replaced after
                // the loop by the spacing-based height.
                if (lineRect.left < textBounds.left) textBounds.left = lineRect.left;
                if (lineRect.right > textBounds.right) textBounds.right = lineRect.right;
            } else {
                textBounds.set(lineRect);
            }
            if (lineRect.top < minTop) minTop = lineRect.top;
            if (lineRect.bottom > maxBottom) maxBottom = lineRect.bottom;
            lineBounds[i] = new Rect(lineRect);
        }
        ascent = minTop;
        descent = maxBottom;

        // Example: ascent -80 and descent 20 give a base of 100; at lineHeight 120 the spacing is
        // 120, so three lines make textBounds 360 high.
        int baseLineSpacing = -ascent + descent;
        lineSpacing = baseLineSpacing * lineHeight / 100;

        textBounds.top = 0;
        textBounds.bottom = lineSpacing * lines.length;
    }

    /**
     * Resizes the box to the largest rectangle with the text's proportions that fits inside it,
     * keeping the center; pinned shapes are left alone.
     */
    private void applyAspectRatio() {
        if (!keepAspectRatio) return;
        if (isPinned()) return;
        float bw = getAbsWidth();
        float bh = getAbsHeight();
        float tw = textBounds.width();
        float th = textBounds.height();
        // Fit the text bounds inside the current box
        float scale = Math.min(bw / tw, bh / th);
        float newW = Math.max(tw * scale, 1f);
        float newH = Math.max(th * scale, 1f);
        // Differences under one pixel are ignored, so rounding cannot cause a resize loop through
        // onSizeChanged.
        if (Math.abs(newW - getAbsWidth()) < 1f && Math.abs(newH - getAbsHeight()) < 1f) return;
        setSizeCentered(newW, newH);
    }

    @Override
    protected void buildTextPath(Path pathTarget, RectF bounds) {
        paint.setTypeface(font != null ? font.getTypeface(getContext()) : null);

        textPath.reset();

        // Center the glyphs vertically within the line spacing
        float currentY = 0;
        int totalH = -ascent + descent;
        currentY += (lineSpacing - totalH) * 0.5f;
        if (lines.length > 0) {
            // tb is the empty space above the first line's ink and bb the empty space below the
            // last line's ink; shifting by half their difference balances the ink vertically, so
            // 10 and 10 give no shift.
            int tb = lineBounds[0].top - ascent;
            int bb = descent - lineBounds[lines.length - 1].bottom;
            currentY += (bb - tb) / 2.0f;
        }

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].getText();
            Rect bb = lineBounds[i];

            float align;
            // Center example: textBounds spanning 0 to 200 and a line spanning 0 to 100 give (200
            // - 100 - 0) / 2 = 50.
            if (this.align == 1)
                align = ((textBounds.left + textBounds.right) - bb.right - bb.left) / 2.0f;
            else if (this.align == 2)
                align = textBounds.right - bb.right;
            else
                align = 0.0f;

            // currentY is the top of the line, so subtracting the negative ascent moves down to
            // the baseline.
            float baseY = currentY - ascent;
            linePath.reset();
            paint.getTextPath(line, 0, line.length(), align, baseY, linePath);
            textPath.addPath(linePath);
            currentY += (int) lineSpacing;
        }

        matrix.reset();
        // Moves the top-left of textBounds onto the top-left of bounds, then scales about that
        // corner so the text fills bounds.
        matrix.postTranslate(bounds.left - textBounds.left, bounds.top - textBounds.top);
        float sx = bounds.width() / textBounds.width();
        float sy = bounds.height() / textBounds.height();
        // A pinned shape uses the vertical factor on both axes, so its glyphs keep their
        // proportions instead of stretching to the width.
        float msx = isPinned() ? sy : sx;
        matrix.postScale(msx, sy, bounds.left, bounds.top);
        textPath.transform(matrix);

        pathTarget.set(textPath);
    }

    @Override
    protected void buildReferencePath(Path pathTarget, RectF bounds) {
        // The reference outline is a single default-typeface "A" stretched to the bounds,
        // independent of the current text and font.
        paint.setTypeface(null);
        Path refPath = new Path();
        paint.getTextBounds("A", 0, 1, lineRect);
        paint.getTextPath("A", 0, 1, 0, 0, refPath);
        matrix.reset();
        matrix.postTranslate(bounds.left - lineRect.left, bounds.top - lineRect.top);
        float sx = bounds.width() / lineRect.width();
        float sy = bounds.height() / lineRect.height();
        matrix.postScale(sx, sy, bounds.left, bounds.top);
        refPath.transform(matrix, pathTarget);
    }

    @Override
    protected boolean usesPath() { return true; }

    @Override
    public String getTypeName() {
        return "ShapeText";
    }

    @Override
    public void loadSettings() {
        super.loadSettings();
        String key = getTypeName();
        // Preferences are keyed by the type name, so every ShapeText shares the same stored
        // defaults.
        String fontKey = ShapePrefs.getString(key + ".Font", FontInfo.getDefaultFont().getKey());
        font = FontInfo.findByKey(fontKey);
        fontSource = ShapePrefs.getString(key + ".FontSource", "");
        align = ShapePrefs.getInt(key + ".Align", 0);
        // Out-of-range stored values are clamped: 200 becomes 150 and 30 becomes 50.
        lineHeight = Math.min(Math.max(ShapePrefs.getInt(key + ".LineHeight", 100), 50), 150);
        keepAspectRatio = ShapePrefs.getBoolean(key + ".KeepAspectRatio", false);
    }

    @Override
    public void saveSettings() {
        super.saveSettings();
        String key = getTypeName();
        ShapePrefs.putString(key + ".Font", font.getKey());
        ShapePrefs.putString(key + ".FontSource", fontSource);
        ShapePrefs.putInt(key + ".Align", align);
        ShapePrefs.putInt(key + ".LineHeight", lineHeight);
        ShapePrefs.putBoolean(key + ".KeepAspectRatio", keepAspectRatio);
    }

    @Override
    protected void readProperties(SettingsStore store) {
        super.readProperties(store);
        // Each current value doubles as the default, so keys missing from the store leave fields
        // unchanged.
        text = store.getString("text", text);
        font = store.getSetting("textFont", font);
        fontSource = store.getString("textFontSource", fontSource);
        align = store.getInt("textAlign", align);
        lineHeight = Math.min(Math.max(store.getInt("textLineHeight", lineHeight), 50), 150);
        keepAspectRatio = store.getBoolean("textKeepAspectRatio", keepAspectRatio);

        // Reading can change the text, font and line height, so the lines are rebuilt and measured
        // again afterwards.
        rebuildLines();
        measureLines();
    }


    @Override
    public float computeDimension(float fixed, float calcSize, boolean calcIsWidth) {
        if (keepAspectRatio) {
            float tw = textBounds.width();
            float th = textBounds.height();
            if (tw > 0 && th > 0) {
                // Scales calcSize by the text proportions: 200x100 text with calcIsWidth true and
                // calcSize 50 returns 25, otherwise 100.
                return calcIsWidth ? calcSize * th / tw : calcSize * tw / th;
            }
            return calcSize;
        }
        return super.computeDimension(fixed, calcSize, calcIsWidth);
    }

    @Override
    protected void writeProperties(SettingsStore store) {
        super.writeProperties(store);
        store.putString("text", text);
        store.putSetting("textFont", font);
        store.putString("textFontSource", fontSource);
        store.putInt("textAlign", align);
        store.putInt("textLineHeight", lineHeight);
        store.putBoolean("textKeepAspectRatio", keepAspectRatio);
    }

    @Override
    protected boolean hasChanged(SettingsStore store) {
        // Text is compared against a null default, so a store without the text key counts as
        // changed whenever text is non-null.
        if (super.hasChanged(store)) return true;
        if (text == null) {
            if (store.getString("text", null) != null) return true;
        } else if (!text.equals(store.getString("text", null))) {
            return true;
        }
        if (font == null ? store.getSetting("textFont", font) != null
                : !font.equals(store.getSetting("textFont", font))) return true;
        if (align != store.getInt("textAlign", align)) return true;
        if (lineHeight != store.getInt("textLineHeight", lineHeight)) return true;
        if (keepAspectRatio != store.getBoolean("textKeepAspectRatio", keepAspectRatio)) return true;
        return false;
    }

    @Override
    public SelectableItem createView(Context ctx) {
        // Builds a fresh ShapeText for the context and lets cloneFrom transfer this shape's state.
        ShapeObject copy = new ShapeText(ctx);
        copy.cloneFrom(this);
        return copy;
    }

    @Override
    public boolean allowsTextEdit() {
        return true;
    }

    public String getText() {
        return text;
    }

    @Override
    public boolean keepsAspectRatio() {
        return keepAspectRatio;
    }

    @Override
    public void setKeepAspectRatio(boolean keepAspectRatio) {
        super.setKeepAspectRatio(keepAspectRatio);
        // Only an actual change re-measures; the superclass is notified either way.
        if (keepAspectRatio != this.keepAspectRatio) {
            this.keepAspectRatio = keepAspectRatio;
            measureLines();
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // Each size change re-fits the box to the text proportions when aspect ratio is kept.
        applyAspectRatio();
    }

    public FontInfo getFont() {
        return font;
    }

    public void setFont(FontInfo f) {
        // The new font is compared against the current one, and only a different font triggers
        // measuring.
        if (!f.equals(font)) {
            font = f;
            measureLines();
        }
    }

    public String getFontSource() {
        return fontSource;
    }

    public void setFontSource(String fontSource) {
        // Only stored and compared; setting it does not re-measure.
        this.fontSource = fontSource;
    }

    public int getAlign() {
        return align;
    }

    public void setAlign(int align) {
        // Example: 5 becomes 0, while 1 and 2 are kept.
        this.align = (align == 1 || align == 2) ? align : 0;
    }

    public int getLineHeight() {
        return lineHeight;
    }

    public void setLineHeight(int lineHeight) {
        // Unlike the load paths, this setter does not clamp; an unchanged value skips the
        // re-measure.
        if (lineHeight != this.lineHeight) {
            this.lineHeight = lineHeight;
            measureLines();
        }
    }

    public void setText(String text) {
        this.text = text;
        rebuildLines();
        measureLines();
    }

    @Override
    public void onLoaded() {
        super.onLoaded();
        // After loading, the box is re-fitted to the text proportions, since the measured text may
        // differ from the saved size.
        applyAspectRatio();
    }

    @Override
    public void copyFrom(ShapeObject src) {
        super.copyFrom(src);
        // Copies text state only from another ShapeText and then rebuilds and measures, because
        // the cached lines and bounds are not copied.
        if (src instanceof ShapeText) {
            ShapeText st = (ShapeText) src;
            this.text = st.text;
            this.font = st.font;
            this.fontSource = st.fontSource;
            this.align = st.align;
            this.lineHeight = st.lineHeight;
            this.keepAspectRatio = st.keepAspectRatio;
            rebuildLines();
            measureLines();
        }
    }

}
