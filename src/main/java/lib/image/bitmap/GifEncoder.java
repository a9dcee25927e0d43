/*
 * Writes a GIF file to a path. The constructor writes the header and a logical screen without a
 * global colour table, each addFrame writes one image with its own graphic control extension and
 * local table, and close writes the trailer and closes the stream. Each frame's pixels are
 * flattened against the background, reduced to a per-frame palette, mapped to indices and
 * LZW-coded by LzwWriter into 255-byte sub-blocks. The loop block is written only before an
 * animation's first frame, so all addFrame calls belong between construction and close.
 */
package lib.image.bitmap;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The GIF encoder behind LBitmapCodec's GIF calls: a still image, or an animation written frame by
 * frame (open, addFrame per frame, close). Each frame gets its own colour table of up to 256
 * colours, chosen by median cut over a 5-bit-per-channel histogram. Pixels whose alpha is below
 * minOpaqueAlpha become transparent; all others are laid over the opaque background colour.
 */
class GifEncoder {
    /**
     * Owned by the encoder and closed only in close.
     */
    private final OutputStream out;
    private final int width;
    private final int height;
    /**
     * Ensures the loop block appears once, before the first graphic control extension.
     */
    private boolean firstFrame = true;

    GifEncoder(String path, int width, int height) throws IOException {
        this.out = new BufferedOutputStream(new FileOutputStream(path), 65536);
        this.width = width;
        this.height = height;
        out.write(new byte[] { 'G', 'I', 'F', '8', '9', 'a' });
        writeShort(width);
        writeShort(height);
        // No global colour table; each frame carries its own.
        out.write(0);
        out.write(0);
        out.write(0);
    }

    /**
     * loopCount is written once, before the first frame (0 repeats forever); animated is false for
     * a still image, which gets no loop block.
     */
    void addFrame(Bitmap bitmap, int delayCentis, int minOpaqueAlpha, int bgColor, int loopCount,
            boolean animated) throws IOException {
        // Pixels beyond the encoder's width and height are cropped off; a smaller bitmap becomes a
        // smaller image at the top-left corner.
        int w = Math.min(bitmap.getWidth(), width);
        int h = Math.min(bitmap.getHeight(), height);
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        addFrame(argb, w, h, delayCentis, minOpaqueAlpha, bgColor, loopCount, animated);
    }

    /**
     * argb must hold w*h pixels in rows of w.
     */
    void addFrame(int[] argb, int w, int h, int delayCentis, int minOpaqueAlpha, int bgColor,
            int loopCount, boolean animated) throws IOException {
        boolean[] transparent = new boolean[w * h];
        boolean hasTransparency = false;
        int[] rgb = new int[w * h];
        int bgR = (bgColor >> 16) & 0xFF, bgG = (bgColor >> 8) & 0xFF, bgB = bgColor & 0xFF;
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            int a = c >>> 24;
            // Alpha below minOpaqueAlpha marks the pixel transparent; partial alpha is blended
            // over bgColor, so pure red at alpha 128 over black gives red 255*128/255 = 128.
            if (a < minOpaqueAlpha) {
                transparent[i] = true;
                hasTransparency = true;
                rgb[i] = 0;
            } else if (a == 255) {
                rgb[i] = c & 0xFFFFFF;
            } else {
                int r = (((c >> 16) & 0xFF) * a + bgR * (255 - a)) / 255;
                int g = (((c >> 8) & 0xFF) * a + bgG * (255 - a)) / 255;
                int b = ((c & 0xFF) * a + bgB * (255 - a)) / 255;
                rgb[i] = (r << 16) | (g << 8) | b;
            }
        }

        // With transparency, one index is reserved for it right after the palette, so at most 255
        // real colours fit.
        int maxColors = hasTransparency ? 255 : 256;
        int[] palette = buildPalette(rgb, transparent, maxColors);
        int transparentIndex = hasTransparency ? palette.length : -1;
        int colorCount = palette.length + (hasTransparency ? 1 : 0);
        // bits is the smallest table exponent that holds every entry, at least 1: 3 entries give
        // bits 2 and a 4-entry table, 256 give bits 8; unused slots are written as black.
        int bits = 1;
        while ((1 << bits) < colorCount) {
            bits++;
        }
        int tableSize = 1 << bits;

