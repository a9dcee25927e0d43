/*
 * Builds the three profiles once, when the class loads, from small helpers that each return one
 * tag's bytes, big-endian, with s15Fixed16 numbers. build lays out a 128-byte header, a tag table
 * and the tag data. The three tone curve tags all point to one shared block. The arrays are shared
 * static data, so a change to one is seen by every reader.
 */
package app.color.metadata;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The built-in sRGB colour profiles that IccProfile offers, index 0 to 2 for the profile types 1
 * to 3, and the PNG gAMA and cHRM data that go with sRGB. The profiles are built here as matrix/TRC
 * display profiles with the D50-adapted sRGB primaries; they differ in how the sRGB tone curve is
 * stored: a 1024-point table (ICC v2), the parametric curve (ICC v4, as Skia writes it) and a
 * compact 26-point table (ICC v2).
 */
final class IccProfileTable {

	private IccProfileTable() {
	}

	static final String[] names = {"sRGB IEC61966-2.1", "sRGB (Skia)", "sRGB (compact)"};

	/** Perceptual for all three. */
	static final int[] renderingIntents = {0, 0, 0};

	/** PNG gAMA payload: gamma 1/2.2 as 45455. */
	static final byte[] gamma = {0, 0, (byte)0xB1, (byte)0x8F};

	/** PNG cHRM payload: white point and red, green, blue chromaticities of sRGB, times 100000. */
	static final byte[] chromaticities = ints(31270, 32900, 64000, 33000, 30000, 60000, 15000, 6000);

	static final byte[][] profiles = {
		build(names[0], false, curve(1024)),
		build(names[1], true, parametric()),
		build(names[2], false, curve(26)),
	};

	/**
	 * Packs each int as four big-endian bytes: 31270 becomes 00 00 7A 26.
	 */
	private static byte[] ints(int... values) {
		byte[] b = new byte[values.length * 4];
		for (int i = 0; i < values.length; i++) {
			putInt(b, i * 4, values[i]);
		}
		return b;
	}

	private static void putInt(byte[] b, int o, int v) {
		b[o] = (byte)(v >> 24);
		b[o + 1] = (byte)(v >> 16);
		b[o + 2] = (byte)(v >> 8);
		b[o + 3] = (byte)v;
	}

	private static int fixed(double v) {
		// s15Fixed16 encoding: 2.4 * 65536 = 157286.4, which rounds to 157286.
		return (int)Math.round(v * 65536.0);
	}

	private static byte[] xyz(double x, double y, double z) {
		// XYZType: the type signature, four reserved zero bytes, then X, Y and Z.
		byte[] b = new byte[20];
		b[0] = 'X';
		b[1] = 'Y';
		b[2] = 'Z';
		b[3] = ' ';
		putInt(b, 8, fixed(x));
		putInt(b, 12, fixed(y));
		putInt(b, 16, fixed(z));
		return b;
	}

	/** The sRGB transfer function sampled at count points. */
	private static byte[] curve(int count) {
		byte[] b = new byte[12 + count * 2];
		b[0] = 'c';
		b[1] = 'u';
		b[2] = 'r';
		b[3] = 'v';
		putInt(b, 8, count);
		for (int i = 0; i < count; i++) {
			// The samples span 0 to 1 evenly. For count 26, i = 1 gives 0.04, below the 0.04045
			// knee, so 0.04 / 12.92 * 65535 rounds to 203.
			double v = (double)i / (count - 1);
			double lin = (v <= 0.04045) ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
			int w = (int)Math.round(lin * 65535.0);
			b[12 + i * 2] = (byte)(w >> 8);
			b[13 + i * 2] = (byte)w;
		}
		return b;
	}

	/** The sRGB transfer function as parametric curve type 3. */
	private static byte[] parametric() {
		byte[] b = new byte[12 + 5 * 4];
		b[0] = 'p';
		b[1] = 'a';
		b[2] = 'r';
		b[3] = 'a';
		// Function type 3 goes in bytes 8-9. It is followed by g, a, b, c and d: the sRGB curve's
		// exponent, scale, offset, linear slope and knee.
		b[8] = 0;
		b[9] = 3;
		putInt(b, 12, fixed(2.4));
		putInt(b, 16, fixed(1 / 1.055));
		putInt(b, 20, fixed(0.055 / 1.055));
		putInt(b, 24, fixed(1 / 12.92));
		putInt(b, 28, fixed(0.04045));
		return b;
	}

