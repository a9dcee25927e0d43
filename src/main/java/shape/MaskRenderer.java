/*
 * Holds an alpha coverage mask for one object and the blurred shadow made from it. prepare sets
 * the size and drops any shadow. The object may then draw its coverage into getCanvas, and
 * applyBlur turns the mask, or the holder's bitmap when no mask exists, into a shadow for one blur
 * value. draw paints the shadow only while that same blur is asked for. The state-changing methods
 * are synchronized, so preparing, blurring and drawing from different threads see one consistent
 * mask and shadow.
 */
package shape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import log.Log2;

/**
 * Keeps the blurred shadow of an object's coverage. The coverage is either drawn by the object
 * into getCanvas() (an alpha mask of the prepared size) or, when nothing was drawn there, taken
 * from the given holder. applyBlur makes the blurred shadow from it, and draw puts the shadow on
 * a canvas in one colour. draw returns false while there is no shadow, and the object then draws
 * a blurred shadow itself.
 */
public class MaskRenderer {

    private final String name;
    private final BitmapHolder source;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Offset of the shadow bitmap's corner from the coverage's corner, filled by extractAlpha,
     * since the blurred bitmap can be larger than the coverage.
     */
    private final int[] shadowOffset = new int[2];
    private int width = 0;
    private int height = 0;
    private boolean enabled = false;
    private Bitmap mask = null;
    private Canvas maskCanvas = null;
    private Bitmap shadow = null;
    /**
     * -1 means there is no shadow; draw compares the blur it is asked for with this value.
     */
    private int shadowBlur = -1;

    public MaskRenderer(Context context, String name, BitmapHolder source) {
        this.name = name;
        this.source = source;
    }

    /** Sets the size of the coverage; without enabled no shadow is made. */
    public synchronized void prepare(int width, int height, boolean enabled) {
        // The mask is kept when the size is unchanged, so a repeated prepare reuses it.
        if (width != this.width || height != this.height) {
            releaseMask();
        }
        this.width = Math.max(width, 0);
        this.height = Math.max(height, 0);
        this.enabled = enabled;
        // The shadow is always dropped, so draw returns false until applyBlur runs again.
        this.shadow = BitmapUtils.recycle(this.shadow);
        this.shadowBlur = -1;
    }

    public synchronized boolean isPrepared() {
        return this.enabled && this.width > 0 && this.height > 0;
    }

    /** A cleared canvas over the coverage mask, or null when it cannot be had. */
    public synchronized Canvas getCanvas() {
        if (!isPrepared()) {
            return null;
        }
        if (this.mask == null) {
            try {
                // ALPHA_8 keeps only the coverage, not colour.
                this.mask = BitmapUtils.createBitmap(this.width, this.height, Bitmap.Config.ALPHA_8);
            } catch (Exception e) {
                Log2.logException(e);
                return null;
            }
            this.maskCanvas = new Canvas(this.mask);
        }
        // Undoes any save levels the previous drawer left open, then opens a fresh one so this
        // caller's transforms are undone next time.
        this.maskCanvas.restoreToCount(1);
        this.maskCanvas.save();
        this.maskCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        return this.maskCanvas;
    }

    /** The blur radius in mask pixels for a blur of 0..100. */
    public float getBlurRadius(int blur) {
        // For example, 200×100 at blur 50 gives 100 × 0.1 × 50 / 100 = 5; blur 0 gives 0, which is
        // raised to 1.
        return Math.max(Math.min(this.width, this.height) * 0.1f * blur / 100.0f, 1.0f);
    }

    /** Makes the shadow from the coverage for this blur. */
    public synchronized void applyBlur(int blur) {
        this.shadow = BitmapUtils.recycle(this.shadow);
        this.shadowBlur = -1;
        if (!isPrepared()) {
            return;
        }
        Bitmap coverage = this.mask;
        // The mask wins once getCanvas has created it, even if nothing was drawn into it since.
        if (coverage == null && this.source != null && this.source.hasBitmap()) {
            coverage = this.source.getBitmap();
        }
        if (coverage == null || coverage.isRecycled()) {
            return;
        }
        try {
            Paint blurPaint = new Paint();
            blurPaint.setMaskFilter(new BlurMaskFilter(getBlurRadius(blur), BlurMaskFilter.Blur.NORMAL));
            this.shadow = coverage.extractAlpha(blurPaint, this.shadowOffset);
            this.shadowBlur = blur;
        } catch (Throwable e) {
            Log2.logException(e);
            this.shadow = null;
        }
    }

    public boolean draw(Canvas canvas, int blur, float dx, float dy, int color, BlendModes blendMode, boolean filter) {
        return draw(canvas, blur, dx, dy, color, blendMode, filter, 0.0f, 0.0f, filter);
    }

    /** Draws the shadow with its coverage at (x, y) moved by (dx, dy). */
    public synchronized boolean draw(Canvas canvas, int blur, float dx, float dy, int color, BlendModes blendMode, boolean filter, float x, float y, boolean antiAlias) {
        // A shadow made for another blur is not used, so a changed blur makes the caller draw its
        // own shadow.
        if (this.shadow == null || this.shadow.isRecycled() || blur != this.shadowBlur) {
            return false;
        }
        this.paint.setColor(color);
        // The alpha-only shadow is drawn with the paint's colour, so color sets the colour of the
        // shadow.
        this.paint.setFilterBitmap(filter || antiAlias);
        BlendModes.applyTo(blendMode, this.paint);
        canvas.drawBitmap(this.shadow, x + dx + this.shadowOffset[0], y + dy + this.shadowOffset[1], this.paint);
        // Reset so the shared paint does not carry the blend mode into the next draw.
        BlendModes.applyTo(null, this.paint);
        return true;
    }

    public synchronized void release() {
        // isPrepared stays false until prepare is called again.
        this.enabled = false;
        this.shadow = BitmapUtils.recycle(this.shadow);
        this.shadowBlur = -1;
        releaseMask();
    }

    private void releaseMask() {
        if (this.maskCanvas != null) {
            this.maskCanvas = BitmapUtils.releaseCanvas(this.maskCanvas);
        }
        this.mask = BitmapUtils.recycle(this.mask);
    }

    @Override
    public String toString() {
        return this.name;
    }
}
