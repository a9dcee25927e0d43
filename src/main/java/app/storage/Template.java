/*
 * Fills "{#key#}" placeholders in a template string with values set through putValue or
 * putAllValues. render copies the text between matches and replaces each match with its value,
 * optionally cut by a "[start,end]" suffix; placeholders without a value are removed.
 * anyKeyMatches reports whether some placeholder key passes a given test.
 */
package app.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Template {
	/**
	 * The key is matched lazily; when several [start,end] suffixes follow it, groups 3 and 4 hold
	 * the last one.
	 */
	private static final Pattern placeholderPattern = 
		Pattern.compile("\\{\\#(.+?)(\\[(\\d+)\\,(\\d+)\\])*\\#\\}");
	
	private final String template;
	private final HashMap values = new HashMap();
	
	public
	Template(String t) {
		template = t;
	}
	
	public String
	render() {
		Matcher m = placeholderPattern.matcher(template);
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		while (m.find()) {
			final String key = m.group(1);
			String value = (String)values.get(key);
			sb.append(template.substring(pos, m.start()));
			if (value != null) {
				String startText = m.group(3);
				String endText = m.group(4);
				if (startText != null && endText != null) {
					int valueLen = value.length();
					int start = 0, end = 0;
					try {
						start = Integer.parseInt(startText);
					} catch (Exception ex) {
						/* ignore */
					}
					try {
						end = Integer.parseInt(endText);
					} catch (Exception ex) {
						/* ignore */
					}
					// Clamp
					start = Math.min(Math.max(start, 0), valueLen);
					end = Math.min(Math.max(end, 0), valueLen);
					// Sanitize
					if (end < start) {
						end = start;
					}
					// end is inclusive: for "abcdef", [1,3] gives "bcd", and an end past the value
					// stops at its length.
					if (end < valueLen) {
						end++;
					}
					value = value.substring(start, end);
				}
				sb.append(value);
			}
			pos = m.end();
		}
		sb.append(template.substring(pos));
		return sb.toString();
	}
	
	public static interface KeyMatcher {
		public boolean matches(String key);
	}
	
	public boolean
	anyKeyMatches(KeyMatcher matcher) {
		Matcher m = placeholderPattern.matcher(template);
		while (m.find()) {
			String key = m.group(1);
			if (key != null && matcher.matches(key)) {
				return true;
			}
		}
		return false;
	}
	
	public void
	putValue(String key, String value) {
		values.put(key, value);
	}
	
	public void
	putAllValues(Map values) {
		if (values != null) {
			this.values.putAll(values);
		}
	}
}
