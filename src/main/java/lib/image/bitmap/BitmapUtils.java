/*
 * Static bitmap helpers. Allocation, copying and decoding turn OutOfMemoryError and other failures
 * into LException through LException.from, so callers handle one checked type. The drawing helpers
 * set the paint's anti-alias flag for a single draw and then restore it. Decoding opens the source
 * twice: once for format and size, which the DecodeCallback may refuse or turn into a sample size,
 * and once for the pixels. rotate and applyOrientation draw through a matrix into a new bitmap
 * sized to the transformed bounds.
 */
package lib.image.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import app.color.metadata.ImageOrientation;
import lib.exception.LException;

/**
 * Bitmap helpers shared by the editor, the filters and the tools: allocation that reports running
 * out of memory as LException, drawing with a paint, decoding with a sample size chosen by the
 * caller, rotation and orientation.
 */
public class BitmapUtils {

    /**
     * Asked during a decode, once the format and the size of the image are known.
     */
    public interface DecodeCallback {
        /** Returns false to refuse the image; the decode then fails with an LException. */
        boolean accept(LBitmapCodec.ImageFormat format, int width, int height);

        /** Returns the BitmapFactory sample size (1, 2, 4, ...) for an image of this size. */
        int getSampleSize(int width, int height);
    }

    private BitmapUtils() {
    }

    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) throws LException {
        try {
            // Sizes of 0 or less become 1, since Bitmap.createBitmap rejects them;
            // OutOfMemoryError becomes LOutOfMemoryException and IllegalArgumentException becomes
            // a plain LException via wrap.
            return Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), config != null ? config : Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError | IllegalArgumentException e) {
            throw LException.from(e);
        }
    }

    /**
     * Recycles the bitmap if there is one and returns null, so callers can clear their field in
     * the same statement.
     */
    public static Bitmap recycle(Bitmap bitmap) {
        // Null and already recycled bitmaps are skipped.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return null;
    }

    public static Bitmap copy(Bitmap bitmap, Bitmap.Config config, boolean mutable) throws LException {
        try {
            // A null config keeps the source's config; Bitmap.copy can return null, which is
            // turned into an LException.
            Bitmap copy = bitmap.copy(config != null ? config : bitmap.getConfig(), mutable);
            if (copy == null) {
                throw new LException("Bitmap.copy() failed: " + config);
            }
            return copy;
        } catch (OutOfMemoryError e) {
            throw LException.from(e);
        }
    }

    /**
     * Scales the bitmap to fit inside width x height, keeping its aspect ratio. The result is
     * always a new bitmap.
     */
    public static Bitmap scale(Bitmap bitmap, int width, int height) throws LException {
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        // The smaller of the two ratios fits both sides: 4000x3000 into 1000x1000 gives s 0.25 and
        // a result of 1000x750; rounding keeps each side at least 1.
        float s = Math.min(width / (float) bw, height / (float) bh);
        int w = Math.max(1, Math.round(bw * s));
        int h = Math.max(1, Math.round(bh * s));
        // getConfig can return null for some bitmaps, in which case ARGB_8888 is used.
        Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap out = createBitmap(w, h, config);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        canvas.drawBitmap(bitmap, new Rect(0, 0, bw, bh), new Rect(0, 0, w, h), paint);
        releaseCanvas(canvas);
        return out;
    }

    /**
     * Draws the bitmap with its top left corner at x,y. antiAlias sets the paint's anti-alias flag
     * for this draw only (it smooths the edges when the canvas is rotated or skewed).
     */
    public static void drawBitmap(Canvas canvas, Bitmap bitmap, float x, float y, Paint paint, boolean antiAlias) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        if (paint == null) {
            canvas.drawBitmap(bitmap, x, y, null);
            return;
        }
        // The old flag is restored so that a paint shared between draws keeps its setting; with a
        // null paint, antiAlias has no effect.
        boolean old = paint.isAntiAlias();
        paint.setAntiAlias(antiAlias);
        canvas.drawBitmap(bitmap, x, y, paint);
        paint.setAntiAlias(old);
    }

    /** Draws the src part of the bitmap into dst (see drawBitmapRect). */
    public static void drawBitmap(Canvas canvas, Bitmap bitmap, Rect src, Rect dst, Paint paint, boolean antiAlias) {
        drawBitmapRect(canvas, bitmap, src, dst, paint, antiAlias);
    }

    public static void drawBitmap(Canvas canvas, Bitmap bitmap, Rect src, RectF dst, Paint paint, boolean antiAlias) {
        drawBitmapRect(canvas, bitmap, src, dst, paint, antiAlias);
    }

    public static void drawBitmapRect(Canvas canvas, Bitmap bitmap, Rect src, Rect dst, Paint paint, boolean antiAlias) {
        // The Rect is converted to a RectF so that both forms share one implementation.
        drawBitmapRect(canvas, bitmap, src, new RectF(dst), paint, antiAlias);
    }

    public static void drawBitmapRect(Canvas canvas, Bitmap bitmap, Rect src, RectF dst, Paint paint, boolean antiAlias) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        if (paint == null) {
            canvas.drawBitmap(bitmap, src, dst, null);
            return;
        }
        boolean old = paint.isAntiAlias();
        paint.setAntiAlias(antiAlias);
        canvas.drawBitmap(bitmap, src, dst, paint);
        paint.setAntiAlias(old);
    }

    public static void drawBitmapWithMatrix(Canvas canvas, Bitmap bitmap, Matrix matrix, Paint paint, boolean antiAlias) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        if (paint == null) {
            canvas.drawBitmap(bitmap, matrix, null);
            return;
        }
        boolean old = paint.isAntiAlias();
        paint.setAntiAlias(antiAlias);
        canvas.drawBitmap(bitmap, matrix, paint);
        paint.setAntiAlias(old);
    }

    /**
     * Detaches the canvas from its bitmap, so the canvas no longer holds the pixels. Returns null,
     * so callers can clear their field in the same statement.
     */
    public static Canvas releaseCanvas(Canvas canvas) {
        if (canvas != null) {
            try {
                // Any Exception here is swallowed, so releasing a canvas does not throw.
                canvas.setBitmap(null);
            } catch (Exception e) {
                // a canvas of a view or a picture has no bitmap to release
            }
        }
        return null;
    }

    /**
     * Sample size that keeps the decoded pixel count at or below maxPixels (no limit when 0 or
     * less).
     */
    public static int calculateSampleSize(int width, int height, long maxPixels) {
        int sampleSize = 1;
        if (maxPixels <= 0) {
            return sampleSize;
        }
        // Halves both sides until the pixel count fits; the long multiply avoids int overflow on
        // large images. For example, 4000x3000 with maxPixels 2,000,000: 12M and then 3M are too
        // many, 1000x750 fits, so the result is 4.
        while (((long) (width / sampleSize)) * (height / sampleSize) > maxPixels) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Largest power-of-two sample size that still leaves the image at least targetWidth x
     * targetHeight (or the whole image when it is smaller).
     */
    public static int calculateSampleSize(int width, int height, int targetWidth, int targetHeight) {
        int sampleSize = 1;
        if (targetWidth <= 0 || targetHeight <= 0) {
            return sampleSize;
        }
        // Tests the next size before doubling, so no side drops below its target: 4000x3000 for a
        // 1000x700 target gives 4, since 8 would leave only 500 columns.
        while (width / (sampleSize * 2) >= targetWidth && height / (sampleSize * 2) >= targetHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    public static Bitmap decodeUri(Context context, Uri uri, Bitmap.Config config, boolean mutable, DecodeCallback callback) throws LException {
        if (uri == null) {
            throw new LException("uri is null");
        }
        // File uris are read directly from their path; every other scheme goes through the content
        // resolver.
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            return decodeFile(uri.getPath(), config, mutable, callback);
        }
        return decode(new StreamSource() {
            @Override
            public InputStream open() throws Exception {
                // openInputStream may return null, which is reported here rather than failing
                // later.
                InputStream in = context.getContentResolver().openInputStream(uri);
                if (in == null) {
                    throw new LException("cannot open: " + uri);
                }
                return in;
            }
        }, uri.toString(), config, mutable, callback);
    }

    public static Bitmap decodeFile(String path, Bitmap.Config config, boolean mutable, DecodeCallback callback) throws LException {
        if (path == null) {
            throw new LException("path is null");
        }
        return decode(new StreamSource() {
            @Override
            public InputStream open() throws Exception {
                // A missing file surfaces here as a FileNotFoundException, which decode turns into
                // LFileNotFoundException.
                return new FileInputStream(path);
            }
        }, path, config, mutable, callback);
    }

    /**
     * Opens a fresh stream on each call; decode needs two, because the bounds pass consumes the
     * first.
     */
    private interface StreamSource {
        InputStream open() throws Exception;
    }

    private static Bitmap decode(StreamSource source, String name, Bitmap.Config config, boolean mutable, DecodeCallback callback) throws LException {
        InputStream in = null;
        try {
            // first pass: format and size
            in = new BufferedInputStream(source.open());
            // Format detection runs on the same buffered stream, just before the bounds decode.
            LBitmapCodec.ImageFormat format = LBitmapCodec.detectFormat((BufferedInputStream) in);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled; they stay at -1
            // or 0 when the data is not an image, hence the check below.
            BitmapFactory.decodeStream(in, null, opts);
            in.close();
            in = null;
            int width = opts.outWidth;
            int height = opts.outHeight;
            if (width <= 0 || height <= 0) {
                throw new LException("cannot decode image: " + name);
            }
            if (callback != null && !callback.accept(format, width, height)) {
                throw new LException("image not accepted: " + name + " (" + format + ", " + width + "x" + height + ")");
            }
            // A callback sample size below 1 is raised to 1; without a callback, the image is
            // decoded at full size.
            int sampleSize = callback != null ? Math.max(1, callback.getSampleSize(width, height)) : 1;

            // second pass: pixels
            in = new BufferedInputStream(source.open());
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sampleSize;
            opts.inPreferredConfig = config != null ? config : Bitmap.Config.ARGB_8888;
            opts.inMutable = mutable;
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
            if (bitmap == null) {
                throw new LException("cannot decode image: " + name);
            }
            // BitmapFactory may ignore inMutable, so an immutable result is replaced by a mutable
            // copy and the original is recycled.
            if (mutable && !bitmap.isMutable()) {
                Bitmap copy = copy(bitmap, bitmap.getConfig(), true);
                bitmap.recycle();
                bitmap = copy;
            }
            return bitmap;
        } catch (LException e) {
            throw e;
        } catch (Exception | OutOfMemoryError e) {
            throw LException.from(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // nothing to do
                }
            }
        }
    }

    /**
     * Returns a new bitmap rotated clockwise by degrees (a multiple of 90 keeps the pixels exact).
     */
    public static Bitmap rotate(Bitmap bitmap, int degrees) throws LException {
        Matrix m = new Matrix();
        // Positive degrees turn clockwise on Android's y-down canvas.
        m.setRotate(degrees);
        return transform(bitmap, m);
    }

    /**
     * Returns a new bitmap with the EXIF orientation (1..8) applied, so the image stands upright.
     */
    public static Bitmap applyOrientation(Bitmap bitmap, int orientation) throws LException {
        Matrix m = new Matrix();
        if (ImageOrientation.isFlipped(orientation)) {
            // The mirror is applied before the rotation, since postRotate comes after the scale.
            m.postScale(-1.0f, 1.0f);
        }
        m.postRotate(ImageOrientation.rotationDegrees(orientation));
        return transform(bitmap, m);
    }

    private static Bitmap transform(Bitmap bitmap, Matrix m) throws LException {
        RectF r = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The bounds of the mapped frame give the output size and the shift back to the origin:
        // rotating 400x300 by 90 degrees maps it to x -300..0 and y 0..400, so out is 300x400 and
        // is shifted right by 300.
        m.mapRect(r);
        int w = Math.round(r.width());
        int h = Math.round(r.height());
        m.postTranslate(-r.left, -r.top);
        Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap out = createBitmap(w, h, config);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(bitmap, m, paint);
        releaseCanvas(canvas);
        return out;
    }

    /**
     * True when some pixel's alpha is at or below maxAlpha.
     */
    public static boolean hasTransparency(Bitmap bitmap, int maxAlpha) {
        // A bitmap without an alpha channel returns false without scanning.
        if (bitmap == null || bitmap.isRecycled() || !bitmap.hasAlpha()) {
            return false;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Reads one row at a time and stops at the first match; maxAlpha 254 finds any pixel that
        // is not fully opaque, while 0 finds only fully transparent ones.
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                if (Color.alpha(row[x]) <= maxAlpha) {
                    return true;
                }
            }
        }
        return false;
    }
}
