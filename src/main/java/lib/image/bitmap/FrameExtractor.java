/*
 * Reads a whole GIF from a content URI into memory, then walks its blocks once, decoding each
 * image's LZW data onto a full-size ARGB canvas that persists between frames. After each image,
 * the canvas becomes a Bitmap, is saved through MediaCodecs.saveBitmapToGif at the path the
 * listener supplies, and is reported through onFrame. The graphic control extension read before an
 * image supplies that image's delay, transparent index and disposal, and these are reset after
 * use. Disposal 2 clears the frame's rectangle and disposal 3 restores a copy taken before
 * drawing. Cancellation is checked before each image.
 */
package lib.image.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import lib.exception.LException;

/**
 * Splits an animated GIF into its frames: each frame, composed over the previous ones as the GIF
 * says (disposal), is written as a GIF file at the path the listener gives.
 */
public class FrameExtractor {

    public interface FrameListener {
        /** Polled between frames; true stops the extraction. */
        boolean isCancelled();

        /** The file to write frame idx (0, 1, ...) to. */
        String getFramePath(int idx);

        /** Frame idx was written to path; delayTime is its display time in milliseconds. */
        void onFrame(int idx, String path, int delayTime);
    }

    /**
     * Extracts the frames of the GIF at uri; returns the number of frames written.
     */
    public int extract(Context context, Uri uri, FrameListener listener) throws LException {
        byte[] data;
        // The stream is read fully into memory before decoding, because the decoder moves pos
        // freely over the byte array; a null stream from openInputStream becomes an LException.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new LException("cannot open: " + uri);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            data = out.toByteArray();
        } catch (LException e) {
            throw e;
        } catch (Exception e) {
            throw LException.from(e);
        }
        try {
            return new Decoder(data).run(listener);
        } catch (LException e) {
            throw e;
        } catch (Exception | OutOfMemoryError e) {
            throw LException.from(e);
        }
    }

    /**
     * Holds the whole file and a read cursor; reads go through u8, so running past the end raises
     * "GIF data ends early" instead of an index error.
     */
    private static final class Decoder {
        private final byte[] d;
        private int pos;
        private int width, height;
        private int[] globalTable;
        private int background;

        Decoder(byte[] data) {
            d = data;
        }

        private int u8() throws LException {
            if (pos >= d.length) throw new LException("GIF data ends early");
            return d[pos++] & 0xFF;
        }

        /**
         * Little-endian: bytes 0x40 0x01 give 0x0140 = 320.
         */
        private int u16() throws LException {
            int lo = u8();
            return lo | (u8() << 8);
        }

        /**
         * Reads size RGB triples into opaque ARGB ints; callers pass 2 << (flags & 7), so 0 gives
         * 2 entries and 7 gives 256.
         */
        private int[] table(int size) throws LException {
            int[] t = new int[size];
            for (int i = 0; i < size; i++) {
                t[i] = 0xFF000000 | (u8() << 16) | (u8() << 8) | u8();
            }
            return t;
        }

        /**
         * Skips data sub-blocks: each length byte is followed by that many bytes, until a zero
         * length; a jump past the end makes the next u8 throw.
         */
        private void skipBlocks() throws LException {
            int n;
            while ((n = u8()) != 0) pos += n;
        }

        int run(FrameListener listener) throws Exception {
            // Only the "GIF" signature is checked; starting at 6 skips the version bytes, and 13
            // bytes is the header plus the logical screen descriptor.
            if (d.length < 13 || d[0] != 'G' || d[1] != 'I' || d[2] != 'F') {
                throw new LException("not a GIF image");
            }
            pos = 6;
            width = u16();
            height = u16();
            int flags = u8();
            background = u8();
            // Pixel aspect byte, read and ignored.
            u8();
            if ((flags & 0x80) != 0) globalTable = table(2 << (flags & 7));
            // The canvas starts fully transparent (all zeros) and keeps the composed picture
            // across frames.
            int[] canvas = new int[width * height];
            int[] saved = null;
            // Graphic-control values wait here until the next image descriptor consumes them;
            // transparent is -1 when no index is transparent.
            int delay = 0, transparent = -1, disposal = 0;
            int count = 0;
            while (pos < d.length) {
                int block = u8();
                // 0x3B ends the file, 0x21 introduces an extension and 0x2C an image descriptor;
                // any other byte stops decoding and keeps the frames already written.
                if (block == 0x3B) break;
                if (block == 0x21) {
                    int label = u8();
                    if (label == 0xF9) {
                        // Graphic control extension: block size, packed flags, delay in hundredths
                        // of a second (times 10 gives milliseconds, so 5 becomes 50), transparent
                        // index and terminator; flag bit 0 enables transparency and bits 2-4 give
                        // the disposal.
                        u8();
                        int f = u8();
                        delay = u16() * 10;
                        int t = u8();
                        transparent = (f & 1) != 0 ? t : -1;
                        disposal = (f >> 2) & 7;
                        u8();
                    } else {
                        // Other extensions are skipped as sub-blocks after their label.
                        skipBlocks();
                    }
                } else if (block == 0x2C) {
                    // Checked before any image data is read, so cancelling returns the count of
                    // frames already delivered.
                    if (listener.isCancelled()) break;
                    int fx = u16(), fy = u16(), fw = u16(), fh = u16();
                    int f = u8();
                    // A flagged local colour table replaces the global one for this image only.
                    int[] ct = (f & 0x80) != 0 ? table(2 << (f & 7)) : globalTable;
                    boolean interlaced = (f & 0x40) != 0;
                    if (ct == null) throw new LException("GIF without colour table");
                    // Indices are decoded before the snapshot and the drawing, so a failure here
                    // leaves the canvas untouched.
                    byte[] idx = lzw(fw * fh);
                    // Disposal 3 needs the canvas as it was before this image is drawn, so the
                    // copy is taken here and put back after the frame is saved.
                    if (disposal == 3) saved = canvas.clone();
                    for (int row = 0; row < fh; row++) {
                        // Image rows and columns that fall off the logical screen are dropped
                        // rather than wrapped.
                        int y = fy + (interlaced ? interlacedRow(row, fh) : row);
                        if (y < 0 || y >= height) continue;
                        for (int col = 0; col < fw; col++) {
                            int x = fx + col;
                            if (x < 0 || x >= width) continue;
                            int c = idx[row * fw + col] & 0xFF;
                            // Transparent indices leave the previous canvas pixel showing, which
                            // is how frames build on each other; indices past the table size are
                            // skipped as well.
                            if (c == transparent || c >= ct.length) continue;
                            canvas[y * width + x] = ct[c];
                        }
                    }
                    String path = listener.getFramePath(count);
                    // The bitmap spans the full logical screen, so every saved frame is the
                    // composed picture rather than only the changed rectangle.
                    Bitmap frame = Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888);
                    try {
                        // Frames are saved as GIF files (GifFrameSaveTask copies them under a .gif name).
                        if (MediaCodecs.saveBitmapToGif(frame, path, 128, 0, 0) != 0) {
                            throw new LException("GIF frame not written: " + path);
                        }
                    } finally {
                        frame.recycle();
                    }
                    listener.onFrame(count, path, delay);
                    count++;
                    // Disposal is applied after saving: 2 clears the image's rectangle, clamped to
                    // the screen, to transparent, and 3 restores the snapshot; 0 and 1 leave the
                    // canvas as drawn.
                    if (disposal == 2) {
                        for (int y = Math.max(fy, 0); y < Math.min(fy + fh, height); y++) {
                            Arrays.fill(canvas, y * width + Math.max(fx, 0), y * width + Math.min(fx + fw, width), 0);
                        }
                    } else if (disposal == 3 && saved != null) {
                        canvas = saved;
                    }
                    // Graphic-control values apply to one image only.
                    delay = 0;
                    transparent = -1;
                    disposal = 0;
                } else {
                    break;
                }
            }
            return count;
        }

        /**
         * Maps the stored row to its screen row under the four interlace passes (every 8th from 0,
         * every 8th from 4, every 4th from 2, every 2nd from 1); g1..g3 are the sizes of the first
         * three passes. For h = 10 they hold 2, 1 and 2 rows, so stored rows 0..5 land on 0, 8, 4,
         * 2, 6, 1.
         */
        private static int interlacedRow(int row, int h) {
            int g1 = (h + 7) / 8, g2 = (h + 3) / 8, g3 = (h + 1) / 4;
            if (row < g1) return row * 8;
            row -= g1;
            if (row < g2) return 4 + row * 8;
            row -= g2;
            if (row < g3) return 2 + row * 4;
            row -= g3;
            return 1 + row * 2;
        }

        /** The LZW-coded pixel indices of one image (the data sub-blocks follow). */
        private byte[] lzw(int count) throws LException {
            // The first byte is the minimum code size; all following sub-blocks are joined into
            // one buffer before any bits are read.
            int minCode = u8();
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            int n;
            while ((n = u8()) != 0) {
                if (pos + n > d.length) throw new LException("GIF data ends early");
                raw.write(d, pos, n);
                pos += n;
            }
            byte[] in = raw.toByteArray();
            byte[] out = new byte[count];
            // With minCode 8, clear is 256 and end is 257, codes start 9 bits wide, and the first
            // free dictionary entry is 258.
            int clear = 1 << minCode, end = clear + 1;
            short[] prefix = new short[4096];
            byte[] suffix = new byte[4096];
            // Codes below clear are single indices; longer strings are chains through prefix back
            // to a root, whose bytes are pushed on stack in reverse and popped into out.
            byte[] stack = new byte[4097];
            int codeSize = minCode + 1, mask = (1 << codeSize) - 1, avail = clear + 2;
            int old = -1, first = 0, bits = 0, datum = 0, bi = 0, op = 0;
            for (int i = 0; i < clear; i++) suffix[i] = (byte) i;
            while (op < count) {
                // Codes are packed least significant bit first; if the data runs out mid-code, the
                // indices decoded so far are returned and the rest stay 0.
                while (bits < codeSize) {
                    if (bi >= in.length) return out;
                    datum |= (in[bi++] & 0xFF) << bits;
                    bits += 8;
                }
                int code = datum & mask;
                datum >>= codeSize;
                bits -= codeSize;
                if (code == clear) {
                    codeSize = minCode + 1;
                    mask = (1 << codeSize) - 1;
                    avail = clear + 2;
                    old = -1;
                    continue;
                }
                if (code == end) break;
                // The first code after a clear is a root and is output directly, without adding a
                // dictionary entry.
                if (old == -1) {
                    out[op++] = suffix[code];
                    old = code;
                    first = code;
                    continue;
                }
                int in0 = code, sp = 0;
                // A code not yet in the dictionary can only be the entry about to be made, the
                // previous string plus its own first index, so first is pushed and decoding
                // continues from old.
                if (code >= avail) {
                    stack[sp++] = (byte) first;
                    code = old;
                }
                while (code >= clear) {
                    stack[sp++] = suffix[code];
                    code = prefix[code];
                }
                first = suffix[code] & 0xFF;
                stack[sp++] = (byte) first;
                // The new entry is the previous string plus this string's first index; when avail
                // reaches a power of two the width grows, so adding entry 511 makes avail 512 and
                // codes 10 bits wide, up to 12 bits at 4096 entries.
                if (avail < 4096) {
                    prefix[avail] = (short) old;
                    suffix[avail] = (byte) first;
                    avail++;
                    if ((avail & mask) == 0 && avail < 4096) {
                        codeSize++;
                        mask = (1 << codeSize) - 1;
                    }
                }
                old = in0;
                while (sp > 0 && op < count) out[op++] = stack[--sp];
            }
            return out;
        }
    }
}
