package lib.image.filter.jni;

import android.graphics.Bitmap;
import log.Log2;

/** 이미지 프로세싱 시 필요한 네이티브 메서드
 */
public class LNativeFilter {
	static {
		try {
			// If the library fails to load, the error is only logged, so the class still
			// initializes and every native call below then throws UnsatisfiedLinkError.
			System.loadLibrary("iudeskimage29");
		} catch (UnsatisfiedLinkError e) {
			Log2.logError(e);
		}
	}
	public static native void applyWhiten(Bitmap src, Bitmap dst, float gamma, int offset);

	public static native void applyDenoiseSmooth(Bitmap src, Bitmap dst, int radius, int threshold, int offset);

	/**
	 * Mean blur
	 *
	 * @param src
	 * @param dst
	 * @param radius radius of blur
	 */
	public static native void applyBlur(Bitmap src, Bitmap dst, int radius);

	/** Median blur
	 *
	 * @param src
	 * @param dst
	 * @param radius radius of blur
	 */
	public static native void applyMedian(Bitmap src, Bitmap dst, int radius);

    /** Smart blur
     *
     * @param src
     * @param dst
     * @param radius radius of blur
     * @param jump jump of blur
     * @param threshold threshold of blur
     */
    public static native void applySmartBlur(Bitmap src, Bitmap dst, int radius, int jump, int threshold);

	/**
	 * Static synchronized methods all lock on LNativeFilter.class. These path-based store and
	 * restore calls, and the other synchronized natives below, therefore run one at a time across
	 * threads. Unsynchronized natives take no lock and may run concurrently with them.
	 */
	public static synchronized native boolean storeAlpha(Bitmap src, String path);
	public static synchronized native boolean storeBitmap(Bitmap src, String path);
	public static synchronized native boolean storeAlpha2(Bitmap src, String path);
	public static synchronized native boolean restoreAlpha(Bitmap src, String path);
	public static synchronized native boolean restoreBitmap(Bitmap src, String path);
	public static synchronized native boolean restoreScaledBitmap(Bitmap src, String path);
	public static native void resize(Bitmap src, Bitmap dst, int shift);
	public static native void scale(Bitmap src, Bitmap dst);
	
	public static native void applyBlurA8(Bitmap src, Bitmap dst, int radius, int[] width);
	public static native void applyBlurAlpha(Bitmap src, Bitmap dst, int radius, int[] hist);
	
	/** Flood fill
	 *
	 * @param src
	 * @param x x position of seed
	 * @param y y position of seed
     * @param color fill color
	 * @param tolerance tolerance of the area
     * @param mode fill mode */
	public static synchronized native void applyFloodFill(Bitmap src, int x, int y, int color, int tolerance, int mode);

	/**
	 * Shares the class lock with the store/restore calls, so a cutout never overlaps a store or
	 * restore on another thread.
	 */
	public static synchronized native void applyCutout(Bitmap src, Bitmap dst, int handle, int x, int y, int offset);
	public static synchronized native void applyCutoutFinal(Bitmap src, Bitmap dst, String path);
	public static synchronized native void applyCutoutInvertMask(Bitmap src, Bitmap dst);
	public static synchronized native void mergeBitmap(Bitmap bitmap, Bitmap src, String mask, boolean mode);
	/**
	 * Synchronized like the calls above, so it waits while any of them is running.
	 */
	public static synchronized native String getAbiName();

	public static native void copyPixels(Bitmap src, Bitmap dst);
	public static native int hasAlpha(Bitmap bitmap, int mode);
	/**
	 * Returns void, so any result can only come back through the caller-allocated pad array.
	 */
	public static native void getPadding(Bitmap bitmap, int[] pad);

	public static native void applySobel(Bitmap src, Bitmap dst, int overall, float weight);
	public static native void applyVibrance(Bitmap src, Bitmap dst, int scale, int overall);
	public static native void applySketch(Bitmap src, Bitmap dst, int option);

	public static native void applyOilPaint(Bitmap src, Bitmap dst, int iteration, int treshold);

	/** Perspective correcter filter
	 *
	 * @param src
	 * @param dst
     * @param dxy corner points */
	public static native void applyPerspective(Bitmap src, Bitmap dst, float[] dxy, boolean mode);

	public static native void applyFishEye(Bitmap src, Bitmap dst, int x, int y, float start, boolean mode);

	public static native void applyUnderwater(Bitmap src, Bitmap dst, int step, int height, boolean mode);

	public static native void applySobelColor(Bitmap src, Bitmap dst, int overall, float step);

	public static native void applyDiffuse(Bitmap src, Bitmap dst, int step);
	public static native void applyZoomBlur(Bitmap src, Bitmap dst, int x, int y, int step, boolean mode);

	public static native void applyConvolutionMatrix(Bitmap src, Bitmap dst, int[] matrix, int div, int bias);

	public static native void applyGrayConvolutionMatrix(Bitmap src, Bitmap dst, int[] matrix, int div, int bias);

	public static native void applyRedEyeFull(Bitmap src, Bitmap dst, int step);
	public static native void applyBloom(Bitmap src, Bitmap dst, int threshold, int blur, int amount);

	public static native void applyFlipX(Bitmap src, Bitmap dst);
	public static native void applyFlipY(Bitmap src, Bitmap dst);

	public static native void applyColorMapRGB(Bitmap src, Bitmap dst, int[] r, int[] g, int[] b);
	public static native void applyColorMapY(Bitmap src, Bitmap dst, int[] y);
	public static native void applyColorMapA(Bitmap src, Bitmap dst, int[] a);
	public static native void applyChannelMixer(Bitmap src, Bitmap dst, int[] data);
	public static native void applyColorMatrix(Bitmap src, Bitmap dst, float[] data);
	public static native void applyBlendColor(Bitmap src, Bitmap dst, int color, int type);
	public static native void applyThresholdY(Bitmap src, Bitmap dst, int index, int start, int end);
	public static native void applyUnsharpMask(Bitmap src, Bitmap dst, int radius, int amount, int threshold);
	public static native boolean applyWhiteBalance(Bitmap src, Bitmap dst, int temperature, int tint, boolean darkmode);
	public static native void applyColorSplashRgb(Bitmap src, Bitmap dst, int r, int g, int b);
	public static native void applyColorSplashHue(Bitmap src, Bitmap dst, int startHue, int width, int smooth, int alpha, boolean section);
	/**
	 * Returns void, so the histogram can only come back through the caller-allocated array(s). The
	 * same holds for getHistogramRGB.
	 */
	public static native void getHistogramY(Bitmap src, long[] h);
	public static native void getHistogramRGB(Bitmap src, long[] r, long[] g, long[] b);

	/**
	 * 렌즈 왜곡을 보정 한다.
	 */
	public static native void applyLensCorrection(Bitmap src, Bitmap dst, float k1, float k2, boolean debug);

	/**
	 * 픽셀레이트를 적용 한다.
	 */
	public static native void applyPixelate(Bitmap src, Bitmap dst, int size);

	public static native void applyBlendBacklight(Bitmap src, Bitmap dst, int red, int amount);

	/**
	 * 비네팅을 적용 한다.
	 */
	public static native void applyVignette(Bitmap src, Bitmap dst, int x, int y, int radius, int amount, int r, int round);
}
