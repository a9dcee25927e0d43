/*
 * Validates, converts and formats the date-time strings of the metadata tags. parseFields is the
 * one range check that every conversion goes through. Values read from XMP or IPTC are split into
 * an EXIF date-time and a separate offset, and written back with combineDateTime or toIptc;
 * parseDate turns the pair into an instant. showDatePicker offers the offsets used by the platform
 * time zones and lets the user pick one.
 */
package app.color.metadata;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lib.widget.OptionDialogBuilder;
import util.ResourceUtils;

/**
 * The date forms of the metadata tags and their conversions. A date-time is kept in the EXIF form
 * "yyyy:MM:dd HH:mm:ss", optionally followed by "." and the sub-second digits; its time zone
 * offset is kept apart as "+HH:MM". XMP writes both as one ISO 8601 value, IPTC as "yyyyMMdd" and
 * "HHmmss+HHMM".
 */
public abstract class PdfDates {

	/**
	 * Receives the offset picked by showDatePicker.
	 */
	public interface DateCallback {
		void onDateSelected(String date);
	}

	/**
	 * The pattern checks only exact digit counts; the ranges are left to parseFields.
	 */
	private static final Pattern EXIF_DATE_TIME = Pattern.compile(
		"^(\\d{4}):(\\d{2}):(\\d{2}) (\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d+))?$");
	private static final Pattern OFFSET = Pattern.compile("^([+-])(\\d{2}):(\\d{2})$");
	/**
	 * Each later part is optional only when everything before it is present, and a zone may only
	 * follow a time. The fraction may use '.' or ','.
	 */
	private static final Pattern XMP_DATE = Pattern.compile(
		"^(\\d{4})(?:-(\\d{2})(?:-(\\d{2})(?:T(\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?(Z|[+-]\\d{2}:\\d{2})?)?)?)?$");
	private static final Pattern IPTC_DATE = Pattern.compile("^(\\d{4})(\\d{2})(\\d{2})$");
	private static final Pattern IPTC_TIME = Pattern.compile("^(\\d{2})(\\d{2})(\\d{2})(?:([+-])(\\d{2})(\\d{2}))?$");

	/**
	 * Parses an EXIF date-time into its fields {year, month, day, hour, minute, second}, or null
	 * when a field is out of range. fraction receives the sub-second digits ("" when none).
	 */
	private static int[] parseFields(String value, String[] fraction) {
		if (value == null) {
			return null;
		}
		Matcher m = EXIF_DATE_TIME.matcher(value);
		if (!m.matches()) {
			return null;
		}
		int[] f = new int[6];
		for (int i = 0; i < 6; i++) {
			f[i] = Integer.parseInt(m.group(i + 1));
		}
		// daysInMonth makes the day check follow the calendar: 2024:02:29 passes, 2023:02:29 does
		// not. Hours, minutes and seconds need no lower bound, because the pattern admits only
		// digits.
		if (f[1] < 1 || f[1] > 12 || f[2] < 1 || f[2] > daysInMonth(f[0], f[1]) || f[3] > 23 || f[4] > 59 || f[5] > 59) {
			return null;
		}
		if (fraction != null) {
			fraction[0] = (m.group(7) != null) ? m.group(7) : "";
		}
		return f;
	}

