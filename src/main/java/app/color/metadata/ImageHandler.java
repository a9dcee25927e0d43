/*
 * Defines the flag bits and the default behaviour shared by the container readers. A subclass
 * implements readMetadata and overrides the hand-over and write methods it supports. The defaults
 * report nothing found, ignore the density and refuse to write, so a read-only format needs no
 * write code.
 */
package app.color.metadata;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the container readers (PNG, WebP, GIF). readMetadata takes a mask of the FLAG_* blocks
 * to collect; the results are then taken with collectResults or extractMetadata as
 * {exif, xmp, iptc} byte arrays.
 */
abstract class ImageHandler {

	public static final int FLAG_EXIF = 1;
	public static final int FLAG_XMP = 2;
	public static final int FLAG_IPTC = 4;
	public static final int FLAG_ICC = 8;
	public static final int FLAG_DENSITY = 16;

	/** Every block: what a metadata load reads. */
	public static final int READ_LIMIT = FLAG_EXIF | FLAG_XMP | FLAG_IPTC | FLAG_ICC | FLAG_DENSITY;

	public abstract void readMetadata(InputStream stream, int flags);

	/**
	 * Hands over what readMetadata found. The density is only filled by formats that store one.
	 */
	public void collectResults(byte[][] out, IccProfile icc, ImageEdit density) {
		// The base leaves density untouched, and extractMetadata here ignores icc.
		extractMetadata(out, icc);
	}

	public void extractMetadata(byte[][] out, IccProfile icc) {
		// out must hold at least three entries.
		out[0] = null;
		out[1] = null;
		out[2] = null;
	}

	/**
	 * Copies the image to out with the given EXIF and XMP blocks (null drops them) and, when icc is
	 * not null, its profile.
	 */
	public void writeWithMetadata(InputStream in, FileOutputStream out, byte[] exif, byte[] xmp, IccProfile icc)
			throws IOException {
		throw new IOException("Non-writable format");
	}

	static boolean bytesEqual(byte[] a, byte[] b) {
		// Null on either side counts as unequal, even when both are null.
		if (a == null || b == null || a.length != b.length) {
			return false;
		}
		for (int i = 0; i < a.length; i++) {
			if (a[i] != b[i]) {
				return false;
			}
		}
		return true;
	}

	static boolean startsWith(byte[] data, byte[] prefix) {
		// A prefix longer than the data never matches. An empty prefix matches any non-null data.
		if (data == null || prefix == null || data.length < prefix.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if (data[i] != prefix[i]) {
				return false;
			}
		}
		return true;
	}
}
