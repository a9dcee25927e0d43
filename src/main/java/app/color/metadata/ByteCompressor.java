/*
 * Parses and rebuilds the marker segments of a JPEG. read calls readSegments to parse from SOI up
 * to SOS or EOI, keeping the blocks chosen by the flags. extract then hands those blocks to the
 * caller. write parses the input again and emits a new JPEG. Its order is SOI, JFIF, then the new
 * EXIF, XMP, extended XMP, ICC and IPTC blocks, then the other original segments in order. Last
 * come the ending marker and, after SOS, the rest of the stream copied byte for byte.
 */
package app.color.metadata;

import androidx.core.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.zip.DeflaterOutputStream;

import log.Log2;

/**
 * Reads and rewrites the metadata segments of a JPEG file: APP0 JFIF (density), APP1 EXIF, APP1
 * XMP and extended XMP, APP2 ICC profile and APP13 Photoshop IPTC. The image data after the
 * segments is copied unchanged.
 */
class ByteCompressor {

	private static final byte[] JFIF_ID = {'J', 'F', 'I', 'F', 0};
	private static final byte[] EXIF_ID = {'E', 'x', 'i', 'f', 0, 0};
	private static final byte[] XMP_ID = "http://ns.adobe.com/xap/1.0/\0".getBytes(StandardCharsets.ISO_8859_1);
	private static final byte[] XMP_EXT_ID = "http://ns.adobe.com/xmp/extension/\0".getBytes(StandardCharsets.ISO_8859_1);
	private static final byte[] ICC_ID = "ICC_PROFILE\0".getBytes(StandardCharsets.ISO_8859_1);
	private static final byte[] PHOTOSHOP_ID = "Photoshop 3.0\0".getBytes(StandardCharsets.ISO_8859_1);

	/**
	 * A segment's 2-byte length field counts itself, so a payload, identifier included, can be at
	 * most 65535 - 2 bytes.
	 */
	private static final int MAX_PAYLOAD = 65533;

	private byte[] exifData;
	private byte[] xmpData;
	private byte[] iptcData;
	/**
	 * iccChunks maps the chunk sequence number to its data. The TreeMap keeps chunks in sequence
	 * order whatever their order in the file. extendedXmp maps a 32-character GUID to the buffer
	 * being assembled.
	 */
	private final TreeMap iccChunks = new TreeMap();
	private final HashMap extendedXmp = new HashMap();
	private ImageEdit density;

	public ByteCompressor() {
	}

