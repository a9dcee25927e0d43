/*
 * Draws a bitmap scaled to the item's size, with optional mirroring and an outer drop shadow, and
 * keeps the item's proportions tied to the bitmap while keepAspectRatio is on. The pixels live in
 * bitmapBuffer and are refilled from a weak reference when loadState finds them missing. The
 * shadow is a blurred silhouette kept in shadowLayer; it is rebuilt by updateShadowLayer when the
 * shadow turns on or off and redrawn when flip or blur changes. drawContent offsets that
 * silhouette, or a blurred rectangle when shadowLayer.draw returns false, before drawing the
 * bitmap with the shared paint.
 */
package shape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.lang.ref.WeakReference;

import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.BitmapHolder;

/**
 * Shared bitmap-backed graphic behavior.
 */
public class BitmapObject extends SelectableItem {

    /**
     * Holds the pixels that drawContent draws; its width and height also drive every aspect
     * calculation in this class.
     */
    private final BitmapHolder bitmapBuffer;
    /**
     * Only a weak reference is kept, so restoreBitmap can refill the buffer from it only while the
     * bitmap is still reachable from elsewhere.
     */
    private WeakReference bitmapRef;
    /**
     * Builds the mask filter used by the fallback shadow rectangle in drawContent.
     */
    private final ShadowEffect shadowBlur = new ShadowEffect("LGraphicBaseBitmapObject.Shadow");
    /**
     * Off-screen layer holding the pre-blurred silhouette; it is released whenever the bitmap is
     * replaced or recycled.
     */
    private final MaskRenderer shadowLayer;
    /**
     * Shared by the shadow and bitmap passes, so each pass puts color, mask filter and bitmap
     * filtering back to the constructor's baseline when it finishes.
     */
    private final Paint paint;
    /**
     * Defaults to on; saved and restored under the key "keepAspectRatio".
     */
    private boolean keepAspectRatio = true;

    public BitmapObject(Context context) {
        super(context);
        this.bitmapBuffer = new BitmapHolder(context);
        this.shadowLayer = new MaskRenderer(context, "LGraphicBaseBitmapObject", null);
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setDither(false);
        this.paint.setFilterBitmap(true);
        // -1 is opaque white in ARGB; the draw paths set it back to this value after using a
        // shadow color.
        this.paint.setColor(-1);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.paint.setStrokeWidth(0.0f);
        this.paint.setStyle(Paint.Style.FILL);
    }

    /**
     * A true argument re-prepares the layer at the bitmap's current size; false reuses the
     * existing canvas, which is enough when only flip or blur changed. When there is no outer
     * shadow, the layer is released instead.
     */
    private void updateShadowLayer(boolean z) {
        if (!hasOuterShadow()) {
            clearShadowLayer();
            return;
        }
        if (z) {
            this.shadowLayer.prepare(this.bitmapBuffer.getWidth(), this.bitmapBuffer.getHeight(), true);
        }
        Canvas canvas = this.shadowLayer.getCanvas();
        if (canvas == null || !this.bitmapBuffer.hasBitmap()) {
            return;
        }
        // Full alpha makes the silhouette independent of the item's draw alpha, which is applied
        // later through the shadow color.
        this.paint.setAlpha(255);
        BlendModes.applyTo(null, this.paint);
        canvas.save();
        // Mirrors around the bitmap center so the shadow follows the same flip that drawContent
        // applies to the bitmap.
        canvas.scale(isFlippedX() ? -1.0f : 1.0f, isFlippedY() ? -1.0f : 1.0f, this.bitmapBuffer.getWidth() / 2.0f, this.bitmapBuffer.getHeight() / 2.0f);
        BitmapUtils.drawBitmap(canvas, this.bitmapBuffer.getBitmap(), 0.0f, 0.0f, this.paint, true);
        this.paint.setColor(-1);
        canvas.restore();
        // Blur is baked in once here, so drawing the shadow does not need to blur on every frame.
        this.shadowLayer.applyBlur(getShadowBlur());
    }

    /**
     * Shrinks one side so the item matches the bitmap's ratio while fitting inside its current
     * box. For example, a 200x100 bitmap in a 300x300 item gives 300/200 = 1.5 < 300/100 = 3, so
     * the size becomes 300 x (100*300/200) = 300x150.
     */
    private void fitToAspectRatio() {
        float bmpW = this.bitmapBuffer.getWidth();
        float bmpH = this.bitmapBuffer.getHeight();
        float objW = getAbsWidth();
        float objH = getAbsHeight();
        // Any zero or negative size would make a ratio undefined, so the current size is left
        // unchanged.
        if (bmpW <= 0.0f || bmpH <= 0.0f || objW <= 0.0f || objH <= 0.0f) {
            return;
        }
        if (this.keepAspectRatio) {
            if (objW / bmpW < objH / bmpH) {
                setSizeCentered(objW, (bmpH * objW) / bmpW);
            } else {
                setSizeCentered((bmpW * objH) / bmpH, objH);
            }
        }
    }

