/*
 * Angle helper; Java's % keeps the sign of the dividend, so negative results need the extra 360.
 */
package geom;

public abstract class AngleUtils {

	/**
	 * The same angle in 0..359 degrees: -90 gives 270, 450 gives 90.
	 */
	public static int normalizeDegrees(int degrees) {
		int result = degrees % 360;
		return result < 0 ? result + 360 : result;
	}
}