        byte[] indices = mapPixels(rgb, transparent, palette, transparentIndex);

        if (animated && firstFrame) {
            // NETSCAPE2.0 application extension: the loop count.
            out.write(0x21);
            out.write(0xFF);
            out.write(11);
            out.write(new byte[] { 'N', 'E', 'T', 'S', 'C', 'A', 'P', 'E', '2', '.', '0' });
            out.write(3);
            out.write(1);
            writeShort(Math.max(0, loopCount) & 0xFFFF);
            out.write(0);
        }
        firstFrame = false;

        // Graphic control extension: delay, disposal and transparency.
        out.write(0x21);
        out.write(0xF9);
        out.write(4);
        // Disposal 2 clears the area before the next frame, so transparent pixels do not show the
        // previous frame; opaque frames use 1, which leaves the image in place.
        int disposal = hasTransparency ? 2 : 1;
        out.write((disposal << 2) | (hasTransparency ? 1 : 0));
        writeShort(delayCentis & 0xFFFF);
        out.write(hasTransparency ? transparentIndex : 0);
        out.write(0);

        // Image descriptor with a local colour table.
        out.write(0x2C);
        // Every image sits at offset 0,0 with the cropped size w by h.
        writeShort(0);
        writeShort(0);
        writeShort(w);
        writeShort(h);
        // Local table present, its size as bits - 1, not interlaced.
        out.write(0x80 | (bits - 1));
        byte[] table = new byte[tableSize * 3];
        for (int i = 0; i < palette.length; i++) {
            table[i * 3] = (byte) (palette[i] >> 16);
            table[i * 3 + 1] = (byte) (palette[i] >> 8);
            table[i * 3 + 2] = (byte) palette[i];
        }
        out.write(table);

