/*
 * Identifies image formats and writes bitmaps in them. A format can be found three ways: by
 * sniffing up to 12 header bytes from a marked stream, by constant name, or by MIME type. The
 * resulting enum then drives lookups of extension, MIME type, names, quality support and size
 * limits. saveBitmap picks an encoder per format: the synchronized MediaCodecs wrappers for JPEG
 * (ARGB_8888 or RGB_565 only) and GIF, Bitmap.compress for PNG, WebP and other JPEGs, and a
 * temporary JPEG wrapped by PdfWriter for PDF. Animated GIFs need openAnimatedGif, then
 * addAnimatedGifFrame per frame, then closeAnimatedGif, with the path kept in one static field for
 * error messages.
 */
package lib.image.bitmap;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Size;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import app.errno.Errno;
import app.file.FileUtil;
import app.file.StreamUtil;
import app.pdf.PdfWriter;
import app.pdf.Settings2;
import lib.exception.LErrnoException;
import lib.exception.LException;

public class LBitmapCodec {

    /**
     * The media calls (in MediaCodecs; the two left native are not used) are static
     * synchronized, so all of them share the class lock and only one runs at a time across all
     * threads.
     */
    private static synchronized void    setComment(String comment) { MediaCodecs.setComment(comment); }
    /**
     * With a path and a null buffer, saveBitmap treats any nonzero result as an errno; with a null
     * path, calculateJpegSize reads the result as a byte count.
     */
    private static synchronized int     saveBitmapToJpeg(Bitmap bitmap, String path, int quality, int subsampling, int backgroundColor, byte[] savedBufferArray) { return MediaCodecs.saveBitmapToJpeg(bitmap, path, quality, subsampling, backgroundColor, savedBufferArray); }
    private static synchronized native int     saveBitmapRegionToJpeg(Bitmap bitmap, int src_x, int src_y, int src_w, int src_h, String path, int quality, int subsampling, int backgroundColor, byte[] savedBufferArray);
    private static synchronized native int     saveBitmapToPngCompression0(Bitmap bitmap, String path);
    private static synchronized int     saveBitmapToGif(Bitmap bitmap, String path, int minOpaqueAlpha, int bgColor, int flags) { return MediaCodecs.saveBitmapToGif(bitmap, path, minOpaqueAlpha, bgColor, flags); }
    /**
     * The open, add-frame and close calls each take the class lock separately, so the lock does
     * not hold an animation open across calls; callers must keep one open–add–close sequence at a
     * time themselves.
     */
    private static synchronized int     aniGifOpen(String path, int width, int height) { return MediaCodecs.aniGifOpen(path, width, height); }
    private static synchronized int     aniGifAddFrame(Bitmap bitmap, int frameDelay, int minOpaqueAlpha, int bgColor, int flags) { return MediaCodecs.aniGifAddFrame(bitmap, frameDelay, minOpaqueAlpha, bgColor, flags); }
    private static synchronized int     aniGifClose() { return MediaCodecs.aniGifClose(); }

    static {
        try {
            // A load failure is logged and swallowed, so class initialization does not fail; each
            // public codec method catches UnsatisfiedLinkError and rethrows it as LException.
            System.loadLibrary("iudeskmedia15");
        } catch (UnsatisfiedLinkError e) {
            log.Log2.logException(e);
        }

        try {
            // Sets a fixed comment string once through MediaCodecs; as with the load above, a link
            // failure here is logged rather than thrown.
            setComment("Created by Photo Editor (Example Studio) 11.3");

        } catch (UnsatisfiedLinkError e) {
            log.Log2.logException(e);
        }
    }

    /**
     * Each constant's code equals its ordinal, 0 to 14. Header sniffing can return BMFF and ZIP
     * but never DNG, HEIF, HEIC or AVIF, while the name and MIME lookups return those four but
     * never BMFF or ZIP.
     */
    public enum ImageFormat {
        JPEG (0),
        PNG  (1),
        GIF  (2),
        BMP  (3),
        WEBP (4),
        PDF  (5),
        TIFF (6),
        DNG  (7),   // digital negative
        HEIF (8),
        HEIC (9),
        AVIF (10),
        BMFF (11),  // ISO Base Media File Format
        ZIP  (12),
        SVG  (13),
        UNKNOWN (14);
        final int code;
        ImageFormat(int code) {
            this.code = code;
        }
    }

