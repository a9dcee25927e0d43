/*
 * Reads the EXIF, XMP and ICC payloads of a WebP RIFF stream into fields and rewrites a WebP
 * stream with new metadata chunks. readMetadata walks the chunks and stores the payloads it finds;
 * extractMetadata then hands them out and clears them, so it must follow readMetadata.
 * writeWithMetadata copies the input chunk by chunk and ensures a VP8X header is present. It
 * writes a placeholder size and later patches the real size at file offset 4 through the
 * FileChannel.
 */
package app.color.metadata;

import log.Log2;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

/** Handles reading, writing, and modifying metadata in WebP images */
class WebpMetadataWriter extends ImageHandler {
  /**
   * Four-byte chunk identifiers: bytesEqual matches them against tags read from the stream, and
   * writeChunk emits them verbatim.
   */
  private static final byte[] riffTag = new byte[] {0x52, 0x49, 0x46, 0x46};
  private static final byte[] webpTag = new byte[] {0x57, 0x45, 0x42, 0x50};
  private static final byte[] vp8xTag = new byte[] {0x56, 0x50, 0x38, 0x58};
  private static final byte[] vp8Tag = new byte[] {0x56, 0x50, 0x38, 0x20};
  private static final byte[] vp8lTag = new byte[] {0x56, 0x50, 0x38, 0x4c};
  private static final byte[] exifTag = new byte[] {0x45, 0x58, 0x49, 0x46};
  private static final byte[] xmpTag = new byte[] {0x58, 0x4d, 0x50, 0x20};
  private static final byte[] iccTag = new byte[] {0x49, 0x43, 0x43, 0x50};

  /**
   * Prefix removed from an EXIF payload when reading, if the payload starts with it.
   */
  private static final byte[] exifHeader = new byte[] {0x45, 0x78, 0x69, 0x66, 0x00, 0x00};
  /**
   * Checked against the three bytes that follow the first three payload bytes of a VP8 first
   * chunk.
   */
  private static final byte[] vp8Signature = new byte[] {(byte) 0x9d, 1, 0x2a};

  /**
   * Filled by readMetadata and cleared by extractMetadata once handed out.
   */
  private byte[] exifData;
  private byte[] xmpData;
  private byte[] iccData;

  public WebpMetadataWriter() {}

  /**
   * Builds a log string of the binary value plus the names of set bits 1 to 5; for example, 0x28
   * gives "101000 (EXIF,ICC)". n only controls comma placement.
   */
  private String describeFlags(int flags) {
    String rc = Integer.toBinaryString(flags) + " (";
    int n = 0;
    if ((flags & (1 << 1)) != 0) { // anim
      rc += "Animation";
      ++n;
    }
    if ((flags & (1 << 2)) != 0) { // xmp
      if (n > 0) rc += ",";
      ++n;
      rc += "XMP";
    }
    if ((flags & (1 << 3)) != 0) { // exif
      if (n > 0) rc += ",";
      ++n;
      rc += "EXIF";
    }
    if ((flags & (1 << 4)) != 0) { // alpha
      if (n > 0) rc += ",";
      ++n;
      rc += "Alpha";
    }
    if ((flags & (1 << 5)) != 0) { // iccp
      if (n > 0) rc += ",";
      rc += "ICC";
    }
    rc += ")";
    return rc;
  }

  /**
   * Returns the bytes written: 4 tag bytes, 4 size bytes, the payload and any pad byte. A 5-byte
   * payload writes 14 bytes, but its size field still says 5.
   */
  private static int writeChunk(OutputStream os, byte[] tag, byte[] data) throws IOException {
    int copied = tag.length + 4 + data.length;
    os.write(tag);
    writeLe32(os, data.length);
    os.write(data);
    // Chunk payload must be size padded to an even size. Padding bytes not included in size.
    int paddingNeeded = data.length % 2;
    if (paddingNeeded == 1) {
      os.write(0);
      copied++;
    }
    return copied;
  }

