/*
 * Holds the density that every new size starts from.
 */
package units;

public abstract class SizeDefaults {

	/**
	 * The density a new size starts with, in pixels per inch (SizeFormat unit 1).
	 */
	public static final float defaultDensity = 300f;
}