    public static ImageFormat detectFormat(BufferedInputStream bis) {
        try {
            // The 128-byte mark limit covers the 12 header bytes read below, so the reset in
            // finally returns the stream to where it stood and the caller can decode from the
            // start.
            bis.mark(128);
            try {
                byte[] header = new byte[12];
                // read may return fewer than 12 bytes, or -1 at end of stream; readCount carries
                // that so no check looks at bytes that were not filled.
                int readCount = bis.read(header);
                return detectFormatFromHeader(header, readCount);

            } catch (IOException e) {
                log.Log2.logException(e);
                throw e;
            } finally {
                bis.reset();
            }
        } catch (IOException e) {
            // An IOException from read or reset leaves here unchanged but undeclared, because
            // sneakyThrow hides the checked type.
            throw sneakyThrow(e);
        }
    }

    private static ImageFormat detectFormatFromHeader(byte[] header, int readCount) {
        // Fewer than two bytes, including the -1 of an empty stream, cannot match any signature.
        if (readCount < 2) return ImageFormat.UNKNOWN;

        // Masking turns signed bytes into 0..255 so comparisons with 0xFF and 0x89 can succeed;
        // later positions compare against ASCII or small values, which fit a signed byte
        // unchanged.
        final int b0 = header[0] & 0xFF;
        final int b1 = header[1] & 0xFF;

        // JPEG: FF D8
        if (b0 == 0xFF && b1 == 0xD8) {
            // The JPEG, PNG, GIF and BMP tests look at the first two bytes only, so any data
            // starting with those pairs, such as text beginning "BM", is classified by them.
            return ImageFormat.JPEG;
        }

        // PNG: 89 50
        if (b0 == 0x89 && b1 == 0x50) {
            return ImageFormat.PNG;
        }

        // GIF87a / GIF89a: 47 49 ("GI")
        if (b0 == 0x47 && b1 == 0x49) {
            return ImageFormat.GIF;
        }

        // BMP: 42 4D ("BM")
        if (b0 == 0x42 && b1 == 0x4D) {
            return ImageFormat.BMP;
        }

        // WebP / RIFF: "RIFF" .... "WEBP"
        if (readCount >= 12
                && b0 == 'R' && b1 == 'I'
                && header[2] == 'F' && header[3] == 'F'
                && header[8] == 'W' && header[9] == 'E'
                && header[10] == 'B' && header[11] == 'P') {
            return ImageFormat.WEBP;
        }

        // PDF: %PDF
        if (readCount >= 4
                && b0 == '%' && b1 == 'P'
                && header[2] == 'D' && header[3] == 'F') {
            return ImageFormat.PDF;
        }

        // TIFF: II* or MM*
        if (readCount >= 4
                && b0 == 'I' && b1 == 'I') {
            if ((header[2] == 'R' && header[3] == 'O')
                    || (header[2] == 'R' && header[3] == 'S')
                    || (header[2] == 'U' && header[3] == 0)
                    || (header[2] == 0x2A && header[3] == 0)) {
                return ImageFormat.TIFF; // little-endian
            }
            return ImageFormat.UNKNOWN;
        }
        if (readCount >= 4
                && b0 == 'M' && b1 == 'M') {
            if ((header[2] == 'O' && header[3] == 'R')
                    || (header[2] == 'S' && header[3] == 'R')
                    || (header[2] == 0 && header[3] == 'U')
                    || (header[2] == 0 && header[3] == 0x2A)) {
                return ImageFormat.TIFF; // big-endian
            }
            return ImageFormat.UNKNOWN;
        }

        // HEIF / HEIC / AVIF (ISO BMFF)
        if (readCount >= 8 && header[4] == 'f' && header[5] == 't' && header[6] == 'y' && header[7] == 'p') {
            return ImageFormat.BMFF;
        }

        // ZIP
        if (readCount >= 4
                && b0 == 0x50 && b1 == 0x4B
                && header[2] == 0x03 && header[3] == 0x04) {
            return ImageFormat.ZIP;
        }

        // SVG: '<svg ' or '<?xml '
        if (readCount >= 5 && b0 == '<' && b1 == 's' && header[2] == 'v' && header[3] == 'g' && header[4] == ' ') {
            return ImageFormat.SVG;
        }
        if (readCount >= 6 && b0 == '<' && b1 == '?' && header[2] == 'x' && header[3] == 'm' && header[4] == 'l' && header[5] == ' ') {
            return ImageFormat.SVG;
        }

        return ImageFormat.UNKNOWN;
    }