	/**
	 * zlib (deflate) compression of data.
	 */
	public static byte[] compress(byte[] data) {
		// Returns null if writing through the deflater throws.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			DeflaterOutputStream dos = new DeflaterOutputStream(bos);
			dos.write(data);
			dos.close();
		} catch (IOException e) {
			Log2.error(e);
			return null;
		}
		return bos.toByteArray();
	}

	private static class Segment {
		final int marker;
		final byte[] payload;

		Segment(int marker, byte[] payload) {
			this.marker = marker;
			this.payload = payload;
		}
	}

	private static void readFully(InputStream in, byte[] b) throws IOException {
		int done = 0;
		while (done < b.length) {
			int n = in.read(b, done, b.length - done);
			if (n < 0) {
				throw new EOFException();
			}
			done += n;
		}
	}

	private static int readByte(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}

	/**
	 * Reads the segments up to the start of scan. The last list entry carries the marker that ended
	 * them (SOS or EOI) with a null payload.
	 */
	private static ArrayList readSegments(InputStream in) throws IOException {
		if (readByte(in) != 0xFF || readByte(in) != 0xD8) {
			throw new IOException("Invalid JPEG file");
		}
		ArrayList segments = new ArrayList();
		while (true) {
			int b = readByte(in);
			if (b != 0xFF) {
				throw new IOException("Invalid JPEG marker");
			}
			int marker;
			// Any number of 0xFF fill bytes may precede a marker code; they are consumed here.
			do {
				marker = readByte(in);
			} while (marker == 0xFF);
			// SOS and EOI end the walk with a null payload. The scan data after SOS stays unread
			// in the stream for write to copy.
			if (marker == 0xDA || marker == 0xD9) {
				segments.add(new Segment(marker, null));
				return segments;
			}
			// TEM and RST0–RST7 are standalone markers with no length field, so an empty payload
			// stands in for them.
			if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
				segments.add(new Segment(marker, new byte[0]));
				continue;
			}
			int length = (readByte(in) << 8) | readByte(in);
			if (length < 2) {
				throw new IOException("Invalid JPEG segment length");
			}
			// The length includes its own 2 bytes: a length of 16 leaves a 14-byte payload.
			byte[] payload = new byte[length - 2];
			readFully(in, payload);
			segments.add(new Segment(marker, payload));
		}
	}

	/**
	 * Collects the blocks the flags (ImageHandler.FLAG_*) ask for. Errors are logged and leave what
	 * was read so far.
	 */
	public void read(InputStream in, int flags) {
		try {
			ArrayList segments = readSegments(in);
			for (Object o : segments) {
				Segment s = (Segment)o;
				// Only the final entry has a null payload, so the loop ends there.
				if (s.payload == null) {
					break;
				}
				byte[] p = s.payload;
				if (s.marker == 0xE0 && (flags & ImageHandler.FLAG_DENSITY) != 0 && ImageHandler.startsWith(p, JFIF_ID)
						&& p.length >= 12 && density == null) {
					// After "JFIF\0" and the 2-byte version, byte 7 is the unit and bytes 8–9 the
					// horizontal density. Units 1 and 2 set the size. Unit 0 still creates
					// density, so later JFIF segments are ignored.
					int units = p[7] & 0xFF;
					int x = ((p[8] & 0xFF) << 8) | (p[9] & 0xFF);
					density = new ImageEdit();
					if (units == 1) {
						density.setSize(x, 1);
					} else if (units == 2) {
						density.setSize(x, 2);
					}
				} else if (s.marker == 0xE1 && (flags & ImageHandler.FLAG_EXIF) != 0 && exifData == null
						&& ImageHandler.startsWith(p, EXIF_ID)) {
					// For EXIF, XMP and IPTC only the first matching segment is kept, guarded by
					// the null checks. EXIF and XMP are stored without their identifier, while
					// IPTC keeps the Photoshop header.
					exifData = Arrays.copyOfRange(p, EXIF_ID.length, p.length);
				} else if (s.marker == 0xE1 && (flags & ImageHandler.FLAG_XMP) != 0 && xmpData == null
						&& ImageHandler.startsWith(p, XMP_ID)) {
					xmpData = Arrays.copyOfRange(p, XMP_ID.length, p.length);
				} else if (s.marker == 0xE1 && (flags & ImageHandler.FLAG_XMP) != 0
						&& ImageHandler.startsWith(p, XMP_EXT_ID) && p.length >= XMP_EXT_ID.length + 40) {
					readExtendedXmp(p);
				} else if (s.marker == 0xE2 && (flags & ImageHandler.FLAG_ICC) != 0 && ImageHandler.startsWith(p, ICC_ID)
						&& p.length >= ICC_ID.length + 2) {
					// After the identifier come a 1-based sequence number and the total count.
					// Only the sequence number is used, and a repeated number replaces the earlier
					// chunk.
					int seq = p[ICC_ID.length] & 0xFF;
					iccChunks.put(seq, Arrays.copyOfRange(p, ICC_ID.length + 2, p.length));
				} else if (s.marker == 0xED && (flags & ImageHandler.FLAG_IPTC) != 0 && iptcData == null
						&& ImageHandler.startsWith(p, PHOTOSHOP_ID)) {
					iptcData = p;
				}
			}
		} catch (Exception | OutOfMemoryError e) {
			Log2.error(e);
		}
	}

	private void readExtendedXmp(byte[] p) {
		int o = XMP_EXT_ID.length;
		// The 40-byte chunk header holds a 32-character GUID, the full length and this chunk's
		// offset, both 4-byte big-endian. A chunk that would run past the full length is ignored.
		String guid = new String(p, o, 32, StandardCharsets.ISO_8859_1);
		int full = readInt(p, o + 32);
		int offset = readInt(p, o + 36);
		int start = o + 40;
		if (full <= 0 || offset < 0 || offset + (p.length - start) > full) {
			return;
		}
		byte[] whole = (byte[])extendedXmp.get(guid);
		if (whole == null) {
			// The buffer is sized by the first chunk seen for a GUID. Chunks that then claim a
			// different full length are not copied in.
			whole = new byte[full];
			extendedXmp.put(guid, whole);
		}
		if (whole.length == full) {
			System.arraycopy(p, start, whole, offset, p.length - start);
		}
	}

	private static int readInt(byte[] p, int o) {
		return ((p[o] & 0xFF) << 24) | ((p[o + 1] & 0xFF) << 16) | ((p[o + 2] & 0xFF) << 8) | (p[o + 3] & 0xFF);
	}

	/**
	 * Hands over {exif (TIFF data), xmp, iptc (Photoshop APP13 data)}, the extended XMP by GUID when
	 * extended is not null, the ICC profile and the JFIF density.
	 */
	public void extract(byte[][] data, HashMap extended, IccProfile icc, ImageEdit densityOut) {
		data[0] = exifData;
		data[1] = xmpData;
		data[2] = iptcData;
		if (extended != null) {
			extended.putAll(extendedXmp);
		}
		// The chunks are joined in sequence order into one profile. With no chunks, icc is left
		// untouched.
		if (icc != null && !iccChunks.isEmpty()) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			for (Object chunk : iccChunks.values()) {
				byte[] b = (byte[])chunk;
				bos.write(b, 0, b.length);
			}
			icc.setIccProfile(bos.toByteArray());
		}
		if (densityOut != null) {
			densityOut.applyDensity(density);
		}
	}

	private static void writeSegment(OutputStream out, int marker, byte[] id, byte[] data, int off, int len)
			throws IOException {
		// The length written is size + 2. A 6-byte EXIF identifier plus 100 bytes of data gives
		// size 106, written as 0x00 0x6C (108).
		int size = ((id != null) ? id.length : 0) + len;
		if (size > MAX_PAYLOAD) {
			throw new IOException("Metadata segment too large: " + size);
		}
		out.write(0xFF);
		out.write(marker);
		out.write(((size + 2) >> 8) & 0xFF);
		out.write((size + 2) & 0xFF);
		if (id != null) {
			out.write(id);
		}
		out.write(data, off, len);
	}

	private static byte[] jfif(ImageEdit density) {
		// A minimal JFIF payload: version 1.1, unit 0, density 1×1 and no thumbnail. setDensity
		// then overwrites the unit and both densities.
		byte[] p = {'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0};
		setDensity(p, density);
		return p;
	}

	private static void setDensity(byte[] p, ImageEdit density) {
		// Both density fields are 16 bits, so the value is clamped to 65535 and written to X and Y
		// alike.
		int value = Math.min(density.getJfifValue(), 65535);
		p[7] = (byte)density.getJfifUnits();
		p[8] = (byte)(value >> 8);
		p[9] = (byte)value;
		p[10] = (byte)(value >> 8);
		p[11] = (byte)value;
	}

	/**
	 * Copies the JPEG from in to out with new metadata. exif, xmp and iptc replace the file's
	 * blocks, and null drops them. ext null keeps the file's extended XMP; otherwise it is dropped
	 * and ext's (GUID, data) written when set. icc null keeps the file's profile; otherwise its
	 * profile replaces it. A set density goes into the JFIF segment.
	 */
	public void write(InputStream in, OutputStream out, byte[] exif, byte[] xmp, Pair ext, byte[] iptc,
			IccProfile icc, ImageEdit density) throws IOException {
		ArrayList segments = readSegments(in);
		// Parsing the input first consumes it up to the SOS marker. The copy at the end therefore
		// continues from exactly there.
		boolean densitySet = (density != null) && density.isSet();

		out.write(0xFF);
		out.write(0xD8);

		// JFIF first, as its specification asks
		boolean jfifDone = false;
		for (Object o : segments) {
			Segment s = (Segment)o;
			if (s.payload != null && s.marker == 0xE0 && ImageHandler.startsWith(s.payload, JFIF_ID)
					&& s.payload.length >= 14) {
				byte[] p = s.payload.clone();
				if (densitySet) {
					setDensity(p, density);
				}
				writeSegment(out, 0xE0, null, p, 0, p.length);
				jfifDone = true;
				break;
			}
		}
		if (!jfifDone && densitySet) {
			byte[] p = jfif(density);
			writeSegment(out, 0xE0, null, p, 0, p.length);
		}

		if (exif != null && exif.length > 0) {
			writeSegment(out, 0xE1, EXIF_ID, exif, 0, exif.length);
		}
		if (xmp != null && xmp.length > 0) {
			writeSegment(out, 0xE1, XMP_ID, xmp, 0, xmp.length);
		}
		if (ext != null && ext.first != null && ext.second != null) {
			writeExtendedXmp(out, (String)ext.first, (byte[])ext.second);
		}
		byte[] profile = (icc != null) ? icc.getIccProfile() : null;
		if (profile != null && profile.length > 0) {
			// Each ICC segment holds 65533 - 12 - 2 = 65519 profile bytes. A 140000-byte profile
			// needs 3 segments, numbered 1 to 3, each carrying the count 3. The count must fit in
			// one byte, hence the limit of 255.
			int chunk = MAX_PAYLOAD - ICC_ID.length - 2;
			int count = (profile.length + chunk - 1) / chunk;
			if (count > 255) {
				throw new IOException("ICC profile too large");
			}
			for (int i = 0; i < count; i++) {
				int off = i * chunk;
				int len = Math.min(chunk, profile.length - off);
				byte[] id = Arrays.copyOf(ICC_ID, ICC_ID.length + 2);
				id[ICC_ID.length] = (byte)(i + 1);
				id[ICC_ID.length + 1] = (byte)count;
				writeSegment(out, 0xE2, id, profile, off, len);
			}
		}
		if (iptc != null && iptc.length > 0) {
			writeSegment(out, 0xED, null, iptc, 0, iptc.length);
		}

		// The other segments in their order, without the replaced ones
		int last = 0xD9;
		for (Object o : segments) {
			Segment s = (Segment)o;
			if (s.payload == null) {
				last = s.marker;
				break;
			}
			byte[] p = s.payload;
			// EXIF, XMP and Photoshop segments from the input are always dropped, since their
			// blocks were written above or are meant to be removed. Extended XMP and ICC are
			// dropped only when a replacement was passed.
			if (s.marker == 0xE0 && ImageHandler.startsWith(p, JFIF_ID)) {
				continue;
			}
			if (s.marker == 0xE1 && (ImageHandler.startsWith(p, EXIF_ID) || ImageHandler.startsWith(p, XMP_ID))) {
				continue;
			}
			if (s.marker == 0xE1 && ext != null && ImageHandler.startsWith(p, XMP_EXT_ID)) {
				continue;
			}
			if (s.marker == 0xE2 && icc != null && ImageHandler.startsWith(p, ICC_ID)) {
				continue;
			}
			if (s.marker == 0xED && ImageHandler.startsWith(p, PHOTOSHOP_ID)) {
				continue;
			}
			if (s.marker == 0x01 || (s.marker >= 0xD0 && s.marker <= 0xD7)) {
				out.write(0xFF);
				out.write(s.marker);
				continue;
			}
			writeSegment(out, s.marker, null, p, 0, p.length);
		}

		out.write(0xFF);
		out.write(last);
		// With EOI nothing follows. After SOS, the remaining input is copied until read returns
		// -1.
		if (last == 0xDA) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		}
	}

	private static void writeExtendedXmp(OutputStream out, String guid, byte[] data) throws IOException {
		byte[] guidBytes = guid.getBytes(StandardCharsets.ISO_8859_1);
		if (guidBytes.length != 32) {
			throw new IOException("Invalid extended XMP GUID");
		}
		// Each chunk carries at most 65533 - 35 - 40 = 65458 data bytes, since the identifier is
		// 35 bytes and the header 40. Every chunk repeats the full length and gives its own
		// offset. Empty data writes no segment.
		int chunk = MAX_PAYLOAD - XMP_EXT_ID.length - 40;
		for (int off = 0; off < data.length; off += chunk) {
			int len = Math.min(chunk, data.length - off);
			byte[] id = new byte[XMP_EXT_ID.length + 40];
			System.arraycopy(XMP_EXT_ID, 0, id, 0, XMP_EXT_ID.length);
			System.arraycopy(guidBytes, 0, id, XMP_EXT_ID.length, 32);
			writeInt(id, XMP_EXT_ID.length + 32, data.length);
			writeInt(id, XMP_EXT_ID.length + 36, off);
			writeSegment(out, 0xE1, id, data, off, len);
		}
	}

	private static void writeInt(byte[] p, int o, int v) {
		p[o] = (byte)(v >> 24);
		p[o + 1] = (byte)(v >> 16);
		p[o + 2] = (byte)(v >> 8);
		p[o + 3] = (byte)v;
	}
}
