/*
 * Parses an ISO base media file in two passes. readHeader walks the top-level boxes until it
 * reaches meta. From meta it records the item table (infe, iloc), the property list (ipco), the
 * property associations (ipma), inline data (idat) and the primary item id. Then extractFromUri or
 * extractFromPath opens the file again from the start and reads the EXIF and XMP item bytes
 * forward from their recorded offsets. Orientation and colour come only from the parsed
 * properties. readHeader must run first: until it has reached meta, `parsed` is false and every
 * extract returns -1.
 */
package app.color.metadata;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import app.file.StreamUtil;
import lib.image.bitmap.LBitmapCodec;
import log.Log2;
import stream.StreamOpener;

/**
 * Reads the metadata of an ISO base media file (HEIF, HEIC, AVIF). readHeader parses the ftyp
 * and meta boxes from the stream; the EXIF and XMP items they locate may lie anywhere in the file,
 * so extractFromUri and extractFromPath open it again to read them. The returned orientation comes
 * from the primary image's irot and imir properties, which HEIF applies instead of the EXIF one.
 */
class BmffMetadata {

	/**
	 * Caps how much of a meta box is held in memory. It also gives the read length for a meta box
	 * whose size field is 0.
	 */
	private static final int MAX_META_SIZE = 16 * 1024 * 1024;

	/**
	 * One item of the meta box. infe supplies type and contentType. iloc supplies construction
	 * method, base offset and extents, each extent a long[] {offset, length}.
	 */
	private static class Item {
		int id;
		String type = "";
		String contentType = "";
		int constructionMethod;
		long baseOffset;
		final ArrayList extents = new ArrayList();
	}

	private LBitmapCodec.ImageFormat format = LBitmapCodec.ImageFormat.BMFF;
	private int flags;
	private boolean parsed;
	/**
	 * Stays -1 when no pitm box is found. primaryProperties then finds no association and falls
	 * back to all properties.
	 */
	private int primaryId = -1;
	/**
	 * items is keyed by item id. properties holds ipco entries as Object[] {type, body} in file
	 * order. associations maps an item id to a list of 1-based indexes into properties.
	 */
	private final HashMap items = new HashMap();
	private final ArrayList properties = new ArrayList();
	private final HashMap associations = new HashMap();
	private byte[] idat;

	public BmffMetadata() {
	}

	public LBitmapCodec.ImageFormat getFormat() {
		return format;
	}

	/**
	 * Reads the boxes up to and including meta. The flags (ImageHandler.FLAG_*) select the blocks
	 * the extract methods fetch. Errors are logged.
	 */
	public void readHeader(InputStream stream, int flags) {
		this.flags = flags;
		try {
			ChunkInputStream cis = new ChunkInputStream(stream);
			while (true) {
				// Each box header is a 32-bit size followed by a 4-character type. Size 1 means a
				// 64-bit size follows and makes the header 16 bytes. Size 0 means the box runs to
				// the end of the file.
				long size = cis.readUint32();
				String type = new String(cis.readBytes(4), StandardCharsets.ISO_8859_1);
				long header = 8;
				if (size == 1) {
					// Both halves are read as unsigned longs before combining, so the high word is
					// not sign-extended.
					size = (cis.readUint32() << 32) | cis.readUint32();
					header = 16;
				}
				boolean toEnd = (size == 0);
				if (toEnd) {
					// the box runs to the end of the file
					if (!"meta".equals(type)) {
						return;
					}
					// This makes body exactly MAX_META_SIZE. readUpTo then stops early at the real
					// end of the stream.
					size = header + MAX_META_SIZE;
				}
				if (size < header) {
					throw new IOException("Invalid box size");
				}
				long body = size - header;
				if ("ftyp".equals(type)) {
					// Brands are only looked for in the first 4096 bytes of ftyp; the rest of the
					// box is skipped.
					readFtyp(cis.readBytes((int)Math.min(body, 4096)));
					if (body > 4096) {
						cis.skip(body - 4096);
					}
				} else if ("meta".equals(type)) {
					if (body > MAX_META_SIZE) {
						throw new IOException("meta box too large");
					}
					byte[] meta = toEnd ? readUpTo(cis, (int)body) : cis.readBytes((int)body);
					// Parsing starts at 4 to skip the version and flags of meta, which is a full
					// box.
					readMeta(meta, 4, meta.length);
					parsed = true;
					return;
				} else {
					cis.skip(body);
				}
			}
		} catch (Exception | OutOfMemoryError e) {
			Log2.error(e);
		}
	}