    /**
     * Matching is exact and case-sensitive, so "jpeg" gives UNKNOWN. The accepted strings are
     * exactly those constantName returns, so each of the twelve named formats survives a round
     * trip through both.
     */
    public static ImageFormat formatFromName(String name) {
        if (name == null) return ImageFormat.UNKNOWN;

        if (name.equals("JPEG")) {
            return ImageFormat.JPEG;

        } else if (name.equals("PNG")) {
            return ImageFormat.PNG;

        } else if (name.equals("GIF")) {
            return ImageFormat.GIF;

        } else if (name.equals("BMP")) {
            return ImageFormat.BMP;

        } else if (name.equals("WEBP")) {
            return ImageFormat.WEBP;

        } else if (name.equals("PDF")) {
            return ImageFormat.PDF;

        } else if (name.equals("TIFF")) {
            return ImageFormat.TIFF;

        } else if (name.equals("DNG")) {
            return ImageFormat.DNG;

        } else if (name.equals("HEIF")) {
            return ImageFormat.HEIF;

        } else if (name.equals("HEIC")) {
            return ImageFormat.HEIC;

        } else if (name.equals("AVIF")) {
            return ImageFormat.AVIF;

        } else if (name.equals("SVG")) {
            return ImageFormat.SVG;
        }

        return ImageFormat.UNKNOWN;
    }

    public static ImageFormat formatFromMimeType(String mimeType) {
        if (mimeType == null) return ImageFormat.UNKNOWN;

        // Two aliases, image/jpg and application/x-pdf, are accepted here, but mimeType returns
        // only image/jpeg and application/pdf, so the aliases do not round-trip.
        if (mimeType.equals("image/jpeg") || mimeType.equals("image/jpg")) {
            return ImageFormat.JPEG;

        } else if (mimeType.equals("image/png")) {
            return ImageFormat.PNG;

        } else if (mimeType.equals("image/gif")) {
            return ImageFormat.GIF;

        } else if (mimeType.equals("image/bmp")) {
            return ImageFormat.BMP;

        } else if (mimeType.equals("image/webp")) {
            return ImageFormat.WEBP;

        } else if (mimeType.equals("application/pdf") || mimeType.equals("application/x-pdf")) {
            return ImageFormat.PDF;

        } else if (mimeType.equals("image/tiff")) {
            return ImageFormat.TIFF;

        } else if (mimeType.equals("image/x-adobe-dng")) {
            return ImageFormat.DNG;

        } else if (mimeType.equals("image/heif")) {
            return ImageFormat.HEIF;

        } else if (mimeType.equals("image/heic")) {
            return ImageFormat.HEIC;

        } else if (mimeType.equals("image/avif")) {
            return ImageFormat.AVIF;

        } else if (mimeType.equals("image/svg+xml")) {
            return ImageFormat.SVG;
        }

        return ImageFormat.UNKNOWN;
    }

    /**
     * BMFF, ZIP, UNKNOWN and a null format all reach the fallback at the end, and the same holds
     * for mimeType, displayName and constantName.
     */
    public static String extension(ImageFormat format) {
        if (format == ImageFormat.JPEG) {
            return ".jpg";

        } else if (format == ImageFormat.PNG) {
            return ".png";

        } else if (format == ImageFormat.GIF) {
            return ".gif";

        } else if (format == ImageFormat.BMP) {
            return ".bmp";

        } else if (format == ImageFormat.WEBP) {
            return ".webp";

        } else if (format == ImageFormat.PDF) {
            return ".pdf";

        } else if (format == ImageFormat.TIFF) {
            return ".tiff";

        } else if (format == ImageFormat.DNG) {
            return ".dng";

        } else if (format == ImageFormat.HEIF) {
            return ".heif";

        } else if (format == ImageFormat.HEIC) {
            return ".heic";

        } else if (format == ImageFormat.AVIF) {
            return ".avif";

        } else if (format == ImageFormat.SVG) {
            return ".svg";
        }
        return ".---";
    }

