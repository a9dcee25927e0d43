package app.storage;

import java.util.Locale;

public abstract class ByteUtils {
	
	/** Builds the prefix table of pattern a used by {@link #indexOf}. */
	private static int[]
	buildPrefixTable(byte[] a) {
		// table[i] is the length of the longest proper prefix of a[0..i] that is also a suffix of
		// it. For example, "abab" gives 0,0,1,2.
		final int[] table = new int[a.length];

		int k = 0;
		for (int i = 1; i < a.length; i++) {
			while (k > 0 && a[k] != a[i]) {
				k = table[k - 1];
			}
			if (a[k] == a[i]) {
				k += 1;
			}
			table[i] = k;
		}
		return table;
	}
	
	public static int
	indexOf(byte[] b, byte[] a) {
		// Returns the first index of a in b, or -1. a must be non-empty, because a[0] is read for
		// every byte of b.
		final int[] prefixTable = buildPrefixTable(a);

		int q = 0;
		for (int i = 0; i < b.length; i++) {
			while (q > 0 && a[q] != b[i]) {
				//fall back in the patter
				q = prefixTable[q - 1];
			}
			if (a[q] == b[i]) {
				//next char matched, increment position
				q += 1;
			}
			if (q == a.length) {
				return i - a.length + 1;
			}
		}

		return -1;
	}
	
	public static String
	toHex(byte[] data, int offset, int count) {
		StringBuilder sb = new StringBuilder(count * 2);
		for (int i = 0; i < count; ++i) {
			// Formatting a negative byte with %X gives its unsigned value, so each byte is always
			// two digits. For example, -1 gives "FF".
			sb.append(String.format(Locale.US, "%02X", data[offset + i]));
		}
		return sb.toString();
	}
}
