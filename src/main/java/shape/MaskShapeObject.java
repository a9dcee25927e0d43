/*
 * Renders a source shape as an alpha-only mask bitmap: the shape is filled and its contours
 * stroked, then the mask is drawn through a fill shader, optionally under a blurred, offset outer
 * shadow. setSource derives a scale that sizes the mask near the targetArea pixel budget, and
 * rebuildBitmap allocates the bitmap from those sizes, so setSource must run first. renderMask
 * redraws the bitmap lazily when dirty and feeds it to the shadow renderer, and drawContent
 * stretches it onto the item's size. Saved state carries the source as a type plus nested settings
 * text, and restoreState rebuilds the shape from them through a temporary item.
 */
package shape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import lib.exception.LException;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import log.Log2;

public class MaskShapeObject extends SelectableItem {
    /**
     * getFill returns this same instance and setFill copies into it, so edits through either
     * change what is drawn.
     */
    private final BackgroundFill fill = new BackgroundFill(Color.WHITE, Color.WHITE);
    private final Path path = new Path();
    private final PathMeasure pathMeasure = new PathMeasure();
    private final RectF shapeBounds = new RectF();
    private final Rect maskBounds = new Rect();
    private final Paint maskPaint;
    private final Paint strokePaint;
    private final BitmapHolder bitmapHolder;
    private final MaskRenderer maskRenderer;
    /**
     * Pixel budget that setSource divides among the mask bitmap's width and height.
     */
    private final long targetArea;
    /**
     * When null, drawing, layout, drag end and aspect fitting all return early.
     */
    private ShapeInfo shape;
    /**
     * Stroke width as a percent of shape.radius; radius 40 and outlineSize 10 give a 4 px stroke
     * and 2 px of padding on each side.
     */
    private int outlineSize = 10;
    private int scaledWidth;
    private int scaledHeight;
    private float scale;
    /**
     * renderMask clears this before checking the shape and bitmap, so a draw with nothing to
     * render still consumes the flag.
     */
    private boolean dirty = true;
    /**
     * Set through setCentered; when true, resizing keeps the proportions of the shape plus its
     * outline.
     */
    private boolean keepAspectRatio = false;
    /**
     * When true, renderMask fills the padded rectangle and erases the shape and outline from it.
     */
    private boolean inverted = false;

    public MaskShapeObject(Context context) {
        super(context);
        bitmapHolder = new BitmapHolder(context);
        maskRenderer = new MaskRenderer(context, "LGraphicMaskObject", bitmapHolder);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setDither(false);
        p.setFilterBitmap(true);
        p.setColor(Color.WHITE);
        p.setStyle(Paint.Style.FILL);
        maskPaint = p;

        p = new Paint();
        p.setAntiAlias(true);
        p.setDither(false);
        p.setFilterBitmap(true);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setColor(Color.WHITE);
        // SRC replaces pixels instead of blending, which lets the inverted mode erase by drawing
        // with the transparent colour 0.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        strokePaint = p;

        targetArea = GraphicSettings.getMaxPixels();
    }

    @Override
    public boolean isGroupItem() {
        return true;
    }

    @Override
    public void setFlipX(boolean value) {
        boolean oldFlip = isFlippedX();
        super.setFlipX(value);
        // Re-renders the shadow mask only when an outer shadow exists and the flip really changed;
        // false keeps the renderer's current size.
        if (!hasOuterShadow() || oldFlip == value) {
            return;
        }
        redrawMask(false);
    }

    @Override
    public void setFlipY(boolean value) {
        boolean oldFlip = isFlippedY();
        super.setFlipY(value);
        if (!hasOuterShadow() || oldFlip == value) {
            return;
        }
        redrawMask(false);
    }

    @Override
    public void setCentered(boolean centered) {
        super.setCentered(centered);
        // setCentered drives keepAspectRatio; turning it on calls onDragEnd at once, which snaps
        // the size to the shape's proportions.
        if (centered == keepAspectRatio) {
            return;
        }
        keepAspectRatio = centered;
        if (centered) {
            onDragEnd();
        }
    }