    public static String mimeType(ImageFormat format) {
        if (format == ImageFormat.JPEG) {
            return "image/jpeg";

        } else if (format == ImageFormat.PNG) {
            return "image/png";

        } else if (format == ImageFormat.GIF) {
            return "image/gif";

        } else if (format == ImageFormat.BMP) {
            return "image/bmp";

        } else if (format == ImageFormat.WEBP) {
            return "image/webp";

        } else if (format == ImageFormat.PDF) {
            return "application/pdf";

        } else if (format == ImageFormat.TIFF) {
            return "image/tiff";

        } else if (format == ImageFormat.DNG) {
            return "image/x-adobe-dng";

        } else if (format == ImageFormat.HEIF) {
            return "image/heif";

        } else if (format == ImageFormat.HEIC) {
            return "image/heic";

        } else if (format == ImageFormat.AVIF) {
            return "image/avif";

        } else if (format == ImageFormat.SVG) {
            return "image/svg+xml";
        }
        return "image/unknown";
    }

    /**
     * Differs from constantName only for WEBP, which shows as "WebP"; unmatched formats give an
     * empty string.
     */
    public static String displayName(ImageFormat format) {
        if (format == ImageFormat.JPEG) {
            return "JPEG";

        } else if (format == ImageFormat.PNG) {
            return "PNG";

        } else if (format == ImageFormat.GIF) {
            return "GIF";

        } else if (format == ImageFormat.BMP) {
            return "BMP";

        } else if (format == ImageFormat.WEBP) {
            return "WebP";

        } else if (format == ImageFormat.PDF) {
            return "PDF";

        } else if (format == ImageFormat.TIFF) {
            return "TIFF";

        } else if (format == ImageFormat.DNG) {
            return "DNG";

        } else if (format == ImageFormat.HEIF) {
            return "HEIF";

        } else if (format == ImageFormat.HEIC) {
            return "HEIC";

        } else if (format == ImageFormat.AVIF) {
            return "AVIF";

        } else if (format == ImageFormat.SVG) {
            return "SVG";
        }
        return "";
    }

    public static String constantName(ImageFormat format) {
        if (format == ImageFormat.JPEG) {
            return "JPEG";

        } else if (format == ImageFormat.PNG) {
            return "PNG";

        } else if (format == ImageFormat.GIF) {
            return "GIF";

        } else if (format == ImageFormat.BMP) {
            return "BMP";

        } else if (format == ImageFormat.WEBP) {
            return "WEBP";

        } else if (format == ImageFormat.PDF) {
            return "PDF";

        } else if (format == ImageFormat.TIFF) {
            return "TIFF";

        } else if (format == ImageFormat.DNG) {
            return "DNG";

        } else if (format == ImageFormat.HEIF) {
            return "HEIF";

        } else if (format == ImageFormat.HEIC) {
            return "HEIC";

        } else if (format == ImageFormat.AVIF) {
            return "AVIF";

        } else if (format == ImageFormat.SVG) {
            return "SVG";
        }
        return "";
    }

    /**
     * PDF counts because saveBitmap passes quality on to the JPEG it embeds in the page; PNG goes
     * through Bitmap.compress, which ignores quality for that format.
     */
    public static boolean supportsQuality(ImageFormat format) {
        return (format == ImageFormat.JPEG || format == ImageFormat.WEBP || format == ImageFormat.PDF);
    }

    /**
     * The Size holds the largest width and height for the format; PNG, PDF and every other format
     * without an entry get -1 for both.
     */
    public static Size maxDimensions(ImageFormat format) {
        if (format == ImageFormat.JPEG) {
            return new Size(65535, 65535);

        } else if (format == ImageFormat.GIF) {
            return new Size(32767, 32767);

        } else if (format == ImageFormat.BMP) {
            return new Size(30_000, 30_000);

        } else if (format == ImageFormat.WEBP) {
            return new Size(16383, 16383);
        }
        return new Size(-1, -1);
    }

