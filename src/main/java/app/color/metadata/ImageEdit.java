/*
 * Holds a pixel density as a unit kind and a whole-number size, and converts it between the forms
 * used by EXIF, PNG pHYs, JFIF and a settings string. A density counts only when isValid holds:
 * kind 1 to 3 and a size above zero. The export methods read kind and size without that check.
 * setKind keeps the density when it switches units, while setSize and setDensity overwrite both
 * fields as given.
 */
package app.color.metadata;

import android.content.Context;

import java.util.Locale;

/**
 * A pixel density: a size in pixels per unit and the kind of unit, 1 pixels per inch, 2 pixels
 * per centimetre, 3 pixels per millimetre; kind 0 holds no density. set and getUnit/getValue speak
 * the EXIF form, where ResolutionUnit 2 is the inch and 3 the centimetre; a density per millimetre
 * is given there per centimetre.
 */
public class ImageEdit {

	private int kind;
	private int size;

	public ImageEdit() {
		reset();
	}

	public void reset() {
		kind = 0;
		size = 0;
	}

	/**
	 * unit is the EXIF ResolutionUnit (2 inch, 3 centimetre). Any other unit keeps the value but
	 * holds no density.
	 */
	public void set(int unit, int value) {
		// EXIF has no millimetre unit, so this method never sets kind 3.
		kind = (unit == 2) ? 1 : ((unit == 3) ? 2 : 0);
		size = value;
	}

	public void set(ImageEdit other) {
		copyFrom(other);
	}

	public void copyFrom(ImageEdit other) {
		if (other != null) {
			kind = other.kind;
			size = other.size;
		} else {
			reset();
		}
	}

	public void merge(ImageEdit other) {
		copyFrom(other);
	}

	/**
	 * Copies a density read from a file. A file without one (null) leaves this one unchanged.
	 */
	public void applyDensity(ImageEdit other) {
		if (other != null) {
			copyFrom(other);
		}
	}

	/**
	 * EXIF ResolutionUnit of the density: 2 for the inch, 3 for the centimetre and the
	 * millimetre, 1 when there is none.
	 */
	public int getUnit() {
		if (kind == 1) {
			return 2;
		} else if (kind == 2 || kind == 3) {
			return 3;
		}
		return 1;
	}

	/**
	 * The density in the unit getUnit names.
	 */
	public int getValue() {
		// A per-millimetre size is given per centimetre: 12 px/mm gives 120.
		return (kind == 3) ? size * 10 : size;
	}

	public int intValue() {
		return getValue();
	}

	public int getKind() {
		return kind;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size, int kind) {
		this.size = size;
		this.kind = kind;
	}

	/**
	 * kind is the unit picker's: 1 inch, 2 centimetre. Same as setSize.
	 */
	public void setDensity(int value, int kind) {
		setSize(value, kind);
	}

	/**
	 * Takes a PNG pHYs chunk: units 1 means pixels per metre, which is kept per inch; units 0 only
	 * gives the aspect ratio and holds no density.
	 */
	public void setDensity(byte units, int px, int py) {
		if (units == 1 && px > 0) {
			kind = 1;
			// Metres to inches: 2835 px/m * 0.0254 rounds to 72. py is not used, so a non-square
			// density keeps only its x value.
			size = (int)Math.round(px * 0.0254);
		} else {
			reset();
		}
	}

	/**
	 * Changes the unit and converts the size to it, so the density stays the same.
	 */
	public void setKind(int newKind) {
		if (newKind == kind) {
			return;
		}
		if (size > 0 && kind >= 1 && kind <= 3 && newKind >= 1 && newKind <= 3) {
			// Converts through pixels per inch. 72 px/in becomes 72 / 2.54 = 28.35, so 28 px/cm;
			// going back gives 28 * 2.54 = 71.12, so 71. Each change rounds, so a round trip can
			// lose a pixel.
			double perInch = size * unitsPerInch(kind);
			size = (int)Math.round(perInch / unitsPerInch(newKind));
		}
		kind = newKind;
	}

	/**
	 * How many of the unit fit in an inch. Kind 0 and unknown kinds count as inches.
	 */
	private static double unitsPerInch(int kind) {
		if (kind == 2) {
			return 2.54;
		} else if (kind == 3) {
			return 25.4;
		}
		return 1.0;
	}

	public boolean isValid() {
		return kind >= 1 && kind <= 3 && size > 0;
	}

	public boolean isSet() {
		return isValid();
	}

	public boolean hasDensity() {
		return isValid();
	}

	/**
	 * Pixels per metre, as a PNG pHYs chunk holds it.
	 */
	public int getDensityX() {
		// A per-inch 72 gives 72 / 0.0254 = 2834.6, so 2835. A centimetre size is multiplied by
		// 100, a millimetre size by 1000.
		return (int)Math.round(size * unitsPerInch(kind) / 0.0254);
	}

	/**
	 * The pHYs unit specifier: 1, the metre.
	 */
	public int getDensityY() {
		return 1;
	}

	/**
	 * JFIF density units: 1 dots per inch, 2 dots per centimetre.
	 */
	public int getJfifUnits() {
		// Millimetre sizes are reported per centimetre, matching getJfifValue.
		return (kind == 1) ? 1 : 2;
	}

	/**
	 * JFIF density in getJfifUnits.
	 */
	public int getJfifValue() {
		return (kind == 3) ? size * 10 : size;
	}

	/**
	 * Inverse of toSettingsString: "kind:size". Anything else holds no density.
	 */
	public void parse(String text) {
		// Kind and size are taken as written, without a range check, so "9:72" parses but isValid
		// stays false.
		reset();
		if (text == null) {
			return;
		}
		int cut = text.indexOf(':');
		if (cut <= 0) {
			return;
		}
		try {
			int k = Integer.parseInt(text.substring(0, cut).trim());
			int v = Integer.parseInt(text.substring(cut + 1).trim());
			kind = k;
			size = v;
		} catch (NumberFormatException e) {
			reset();
		}
	}

	public String toSettingsString() {
		return kind + ":" + size;
	}

	public String serialize() {
		return toSettingsString();
	}

	public String getText(Context context) {
		return describe();
	}

	public String describe() {
		if (!isValid()) {
			return "-";
		}
		String unit = (kind == 1) ? "in" : ((kind == 2) ? "cm" : "mm");
		return String.format(Locale.US, "%d px/%s", size, unit);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ImageEdit)) {
			return false;
		}
		ImageEdit other = (ImageEdit)o;
		return kind == other.kind && size == other.size;
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal densities hash alike.
		return kind * 31 + size;
	}

	@Override
	public String toString() {
		return describe();
	}
}