    @Override
    protected void drawContent(Canvas canvas, boolean filtering, boolean editMode, int flags, float alpha) {
        super.drawContent(canvas, filtering, editMode, flags, alpha);
        if (shape == null) {
            return;
        }
        if (!bitmapHolder.hasBitmap()) {
            return;
        }
        renderMask();
        float width = getAbsWidth();
        float height = getAbsHeight();
        // Same padding formula as renderMask, so the shader offset lines up with the bitmap's
        // margin.
        float outlinePx = shape.radius * outlineSize / 100.0f;
        float outlineOffset = outlinePx / 2.0f;
        int alphaValue = getEffectiveAlpha(flags, alpha);
        boolean needsAlpha = isRotated();
        BlendModes blendMode = getBlendModeFor(flags);

        canvas.save();
        // Maps mask pixels onto the item's size; the max of 1 avoids dividing by zero when
        // maskBounds is empty.
        canvas.scale(width / Math.max(maskBounds.width(), 1), height / Math.max(maskBounds.height(), 1));
        if (isFlippedX() || isFlippedY()) {
            // Mirrors about the centre of the mask area, so the flipped mask stays in place.
            canvas.scale(isFlippedX() ? -1 : 1, isFlippedY() ? -1 : 1, maskBounds.width() / 2.0f, maskBounds.height() / 2.0f);
        }
        if (!editMode && hasOuterShadow()) {
            // Shadow distance is a percent of 20% of the mask diagonal; a 300x400 mask has
            // diagonal 500, and distance 50 gives 500*0.2*0.5 = 50 px.
            float sd = (float) Math.sqrt(maskBounds.width() * maskBounds.width() + maskBounds.height() * maskBounds.height()) * 0.2f * getShadowDistance() / 100.0f;
            float ss = getShadowAngleRadiansRaw();
            float sx = (float) (Math.cos(ss) * sd);
            float sy = (float) (Math.sin(ss) * sd);
            // Rotates the offset by minus getAngle() degrees; at 90 degrees, (10, 0) becomes (0,
            // -10).
            if (getAngle() != 0) {
                double angle = (float) (-getAngle() * Math.PI / 180.0);
                float cs = (float) Math.sin(angle);
                float cc = (float) Math.cos(angle);
                float x = sx * cc - sy * cs;
                float y = sx * cs + sy * cc;
                sx = x;
                sy = y;
            }
            // Inversion and flip each negate an axis, so having both on the same axis cancels out.
            if (isInvertedX()) {
                sx = -sx;
            }
            if (isInvertedY()) {
                sy = -sy;
            }
            if (isFlippedX()) {
                sx = -sx;
            }
            if (isFlippedY()) {
                sy = -sy;
            }
            maskRenderer.draw(canvas, getShadowBlur(), sx, sy, getShadowColorWithAlpha(alphaValue), blendMode, needsAlpha, -maskBounds.left, -maskBounds.top, false);
        }
        maskPaint.setAlpha(alphaValue);
        BlendModes.applyWithFallback(blendMode, maskPaint, false);
        // The shader spans the shape bounds in mask pixels, starting after the scaled outline
        // padding, so gradients follow the shape rather than the padded mask.
        maskPaint.setShader(fill.createShader(maskBounds.left + outlineOffset * scale, maskBounds.top + outlineOffset * scale, shapeBounds.width() * scale, shapeBounds.height() * scale, fill.getAngle()));
        maskPaint.setFilterBitmap(filtering);
        BitmapUtils.drawBitmap(canvas, bitmapHolder.getBitmap(), -maskBounds.left, -maskBounds.top, maskPaint, needsAlpha);
        // Restores the neutral paint state, because redrawMask draws through the same maskPaint.
        maskPaint.setFilterBitmap(true);
        maskPaint.setShader(null);
        BlendModes.applyTo(null, maskPaint);
        maskPaint.setAlpha(255);
        canvas.restore();
    }