  /**
   * Only the low 32 bits of val are written, least significant byte first.
   */
  private static void writeLe32(OutputStream os, long val) throws IOException {
    os.write((int) (0xffL & val));
    os.write((int) (0xffL & (val >>> 8)));
    os.write((int) (0xffL & (val >>> 16)));
    os.write((int) (0xffL & (val >>> 24)));
  }

  /**
   * Builds a 10-byte payload: byte 0 holds the low 8 bits of flags, plus bit 4 when isA is
   * nonzero. Bytes 1 to 3 are zero, then width-1 and height-1 follow as 24-bit little-endian
   * values. Width 640 becomes 639, which is written as 0x7f, 0x02, 0x00. It always returns 18.
   */
  private int writeVp8xChunk(OutputStream os, int flags, int width, int height, int isA)
      throws IOException {
    byte[] data = new byte[10];
    data[0] = (byte) flags;
    if (isA != 0) {
      data[0] |= 1 << 4;
    }
    data[1] = data[2] = data[3] = 0;
    width--;
    height--;
    data[4] = (byte) (0xff & width);
    data[5] = (byte) (0xff & (width >>> 8));
    data[6] = (byte) (0xff & (width >>> 16));
    data[7] = (byte) (0xff & height);
    data[8] = (byte) (0xff & (height >>> 8));
    data[9] = (byte) (0xff & (height >>> 16));

    return writeChunk(os, vp8xTag, data);
  }

  /**
   * Extract metadata from source image to standard formats (i.e. as contained in JPEG)
   *
   * @param dst byte arrays in which to store extracted metadata (exif|xmp|iptc)
   * @param iccProfile if not null, extract icc profile
   */
  @Override
  public void extractMetadata(byte[][] dst, IccProfile iccProfile) {
    // dst needs at least three slots. Because the fields are nulled afterwards, a second call
    // without a new readMetadata yields nulls.
    dst[0] = exifData;
    dst[1] = xmpData;
    dst[2] = null; // never set
    if (iccProfile != null) iccProfile.setIccProfile(iccData);
    exifData = null;
    xmpData = null;
    iccData = null;
  }

