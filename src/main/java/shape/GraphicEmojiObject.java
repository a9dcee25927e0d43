/*
 * Draws a row of emoji glyphs, held in an EmojiCodeList, as a selectable canvas item. The row has
 * a hue shift, a spacing between glyphs given as a percent of glyph width, and an optional outer
 * shadow. updateScale turns the glyph count and spacing into a width-to-height ratio in scaleX and
 * scaleY, which onLayout, onDragEnd, getAspectFitted and applyAspect use when the aspect lock is
 * on. drawContent works out the glyph cell size, then has ShadowRenderer paint the shadow pass
 * before the glyphs. saveState, loadState and differsFromState share the keys keepAspectRatio,
 * hue, spacing and stringList.
 */
package shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.RectF;

public class GraphicEmojiObject extends SelectableItem {
    /**
     * loadState clamps a stored hue into HUE_MIN..HUE_MAX, while setHue stores its argument as
     * given.
     */
    public static int DEFAULT_HUE = 0;
    public static int HUE_MAX = 180;
    public static int HUE_MIN = -180;
    private final EmojiCodeList emojiList;
    /**
     * Carries the hue in entry 6; loadState and copyEmojiFrom reset it before setting that entry.
     */
    private final ColorFilterParams colorMatrix;
    private final ShadowEffect shadow;
    /**
     * Ratio of row width to height in glyph units, rebuilt by updateScale; scaleY is always 1
     * there and scaleX is 0 for an empty list.
     */
    private float scaleX;
    private float scaleY;
    private boolean keepAspectRatio;
    private int hue;
    private int spacing;

    @Override // shape.SelectableItem
    public boolean isFlippable() {
        return getAlpha() < 255;
    }

    public GraphicEmojiObject(Context context) {
        super(context);
        this.keepAspectRatio = false;
        this.hue = DEFAULT_HUE;
        this.spacing = 0;
        this.emojiList = new EmojiCodeList();
        this.scaleX = 1.0f;
        this.scaleY = 1.0f;
        this.colorMatrix = new ColorFilterParams();
        this.shadow = new ShadowEffect("LGraphicEmojiObject.Shadow");
    }

    // Aspect of the emoji row: one unit per glyph plus the spacing between glyphs.
    private void updateScale() {
        int i = this.emojiList.size();
        if (i > 0) {
            // Example: three glyphs with spacing 20 give 3 + 20 * 2 / 100 = 3.4, so the row is 3.4
            // times as wide as it is high.
            this.scaleX = i + ((this.spacing * (i - 1)) / 100.0f);
            this.scaleY = 1.0f;
        } else {
            this.scaleX = 0.0f;
            this.scaleY = 1.0f;
        }
    }

    @Override // shape.SelectableItem
    public void scaleBounds(float factor) {
        super.scaleBounds(factor);
        // Runs the drag-end step so a locked aspect is re-applied after scaling.
        onDragEnd();
    }

    @Override // shape.SelectableItem
    public void onDragEnd() {
        super.onDragEnd();
        if (this.keepAspectRatio) {
            updateScale();
            // Width is derived from height: with scaleX 3.4 and height 100 the target width is
            // 340. A difference under one pixel keeps the current width, so rounding does not
            // resize the item.
            float strW = getAbsWidth();
            float strH = getAbsHeight();
            float strW2 = (this.scaleX * strH) / this.scaleY;
            if (Math.abs(strW2 - strW) < 1.0f) {
                strW2 = strW;
            }
            setSizeCentered(strW2, strH);
        }
    }

    @Override // shape.SelectableItem
    public boolean isGroupItem() {
        return true;
    }

    @Override // shape.SelectableItem
    public void setCentered(boolean centered) {
        // This flag is the aspect lock; the scale is only recomputed when the lock actually
        // changes.
        super.setCentered(centered);
        if (centered != this.keepAspectRatio) {
            this.keepAspectRatio = centered;
            updateScale();
        }
    }

    @Override // shape.SelectableItem
    public void onLayout(int left, int top, int right, int bottom) {
        super.onLayout(left, top, right, bottom);
        updateScale();
        // Fits the row into 80% of the box. For a 500 by 200 box and scaleX 3.4, the limits are
        // 400 / 3.4 ≈ 117.6 and 160, so the row is 400 by about 117.6 and centred. With an empty
        // list scaleX is 0, the width limit becomes infinite and the width comes out 0.
        float fScaleWidth = ((right - left) * 0.8f) / this.scaleX;
        float fScaleHeight = ((bottom - top) * 0.8f) / this.scaleY;
        float fMin = Math.min(fScaleWidth, fScaleHeight);
        float width = this.scaleX * fMin;
        float height = this.scaleY * fMin;
        float newLeft = (left + right - width) / 2.0f;
        float newTop = (top + bottom - height) / 2.0f;
        setBoundsRounded(newLeft, newTop, width + newLeft, height + newTop);
    }