    /**
     * Draws the shape into the bitmap at scale, sets maskBounds to the padded area in bitmap
     * pixels, then forces the shadow mask to rebuild at that size.
     */
    private void renderMask() {
        if (!dirty) {
            return;
        }
        dirty = false;
        if (shape == null) {
            return;
        }
        if (!bitmapHolder.hasBitmap()) {
            return;
        }
        float outlinePx = shape.radius * outlineSize / 100.0f;
        float outlineOffset = outlinePx / 2.0f;
        // Pads shapeBounds by half a stroke on each side and converts it to pixels; bounds
        // (5,5,105,55), offset 2 and scale 2 give (6,6,214,114).
        maskBounds.set((int) ((shapeBounds.left - outlineOffset) * scale), (int) ((shapeBounds.top - outlineOffset) * scale),
                (int) ((shapeBounds.right + outlineOffset) * scale), (int) ((shapeBounds.bottom + outlineOffset) * scale));
        Canvas c = new Canvas(bitmapHolder.getBitmap());
        // Clears the whole bitmap, since the previous mask may have covered a different area.
        c.drawColor(0, PorterDuff.Mode.CLEAR);
        c.scale(scale, scale);
        if (inverted) {
            // The bitmap is ALPHA_8, so only alpha counts: opaque black marks mask pixels.
            strokePaint.setColor(0xFF000000);
            strokePaint.setStyle(Paint.Style.FILL);
            c.drawRect(shapeBounds.left - outlineOffset, shapeBounds.top - outlineOffset, shapeBounds.right + outlineOffset, shapeBounds.bottom + outlineOffset, strokePaint);
        }
        // Moves the shape's own origin onto shapeBounds, which sits half a radius in from the
        // bitmap edge.
        c.translate(shapeBounds.left - shape.bounds.left, shapeBounds.top - shape.bounds.top);
        strokePaint.setColor(inverted ? 0 : 0xFF000000);
        strokePaint.setStyle(Paint.Style.FILL);
        c.drawPath(shape.path, strokePaint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(outlinePx);
        // Strokes each contour on its own, extracted through PathMeasure; continue in a do-while
        // still runs nextContour, so empty contours are skipped without ending the loop.
        pathMeasure.setPath(shape.path, false);
        do {
            path.reset();
            pathMeasure.getSegment(0, pathMeasure.getLength(), path, true);
            if (path.isEmpty()) {
                continue;
            }
            c.drawPath(path, strokePaint);
        } while (pathMeasure.nextContour());
        BitmapUtils.releaseCanvas(c);
        // maskBounds may have changed size, so the shadow renderer must be re-prepared.
        redrawMask(true);
    }

    /**
     * Without an outer shadow, the renderer is released. Otherwise it copies the mask into the
     * renderer's canvas and blurs it; forceReset first resizes the renderer to maskBounds.
     */
    private void redrawMask(boolean forceReset) {
        if (!hasOuterShadow()) {
            releaseMask();
            return;
        }
        if (forceReset) {
            maskRenderer.prepare(maskBounds.width(), maskBounds.height(), true);
        }
        Canvas c = maskRenderer.getCanvas();
        if (c == null) {
            return;
        }
        if (!bitmapHolder.hasBitmap()) {
            return;
        }
        BitmapUtils.drawBitmap(c, bitmapHolder.getBitmap(), -maskBounds.left, -maskBounds.top, maskPaint, false);
        maskRenderer.applyBlur(getShadowBlur());
    }

    private void releaseMask() {
        maskRenderer.release();
    }

    public void markDirty() {
        dirty = true;
    }

    public BackgroundFill getFill() {
        return fill;
    }

    public void setFill(BackgroundFill f) {
        fill.set(f);
    }

    public boolean isInverted() {
        return inverted;
    }

    public void setInverted(boolean b) {
        inverted = b;
    }

    /**
     * Sets the source of the mask
     *
     * @param shape the source of the mask
     */
    public void setSource(ShapeInfo shape) {
        this.shape = shape;
        if (shape != null) {
            // The full radius is added to each side length, but shapeBounds is offset by only half
            // a radius, leaving equal padding on both sides.
            float width = shape.bounds.width() + shape.radius;
            float height = shape.bounds.height() + shape.radius;
            float offset = shape.radius / 2.f;

            // Chooses the scale whose scaled area meets the budget; bounds 100x50 with radius 20
            // give 120x70 = 8400, and a budget of 840000 gives scale 10 and a 1200x700 bitmap.
            scale = (float) Math.sqrt(targetArea / (width * height));
            scaledWidth = Math.max((int) (width * scale), 1);
            scaledHeight = Math.max((int) (height * scale), 1);

            shapeBounds.set(offset, offset, offset + shape.bounds.width(), offset + shape.bounds.height());
        } else {
            scale = 1;
            scaledWidth = 0;
            scaledHeight = 0;
            shapeBounds.set(0, 0, 0, 0);
        }
        dirty = true;
    }

    public void setOutlineSize(int outlineSize) {
        this.outlineSize = outlineSize;
    }

    public int getOutlineSize() {
        return outlineSize;
    }

    @Override
    protected boolean isStateModified(SettingsStore store) {
        if (super.isStateModified(store)) {
            return true;
        }
        // Each key defaults to the current value, so a missing key never counts as a change.
        return outlineSize != store.getInt("outlineSize", outlineSize)
                || !fill.serialize().equals(store.getString("fillColor", fill.serialize()))
                || keepAspectRatio != store.getBoolean("keepAspectRatio", keepAspectRatio)
                || inverted != store.getBoolean("inverted", inverted);
    }

    @Override
    public void onLayout(int left, int top, int right, int bottom) {
        super.onLayout(left, top, right, bottom);
        if (shape == null) {
            return;
        }

        // Fits the shape plus outline into 60% of the layout box and centres it; a 1000x800 box
        // and a 120x70 source give scale min(5, 6.86) = 5, a 600x350 item and origin (200, 225).
        float outlinePx = shape.radius * outlineSize / 100.0f;
        float srcWidth = shape.bounds.width() + outlinePx;
        float srcHeight = shape.bounds.height() + outlinePx;
        float scale = Math.min((right - left) * 0.6f / srcWidth, (bottom - top) * 0.6f / srcHeight);
        srcWidth *= scale;
        srcHeight *= scale;
        float x = (left + right - srcWidth) / 2.0f;
        float y = (top + bottom - srcHeight) / 2.0f;
        setBoundsRounded(x, y, x + srcWidth, y + srcHeight);
    }

    @Override
    public boolean isDragging() {
        return keepAspectRatio;
    }

    @Override
    protected void loadState(SettingsStore store) {
        super.loadState(store);
        outlineSize = store.getInt("outlineSize", outlineSize);
        // A non-empty legacy color key wins and sets both fill colours to that single colour;
        // otherwise the serialized fill is parsed.
        String colorText = store.getString("color", "");
        if (colorText != null && !colorText.isEmpty()) {
            int color = store.getInt("color", Color.WHITE);
            fill.setColors("", color, color);
        } else {
            fill.parse(store.getString("fillColor", fill.serialize()));
        }
        keepAspectRatio = store.getBoolean("keepAspectRatio", keepAspectRatio);
        inverted = store.getBoolean("inverted", inverted);
        // bitmapValid defaults to the current state; true ensures a bitmap exists, and false
        // releases the bitmap and the shadow renderer.
        if (store.getBoolean("bitmapValid", bitmapHolder.hasBitmap())) {
            if (!bitmapHolder.hasBitmap()) {
                try {
                    rebuildBitmap();
                } catch (LException e) {
                    Log2.error(e);
                }
            }
        } else if (bitmapHolder.hasBitmap()) {
            bitmapHolder.release();
            maskRenderer.release();
        }
        dirty = true;
    }

    @Override
    public float getAspectFitted(float width, float height, boolean isWidth) {
        // Returns the other side length from the source proportions; with a 200x100 source and
        // height 50, isWidth false gives 200*50/100 = 100. A source with no size returns height
        // unchanged.
        if (!keepAspectRatio) {
            return super.getAspectFitted(width, height, isWidth);
        }

        float srcWidth = shape.bounds.width();
        float srcHeight = shape.bounds.height();
        if (srcWidth <= 0 || srcHeight <= 0) {
            return height;
        }
        if (isWidth) {
            return srcHeight * height / srcWidth;
        } else {
            return srcWidth * height / srcHeight;
        }
    }

    @Override
    protected void restoreState(SettingsStore store) {
        // Rebuilds the source geometry from the nested sourceType and sourceState. Only text and
        // shape types produce a source; any other type leaves it null.
        Context context = getContext();
        String stype = store.getString("sourceType", null);
        String sstate = store.getString("sourceState", null);
        ShapeInfo shape = null;
        if (stype != null && sstate != null) {
            SelectableItem item = null;
            SettingsStore sourceStore = new SettingsStore();
            sourceStore.load(sstate);

            if ("text".equals(stype)) {
                item = new TextGraphicObject(context);
            } else if ("shape".equals(stype)) {
                item = GraphicShapeFactory.getInstance(context).createShape(context, sourceStore.getString("shapeType", ""), null, true);
            }
            if (item != null) {
                item.restoreFrom(sourceStore);
                // The temporary item's children become the source, then its properties are
                // cleared.
                shape = item.getChildren();
                item.clearProperties();
            }
        }
        setSource(shape);
        super.restoreState(store);
    }

    @Override
    protected void saveState(SettingsStore store) {
        super.saveState(store);
        store.putInt("outlineSize", outlineSize);
        store.putString("fillColor", fill.serialize());
        store.putBoolean("keepAspectRatio", keepAspectRatio);
        store.putBoolean("inverted", inverted);
        // loadState reads this back to decide whether to allocate or release the bitmap.
        store.putBoolean("bitmapValid", bitmapHolder.hasBitmap());
    }

    @Override
    public void setShadowBlur(int v) {
        // Turning the shadow on or off forces a full re-prepare, while a blur change on an already
        // prepared renderer only redraws and re-blurs.
        boolean hadOuterShadow = hasOuterShadow();
        int oldBlur = getShadowBlur();
        super.setShadowBlur(v);
        if (hasOuterShadow() != hadOuterShadow) {
            redrawMask(true);
        } else if (hasOuterShadow() && maskRenderer.isPrepared() && oldBlur != getShadowBlur()) {
            redrawMask(false);
        }
    }

    @Override
    protected void saveStateInto(SettingsStore store) {
        super.saveStateInto(store);
        // The source is written only when it has both a type and attributes; restoreState reads
        // these same keys.
        if (shape != null && shape.type != null && shape.attributes != null) {
            store.putString("sourceType", shape.type);
            store.putString("sourceState", shape.attributes.toText());
        }
    }

    @Override
    public SelectableItem createCopy(Context context) {
        MaskShapeObject i = new MaskShapeObject(context);
        i.copyFrom(this);
        // The copy needs its own bitmap; if allocation fails, the error is logged and null is
        // returned.
        try {
            i.rebuildBitmap();
        } catch (LException e) {
            Log2.error(e);
            i = null;
        }
        return i;
    }

    @Override
    public void setShadowDistance(int v) {
        boolean hadOuterShadow = hasOuterShadow();
        super.setShadowDistance(v);
        // Only a change in whether a shadow exists needs a redraw, because drawContent computes
        // the offset on every draw.
        if (hasOuterShadow() != hadOuterShadow) {
            redrawMask(true);
        }
    }

    @Override
    public ShapeInfo getChildren() {
        return shape;
    }

    @Override
    public void clearProperties() {
        super.clearProperties();
        // Releases the bitmap and the shadow renderer.
        bitmapHolder.release();
        maskRenderer.release();
    }

    @Override
    public void onDragEnd() {
        super.onDragEnd();
        if (shape == null || !keepAspectRatio) {
            return;
        }

        float srcWidth = shape.bounds.width();
        float srcHeight = shape.bounds.height();
        float dstWidth = getAbsWidth();
        float dstHeight = getAbsHeight();
        if (srcWidth <= 0 || srcHeight <= 0 || dstWidth <= 0 || dstHeight <= 0) {
            return;
        }

        float outlinePx = shape.radius * outlineSize / 100.0f;
        srcWidth += outlinePx;
        srcHeight += outlinePx;
        float srcDiagonal = (float) Math.sqrt(srcWidth * srcWidth + srcHeight * srcHeight);
        float dstDiagonal = (float) Math.sqrt(dstWidth * dstWidth + dstHeight * dstHeight);
        float scale = dstDiagonal / srcDiagonal;
        setSizeCentered(srcWidth * scale, srcHeight * scale);
    }

    @Override
    protected void applyAspect(RectF src, RectF dst, int operation) {
        if (!keepAspectRatio) {
            super.applyAspect(src, dst, operation);
            return;
        }
        if (shape == null) {
            return;
        }
        float width = shape.bounds.width();
        float height = shape.bounds.height();
        if (width <= 0 || height <= 0) {
            return;
        }

        float outlinePx = shape.radius * outlineSize / 100.0f;
        // The outline is included, so fitted proportions match the padded mask that is drawn.
        fitAspect(src, dst, operation, width + outlinePx, height + outlinePx);
    }

    public void copyFrom(MaskShapeObject item) {
        super.copyFrom(item);

        outlineSize = item.outlineSize;
        fill.set(item.fill);
        keepAspectRatio = item.keepAspectRatio;
        inverted = item.inverted;
        // Recomputes the scale and marks the mask dirty, but the bitmap itself is not copied;
        // createCopy calls rebuildBitmap for that.
        setSource(item.shape);
    }

    /**
     * Drops the bitmap and shadow state and allocates an empty ALPHA_8 bitmap at the size from
     * setSource. No bitmap is allocated while the shape is null or either size is zero.
     */
    public void rebuildBitmap() throws LException {
        bitmapHolder.release();
        maskRenderer.release();
        if (shape == null) {
            return;
        }
        if (scaledWidth > 0 && scaledHeight > 0) {
            bitmapHolder.setBitmap(BitmapUtils.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ALPHA_8));
        }
    }
}
