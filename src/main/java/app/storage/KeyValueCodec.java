/*
 * Converts between a string map and a single line of text, in both directions. Escaping keeps the
 * separator characters of keys and values from splitting a pair. Decoding either fills a new
 * HashMap or adds to a map the caller gives, where a later key overwrites an earlier one.
 */
package app.storage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stores a map of strings as one line of text: key=value pairs joined by "&", in key order, with
 * "%", "&" and "=" escaped as %25, %26 and %3d (the form of a preset's DATA). For example,
 * {a=x=y, b=1} gives "a=x%3dy&b=1". Null values are left out.
 */
public abstract class KeyValueCodec {

	public static String encode(Map map) {
		StringBuilder builder = new StringBuilder();
		// Copying into a TreeMap sorts the keys, so equal maps always encode to the same text; the
		// keys must be comparable with each other and non-null.
		Iterator iter = new TreeMap(map).entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			if (entry.getValue() == null) {
				continue;
			}
			if (builder.length() > 0) {
				builder.append("&");
			}
			builder.append(escape(String.valueOf(entry.getKey())));
			builder.append("=");
			builder.append(escape(String.valueOf(entry.getValue())));
		}
		return builder.toString();
	}

	public static HashMap<String, String> decode(String text) {
		HashMap<String, String> map = new HashMap<>();
		decode(text, map);
		return map;
	}

	/**
	 * Adds the pairs of text to map. Empty tokens, tokens without "=" and tokens with an empty key
	 * are skipped.
	 */
	public static void decode(String text, Map map) {
		if (text == null) {
			return;
		}
		// split drops trailing empty tokens, and index > 0 skips tokens without "=" or starting
		// with "=".
		for (String token : text.split("&")) {
			int index = token.indexOf('=');
			if (index > 0) {
				// The key is trimmed but the value is not.
				map.put(unescape(token.substring(0, index).trim()), unescape(token.substring(index + 1)));
			}
		}
	}

	private static String escape(String value) {
		// "%" is escaped first, so the "%" added by the later replacements is not escaped again.
		return value.replace("%", "%25").replace("&", "%26").replace("=", "%3d");
	}

	private static String unescape(String value) {
		// Undone in reverse order: "%3d" escapes to "%253d"; no "%3d" or "%26" matches, then "%25"
		// gives back "%3d".
		return value.replace("%3d", "=").replace("%26", "&").replace("%25", "%");
	}
}
