/*
 * Holds a latitude/longitude pair in decimal degrees. When constructed, it also precomputes each
 * axis as whole degrees, whole minutes, fractional seconds and a hemisphere letter. Static
 * factories build instances from free text, from separate DMS strings or from numeric DMS parts,
 * and return null when parsing fails or isValid rejects the result. The free text can be a
 * two-part DMS pattern or comma-separated decimals. Output can be rounded decimals,
 * comma-separated DMS text, a degree/minute/second symbol string, or DMS parts copied into a
 * caller's array.
 */
package app.color.metadata;

import java.util.Locale;
import java.util.regex.Pattern;

public class GpsCoordinate {

	private static final byte[] versionId = new byte[]{0x02, 0x00, 0x00, 0x00};
	/**
	 * Matches two coordinates, each made of 1-3 degree digits, minutes, optional seconds with a
	 * dot or comma decimal, and a direction letter. Groups 1-4 hold the first coordinate and
	 * groups 5-8 the second, in whichever order they appear. CASE_INSENSITIVE also lets lowercase
	 * d, m, s and direction letters match.
	 */
	private static final java.util.regex.Pattern dmsPattern = java.util.regex.Pattern.compile(
			"^\\s*(\\d{1,3})\\s*[°d ]\\s*([0-6]?\\d)\\s*['m ]\\s*(?:([0-6]?\\d(?:[,.]\\d+)?)\\s*(?:\"|''|s)?)?\\s*([NSEW])[ ,;/]?\\s*(\\d{1,3})\\s*[°d ]\\s*([0-6]?\\d)\\s*['m ]\\s*(?:([0-6]?\\d(?:[,.]\\d+)?)\\s*(?:\"|''|s)?)?\\s*([NSEW])$",
			Pattern.CASE_INSENSITIVE);

	/**
	 * These are the raw values as passed in; only the getters and the string output round them to
	 * 7 decimals.
	 */
	private final double latitude;
	private final double longitude;

	//DMS breakdown
	private final double latDegrees;
	private final double latMinutes;
	private final double latSeconds;
	private final String latitudeDirection;
	private final double lonDegrees;
	private final double lonMinutes;
	private final double lonSeconds;
	private final String longitudeDirection;

	/**
	 * Negative values map to S or W, and non-negative values, including 0.0, map to N or E.
	 */
	public GpsCoordinate(double lat, double lon) {
		latitude = lat;
		longitude = lon;
		double[] dm = new double[3];
		latitudeDirection = splitDecimal(lat, true, dm);
		latDegrees = dm[0];
		latMinutes = dm[1];
		latSeconds = dm[2];
		longitudeDirection = splitDecimal(lon, false, (dm = new double[3]));
		lonDegrees = dm[0];
		lonMinutes = dm[1];
		lonSeconds = dm[2];
	}

	public byte[] getVersionId() {
		return(versionId);
	}

	public double getLatitude() {
		return(roundTo7(latitude));
	}

	/**
	 * Copies the precomputed parts into dms, which must have at least 3 slots, and returns N or S.
	 */
	public String getLatitudeDms(double[] dms) {
		dms[0] = latDegrees;
		dms[1] = latMinutes;
		dms[2] = latSeconds;
		return(latitudeDirection);
	}

	public double getLongitude() {
		return(roundTo7(longitude));
	}

	public String getLongitudeDms(double[] dms) {
		dms[0] = lonDegrees;
		dms[1] = lonMinutes;
		dms[2] = lonSeconds;
		return(longitudeDirection);
	}

	public String formatLatitude() {
		return(formatDms(latitude, true));
	}

	public String formatLongitude() {
		return(formatDms(longitude, false));
	}

	public String getVersionString() {
		return("2.0.0.0");
	}

	/**
	 * NaN fails its own test, and infinities fail the range checks.
	 */
	public boolean isValid() {
		return(!Double.isNaN(latitude) && latitude >= -90.0 && latitude <= 90.0 && !Double.isNaN(longitude) && longitude >= -180.0 && longitude <= 180.0);
	}

