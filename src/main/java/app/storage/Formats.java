/*
 * Formats counts, byte sizes, megapixels, percentages, ratios and dimensions as display strings.
 * applyLocale builds four DecimalFormat instances from a language's number settings, or from
 * US-style defaults when the code is unknown, and stores them in static fields that the format
 * methods read. Those fields are set nowhere else, so applyLocale must run before any method that
 * uses them. Sizes and megapixel values are wrapped in Unicode isolate marks so they keep
 * left-to-right order inside right-to-left text.
 */
package app.storage;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import util.Languages;

public abstract class Formats {
	
	/**
	 * Unit codes for formatBytes; each is a row index into unitDivisors and unitSuffixes, and any
	 * other value is treated as unitSi.
	 */
	public static int unitSi = 0;
	public static int unitBinary = 1;
	public static int unitBinaryShort = 2;
	
	private static char percentSymbol;
	private static char decimalSeparator;
	private static char groupingSeparator;
	private static char minusSign;
	
	private static String percentPattern;
	private static String numberPattern;
	
	private static NumberFormat percentFormat;
	private static NumberFormat percentFormatUngrouped;
	private static NumberFormat numberFormat;
	private static NumberFormat numberFormatUngrouped;
	
	/**
	 * Each row lists thresholds from largest to smallest: powers of 1000 for SI, and powers of
	 * 1024 for both binary rows.
	 */
	private static final long[][] unitDivisors = {
		{ 1000000000000L, 1000000000L, 1000000, 1000 },
		{ 1099511627776L, 1073741824L, 1048576, 1024 },
		{ 1099511627776L, 1073741824L, 1048576, 1024 }
	};
	
	/**
	 * The two binary rows share divisors and differ only in suffix: IEC names, or the shorter "KB"
	 * style.
	 */
	private static final String[][] unitSuffixes = {
		{ " TB", " GB", " MB", " kB" },
		{ " TiB", " GiB", " MiB", " KiB" },
		{ " TB", " GB", " MB", " KB" }
	};
	
	/*
	\u2066 LRI
	\u2067 RLI
	\u2068 FSI
	\u2069 PDI
	*/
	
	private static String
	wrapIsolate(String s) {
		// LRI opens a left-to-right isolate and PDI closes it, so the surrounding text direction
		// does not reorder the number and its suffix.
		return "\u2066" + s + "\u2069";
	}
	
	public static void
	applyLocale(String langCode) {
		Languages.LanguageInfo lang = Languages.findByCode(langCode);
		if (lang != null) {
			percentSymbol = lang.numberFormat.percentSign;
			percentPattern = lang.numberFormat.percentPattern;
			decimalSeparator = lang.numberFormat.decimalSeparator;
			groupingSeparator = lang.numberFormat.groupingSeparator;
			minusSign = lang.numberFormat.minusSign;
			numberPattern = lang.numberFormat.numberPattern;
		} else {
			percentSymbol = '%';
			percentPattern = "#,##0.##%";
			decimalSeparator = '.';
			groupingSeparator = ',';
			minusSign = '-';
			numberPattern = "#,##0.##";
		}
		
		// Starting from the US symbols and replacing only these four keeps every other symbol the
		// same for all languages.
		DecimalFormatSymbols syms = DecimalFormatSymbols.getInstance(Locale.US);
		syms.setPercent(percentSymbol);
		syms.setDecimalSeparator(decimalSeparator);
		syms.setGroupingSeparator(groupingSeparator);
		syms.setMinusSign(minusSign);
		
		DecimalFormat nf;
		
		// Each format shows at most two fraction digits and no trailing separator; the percent and
		// number patterns each get a grouped and an ungrouped copy.
		nf = new DecimalFormat(percentPattern, syms);
		nf.setDecimalSeparatorAlwaysShown(false);
		nf.setMinimumFractionDigits(0);
		nf.setMaximumFractionDigits(2);
		nf.setGroupingUsed(true);
		percentFormat = nf;
		
		nf = new DecimalFormat(percentPattern, syms);
		nf.setDecimalSeparatorAlwaysShown(false);
		nf.setMinimumFractionDigits(0);
		nf.setMaximumFractionDigits(2);
		nf.setGroupingUsed(false);
		percentFormatUngrouped = nf;
		
		nf = new DecimalFormat(numberPattern, syms);
		nf.setDecimalSeparatorAlwaysShown(false);
		nf.setMinimumFractionDigits(0);
		nf.setMaximumFractionDigits(2);
		nf.setGroupingUsed(true);
		numberFormat = nf;
		
		nf = new DecimalFormat(numberPattern, syms);
		nf.setDecimalSeparatorAlwaysShown(false);
		nf.setMinimumFractionDigits(0);
		nf.setMaximumFractionDigits(2);
		nf.setGroupingUsed(false);
		numberFormatUngrouped = nf;
	}
	