    private void clearShadowLayer() {
        this.shadowLayer.release();
    }

    /**
     * Refills the buffer from the weak reference and drops the old shadow. The shadow comes back
     * only through a later updateShadowLayer call such as refreshShadow.
     */
    private void restoreBitmap() {
        clearShadowLayer();
        if (this.bitmapRef != null) {
            this.bitmapBuffer.setBitmap((Bitmap) this.bitmapRef.get());
        }
    }

    /**
     * Frees both the shadow layer and the bitmap buffer.
     */
    private void recycleBitmap() {
        clearShadowLayer();
        this.bitmapBuffer.release();
    }

    /**
     * Re-prepares the layer at the current bitmap size and redraws it.
     */
    public void refreshShadow() {
        updateShadowLayer(true);
    }

    @Override
    public boolean isFlippable() {
        return getAlpha() < 255;
    }

    @Override
    public boolean isGroupItem() {
        return true;
    }

    /**
     * Redraws the silhouette only when the flag really changes and a shadow exists; the size is
     * unchanged, so the layer is not re-prepared.
     */
    @Override
    public void setFlipX(boolean flipX) {
        boolean previousFlip = isFlippedX();
        super.setFlipX(flipX);
        if (hasOuterShadow() && previousFlip != flipX) {
            updateShadowLayer(false);
        }
    }

    @Override
    public void setFlipY(boolean flipY) {
        boolean previousFlip = isFlippedY();
        super.setFlipY(flipY);
        if (hasOuterShadow() && previousFlip != flipY) {
            updateShadowLayer(false);
        }
    }

    /**
     * Mirrors the flag into keepAspectRatio. Turning it on refits the size at once; turning it off
     * leaves the size as it is.
     */
    @Override
    public void setCentered(boolean centered) {
        super.setCentered(centered);
        if (centered != this.keepAspectRatio) {
            this.keepAspectRatio = centered;
            if (centered) {
                fitToAspectRatio();
            }
        }
    }

    /**
     * The canvas is scaled so that all later drawing works in bitmap pixels. Then the shadow is
     * drawn, then the bitmap itself. Nothing past the parent's drawing happens when the buffer has
     * no bitmap.
     */
    @Override
    protected void drawContent(Canvas canvas, boolean forceAntiAlias, boolean smooth, int alphaOverride, float dimScale) {
        super.drawContent(canvas, forceAntiAlias, smooth, alphaOverride, dimScale);
        if (!this.bitmapBuffer.hasBitmap()) {
            return;
        }
        float width = getAbsWidth();
        float height = getAbsHeight();
        int bitmapWidth = this.bitmapBuffer.getWidth();
        int bitmapHeight = this.bitmapBuffer.getHeight();
        float bitmapWidthF = bitmapWidth;
        float bitmapHeightF = bitmapHeight;
        int drawAlpha = getEffectiveAlpha(alphaOverride, dimScale);
        boolean rotationApplied = isRotated();
        BlendModes blendMode = getBlendModeFor(alphaOverride);
        // For example, a 100x50 bitmap drawn in a 200x200 item scales by 2 and 4, so shadow
        // offsets below are in bitmap pixels.
        canvas.scale(width / bitmapWidthF, height / bitmapHeightF);
        // The shadow is skipped when smooth is true.
        if (!smooth && hasOuterShadow()) {
            float shadowDistance = (float) Math.sqrt((bitmapWidthF * bitmapWidthF) + (bitmapHeightF * bitmapHeightF));
            // The offset length is a percentage of one fifth of the bitmap diagonal. For example,
            // a 300x400 bitmap (diagonal 500) with distance 50 gives 500*0.2*50/100 = 50.
            float shadowRadius = (shadowDistance * 0.2f * getShadowDistance()) / 100.0f;
            double shadowAngle = getShadowAngleRadiansRaw();
            float shadowDx = (float) (shadowRadius * Math.cos(shadowAngle));
            float shadowDy = (float) (shadowRadius * Math.sin(shadowAngle));
            // Rotates the offset by the negated item angle. For example, at 90 degrees an offset
            // of (50, 0) becomes (0, -50).
            if (getAngle() != 0.0f) {
                double baseAngle = (float) ((getAngle() * (-3.141592653589793d)) / 180.0f);
                float sinAngle = (float) Math.sin(baseAngle);
                float cosAngle = (float) Math.cos(baseAngle);
                float rotatedDx = (shadowDx * cosAngle) - (shadowDy * sinAngle);
                shadowDy = (shadowDx * sinAngle) + (shadowDy * cosAngle);
                shadowDx = rotatedDx;
            }
            // Inverted axes mirror the offset so the shadow stays on the same side as seen on
            // screen.
            if (isInvertedX()) {
                shadowDx = -shadowDx;
            }
            float shadowDrawY = isInvertedY() ? -shadowDy : shadowDy;
            // When the prepared layer cannot be drawn, a rectangle the size of the bitmap is
            // blurred through a mask filter instead, using the same offset and color.
            if (!this.shadowLayer.draw(canvas, getShadowBlur(), shadowDx, shadowDrawY, getShadowColorWithAlpha(drawAlpha), blendMode, rotationApplied)) {
                this.paint.setMaskFilter(this.shadowBlur.createFilter(this.shadowLayer.getBlurRadius(getShadowBlur())));
                this.paint.setColor(getShadowColorWithAlpha(drawAlpha));
                BlendModes.applyTo(blendMode, this.paint);
                canvas.drawRect(shadowDx, shadowDrawY, shadowDx + bitmapWidthF, shadowDrawY + bitmapHeightF, this.paint);
                // Resets the paint so the bitmap pass starts from white with no mask.
                this.paint.setColor(-1);
                this.paint.setMaskFilter(null);
            }
        }
        this.paint.setAlpha(drawAlpha);
        int scaleX = isFlippedX() ? -1 : 1;
        int scaleY = isFlippedY() ? -1 : 1;
        // Mirrors around the bitmap center, so the flipped image keeps its place inside the item.
        if (scaleX != 1 || scaleY != 1) {
            canvas.scale(scaleX, scaleY, this.bitmapBuffer.getWidth() / 2.0f, this.bitmapBuffer.getHeight() / 2.0f);
        }
        BlendModes.applyTo(blendMode, this.paint);
        // Bitmap filtering follows forceAntiAlias for this one draw, then returns to on.
        this.paint.setFilterBitmap(forceAntiAlias);
        BitmapUtils.drawBitmap(canvas, this.bitmapBuffer.getBitmap(), 0.0f, 0.0f, this.paint, rotationApplied);
        this.paint.setFilterBitmap(true);
        this.paint.setColor(-1);
    }

