/*
 * Parses a sort key and direction once in the constructor; compare then reads only those flags and
 * each item's displayName or lastModified.
 */
package app.activity;

import java.util.Comparator;

import app.storage.NaturalOrder;

/**
 * Orders the items of a MediaPickerActivity list by "name:asc", "name:desc", "time:asc" or
 * "time:desc" (name in natural order, ignoring case; time is the last modification). Any other
 * format sorts by name ascending.
 */
class MediaItemComparator implements Comparator<MediaItem> {

	private final boolean byTime;
	private final boolean descending;

	MediaItemComparator(String format) {
		// Parsed separately: a null format sorts by name ascending, and any format ending in :desc
		// is descending whatever its key.
		byTime = format != null && format.startsWith("time:");
		descending = format != null && format.endsWith(":desc");
	}

	@Override
	public int compare(MediaItem a, MediaItem b) {
		int result;
		if (byTime) {
			result = Long.compare(a.lastModified, b.lastModified);
		} else {
			result = NaturalOrder.compare(lower(a.displayName), lower(b.displayName));
		}
		return descending ? -result : result;
	}

	private static String lower(String s) {
		// A null name compares as empty text, so it sorts first when ascending.
		return s != null ? s.toLowerCase() : "";
	}
}