  /**
   * Extract selected metadata from in WebP image to local storage
   *
   * @param is input stream containing encoded image data
   * @param options flags indicating which metadata to read
   */
  @Override
  public void readMetadata(InputStream is, final int options) {

    // Holds the requested kinds that are still outstanding; each bit is cleared when its chunk is
    // read or when the VP8X flags show it is absent.
    int todo = options & (FLAG_EXIF | FLAG_XMP | FLAG_ICC);

    // Bail out quick if no relevant metadata requested
    if (todo == 0) return;

    // Failures are logged rather than thrown, so any fields already filled stay set.
    Throwable caught = null;
    ChunkInputStream cis = new ChunkInputStream(is);
    cis.setBigEndian(false);

    try {
      byte[] readBuf = new byte[4];
      cis.readFully(readBuf, 0, 4);
      if (!bytesEqual(readBuf, riffTag)) {
        throw new IOException("Invalid WebP file");
      }

      // End offset of the RIFF data: the size field counts bytes after itself, and 8 adds the tag
      // and the size field. Loop bounds compare cis.position() against it.
      long fileSize = cis.readUint32() + 8;

      cis.readFully(readBuf, 0, 4);
      if (!bytesEqual(readBuf, webpTag)) {
        throw new IOException("Invalid WebP file");
      }

      int chunkNumber = 0;
      byte[] chunkTag = new byte[4];
      while (cis.position() < fileSize) {
        cis.readFully(chunkTag, 0, 4);
        long chunkSize = cis.readUint32();

        // A zero-size chunk is rejected, which ends parsing.
        if (chunkSize <= 0 || chunkSize > Integer.MAX_VALUE) {
          throw new IOException("Invalid chunk size: " + chunkSize);
        }

        chunkNumber++;

        // Chunk payloads are padded to an even size
        long chunkEnd = cis.position() + (chunkSize % 2 == 1 ? chunkSize + 1 : chunkSize);

        // Check that chunk size doesn't exceed file size
        if (chunkEnd > fileSize) {
          throw new IOException("Encountered WebP file with invalid chunk size");
        }

        // The first chunk must be VP8X; otherwise nothing is read, so plain VP8 or VP8L files
        // yield no metadata here.
        if (chunkNumber == 1) {
          if (!bytesEqual(chunkTag, vp8xTag)) {
            Log2.e(this, "parse: Not extended format");
            return;
          }

          int flags;
          // Reads only the first two payload bytes; the rest of the VP8X payload is skipped
          // through chunkEnd at the loop's end. Bits 3, 2 and 5 match those set by
          // writeWithMetadata.
          flags = cis.readUint16();
          if ((flags & (1 << 3)) == 0) {
            todo &= ~FLAG_EXIF;
          }
          if ((flags & (1 << 2)) == 0) {
            todo &= ~FLAG_XMP;
          }
          if ((flags & (1 << 5)) == 0) {
            todo &= ~FLAG_ICC;
          }
          if (todo == 0) {
            Log2.e(
                this,
                "parse: No metadata: flags="
                    + describeFlags(flags)
                    + ",options="
                    + Integer.toBinaryString(options));
            return;
          }

          // SKIP canvas X/Y sizes 24 bits, each
        } else if ((FLAG_EXIF & todo) != 0 && bytesEqual(chunkTag, exifTag)) {
          // For example, a 100-byte payload starting with exifHeader is reduced to 94 bytes.
          exifData = cis.readBytes((int) chunkSize);
          // Strip the Exif identifier header if present
          if (exifData.length >= exifHeader.length && startsWith(exifData, exifHeader)) {
            exifData = Arrays.copyOfRange(exifData, exifHeader.length, exifData.length);
          }
          todo &= ~FLAG_EXIF;
          // Stops as soon as every requested kind is found, leaving the rest of the stream unread.
          if (todo == 0) break;
        } else if ((FLAG_XMP & todo) != 0 && bytesEqual(chunkTag, xmpTag)) {
          xmpData = cis.readBytes((int) chunkSize);
          todo &= ~FLAG_XMP;
          if (todo == 0) break;
        } else if ((FLAG_ICC & todo) != 0 && bytesEqual(chunkTag, iccTag)) {
          iccData = cis.readBytes((int) chunkSize);
          todo &= ~FLAG_ICC;
          if (todo == 0) break;
        }
        // For a matched chunk this is only the pad byte; for VP8X it is the payload after the two
        // flag bytes; for other chunks it is the whole payload.
        long skipBytes = chunkEnd - cis.position();
        if (skipBytes > 0) {
          cis.skip(skipBytes);
        }
      }
    } catch (Exception e) {
      caught = e;
    } catch (OutOfMemoryError oom) {
      // A chunk size up to Integer.MAX_VALUE makes readBytes allocate that much, so memory
      // exhaustion is logged like other failures.
      caught = oom;
    }
    if (null != caught) {
      Log2.logThrowable(caught);
    }
  }

