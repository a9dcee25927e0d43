/*
 * Reads and rewrites the metadata chunks of PNG files. readMetadata walks the chunk stream once
 * and keeps eXIf data, the XMP iTXt text, the iCCP profile and its name, the sRGB, gAMA and cHRM
 * contents and the pHYs density in fields. collectResults hands those fields to the caller and
 * clears them, so each read should be followed by collectResults. rewritePng copies a PNG chunk by
 * chunk, drops the metadata chunks it replaces and writes the new ones right after IHDR. Both
 * walks rely on ChunkInputStream for position tracking, skipping and copying.
 */
package app.color.metadata;

import app.file.StreamUtil;
import log.Log2;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

class PngMetadata extends ImageHandler {
    private static final byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };
    private static final byte[] ihdrType = { 73, 72, 68, 82 };
    private static final byte[] idatType = { 73, 68, 65, 84 };
    private static final byte[] iendType = { 73, 69, 78, 68 };
    private static final byte[] exifType = { 101, 88, 73, 102 };
    private static final byte[] itxtType = { 105, 84, 88, 116 };
    private static final byte[] iccpType = { 105, 67, 67, 80 };
    private static final byte[] srgbType = { 115, 82, 71, 66 };
    private static final byte[] gamaType = { 103, 65, 77, 65 };
    private static final byte[] chrmType = { 99, 72, 82, 77 };
    private static final byte[] physType = { 112, 72, 89, 115 };
    /**
     * Prefix matched at the start of iTXt data to tell XMP apart from other iTXt text. parseItxt
     * expects the bytes after it to begin with the compression flag.
     */
    private static final byte[] xmpKeyword = { 88, 77, 76, 58, 99, 111, 109, 46, 97, 100, 111, 98, 101, 46, 120, 109,
            112, 0 };
    /**
     * Filled by readMetadata and handed out by collectResults. Each stays null when its chunk is
     * absent, not requested or fails to parse.
     */
    private byte[] exifData;
    private byte[] xmpData;
    private ImageEdit physInfo;
    private byte[] iccProfileName;
    private byte[] iccProfile;
    private byte[] srgbData;
    private byte[] gamaData;
    private byte[] chrmData;

    public PngMetadata() {
    }

    /**
     * Accepts only ASCII letters, bytes 65-90 or 97-122. Any other byte, such as a digit or a
     * space, makes both walks throw.
     */
    private boolean isValidChunkType(byte[] chunkType) {
        for (int i = 0; i < chunkType.length; i++) {
            byte b = chunkType[i];
            if (b < 65 || (b > 90 && b < 97) || b > 122) {
                return false;
            }
        }
        return true;
    }

    /**
     * Parses iCCP data: a non-empty zero-terminated profile name, a compression method byte that
     * must be 0, then a zlib stream. For data "ab\0\0..." end1 is 2, end2 is 3 and inflation
     * starts at index 4. The name is stored before the method check, so a nonzero method leaves
     * iccProfileName set with no profile. Data shorter than 3 bytes is ignored.
     */
    private void parseIccp(byte[] data) {
        int len = data.length;
        if (len < 3) {
            return;
        }
        int end1 = 0;
        while (true) {
            if (end1 >= len) {
                break;
            }
            if (data[end1] != 0) {
                end1++;
            } else {
                break;
            }
        }
        if (end1 < 1) {
            return;
        }
        int end2 = end1 + 1;
        if (end2 >= len) {
            return;
        }
        this.iccProfileName = Arrays.copyOfRange(data, 0, end1);
        int index = end2 + 1;
        if (data[end2] != 0) {
            return;
        }
        if (index >= len) {
            return;
        }
        InputStream stream = null;
        ByteArrayOutputStream bos = null;
        try {
            stream = new InflaterInputStream(new ByteArrayInputStream(data, index, len - index));
            bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            while (true) {
                int read = stream.read(buffer);
                if (read > 0) {
                    bos.write(buffer, 0, read);
                } else {
                    // The profile is stored only once read reports the end of the data. An inflate
                    // error is logged and leaves iccProfile null.
                    this.iccProfile = bos.toByteArray();
                    break;
                }
            }
        } catch (Exception e) {
            Log2.error(e);
        } finally {
            if (stream != null) {
                StreamUtil.closeQuietly(stream);
            }
            if (bos != null) {
                StreamUtil.closeQuietly(bos);
            }
        }
    }

    /**
     * Gets iTXt data with the xmpKeyword prefix already removed, so data[0] is the compression
     * flag and data[1] the method. Flag 1 with method 0 means zlib-compressed text, and other
     * combinations are rejected. The text starts after two zero terminators: for {0,0,0,0,'<'}
     * they sit at 2 and 3, so textStart is 4.
     */
    private void parseItxt(byte[] data) {
        int len = data.length;
        if (len < 4) {
            return;
        }
        byte compressionFlag = data[0];
        if (compressionFlag != 0 && compressionFlag != 1) {
            return;
        }
        boolean isCompressed = compressionFlag == 1;
        byte compressionMethod = data[1];
        if (isCompressed && compressionMethod != 0) {
            return;
        }
        // Skip the zero-terminated language tag and translated keyword
        int offset = 2;
        while (offset < len && data[offset] != 0) {
            offset++;
        }
        int index = offset + 1;
        if (index >= len) {
            return;
        }
        while (index < len && data[index] != 0) {
            index++;
        }
        int textStart = index + 1;
        if (textStart >= len) {
            return;
        }
        if (isCompressed) {
            InputStream stream = null;
            ByteArrayOutputStream bos = null;
            try {
                stream = new InflaterInputStream(new ByteArrayInputStream(data, textStart, len - textStart));
                bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = stream.read(buffer);
                    if (read <= 0) {
                        break;
                    }
                    bos.write(buffer, 0, read);
                }
                // xmpData is set only after the whole stream inflates. On error it keeps its
                // previous value.
                this.xmpData = bos.toByteArray();
            } catch (Exception e) {
                Log2.error(e);
            } finally {
                if (stream != null) {
                    StreamUtil.closeQuietly(stream);
                }
                if (bos != null) {
                    StreamUtil.closeQuietly(bos);
                }
            }
        } else {
            this.xmpData = Arrays.copyOfRange(data, textStart, len);
        }
    }

    /**
     * Writes one chunk as length, type, data, optional extra bytes and CRC. The length covers data
     * plus extra, and the CRC covers type, data and extra but not the length, as PNG requires.
     * extra lets the XMP text follow its header without first copying both into one array.
     */
    private static void writeChunk(OutputStream os, byte[] chunkType, byte[] data, byte[] extra) throws IOException {
        int len = data.length;
        if (extra != null) {
            len += extra.length;
        }
        writeInt32(os, len);
        os.write(chunkType);
        os.write(data);
        if (extra != null) {
            os.write(extra);
        }
        CRC32 crc32 = new CRC32();
        crc32.update(chunkType);
        crc32.update(data);
        if (extra != null) {
            crc32.update(extra);
        }
        writeInt32(os, crc32.getValue());
    }

    /**
     * Writes the low 32 bits big-endian: 300 gives 0, 0, 1, 44, and negative values come out as
     * their two's-complement bytes.
     */
    private static void writeInt32(OutputStream os, long value) throws IOException {
        os.write((int) ((value >>> 24) & 255));
        os.write((int) ((value >>> 16) & 255));
        os.write((int) ((value >>> 8) & 255));
        os.write((int) (value & 255));
    }

    @Override
    public void collectResults(byte[][] outExif, IccProfile outIcc, ImageEdit outEdit) {
        // outExif needs at least three slots. Slot 0 gets the eXIf data, slot 1 the XMP text, and
        // slot 2 is always null here.
        outExif[0] = this.exifData;
        outExif[1] = this.xmpData;
        outExif[2] = null;
        if (outIcc != null) {
            outIcc.setAll(this.iccProfileName, this.iccProfile, this.srgbData, this.gamaData, this.chrmData);
        }
        if (outEdit != null) {
            outEdit.applyDensity(this.physInfo);
        }
        // The byte-array fields are cleared after being handed out.
        this.exifData = null;
        this.xmpData = null;
        this.iccProfileName = null;
        this.iccProfile = null;
        this.srgbData = null;
        this.gamaData = null;
        this.chrmData = null;
    }

    @Override
    public void readMetadata(InputStream stream, int requestedMask) {
        // Only the EXIF, XMP, ICC and density bits are used. A request with none of them returns
        // before anything is read.
        int mask = requestedMask & (ImageHandler.FLAG_EXIF | ImageHandler.FLAG_XMP | ImageHandler.FLAG_ICC
                | ImageHandler.FLAG_DENSITY);
        if (mask == 0) {
            return;
        }
        ChunkInputStream cis = new ChunkInputStream(stream);
        try {
            byte[] sigBuffer = cis.readBytes(pngSignature.length);
            if (!bytesEqual(sigBuffer, pngSignature)) {
                throw new IOException("Invalid PNG file");
            }
            // Bits 1, 2 and 4: sRGB, gAMA and cHRM chunks still wanted
            int remaining = (requestedMask & ImageHandler.FLAG_ICC) != 0 ? 7 : 0;
            // first stays true until the first IDAT chunk is seen.
            boolean first = true;
            byte[] typeBuffer = new byte[4];
            while (true) {
                long chunkLen = cis.readUint32();
                cis.readFully(typeBuffer, 0, 4);
                if (!isValidChunkType(typeBuffer)) {
                    throw new IOException("Encountered invalid chunk");
                }
                // After the 8-byte signature, the 4-byte length and the 4-byte type, the position
                // is 16. This test therefore holds only for the first chunk, which must be IHDR.
                if (cis.position() == 16 && !bytesEqual(typeBuffer, ihdrType)) {
                    throw new IOException(
                            "Encountered invalid PNG file--IHDR chunk should appear as the first chunk");
                }
                // Reading stops quietly at IEND, and also at any length above Integer.MAX_VALUE,
                // which could not be cast to int for readBytes.
                if (bytesEqual(typeBuffer, iendType) || chunkLen > 2147483647L) {
                    return;
                }
                // endPos is where the next chunk starts: the body plus its 4-byte CRC. Branches
                // that read only part of a chunk rely on the skip at the bottom of the loop to get
                // there.
                long endPos = cis.position() + chunkLen + 4;
                if ((mask & ImageHandler.FLAG_EXIF) != 0 && bytesEqual(typeBuffer, exifType)) {
                    byte[] data = cis.readBytes((int) chunkLen);
                    long recordedCrc = cis.readUint32();
                    CRC32 crc = new CRC32();
                    crc.update(typeBuffer);
                    crc.update(data);
                    long actualCrc = crc.getValue();
                    // Only the eXIf CRC is checked. A mismatch throws, the outer catch logs it,
                    // and the read ends with exifData unset.
                    if (actualCrc != recordedCrc) {
                        throw new IOException(
                                "Encountered invalid CRC value for PNG-EXIF chunk: recorded CRC value: "
                                        + recordedCrc + ", calculated CRC value: " + actualCrc);
                    }
                    this.exifData = data;
                    mask &= ~ImageHandler.FLAG_EXIF;
                    // Each item found clears its bit, and the walk ends early once neither mask
                    // nor remaining asks for anything more.
                    if (mask == 0 && remaining == 0) {
                        return;
                    }
                } else if ((mask & ImageHandler.FLAG_XMP) != 0 && bytesEqual(typeBuffer, itxtType)) {
                    // An iTXt chunk that does not start with xmpKeyword is left to the bottom skip
                    // with the XMP bit still set, so a later iTXt chunk can still match.
                    if (chunkLen > xmpKeyword.length) {
                        byte[] kwBuffer = cis.readBytes(xmpKeyword.length);
                        if (bytesEqual(kwBuffer, xmpKeyword)) {
                            parseItxt(cis.readBytes((int) chunkLen - xmpKeyword.length));
                            mask &= ~ImageHandler.FLAG_XMP;
                            if (mask == 0 && remaining == 0) {
                                return;
                            }
                        }
                    }
                } else if ((mask & ImageHandler.FLAG_ICC) != 0 && bytesEqual(typeBuffer, iccpType)) {
                    parseIccp(cis.readBytes((int) chunkLen));
                    // Finding iCCP clears the ICC bit but not remaining, so sRGB, gAMA and cHRM
                    // are still collected after it.
                    mask &= ~ImageHandler.FLAG_ICC;
                    if (mask == 0 && remaining == 0) {
                        return;
                    }
                } else if ((mask & ImageHandler.FLAG_DENSITY) != 0 && bytesEqual(typeBuffer, physType)) {
                    // pHYs holds two 4-byte pixel counts and a unit byte. A shorter chunk still
                    // clears the density bit but leaves physInfo null.
                    if (chunkLen >= 9) {
                        int px = (int) cis.readUint32();
                        int py = (int) cis.readUint32();
                        byte units = cis.readByte();
                        this.physInfo = new ImageEdit();
                        this.physInfo.setDensity(units, px, py);
                    }
                    mask &= ~ImageHandler.FLAG_DENSITY;
                    if (mask == 0 && remaining == 0) {
                        return;
                    }
                } else if ((remaining & 1) != 0 && bytesEqual(typeBuffer, srgbType)) {
                    this.srgbData = cis.readBytes((int) chunkLen);
                    remaining &= ~1;
                    if (mask == 0 && remaining == 0) {
                        return;
                    }
                } else if ((remaining & 2) != 0 && bytesEqual(typeBuffer, gamaType)) {
                    this.gamaData = cis.readBytes((int) chunkLen);
                    remaining &= ~2;
                    if (mask == 0 && remaining == 0) {
                        return;
                    }
                } else if ((remaining & 4) != 0 && bytesEqual(typeBuffer, chrmType)) {
                    this.chrmData = cis.readBytes((int) chunkLen);
                    remaining &= ~4;
                    if (mask == 0 && remaining == 0) {
                        return;
                    }
                } else if (bytesEqual(typeBuffer, idatType)) {
                    // Color and density chunks must precede the image data
                    if (first) {
                        // Only the first IDAT does this. ICC and density are dropped from the
                        // request and remaining is zeroed, so the walk either returns here or goes
                        // on only for EXIF or XMP, which may follow the image data.
                        mask &= ~(ImageHandler.FLAG_ICC | ImageHandler.FLAG_DENSITY);
                        if (mask == 0) {
                            return;
                        }
                        remaining = 0;
                    }
                    first = false;
                }
                // Skips whatever part of the chunk, including its CRC, the branch above did not
                // read.
                long skip = endPos - cis.position();
                if (skip > 0) {
                    cis.skip(skip);
                }
            }
        } catch (Exception e) {
            // Errors, and OutOfMemoryError below, are logged and not thrown. Fields filled before
            // the failure remain for collectResults.
            Log2.error(e);
        } catch (OutOfMemoryError e2) {
            Log2.error(e2);
        }
    }

    /**
     * Copies a PNG from in to out while replacing its metadata. pHYs and eXIf chunks are always
     * dropped, and so are iTXt chunks that start with xmpKeyword. iCCP, sRGB, gAMA and cHRM are
     * dropped only when iccProfile is given. Replacements are written right after the first IHDR,
     * and every other chunk is copied with its original CRC. Unlike readMetadata, errors are
     * thrown to the caller, and out may then hold a partial file.
     */
    public void rewritePng(InputStream in, OutputStream out, byte[] exifData, byte[] xmpData, IccProfile iccProfile,
            ImageEdit imageEdit) throws IOException {
        byte[] data;
        boolean hasIccProfile = iccProfile != null;
        ChunkInputStream cis = new ChunkInputStream(in);
        byte[] sigBuffer = cis.readBytes(pngSignature.length);
        if (!bytesEqual(sigBuffer, pngSignature)) {
            throw new IOException("Invalid PNG file");
        }
        out.write(sigBuffer);
        byte[] typeBuffer = new byte[4];
        while (true) {
            long chunkLen = cis.readUint32();
            cis.readFully(typeBuffer, 0, 4);
            if (!isValidChunkType(typeBuffer)) {
                throw new IOException("Encountered invalid chunk");
            }
            if (cis.position() == 16 && !bytesEqual(typeBuffer, ihdrType)) {
                throw new IOException("Encountered invalid PNG file--IHDR chunk should appear as the first chunk");
            }
            // An oversized length is an error here, not a quiet stop as in readMetadata.
            if (chunkLen > 2147483647L) {
                throw new IOException("Bad length");
            }
            long endPos = cis.position() + chunkLen + 4;
            if (bytesEqual(typeBuffer, ihdrType)) {
                // For the first IHDR, the body and CRC are copied at once so the new chunks land
                // right after it. A later IHDR gets only its header here, and its body and CRC go
                // out through the transfer at the end of the loop.
                if (cis.position() == 16) {
                    writeInt32(out, chunkLen);
                    out.write(typeBuffer);
                    cis.transferTo(out, endPos - cis.position());
                    if (imageEdit != null && imageEdit.hasDensity()) {
                        int px = imageEdit.getDensityX();
                        int units = imageEdit.getDensityY();
                        ByteArrayOutputStream physChunk = new ByteArrayOutputStream();
                        writeInt32(physChunk, px);
                        writeInt32(physChunk, px);
                        physChunk.write(units);
                        writeChunk(out, physType, physChunk.toByteArray(), null);
                    }
                    if (iccProfile != null) {
                        byte[] profileBytes = iccProfile.getIccProfile();
                        byte[] srgbBytes = iccProfile.getSrgbIntent();
                        byte[] gamaBytes = iccProfile.getGamma();
                        byte[] chrmBytes = iccProfile.getChromaticities();
                        // An ICC profile takes precedence: sRGB is written only when there are no
                        // profile bytes. gAMA and cHRM are written whenever present.
                        if (profileBytes != null) {
                            // The iCCP data is the tag bytes, capped at 79 as PNG keywords allow,
                            // a zero terminator, compression method 0 and the zlib-compressed
                            // profile, which is the layout parseIccp reads.
                            byte[] deflated = iccProfile.getTag();
                            ByteArrayOutputStream iccBuf = new ByteArrayOutputStream();
                            iccBuf.write(deflated, 0, Math.min(deflated.length, 79));
                            iccBuf.write(0);
                            iccBuf.write(0);
                            DeflaterOutputStream dos = null;
                            try {
                                try {
                                    dos = new DeflaterOutputStream(iccBuf);
                                    dos.write(profileBytes);
                                    // close finishes the compressed stream, so iccBuf holds
                                    // complete data before the chunk is written.
                                    dos.close();
                                } catch (Exception e) {
                                    Log2.error(e);
                                    // A compression failure is logged and rethrown after the
                                    // stream is closed quietly, so no iCCP chunk is written.
                                    throw e;
                                }
                            } catch (Throwable th) {
                                if (dos != null) {
                                    StreamUtil.closeQuietly(dos);
                                }
                                throw th;
                            }
                            writeChunk(out, iccpType, iccBuf.toByteArray(), null);
                        } else if (srgbBytes != null) {
                            writeChunk(out, srgbType, srgbBytes, null);
                        }
                        if (gamaBytes != null) {
                            writeChunk(out, gamaType, gamaBytes, null);
                        }
                        if (chrmBytes != null) {
                            writeChunk(out, chrmType, chrmBytes, null);
                        }
                    }
                    if (exifData != null && exifData.length > 0) {
                        writeChunk(out, exifType, exifData, null);
                    }
                    if (xmpData != null && xmpData.length > 0) {
                        // The four zero bytes after xmpKeyword are the uncompressed flag, the
                        // compression method and the terminators of the empty language tag and
                        // translated keyword, as parseItxt expects. xmpData follows as plain text.
                        data = new byte[xmpKeyword.length + 4];
                        System.arraycopy(xmpKeyword, 0, data, 0, xmpKeyword.length);
                        data[xmpKeyword.length] = 0;
                        data[xmpKeyword.length + 1] = 0;
                        data[xmpKeyword.length + 2] = 0;
                        data[xmpKeyword.length + 3] = 0;
                        writeChunk(out, itxtType, data, xmpData);
                    }
                } else {
                    writeInt32(out, chunkLen);
                    out.write(typeBuffer);
                }
            } else {
                // IEND is written out fresh and the method returns, so any bytes after IEND in the
                // input are not copied.
                if (bytesEqual(typeBuffer, iendType)) {
                    writeInt32(out, 0);
                    out.write(iendType);
                    writeInt32(out, -1371381630);
                    return;
                }
                // Dropped chunks skip their body and CRC here, so the transfer at the end of the
                // loop finds nothing left.
                if (bytesEqual(typeBuffer, exifType) || bytesEqual(typeBuffer, physType)) {
                    cis.skip(endPos - cis.position());
                } else if (hasIccProfile && (bytesEqual(typeBuffer, iccpType) || bytesEqual(typeBuffer, srgbType)
                        || bytesEqual(typeBuffer, gamaType) || bytesEqual(typeBuffer, chrmType))) {
                    cis.skip(endPos - cis.position());
                } else if (bytesEqual(typeBuffer, itxtType)) {
                    // For a non-XMP iTXt, the header and the prefix bytes already read are written
                    // back, and the final transfer copies the rest. Chunks too short to hold the
                    // prefix are copied whole.
                    if (chunkLen > xmpKeyword.length) {
                        byte[] kwBuffer = cis.readBytes(xmpKeyword.length);
                        if (bytesEqual(kwBuffer, xmpKeyword)) {
                            cis.skip(endPos - cis.position());
                        } else {
                            writeInt32(out, chunkLen);
                            out.write(typeBuffer);
                            out.write(kwBuffer);
                        }
                    } else {
                        writeInt32(out, chunkLen);
                        out.write(typeBuffer);
                    }
                } else {
                    writeInt32(out, chunkLen);
                    out.write(typeBuffer);
                }
            }
            // Copies what remains of the current chunk, including its CRC, from in to out
            // unchanged.
            long skip = endPos - cis.position();
            if (skip > 0) {
                cis.transferTo(out, skip);
            }
        }
    }
}
