/*
 * Converts and formats sizes between pixels and five length units, indexed 0 to 5 in names and
 * inches. Every unit passes through checkUnit, so an out-of-range unit is treated as pixels
 * instead of throwing. convertSize goes through inches: a length is multiplied into inches, and
 * pixels are divided by the density in px/in. formatSize and formatLabel round with roundSize,
 * then print through formatNumber.
 */
package units;

import android.content.Context;

import java.util.Locale;

/**
 * Units of an image or paper size. 0 is pixels; 1 to 5 are lengths: inches, points (1/72 in),
 * picas (1/6 in), centimetres and millimetres. A density is given in pixels per length unit (1 to
 * 5), so px/in is the usual dpi. Pixel values are whole numbers; lengths and densities keep two
 * decimals.
 */
public abstract class SizeFormat {

	private static final String[] names = {"px", "in", "pt", "pc", "cm", "mm"};

	/**
	 * Inches in one of each unit; 0 for pixels, which have no length of their own.
	 */
	private static final float[] inches = {0f, 1f, 1f / 72f, 1f / 6f, 1f / 2.54f, 1f / 25.4f};

	private static int checkUnit(int unit) {
		// Unknown units fall back to 0, so 7 or -1 behave as px.
		return (unit >= 0 && unit < names.length) ? unit : 0;
	}

	/**
	 * The short name that stands in the user interface ("px", "in", ...).
	 */
	public static String getUnitName(Context context, int unit) {
		// Gives the same token as unitToString, so the shown name and the stored name always
		// match.
		return names[checkUnit(unit)];
	}

	/**
	 * The token a unit is stored as; parseUnit reads it back.
	 */
	public static String unitToString(int unit) {
		return names[checkUnit(unit)];
	}

	/**
	 * An unknown or null token gives defaultUnit.
	 */
	public static int parseUnit(String text, int defaultUnit) {
		if (text != null) {
			for (int i = 0; i < names.length; i++) {
				// Matching ignores case and surrounding spaces: " CM " parses as 4.
				if (names[i].equalsIgnoreCase(text.trim())) {
					return i;
				}
			}
		}
		return defaultUnit;
	}

	/**
	 * Pixels are rounded to whole numbers, lengths to two decimals.
	 */
	public static float roundSize(float value, int unit) {
		if (checkUnit(unit) == 0) {
			// Math.round returns an int, which is widened back to float: 12.5 px gives 13.
			return Math.round(value);
		}
		// 8.499 becomes 8.5, because 849.9 rounds to 850.
		return Math.round(value * 100f) / 100f;
	}

	public static float roundDensity(float value, int densityUnit) {
		// The density unit plays no part; every density keeps two decimals.
		return Math.round(value * 100f) / 100f;
	}

	/**
	 * A length converted from pixels is never shown as 0 while there is at least one pixel: it is
	 * raised to the smallest value that two decimals can show.
	 */
	public static float adjustSize(float value, int unit) {
		// Example: 1 px at 300 px/in is about 0.0085 cm, which is shown as 0.01 rather than 0.
		if (checkUnit(unit) != 0 && value > 0f && value < 0.01f) {
			return 0.01f;
		}
		return value;
	}

	/**
	 * Whole numbers print without decimals ("300", "8.5", "0.25").
	 */
	public static String formatSize(float value, int unit) {
		return formatNumber(roundSize(value, unit));
	}

	public static String formatDensity(float value, int densityUnit) {
		return formatNumber(roundDensity(value, densityUnit));
	}

	/**
	 * "<width> × <height> <unit>", for example "8.5 × 11 in".
	 */
	public static String formatLabel(Context context, float width, float height, int unit) {
		return formatSize(width, unit) + " \u00d7 " + formatSize(height, unit) + " " + getUnitName(context, unit);
	}

	private static String formatNumber(float value) {
		// A value without a fraction prints through the long cast: 300.0 prints "300".
		if (value == (long) value) {
			return String.format(Locale.US, "%d", (long) value);
		}
		String text = String.format(Locale.US, "%.2f", value);
		// Trailing zeros of the decimals are dropped: 8.50 prints 8.5.
		while (text.endsWith("0")) {
			text = text.substring(0, text.length() - 1);
		}
		return text;
	}

	/**
	 * A density of fromUnit (pixels per fromUnit) as pixels per toUnit: 300 px/in is 118.11 px/cm.
	 */
	public static float convertDensity(float value, int fromUnit, int toUnit) {
		float from = inches[checkUnit(fromUnit)];
		float to = inches[checkUnit(toUnit)];
		// Pixels have the factor 0, so when either unit is pixels the density is returned
		// unchanged.
		if (from == 0f || to == 0f) {
			return value;
		}
		// Pixels per unit grow with the unit's length: 300 px/in × (1/2.54) / 1 ≈ 118.11 px/cm.
		return value * to / from;
	}

	/**
	 * A size of fromUnit in toUnit. Between pixels and lengths the density, given in pixels per
	 * densityUnit, makes the step: 300 px at 300 px/in are 1 in.
	 */
	public static float convertSize(float value, int fromUnit, float density, int densityUnit, int toUnit) {
		fromUnit = checkUnit(fromUnit);
		toUnit = checkUnit(toUnit);
		if (fromUnit == toUnit) {
			return value;
		}
		// Pixels per inch.
		float dpi = convertDensity(density, densityUnit, 1);
		float valueInches;
		if (fromUnit == 0) {
			// Without a positive density pixels cannot become a length, so the result is 0.
			if (dpi <= 0f) {
				return 0f;
			}
			valueInches = value / dpi;
		} else {
			// For example, 2.54 cm × (1/2.54) gives 1 in.
			valueInches = value * inches[fromUnit];
		}
		if (toUnit == 0) {
			// With a density given per pixel, convertDensity returns the density unchanged, so it
			// is read as px/in here. Example: 1 in at 300 px/in gives 300 px.
			return valueInches * dpi;
		}
		// For example, 1 in ÷ (1/72) gives 72 pt.
		return valueInches / inches[toUnit];
	}
}