    /**
     * Shared by the three animation calls and used only to build error messages; each
     * openAnimatedGif replaces it.
     */
    private static String animationPath = null;

    public static void openAnimatedGif(String path, int width_px, int height_px) throws LException {
        // Stored before the open, so close and frame errors name this path even after a failed
        // open.
        animationPath = path;
        try {
            int ret = aniGifOpen(path, width_px, height_px);
            if (ret != 0) {
                throw new LErrnoException(ret, "open failed: " + path);
            }
        } catch (UnsatisfiedLinkError e) {
            log.Log2.logException(e);
            throw LException.from(e);
        }
    }

    public static void closeAnimatedGif() throws LException {
        try {
            int ret = aniGifClose();
            if (ret != 0) {
                throw new LErrnoException(ret, "close failed: " + animationPath);
            }
        } catch (UnsatisfiedLinkError e) {
            log.Log2.logException(e);
            throw LException.from(e);
        }
    }

    public static void addAnimatedGifFrame(Bitmap bitmap, int frameTime_ms, int minOpaqueAlpha, int bgColor, int flags) throws LException {
        try {
            // Frame time in milliseconds becomes the GIF delay in hundredths of a second, at least
            // 1: 45 ms gives 4, and 5 ms gives 0, which is raised to 1. ORing 0xFF000000 forces
            // the background opaque, e.g. 0x00336699 becomes 0xFF336699.
            int ret = aniGifAddFrame(bitmap, Math.max(frameTime_ms/10, 1), minOpaqueAlpha, bgColor | 0xFF000000, flags);
            if (ret != 0) {
                throw new LErrnoException(ret, "write failed: " + animationPath);
            }
        } catch (UnsatisfiedLinkError e) {
            log.Log2.logException(e);
            throw LException.from(e);
        }
    }