    /**
     * Reports a difference when the parent does, or when the stored keepAspectRatio differs. A
     * missing key defaults to the current value, so it counts as equal.
     */
    @Override
    protected boolean differsFromState(SettingsStore settings) {
        if (!super.differsFromState(settings)) {
            if (this.keepAspectRatio == settings.getBoolean("keepAspectRatio", this.keepAspectRatio)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isDragging() {
        return this.keepAspectRatio;
    }

    /**
     * Brings the bitmap in line with the stored "bitmapValid" flag. If the flag is true and no
     * bitmap is held, the bitmap is refilled from the weak reference. If the flag is false and a
     * bitmap is held, it is recycled. A missing flag defaults to the current state, so nothing
     * changes.
     */
    @Override
    protected void loadState(SettingsStore settings) {
        super.loadState(settings);
        this.keepAspectRatio = settings.getBoolean("keepAspectRatio", this.keepAspectRatio);
        if (settings.getBoolean("bitmapValid", this.bitmapBuffer.hasBitmap())) {
            if (!this.bitmapBuffer.hasBitmap()) {
                restoreBitmap();
                return;
            }
            return;
        }
        if (this.bitmapBuffer.hasBitmap()) {
            recycleBitmap();
        }
    }

    /**
     * With the aspect lock on, converts one side into the other using the bitmap ratio. For
     * example, a 200x100 bitmap with width 50 gives 25 when vertical and 100 otherwise. A
     * zero-sized bitmap returns width as is.
     */
    @Override
    public float getAspectFitted(float value, float width, boolean vertical) {
        if (this.keepAspectRatio) {
            float bmpW = this.bitmapBuffer.getWidth();
            float bmpH = this.bitmapBuffer.getHeight();
            if (bmpW <= 0.0f || bmpH <= 0.0f) {
                return width;
            }
            return vertical ? (bmpH * width) / bmpW : (bmpW * width) / bmpH;
        }
        return super.getAspectFitted(value, width, vertical);
    }

    /**
     * Writes the two keys that loadState and differsFromState read back.
     */
    @Override
    protected void saveState(SettingsStore settings) {
        super.saveState(settings);
        settings.putBoolean("keepAspectRatio", this.keepAspectRatio);
        settings.putBoolean("bitmapValid", this.bitmapBuffer.hasBitmap());
    }

    /**
     * When the shadow switches on or off, the layer is fully rebuilt. When only the blur changes
     * on an already prepared layer, it is redrawn without re-preparing.
     */
    @Override
    public void setShadowBlur(int shadowBlur) {
        boolean previousShadow = hasOuterShadow();
        int previousBlur = getShadowBlur();
        super.setShadowBlur(shadowBlur);
        if (hasOuterShadow() != previousShadow) {
            updateShadowLayer(true);
        } else if (hasOuterShadow() && this.shadowLayer.isPrepared() && previousBlur != getShadowBlur()) {
            updateShadowLayer(false);
        }
    }

    /**
     * copyStateFrom does not carry the shadow layer over, so the copy builds its own with
     * refreshShadow.
     */
    @Override
    public SelectableItem createCopy(Context context) {
        BitmapObject copy = new BitmapObject(context);
        copy.copyStateFrom(this);
        copy.refreshShadow();
        return copy;
    }

    /**
     * Only an on/off change needs the layer, because the distance itself is applied as an offset
     * at draw time.
     */
    @Override
    public void setShadowDistance(int shadowDistance) {
        boolean previousShadow = hasOuterShadow();
        super.setShadowDistance(shadowDistance);
        if (hasOuterShadow() != previousShadow) {
            updateShadowLayer(true);
        }
    }

    /**
     * Clearing also frees the bitmap and its shadow.
     */
    @Override
    public void clearProperties() {
        super.clearProperties();
        recycleBitmap();
    }

    /**
     * After a drag, the item takes the bitmap's exact ratio while keeping the box's diagonal
     * length. For example, a 400x300 item (diagonal 500) with a 60x80 bitmap (diagonal 100) gives
     * scale 5, so the size becomes 300x400.
     */
    @Override
    public void onDragEnd() {
        super.onDragEnd();
        float bmpW = this.bitmapBuffer.getWidth();
        float bmpH = this.bitmapBuffer.getHeight();
        float objW = getAbsWidth();
        float objH = getAbsHeight();
        if (bmpW <= 0.0f || bmpH <= 0.0f || objW <= 0.0f || objH <= 0.0f || !this.keepAspectRatio) {
            return;
        }
        float scale = ((float) Math.sqrt((objW * objW) + (objH * objH))) / ((float) Math.sqrt((bmpW * bmpW) + (bmpH * bmpH)));
        setSizeCentered(bmpW * scale, bmpH * scale);
    }

    /**
     * With the lock on, the fit uses the bitmap's ratio. If the bitmap has no size, the method
     * returns without calling the parent, so destination is left as it was.
     */
    @Override
    protected void applyAspect(RectF source, RectF destination, int mode) {
        if (!this.keepAspectRatio) {
            super.applyAspect(source, destination, mode);
            return;
        }
        float bmpW = this.bitmapBuffer.getWidth();
        float bmpH = this.bitmapBuffer.getHeight();
        if (bmpW <= 0.0f || bmpH <= 0.0f) {
            return;
        }
        fitAspect(source, destination, mode, bmpW, bmpH);
    }

    /**
     * Takes the source buffer's bitmap and the same weak reference, so both items can later
     * restore from one source.
     */
    public void copyStateFrom(BitmapObject bitmapObject) {
        super.copyFrom(bitmapObject);
        this.keepAspectRatio = bitmapObject.keepAspectRatio;
        this.bitmapBuffer.setBitmap(bitmapObject.bitmapBuffer.getBitmap());
        this.bitmapRef = bitmapObject.bitmapRef;
    }

    /**
     * Returns true when drawing needs a separate layer: a blend mode other than "normal", a
     * non-identity perspective, bounds other than (0, 0, originX, originY), an angle that is not a
     * multiple of 360 (720 counts as none), alpha below 255, or any flip.
     */
    public boolean needsLayer() {
        if (!"normal".equals(getBlendMode().getName())) {
            return true;
        }
        if (!getPerspective().isIdentity()) {
            return true;
        }
        RectF clipBounds = new RectF();
        copyBounds(clipBounds);
        // Only bounds starting at the origin and ending at the origin point go on to the
        // per-property checks; any other bounds need a layer.
        if (clipBounds.left == 0.0f && clipBounds.top == 0.0f && clipBounds.right == getOriginX() && clipBounds.bottom == getOriginY()) {
            if (getAngle() % 360.0f != 0.0f) {
                return true;
            }
            if (getAlpha() != 255) {
                return true;
            }
            if (isFlippedX() || isFlippedY()) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Stores only a weak reference, then loads it into the buffer through restoreBitmap, which
     * also drops the old shadow layer.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmapRef = new WeakReference(bitmap);
        restoreBitmap();
    }

}