        // The LZW minimum code size must be at least 2, so 1-bit tables still code with 2.
        int minCodeSize = Math.max(2, bits);
        out.write(minCodeSize);
        new LzwWriter(out, minCodeSize).write(indices);
        // Zero-length sub-block ending the image data.
        out.write(0);
    }

    void close() throws IOException {
        try {
            // Trailer byte; the stream is closed even if writing it fails.
            out.write(0x3B);
            out.flush();
        } finally {
            out.close();
        }
    }

    private void writeShort(int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    // Median cut over a 32x32x32 histogram.
    private static int[] buildPalette(int[] rgb, boolean[] transparent, int maxColors) {
        int[] histogram = new int[32768];
        for (int i = 0; i < rgb.length; i++) {
            if (!transparent[i]) {
                histogram[quantize(rgb[i])]++;
            }
        }
        int used = 0;
        for (int count : histogram) {
            if (count > 0) {
                used++;
            }
        }
        // colors lists occupied bins in ascending key order; boxes are index ranges within it, and
        // sorting a box rearranges only its own slice.
        int[] colors = new int[used];
        int n = 0;
        for (int i = 0; i < histogram.length; i++) {
            if (histogram[i] > 0) {
                colors[n++] = i;
            }
        }
        // With no opaque pixels, whether all transparent or an empty image, the palette is a
        // single black entry.
        if (used == 0) {
            return new int[] { 0 };
        }
        // Boxes are ranges [start, end) of colors, sorted along their longest axis when split.
        int[] starts = new int[maxColors];
        int[] ends = new int[maxColors];
        starts[0] = 0;
        ends[0] = used;
        int boxes = 1;
        // Each round splits the box with the widest spread on any one channel; single-colour boxes
        // are skipped, and splitting stops early once every box is one colour, because bestRange
        // must exceed 0.
        while (boxes < maxColors) {
            int best = -1;
            int bestRange = 0;
            int bestAxis = 0;
            for (int b = 0; b < boxes; b++) {
                if (ends[b] - starts[b] < 2) {
                    continue;
                }
                for (int axis = 0; axis < 3; axis++) {
                    int min = 31, max = 0;
                    for (int i = starts[b]; i < ends[b]; i++) {
                        int v = (colors[i] >> (10 - axis * 5)) & 31;
                        min = Math.min(min, v);
                        max = Math.max(max, v);
                    }
                    if (max - min > bestRange) {
                        bestRange = max - min;
                        best = b;
                        bestAxis = axis;
                    }
                }
            }
            if (best < 0) {
                break;
            }
            final int shift = 10 - bestAxis * 5;
            Integer[] box = new Integer[ends[best] - starts[best]];
            for (int i = 0; i < box.length; i++) {
                box[i] = colors[starts[best] + i];
            }
            Arrays.sort(box, (a, b) -> ((a >> shift) & 31) - ((b >> shift) & 31));
            long total = 0;
            for (Integer c : box) {
                total += histogram[c];
            }
            long half = 0;
            int split = 1;
            // Splits at the weighted median, the first prefix holding at least half the pixels,
            // kept between 1 and length - 1 so both halves are non-empty; weights 1, 1, 6 give
            // split 2, that is [1, 1] and [6].
            for (int i = 0; i < box.length - 1; i++) {
                half += histogram[box[i]];
                split = i + 1;
                if (half * 2 >= total) {
                    break;
                }
            }
            for (int i = 0; i < box.length; i++) {
                colors[starts[best] + i] = box[i];
            }
            starts[boxes] = starts[best] + split;
            ends[boxes] = ends[best];
            ends[best] = starts[best] + split;
            boxes++;
        }
        // Each entry is the pixel-weighted mean of its box, scaled from 5 to 8 bits; weight is
        // never 0, since every bin in colors is occupied, and a box at level 31 gives 255.
        int[] palette = new int[boxes];
        for (int b = 0; b < boxes; b++) {
            long r = 0, g = 0, bl = 0, weight = 0;
            for (int i = starts[b]; i < ends[b]; i++) {
                int c = colors[i];
                long w = histogram[c];
                r += (long) ((c >> 10) & 31) * w;
                g += (long) ((c >> 5) & 31) * w;
                bl += (long) (c & 31) * w;
                weight += w;
            }
            int rr = (int) (r * 255 / (31 * weight));
            int gg = (int) (g * 255 / (31 * weight));
            int bb = (int) (bl * 255 / (31 * weight));
            palette[b] = (rr << 16) | (gg << 8) | bb;
        }
        return palette;
    }

    /**
     * Keeps the top 5 bits of each channel: red in bits 10-14, green in 5-9, blue in 0-4.
     */
    private static int quantize(int rgb) {
        return (((rgb >> 19) & 31) << 10) | (((rgb >> 11) & 31) << 5) | ((rgb >> 3) & 31);
    }

    private static byte[] mapPixels(int[] rgb, boolean[] transparent, int[] palette, int transparentIndex) {
        // Lookups are cached per 5-bit bin, so the first pixel seen in a bin decides the index for
        // every later pixel in that bin.
        short[] cache = new short[32768];
        Arrays.fill(cache, (short) -1);
        byte[] indices = new byte[rgb.length];
        for (int i = 0; i < rgb.length; i++) {
            if (transparent[i]) {
                indices[i] = (byte) transparentIndex;
                continue;
            }
            int key = quantize(rgb[i]);
            int index = cache[key];
            if (index < 0) {
                int r = (rgb[i] >> 16) & 0xFF, g = (rgb[i] >> 8) & 0xFF, b = rgb[i] & 0xFF;
                int best = 0;
                int bestDistance = Integer.MAX_VALUE;
                for (int p = 0; p < palette.length; p++) {
                    int dr = r - ((palette[p] >> 16) & 0xFF);
                    int dg = g - ((palette[p] >> 8) & 0xFF);
                    int db = b - (palette[p] & 0xFF);
                    // Squared distance weighted 3, 4 and 2 for red, green and blue; ties keep the
                    // lower index.
                    int d = dr * dr * 3 + dg * dg * 4 + db * db * 2;
                    if (d < bestDistance) {
                        bestDistance = d;
                        best = p;
                    }
                }
                index = best;
                cache[key] = (short) best;
            }
            // Indices up to 255 are stored as signed bytes and read back with & 0xFF.
            indices[i] = (byte) index;
        }
        return indices;
    }

    /**
     * GIF's variable-width LZW, written in sub-blocks of at most 255 bytes.
     */
    private static class LzwWriter {
        private final OutputStream out;
        private final int minCodeSize;
        private final byte[] block = new byte[255];
        private int blockLength;
        private int bitBuffer;
        private int bitCount;

        LzwWriter(OutputStream out, int minCodeSize) {
            this.out = out;
            this.minCodeSize = minCodeSize;
        }

        /**
         * Greedy LZW: prefix is the code of the longest string matched so far. When adding k
         * breaks the match, prefix is emitted, the extended string gets the next code, and
         * matching restarts at k.
         */
        void write(byte[] indices) throws IOException {
            int clear = 1 << minCodeSize;
            int end = clear + 1;
            int codeSize = minCodeSize + 1;
            int next = end + 1;
            // Dictionary: (prefix code << 8 | byte) -> code.
            java.util.HashMap<Integer, Integer> table = new java.util.HashMap<>();
            // Output always starts with a clear code; an empty input gives only clear and end.
            writeCode(clear, codeSize);
            if (indices.length == 0) {
                writeCode(end, codeSize);
                flushBits();
                return;
            }
            int prefix = indices[0] & 0xFF;
            for (int i = 1; i < indices.length; i++) {
                int k = indices[i] & 0xFF;
                int key = (prefix << 8) | k;
                Integer code = table.get(key);
                if (code != null) {
                    prefix = code;
                    continue;
                }
                writeCode(prefix, codeSize);
                // The width grows once the next free code no longer fits, as the decoder expects.
                if (next >= (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
                // When codes reach 4095, a clear code is emitted and the dictionary and width
                // start over instead of adding an entry.
                if (next < 4095) {
                    table.put(key, next++);
                } else {
                    writeCode(clear, codeSize);
                    table.clear();
                    codeSize = minCodeSize + 1;
                    next = end + 1;
                }
                prefix = k;
            }
            // The last pending string is emitted, then the end code at the width the decoder
            // expects after that code.
            writeCode(prefix, codeSize);
            if (next >= (1 << codeSize) && codeSize < 12) {
                codeSize++;
            }
            writeCode(end, codeSize);
            flushBits();
        }

        /**
         * Packs bits least significant first; bitCount stays below 8 between calls, so a 12-bit
         * code fits in the int buffer.
         */
        private void writeCode(int code, int size) throws IOException {
            bitBuffer |= code << bitCount;
            bitCount += size;
            while (bitCount >= 8) {
                addByte(bitBuffer & 0xFF);
                bitBuffer >>>= 8;
                bitCount -= 8;
            }
        }

        /**
         * Pads the last partial byte with zeros and writes the remaining sub-block; the image
         * terminator is left to the caller.
         */
        private void flushBits() throws IOException {
            if (bitCount > 0) {
                addByte(bitBuffer & 0xFF);
                bitBuffer = 0;
                bitCount = 0;
            }
            if (blockLength > 0) {
                out.write(blockLength);
                out.write(block, 0, blockLength);
                blockLength = 0;
            }
        }

        /**
         * Each full 255-byte block is written at once behind its length byte.
         */
        private void addByte(int b) throws IOException {
            block[blockLength++] = (byte) b;
            if (blockLength == 255) {
                out.write(255);
                out.write(block, 0, 255);
                blockLength = 0;
            }
        }
    }
}
