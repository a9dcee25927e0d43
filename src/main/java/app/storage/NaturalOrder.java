/*
 * Orders strings for display in natural order. Two runs of digits are compared by length, then
 * digit by digit, then by leading zeros, without ever being parsed, so runs of any length cannot
 * overflow. A null string sorts before any string.
 */
package app.storage;

/**
 * Compares names the way people read them: runs of digits are compared by their value, so
 * "img2" sorts before "img10". Everything else is compared char by char.
 */
public abstract class NaturalOrder {

	public static int compare(String a, String b) {
		// Same reference, including both null, is equal.
		if (a == b) {
			return 0;
		}
		if (a == null) {
			return -1;
		}
		if (b == null) {
			return 1;
		}
		int i = 0, j = 0;
		final int n = a.length(), m = b.length();
		while (i < n && j < m) {
			char ca = a.charAt(i);
			char cb = b.charAt(j);
			if (Character.isDigit(ca) && Character.isDigit(cb)) {
				// Leading zeros are skipped, then the longer run of digits is the larger number.
				int si = i, sj = j;
				while (si < n && a.charAt(si) == '0') si++;
				while (sj < m && b.charAt(sj) == '0') sj++;
				int ei = si, ej = sj;
				while (ei < n && Character.isDigit(a.charAt(ei))) ei++;
				while (ej < m && Character.isDigit(b.charAt(ej))) ej++;
				// "img2" against "img10": the runs "2" and "10" give 1 - 2 = -1, so img2 comes
				// first.
				int len = (ei - si) - (ej - sj);
				if (len != 0) {
					return len;
				}
				for (int k = 0; k < ei - si; k++) {
					int d = a.charAt(si + k) - b.charAt(sj + k);
					if (d != 0) {
						return d;
					}
				}
				// Equal values: the one with fewer leading zeros first.
				int zeros = (si - i) - (sj - j);
				if (zeros != 0) {
					return zeros;
				}
				i = ei;
				j = ej;
			} else {
				if (ca != cb) {
					return ca - cb;
				}
				i++;
				j++;
			}
		}
		// When one string runs out, the remaining lengths decide: "img" against "img2" gives 0 - 1
		// = -1.
		return (n - i) - (m - j);
	}
}
