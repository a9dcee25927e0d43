/*
 * String helper: substringAfterLast("a/b/c", '/', d) gives "c", "abc" gives d, and "a/" gives "".
 */
package text;

public abstract class StringUtils {

	/**
	 * The text after the last separator, or defaultValue when the separator does not occur.
	 */
	public static String substringAfterLast(String str, char separator, String defaultValue) {
		final int index = str.lastIndexOf(separator);
		if (index < 0) {
			return defaultValue;
		}
		return str.substring(index + 1);
	}
}
