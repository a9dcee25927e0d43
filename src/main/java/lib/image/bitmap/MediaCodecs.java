/*
 * Encodes bitmaps as JPEG or GIF files and reports each outcome as an int status rather than an
 * exception. A JPEG save flattens the bitmap onto an opaque background and splices in the comment
 * set by setComment. It then either writes the file or, with no path, returns the encoded size. A
 * GIF is written either in one call or as an animation held in a static field, which needs
 * aniGifOpen, then any number of aniGifAddFrame calls, then aniGifClose. The comment and the
 * animation are both static, so every caller shares one of each.
 */
package lib.image.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import app.errno.Errno;

/**
 * The encoders behind LBitmapCodec's media calls, written in Java (the app's media library is
 * not part of this build). Results follow the library's convention: 0 on success, an errno
 * value on failure; the JPEG size call returns the byte count or a negative value.
 */
class MediaCodecs {
    /**
     * Used by every later saveBitmapToJpeg call until it is replaced; null leaves the JPEG output
     * unchanged.
     */
    private static String comment;
    /**
     * The one open animation. While it is null, aniGifAddFrame and aniGifClose return
     * Errno.errBadf.
     */
    private static GifEncoder animation;

    static void setComment(String text) {
        comment = text;
    }

    /**
     * Writes the bitmap laid over the opaque background as JPEG, with the comment as a COM
     * segment. A null path only measures; savedBufferArray, when given and large enough, receives
     * the encoded bytes.
     */
    static int saveBitmapToJpeg(Bitmap bitmap, String path, int quality, int subsampling,
            int backgroundColor, byte[] savedBufferArray) {
        Bitmap opaque = null;
        try {
            opaque = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(opaque);
            // JPEG keeps no alpha, so setting the top byte makes the background opaque, and
            // drawing the bitmap over it blends its translucent pixels into that background.
            canvas.drawColor(backgroundColor | 0xFF000000);
            canvas.drawBitmap(bitmap, 0, 0, null);
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            if (!opaque.compress(Bitmap.CompressFormat.JPEG, quality, encoded)) {
                // In measuring mode a non-negative result is a byte count, so the error is negated
                // there to keep it apart from a size.
                return path == null ? -Errno.errIo : Errno.errIo;
            }
            byte[] data = withComment(encoded.toByteArray());
            // A buffer that is too small is left untouched, and the call still succeeds.
            if (savedBufferArray != null && savedBufferArray.length >= data.length) {
                System.arraycopy(data, 0, savedBufferArray, 0, data.length);
            }
            if (path == null) {
                // The size includes the comment segment, e.g. a 40000-byte encoding with a 20-byte
                // comment returns 40024.
                return data.length;
            }
            try (OutputStream out = new FileOutputStream(path)) {
                out.write(data);
            }
            return 0;
        } catch (Exception e) {
            log.Log2.logException(e);
            return path == null ? -Errno.errIo : Errno.errIo;
        } finally {
            // The temporary copy is recycled on every path, early returns included; the caller's
            // bitmap is never recycled here.
            if (opaque != null) {
                opaque.recycle();
            }
        }
    }

    static int saveBitmapToGif(Bitmap bitmap, String path, int minOpaqueAlpha, int bgColor, int flags) {
        try {
            GifEncoder gif = new GifEncoder(path, bitmap.getWidth(), bitmap.getHeight());
            try {
                gif.addFrame(bitmap, 0, minOpaqueAlpha, bgColor, flags, false);
            } finally {
                // Closing in finally ends the file even when addFrame throws.
                gif.close();
            }
            return 0;
        } catch (Exception e) {
            log.Log2.logException(e);
            return Errno.errIo;
        }
    }

    static int aniGifOpen(String path, int width, int height) {
        try {
            // Opening again first closes the animation in progress, so at most one is ever open.
            if (animation != null) {
                animation.close();
            }
            animation = new GifEncoder(path, width, height);
            return 0;
        } catch (Exception e) {
            log.Log2.logException(e);
            // Any failure, including one while closing the old animation, leaves no animation
            // open.
            animation = null;
            return Errno.errIo;
        }
    }

    /**
     * flags carries the loop count of the animation (0 repeats forever).
     */
    static int aniGifAddFrame(Bitmap bitmap, int frameDelay, int minOpaqueAlpha, int bgColor, int flags) {
        if (animation == null) {
            return Errno.errBadf;
        }
        try {
            animation.addFrame(bitmap, frameDelay, minOpaqueAlpha, bgColor, flags, true);
            return 0;
        } catch (Exception e) {
            log.Log2.logException(e);
            return Errno.errIo;
        }
    }

    static int aniGifClose() {
        if (animation == null) {
            return Errno.errBadf;
        }
        try {
            animation.close();
            return 0;
        } catch (Exception e) {
            log.Log2.logException(e);
            return Errno.errIo;
        } finally {
            // The field is cleared even when close throws, so a failed close is not retried and
            // the next open starts fresh.
            animation = null;
        }
    }

    // Puts a COM segment right after the SOI marker.
    private static byte[] withComment(byte[] jpeg) {
        if (comment == null || jpeg.length < 2) {
            return jpeg;
        }
        byte[] text = comment.getBytes(StandardCharsets.UTF_8);
        // The 16-bit length field counts its own two bytes, so the text is capped at 65533 bytes
        // to keep length + 2 within 65535.
        int length = Math.min(text.length, 65533);
        byte[] out = new byte[jpeg.length + 4 + length];
        // The first two bytes are taken as the SOI marker and copied unchanged.
        out[0] = jpeg[0];
        out[1] = jpeg[1];
        out[2] = (byte) 0xFF;
        out[3] = (byte) 0xFE;
        // The length is big-endian, e.g. a 10-byte comment writes 0x00 0x0C and the output grows
        // by 14 bytes.
        out[4] = (byte) ((length + 2) >> 8);
        out[5] = (byte) (length + 2);
        System.arraycopy(text, 0, out, 6, length);
        System.arraycopy(jpeg, 2, out, 6 + length, jpeg.length - 2);
        return out;
    }
}
