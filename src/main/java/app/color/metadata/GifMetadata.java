/*
 * Scans a GIF stream block by block for the XMP and ICC application extensions, and keeps their
 * payloads in two fields that extract hands out later, so read must run before extract. read steps
 * past the header, the colour tables, the image data and any other extension by their size bytes.
 * It stops as soon as every requested block has been found. Any failure is logged and only ends
 * the scan.
 */
package app.color.metadata;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import log.Log2;

/**
 * Reads the XMP ("XMP DataXMP") and ICC ("ICCRGBG1012") application extensions of a GIF file.
 */
class GifMetadata {

	private static final byte[] XMP_APP = "XMP DataXMP".getBytes(StandardCharsets.ISO_8859_1);
	private static final byte[] ICC_APP = "ICCRGBG1012".getBytes(StandardCharsets.ISO_8859_1);

	private byte[] xmpData;
	private byte[] iccData;

	public GifMetadata() {
	}

	/**
	 * Walks the blocks up to the trailer, or until the blocks the flags (ImageHandler.FLAG_*) ask
	 * for are found. Errors are logged and leave what was read so far.
	 */
	public void read(InputStream stream, int flags) {
		int todo = flags & (ImageHandler.FLAG_XMP | ImageHandler.FLAG_ICC);
		if (todo == 0) {
			return;
		}
		try {
			ChunkInputStream cis = new ChunkInputStream(stream);
			cis.setBigEndian(false);
			byte[] header = cis.readBytes(6);
			if (header[0] != 'G' || header[1] != 'I' || header[2] != 'F') {
				throw new IOException("Invalid GIF file");
			}
			// Skips the logical screen width and height. The two bytes skipped after the packed
			// field are the background colour index and the pixel aspect ratio.
			cis.skip(4);
			int packed = cis.readByte() & 0xFF;
			cis.skip(2);
			if ((packed & 0x80) != 0) {
				// A colour table holds 2^(n+1) RGB triples, where n is the low three bits: n = 7
				// gives 3 * 256 = 768 bytes.
				cis.skip(3L * (1 << ((packed & 7) + 1)));
			}
			while (todo != 0) {
				int block = cis.readByte() & 0xFF;
				if (block == 0x3B) {
					break;
				} else if (block == 0x2C) {
					// Skips image left, top, width and height. The byte skipped after the local
					// table is the LZW minimum code size.
					cis.skip(8);
					int imagePacked = cis.readByte() & 0xFF;
					if ((imagePacked & 0x80) != 0) {
						cis.skip(3L * (1 << ((imagePacked & 7) + 1)));
					}
					cis.skip(1);
					skipSubBlocks(cis);
				} else if (block == 0x21) {
					int label = cis.readByte() & 0xFF;
					if (label == 0xFF) {
						// An application extension starts with a length byte, normally 11,
						// followed by the identifier and authentication code, which are compared
						// whole against the two constants.
						int size = cis.readByte() & 0xFF;
						byte[] id = cis.readBytes(size);
						if ((todo & ImageHandler.FLAG_XMP) != 0 && ImageHandler.bytesEqual(id, XMP_APP)) {
							xmpData = readXmp(cis);
							todo &= ~ImageHandler.FLAG_XMP;
						} else if ((todo & ImageHandler.FLAG_ICC) != 0 && ImageHandler.bytesEqual(id, ICC_APP)) {
							iccData = readSubBlocks(cis);
							todo &= ~ImageHandler.FLAG_ICC;
						} else {
							skipSubBlocks(cis);
						}
					} else {
						skipSubBlocks(cis);
					}
				} else {
					throw new IOException("Invalid GIF block");
				}
			}
		} catch (Exception | OutOfMemoryError e) {
			Log2.error(e);
		}
	}

	private static void skipSubBlocks(ChunkInputStream cis) throws IOException {
		int size;
		while ((size = cis.readByte() & 0xFF) != 0) {
			cis.skip(size);
		}
	}

	private static byte[] readSubBlocks(ChunkInputStream cis) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int size;
		while ((size = cis.readByte() & 0xFF) != 0) {
			bos.write(cis.readBytes(size), 0, size);
		}
		return bos.toByteArray();
	}

	/**
	 * The XMP packet is stored raw, its bytes read as sub-block sizes, and ends with a "magic
	 * trailer" that starts with byte 0x01, which XML text cannot hold.
	 */
	private static byte[] readXmp(ChunkInputStream cis) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int size;
		while ((size = cis.readByte() & 0xFF) != 0) {
			// The length byte is kept as packet data, because the XMP text runs straight across
			// the sub-block boundaries.
			bos.write(size);
			bos.write(cis.readBytes(size), 0, size);
		}
		byte[] raw = bos.toByteArray();
		int end = 0;
		// Without a 0x01 byte, the whole collected data is returned.
		while (end < raw.length && raw[end] != 0x01) {
			end++;
		}
		byte[] xmp = new byte[end];
		System.arraycopy(raw, 0, xmp, 0, end);
		return xmp;
	}

	/**
	 * Hands over {null, xmp, null} and the ICC profile.
	 */
	public void extract(byte[][] data, IccProfile icc) {
		// data needs at least three slots. Only XMP is filled; EXIF and IPTC stay null for GIF.
		data[0] = null;
		data[1] = xmpData;
		data[2] = null;
		if (icc != null && iccData != null) {
			icc.setIccProfile(iccData);
		}
	}
}