	public static String
	formatCount(long count) {
		return numberFormat.format(count);
	}
	
	public static String
	formatNumber(long count) {
		return formatCount(count);
	}
	
	public static String
	formatBytes(long bytes, int unit) {
		long[] divisors;
		String[] suffixes;
		if (unit == unitBinaryShort) {
			divisors = unitDivisors[2];
			suffixes = unitSuffixes[2];
		} else if (unit == unitBinary) {
			divisors = unitDivisors[1];
			suffixes = unitSuffixes[1];
		} else {
			divisors = unitDivisors[0];
			suffixes = unitSuffixes[0];
		}
		
		String s;
		// The first threshold the value reaches picks the unit: formatBytes(1536, unitBinary)
		// passes 1024 and gives "1.5 KiB", while 999 bytes in SI falls through to "999 B".
		if (bytes >= divisors[0]) {
			s = numberFormat.format((double)bytes / divisors[0]) + suffixes[0];
		} else if (bytes >= divisors[1]) {
			s = numberFormat.format((double)bytes / divisors[1]) + suffixes[1];
		} else if (bytes >= divisors[2]) {
			s = numberFormat.format((double)bytes / divisors[2]) + suffixes[2];
		} else if (bytes >= divisors[3]) {
			s = numberFormat.format((double)bytes / divisors[3]) + suffixes[3];
		} else {
			s = numberFormat.format(bytes) + " B";
		}
		return wrapIsolate(s);
	}
	
	public static String
	formatSize(long bytes) {
		return formatBytes(bytes, unitSi);
	}
	
	public static String
	formatMegapixels(int width, int height) {
		// Casting to long before multiplying keeps large dimensions from overflowing int; 4000 by
		// 3000 gives 12,000,000 pixels and "12 MP".
		return wrapIsolate(numberFormat.format((long)width * height / 1000000.0) + " MP");	
	}
	
	public static String
	formatMegapixelCount(long count) {
		return wrapIsolate(numberFormat.format(count / 1000000.0) + " MP");	
	}
	
	public static String
	formatPlainNumber(long count) {
		return numberFormatUngrouped.format(count);
	}
	
	public static String
	formatPercentHundredths(long number) {
		// The percent pattern multiplies by 100 again, so 50 becomes 0.5 and then "50%"; 1250
		// shows as "1,250%" here and as "1250%" in the ungrouped variants.
		return percentFormat.format(number / 100.0);
	}
	
	public static String
	getPercentSymbol() {
		return String.valueOf(percentSymbol);
	}
	
	public static String
	formatPercentHundredthsDouble(double number) {
		return percentFormatUngrouped.format(number / 100.0);
	}
	
	public static String
	formatPercentHundredthsLong(long number) {
		return percentFormatUngrouped.format(number / 100.0);
	}
	
	public static String
	formatRegion(int x, int y, int w, int h) {
		return (x + "," + y + " - " + w + " × " + h);
	}
	
	public static String
	formatRatio(int x, int y) {
		return (x + " : " + y);
	}
	
	public static String
	formatFloatRatio(float x, float y) {
		// Whole values drop the ".0": 16f and 9f give "16 : 9", while 1.5f stays "1.5".
		String s = ((x == (int)x) ? ("" + (int)x) : ("" + x)) + " : ";
		s += ((y == (int)y) ? ("" + (int)y) : ("" + y));
		return s;
	}
	
	public static String
	formatFloatDimensions(float w, float h) {
		return (w + " × " + h);
	}
	
	public static String
	formatDimensions(int w, int h) {
		return (w + " × " + h);
	}
	
	public static String
	formatTrimmedDimensions(float w, float h) {
		String s = ((w == (int)w) ? ("" + (int)w) : ("" + w)) + " × ";
		s += ((h == (int)h) ? ("" + (int)h) : ("" + h));
		return s;
	}
	
	public static String
	formatDimensionsWithMegapixels(int w, int h) {
		String s = w + " × " + h;
		s += " - ";
		s += wrapIsolate(numberFormat.format((long)w * h / 1000000.0) + " MP");	
		return s;
	}
}