	/**
	 * Takes the magnitude, then truncates degrees and minutes toward zero. Example: -40.7128 gives
	 * S and 40 degrees; 0.7128*60 = 42.768 gives 42 minutes, and 0.768*60 gives about 46.08
	 * seconds after floating-point error.
	 */
	private static String splitDecimal(double d, boolean islat, double[] result) {
		String ns;
		if(d >= 0.0) {
			ns = islat ? "N" : "E";
		}
		else {
			ns = islat ? "S" : "W";
			d = Math.abs(d);
		}
		double degs = (long)d;
		double mins = d % 1.0 * 60.0;
		long minus = (long)mins;
		double secs = mins % 1.0 * 60.0;
		result[0] = (long)degs;
		result[1] = minus;
		result[2] = secs;
		return(ns);
	}

	private static String formatDms(double d, boolean islat) {
		String ns;
		if(d >= 0.0) {
			ns = islat ? "N" : "E";
		}
		else {
			ns = islat ? "S" : "W";
			d = Math.abs(d);
		}
		double degs = (long)d;
		double mins = d % 1.0 * 60.0;
		long minus = (long)mins;
		double secs = mins % 1.0 * 60.0;
		// Whole seconds (a fraction under 1E-6) print as integers, and zero seconds and then zero
		// minutes are dropped, so 12.5 gives 12,30N. Otherwise the seconds fold into minutes as a
		// 6-place fraction, so 40.7128 gives about 40,42.768000N.
		if(secs - Math.floor(secs) < 1E-6) {
			int isecs = (int)secs;
			if(isecs == 0) {
				return(minus == 0 ? String.format(Locale.US, "%d%S", (long)degs, ns) : String.format(Locale.US, "%d,%d%S", (long)degs, minus, ns));
			}
			return(String.format(Locale.US, "%d,%d,%d%S", (long)degs, minus, isecs, ns));
		}
		double dm = minus + (secs / 60.0);
		return(String.format(Locale.US, "%d,%.6f%S", (long)degs, dm, ns));
	}

	/**
	 * Whole values print without a decimal point, so 5.0 prints as 5.
	 */
	private static String formatNumber(double d) {
		int l = (int)d;
		if(l == d) {
			return("" + l);
		}
		return("" + d);
	}

	/**
	 * Splits on commas into degrees, minutes and seconds, and takes the sign only from whether the
	 * last field ends in uppercase S (latitude) or W (longitude). digitsOnly keeps digits and
	 * dots, so 40,42,46.08S gives -(40 + 0.7 + 0.0128) = -40.7128. An empty field makes
	 * parseDouble throw.
	 */
	private static Double parseDms(String dms, boolean islat) {
		String neg = islat ? "S" : "W";
		String[] fields = dms.split(",");
		if(fields.length >= 3) {

			//deg, min, sec
			fields[0] = fields[0].trim();
			fields[1] = fields[1].trim();
			fields[2] = fields[2].trim();
			int sign = (fields[2].endsWith(neg) ? -1 : 1);
			double deg = Double.parseDouble(digitsOnly(fields[0]));
			double min = Double.parseDouble(digitsOnly(fields[1]));
			double sec = Double.parseDouble(digitsOnly(fields[2]));
			return(sign * (deg + (min / 60.0) + (sec / 3600.0)));
		}
		else if(fields.length >= 2) {

			//deg, min
			fields[0] = fields[0].trim();
			fields[1] = fields[1].trim();
			int sign = (fields[1].endsWith(neg) ? -1 : 1);
			double deg = Double.parseDouble(digitsOnly(fields[0]));
			double min = Double.parseDouble(digitsOnly(fields[1]));
			return(sign * (deg + (min / 60.0)));
		}
		else if(fields.length >= 1) {

			//deg
			fields[0] = fields[0].trim();
			int sign = (fields[0].endsWith(neg) ? -1 : 1);
			double deg = Double.parseDouble(digitsOnly(fields[0]));
			return(sign * deg);
		}
		return(null);
	}

	/**
	 * Combines the parts as degrees + minutes/60 + seconds/3600 and negates the result for S or W.
	 * Any other direction letter returns null, and so does an out-of-range result. Example: 40,
	 * 42, 46.08 and N give 40.7128.
	 */
	public static GpsCoordinate fromDms(double latDegs, double latMins, double latSecs, String latDir, double lonDegs, double lonMins, double lonSecs, String lonDir) {
		latDir = latDir.trim().toUpperCase(Locale.US);
		double wk = latDegs + (latMins / 60.0) + (latSecs / 3600.0);
		if("S".equals(latDir)) {
			wk = -wk;
		}
		else if(!"N".equals(latDir)) {
			return(null);
		}
		latDegs = wk;
		lonDir = lonDir.trim().toUpperCase(Locale.US);
		wk = lonDegs + (lonMins / 60.0) + (lonSecs / 3600.0);
		if("W".equals(lonDir)) {
			wk = -wk;
		}
		else if(!"E".equals(lonDir)) {
			return(null);
		}
		lonDegs = wk;
		GpsCoordinate temp = new GpsCoordinate(latDegs, lonDegs);
		return(temp.isValid() ? temp : null);
	}

