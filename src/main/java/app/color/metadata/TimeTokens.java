package app.color.metadata;

import java.util.Calendar;
import java.util.Date;

public class TimeTokens {

	private String currentTimeText = "";
	private String currentClock    = "";
	private String fileTimeText    = "";
	private String fileClock       = "";

	public static boolean isNotPlaceholder(String s) {
		return !"@CurrentTime@".equals(s) && !"@FileTime@".equals(s);
	}

	/** Returns the date+time string for a CurrentTime/FileTime placeholder, or the value unchanged. */
	public String resolveDate(String raw) {
		if ("@CurrentTime@".equals(raw)) {
			return(currentTimeText);
		}
		else if ("@FileTime@".equals(raw)) {
			return(fileTimeText);
		}
		return(raw);
	}

	/** Returns the clock-only string for a CurrentTime/FileTime placeholder, or the fallback value. */
	public String resolveTime(String raw, String fallback) {
		if ("@CurrentTime@".equals(raw)) {
			return(currentClock);
		}
		else if ("@FileTime@".equals(raw)) {
			return(fileClock);
		}
		// Unlike resolveDate, a value that is not a placeholder gives the fallback, not the raw
		// value.
		return(fallback);
	}

	/** Captures the current system time for use with @CurrentTime@. Returns the capture time in ms (milliseconds set to 0). */
	public long captureCurrentTime() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		// Zeroing milliseconds means two captures in the same second return equal values.
		cal.set(Calendar.MILLISECOND, 0);
		currentTimeText = PdfDates.formatDate(cal) + ' ' + PdfDates.formatTime(cal);
		currentClock    = PdfDates.formatClock(cal);
		return(cal.getTimeInMillis());
	}

	/** Sets the current time token text from a pre-built calendar. */
	public void setCurrentTime(Calendar cal) {
		currentTimeText = PdfDates.formatDate(cal) + ' ' + PdfDates.formatTime(cal);
		currentClock    = PdfDates.formatClock(cal);
	}

	/** Sets the file time token text from a Unix timestamp in milliseconds. Pass 0 or less to clear it. */
	public void setFileTime(long timeMs) {
		// Zero or negative clears both strings, so @FileTime@ then resolves to "".
		if (timeMs > 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(timeMs);
			cal.set(Calendar.MILLISECOND, 0);
			fileTimeText = PdfDates.formatDate(cal) + ' ' + PdfDates.formatTime(cal);
			fileClock    = PdfDates.formatClock(cal);
		}
		else {
			fileTimeText = "";
			fileClock    = "";
		}
	}
}