    @Override // shape.SelectableItem
    protected void drawContent(Canvas canvas, boolean forHitTest, boolean noShadow, int visualAlpha, float alphaScale) {
        float startX;
        float spacingVal;
        float glyphW;
        super.drawContent(canvas, forHitTest, noShadow, visualAlpha, alphaScale);
        float wFull = getAbsWidth();
        float hFull = getAbsHeight();
        int n = this.emojiList.size();
        if (n <= 0) {
            return;
        }
        // Flips mirror the canvas about the item centre, so the glyph positions below are computed
        // unflipped.
        boolean flippedX = isFlippedX();
        boolean flippedY = isFlippedY();
        if (flippedX || flippedY) {
            canvas.scale(flippedX ? -1.0f : 1.0f, flippedY ? -1.0f : 1.0f, wFull / 2.0f, hFull / 2.0f);
        }
        if (isPinned()) {
            // Glyphs take the full height and the row is centered horizontally.
            startX = (wFull - ((n * hFull) + ((this.spacing * hFull * (n - 1)) / 100.0f))) / 2.0f;
            spacingVal = (this.spacing * hFull) / 100.0f;
            glyphW = hFull;
        } else {
            // Otherwise glyphs fill the width: 340 wide, three glyphs and spacing 20 give a cell
            // of 340 / 3.4 = 100 and a gap of 20.
            glyphW = wFull / (n + (((n - 1) * this.spacing) / 100.0f));
            spacingVal = (this.spacing * glyphW) / 100.0f;
            startX = 0.0f;
        }
        int alpha = getEffectiveAlpha(visualAlpha, alphaScale);
        boolean isRotated = isRotated();
        BlendModes curBlendMode = getBlendModeFor(visualAlpha);
        ShadowRenderer renderer = ShadowRenderer.getInstance();
        if (!noShadow && hasOuterShadow()) {
            // Shadow distance is 20% of the glyph cell diagonal, scaled by the distance percent: a
            // 100 by 100 cell at distance 50 gives about 141.4 * 0.2 * 0.5 ≈ 14.1.
            float shadowDistance = ((float) Math.sqrt((glyphW * glyphW) + (hFull * hFull))) * 0.2f * getShadowDistance() / 100.0f;
            float shadowAngle = getShadowAngleRadiansRaw();
            float shadowOffsetX = (float) (Math.cos(shadowAngle) * shadowDistance);
            float shadowOffsetY = (float) (shadowDistance * Math.sin(shadowAngle));
            if (getAngle() != 0.0f) {
                // Rotate the shadow offset back by the item's angle.
                double angleRad = (float) ((-getAngle()) * 3.141592653589793d / 180.0d);
                float sinTheta = (float) Math.sin(angleRad);
                float cosTheta = (float) Math.cos(angleRad);
                float rotatedX = (shadowOffsetX * cosTheta) - (shadowOffsetY * sinTheta);
                shadowOffsetY = (shadowOffsetY * cosTheta) + (shadowOffsetX * sinTheta);
                shadowOffsetX = rotatedX;
            }
            // Each inversion and each flip negates its axis, so an inversion and a flip on the
            // same axis cancel out.
            if (isInvertedX()) {
                shadowOffsetX = -shadowOffsetX;
            }
            if (isInvertedY()) {
                shadowOffsetY = -shadowOffsetY;
            }
            if (isFlippedX()) {
                shadowOffsetX = -shadowOffsetX;
            }
            if (isFlippedY()) {
                shadowOffsetY = -shadowOffsetY;
            }
            renderer.drawShadow(canvas, this.emojiList, startX + shadowOffsetX, 0.0f + shadowOffsetY, glyphW, hFull, spacingVal, curBlendMode, isRotated, getShadowBlur(), getShadowColorWithAlpha(alpha), this.shadow);
        }
        // A zero hue draws without a colour filter.
        ColorFilter colorFilter = this.hue != 0 ? this.colorMatrix.getColorFilter() : null;
        renderer.drawWithAlpha(canvas, this.emojiList, startX, 0.0f, glyphW, hFull, spacingVal, alpha, colorFilter, curBlendMode, isRotated, forHitTest);
    }