	public static GpsCoordinate parse(String raw) {
		if(raw == null || raw.isEmpty()) {
			return(null);
		}
		try {
			java.util.regex.Matcher m = dmsPattern.matcher(raw);
			// Because the pattern is anchored at both ends, find succeeds only when the whole
			// string matches.
			if(m.find()) {
				double deg1 = Double.parseDouble(m.group(1));
				double min1 = Double.parseDouble(m.group(2));
				double sec1 = parseSeconds(m.group(3));
				String dir1 = m.group(4);
				double deg2 = Double.parseDouble(m.group(5));
				double min2 = Double.parseDouble(m.group(6));
				double sec2 = parseSeconds(m.group(7));
				String dir2 = m.group(8);

				//Assign N/S to latitude and E/W to longitude
				if(isHemisphere(dir1) && !isHemisphere(dir2)) {
					return(fromDms(deg1, min1, sec1, dir1, deg2, min2, sec2, dir2));
				}
				else if(!isHemisphere(dir1) && isHemisphere(dir2)) {
					return(fromDms(deg2, min2, sec2, dir2, deg1, min1, sec1, dir1));
				}
			}
			else if(raw.length() >= 3) { //decimal
				String[] fields = raw.split(",");
				if(fields.length >= 2) {
					double lat = Double.parseDouble(fields[0]);
					double lon = Double.parseDouble(fields[1]);
					GpsCoordinate temp = new GpsCoordinate(lat, lon);
					return(temp.isValid() ? temp : null);
				}
			}
		}
		catch(Exception x) {
		}
		return(null);
	}

	//Seconds are optional in the pattern and may use a comma as decimal separator
	private static double parseSeconds(String s) {
		return(s == null ? 0.0 : Double.parseDouble(s.replace(',', '.')));
	}

	/**
	 * Both strings are required, and exceptions thrown by parseDms are not caught here.
	 */
	public static GpsCoordinate parseDmsPair(String latDms, String lonDms) {
		if(latDms != null && lonDms != null) {
			Double lat = parseDms(latDms, true);
			Double lon = parseDms(lonDms, false);
			if(lat != null && lon != null) {
				GpsCoordinate temp = new GpsCoordinate(lat, lon);
				return(temp.isValid() ? temp : null);
			}
		}
		return(null);
	}

	private static String digitsOnly(String s) {
		String result = "";
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if(c == '.' || (c >= '0' && c <= '9')) {
				result += c;
			}
		}
		return(result);
	}

	/**
	 * Scales by 1E7, rounds half up and scales back, so 1.23456789 becomes 1.2345679.
	 */
	public static double roundTo7(double d) {
		double f = 1E7;
		return(Math.round(d * f) / f);
	}

	private static double roundTo3(double d) {
		double f = 1E3;
		return(Math.round(d * f) / f);
	}

	/**
	 * parse uses this to tell which of the two matched coordinates is the latitude.
	 */
	private static boolean isHemisphere(String s) {
		s = s.toUpperCase(Locale.US);
		return("N".equals(s) || "S".equals(s));
	}

	/**
	 * Seconds are rounded to 3 places first, so 59.9996 becomes 60.0. That value then carries into
	 * minutes and, at 60 minutes, into degrees.
	 */
	private static String formatDmsPart(double degs, double mins, double secs) {
		secs = roundTo3(secs);
		if(secs >= 60.0) {
			secs -= 60.0;
			mins++;
			if(mins >= 60.0) {
				mins -= 60.0;
				degs++;
			}
		}
		return(formatNumber(degs) + "°" + formatNumber(mins) + "'" + formatNumber(secs) + "\"");
	}

	/**
	 * The format is lat, lon, using Java's default double-to-string conversion.
	 */
	public String toDecimalString() {
		return(roundTo7(latitude) + ", " + roundTo7(longitude));
	}

	public String toDmsString() {
		return(formatDmsPart(latDegrees, latMinutes, latSeconds) + latitudeDirection + " "
				+ formatDmsPart(lonDegrees, lonMinutes, lonSeconds) + longitudeDirection);
	}
}