    // Failures are thrown as LException without being declared.
    public static void saveBitmap(Bitmap bitmap, String path, ImageFormat format, int quality, int bgColor, Settings2 settings) {
        try {
            if (bitmap == null || bitmap.isRecycled()) {
                throw new LErrnoException(Errno.errInval, "bitmap is null");
            }

            Bitmap.Config config = bitmap.getConfig();
            // Only these two configs go to the MediaCodecs encoders; a JPEG in any other config,
            // such as RGBA_F16, falls through to Bitmap.compress below, while GIF rejects it.
            boolean canUseNative = (config == Bitmap.Config.ARGB_8888 || config == Bitmap.Config.RGB_565);

            log.Log2.debug(DEBUG_TAG, "saveBitmap: " +
                       "canUseNative=" + canUseNative + ", config=" + config +
                       ", size=" + bitmap.getWidth() + "x" + bitmap.getHeight() +
                       ", quality=" + quality + ", backgroundColor=" + bgColor);

            Settings2.recycle(settings);

            if (canUseNative && format == ImageFormat.JPEG) {
                log.Log2.debug(DEBUG_TAG, "saveBitmap: built-in JPEG");
                // Subsampling packs three decimal digits, default 444; 420 is logged as 4:2:0 by
                // taking the hundreds, tens and units digits.
                int subsampling = Settings2.getInt(settings, "Jpeg:Subsampling", 444);
                log.Log2.debug(DEBUG_TAG, "saveBitmap: subsampling=" + (subsampling/100) + ":" + (subsampling/10%10) + ":" + (subsampling%10));
                // Alpha is forced to 0xFF so the background given to the encoder is opaque
                // whatever alpha the caller passed.
                int bgColorARGB = bgColor | 0xFF000000;
                try {
                    int ret = saveBitmapToJpeg(bitmap, path, quality, subsampling, bgColorARGB, null);
                    if (ret != 0) {
                        throw new LErrnoException(ret, "write failed:" + path);
                    }
                } catch (UnsatisfiedLinkError e) {
                    log.Log2.logException(e);
                    throw LException.from(e);
                }

            } else if (format == ImageFormat.GIF) {   // GIF needs ARGB_8888 or RGB_565

                if (!canUseNative) {
                    throw new LErrnoException(Errno.errInval, "Unsupported Bitmap.Config: " + config);
                }
                log.Log2.debug(DEBUG_TAG, "saveBitmap: built-in GIF");
                // Defaults to 0 when the key is absent; flags are 0 for a single-frame save.
                int minOpaqueAlpha = Settings2.getInt(settings, "Gif:MinOpaqueAlpha", 0);
                log.Log2.debug(DEBUG_TAG, "saveBitmap: minOpaqueAlpha=" + minOpaqueAlpha);
                int bgColorARGB = bgColor | 0xFF000000;
                try {
                    int ret = saveBitmapToGif(bitmap, path, minOpaqueAlpha, bgColorARGB, 0);
                    if (ret != 0) {
                        throw new LErrnoException(ret, "write failed: " + path);
                    }
                } catch (UnsatisfiedLinkError e) {
                    log.Log2.logException(e);
                    throw LException.from(e);
                }

            } else if (format == ImageFormat.JPEG || format == ImageFormat.PNG || format == ImageFormat.WEBP) {
                Bitmap.CompressFormat f;
                if (format == ImageFormat.WEBP) {
                    // WEBP_LOSSY and WEBP_LOSSLESS exist only from API 30 (R), so earlier releases
                    // use the single WEBP format. CompressionType 1 selects lossless, and any
                    // other value lossy.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        int compressionType = Settings2.getInt(settings, "WebP:CompressionType", 0);
                        if (compressionType == 1) {
                            log.Log2.debug(DEBUG_TAG, "saveBitmap: system WEBP_LOSSLESS");
                            f = Bitmap.CompressFormat.WEBP_LOSSLESS;
                        } else {
                            log.Log2.debug(DEBUG_TAG, "saveBitmap: system WEBP_LOSSY");
                            f = Bitmap.CompressFormat.WEBP_LOSSY;
                        }
                    } else {
                        log.Log2.debug(DEBUG_TAG, "saveBitmap: system WEBP");
                        f = Bitmap.CompressFormat.WEBP;
                    }
                } else if (format == ImageFormat.PNG) {
                    log.Log2.debug(DEBUG_TAG, "saveBitmap: system PNG");
                    f = Bitmap.CompressFormat.PNG;
                } else {
                    log.Log2.debug(DEBUG_TAG, "saveBitmap: system JPEG");
                    f = Bitmap.CompressFormat.JPEG;
                }
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(path);
                    compressBitmap(bitmap, f, quality, fos);
                    // Closing inside try lets a close failure become an LException; nulling fos
                    // afterwards keeps finally from closing it twice, while after an earlier
                    // failure finally closes it quietly.
                    fos.close();
                    fos = null;

                } catch (Exception e) {
                    log.Log2.logException(e);
                    throw LException.from(e);

                } finally {
                    if (fos != null) StreamUtil.closeQuietly(fos);
                }

            } else if (format == ImageFormat.PDF) {
                log.Log2.debug(DEBUG_TAG, "saveBitmap: built-in PDF");
                // The JPEG is written beside the target with "___" appended, e.g. out.pdf becomes
                // out.pdf___.
                String tempPath = path + "___";
                try {
                    // Encode bitmap to temporary jpeg
                    Settings2 settings2 = new Settings2();
                    int subsampling = Settings2.getInt(settings, "Pdf:Subsampling", 444);
                    Settings2.putInt(settings2, "Jpeg:Subsampling", subsampling);
                    saveBitmap(bitmap, tempPath, ImageFormat.JPEG, quality, bgColor, settings2);
                } catch (Exception e) {
                    // Only an LException from the JPEG step leads to removal of the temp file
                    // here; the exception is rethrown either way.
                    if (e instanceof LException) {
                        FileUtil.deleteQuietly(tempPath);
                    }
                    throw e;
                }

                // Page size defaults to 598 by 842, scale mode to 0, and the ICC profile id,
                // passed to setApiLevel, to 0 when settings lack these keys.
                int pageWidth = Settings2.getInt(settings, "Pdf:PageWidth", 598);
                int pageHeight = Settings2.getInt(settings, "Pdf:PageHeight", 842);
                int scaleMode = Settings2.getInt(settings, "Pdf:ScaleMode", 0);
                String creator = Settings2.getString(settings, "Pdf:Metadata", null);
                int apiLevel = Settings2.getInt(settings, "Pdf:IccProfileId", 0);
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(path);
                    PdfWriter writer = new PdfWriter();
                    writer.setCreator(creator);
                    writer.setApiLevel(apiLevel);
                    // begin must come before addImage, and finish after it; the image is placed
                    // with the bitmap's pixel size while its data comes from the temp JPEG.
                    writer.begin(fos, pageWidth, pageHeight);

                    writer.addImage(tempPath, bitmap.getWidth(), bitmap.getHeight(), scaleMode, -1, null);
                    writer.finish();
                    fos.close();
                    fos = null;
                } catch (Exception e) {
                    log.Log2.logException(e);
                    throw LException.from(e);
                } finally {
                    if (fos != null) StreamUtil.closeQuietly(fos);
                    // Deletion of the temp JPEG is attempted on success and on failure alike.
                    FileUtil.deleteQuietly(tempPath);
                }
            } else {
                // BMP, TIFF, DNG, HEIF, HEIC, AVIF, BMFF, ZIP, SVG, UNKNOWN and null all end here
                // as errInval.
                throw new LErrnoException(Errno.errInval, "Unsupported format: " + format);
            }
        } catch (LException e) {
            // Only LException is caught and rethrown undeclared; other runtime exceptions pass
            // through untouched.
            throw sneakyThrow(e);
        }
    }

    /**
     * Measures the JPEG in memory without writing a file: the null path makes the encoder return
     * the byte count, with savedBufferArray passed through, so a negative result is the failure
     * and zero or more is the size. Unlike saveBitmap, any config other than ARGB_8888 or RGB_565
     * is rejected rather than sent to Bitmap.compress.
     */
    public static int calculateJpegSize(Bitmap bitmap, int quality, int subsampling, int bgColor, byte[] savedBufferArray) throws LException {
        if (bitmap == null || bitmap.isRecycled()) {
            throw new LErrnoException(Errno.errInval, "bitmap is null");
        }

        Bitmap.Config config = bitmap.getConfig();
        boolean canUseNative = (config == Bitmap.Config.ARGB_8888 || config == Bitmap.Config.RGB_565);

        log.Log2.debug(DEBUG_TAG, "calculateJpegSize: canUseNative: " + canUseNative);

        if (canUseNative) {
            log.Log2.debug(DEBUG_TAG, "calculateJpegSize: built-in JPEG");
            int bgColorARGB = bgColor | 0xFF000000;
            try {
                int jpegSize = saveBitmapToJpeg(bitmap, null, quality, subsampling, bgColorARGB, savedBufferArray);
                if (jpegSize < 0) {
                    throw new LException("saveBitmapToJpeg() failed: ret=" + jpegSize);
                }
                return jpegSize;
            } catch (UnsatisfiedLinkError e) {
                log.Log2.logException(e);
                throw LException.from(e);
            }

        } else {
            throw new LErrnoException(Errno.errInval, "Unsupported Bitmap.Config: " + config);
        }
    }

    public static void compressBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality, OutputStream stream) throws LException {
        // Bitmap.compress reports failure by returning false rather than throwing; the message
        // records format, config and size to tell failing cases apart.
        boolean ok = bitmap.compress(format, quality, stream);
        if (!ok) {
            throw new LException("Bitmap.compress() failed: " + format + "," + bitmap.getConfig() + "," +
                    bitmap.getWidth() + "x" + bitmap.getHeight());
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At call sites T is inferred as RuntimeException, so the compiler needs no throws clause,
        // and the cast is erased at runtime, so the original checked exception propagates
        // unchanged. The RuntimeException return type only lets callers write throw
        // sneakyThrow(e); nothing is ever returned.
        throw (T) thrown;
    }

    private static final String DEBUG_TAG = "LBitmapCodec";
}