	private static int daysInMonth(int year, int month) {
		// GregorianCalendar counts months from 0, hence month - 1.
		return new GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Splits a date-time into the date-time and its sub-second digits. Returns false, leaving out
	 * untouched, when the value is not a valid date-time. out may be null for a check only.
	 */
	public static boolean splitOffset(String value, String[] out) {
		String[] fraction = {""};
		int[] f = parseFields(value, fraction);
		if (f == null) {
			return false;
		}
		if (out != null) {
			// The first 19 characters are the date-time without its fraction: "2024:05:01
			// 10:20:30.5" gives {"2024:05:01 10:20:30", "5"}.
			out[0] = value.substring(0, 19);
			out[1] = fraction[0];
		}
		return true;
	}

	public static boolean isValidDateTime(String value, String[] out) {
		return splitOffset(value, out);
	}

	/**
	 * Brings a date read from a file to the EXIF form: trims it and accepts '-' or '/' in the date
	 * and 'T' between date and time.
	 */
	public static String normalize(String value) {
		if (value == null) {
			return null;
		}
		String s = value.trim();
		// Converts only when the separators at positions 4 and 7 match. "2024-05-01T10:20:30"
		// becomes "2024:05:01T10:20:30", and the next step makes it "2024:05:01 10:20:30". The
		// result is not validated here.
		if (s.length() >= 19 && s.charAt(4) != ':' && s.charAt(4) == s.charAt(7)
				&& (s.charAt(4) == '-' || s.charAt(4) == '/')) {
			s = s.substring(0, 4) + ':' + s.substring(5, 7) + ':' + s.substring(8);
		}
		if (s.length() >= 19 && s.charAt(10) == 'T') {
			s = s.substring(0, 10) + ' ' + s.substring(11);
		}
		return s;
	}

	/**
	 * The digits of a SubSecTime value, or null when it holds none.
	 */
	public static String normalizeOffset(String value) {
		if (value == null) {
			return null;
		}
		String s = value.trim();
		if (s.isEmpty()) {
			return null;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Any non-digit, including a sign or a dot, rejects the whole value.
			if (c < '0' || c > '9') {
				return null;
			}
		}
		return s;
	}

	/**
	 * True for a time zone offset "+HH:MM" or "-HH:MM".
	 */
	public static boolean isTimeValue(String value) {
		if (value == null) {
			return false;
		}
		Matcher m = OFFSET.matcher(value);
		// Range checks run after the pattern, so "+24:00" and "+05:60" are rejected.
		return m.matches() && Integer.parseInt(m.group(2)) <= 23 && Integer.parseInt(m.group(3)) <= 59;
	}

	public static boolean isOffset(String value) {
		return isTimeValue(value);
	}

	/**
	 * This is the same offset check as isTimeValue, so a date such as "2024:05:01" fails it.
	 */
	public static boolean isValidDate(String value) {
		return isTimeValue(value);
	}

	/**
	 * "-05:30" gives -330. A string that is no offset gives 0; callers check isTimeValue first to
	 * avoid that case.
	 */
	private static int offsetMinutes(String offset) {
		Matcher m = OFFSET.matcher(offset);
		if (!m.matches()) {
			return 0;
		}
		int minutes = Integer.parseInt(m.group(2)) * 60 + Integer.parseInt(m.group(3));
		return "-".equals(m.group(1)) ? -minutes : minutes;
	}

	private static String formatOffset(int minutes, boolean colon) {
		char sign = (minutes < 0) ? '-' : '+';
		minutes = Math.abs(minutes);
		// Zero takes the '+' sign. -330 gives "-05:30", or "-0530" without the colon for IPTC.
		return String.format(Locale.US, colon ? "%c%02d:%02d" : "%c%02d%02d", sign, minutes / 60, minutes % 60);
	}

	/**
	 * The instant of a date-time: in the given offset when it is valid, else in the default time
	 * zone. Null when the date-time is not valid.
	 */
	public static Date parseDate(String value, String offset) {
		String[] fraction = {""};
		int[] f = parseFields(value, fraction);
		if (f == null) {
			return null;
		}
		TimeZone zone;
		if (offset != null && isTimeValue(offset)) {
			// A fixed offset with no daylight rules, so the given offset holds whatever the date.
			zone = new java.util.SimpleTimeZone(offsetMinutes(offset) * 60000, offset);
		} else {
			zone = TimeZone.getDefault();
		}
		Calendar cal = Calendar.getInstance(zone, Locale.US);
		// clear leaves no field of the current time behind before the parsed fields are set.
		cal.clear();
		cal.set(f[0], f[1] - 1, f[2], f[3], f[4], f[5]);
		// The fraction is padded or cut to milliseconds: "5" gives 500, "12345" gives 123.
		String ms = (fraction[0] + "000").substring(0, 3);
		cal.set(Calendar.MILLISECOND, Integer.parseInt(ms));
		return cal.getTime();
	}

	/**
	 * Date part "yyyy:MM:dd".
	 */
	public static String formatDate(Calendar cal) {
		return String.format(Locale.US, "%04d:%02d:%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
			cal.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Time part "HH:mm:ss".
	 */
	public static String formatTime(Calendar cal) {
		return String.format(Locale.US, "%02d:%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
			cal.get(Calendar.SECOND));
	}

	/**
	 * The calendar's time zone offset at its time, "+HH:MM".
	 */
	public static String formatClock(Calendar cal) {
		// Zone plus daylight offset at the calendar's time, in milliseconds: 32400000 gives
		// "+09:00".
		int ms = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		return formatOffset(ms / 60000, true);
	}

	/**
	 * The current time as an XMP date with offset.
	 */
	public static String now() {
		Calendar cal = Calendar.getInstance();
		String date = formatDate(cal) + ' ' + formatTime(cal);
		// combineDateTime parses the string again, so it is checked on the way; no fraction is
		// written.
		return combineDateTime(date, formatClock(cal));
	}

	/**
	 * XMP date from a date-time and an offset ("" for none), e.g. "2024:05:01 10:20:30.5" and
	 * "+09:00" give "2024-05-01T10:20:30.5+09:00". Null when the date-time is not valid.
	 */
	public static String combineDateTime(String dateTime, String offset) {
		String[] parts = {"", ""};
		if (!splitOffset(dateTime, parts)) {
			return null;
		}
		String d = parts[0];
		StringBuilder sb = new StringBuilder();
		// Positions in "yyyy:MM:dd HH:mm:ss" are year 0-4, month 5-7, day 8-10 and time 11-19.
		// Only the date's colons become '-'.
		sb.append(d, 0, 4).append('-').append(d, 5, 7).append('-').append(d, 8, 10).append('T').append(d, 11, 19);
		if (!parts[1].isEmpty()) {
			sb.append('.').append(parts[1]);
		}
		// An invalid offset is dropped without notice, leaving a date with no zone.
		if (offset != null && isTimeValue(offset)) {
			sb.append(offset);
		}
		return sb.toString();
	}

	/**
	 * Splits an XMP date into {date-time, offset}. Missing month or day count as 01, a missing time
	 * as 00:00:00; "Z" gives "+00:00" and no zone gives "". Null when the value is no XMP date.
	 */
	public static String[] split(String value) {
		if (value == null) {
			return null;
		}
		Matcher m = XMP_DATE.matcher(value.trim());
		if (!m.matches()) {
			return null;
		}
		String year = m.group(1);
		String month = (m.group(2) != null) ? m.group(2) : "01";
		String day = (m.group(3) != null) ? m.group(3) : "01";
		String hour = (m.group(4) != null) ? m.group(4) : "00";
		String minute = (m.group(5) != null) ? m.group(5) : "00";
		String second = (m.group(6) != null) ? m.group(6) : "00";
		// "2024-05" becomes "2024:05:01 00:00:00" with offset "". "2024-05-01T10:20:30,5Z" becomes
		// "2024:05:01 10:20:30.5" with "+00:00".
		String dateTime = year + ":" + month + ":" + day + " " + hour + ":" + minute + ":" + second;
		if (m.group(7) != null) {
			dateTime += "." + m.group(7);
		}
		// The pattern checks only digit counts, so "2024-13-01" is rejected here.
		if (parseFields(dateTime, null) == null) {
			return null;
		}
		String zone = m.group(8);
		// The zone is kept as written; only "Z" is rewritten.
		String offset = (zone == null) ? "" : ("Z".equals(zone) ? "+00:00" : zone);
		return new String[] {dateTime, offset};
	}

	/**
	 * IPTC DateCreated "yyyyMMdd" and TimeCreated "HHmmss+HHMM" to {date-time, offset}. A missing
	 * or bad time counts as 00:00:00 without offset. Null when the date is missing or bad.
	 */
	public static String[] fromIptc(String date, String time) {
		if (date == null) {
			return null;
		}
		Matcher dm = IPTC_DATE.matcher(date.trim());
		if (!dm.matches()) {
			return null;
		}
		String hms = "00:00:00";
		String offset = "";
		if (time != null) {
			Matcher tm = IPTC_TIME.matcher(time.trim());
			if (tm.matches()) {
				hms = tm.group(1) + ":" + tm.group(2) + ":" + tm.group(3);
				if (tm.group(4) != null) {
					// "102030+0900" gives "10:20:30" and "+09:00".
					offset = tm.group(4) + tm.group(5) + ":" + tm.group(6);
				}
			}
		}
		String dateTime = dm.group(1) + ":" + dm.group(2) + ":" + dm.group(3) + " " + hms;
		// A time that fits the pattern but not the range, such as "250000", makes the whole result
		// null rather than midnight.
		if (parseFields(dateTime, null) == null) {
			return null;
		}
		if (!offset.isEmpty() && !isTimeValue(offset)) {
			offset = "";
		}
		return new String[] {dateTime, offset};
	}

	/**
	 * {DateCreated, TimeCreated} for IPTC from a date-time and its offset. The offset is appended
	 * only when valid. Null when the date-time is not valid.
	 */
	public static String[] toIptc(String dateTime, String offset) {
		String[] parts = {"", ""};
		if (!splitOffset(dateTime, parts)) {
			return null;
		}
		String d = parts[0];
		// "2024:05:01 10:20:30.5" with "+09:00" gives {"20240501", "102030+0900"}. The fraction is
		// dropped.
		String date = d.substring(0, 4) + d.substring(5, 7) + d.substring(8, 10);
		String time = d.substring(11, 13) + d.substring(14, 16) + d.substring(17, 19);
		if (offset != null && isTimeValue(offset)) {
			time += formatOffset(offsetMinutes(offset), false);
		}
		return new String[] {date, time};
	}

	/**
	 * Lets the user pick a time zone offset: every offset in use at the given date (now when
	 * null), the device's own first. The current value, when it is one of them, is preselected.
	 */
	public static void showDatePicker(Context context, final DateCallback callback, Date date, String current) {
		long time = (date != null) ? date.getTime() : System.currentTimeMillis();
		TreeSet<Integer> offsets = new TreeSet<>();
		for (String id : TimeZone.getAvailableIDs()) {
			// getOffset includes daylight saving at that instant. The TreeSet sorts the minutes
			// and keeps each offset once.
			offsets.add(TimeZone.getTimeZone(id).getOffset(time) / 60000);
		}
		final ArrayList<String> values = new ArrayList<>();
		for (Integer minutes : offsets) {
			values.add(formatOffset(minutes, true));
		}
		String local = formatOffset(TimeZone.getDefault().getOffset(time) / 60000, true);
		// The local offset is taken from its sorted place, so it appears only once, at the top.
		values.remove(local);
		values.add(0, local);
		String[] labels = values.toArray(new String[0]);
		// Only the label gets the zone name. values keeps the plain offset, which is what the
		// callback receives and what current is matched against.
		labels[0] = local + " (" + TimeZone.getDefault().getDisplayName(
			TimeZone.getDefault().inDaylightTime(new Date(time)), TimeZone.SHORT, Locale.getDefault()) + ")";
		// Gives -1, no preselection, when current is null or not in the list.
		int selected = (current != null) ? values.indexOf(current.trim()) : -1;

		OptionDialogBuilder dialog = new OptionDialogBuilder(context);
		dialog.setItemsArray(labels, selected);
		dialog.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
			public void onItemSelected(OptionDialogBuilder actualDialog, int which) {
				actualDialog.dismissDialog();
				// A position outside the list only closes the dialog.
				if (which >= 0 && which < values.size()) {
					callback.onDateSelected(values.get(which));
				}
			}
		});
		dialog.setButtonText(1, ResourceUtils.getString(context, 51));
		// This listener only closes the dialog and passes nothing on.
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			public void onItemClick(OptionDialogBuilder actualDialog, int which) {
				actualDialog.dismissDialog();
			}
		});
		dialog.show();
	}
}