	/**
	 * Reads at most len bytes. Reaching the end of the stream first is not an error here; the
	 * bytes read so far are returned.
	 */
	private static byte[] readUpTo(ChunkInputStream cis, int len) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] one = new byte[1];
		try {
			for (int i = 0; i < len; i++) {
				cis.readFully(one, 0, 1);
				bos.write(one[0]);
			}
		} catch (java.io.EOFException e) {
			// a box that runs to the end of the file
		}
		return bos.toByteArray();
	}

	private void readFtyp(byte[] b) {
		// Offset 0 holds the major brand, 4 the minor version, and 8 onward the compatible brands.
		// An HEIC or AVIF brand settles the format at once. mif1 or msf1 only sets HEIF and keeps
		// scanning. So major "mif1" followed by compatible "heic" yields HEIC.
		for (int o = 0; o + 4 <= b.length; o += 4) {
			if (o == 4) {
				continue; // minor version
			}
			String brand = new String(b, o, 4, StandardCharsets.ISO_8859_1);
			if (brand.equals("heic") || brand.equals("heix") || brand.equals("heim") || brand.equals("heis")
					|| brand.equals("hevc") || brand.equals("hevx")) {
				format = LBitmapCodec.ImageFormat.HEIC;
				return;
			} else if (brand.equals("avif") || brand.equals("avis")) {
				format = LBitmapCodec.ImageFormat.AVIF;
				return;
			} else if (brand.equals("mif1") || brand.equals("msf1")) {
				format = LBitmapCodec.ImageFormat.HEIF;
			}
		}
	}

	/**
	 * Reads n bytes big-endian as an unsigned value. n of 0 returns 0, which iloc relies on when a
	 * field size is 0.
	 */
	private static long read(byte[] b, int o, int n) {
		long v = 0;
		for (int i = 0; i < n; i++) {
			v = (v << 8) | (b[o + i] & 0xFF);
		}
		return v;
	}

	/**
	 * Walks the child boxes of a container from start to end.
	 */
	private void readMeta(byte[] b, int start, int end) {
		int o = start;
		while (o + 8 <= end) {
			long size = read(b, o, 4);
			String type = new String(b, o + 4, 4, StandardCharsets.ISO_8859_1);
			int header = 8;
			// A 64-bit size is only read when 16 bytes remain; otherwise size stays 1 and the
			// check below rejects the box.
			if (size == 1 && o + 16 <= end) {
				size = read(b, o + 8, 8);
				header = 16;
			} else if (size == 0) {
				size = end - o;
			}
			// A malformed or truncated child box stops this container's walk. What was parsed so
			// far is kept.
			if (size < header || o + size > end) {
				return;
			}
			int bodyStart = o + header;
			int bodyEnd = (int)(o + size);
			if ("pitm".equals(type)) {
				// pitm is a full box. After the 4 bytes of version and flags, the item id is 2
				// bytes in version 0 and 4 bytes otherwise.
				primaryId = (int)((b[bodyStart] == 0) ? read(b, bodyStart + 4, 2) : read(b, bodyStart + 4, 4));
			} else if ("iinf".equals(type)) {
				int version = b[bodyStart];
				// After version and flags, the entry count is 2 bytes in version 0 and 4 bytes
				// otherwise. That is skipped, and the remaining bytes are walked as infe children.
				readMeta(b, bodyStart + ((version == 0) ? 6 : 8), bodyEnd);
			} else if ("infe".equals(type)) {
				readInfe(b, bodyStart, bodyEnd);
			} else if ("iloc".equals(type)) {
				readIloc(b, bodyStart, bodyEnd);
			} else if ("iprp".equals(type)) {
				readMeta(b, bodyStart, bodyEnd);
			} else if ("ipco".equals(type)) {
				readProperties(b, bodyStart, bodyEnd);
			} else if ("ipma".equals(type)) {
				readIpma(b, bodyStart, bodyEnd);
			} else if ("idat".equals(type)) {
				idat = java.util.Arrays.copyOfRange(b, bodyStart, bodyEnd);
			}
			o = bodyEnd;
		}
	}

	/**
	 * Creates the Item on first use, so infe and iloc may appear in either order and still fill
	 * the same entry.
	 */
	private Item item(int id) {
		Item item = (Item)items.get(id);
		if (item == null) {
			item = new Item();
			item.id = id;
			items.put(id, item);
		}
		return item;
	}

	private void readInfe(byte[] b, int o, int end) {
		int version = b[o];
		// Only infe versions 2 and above carry an item type; older entries are ignored.
		if (version < 2) {
			return;
		}
		o += 4;
		int id = (int)((version == 2) ? read(b, o, 2) : read(b, o, 4));
		o += (version == 2) ? 2 : 4;
		o += 2; // protection index
		Item item = item(id);
		// The layout parsed here is: version/flags (4), item id (2 or 4), protection index (2),
		// type (4), then a zero-terminated name. A mime item then adds a zero-terminated content
		// type.
		item.type = new String(b, o, 4, StandardCharsets.ISO_8859_1);
		o += 4;
		while (o < end && b[o] != 0) {
			o++; // item name
		}
		o++;
		if ("mime".equals(item.type)) {
			int s = o;
			while (o < end && b[o] != 0) {
				o++;
			}
			item.contentType = new String(b, s, Math.max(0, o - s), StandardCharsets.UTF_8);
		}
	}

	private void readIloc(byte[] b, int o, int end) {
		int version = b[o];
		o += 4;
		// The high and low nibbles of the first byte are the byte widths of extent offsets and
		// lengths. The next byte gives the base offset width and, in versions 1 and 2, the extent
		// index width.
		int offsetSize = (b[o] >> 4) & 0xF;
		int lengthSize = b[o] & 0xF;
		int baseOffsetSize = (b[o + 1] >> 4) & 0xF;
		int indexSize = (version == 1 || version == 2) ? (b[o + 1] & 0xF) : 0;
		o += 2;
		int count = (int)((version < 2) ? read(b, o, 2) : read(b, o, 4));
		o += (version < 2) ? 2 : 4;
		for (int i = 0; i < count && o < end; i++) {
			int id = (int)((version < 2) ? read(b, o, 2) : read(b, o, 4));
			o += (version < 2) ? 2 : 4;
			Item item = item(id);
			if (version == 1 || version == 2) {
				// The construction method is the low 4 bits of a 2-byte field present only in
				// versions 1 and 2. It is 0 (file offset) or 1 (idat offset), and items from
				// version 0 keep 0.
				item.constructionMethod = b[o + 1] & 0xF;
				o += 2;
			}
			o += 2; // data reference index
			item.baseOffset = read(b, o, baseOffsetSize);
			o += baseOffsetSize;
			int extents = (int)read(b, o, 2);
			o += 2;
			for (int e = 0; e < extents; e++) {
				o += indexSize;
				long offset = read(b, o, offsetSize);
				o += offsetSize;
				long length = read(b, o, lengthSize);
				o += lengthSize;
				// Extents are appended to any already recorded for the same id.
				item.extents.add(new long[] {offset, length});
			}
		}
	}

	private void readProperties(byte[] b, int o, int end) {
		while (o + 8 <= end) {
			int size = (int)read(b, o, 4);
			if (size < 8 || o + size > end) {
				return;
			}
			String type = new String(b, o + 4, 4, StandardCharsets.ISO_8859_1);
			// Each property keeps only its body, without the 8-byte size and type header.
			properties.add(new Object[] {type, java.util.Arrays.copyOfRange(b, o + 8, o + size)});
			o += size;
		}
	}

	private void readIpma(byte[] b, int o, int end) {
		int version = b[o];
		// Flag bit 0 selects 2-byte property indexes with 15 usable bits. Otherwise indexes are 1
		// byte with 7 bits. The top bit, the essential flag, is masked off.
		boolean wide = (b[o + 3] & 1) != 0;
		o += 4;
		long count = read(b, o, 4);
		o += 4;
		for (long i = 0; i < count && o < end; i++) {
			int id = (int)((version < 1) ? read(b, o, 2) : read(b, o, 4));
			o += (version < 1) ? 2 : 4;
			int n = b[o] & 0xFF;
			o++;
			ArrayList list = new ArrayList();
			for (int j = 0; j < n; j++) {
				int index = wide ? (int)(read(b, o, 2) & 0x7FFF) : (b[o] & 0x7F);
				o += wide ? 2 : 1;
				list.add(index);
			}
			// A second ipma entry for the same item id replaces the first list.
			associations.put(id, list);
		}
	}

	/**
	 * The properties of the primary item in their order, or all of them when none are associated.
	 */
	private ArrayList primaryProperties() {
		ArrayList list = new ArrayList();
		ArrayList indexes = (ArrayList)associations.get(primaryId);
		if (indexes == null) {
			return properties;
		}
		for (Object index : indexes) {
			int i = (Integer)index;
			// Index 0 and indexes past the end of ipco are dropped. Index 1 refers to the first
			// property.
			if (i >= 1 && i <= properties.size()) {
				list.add(properties.get(i - 1));
			}
		}
		return list;
	}

	// EXIF orientations 1 to 8 as 2x2 matrices {a, b, c, d} acting on (x, y), y pointing down
	private static final int[][] ORIENTATIONS = {
		{1, 0, 0, 1}, {-1, 0, 0, 1}, {-1, 0, 0, -1}, {1, 0, 0, -1},
		{0, 1, 1, 0}, {0, -1, 1, 0}, {0, -1, -1, 0}, {0, 1, -1, 0},
	};

	private static int[] multiply(int[] m, int[] n) {
		return new int[] {m[0] * n[0] + m[1] * n[2], m[0] * n[1] + m[1] * n[3], m[2] * n[0] + m[3] * n[2],
			m[2] * n[1] + m[3] * n[3]};
	}

	private int orientation() {
		int[] m = ORIENTATIONS[0];
		// Each irot or imir is multiplied on the left, in association order, so later properties
		// apply after earlier ones. irot 1 gives O[7]·I = {0,1,-1,0}, which is orientation 8.
		// Following it with imir axis 0 gives O[1]·O[7] = {0,-1,-1,0}, which is orientation 7.
		for (Object o : primaryProperties()) {
			Object[] p = (Object[])o;
			byte[] body = (byte[])p[1];
			if ("irot".equals(p[0]) && body.length >= 1) {
				// anticlockwise quarter turns
				for (int i = 0; i < (body[0] & 3); i++) {
					m = multiply(ORIENTATIONS[7], m);
				}
			} else if ("imir".equals(p[0]) && body.length >= 1) {
				// Axis 0 applies orientation 2 (x negated) and axis 1 applies orientation 4 (y
				// negated).
				m = multiply((body[0] & 1) == 0 ? ORIENTATIONS[1] : ORIENTATIONS[3], m);
			}
		}
		for (int i = 0; i < ORIENTATIONS.length; i++) {
			if (java.util.Arrays.equals(ORIENTATIONS[i], m)) {
				return i + 1;
			}
		}
		// Only reached if the product matches no entry; it then falls back to orientation 1.
		return 1;
	}

	private void readColor(IccProfile icc) {
		if (icc == null) {
			return;
		}
		for (Object o : primaryProperties()) {
			Object[] p = (Object[])o;
			byte[] body = (byte[])p[1];
			// Only the first colr holding a usable profile is used. prof and rICC bodies go in as
			// an ICC profile, and nclx as its colour parameters, both without the 4-byte kind.
			if ("colr".equals(p[0]) && body.length >= 4) {
				String kind = new String(body, 0, 4, StandardCharsets.ISO_8859_1);
				if (kind.equals("prof") || kind.equals("rICC")) {
					icc.setIccProfile(java.util.Arrays.copyOfRange(body, 4, body.length));
					return;
				} else if (kind.equals("nclx")) {
					icc.setNclx(java.util.Arrays.copyOfRange(body, 4, body.length));
					return;
				}
			}
		}
	}

	public int extractFromUri(Context context, Uri uri, byte[][] data, IccProfile icc) {
		InputStream in = null;
		try {
			// The file is only reopened after a successful readHeader. With in still null, extract
			// clears data and returns -1.
			if (parsed) {
				in = StreamOpener.openInputStream(context, uri);
			}
			return extract(in, data, icc);
		} catch (Exception | OutOfMemoryError e) {
			Log2.error(e);
			return -1;
		} finally {
			if (in != null) {
				StreamUtil.closeQuietly(in);
			}
		}
	}

	public int extractFromPath(String path, byte[][] data, IccProfile icc) {
		InputStream in = null;
		try {
			if (parsed) {
				in = StreamOpener.openFile(path);
			}
			return extract(in, data, icc);
		} catch (Exception | OutOfMemoryError e) {
			Log2.error(e);
			return -1;
		} finally {
			if (in != null) {
				StreamUtil.closeQuietly(in);
			}
		}
	}

	/**
	 * Fills {exif (TIFF data), xmp, null} and the colour profile, and returns the EXIF orientation
	 * of the primary image, or -1 when the header was not read.
	 */
	private int extract(InputStream in, byte[][] data, IccProfile icc) throws IOException {
		// All three slots are cleared first, so a caller never sees stale blocks. Slot 2 always
		// stays null for this format.
		data[0] = null;
		data[1] = null;
		data[2] = null;
		if (!parsed || in == null) {
			return -1;
		}
		if ((flags & ImageHandler.FLAG_ICC) != 0) {
			readColor(icc);
		}
		Item exif = null;
		Item xmp = null;
		// Takes the first Exif item and the first RDF/XML mime item in the map's iteration order,
		// each only when its flag is set.
		for (Object o : items.values()) {
			Item item = (Item)o;
			if (exif == null && "Exif".equals(item.type) && (flags & ImageHandler.FLAG_EXIF) != 0) {
				exif = item;
			} else if (xmp == null && "mime".equals(item.type) && item.contentType.startsWith("application/rdf+xml")
					&& (flags & ImageHandler.FLAG_XMP) != 0) {
				xmp = item;
			}
		}
		// The stream is read forward only, so the item read first is the one at the lower offset
		ChunkInputStream cis = new ChunkInputStream(in);
		byte[] exifBytes = null;
		byte[] xmpBytes = null;
		// XMP is read first only when both items exist and XMP lies earlier. Otherwise EXIF is
		// read first, and an XMP lying behind it comes back null from readItem.
		if (exif != null && xmp != null && firstOffset(xmp) < firstOffset(exif)) {
			xmpBytes = readItem(cis, xmp);
			exifBytes = readItem(cis, exif);
		} else {
			exifBytes = (exif != null) ? readItem(cis, exif) : null;
			xmpBytes = (xmp != null) ? readItem(cis, xmp) : null;
		}
		if (exifBytes != null && exifBytes.length > 4) {
			// An Exif item starts with a 4-byte offset to the TIFF header, measured from the end
			// of that field. A value of 6 skips an "Exif\0\0" prefix, so the TIFF data starts at
			// 10.
			int start = 4 + (int)read(exifBytes, 0, 4);
			if (start < exifBytes.length) {
				data[0] = java.util.Arrays.copyOfRange(exifBytes, start, exifBytes.length);
			}
		}
		data[1] = xmpBytes;
		return orientation();
	}

	/**
	 * An item with no extents sorts as offset 0.
	 */
	private static long firstOffset(Item item) {
		if (item.extents.isEmpty()) {
			return 0;
		}
		return item.baseOffset + ((long[])item.extents.get(0))[0];
	}

	private byte[] readItem(ChunkInputStream cis, Item item) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (Object o : item.extents) {
			long[] extent = (long[])o;
			// Offsets count from the start of the stream opened by extract, so they match
			// ChunkInputStream.position.
			long offset = item.baseOffset + extent[0];
			int length = (int)extent[1];
			if (item.constructionMethod == 1) {
				if (idat == null || offset + length > idat.length) {
					return null;
				}
				bos.write(idat, (int)offset, length);
			} else if (item.constructionMethod == 0) {
				// The stream cannot go back, so an extent behind the current position makes the
				// whole item null. This also happens when one item's extents are not in ascending
				// order.
				if (offset < cis.position()) {
					return null;
				}
				cis.skip(offset - cis.position());
				bos.write(cis.readBytes(length), 0, length);
			} else {
				return null;
			}
		}
		return bos.toByteArray();
	}
}