  /** Add or replace metadata in WebP image and copy to output */
  @Override
  public void writeWithMetadata(
      InputStream is, FileOutputStream fos, byte[] exif, byte[] xmp, IccProfile iccProfile)
      throws IOException {

    // A non-null profile whose bytes are null or empty still removes an existing ICC chunk and
    // clears the ICC flag, but writes no ICC chunk.
    boolean writeIcc = (iccProfile != null);
    byte[] icc = (iccProfile != null) ? iccProfile.getIccProfile() : null;

    ChunkInputStream cis = new ChunkInputStream(is);
    cis.setBigEndian(false);
    byte[] readBuf = new byte[4];
    cis.readFully(readBuf, 0, 4);
    if (!bytesEqual(readBuf, riffTag)) {
      throw new IOException("Invalid WebP file");
    }
    fos.write(readBuf);

    final long fileSizeForOePos = cis.readUint32() + 8;
    // Placeholder for the RIFF size. It is patched at absolute file offset 4, so the output must
    // start at the beginning of the file.
    writeLe32(fos, 0);

    cis.readFully(readBuf, 0, 4);
    if (!bytesEqual(readBuf, webpTag)) {
      throw new IOException("Invalid WebP file");
    }
    fos.write(readBuf);

    final byte[] chunkTag = new byte[4];
    // Read first chunk
    cis.readFully(chunkTag, 0, 4);
    long chunkSize = cis.readUint32();

    // Check that the file contains a valid chunk
    if (chunkSize <= 0 || chunkSize > Integer.MAX_VALUE) {
      throw new IOException("Invalid chunk size: " + chunkSize);
    }

    // Chunk payloads are padded to an even size
    long chunkEnd = cis.position() + (chunkSize % 2 == 1 ? chunkSize + 1 : chunkSize);

    // Bits 3, 2 and 5 mark EXIF, XMP and ICC, the same bits readMetadata tests.
    int flags = 0;
    if (exif != null && exif.length > 0) {
      flags |= (1 << 3);
    }
    if (xmp != null && xmp.length > 0) {
      flags |= (1 << 2);
    }
    if (icc != null && icc.length > 0) {
      flags |= 1 << 5;
    }
    // 0xffffffd3 clears bits 2, 3 and 5; 0xfffffff3 clears only bits 2 and 3, keeping an existing
    // ICC flag when no profile is given.
    int flagsAnd = (writeIcc) ? 0xffffffd3 : 0xfffffff3;
    // The RIFF size counts everything after the size field, starting with the 4 bytes already
    // written for webpTag.
    long totalWritten = 4;
    if (bytesEqual(chunkTag, vp8xTag)) {
      byte[] data = cis.readBytes((int) chunkSize);
      cis.skip(chunkEnd - cis.position());
      // For example, an existing byte of 0x30 with new EXIF and no profile gives (0x30 & 0xf3) |
      // 0x08 = 0x38.
      data[0] = (byte) ((data[0] & flagsAnd) | flags);
      totalWritten += writeChunk(fos, chunkTag, data);
      // A new ICC chunk goes directly after VP8X, ahead of every copied chunk.
      if (icc != null && icc.length > 0) {
        totalWritten += writeChunk(fos, iccTag, icc);
      }
      // Copy the remaining chunks
      while (cis.position() < fileSizeForOePos) {
        cis.readFully(chunkTag, 0, 4);
        long nextChunkSize = cis.readUint32();
        if (nextChunkSize <= 0 || nextChunkSize > Integer.MAX_VALUE) {
          throw new IOException("Invalid chunk size: " + nextChunkSize);
        }
        long nextChunkEnd =
            cis.position() + (nextChunkSize % 2 == 1 ? nextChunkSize + 1 : nextChunkSize);
        if (nextChunkEnd > fileSizeForOePos) {
          throw new IOException("Encountered WebP file with invalid chunk size");
        }
        // Existing EXIF and XMP chunks are dropped even without replacements, so passing null
        // removes them.
        if (bytesEqual(chunkTag, exifTag) || bytesEqual(chunkTag, xmpTag)) {
          // Drop existing EXIF and XMP chunks; new ones are appended at the end
          cis.skip(nextChunkEnd - cis.position());
        } else if (writeIcc && bytesEqual(chunkTag, iccTag)) {
          // Drop existing ICC chunk when a profile is supplied
          cis.skip(nextChunkEnd - cis.position());
        } else {
          // Only kept chunks get a header here. Their payload and pad byte are copied below; for
          // skipped chunks, remaining is already zero.
          fos.write(chunkTag);
          writeLe32(fos, nextChunkSize);
          totalWritten += 8;
        }
        long remaining = nextChunkEnd - cis.position();
        if (remaining > 0) {
          totalWritten += cis.transferTo(fos, remaining);
        }
      }
    } else if (bytesEqual(chunkTag, vp8Tag)) {
      // Image starts with VP8 payload
      byte[] data = cis.readBytes(3);

      // The first three bytes, read into data, are passed through unchanged.
      byte[] abr = cis.readBytes(3);
      // Check signature
      if (!bytesEqual(abr, vp8Signature)) {
        throw new IOException("Encountered error while checking VP8 signature");
      }
      byte[] dimBytes = cis.readBytes(4);
      // Uses the low 14 bits of each 16-bit field and masks the top two bits. For example, bytes
      // 0x80 and 0x02 give a width of 640.
      int width = ((0xff & dimBytes[0]) | (0x3f & dimBytes[1]) << 8);
      int height = ((0xff & dimBytes[2]) | (0x3f & dimBytes[3]) << 8);

      // The new VP8X carries only the new metadata bits. Its alpha bit stays clear for a VP8 first
      // chunk.
      totalWritten += writeVp8xChunk(fos, flags, width, height, 0);
      if (icc != null && icc.length > 0) {
        totalWritten += writeChunk(fos, iccTag, icc);
      }
      // The chunk keeps its original size; the 10 bytes already read are written back, then the
      // rest is streamed.
      fos.write(chunkTag);
      writeLe32(fos, chunkSize);
      fos.write(data);
      fos.write(abr);
      fos.write(dimBytes);
      // 8 header bytes plus the 10 bytes read.
      totalWritten += 8 + data.length + abr.length + dimBytes.length;

      long remaining = chunkEnd - cis.position();
      if (remaining > 0) {
        totalWritten += cis.transferTo(fos, remaining);
      }
    } else if (bytesEqual(chunkTag, vp8lTag)) {
      // Image starts with VP8L payload
      byte signature = cis.readByte();
      // A VP8L first chunk must start with signature byte 0x2f.
      if (signature != 0x2f) {
        throw new IOException("Encountered error while checking VP8L signature");
      }

      final byte[] dimBytes = cis.readBytes(4);
      int wb = 0xff & dimBytes[0];
      int hb = dimBytes[1];
      // The 14-bit width-1 and height-1 fields are packed into 28 bits. For example, bytes 0x7f,
      // 0xc2, 0x77, 0x00 give width (0x7f | 0x02 << 8) + 1 = 640 and height (0x77 << 2 | 3) + 1 =
      // 480.
      int width = (wb | (0x3f & hb) << 8) + 1;
      int hb2 = 0xff & dimBytes[2];
      int height = (((0x0f & dimBytes[3]) << 10) | (hb2 << 2) | (0xff & hb) >> 6) + 1;
      // The alpha bit is bit 4 of the fourth byte.
      byte hasAlpha = (byte) (0xff & dimBytes[3] >> 4 & 0x01);
      totalWritten += writeVp8xChunk(fos, flags, width, height, hasAlpha);
      if (icc != null && icc.length > 0) {
        totalWritten += writeChunk(fos, iccTag, icc);
      }
      fos.write(chunkTag);
      writeLe32(fos, chunkSize);
      fos.write(signature);
      fos.write(dimBytes);
      // 8 header bytes plus 1 signature byte.
      totalWritten += 9 + dimBytes.length;

      long remaining = chunkEnd - cis.position();
      if (remaining > 0) {
        totalWritten += cis.transferTo(fos, remaining);
      }
    } else {
      // Any other first chunk type is rejected after the header bytes have already been written to
      // fos.
      throw new IOException("Invalid first chunk");
    }

    // New EXIF and XMP chunks are appended after all copied chunks.
    if (exif != null && exif.length > 0) {
      totalWritten += writeChunk(fos, exifTag, exif);
    }
    if (xmp != null && xmp.length > 0) {
      totalWritten += writeChunk(fos, xmpTag, xmp);
    }
    // Little-endian totalWritten, the number of bytes after the size field.
    final byte[] seBuf = {
      (byte) (0xff & totalWritten),
      (byte) (0xff & (totalWritten >>> 8)),
      (byte) (0xff & (totalWritten >>> 16)),
      (byte) (0xff & (totalWritten >>> 24))
    };
    try {
      FileChannel oc = fos.getChannel();
      // A positional channel write patches the placeholder without moving the channel's position.
      // Failures are logged and rethrown as IOException.
      oc.write(ByteBuffer.wrap(seBuf), 4);
    } catch (Exception e) {
      Log2.logThrowable(e);
      throw new IOException("Failed to update file size field");
    }
  }
}