    @Override // shape.SelectableItem
    protected boolean differsFromState(SettingsStore settingsStore) {
        // Stored values default to the current ones, so missing keys count as unchanged. The
        // exception is stringList, whose empty default differs from any non-empty list.
        return super.differsFromState(settingsStore) || this.keepAspectRatio != settingsStore.getBoolean("keepAspectRatio", this.keepAspectRatio) || this.hue != settingsStore.getInt("hue", this.hue) || this.spacing != settingsStore.getInt("spacing", this.spacing) || !this.emojiList.toCsv().equals(settingsStore.getString("stringList", ""));
    }

    @Override // shape.SelectableItem
    public boolean isDragging() {
        return this.keepAspectRatio;
    }

    @Override // shape.SelectableItem
    protected void loadState(SettingsStore settingsStore) {
        super.loadState(settingsStore);
        this.keepAspectRatio = settingsStore.getBoolean("keepAspectRatio", this.keepAspectRatio);
        // A stored hue of 250 becomes 180 and -300 becomes -180.
        this.hue = Math.min(Math.max(settingsStore.getInt("hue", this.hue), HUE_MIN), HUE_MAX);
        this.colorMatrix.reset();
        this.colorMatrix.setValue(6, this.hue);
        this.spacing = settingsStore.getInt("spacing", this.spacing);
        // parseList keeps at most ten glyphs from the stored string.
        this.emojiList.parseList(settingsStore.getString("stringList", ""));
    }

    @Override // shape.SelectableItem
    public float getAspectFitted(float first, float second, boolean inverse) {
        if (!this.keepAspectRatio) {
            return super.getAspectFitted(first, second, inverse);
        }
        // An empty list leaves scaleX at 0, so the value is returned unchanged rather than divided
        // by it.
        if (this.scaleX <= 0.0f || this.scaleY <= 0.0f) {
            return second;
        }
        if (inverse) {
            // Inverse maps a width to a height: with scaleX 3.4, a width of 340 gives a height of
            // 100.
            return (this.scaleY * second) / this.scaleX;
        }
        return (this.scaleX * second) / this.scaleY;
    }

    @Override // shape.SelectableItem
    protected void applyAspect(RectF target, RectF source, int mode) {
        if (!this.keepAspectRatio) {
            super.applyAspect(target, source, mode);
        } else if (this.scaleX > 0.0f && this.scaleY > 0.0f) {
            fitAspect(target, source, mode, this.scaleX, this.scaleY);
        }
    }

    @Override // shape.SelectableItem
    protected void saveState(SettingsStore settingsStore) {
        super.saveState(settingsStore);
        settingsStore.putBoolean("keepAspectRatio", this.keepAspectRatio);
        settingsStore.putInt("hue", this.hue);
        settingsStore.putInt("spacing", this.spacing);
        settingsStore.putString("stringList", this.emojiList.toCsv());
    }

    @Override // shape.SelectableItem
    public SelectableItem createCopy(Context context) {
        GraphicEmojiObject copy = new GraphicEmojiObject(context);
        copy.copyEmojiFrom(this);
        return copy;
    }

    public EmojiCodeList getEmojiList() {
        return this.emojiList;
    }

    public void copyEmojiFrom(GraphicEmojiObject graphicEmojiObject) {
        // Copies the item references into this object's own list, so both objects share the
        // SpanText items. scaleX and scaleY are not copied; they are next rebuilt when updateScale
        // runs, for example in onLayout.
        super.copyFrom(graphicEmojiObject);
        this.hue = graphicEmojiObject.hue;
        this.colorMatrix.reset();
        this.colorMatrix.setValue(6, this.hue);
        this.spacing = graphicEmojiObject.spacing;
        this.keepAspectRatio = graphicEmojiObject.keepAspectRatio;
        this.emojiList.setAll(graphicEmojiObject.emojiList);
    }

    public int getHue() {
        return this.hue;
    }

    public int getSpacing() {
        return this.spacing;
    }

    public void setEmojiList(EmojiCodeList emojiList) {
        this.emojiList.setAll(emojiList);
        // The glyph count may have changed, so the aspect ratio is rebuilt.
        updateScale();
    }

    public void setHue(int hue) {
        // Unlike loadState, this neither clamps the value nor resets the other matrix entries.
        this.hue = hue;
        this.colorMatrix.setValue(6, this.hue);
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
        updateScale();
    }
}