	private static byte[] text(String s, boolean v4) {
		byte[] ascii = s.getBytes(StandardCharsets.US_ASCII);
		if (v4) {
			byte[] utf16 = s.getBytes(StandardCharsets.UTF_16BE);
			// An mluc with one record: record size 12, language and country enUS, then the UTF-16
			// string's byte length and its offset 28, just past the record.
			byte[] b = new byte[28 + utf16.length];
			b[0] = 'm';
			b[1] = 'l';
			b[2] = 'u';
			b[3] = 'c';
			putInt(b, 8, 1);
			putInt(b, 12, 12);
			b[16] = 'e';
			b[17] = 'n';
			b[18] = 'U';
			b[19] = 'S';
			putInt(b, 20, utf16.length);
			putInt(b, 24, 28);
			System.arraycopy(utf16, 0, b, 28, utf16.length);
			return b;
		}
		// textDescriptionType: the ASCII count includes the terminating zero. The Unicode and
		// ScriptCode parts that follow stay zero, which means they are empty.
		byte[] b = new byte[12 + ascii.length + 1 + 4 + 4 + 2 + 1 + 67];
		b[0] = 'd';
		b[1] = 'e';
		b[2] = 's';
		b[3] = 'c';
		putInt(b, 8, ascii.length + 1);
		System.arraycopy(ascii, 0, b, 12, ascii.length);
		return b;
	}

	private static byte[] copyright(boolean v4) {
		String s = "No copyright, use freely";
		if (v4) {
			return text(s, true);
		}
		byte[] ascii = s.getBytes(StandardCharsets.US_ASCII);
		// The extra byte keeps a terminating zero after the text.
		byte[] b = new byte[8 + ascii.length + 1];
		b[0] = 't';
		b[1] = 'e';
		b[2] = 'x';
		b[3] = 't';
		System.arraycopy(ascii, 0, b, 8, ascii.length);
		return b;
	}

	private static byte[] build(String name, boolean v4, byte[] tone) {
		String[] signatures = {"desc", "cprt", "wtpt", "rXYZ", "gXYZ", "bXYZ", "rTRC", "gTRC", "bTRC"};
		byte[][] data = {
			text(name, v4), copyright(v4), xyz(0.9642, 1.0, 0.8249),
			xyz(0.436066, 0.222488, 0.013916), xyz(0.385147, 0.716873, 0.097076), xyz(0.143066, 0.060608, 0.714096),
			tone, null, null,
		};
		// The tag count plus 12 bytes per tag. With nine tags, the tag data starts at 128 + 112 =
		// 240.
		int tableSize = 4 + signatures.length * 12;
		int offset = 128 + tableSize;
		int[] offsets = new int[signatures.length];
		int[] sizes = new int[signatures.length];
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < signatures.length; i++) {
			// This relies on the tone curve sitting at index 6, ahead of the two null entries that
			// copy its offset and size.
			if (data[i] == null) {
				// the three tone curves share one block
				offsets[i] = offsets[6];
				sizes[i] = sizes[6];
				continue;
			}
			offsets[i] = offset;
			sizes[i] = data[i].length;
			body.write(data[i], 0, data[i].length);
			// Each tag starts on a four-byte boundary: a 70-byte tag gets (4 - 2) % 4 = 2 padding
			// bytes, which count toward the profile size.
			int pad = (4 - data[i].length % 4) % 4;
			for (int p = 0; p < pad; p++) {
				body.write(0);
			}
			offset += data[i].length + pad;
		}
		byte[] profile = new byte[offset];
		// The size at byte 0 is the full length, padding included.
		putInt(profile, 0, offset);
		// Version field: 4.3 for the parametric profile, 2.1 for the two table profiles.
		putInt(profile, 8, v4 ? 0x04300000 : 0x02100000);
		// Device class, colour space and connection space, four bytes each, starting at byte 12.
		System.arraycopy("mntrRGB XYZ ".getBytes(StandardCharsets.US_ASCII), 0, profile, 12, 12);
		int[] date = {2024, 1, 1, 0, 0, 0};
		// Creation date-time, written as six 16-bit fields from byte 24.
		for (int i = 0; i < date.length; i++) {
			profile[24 + i * 2] = (byte)(date[i] >> 8);
			profile[25 + i * 2] = (byte)date[i];
		}
		// File signature at byte 36. The D50 illuminant follows at byte 68.
		System.arraycopy("acsp".getBytes(StandardCharsets.US_ASCII), 0, profile, 36, 4);
		putInt(profile, 68, fixed(0.9642));
		putInt(profile, 72, fixed(1.0));
		putInt(profile, 76, fixed(0.8249));
		putInt(profile, 128, signatures.length);
		for (int i = 0; i < signatures.length; i++) {
			int o = 132 + i * 12;
			System.arraycopy(signatures[i].getBytes(StandardCharsets.US_ASCII), 0, profile, o, 4);
			putInt(profile, o + 4, offsets[i]);
			putInt(profile, o + 8, sizes[i]);
		}
		byte[] b = body.toByteArray();
		System.arraycopy(b, 0, profile, 128 + tableSize, b.length);
		return profile;
	}
}
