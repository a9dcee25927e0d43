/*
 * Formats a Calendar as a document creation date in two forms: toInfoDate writes the PDF form
 * itself, while toXmpDate builds the EXIF-style date-time and zone offset with PdfDates and lets
 * combineDateTime turn them into the ISO form.
 */
package app.color.metadata;

import java.util.Calendar;
import java.util.Locale;

/**
 * Date strings of a document's creation time: the PDF Info form and the XMP form, both with the
 * calendar's time zone offset.
 */
public abstract class DateTimeUtil {

	/**
	 * PDF date, e.g. "D:20240501102030+09'00'". Null for a null calendar.
	 */
	public static String toInfoDate(Calendar cal) {
		if (cal == null) {
			return null;
		}
		// Zone plus daylight offset in minutes: -19800000 ms gives -330, which is written as
		// -05'30'.
		int minutes = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 60000;
		char sign = (minutes < 0) ? '-' : '+';
		minutes = Math.abs(minutes);
		return String.format(Locale.US, "D:%04d%02d%02d%02d%02d%02d%c%02d'%02d'", cal.get(Calendar.YEAR),
			cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY),
			cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), sign, minutes / 60, minutes % 60);
	}

	/**
	 * XMP date, e.g. "2024-05-01T10:20:30+09:00". Null for a null calendar.
	 */
	public static String toXmpDate(Calendar cal) {
		if (cal == null) {
			return null;
		}
		return PdfDates.combineDateTime(PdfDates.formatDate(cal) + ' ' + PdfDates.formatTime(cal),
			PdfDates.formatClock(cal));
	}
}
