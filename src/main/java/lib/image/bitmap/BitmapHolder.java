/*
 * Holds one bitmap, recycles the old one whenever it is replaced, and caches a clamped
 * BitmapShader for it. All instance methods lock the holder, so replacing or recycling the bitmap
 * never interleaves with another of its methods. The static helpers map undo settings and
 * interpolation names.
 */
package lib.image.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

import lib.exception.LException;

/**
 * Owns one bitmap at a time: setting a new one recycles the old one. Also scales or resizes it
 * with nearest neighbour (0) or bilinear (1) interpolation.
 */
public class BitmapHolder {
    public static final int INTERPOLATION_NEAREST = 0;
    public static final int INTERPOLATION_BILINEAR = 1;

    private final Context context;
    private Bitmap bitmap;
    private BitmapShader shader;

    public BitmapHolder(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Whether bitmaps of the undo history (and the recent photos kept with it) are held: only when
     * the undo setting is not 0 (off).
     */
    public static boolean isAvailable(int undoSetting) {
        return undoSetting != 0;
    }

    public static String interpolationToName(int interpolation) {
        // Any value other than 0 is named Bilinear, and any name other than NearestNeighbor reads
        // back as bilinear, so unknown names fall back to bilinear.
        return interpolation == INTERPOLATION_NEAREST ? "NearestNeighbor" : "Bilinear";
    }

    public static int interpolationFromName(String name) {
        return "NearestNeighbor".equals(name) ? INTERPOLATION_NEAREST : INTERPOLATION_BILINEAR;
    }

    /**
     * Takes ownership of bitmap; the previous bitmap, if another one, is recycled.
     */
    public synchronized void setBitmap(Bitmap bitmap) {
        // Setting the held bitmap again does not recycle it, and an already recycled bitmap is not
        // recycled twice; the shader is dropped because it draws the old bitmap.
        if (this.bitmap != null && this.bitmap != bitmap && !this.bitmap.isRecycled()) {
            this.bitmap.recycle();
        }
        this.bitmap = bitmap;
        this.shader = null;
    }

    public synchronized Bitmap getBitmap() {
        return bitmap;
    }

    public synchronized boolean hasBitmap() {
        return bitmap != null && !bitmap.isRecycled();
    }

    public synchronized int getWidth() {
        // Returns 0 for an empty holder or a recycled bitmap rather than touching it.
        return hasBitmap() ? bitmap.getWidth() : 0;
    }

    public synchronized int getHeight() {
        return hasBitmap() ? bitmap.getHeight() : 0;
    }

    /**
     * Gives the bitmap to the caller without recycling it; the holder is empty afterwards.
     */
    public synchronized Bitmap detachBitmap() {
        // From here on, the holder neither recycles nor draws this bitmap.
        Bitmap b = bitmap;
        bitmap = null;
        shader = null;
        return b;
    }

    /**
     * Recycles the bitmap and empties the holder.
     */
    public synchronized void release() {
        setBitmap(null);
    }

    /**
     * A clamped shader of the bitmap, made once per bitmap; null when there is none.
     */
    public synchronized Shader getShader() {
        if (!hasBitmap()) {
            return null;
        }
        // Built lazily and reused until setBitmap or detachBitmap clears it.
        if (shader == null) {
            shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        }
        return shader;
    }

    /**
     * Returns a new bitmap of the held one scaled to width x height; the held bitmap stays.
     */
    public synchronized Bitmap createScaledBitmap(int width, int height, int interpolation) throws LException {
        if (!hasBitmap()) {
            throw new LException("no bitmap");
        }
        // Keeps the source config, or uses ARGB_8888 when the source has none; createBitmap raises
        // sizes below 1 to 1 and reports allocation failure as LException.
        Bitmap out = BitmapUtils.createBitmap(width, height, bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint();
        // Nearest neighbour turns off both filtering and anti-aliasing; bilinear turns both on.
        paint.setFilterBitmap(interpolation != INTERPOLATION_NEAREST);
        paint.setAntiAlias(interpolation != INTERPOLATION_NEAREST);
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, width, height), paint);
        // Detaches the canvas so that it no longer keeps a reference to out.
        BitmapUtils.releaseCanvas(canvas);
        return out;
    }

    /**
     * Like createScaledBitmap; the caller owns the result and the holder keeps the original.
     */
    public Bitmap resize(int width, int height, int interpolation) throws LException {
        return createScaledBitmap(width, height, interpolation);
    }
}
