/*
 * Reads an image's orientation value from a content Uri or a file path. The stream is buffered and
 * its format detected. JPEG and TIFF data are then scanned directly, while PNG, WebP and BMFF go
 * through their metadata helper classes. A failure, an unhandled format or a missing entry yields
 * 0. Static helpers turn an orientation value of 1 to 8 into a rotation angle plus flip and
 * transpose flags, and a table combines an index with a screen-reversal value.
 */
package app.color.metadata;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.IOException;

import app.file.StreamUtil;
import log.Log2;
import stream.StreamOpener;
import lib.image.bitmap.LBitmapCodec;

public abstract class ImageOrientation {

	//Rows are selected by screenRev + 1, columns by exifOrient
	private static final int[][] orientationTable = {
			{ 1, 8, 3, 6 },
			{ 4, 5, 2, 7 },
			{ 2, 7, 4, 5 }
	};

	/** Reads the orientation from a stream whose format is already known. */
	private static int readOrientationFromStream(BufferedInputStream is, LBitmapCodec.ImageFormat fmt,
			Context ctx, Uri uri, String path) throws IOException {
		// 0 remains the result for formats not listed here and whenever nothing is found.
		int o = 0;
		if(fmt == LBitmapCodec.ImageFormat.JPEG) {
			o = readJpegOrientation(new ChunkInputStream(is));
		}
		else if(fmt == LBitmapCodec.ImageFormat.TIFF) {
			o = readTiffOrientation(new ChunkInputStream(is));
		}
		else if(fmt == LBitmapCodec.ImageFormat.PNG) {
			PngMetadata pm = new PngMetadata();
			pm.readMetadata(is, ImageHandler.FLAG_EXIF);
			// Slot 0 of the collected arrays is parsed as a byte-order-marked block, and only if
			// it is longer than the 8-byte header.
			byte[][] mb = new byte[3][];
			pm.collectResults(mb, null, null);
			if(mb[0] != null && mb[0].length > 8) {
				o = readExifOrientationBytes(mb[0]);
			}
		}
		else if(fmt == LBitmapCodec.ImageFormat.WEBP) {
			WebpMetadataWriter wm = new WebpMetadataWriter();
			wm.readMetadata(is, ImageHandler.FLAG_EXIF);
			byte[][] mb = new byte[3][];
			wm.extractMetadata(mb, null);
			if(mb[0] != null && mb[0].length > 8) {
				o = readExifOrientationBytes(mb[0]);
			}
		}
		else if(fmt == LBitmapCodec.ImageFormat.BMFF) {
			BmffMetadata bm = new BmffMetadata();
			bm.readHeader(is, ImageHandler.READ_LIMIT);
			byte[][] oi = new byte[3][];
			// BMFF is read by Uri when one is given and by path otherwise; the path-based caller
			// passes a null Context and Uri.
			if(ctx != null && uri != null) {
				o = bm.extractFromUri(ctx, uri, oi, null);
			}
			else if(path != null) {
				o = bm.extractFromPath(path, oi, null);
			}
		}
		return(o);
	}

	public static int lookupOrientation(int exifOrient, int screenRev) {
		//screenRev other than 0 or 1 selects the first row
		int row = (screenRev == 0 || screenRev == 1) ? screenRev : -1;
		// Example: lookupOrientation(2, 1) uses row 2, column 2 and returns 4. A screenRev of 7
		// uses row 0, and an exifOrient of 9 uses column 0.
		return(orientationTable[row + 1][(exifOrient < 0 || exifOrient > 3) ? 0 : exifOrient]);
	}

	public static int rotationDegrees(int orientation) {
		// Values 1 and 2, and anything outside 3..8, mean no rotation.
		switch(orientation) {
		case 3:
		case 4:
			return(180);
		case 5:
		case 6:
			return(90);
		case 7:
		case 8:
			return(270);
		default:
			return(0);
		}
	}

	public static boolean isFlipped(int orientation) {
		return(orientation == 2 || orientation == 4 || orientation == 5 || orientation == 7);
	}

	public static boolean isTransposed(int orientation) {
		return(orientation >= 5 && orientation <= 8);
	}

	public static boolean hasTransform(int orientation) {
		return(orientation >= 2 && orientation <= 8);
	}

	/**
	 * Reads s bytes starting at o as an unsigned number, big-endian unless lt, in which case the
	 * bytes are taken from the last one backwards. {0x12, 0x34} gives 0x1234, or 0x3412 with lt.
	 * Four bytes with the top bit set yield a negative int.
	 */
	private static int readUnsigned(byte[] b, int o, int s, boolean lt) {
		int result = 0;
		int inc = 1;

		if(lt) {
			o += s - 1;
			inc = -1;
		}
		while(s-- > 0) {
			result = (result << 8) | (b[o] & 0xFF);
			o += inc;
		}
		return(result);
	}

