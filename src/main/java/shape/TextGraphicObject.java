/*
 * Models an editable text item: a template string and its value map are rendered, split into line
 * segments, laid out with Paint metrics and drawn onto a Canvas as a background, shadow, outline,
 * fill and inner shadow. setTextContent (called from loadState) fills lines; updateBounds, used by
 * onLayout, onDragEnd, drawText and getChildren, lays them out twice through layoutHorizontal or
 * layoutVertical, first at a base size of 100 and then at the current textSize. Each layout pass
 * overwrites the shared paint, textBounds, ascent, descent, maxLineWidth and longestLineIndex, so
 * callers read them right after the pass that produced them. Style state persists through
 * saveState and loadState under "text…" keys, and loadState also reads older combined keys such as
 * textColors and textPadding.
 */
package shape;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;

import app.storage.Template;
import app.text.BreakIteratorHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TextGraphicObject extends SelectableItem {

    /**
     * True on SDK 30 (R) and above; drawText calls ShapeStyles.applyStrokeStyle only when it is
     * set.
     */
    public static final boolean apiAtLeast30 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;

    /**
     * Shared by every instance; each constructor calls updateLocale on it with its own context,
     * and setTextContent passes it to TextSegment.splitText when breaking rendered lines.
     */
    private static final BreakIteratorHolder fontLoader = new BreakIteratorHolder();
    private String text = "";
    /**
     * Raw map of values that setTextContent merges into the Template built from text; saved and
     * restored under the "textMap" key.
     */
    private final Map textMap = new HashMap<>();
    /**
     * Passed unchanged to TextSegment.splitText; -1 is both the field default and the default read
     * from settings.
     */
    private int wrapLength = -1;
    private boolean wrapBreakWord = false;
    /**
     * Segments built by setTextContent, one or more per "\n"-separated piece of the rendered
     * template; only setTextContent and copyFrom replace them, while layout and drawing write
     * measured values into each segment.
     */
    private final ArrayList<TextSegment> lines = new ArrayList<>();

    private FontInfo font = FontInfo.getDefaultFont();

    private String fontSource = "";

    /**
     * When true, horizontal text is drawn from glyph paths; when false and no outline, inner
     * shadow or vertical orientation forces paths, drawText draws the strings directly.
     */
    private boolean vectorMode = true;
    /**
     * Bit flags: bit 0 and bit 1 are passed as the two booleans of TextStyler.applyTextStyle in
     * both layout methods.
     */
    private int fontStyle = 0;
    /**
     * A value of zero or less marks the size as unset; onLayout then derives a size from the
     * parent bounds.
     */
    private float textSize = 0.0f;

    private final BackgroundFill fillColor = new BackgroundFill(Color.WHITE, Color.WHITE);
    private final BackgroundFill outlineColor = new BackgroundFill(Color.BLACK, Color.BLACK);
    private final BackgroundFill backgroundColor = new BackgroundFill(0x00FFFFFF, 0x00FFFFFF);

    /**
     * Percentage that scales the stroke: drawText uses 0.15 * textSize * outlineSize / 100, so
     * textSize 100 with the default 32 gives 4.8 layout pixels before scaling, and 0 disables the
     * outline pass.
     */
    private int outlineSize = 32;

    /**
     * Passed to ShapeStyles.applyStrokeStyle on SDK 30 and later only.
     */
    private int outlineCap = 1;
    private int align = 1; // 0: Left, 1: Center, 2: Right
    private int verticalAlign = 1; // 0: Top, 1: Center, 2: Bottom
    /**
     * isVertical treats 1 and 2 as vertical unless the item is pinned; 2 only reverses which line
     * is placed in the first column.
     */
    private int orientation = 0;   // 0: Horizontal, 1: Vertical, 2: Vertical with reversed line order

    private int letterSpacing = 0; // Percentage of the text size, clamped to -25..25 on load
    private int lineHeight = 100;  // Stored as percentage (e.g. 100 => 1.0em, 150 => 1.5em)
    /**
     * Percent of the text size per side; padding in pixels for both sides is textSize * paddingX *
     * 2 / 100, so textSize 40 and paddingX 10 give 8 px, 4 on each side.
     */
    private int paddingX = 10;
    private int paddingY = 10;
    /**
     * Zero draws the background as a plain rectangle; any positive value draws a rounded shape
     * through RoundCornerPaths using backgroundRoundCorners.
     */
    private int backgroundRound = 0;
    /**
     * Corner selector passed to RoundCornerPaths.addRoundedRect; 15 equals 0b1111, the same
     * default loadState uses.
     */
    private int backgroundRoundCorners = 15;

    /**
     * Used by onLayout to place the fitted box relative to the item's origin.
     */
    private final Alignment initialPosition = new Alignment(true);
    /**
     * Set through setCentered and loadState; switches onDragEnd to the fitted size and makes
     * getAspectFitted and applyAspect use the text's own aspect ratio.
     */
    private boolean keepAspectRatio = false;

    /**
     * Blur amounts kept in 0..100 by their setters, which rebuild the matching BlurMaskFilter from
     * 100 minus the value.
     */
    private int textBlur = 0;
    private int outlineBlur = 0;
    private int backgroundBlur = 0;

    /**
     * Path-based warp; drawText applies it only to horizontal text with a non-empty warp.
     */
    private final PathTextStyle warp = new PathTextStyle();

    /**
     * One Paint is reused by layout and by every draw step; each step sets style, shader, mask
     * filter, colour and xfermode, then resets what it changed, so a later step relies on the
     * earlier one having cleaned up.
     */
    private final Paint paint;
    /**
     * Scale from layout units to object pixels, applied to segment paths; it carries no
     * translation in drawText because the canvas is translated instead.
     */
    private final Matrix transformMatrix = new Matrix();
    /**
     * Box of the last layout pass in layout units: horizontally the union of segment left/right
     * edges with a height of line pitch times line count, vertically the union of top/bottom edges
     * with a width of column pitch times column count.
     */
    private final Rect textBounds = new Rect();

    /** Computed padding in absolute pixels (scaled by textSize) for current font. */
    private float paddingPxX = 0, paddingPxY = 0;

    /**
     * Set at base size 100 so their ratio stays the same for any textSize; onDragEnd,
     * getAspectFitted and applyAspect use that ratio.
     */
    private float boundsWidth, boundsHeight; // Text bounds plus padding at text size 100
    private float fitWidth, fitHeight;      // Object size that fits the text at the current text size
    /** Orientation used during last updateBounds — for aspect ratio switch logic. */
    private int lastOrientation = 0;

    /**
     * Font metric ascent (negative, above the baseline) widened by any segment whose bounds reach
     * higher; descent likewise widened downward.
     */
    private int ascent = 0;
    private int descent = 0;
    /**
     * Despite the name, holds the line pitch after horizontal layout ((descent - ascent) *
     * lineHeight / 100) and the column pitch after vertical layout.
     */
    private int maxLineWidth = 0;

    /** Index of the line that produced the maximum line width during the last layout pass. */
    private int longestLineIndex = -1;

    /**
     * Scratch path for a single character while vertical columns are assembled.
     */
    private final Path glyphPath = new Path();
    private final Paint.FontMetricsInt fontMetrics = new Paint.FontMetricsInt();

    /**
     * Created on first use by a rounded background and reused on later draws.
     */
    private RectF backgroundRect;
    private Path backgroundPath;

    private BlurMaskFilter textBlurFilter = null;
    private BlurMaskFilter outlineBlurFilter = null;
    private BlurMaskFilter backgroundBlurFilter = null;
    /**
     * Created the first time an inner shadow is drawn; SRC_ATOP keeps the inner shadow only where
     * the fill was already painted in the off-screen layer.
     */
    private PorterDuffXfermode shadowXfermode = null;

    /**
     * Builds the mask filters for the outer and inner shadow from a blur radius in device pixels.
     */
    private final ShadowEffect shadow = new ShadowEffect("LGraphicTextObject.Shadow");
    private final ShadowEffect innerShadow = new ShadowEffect("LGraphicTextObject.InnerShadow");

    /**
     * Sets up the shared Paint with antialiasing and round joins and caps, refreshes the shared
     * fontLoader's locale, then applies PaintCompat's butt-cap workaround last so it can adjust
     * the cap set above.
     */
    public TextGraphicObject(Context context) {
        super(context);
        paint = new Paint();
        paint.setAntiAlias( true );
        paint.setDither( false );
        paint.setFilterBitmap( true );
        paint.setStrokeJoin( Paint.Join.ROUND );
        paint.setStrokeCap( Paint.Cap.ROUND );
        paint.setColor( Color.WHITE );

        fontLoader.updateLocale(context);

        PaintCompat.applyButtCapWorkaround( paint );
    }

    /**
     * Writes a value map under the same "textMap" key that loadState reads back into
     * setTextContent.
     */
    public static void putTextMap(final SettingsStore settings, Map map) {
        settings.putMap("textMap", map);
    }

    /**
     * Parses comma-separated decimal ints into the given array in place and returns it; opaque
     * white must be written as -1, because 0xFFFFFFFF is negative as an int and parseInt reads
     * only signed decimals. Entries beyond the array length are ignored. With fewer entries than
     * slots, or any entry that fails to parse, every slot becomes opaque white and the supplied
     * defaults are lost: "1,2" for six slots yields six whites.
     */
    private static int[] parseColors(String colors, int[] defaults) {
        int count = defaults.length;
        String[] colorValues = colors.split(",");
        if (colorValues.length < count) {
            Arrays.fill(defaults, 0xFFFFFFFF);
            return defaults;
        }

        for (int i = 0; i < count; i++) {
            try {
                defaults[i] = Integer.parseInt(colorValues[i]);
            } catch (Throwable ignored) {
                Arrays.fill(defaults, 0xFFFFFFFF);
                return defaults;
            }
        }
        return defaults;
    }

    /**
     * Inverts the fitted-size formula of updateBounds to get textSize from the current object
     * size: fitHeight = textSize * lines * lineHeight / 100 + textSize * 2 * paddingY / 100. A
     * height of 300 with 2 lines, lineHeight 100 and paddingY 10 gives 100 * 300 / (200 + 20) =
     * 136.4; no lines counts as one line, and vertical text uses width and paddingX.
     */
    private void updateTextSize() {
        if (isVertical())
            textSize = (100f * getAbsWidth()) / (Math.max(lines.size(), 1) * lineHeight + 2 * paddingX);
        else
            textSize = (100f * getAbsHeight()) / (Math.max(lines.size(), 1) * lineHeight + 2 * paddingY);
    }

    /**
     * Full update: lays out text, sets paint properties,
     * as well as updates fitWidth/fitHeight.
     */
    private void updateBounds(boolean midWarp) {
        float originalSize = textSize;

        // Measure pass at base size
        textSize = 100.0f;
        Typeface typeface = font.getTypeface( getContext() );
        layoutText( typeface, false );

        Typeface layoutTypeface = typeface;
        // When the chosen typeface measures to an empty box, layout is redone with the default
        // typeface, and layoutTypeface carries that choice into the second pass.
        if ((textBounds.width() <= 0 || textBounds.height() <= 0) && typeface != null) {
            layoutTypeface = null;
            layoutText( null, false );
        }

        // Adds padding for both sides at size 100: a 500 x 200 text box with paddingX and paddingY
        // 10 gives 520 x 220.
        boundsWidth = textBounds.width() + textSize * paddingX * 2f / 100f;
        boundsHeight = textBounds.height() + textSize * paddingY * 2f / 100f;
        // Recorded so onDragEnd can tell whether orientation changed between two layouts.
        lastOrientation = orientation;

        // Layout pass at actual size (needed for paddingPxX/Y and offsets)
        textSize = originalSize;
        // Per-character advances are measured in the horizontal pass only when a warp will use
        // them.
        layoutText( layoutTypeface, midWarp );
        paint.setTypeface(typeface);
        paddingPxX = textSize * paddingX * 2f / 100f;
        paddingPxY = textSize * paddingY * 2f / 100f;

        // The axis across the lines gets its size from line count, pitch and padding, and the
        // other axis follows the base-size aspect: textSize 40, two lines, lineHeight 100 and
        // paddingY 10 give fitHeight 80 + 8 = 88, and bounds of 520 x 220 give fitWidth 520 * 88 /
        // 220 = 208.
        if (isVertical()) {
            fitWidth = textSize * Math.max(lines.size(), 1) * lineHeight / 100f + paddingPxX;
            fitHeight = (boundsHeight * fitWidth) / boundsWidth;
        } else {
            fitHeight = textSize * Math.max(lines.size(), 1) * lineHeight / 100f + paddingPxY;
            fitWidth = (boundsWidth * fitHeight) / boundsHeight;
        }
    }

    /**
     * Lays out the text segments in {@link #lines}.
     * Measures each segment, records the longest segment, and computes text bounds.
     *
     * @param typeface font typeface or null for default
     * @param measure true to measure per-character advances (always done in vertical mode)
     */
    private synchronized void layoutText(Typeface typeface, boolean measure) {
        // Pinned items always take the horizontal path, because isVertical returns false for them.
        if (isVertical()) layoutVertical(typeface, measure);
        else layoutHorizontal(typeface, measure);
    }

    /**
     * Sets the paint from the current style, reads each segment's bounds and computes the widest
     * line, the line pitch and textBounds; the alpha set here is the item's own, not the effective
     * alpha drawText uses.
     */
    private void layoutHorizontal(Typeface typeface, boolean measure) {
        paint.setAlpha(getAlpha());
        paint.setTypeface(typeface);
        // The paint size is truncated to an int, so 136.4 is measured as 136.
        paint.setTextSize((int)textSize);
        // letterSpacing is a percent of the text size and Paint expects ems: 10 becomes 0.1.
        paint.setLetterSpacing(letterSpacing / 100.0f);
        paint.setStyle(Paint.Style.FILL);
        TextStyler.applyTextStyle(paint, (fontStyle & 1) != 0, (fontStyle & 2) != 0);
        paint.getFontMetricsInt(fontMetrics);

        int ascent = fontMetrics.ascent;
        int descent = fontMetrics.descent;
        int bestIndex = -1;
        int bestWidth = 0;
        int segmentCount = lines.size();
        for (int i = 0; i < segmentCount; i++) {
            TextSegment segment = lines.get(i);
            // Each segment's bounds are read right after this call as its measured box in layout
            // units.
            segment.text.applyStyle(paint, segment.bounds);
            // Only when measuring: advances[k] holds the width of boundary range k, lineWidth
            // their sum, and the segment's lineHeight field keeps the largest single advance, not
            // a height.
            if (measure) {
                segment.lineWidth = 0.0f;
                segment.lineHeight = 0.0f;
                for (int k = 0; k < segment.boundaryCount; k++) {
                    float adv = paint.measureText(segment.displayText, segment.mapOffset(k), segment.mapOffset(k + 1));
                    segment.advances[k] = adv;
                    segment.lineWidth += adv;
                    if (adv > segment.lineHeight) segment.lineHeight = adv;
                }
            }
            // The first segment seeds the box, later ones only widen left and right; the top stays
            // the first segment's top and the bottom is replaced at the end.
            if (i <= 0) textBounds.set(segment.bounds);
            else {
                if (segment.bounds.left < textBounds.left) textBounds.left = segment.bounds.left;
                if (segment.bounds.right > textBounds.right) textBounds.right = segment.bounds.right;
            }
            // A segment drawn beyond the font's metrics widens ascent or descent, so the common
            // line pitch fits it too.
            if (segment.bounds.top < ascent) ascent = segment.bounds.top;
            if (segment.bounds.bottom > descent) descent = segment.bounds.bottom;
            // The >= test sends ties to the later line: widths 200, 300, 300 select index 2.
            if (bestIndex < 0 || segment.bounds.width() >= bestWidth) {
                bestWidth = segment.bounds.width();
                bestIndex = i;
            }
        }
        this.ascent = ascent;
        this.descent = descent;
        // bestWidth is reused for the pitch: ascent -93, descent 24 and lineHeight 150 give 117 *
        // 150 / 100 = 175, and with 3 lines the box bottom becomes top + 525.
        this.maxLineWidth = bestWidth = (-ascent + descent) * lineHeight / 100;
        this.longestLineIndex = bestIndex;
        this.textBounds.bottom = this.textBounds.top + bestWidth * lines.size();
    }

    /**
     * Columns are built from per-character cells: each character gets the full font height, a
     * space gets 36% of it, and letterSpacing stretches every cell instead of spacing along the
     * baseline.
     */
    private void layoutVertical(Typeface typeface, boolean measure) {
        paint.setAlpha(getAlpha());
        paint.setTypeface(typeface);
        paint.setTextSize((int)textSize);
        // Letter spacing is applied as a vertical cell stretch below, so the paint itself uses
        // none.
        paint.setLetterSpacing(0.0f);
        paint.setStyle(Paint.Style.FILL);
        TextStyler.applyTextStyle(paint, (fontStyle & 1) != 0, (fontStyle & 2) != 0);
        paint.getFontMetricsInt(fontMetrics);

        int ascent = fontMetrics.ascent;
        int descent = fontMetrics.descent;
        int bestIndex = -1;
        int bestWidth = 0;
        int bestHeight = 0;
        int segmentCount = lines.size();
        for (int i = 0; i < segmentCount; i++) {
            TextSegment segment = lines.get(i);
            segment.text.applyStyle(paint, segment.bounds);
            // Per-column ascent and descent, widened by the segment's own bounds without changing
            // the shared values.
            int ascent1 = segment.bounds.top < ascent ? segment.bounds.top : ascent;
            int descent1 = segment.bounds.bottom > descent ? segment.bounds.bottom : descent;
            segment.lineWidth = 0.0f;
            segment.lineHeight = 0.0f;
            int htFull = -ascent1 + descent1;
            // The height of a space cell, truncated: a full cell of 117 gives (int) 42.12 = 42.
            int htTrunc = (int) (0.36f * htFull);
            int htTmp = 0;
            for (int k = 0; k < segment.boundaryCount; k++) {
                float adv = paint.measureText(segment.displayText, segment.mapOffset(k), segment.mapOffset(k + 1));
                segment.advances[k] = adv;
                segment.lineWidth += adv;
                if (adv > segment.lineHeight) segment.lineHeight = adv;
                // A cell counts as a space only when the first character of its boundary range is
                // a space.
                if (segment.displayText.charAt(segment.mapOffset(k)) == ' ')
                    htTmp += htTrunc;
                else
                    htTmp += htFull;
            }
            // The start and end fields are reused to carry the full and space cell heights to the
            // path-building code in drawText and getChildren.
            segment.start = htFull;
            segment.end = htTrunc;
            // Column box: width is the widest advance, height the sum of cells times (1 +
            // letterSpacing / 100); cells 117, 42 and 117 with spacing 10 and ascent -93 give 276
            // * 1.1 = 303.6, so the bottom is (int) 210.6 = 210.
            segment.bounds.set(0, ascent1, (int) segment.lineHeight, (int) (ascent1 + htTmp * (letterSpacing / 100f + 1.0f)));
            // The first column seeds the box, later ones only widen top and bottom; the right edge
            // is replaced after the loop.
            if (i <= 0) textBounds.set(segment.bounds);
            else {
                if (segment.bounds.top < textBounds.top) textBounds.top = segment.bounds.top;
                if (segment.bounds.bottom > textBounds.bottom) textBounds.bottom = segment.bounds.bottom;
            }

            // Widest column, later scaled by lineHeight into the column pitch.
            if (segment.bounds.width() > bestWidth)
                bestWidth = segment.bounds.width();
            // The tallest column wins, with ties going to the later one.
            if (bestIndex < 0 || segment.bounds.height() >= bestHeight) {
                bestHeight = segment.bounds.height();
                bestIndex = i;
            }
        }
        this.ascent = ascent;
        this.descent = descent;
        this.maxLineWidth = bestWidth = bestWidth * lineHeight / 100;
        this.longestLineIndex = bestIndex;
        // Width of all columns at the common pitch: 3 columns of pitch 90 span 270.
        this.textBounds.right = this.textBounds.left + bestWidth * lines.size();
    }

    /**
     * Draws in this order: background over the whole object, flip, fresh layout, scale and path
     * building, then per segment shadow, outline, fill and inner shadow. When defaultVector is
     * true, blur mask filters and both shadows are skipped.
     */
    private void drawText(Canvas canvas, boolean defaultVector, int parentAlpha, float parentScale) {
        float w = getAbsWidth();
        float h = getAbsHeight();
        int alpha = getEffectiveAlpha(parentAlpha, parentScale);
        paint.setAlpha(alpha);
        BlendModes blendMode = getBlendModeFor(parentAlpha);
        // With a modulating blend mode the inner-shadow layer is saved without the blend mode, so
        // the mode is not applied when the layer is composited.
        boolean modulate = BlendModes.isModulate(blendMode);
        BlendModes.applyTo(blendMode, paint);
        // Drawn before the flip scale is applied, so a background gradient is never mirrored.
        if (!backgroundColor.isEmpty()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(backgroundColor.createShader(0, 0, w, h, backgroundColor.getAngle()));
            if (!defaultVector) paint.setMaskFilter(backgroundBlurFilter);
            if (backgroundRound <= 0) canvas.drawRect(0, 0, w, h, paint);
            else {
                if( backgroundRect == null ) backgroundRect = new RectF();
                backgroundRect.set( 0, 0, w, h );
                if( backgroundPath == null ) backgroundPath = new Path();
                else backgroundPath.reset();
                RoundCornerPaths.addRoundedRect( backgroundPath, backgroundRect, backgroundRound, backgroundRoundCorners );
                canvas.drawPath( backgroundPath, paint );
            }
            paint.setMaskFilter(null);
            paint.setShader(null);
        }

        // Mirrors around the object's centre so flipped text stays inside the same rectangle.
        boolean flipX = isFlippedX();
        boolean flipY = isFlippedY();
        if (flipX || flipY)
            canvas.scale(flipX ? -1 : 1, flipY ? -1 : 1, w/2f, h/2f);

        // With no lines only the background is drawn; every later step indexes lines and
        // longestLineIndex.
        if (lines.size() <= 0)
            return;

        // A warp applies only to horizontal text; vertical text ignores it.
        boolean midWarp = !isVertical() && !warp.isEmpty();
        // Layout runs on every draw at the current textSize; the layout pass reset the paint alpha
        // to the item's own alpha, so the effective alpha is set again.
        updateBounds(midWarp);
        paint.setAlpha(alpha);

        // Scale to fit
        float textWidth = Math.max(textBounds.width(), 1);
        float textHeight = Math.max(textBounds.height(), 1);

        float wContent = textWidth + paddingPxX;
        float hContent = textHeight + paddingPxY;

        // Maps the padded layout box onto the object: width 208 over a 180 px text box plus 8 px
        // padding gives 208 / 188 = 1.106.
        float scaleX = w / wContent;
        float scaleY = h / hContent;

        // Half the padding on each side, in object pixels; the canvas is shifted by it so path
        // coordinates start at the text box.
        float paddingLeft = scaleX * paddingPxX / 2f;
        float paddingTop = scaleY * paddingPxY / 2f;

        // The smaller axis scale sizes quantities that must stay round, such as stroke width and
        // blur radii.
        float scaleF = Math.min(scaleX, scaleY);
        transformMatrix.reset();
        transformMatrix.postScale(scaleX, scaleY);
        canvas.translate(paddingLeft, paddingTop);

        float strokeWidth = 0.15f * textSize * outlineSize / 100;

        // Shadow sizes follow the text size: outer blur up to 10% and distance up to 50% of
        // textSize, inner blur up to 10% and distance up to 20%, each scaled by its percent
        // setting.
        final float absShadow = 0.1f * textSize;
        float shadowBlur = absShadow * getShadowBlur() / 100;
        float shadowDist = 0.5f * textSize * getShadowDistance() / 100;
        float a = getShadowAngleRadiansRaw();
        float shadowX = (float) (shadowDist * Math.cos(a));
        float shadowY = (float) (shadowDist * Math.sin(a));

        float innerShadowBlur = (0.1f * textSize) * getInnerShadowBlur() / 100;
        float innerShadowDist = (0.2f * textSize) * getInnerShadowDistance() / 100;
        float ia = getInnerShadowAngleRadians();
        float innerShadowX = (float) (innerShadowDist * Math.cos(ia));
        float innerShadowY = (float) (innerShadowDist * Math.sin(ia));

        // Only the outer shadow offset is turned by minus the item angle so it keeps its direction
        // on screen: at 90 degrees an offset (d, 0) becomes (0, -d).
        if (getAngle() != 0) {
            a = (float) (-getAngle() * Math.PI / 180);
            float sinA = (float) Math.sin(a);
            float cosA = (float) Math.cos(a);

            float nShadowX =  shadowX * cosA - shadowY * sinA;
            float nShadowY = shadowX * sinA + shadowY * cosA;
            shadowX = nShadowX;
            shadowY = nShadowY;
        }

        // The flip and inversion scales would mirror the translate as well, so the offset
        // components are negated to keep the shadow on the same screen side.
        if (isInvertedX()) shadowX = -shadowX;
        if (isInvertedY()) shadowY = -shadowY;
        if (flipX) shadowX = -shadowX;
        if (flipY) shadowY = -shadowY;

        boolean canDrawShadow = !defaultVector && hasOuterShadow();
        boolean canDrawInnerShadow = !defaultVector && hasInnerShadow();
        // Paths are needed for vector mode, any outline, vertical columns and the inner shadow's
        // layer compositing; otherwise text is drawn directly with drawText.
        boolean useDrawPath = vectorMode || strokeWidth > 0;
        if (isVertical()) useDrawPath = true;
        if (canDrawInnerShadow) useDrawPath = true; // Inner shadow requires drawPath with SRC_ATOP shape clipping
        int segmentCount = lines.size();
        float scaleBeforeWarpX;
        float scaleBeforeWarpY;
        // The warp lays out every segment and is then fitted to the longest line, which exists
        // because lines is not empty here; offsets, blurs and stroke follow the warp's path scale,
        // while scaleBeforeWarpX/Y divide out the warp's own scale for shader geometry.
        if (midWarp) {
            float ht = -ascent + descent;
            paint.setStrokeWidth( 0.0f );
            paint.setStyle( Paint.Style.FILL );
            for( int i = 0; i < segmentCount; i++ )
                warp.layoutText( getContext(), lines.get( i ), textBounds.width(), ht, scaleX, scaleY, ascent, descent, align, paint );

            warp.fitTo( lines.get( longestLineIndex ), textBounds.width() * scaleX, ht * scaleY, ascent, descent );

            float warpScaleX = warp.getScaleXForPath();
            float warpScaleY = warp.getScaleYForPath();
            float warpScaleF = Math.min( warpScaleX, warpScaleY );
            shadowX *= warpScaleX;
            shadowY *= warpScaleY;
            shadowBlur *= warpScaleF;
            innerShadowBlur *= warpScaleF;
            scaleBeforeWarpX = scaleX / warp.getScaleX();
            scaleBeforeWarpY = scaleY / warp.getScaleY();
            innerShadowX *= warpScaleX;
            innerShadowY *= warpScaleY;
            strokeWidth *= warpScaleF;
        } else if (useDrawPath) {
            shadowX *= scaleX;
            shadowY *= scaleY;
            shadowBlur *= scaleF;
            innerShadowBlur *= scaleF;
            scaleBeforeWarpX = scaleX;
            scaleBeforeWarpY = scaleY;
            innerShadowX *= scaleX;
            innerShadowY *= scaleY;
            strokeWidth *= scaleF;
        } else {
            canvas.scale( scaleX, scaleY );
            scaleBeforeWarpX = scaleBeforeWarpY = scaleX = scaleY = 1;
        }

        // Floors both blur radii at 1 pixel, so even a zero blur setting passes a positive radius.
        shadowBlur = Math.max(shadowBlur, 1);
        innerShadowBlur = Math.max(innerShadowBlur, 1);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(strokeWidth);

        if (apiAtLeast30) ShapeStyles.applyStrokeStyle(paint, outlineCap);

        // Builds one path per column: columns step right by maxLineWidth and orientation 2 takes
        // lines from the end, so the last line sits in the first column.
        if (isVertical()) {
            boolean vertMirrored = orientation == 2;
            float y = -textBounds.top;
            // Horizontal start of the first column
            float x;
            // Start of the first column by horizontal alignment, from the leftover space of the
            // first and last columns: pitch 100, first column 80 wide and last 60 wide give (100 -
            // 60 - 20) * 0.25 = 5 for centre.
            if (align == 1) {
                int firstLeftover = maxLineWidth - lines.get( vertMirrored ? segmentCount - 1 : 0 ).bounds.width();
                x = (maxLineWidth - lines.get( vertMirrored ? 0 : segmentCount - 1 ).bounds.width() - firstLeftover) * 0.25f;
            } else if (align == 2)
                x = (maxLineWidth - lines.get( vertMirrored ? 0 : segmentCount - 1 ).bounds.width()) * 0.5f;
            else
                x = 0 - (maxLineWidth - lines.get( vertMirrored ? segmentCount - 1 : 0 ).bounds.width()) * 0.5f;
            for (int i = 0; i < segmentCount; i++) {
                int index = vertMirrored ? segmentCount - i - 1 : i;
                TextSegment segment = lines.get(index);
                // Centres the column in its pitch-wide slot.
                float dx = (maxLineWidth - segment.bounds.width()) * 0.5f + x;
                float dy;
                // Top, centre and bottom align each column inside the text box; value 3, which
                // setVerticalAlign accepts, leaves the column at the box top without adjustment.
                if (verticalAlign == 0)
                    dy = y + textBounds.top - segment.bounds.top;
                else if (verticalAlign == 1)
                    dy = y + (textBounds.top + textBounds.bottom - segment.bounds.bottom - segment.bounds.top) * 0.5f;
                else if (verticalAlign == 2)
                    dy = y + textBounds.bottom - segment.bounds.bottom;
                else
                    dy = y;

                // scaleY and spacing are reused to store the column's drawing origin; the fill and
                // outline shaders read the x back.
                segment.scaleY = dx;
                segment.spacing = dy;
                segment.path.reset();
                int spanPx = segment.bounds.width();
                // Cells grow by letterSpacing percent and each glyph is centred in its cell: a 117
                // cell with spacing 10 grows to 128.7, shifting the glyph down by 5.85.
                float unitPx = letterSpacing / 100f + 1;
                for( int k = 0; k < segment.boundaryCount; k++ ) {
                    float baseHeight = segment.displayText.charAt( segment.mapOffset(k) ) == ' ' ? segment.end : segment.start;
                    float glyphHeight = baseHeight * unitPx;
                    glyphPath.reset();
                    // Centres each glyph across the column using its measured advance.
                    paint.getTextPath( segment.displayText, segment.mapOffset(k), segment.mapOffset(k + 1), dx + (spanPx - segment.advances[k]) / 2f, dy + (glyphHeight - baseHeight) / 2f, glyphPath );
                    segment.path.addPath( glyphPath );
                    dy += glyphHeight;
                }
                // Brings the column into object pixels; the padding shift comes from the canvas
                // translate.
                segment.path.transform(transformMatrix);
                x += maxLineWidth;
            }
        } else {
            // Shifts so textBounds.left lands at 0 and centres the font box in the line pitch:
            // pitch 175 and box 117 give y = 29.
            float x = -textBounds.left;
            float y = (0 + maxLineWidth - (-ascent + descent)) * 0.5f;
            // Without a warp, vertical alignment compares the first line's top and the last line's
            // bottom to the font box; the warp does its own vertical placement.
            if (!midWarp) {
                if (verticalAlign == 0)
                    y -= lines.get(0).bounds.top - ascent;
                else if (verticalAlign == 1) {
                    int p1 = lines.get(0).bounds.top - ascent;
                    int p2 = descent - lines.get(segmentCount - 1).bounds.bottom;
                    y += (p2 - p1) * 0.5f;
                } else if (verticalAlign == 2)
                    y += descent - lines.get(segmentCount - 1).bounds.bottom;
            }

            for (int i = 0; i < segmentCount; i++) {
                TextSegment segment = lines.get(i);
                float dx;
                // Centre, right, or any other value left, inside textBounds.
                if (align == 1)
                    dx = x + (textBounds.left + textBounds.right - segment.bounds.right - segment.bounds.left) * 0.5f;
                else if (align == 2)
                    dx = x + (textBounds.right - segment.bounds.right);
                else
                    dx = x;

                // Baseline of this line; scaleY and spacing again hold the origin that direct
                // drawText and the shaders reuse.
                float dy = y - ascent;
                segment.scaleY = dx;
                segment.spacing = dy;
                // The warp gets the line origin in object pixels.
                if (midWarp) warp.translateTo(segment, x * scaleX, y * scaleY);
                else {
                    if( useDrawPath ) {
                        segment.path.reset();
                        paint.getTextPath( segment.source, 0, segment.source.length(), dx, dy, segment.path );
                        segment.path.transform(transformMatrix);
                    } else segment.path.reset(); // Path not required on direct drawing
                }

                y += maxLineWidth;
            }
        }

        int shadowColor = getShadowColorWithAlpha(alpha);
        int innerShadowColor = getInnerShadowColorWithAlpha(alpha);

        if (canDrawInnerShadow && shadowXfermode == null)
            shadowXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);

        // Draws each column in order: outer shadow, outline, optional layer, fill, inner shadow,
        // then composites the layer.
        if (isVertical()) {
            // Second pass & draw
            for (int i = 0; i < segmentCount; i++) {
                TextSegment segment = lines.get(i);

                if (canDrawShadow) {
                    // Draw text shadow
                    paint.setStyle( Paint.Style.FILL );
                    // The shadow is the column path under a blurred filter, shifted by the rotated
                    // offset inside a save/restore pair.
                    canvas.save();
                    canvas.translate(shadowX, shadowY);
                    paint.setMaskFilter(shadow.createFilter(shadowBlur));
                    paint.setColor(shadowColor);
                    canvas.drawPath(segment.path, paint);
                    // Resets the colour to white carrying the current alpha, because later steps
                    // paint through shaders and only the paint alpha affects them.
                    paint.setColor( alpha << 24 | 0x00FFFFFF );
                    paint.setMaskFilter( null );
                    canvas.restore();
                }

                // Gradients span the whole text box, starting at the column's own origin x in
                // pre-warp object pixels.
                float transformedTx = segment.scaleY * scaleBeforeWarpX;
                float dw = textBounds.width() * scaleBeforeWarpX;
                float dh = textBounds.height() * scaleBeforeWarpY;

                // Draw outline
                if( strokeWidth > 0 ) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setShader(outlineColor.createShader(transformedTx, 0, dw, dh, outlineColor.getAngle()));
                    if( !defaultVector ) paint.setMaskFilter(outlineBlurFilter);
                    canvas.drawPath(segment.path, paint);
                    paint.setMaskFilter(null);
                    paint.setShader(null);
                }

                // Start inner shadow scope via off-screen layer
                int innerLayer = 0;
                // The layer is composited at full alpha while the fill inside it uses the real
                // alpha, so alpha is applied only once.
                if (canDrawInnerShadow) {
                    paint.setAlpha(255);
                    if (modulate) BlendModes.applyTo(null, paint);
                    // The layer covers the text box plus the padding on each side, in the canvas
                    // already shifted by the padding.
                    innerLayer = canvas.saveLayer(-paddingLeft, -paddingTop, textWidth * scaleX + paddingLeft, textHeight * scaleY + paddingTop, paint);
                    BlendModes.applyTo(null, paint);
                    paint.setAlpha(alpha);
                }

                // Draw fill
                paint.setStyle( Paint.Style.FILL );
                paint.setShader( fillColor.createShader( transformedTx, 0, dw, dh, fillColor.getAngle() ) );
                if( !defaultVector ) paint.setMaskFilter( textBlurFilter );
                canvas.drawPath( segment.path, paint );
                paint.setMaskFilter( null );
                paint.setShader( null );

                if (canDrawInnerShadow) {
                    // SRC_ATOP paints the shifted, blurred shadow only over fill pixels already in
                    // the layer.
                    paint.setXfermode(shadowXfermode);

                    // Draw inner shadow
                    paint.setStyle( Paint.Style.FILL );
                    canvas.save();
                    canvas.translate(innerShadowX, innerShadowY);
                    paint.setMaskFilter(innerShadow.createFilter(innerShadowBlur));
                    paint.setColor(innerShadowColor);
                    canvas.drawPath(segment.path, paint);
                    paint.setColor( alpha << 24 | 0x00FFFFFF );
                    paint.setMaskFilter( null );
                    canvas.restore();

                    // Restore original
                    paint.setXfermode(null);
                    // Compositing the layer ends the inner-shadow scope; the blend mode cleared
                    // for the layer is put back for the next segment.
                    canvas.restoreToCount(innerLayer);
                    BlendModes.applyTo(blendMode, paint);
                }
            }
        } else {
            // Second pass & draw
            for (int i = 0; i < segmentCount; i++) {
                TextSegment segment = lines.get(i);

                if (canDrawShadow) {
                    // Draw text shadow
                    paint.setStyle( Paint.Style.FILL );
                    canvas.save();
                    canvas.translate(shadowX, shadowY);
                    paint.setMaskFilter(shadow.createFilter(shadowBlur));
                    paint.setColor(shadowColor);

                    if (midWarp) warp.drawOnCanvas(canvas, segment, paint);
                    else {
                        if( useDrawPath ) canvas.drawPath(segment.path, paint);
                        else {
                            // Direct drawing uses the stored origin; decorations are drawn with
                            // the shadow and the fill passes.
                            canvas.drawText( segment.source, segment.scaleY, segment.spacing, paint );
                            segment.text.drawDecorations( canvas, segment.scaleY, segment.spacing, paint, ascent, descent );
                        }
                    }

                    paint.setColor( alpha << 24 | 0x00FFFFFF );
                    paint.setMaskFilter( null );
                    canvas.restore();
                }

                // Gradients span the whole text width but only this line's height, starting at its
                // top, so a vertical gradient restarts on every line.
                float top = (segment.spacing + segment.bounds.top) * scaleBeforeWarpY;
                float dw = textBounds.width() * scaleBeforeWarpX;
                float dh = segment.bounds.height() * scaleBeforeWarpY;

                // Draw outline
                if( strokeWidth > 0 ) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setShader(outlineColor.createShader(0, top, dw, dh, outlineColor.getAngle()));
                    if( !defaultVector ) paint.setMaskFilter(outlineBlurFilter);
                    if (midWarp) warp.drawOnCanvas(canvas, segment, paint);
                    else {
                        if( useDrawPath ) canvas.drawPath(segment.path, paint);
                        else canvas.drawText( segment.source, segment.scaleY, segment.spacing, paint );
                    }
                    paint.setMaskFilter(null);
                    paint.setShader(null);
                }

                // Start inner shadow scope via off-screen layer
                int innerLayer = 0;
                if (canDrawInnerShadow) {
                    paint.setAlpha(255);
                    if (modulate) BlendModes.applyTo(null, paint);
                    // Same layer bounds as the vertical case: text box plus padding.
                    innerLayer = canvas.saveLayer(-paddingLeft, -paddingTop, textWidth * scaleX + paddingLeft, textHeight * scaleY + paddingTop, paint);
                    BlendModes.applyTo(null, paint);
                    paint.setAlpha(alpha);
                }

                // Draw fill
                paint.setStyle( Paint.Style.FILL );
                paint.setShader( fillColor.createShader( 0, top, dw, dh, fillColor.getAngle() ) );
                if( !defaultVector ) paint.setMaskFilter( textBlurFilter );
                if (midWarp) warp.drawOnCanvas(canvas, segment, paint);
                else {
                    if( useDrawPath ) canvas.drawPath(segment.path, paint);
                    else {
                        canvas.drawText( segment.source, segment.scaleY, segment.spacing, paint );
                        segment.text.drawDecorations( canvas, segment.scaleY, segment.spacing, paint, ascent, descent );
                    }
                }
                paint.setMaskFilter( null );
                paint.setShader( null );

                if (canDrawInnerShadow) {
                    paint.setXfermode(shadowXfermode);

                    // Draw inner shadow
                    paint.setStyle( Paint.Style.FILL );
                    canvas.save();
                    canvas.translate(innerShadowX, innerShadowY);
                    paint.setMaskFilter(innerShadow.createFilter(innerShadowBlur));
                    paint.setColor(innerShadowColor);
                    if (midWarp) warp.drawOnCanvas(canvas, segment, paint);
                    else {
                        if( useDrawPath ) canvas.drawPath(segment.path, paint);
                        else canvas.drawText( segment.source, segment.scaleY, segment.spacing, paint );
                    }
                    paint.setColor( alpha << 24 | 0x00FFFFFF );
                    paint.setMaskFilter( null );
                    canvas.restore();

                    // Restore original
                    paint.setXfermode(null);
                    canvas.restoreToCount(innerLayer);
                    BlendModes.applyTo(blendMode, paint);
                }
            }
        }
    }

    public int getOutlineBlur() {
        return outlineBlur;
    }

    /**
     * Accepts 0 to 3; any other value falls back to centre (1).
     */
    public void setVerticalAlign(int verticalAlign) {
        this.verticalAlign = (verticalAlign == 0 || verticalAlign == 1 || verticalAlign == 2 || verticalAlign == 3) ? verticalAlign : 1;
    }

    public String getText() {
        return text;
    }

    public int getAlign() {
        return align;
    }

    public BackgroundFill getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * After scaling, textSize is recomputed from the new size and onDragEnd refits the box to the
     * text's aspect.
     */
    @Override
    public void scaleBounds(float scale) {
        super.scaleBounds( scale );
        updateTextSize();
        onDragEnd();
    }

    public int getBackgroundRound() {
        return backgroundRound;
    }

    public int getBackgroundRoundCorners() {
        return backgroundRoundCorners;
    }

    public int getTextBlur() {
        return textBlur;
    }

    /**
     * Horizontal text with a warp returns false, which turns off the aspect handling in onDragEnd,
     * getAspectFitted and applyAspect.
     */
    @Override
    public boolean isGroupItem() {
        if( isVertical() ) return true;
        return warp.isEmpty();
    }

    public BackgroundFill getFillColor() {
        return fillColor;
    }

    public FontInfo getFont() {
        return font;
    }

    public String getFontSource() {
        return fontSource;
    }

    public int getFontStyle() {
        return fontStyle;
    }

    public boolean isFontVectorMode() {
        return vectorMode;
    }

    public int getLetterSpacing() {
        return letterSpacing;
    }

    public int getLineHeight() {
        return lineHeight;
    }

    public int getOrientation() {
        return orientation;
    }

    public final int getOutlineCap() {
        return outlineCap;
    }

    public BackgroundFill getOutlineColor() {
        return outlineColor;
    }

    public int getOutlineSize() {
        return outlineSize;
    }

    @Override
    public void setCentered(boolean keepAspectRatio) {
        super.setCentered( keepAspectRatio );
        this.keepAspectRatio = keepAspectRatio;
    }

    public int getPaddingX() {
        return paddingX;
    }

    public int getPaddingY2() {
        return paddingY;
    }

    public float getTextSize() {
        return textSize;
    }

    public int getVerticalAlign() {
        return verticalAlign;
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize( width, height );
        updateTextSize();
    }

    public boolean isWrapBreakWord() {
        return wrapBreakWord;
    }

    /**
     * Passes shouldDraw as defaultVector, which turns off blur filters and shadows in drawText.
     */
    @Override
    protected void drawContent(Canvas canvas, boolean legacyRender, boolean shouldDraw, int parentAlpha, float outerScale) {
        super.drawContent(canvas, legacyRender, shouldDraw, parentAlpha, outerScale);
        drawText( canvas, shouldDraw, parentAlpha, outerScale );
    }

    public int getWrapLength() {
        return wrapLength;
    }

    /** Vertical text is laid out without its warp, so the warp cannot be edited then. */
    public boolean isWarpLocked() {
        return isVertical();
    }

    /** The text follows no path of its own besides the warp. */
    public boolean hasPath() {
        return false;
    }

    public boolean isPathEnabled() {
        return false;
    }

    public void setPathEnabled(boolean enabled) {
    }

    public PathTextStyle getWarp() {
        return warp;
    }

    /**
     * Returns true once the superclass reports a difference; otherwise compares each field to its
     * stored key. Most keys default to the current value, so a missing key counts as no change,
     * but text, wrap, font style, vector mode and warp compare with fixed defaults, and textSize
     * is compared as an exact float.
     */
    @Override
    protected boolean differsFromState(SettingsStore settings) {
        if (!super.differsFromState( settings ))
            return !text.equals(settings.getString("text", "")) || wrapLength != settings.getInt("textWrapLength", -1) || wrapBreakWord != settings.getBoolean("textWrapBreakWord", false) ||
                    !font.equals( settings.getSetting("textFont", font )) || !(vectorMode == settings.getBoolean("textFontVectorMode", true)) || fontStyle != settings.getInt("textFontStyle", 0) ||
                    textSize != settings.getFloat("textSize", textSize) || !fillColor.serialize().equals(settings.getString("textColor", fillColor.serialize())) || !outlineColor.serialize().equals(settings.getString("textOutlineColor", outlineColor.serialize())) ||
                    !backgroundColor.serialize().equals(settings.getString("textBackgroundColor", backgroundColor.serialize())) || outlineSize != settings.getInt("textOutlineSize", outlineSize) || outlineCap != settings.getInt("textOutlineCap", outlineCap) ||
                    align != settings.getInt("textAlign", align) || verticalAlign != settings.getInt("textVerticalAlign", verticalAlign) || orientation != settings.getInt("textOrientation", orientation) || letterSpacing != settings.getInt("textLetterSpacing", letterSpacing) || lineHeight != settings.getInt("textLineHeight", lineHeight) ||
                    paddingX != settings.getInt("textPaddingX", paddingX) || paddingY != settings.getInt("textPaddingY", paddingY) || backgroundRound != settings.getInt("textBackgroundRound", backgroundRound) || backgroundRoundCorners != settings.getInt("textBackgroundRoundCorners", backgroundRoundCorners) ||
                    keepAspectRatio != settings.getBoolean("keepAspectRatio", keepAspectRatio) || textBlur != settings.getInt("textBlur", textBlur) || outlineBlur != settings.getInt("outlineBlur", outlineBlur) || backgroundBlur != settings.getInt("backgroundBlur", backgroundBlur) ||
                    !warp.serialize().equals(settings.getString("warp", "")) ;
        else
            return true;
    }

    public boolean isVertical() {
        // Pinned items are always laid out and drawn horizontally, whatever the stored
        // orientation.
        if (isPinned()) return false;
        return (orientation == 1 || orientation == 2);
    }

    /**
     * With textSize unset, measures at 16 and scales so the fitted box fills 80% of the tighter
     * side: parent 1000 x 600 with a 120 x 30 fit gives min(800 / 120, 480 / 30) = 6.67, so
     * textSize becomes (int) 106.7 = 106. The box is then fitted again and placed through
     * initialPosition.
     */
    @Override
    public void onLayout(int l, int t, int r, int b) {
        super.onLayout( l, t, r, b );

        if (textSize <= 0) {
            textSize = 16;
            updateBounds(false);

            float height = fitHeight;
            float width = fitWidth;
            float scale = Math.min((r - l) * 0.8f / width, (b - t) * 0.8f / height);
            textSize = (int) (textSize * scale);

        }

        updateBounds(false);
        float tw = fitWidth;
        float th = fitHeight;
        PointF placement = initialPosition.computeOffset(getOriginX(), getOriginY(), (l + r - tw) / 2.0f, (t + b - th) / 2.0f, tw, th);
        float x = placement.x;
        float y = placement.y;
        setBoundsRounded(x, y, x + tw, y + th);
    }

    /**
     * Clamps to 0..100 and rebuilds the filter from the inverse amount; the same pattern holds for
     * setOutlineBlur and setTextBlur.
     */
    public void setBackgroundBlur(int backgroundBlur) {
        this.backgroundBlur = Math.max(Math.min(backgroundBlur, 100), 0);
        backgroundBlurFilter = BrushStroke.createBlurFilterForContext(getContext(), BrushStroke.computeBaseSize(getContext()), 100-this.backgroundBlur);
    }

    public void setOutlineBlur(int outlineBlur) {
        this.outlineBlur = Math.max(Math.min(outlineBlur, 100), 0);
        outlineBlurFilter = BrushStroke.createBlurFilterForContext(getContext(), BrushStroke.computeBaseSize(getContext()), 100-this.outlineBlur);
    }

    /** Sets the stored settings template + render structures */
    public void setTextContent(String pattern, Map map, int wrapLength, boolean wrapBreakWord) {
        this.text = pattern;
        this.textMap.clear();
        if( map != null )
            this.textMap.putAll( map );
        this.wrapLength = wrapLength;
        this.wrapBreakWord = wrapBreakWord;

        // Template substitution
        final Template template = new Template( this.text );
        template.putAllValues( this.textMap );
        String content = template.render();
        // One entry per text line
        String[] strParts = content.split("\n");
        lines.clear();
        for( String tok : strParts ) TextSegment.splitText(lines, tok, wrapLength, wrapBreakWord, fontLoader );
    }

    /**
     * Reports the aspect-lock flag.
     */
    @Override
    public boolean isDragging() {
        return keepAspectRatio;
    }

    /**
     * The text is rebuilt first from the stored template; several keys fall back to older formats
     * when their newer key is absent, which getString("…", "") detects as null or empty.
     */
    @Override
    protected void loadState(SettingsStore settings) {
        super.loadState( settings );

        setTextContent(settings.getString("text", ""), settings.getMap("textMap", null),
                settings.getInt("textWrapLength", -1), settings.getBoolean("textWrapBreakWord", false));

        font = settings.getSetting("textFont", font);
        fontSource = settings.getString("textFontSource", "");
        String tmp = settings.getString("textFontVectorMode", "");
        // Without a stored vector-mode flag, vector mode is on when the stored outline size is
        // positive.
        if( tmp == null || tmp.isEmpty() ) vectorMode = settings.getInt("textOutlineSize", outlineSize) > 0;
        else vectorMode = settings.getBoolean("textFontVectorMode", true);

        fontStyle = settings.getInt("textFontStyle", 0);

        textSize = settings.getFloat("textSize", textSize);
        tmp = settings.getString("textColors", "");
        if( tmp == null || tmp.isEmpty() ) {
            fillColor.parse(settings.getString("textColor", fillColor.serialize()));
            outlineColor.parse(settings.getString("textOutlineColor", outlineColor.serialize()));
            backgroundColor.parse(settings.getString("textBackgroundColor", backgroundColor.serialize()));
        } else {
            // parseColors() falls back to white for all colors when the list is short or malformed
            int[] colors = { Color.WHITE, Color.WHITE, Color.BLACK, Color.BLACK, 0x00FFFFFF, 0x00FFFFFF };
            colors = parseColors(tmp, colors);
            fillColor.setColors("", colors[0], colors[1]);
            outlineColor.setColors("", colors[2], colors[3]);
            backgroundColor.setColors("", colors[4], colors[5]);
        }

        outlineSize = settings.getInt("textOutlineSize", outlineSize);
        outlineCap = settings.getInt("textOutlineCap", outlineCap);
        align = settings.getInt("textAlign", align);
        orientation = settings.getInt("textOrientation", orientation);

        // Without a stored vertical alignment, vertical text derives it from the alignment
        tmp = settings.getString("textVerticalAlign", "");
        if( tmp == null || tmp.isEmpty() ) {
            // Only orientation 1 has its horizontal alignment turned into a vertical one, with
            // horizontal alignment reset to centre; every other orientation gets vertical centre.
            if (orientation == 1) {
                if (align == 0) {
                    verticalAlign = 0;
                } else if (align == 1) {
                    verticalAlign = 1;
                } else if (align == 2) {
                    verticalAlign = 2;
                } else verticalAlign = 1;
                align = 1;
            } else verticalAlign = 1;
        } else verticalAlign = settings.getInt("textVerticalAlign", verticalAlign);

        // Letter spacing is kept within -25..25 and line height within 50..150 percent.
        letterSpacing = Math.min(Math.max(settings.getInt("textLetterSpacing", letterSpacing), -25), 25);
        lineHeight = Math.min(Math.max(settings.getInt("textLineHeight", lineHeight), 50), 150);

        tmp = settings.getString("textPadding", "");
        if( tmp == null || tmp.isEmpty() ) {
            paddingX = Math.min(Math.max(settings.getInt("textPaddingX", paddingX), 0), 100);
            paddingY = Math.min(Math.max(settings.getInt("textPaddingY", paddingY), 0), 100);
            backgroundRound = Math.min(Math.max(settings.getInt("textBackgroundRound", backgroundRound), 0), 100);
        } else {
            // A single textPadding value applies to both axes
            paddingX = Math.min(Math.max(settings.getInt("textPadding", paddingX), 0), 100);
            paddingY = Math.min(Math.max(settings.getInt("textPadding", paddingY), 0), 100);
            backgroundRound = 0;
        }

        backgroundRoundCorners = settings.getInt("textBackgroundRoundCorners", 0b1111);

        initialPosition.parseFrom(settings.getString("initialPosition", ""));
        keepAspectRatio = settings.getBoolean("keepAspectRatio", keepAspectRatio);

        // Gradient angles are read only when textGradientAngle exists; otherwise the fills keep
        // the angles they already had.
        tmp = settings.getString("textGradientAngle", "");
        if( tmp != null && !tmp.isEmpty() ) {
            fillColor.setAngle(settings.getInt("textGradientAngle", fillColor.getAngle()));
            outlineColor.setAngle(settings.getInt("textOutlineGradientAngle", outlineColor.getAngle()));
            backgroundColor.setAngle(settings.getInt("textBackgroundGradientAngle", backgroundColor.getAngle()));
        }

        // Run through the setters so the blur filters are rebuilt to match the loaded amounts.
        setTextBlur(settings.getInt("textBlur", textBlur));
        setOutlineBlur(settings.getInt("outlineBlur", outlineBlur));
        setBackgroundBlur(settings.getInt("backgroundBlur", backgroundBlur));

        warp.parse(settings.getString("warp", ""));

        // Keeps onDragEnd from seeing the loaded orientation as a switch.
        lastOrientation = orientation;
    }

    public void setAlign(int align) {
        this.align = (align == 0 || align == 1 || align == 2) ? align : 1;
    }

    /**
     * With the aspect lock on, returns the other axis scale from the base-size text ratio: bounds
     * 520 x 220 and rotatingScaleY 2 give 2 * 520 / 220 = 4.73, and vertical text uses the inverse
     * ratio; before any layout it returns rotatingScaleY unchanged.
     */
    @Override
    public float getAspectFitted(float rotatingScaleX, float rotatingScaleY, boolean vertical) {
        if( !isGroupItem() || !keepAspectRatio )
            return super.getAspectFitted( rotatingScaleX, rotatingScaleY, vertical );

        if( boundsWidth <= 0 || boundsHeight <= 0 ) return rotatingScaleY;
        return vertical ? (rotatingScaleY * boundsHeight) / boundsWidth : (rotatingScaleY * boundsWidth) / boundsHeight;
    }

    public void setBackgroundColor(BackgroundFill backgroundColor) {
        this.backgroundColor.copyFrom(backgroundColor);
    }

    /**
     * Always writes the split keys and textVerticalAlign, so a reload never takes the older
     * fallback branches of loadState.
     */
    @Override
    protected void saveState(SettingsStore settings) {
        super.saveState( settings );

        settings.putString("text", this.text);
        settings.putMap("textMap", this.textMap);
        settings.putInt("textWrapLength", this.wrapLength);
        settings.putBoolean("textWrapBreakWord", this.wrapBreakWord);
        settings.putSetting("textFont", font);
        settings.putString("textFontSource", fontSource);
        settings.putBoolean("textFontVectorMode", vectorMode);
        settings.putInt("textFontStyle", fontStyle);
        settings.putFloat("textSize", textSize);
        settings.putString("textColor", fillColor.serialize());
        settings.putString("textOutlineColor", outlineColor.serialize());
        settings.putString("textBackgroundColor", backgroundColor.serialize());
        settings.putInt("textOutlineSize", outlineSize);
        settings.putInt("textOutlineCap", outlineCap);
        settings.putInt("textAlign", this.align);
        settings.putInt("textVerticalAlign", this.verticalAlign);
        settings.putInt("textOrientation", this.orientation);
        settings.putInt("textLetterSpacing", letterSpacing);
        settings.putInt("textLineHeight", lineHeight);
        settings.putInt("textPaddingX", paddingX);
        settings.putInt("textPaddingY", paddingY);
        settings.putInt("textBackgroundRound", backgroundRound);
        settings.putInt("textBackgroundRoundCorners", backgroundRoundCorners);
        settings.putString("initialPosition", initialPosition.toPrefString());
        settings.putBoolean("keepAspectRatio", keepAspectRatio);

        settings.putInt("textBlur", textBlur);
        settings.putInt("outlineBlur", outlineBlur);
        settings.putInt("backgroundBlur", backgroundBlur);

        settings.putString("warp", warp.serialize());
    }

    public void setBackgroundRound(int backgroundRound) {
        this.backgroundRound = backgroundRound;
    }

    public void setBackgroundRoundCorners(int corners) {
        this.backgroundRoundCorners = corners;
    }

    @Override
    public SelectableItem createCopy(Context context) {
        TextGraphicObject copy = new TextGraphicObject( context );
        copy.copyFrom( this );
        return copy;
    }

    public void setTextBlur(int textBlur) {
        this.textBlur = Math.max(Math.min(textBlur, 100), 0);
        textBlurFilter = BrushStroke.createBlurFilterForContext(getContext(), BrushStroke.computeBaseSize(getContext()), 100-this.textBlur);
    }

    /**
     * Builds one path of all glyph outlines in object pixels, with the same placement as drawText
     * but no warp, flip or shadow; the padding shift goes into the matrix since there is no
     * canvas. Returns null with no lines.
     */
    @Override
    public ShapeInfo getChildren() {
        if( lines.size() <= 0 ) return null;

        updateBounds(false);
        float w = getAbsWidth();
        float h = getAbsHeight();
        float textWidth = Math.max(textBounds.width(), 1);
        float textHeight = Math.max(textBounds.height(), 1);

        float wContent = textWidth + paddingPxX;
        float hContent = textHeight + paddingPxY;

        float scaleX = w / wContent;
        float scaleY = h / hContent;

        transformMatrix.reset();
        transformMatrix.postScale(scaleX, scaleY);
        transformMatrix.postTranslate(scaleX * paddingPxX / 2f, scaleY * paddingPxY / 2f);

        int segmentCount = lines.size();
        Path combinedPath = new Path();
        Path tmp1 = new Path();
        paint.setStyle(Paint.Style.FILL);
        if (isVertical()) {
            boolean vertMirrored = orientation == 2;
            float y = -textBounds.top;
            // Horizontal start of the first column
            float x;
            if (align == 1) {
                int firstLeftover = maxLineWidth - lines.get( vertMirrored ? segmentCount - 1 : 0 ).bounds.width();
                x = (maxLineWidth - lines.get( vertMirrored ? 0 : segmentCount - 1 ).bounds.width() - firstLeftover) * 0.25f;
            } else if (align == 2)
                x = (maxLineWidth - lines.get( vertMirrored ? 0 : segmentCount - 1 ).bounds.width()) * 0.5f;
            else
                x = 0 - (maxLineWidth - lines.get( vertMirrored ? segmentCount - 1 : 0 ).bounds.width()) * 0.5f;
            for (int i = 0; i < segmentCount; i++) {
                int index = vertMirrored ? segmentCount - i - 1 : i;
                TextSegment segment = lines.get(index);
                float dx = (maxLineWidth - segment.bounds.width()) * 0.5f + x;
                float dy;
                if (verticalAlign == 0)
                    dy = y + textBounds.top - segment.bounds.top;
                else if (verticalAlign == 1)
                    dy = y + (textBounds.top + textBounds.bottom - segment.bounds.bottom - segment.bounds.top) * 0.5f;
                else if (verticalAlign == 2)
                    dy = y + textBounds.bottom - segment.bounds.bottom;
                else
                    dy = y;

                tmp1.reset();
                int spanPx = segment.bounds.width();
                float unitPx = letterSpacing / 100f + 1;
                for( int k = 0; k < segment.boundaryCount; k++ ) {
                    float baseHeight = segment.displayText.charAt( segment.mapOffset(k) ) == ' ' ? segment.end : segment.start;
                    float glyphHeight = baseHeight * unitPx;
                    glyphPath.reset();
                    paint.getTextPath( segment.displayText, segment.mapOffset(k), segment.mapOffset(k + 1), dx + (spanPx - segment.advances[k]) / 2f, dy + (glyphHeight - baseHeight) / 2f, glyphPath );
                    tmp1.addPath( glyphPath );
                    dy += glyphHeight;
                }
                tmp1.transform(transformMatrix);
                combinedPath.addPath(tmp1);
                x += maxLineWidth;
            }
            return new ShapeInfo(this, combinedPath, 0, 0, w, h, maxLineWidth);
        }

        float x = -textBounds.left;
        float y = (0 + maxLineWidth - (-ascent + descent)) * 0.5f;
        // Unlike drawText, the vertical alignment shift is always applied here because no warp is
        // involved.
        if (verticalAlign == 0)
            y -= lines.get(0).bounds.top - ascent;
        else if (verticalAlign == 1) {
            int p1 = lines.get(0).bounds.top - ascent;
            int p2 = descent - lines.get(segmentCount - 1).bounds.bottom;
            y += (p2 - p1) * 0.5f;
        } else if (verticalAlign == 2)
            y += descent - lines.get(segmentCount - 1).bounds.bottom;

        for (int i = 0; i < segmentCount; i++) {
            TextSegment segment = lines.get(i);
            float dx;
            if (align == 1)
                dx = x + (textBounds.left + textBounds.right - segment.bounds.right - segment.bounds.left) * 0.5f;
            else if (align == 2)
                dx = x + (textBounds.right - segment.bounds.right);
            else
                dx = x;

            float dy = y - ascent;
            tmp1.reset();
            paint.getTextPath( segment.source, 0, segment.source.length(), dx, dy, tmp1 );
            tmp1.transform(transformMatrix);
            combinedPath.addPath(tmp1);
            y += maxLineWidth;
        }

        return new ShapeInfo(this, combinedPath, 0, 0, w, h, maxLineWidth);
    }

    public void setFillColor(BackgroundFill fillColor) {
        this.fillColor.copyFrom(fillColor);
    }

    public void setFont(FontInfo font) {
        this.font = font;
    }

    public void setFontSource(String source) {
        this.fontSource = source;
    }

    /**
     * The blur filters are rebuilt only by their setters or loadState, so they stay cleared until
     * one runs.
     */
    @Override
    public void clearProperties() {
        super.clearProperties();
        this.textBlurFilter = null;
        this.outlineBlurFilter = null;
        this.backgroundBlurFilter = null;
    }

    @Override
    protected void onInteractionEnd(boolean active) {
        // Only an active interaction recomputes the text size from the new object size before
        // refitting.
        if( active ) {
            updateTextSize();
            onDragEnd();
        }
    }

    public void setFontStyle(int fontStyle) {
        this.fontStyle = fontStyle;
    }

    /** After a change of the text's layout: the layers show it. */
    public void refresh() {
        notifyChanged();
    }

    public void setFontVectorMode(boolean vectorMode) {
        this.vectorMode = vectorMode;
    }

    /**
     * Captures the previous base bounds and orientation before updateBounds overwrites them. With
     * the aspect lock, or no size yet, the object takes the fitted size. Otherwise the user's
     * stretch relative to the text's own aspect is kept: horizontal text keeps the fitted height
     * and scales width by (w / h) / (pW / pH). Bounds 520 x 220, an object of 300 x 88 and new
     * bounds 600 x 220 give 88 * (600 / 220) * 1.442 = 346.
     */
    @Override
    public void onDragEnd() {
        super.onDragEnd();

        // Calculate previous and current bounds aspect ratio
        // Adjust one size until both share the same aspect as the text
        float pW = boundsWidth;
        float pH = boundsHeight;
        int pOrientation = lastOrientation;
        float w = getAbsWidth();
        float h = getAbsHeight();

        updateBounds(false);
        float cW = fitWidth;
        float cH = fitHeight;

        // Warped horizontal text keeps its current size.
        if( !isGroupItem() ) return;
        if (keepAspectRatio || w <= 0 || h <= 0) setSizeCentered(cW, cH);
        else {
            if (isVertical()) {
                // After an orientation switch the fitted size is used as is
                boolean orientSwitched = pOrientation != lastOrientation;

                if (!orientSwitched) {
                    if (pW > 0 && pH > 0 && boundsWidth > 0 && boundsHeight > 0)
                        cH = (cW * ((boundsHeight * h * pW) / (boundsWidth * w * pH)));
                    else cH = (h * cW) / w;
                }

                // Changes under one pixel on both axes are skipped to avoid needless resizes.
                if (!orientSwitched && Math.abs(cW - w) < 1 && Math.abs(cH - h) < 1)
                    return;

                setSizeCentered( cW, cH );
            } else {
                // After an orientation switch the fitted size is used as is
                boolean orientSwitched = pOrientation != lastOrientation;

                if (!orientSwitched) {
                    if (pW > 0 && pH > 0 && boundsWidth > 0 && boundsHeight > 0)
                        cW = (boundsWidth * w * pH) / (boundsHeight * h * pW) * cH;
                    else cW = (w * cH) / h;
                }

                if (!orientSwitched && Math.abs(cW - w) < 1 && Math.abs(cH - h) < 1)
                    return;

                setSizeCentered( cW, cH );
            }
        }
    }

    public void setLetterSpacing(int letterSpacing) {
        this.letterSpacing = letterSpacing;
    }

    /**
     * With the aspect lock, the base-size text bounds serve as the content ratio; before any
     * layout the method returns without touching dst.
     */
    @Override
    protected void applyAspect(RectF newRect, RectF dst, int pivotIndex) {
        if( !isGroupItem() || !keepAspectRatio ) {
            super.applyAspect( newRect, dst, pivotIndex );
            return;
        }

        float pContentW;
        float pContentH;
        if( boundsWidth <= 0 || boundsHeight <= 0 ) return;
        pContentW = boundsWidth;
        pContentH = boundsHeight;

        fitAspect(newRect, dst, pivotIndex, pContentW, pContentH);
    }

    public void setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;
    }

    public void setOrientation(int orientation) {
        // Accepts 0 to 2; any other value falls back to horizontal (0).
        this.orientation = (orientation == 0 || orientation == 1 || orientation == 2) ? orientation : 0;
    }

    public final void setOutlineCap(int outlineCap) {
        this.outlineCap = outlineCap;
    }

    /**
     * Segments are copied one by one so the copy owns its own layout state, while the blur filter
     * objects are shared by reference; layout results such as boundsWidth are not copied and come
     * from the copy's next updateBounds.
     */
    public void copyFrom(TextGraphicObject src) {
        super.copyFrom(src);

        this.text = src.text;
        this.wrapLength = src.wrapLength;
        this.wrapBreakWord = src.wrapBreakWord;
        this.textMap.clear();
        this.textMap.putAll(src.textMap);
        this.lines.clear();
        for( TextSegment other : src.lines )
            this.lines.add( new TextSegment( other ) );
        this.font = src.font;
        this.fontSource = src.fontSource;
        this.vectorMode = src.vectorMode;
        this.fontStyle = src.fontStyle;
        this.textSize = src.textSize;
        this.fillColor.copyFrom(src.fillColor);
        this.outlineColor.copyFrom(src.outlineColor);
        this.backgroundColor.copyFrom(src.backgroundColor);
        this.outlineSize = src.outlineSize;
        this.outlineCap = src.outlineCap;
        this.align = src.align;
        this.verticalAlign = src.verticalAlign;
        this.orientation = src.orientation;
        this.letterSpacing = src.letterSpacing;
        this.lineHeight = src.lineHeight;
        this.paddingX = src.paddingX;
        this.paddingY = src.paddingY;
        this.backgroundRound = src.backgroundRound;
        this.backgroundRoundCorners = src.backgroundRoundCorners;
        this.initialPosition.copyFrom(src.initialPosition);
        this.keepAspectRatio = src.keepAspectRatio;
        this.textBlur = src.textBlur;
        this.outlineBlur = src.outlineBlur;
        this.backgroundBlur = src.backgroundBlur;
        this.warp.copyFrom(src.warp);

        this.textBlurFilter = src.textBlurFilter;
        this.outlineBlurFilter = src.outlineBlurFilter;
        this.backgroundBlurFilter = src.backgroundBlurFilter;
    }

    public void setOutlineColor(BackgroundFill outlineColor) {
        this.outlineColor.copyFrom(outlineColor);
    }

    public void setOutlineSize(int outlineSize) {
        this.outlineSize = outlineSize;
    }

    public int getBackgroundBlur() {
        return backgroundBlur;
    }

    public void setPaddingX(int paddingX) {
        this.paddingX = paddingX;
    }

    public Alignment getInitialPosition() {
        return initialPosition;
    }

    public void setPaddingY(int paddingY) {
        this.paddingY = paddingY;
    }

    /**
     * Runs a base-size layout pass that also refreshes boundsWidth, boundsHeight and
     * lastOrientation, with no fallback to the default typeface, then returns the widest line's
     * source text, or "" when there are no lines.
     */
    public String getLongestLine() {
        float originalSize = textSize;

        // Measure pass at base size
        textSize = 100.0f;
        layoutText( font.getTypeface( getContext() ), false );
        boundsWidth = textBounds.width() + textSize * paddingX * 2f / 100f;
        boundsHeight = textBounds.height() + textSize * paddingY * 2f / 100f;
        lastOrientation = orientation;
        textSize = originalSize;
        if (longestLineIndex < 0) return "";
        return lines.get(longestLineIndex).source;
    }

    /**
     * Sets the size without any layout; the next updateBounds or draw uses it.
     */
    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

}