	private static int readJpegOrientation(ChunkInputStream sc) throws IOException {
		byte[] b = new byte[8];
		boolean found = false;
		int c;
		int l = 0;

		//Verify SOI marker
		sc.readFully(b, 0, 2);
		if((b[0] & 0xFF) != 0xFF || (b[1] & 0xFF) != 0xD8) {
			return(0);
		}

		while(true) {
			//Find marker
			c = 0;
			sc.readFully(b, 0, 2);
			if((b[0] & 0xFF) != 0xFF) {
				break;
			}
			else if((b[1] & 0xFF) != 0xFF && (b[1] & 0xFF) != 0xD8 && (b[1] & 0xFF) != 0x1) {
				c = b[1] & 0xFF;
				// An end-of-image or start-of-scan marker ends the search without a match.
				if(c == 0xD9 || c == 0xDA) {
					break;
				}

				//Find length
				sc.readFully(b, 0, 2);
				// The length counts its own two bytes, which is why it is checked against 2 and
				// then reduced by 2.
				l = readUnsigned(b, 0, 2, false);
				if(l < 2) {
					Log2.warn(ImageOrientation.class, "Invalid length");
					return(0);
				}
				l -= 2;

				// An APP1 segment matches only if its first 6 bytes are 0x45786966 followed by two
				// zero bytes; l then holds the bytes left in the segment.
				if(c == 0xE1 && l >= 6) { //has prefix?
					sc.readFully(b, 0, 6);
					l -= 6;
					if(readUnsigned(b, 0, 4, false) == 0x45786966 && readUnsigned(b, 4, 2, false) == 0) {
						found = true;
						break;
					}
				}

				//Skip remainder
				if(l > 0) {
					sc.skip(l);
				}
			}
		}

		// More than 8 bytes must remain for the header that readTiffOrientation reads.
		if(found && l > 8) {
			//TIFF data is at current position; limit reading to the rest of the segment
			sc.setLimit(sc.position() + l);
			return(readTiffOrientation(sc));
		}
		return(0);
	}

	private static int readExifOrientationBytes(byte[] data) {
		int size = data.length;
		if(size <= 8) {
			return(0);
		}

		//Check endianness
		boolean lt;
		if(data[0] == 0x49 && data[1] == 0x49) {
			lt = true;
		}
		else if(data[0] == 0x4D && data[1] == 0x4D) {
			lt = false;
		}
		else {
			Log2.warn(ImageOrientation.class, "Invalid byte order");
			return(0);
		}

		//Jump to start of IFD
		int o2 = readUnsigned(data, 4, 4, lt);
		int o = o2 + 2;
		if(o < 10 || o > size) {
			Log2.warn(ImageOrientation.class, "Invalid offset");
			return(0);
		}
		size -= o;
		int c = readUnsigned(data, o2, 2, lt);
		while(c-- > 0 && size >= 12) {
			if(readUnsigned(data, o, 2, lt) == 0x0112) {
				// Each entry is 12 bytes: tag, type, count and then the value, of which the first
				// 2 bytes are returned.
				return(readUnsigned(data, o + 8, 2, lt)); //tag found
			}
			o += 12;
			size -= 12;
		}
		return(0);
	}

	private static int readTiffOrientation(ChunkInputStream sc) throws IOException {
		byte[] b = new byte[12];
		int c;

		//Determine endianness
		sc.readFully(b, 0, 4);
		boolean lt;
		if(b[0] == 0x49 && b[1] == 0x49) {
			lt = true;
		}
		else if(b[0] == 0x4D && b[1] == 0x4D) {
			lt = false;
		}
		else {
			Log2.warn(ImageOrientation.class, "Invalid byte order");
			return(0);
		}

		//Jump to start of IFD
		sc.readFully(b, 0, 4);
		int o = readUnsigned(b, 0, 4, lt);
		if(o < 8) {
			Log2.warn(ImageOrientation.class, "Invalid offset");
			return(0);
		}
		// 8 header bytes have already been consumed, so only the gap up to the directory is
		// skipped.
		if(o > 8) {
			sc.skip(o - 8);
		}

		sc.readFully(b, 0, 2);
		c = readUnsigned(b, 0, 2, lt);
		// Only the first directory is searched, and each read consumes a whole 12-byte entry.
		while(c-- > 0) {
			sc.readFully(b, 0, 12);
			if(readUnsigned(b, 0, 2, lt) == 0x0112) { //found
				return(readUnsigned(b, 8, 2, lt));
			}
		}
		return(0);
	}

	public static int getOrientation(Context ctx, Uri uri) {
		return(getOrientationWithType(ctx, uri, null));
	}

	public static int getOrientationWithType(Context ctx, Uri uri, LBitmapCodec.ImageFormat[] formatOut) {
		if(formatOut != null) {
			// The slot is preset so the caller sees UNKNOWN if opening or detection fails.
			formatOut[0] = LBitmapCodec.ImageFormat.UNKNOWN;
		}
		BufferedInputStream is = null;
		try {
			is = new BufferedInputStream(StreamOpener.openInputStream(ctx, uri), 1024);
			LBitmapCodec.ImageFormat fmt = LBitmapCodec.detectFormat(is);
			if(formatOut != null) {
				formatOut[0] = fmt;
			}
			return(readOrientationFromStream(is, fmt, ctx, uri, null));
		}
		catch(Exception | OutOfMemoryError ex) {
			Log2.error(ex);
		}
		finally { if(is != null) { StreamUtil.closeQuietly(is); } }
		return(0);
	}

	public static int getOrientationFromPath(String filepath) {
		return(getOrientationFromPathWithType(filepath, null));
	}

	public static int getOrientationFromPathWithType(String filepath, LBitmapCodec.ImageFormat[] formatOut) {
		if(formatOut != null) {
			formatOut[0] = LBitmapCodec.ImageFormat.UNKNOWN;
		}
		BufferedInputStream is = null;
		try {
			is = new BufferedInputStream(StreamOpener.openFile(filepath), 1024);
			LBitmapCodec.ImageFormat fmt = LBitmapCodec.detectFormat(is);
			if(formatOut != null) {
				formatOut[0] = fmt;
			}
			return(readOrientationFromStream(is, fmt, null, null, filepath));
		}
		catch(Exception | OutOfMemoryError ex) {
			Log2.error(ex);
		}
		finally { if(is != null) { StreamUtil.closeQuietly(is); } }
		return(0);
	}
}
