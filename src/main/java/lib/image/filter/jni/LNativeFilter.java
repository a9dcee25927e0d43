package lib.image.filter.jni;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.util.Random;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import log.Log2;

/** 이미지 프로세싱 시 필요한 네이티브 메서드
 *
 * The image code of the program: every method works on the pixels of the bitmaps in Java. The
 * colours are read and written as non-premultiplied ARGB; src and dst may be the same bitmap.
 * When src and dst differ in size, the area they share is processed.
 */
public class LNativeFilter {
	static {
		try {
			// The native library is optional: the Java bodies below do the work, so a failed load
			// is only logged and the class still initializes.
			System.loadLibrary("iudeskimage29");
		} catch (UnsatisfiedLinkError e) {
			Log2.logError(e);
		}
	}

	/**
	 * Whitens the image (teeth, skin, paper): every channel goes through out = 255 * (in / 255)^(1
	 * / gamma) and then gets offset added. A gamma above 1 lightens the mid tones.
	 */
	public static void applyWhiten(Bitmap src, Bitmap dst, float gamma, int offset) {
		int[] lut = new int[256];
		double g = gamma > 0 ? 1.0 / gamma : 1.0;
		for (int i = 0; i < 256; i++) {
			lut[i] = clamp((int) (Math.pow(i / 255.0, g) * 255.0 + 0.5) + offset);
		}
		applyColorMapRGB(src, dst, lut, lut, lut);
	}

	/**
	 * Edge-preserving smoothing: each pixel becomes the mean of the pixels within radius whose
	 * channels all differ from it by at most threshold. offset is the step between the sampled
	 * pixels (1 samples every pixel).
	 */
	public static void applyDenoiseSmooth(Bitmap src, Bitmap dst, int radius, int threshold, int offset) {
		Img s = new Img(src, dst);
		int[] out = selectiveMean(s.p, s.w, s.h, Math.max(radius, 0), Math.max(offset, 1), Math.max(threshold, 0));
		s.put(dst, out);
	}

	/**
	 * Mean blur
	 *
	 * @param src
	 * @param dst
	 * @param radius radius of blur
	 */
	public static void applyBlur(Bitmap src, Bitmap dst, int radius) {
		Img s = new Img(src, dst);
		if (radius > 0) {
			boxBlurArgb(s.p, s.w, s.h, radius);
		}
		s.put(dst, s.p);
	}

	/** Median blur
	 *
	 * @param src
	 * @param dst
	 * @param radius radius of blur
	 */
	public static void applyMedian(Bitmap src, Bitmap dst, int radius) {
		Img s = new Img(src, dst);
		int w = s.w, h = s.h;
		int[] p = s.p;
		int[] out = new int[w * h];
		if (radius <= 0) {
			s.put(dst, p);
			return;
		}
		int[][] hist = new int[4][256];
		int count = (2 * radius + 1) * (2 * radius + 1);
		int half = count / 2;
		for (int y = 0; y < h; y++) {
			for (int[] hh : hist) java.util.Arrays.fill(hh, 0);
			// window for x = 0
			for (int dy = -radius; dy <= radius; dy++) {
				int row = clampI(y + dy, 0, h - 1) * w;
				for (int dx = -radius; dx <= radius; dx++) {
					add(hist, p[row + clampI(dx, 0, w - 1)], 1);
				}
			}
			for (int x = 0; x < w; x++) {
				out[y * w + x] = Color.argb(median(hist[0], half), median(hist[1], half), median(hist[2], half), median(hist[3], half));
				if (x + 1 < w) {
					int xOut = clampI(x - radius, 0, w - 1);
					int xIn = clampI(x + radius + 1, 0, w - 1);
					for (int dy = -radius; dy <= radius; dy++) {
						int row = clampI(y + dy, 0, h - 1) * w;
						add(hist, p[row + xOut], -1);
						add(hist, p[row + xIn], 1);
					}
				}
			}
		}
		s.put(dst, out);
	}

    /** Smart blur
     *
     * @param src
     * @param dst
     * @param radius radius of blur
     * @param jump jump of blur
     * @param threshold threshold of blur
     */
    public static void applySmartBlur(Bitmap src, Bitmap dst, int radius, int jump, int threshold) {
		Img s = new Img(src, dst);
		int[] out = selectiveMean(s.p, s.w, s.h, Math.max(radius, 0), Math.max(jump, 1), Math.max(threshold, 0));
		s.put(dst, out);
	}

	/**
	 * Static synchronized methods all lock on LNativeFilter.class. These path-based store and
	 * restore calls, and the other synchronized natives below, therefore run one at a time across
	 * threads. Unsynchronized natives take no lock and may run concurrently with them.
	 *
	 * The files hold "LNF1", the kind (0 = ARGB pixels, 1 = alpha only), the width, the height and
	 * the deflated pixel data.
	 */
	public static synchronized boolean storeAlpha(Bitmap src, String path) {
		return store(src, path, 1);
	}

	public static synchronized boolean storeBitmap(Bitmap src, String path) {
		return store(src, path, 0);
	}

	public static synchronized boolean storeAlpha2(Bitmap src, String path) {
		return store(src, path, 1);
	}

	/** Replaces the alpha of src with the stored alpha; the sizes must match. */
	public static synchronized boolean restoreAlpha(Bitmap src, String path) {
		Stored st = load(path);
		if (st == null || st.w != src.getWidth() || st.h != src.getHeight()) {
			return false;
		}
		Img s = new Img(src, src);
		for (int i = 0; i < s.p.length; i++) {
			int a = st.kind == 1 ? st.data[i] : (st.data[i] >>> 24);
			s.p[i] = (a << 24) | (s.p[i] & 0xFFFFFF);
		}
		s.put(src, s.p);
		return true;
	}

	/** Writes the stored pixels back into src; the sizes must match. */
	public static synchronized boolean restoreBitmap(Bitmap src, String path) {
		Stored st = load(path);
		if (st == null || st.kind != 0 || st.w != src.getWidth() || st.h != src.getHeight()) {
			return false;
		}
		src.setPixels(st.data, 0, st.w, 0, 0, st.w, st.h);
		return true;
	}

	/** Writes the stored pixels into src, scaled (bilinear) to the size of src. */
	public static synchronized boolean restoreScaledBitmap(Bitmap src, String path) {
		Stored st = load(path);
		if (st == null || st.kind != 0) {
			return false;
		}
		int w = src.getWidth(), h = src.getHeight();
		int[] out = new int[w * h];
		float sx = st.w / (float) w, sy = st.h / (float) h;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				out[y * w + x] = bilinear(st.data, st.w, st.h, (x + 0.5f) * sx - 0.5f, (y + 0.5f) * sy - 0.5f);
			}
		}
		src.setPixels(out, 0, w, 0, 0, w, h);
		return true;
	}

	/**
	 * Shrinks src by 2^shift into dst: each dst pixel is the mean of a 2^shift x 2^shift block.
	 */
	public static void resize(Bitmap src, Bitmap dst, int shift) {
		int sw = src.getWidth(), sh = src.getHeight();
		int[] p = pixels(src);
		int f = 1 << Math.max(shift, 0);
		int w = dst.getWidth(), h = dst.getHeight();
		int[] out = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				for (int j = 0; j < f; j++) {
					int yy = y * f + j;
					if (yy >= sh) break;
					for (int i = 0; i < f; i++) {
						int xx = x * f + i;
						if (xx >= sw) break;
						int c = p[yy * sw + xx];
						a += c >>> 24; r += (c >> 16) & 0xFF; g += (c >> 8) & 0xFF; b += c & 0xFF; n++;
					}
				}
				out[y * w + x] = n == 0 ? 0 : Color.argb(a / n, r / n, g / n, b / n);
			}
		}
		dst.setPixels(out, 0, w, 0, 0, w, h);
	}

	/** Scales src to the size of dst (bilinear). */
	public static void scale(Bitmap src, Bitmap dst) {
		int sw = src.getWidth(), sh = src.getHeight();
		int[] p = pixels(src);
		int w = dst.getWidth(), h = dst.getHeight();
		int[] out = new int[w * h];
		float fx = sw / (float) w, fy = sh / (float) h;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				out[y * w + x] = bilinear(p, sw, sh, (x + 0.5f) * fx - 0.5f, (y + 0.5f) * fy - 0.5f);
			}
		}
		dst.setPixels(out, 0, w, 0, 0, w, h);
	}

	/**
	 * Blurs the alpha of src (an ALPHA_8 mask or any bitmap) into dst; the colour of dst is taken
	 * from src. The array is scratch space of the caller and may be null.
	 */
	public static void applyBlurA8(Bitmap src, Bitmap dst, int radius, int[] width) {
		blurAlpha(src, dst, radius);
	}

	public static void applyBlurAlpha(Bitmap src, Bitmap dst, int radius, int[] hist) {
		blurAlpha(src, dst, radius);
	}

	/** Flood fill
	 *
	 * @param src
	 * @param x x position of seed
	 * @param y y position of seed
	 * @param tolerance tolerance of the area, 0..100 percent of the largest colour difference
	 * @param mode fill mode: 0 fills the connected area, any other value every matching pixel
	 * @param color fill color */
	public static synchronized void applyFloodFill(Bitmap src, int x, int y, int tolerance, int mode, int color) {
		Img s = new Img(src, src);
		int w = s.w, h = s.h;
		if (x < 0 || y < 0 || x >= w || y >= h) {
			return;
		}
		boolean[] mask = selectSimilar(s.p, w, h, x, y, tolerance * 255 / 100, mode == 0);
		for (int i = 0; i < mask.length; i++) {
			if (mask[i]) s.p[i] = color;
		}
		s.put(src, s.p);
	}

	/**
	 * Shares the class lock with the store/restore calls, so a cutout never overlaps a store or
	 * restore on another thread.
	 *
	 * Selects the area connected to x,y whose colour is within offset (0..255) of the seed and
	 * writes it into the alpha of dst (the cut-out mask): handle 0 makes the selection the new
	 * mask, 1 adds it to the mask and 2 removes it. The colours of dst come from src.
	 */
	public static synchronized void applyCutout(Bitmap src, Bitmap dst, int handle, int x, int y, int offset) {
		Img s = new Img(src, dst);
		int w = s.w, h = s.h;
		int[] d = pixels(dst);
		int dw = dst.getWidth();
		if (x < 0 || y < 0 || x >= w || y >= h) {
			return;
		}
		boolean[] mask = selectSimilar(s.p, w, h, x, y, offset, true);
		int[] out = new int[w * h];
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				int k = j * w + i;
				int oldA = d[j * dw + i] >>> 24;
				int a;
				if (handle == 1) {
					a = mask[k] ? 255 : oldA;
				} else if (handle == 2) {
					a = mask[k] ? 0 : oldA;
				} else {
					a = mask[k] ? 255 : 0;
				}
				out[k] = (a << 24) | (s.p[k] & 0xFFFFFF);
			}
		}
		s.put(dst, out);
	}

	/**
	 * Writes src into dst keeping only the pixels of the mask stored at path (see storeAlpha):
	 * each alpha is multiplied by the mask.
	 */
	public static synchronized void applyCutoutFinal(Bitmap src, Bitmap dst, String path) {
		Img s = new Img(src, dst);
		Stored st = load(path);
		for (int i = 0; i < s.p.length; i++) {
			int m = 255;
			if (st != null && st.w == s.w && st.h == s.h) {
				m = st.kind == 1 ? st.data[i] : (st.data[i] >>> 24);
			}
			int a = (s.p[i] >>> 24) * m / 255;
			s.p[i] = (a << 24) | (s.p[i] & 0xFFFFFF);
		}
		s.put(dst, s.p);
	}

	/** Inverts the alpha (the mask) of src into dst; the colours stay. */
	public static synchronized void applyCutoutInvertMask(Bitmap src, Bitmap dst) {
		Img s = new Img(src, dst);
		for (int i = 0; i < s.p.length; i++) {
			s.p[i] = ((255 - (s.p[i] >>> 24)) << 24) | (s.p[i] & 0xFFFFFF);
		}
		s.put(dst, s.p);
	}

	/**
	 * Blends src over bitmap through the mask stored at mask (see storeAlpha); mode true inverts
	 * the mask. Without a readable mask src is blended through its own alpha.
	 */
	public static synchronized void mergeBitmap(Bitmap bitmap, Bitmap src, String mask, boolean mode) {
		Img base = new Img(bitmap, bitmap);
		int sw = src.getWidth();
		int[] sp = pixels(src);
		Stored st = mask != null ? load(mask) : null;
		int w = Math.min(base.w, sw), h = Math.min(base.h, src.getHeight());
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int k = y * base.w + x;
				int c = sp[y * sw + x];
				int m;
				if (st != null && st.w == base.w && st.h == base.h) {
					m = st.kind == 1 ? st.data[k] : (st.data[k] >>> 24);
				} else {
					m = c >>> 24;
				}
				if (mode) m = 255 - m;
				base.p[k] = mix(base.p[k], c | 0xFF000000, m);
			}
		}
		base.put(bitmap, base.p);
	}

	/**
	 * Synchronized like the calls above, so it waits while any of them is running.
	 */
	public static synchronized String getAbiName() {
		String[] abis = Build.SUPPORTED_ABIS;
		if (abis != null && abis.length > 0 && abis[0] != null) {
			return abis[0];
		}
		return System.getProperty("os.arch", "");
	}

	public static void copyPixels(Bitmap src, Bitmap dst) {
		Img s = new Img(src, dst);
		s.put(dst, s.p);
	}

	/**
	 * Mode 0 returns 1 when some pixel is not fully opaque and 0 otherwise; any other mode returns
	 * the number of such pixels.
	 */
	public static int hasAlpha(Bitmap bitmap, int mode) {
		int[] p = pixels(bitmap);
		int n = 0;
		for (int c : p) {
			if ((c >>> 24) != 0xFF) {
				if (mode == 0) return 1;
				n++;
			}
		}
		return n;
	}

	/**
	 * Returns void, so any result can only come back through the caller-allocated pad array.
	 *
	 * pad gets the empty border of the bitmap: the number of columns at the left, rows at the top,
	 * columns at the right and rows at the bottom made only of transparent pixels. A plain border
	 * of any other colour is content.
	 */
	public static void getPadding(Bitmap bitmap, int[] pad) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] p = pixels(bitmap);
		int top = 0, bottom = 0, left = 0, right = 0;
		int c = Color.TRANSPARENT;
		while (top < h && rowIs(p, w, top, c)) top++;
		while (bottom < h - top && rowIs(p, w, h - 1 - bottom, c)) bottom++;
		while (left < w && colIs(p, w, h, left, c)) left++;
		while (right < w - left && colIs(p, w, h, w - 1 - right, c)) right++;
		if (top + bottom >= h || left + right >= w) {
			// a fully transparent bitmap has no content to keep: no padding
			top = bottom = left = right = 0;
		}
		pad[0] = left;
		pad[1] = top;
		pad[2] = right;
		pad[3] = bottom;
	}

	/**
	 * Edges (Sobel) of the brightness: out = |gradient| * weight, grey. A nonzero overall inverts
	 * the result, giving dark edges on white.
	 */
	public static void applySobel(Bitmap src, Bitmap dst, int overall, float weight) {
		Img s = new Img(src, dst);
		int w = s.w, h = s.h;
		int[] y = luma(s.p);
		int[] out = new int[w * h];
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				int v = clamp((int) (sobel(y, w, h, i, j) * weight));
				if (overall != 0) v = 255 - v;
				out[j * w + i] = (s.p[j * w + i] & 0xFF000000) | (v << 16) | (v << 8) | v;
			}
		}
		s.put(dst, out);
	}

	/**
	 * Vibrance (-100..100) raises the saturation of dull pixels more than of saturated ones;
	 * overall (0..200, 100 = unchanged) then scales the saturation of all pixels.
	 */
	public static void applyVibrance(Bitmap src, Bitmap dst, int scale, int overall) {
		Img s = new Img(src, dst);
		float v = scale / 100.0f;
		float sat = overall / 100.0f;
		for (int i = 0; i < s.p.length; i++) {
			int c = s.p[i];
			int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
			int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
			float pixelSat = (max - min) / 255.0f;
			float f = (1.0f + v * (1.0f - pixelSat)) * sat;
			float l = 0.2126f * r + 0.7152f * g + 0.0722f * b;
			s.p[i] = (c & 0xFF000000) | (clamp((int) (l + (r - l) * f + 0.5f)) << 16)
					| (clamp((int) (l + (g - l) * f + 0.5f)) << 8) | clamp((int) (l + (b - l) * f + 0.5f));
		}
		s.put(dst, s.p);
	}

	/**
	 * Pencil sketch: the grey image is colour-dodged with its blurred negative; option is the blur
	 * radius (line width).
	 */
	public static void applySketch(Bitmap src, Bitmap dst, int option) {
		Img s = new Img(src, dst);
		int w = s.w, h = s.h;
		int[] g = luma(s.p);
		int[] inv = new int[g.length];
		for (int i = 0; i < g.length; i++) inv[i] = 255 - g[i];
		boxBlurPlane(inv, w, h, Math.max(option, 1));
		for (int i = 0; i < g.length; i++) {
			int d = 255 - inv[i];
			int v = d <= 0 ? 255 : Math.min(255, g[i] * 255 / d);
			s.p[i] = (s.p[i] & 0xFF000000) | (v << 16) | (v << 8) | v;
		}
		s.put(dst, s.p);
	}

	/**
	 * Oil paint: within iteration pixels around each pixel the brightness is split into treshold
	 * levels; the pixel takes the mean colour of the most frequent level.
	 */
	public static void applyOilPaint(Bitmap src, Bitmap dst, int iteration, int treshold) {
		Img s = new Img(src, dst);
		int w = s.w, h = s.h;
		int levels = Math.max(treshold, 1);
		int radius = Math.max(iteration, 1);
		int[] y = luma(s.p);
		int[] out = new int[w * h];
		int[] cnt = new int[levels];
		int[] sr = new int[levels], sg = new int[levels], sb = new int[levels];
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				java.util.Arrays.fill(cnt, 0);
				java.util.Arrays.fill(sr, 0);
				java.util.Arrays.fill(sg, 0);
				java.util.Arrays.fill(sb, 0);
				for (int dy = -radius; dy <= radius; dy++) {
					int yy = clampI(j + dy, 0, h - 1);
					for (int dx = -radius; dx <= radius; dx++) {
						int k = yy * w + clampI(i + dx, 0, w - 1);
						int l = y[k] * levels / 256;
						int c = s.p[k];
						cnt[l]++;
						sr[l] += (c >> 16) & 0xFF;
						sg[l] += (c >> 8) & 0xFF;
						sb[l] += c & 0xFF;
					}
				}
				int best = 0;
				for (int l = 1; l < levels; l++) if (cnt[l] > cnt[best]) best = l;
				int n = cnt[best];
				out[j * w + i] = (s.p[j * w + i] & 0xFF000000) | ((sr[best] / n) << 16) | ((sg[best] / n) << 8) | (sb[best] / n);
			}
		}
		s.put(dst, out);
	}

	/** Perspective correcter filter
	 *
	 * @param src
	 * @param dst
	 * @param dxy corner points: where the top left, top right, bottom right and bottom left
	 *            corners of src go in dst, as x,y pairs
	 * @param mode true samples bilinear, false takes the nearest pixel */
	public static void applyPerspective(Bitmap src, Bitmap dst, float[] dxy, boolean mode) {
		int sw = src.getWidth(), sh = src.getHeight();
		int[] p = pixels(src);
		int w = dst.getWidth(), h = dst.getHeight();
		float[] from = {0, 0, sw, 0, sw, sh, 0, sh};
		// the inverse mapping: from a dst point to the src point
		double[] m = homography(dxy, from);
		int[] out = new int[w * h];
		if (m != null) {
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					double px = x + 0.5, py = y + 0.5;
					double z = m[6] * px + m[7] * py + 1.0;
					double u = (m[0] * px + m[1] * py + m[2]) / z - 0.5;
					double v = (m[3] * px + m[4] * py + m[5]) / z - 0.5;
					out[y * w + x] = sample(p, sw, sh, (float) u, (float) v, mode);
				}
			}
		}
		dst.setPixels(out, 0, w, 0, 0, w, h);
	}

	/**
	 * Fish eye around x,y: within the circle of half the shorter side the radius r (0..1) is taken
	 * from r^(1 + start); a positive start bulges, a negative one pinches. mode true samples
	 * bilinear.
	 */
	public static void applyFishEye(Bitmap src, Bitmap dst, int x, int y, float start, boolean mode) {
		Img s = new Img(src, dst);
		int w = s.w, h = s.h;
		float radius = Math.min(w, h) / 2.0f;
		int[] out = new int[w * h];
		float e = Math.max(0.05f, 1.0f + start);
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				float dx = i - x, dy = j - y;
				float d = (float) Math.sqrt(dx * dx + dy * dy);
				if (d >= radius || d == 0) {
					out[j * w + i] = s.p[j * w + i];
					continue;
				}
				float r = d / radius;
				float nr = (float) Math.pow(r, e);
				float f = nr / r;
				out[j * w + i] = sample(s.p, w, h, x + dx * f, y + dy * f, mode);
			}
		}
		s.put(dst, out);
	}

	/**
	 * Under water: rows and columns are shifted in waves of the length step with the amplitude
	 * height. mode true samples bilinear.
	 */
	public static void applyUnderwater(Bitmap src, Bitmap dst, int step, int height, boolean mode) {
		Img s = new Img(src, dst);
		int w = s.w, h = s.h;
		double len = Math.max(step, 1);
		int[] out = new int[w * h];
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				float u = (float) (i + height * Math.sin(2 * Math.PI * j / len));
				float v = (float) (j + height * Math.sin(2 * Math.PI * i / len));
				out[j * w + i] = sample(s.p, w, h, clampF(u, 0, w - 1), clampF(v, 0, h - 1), mode);
			}
		}
		s.put(dst, out);
	}

	/**
	 * Coloured edges: Sobel on each channel, times step; a nonzero overall inverts the result.
	 */
	public static void applySobelColor(Bitmap src, Bitmap dst, int overall, float step) {
		Img s = new Img(src, dst);
		int w = s.w, h = s.h;
		int n = w * h;
		int[] r = new int[n], g = new int[n], b = new int[n];
		for (int i = 0; i < n; i++) {
			r[i] = (s.p[i] >> 16) & 0xFF;
			g[i] = (s.p[i] >> 8) & 0xFF;
			b[i] = s.p[i] & 0xFF;
		}
		int[] out = new int[n];
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				int vr = clamp((int) (sobel(r, w, h, i, j) * step));
				int vg = clamp((int) (sobel(g, w, h, i, j) * step));
				int vb = clamp((int) (sobel(b, w, h, i, j) * step));
				if (overall != 0) {
					vr = 255 - vr;
					vg = 255 - vg;
					vb = 255 - vb;
				}
				out[j * w + i] = (s.p[j * w + i] & 0xFF000000) | (vr << 16) | (vg << 8) | vb;
			}
		}
		s.put(dst, out);
	}

	/** Diffuse: every pixel takes the colour of a random pixel at most step away. */
	public static void applyDiffuse(Bitmap src, Bitmap dst, int step) {
		Img s = new Img(src, dst);
		int w = s.w, h = s.h;
		int[] out = new int[w * h];
		Random rnd = new Random(w * 31L + h);
		int d = Math.max(step, 0);
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				int u = d == 0 ? i : clampI(i + rnd.nextInt(2 * d + 1) - d, 0, w - 1);
				int v = d == 0 ? j : clampI(j + rnd.nextInt(2 * d + 1) - d, 0, h - 1);
				out[j * w + i] = s.p[v * w + u];
			}
		}
		s.put(dst, out);
	}

	/**
	 * Zoom blur toward x,y: each pixel is the mean of samples on the line to the centre, over
	 * step percent of the distance (at most half of it). With mode true, dst holds a mask: its
	 * alpha (0..255) tells how much of the blur each pixel gets; otherwise the whole image is
	 * blurred.
	 */
	public static void applyZoomBlur(Bitmap src, Bitmap dst, int x, int y, int step, boolean mode) {
		Img s = new Img(src, dst);
		int w = s.w, h = s.h;
		int[] mask = mode ? pixels(dst) : null;
		int dw = dst.getWidth();
		float len = clampF(step / 100.0f, 0, 1) * 0.5f;
		final int samples = 16;
		int[] out = new int[w * h];
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				int c0 = s.p[j * w + i];
				int m = mask != null ? mask[j * dw + i] >>> 24 : 255;
				if (m == 0 || len == 0) {
					out[j * w + i] = c0;
					continue;
				}
				int a = 0, r = 0, g = 0, b = 0;
				for (int k = 0; k < samples; k++) {
					float t = len * k / (samples - 1);
					int u = clampI(Math.round(i + (x - i) * t), 0, w - 1);
					int v = clampI(Math.round(j + (y - j) * t), 0, h - 1);
					int c = s.p[v * w + u];
					a += c >>> 24; r += (c >> 16) & 0xFF; g += (c >> 8) & 0xFF; b += c & 0xFF;
				}
				int blurred = Color.argb(a / samples, r / samples, g / samples, b / samples);
				out[j * w + i] = mixArgb(c0, blurred, m);
			}
		}
		s.put(dst, out);
	}

	/**
	 * Convolution of the colour channels with a square matrix (3x3, 5x5, ...): out = sum / div +
	 * bias. Alpha stays.
	 */
	public static void applyConvolutionMatrix(Bitmap src, Bitmap dst, int[] matrix, int div, int bias) {
		Img s = new Img(src, dst);
		int w = s.w, h = s.h;
		int size = (int) Math.round(Math.sqrt(matrix.length));
		int half = size / 2;
		int d = div == 0 ? 1 : div;
		int[] out = new int[w * h];
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				long r = 0, g = 0, b = 0;
				for (int my = 0; my < size; my++) {
					int yy = clampI(j + my - half, 0, h - 1);
					for (int mx = 0; mx < size; mx++) {
						int c = s.p[yy * w + clampI(i + mx - half, 0, w - 1)];
						int k = matrix[my * size + mx];
						r += (long) k * ((c >> 16) & 0xFF);
						g += (long) k * ((c >> 8) & 0xFF);
						b += (long) k * (c & 0xFF);
					}
				}
				out[j * w + i] = (s.p[j * w + i] & 0xFF000000) | (clamp((int) (r / d) + bias) << 16)
						| (clamp((int) (g / d) + bias) << 8) | clamp((int) (b / d) + bias);
			}
		}
		s.put(dst, out);
	}

	/** Like applyConvolutionMatrix on the brightness; the result is grey. */
	public static void applyGrayConvolutionMatrix(Bitmap src, Bitmap dst, int[] matrix, int div, int bias) {
		Img s = new Img(src, dst);
		int w = s.w, h = s.h;
		int[] y = luma(s.p);
		int size = (int) Math.round(Math.sqrt(matrix.length));
		int half = size / 2;
		int d = div == 0 ? 1 : div;
		int[] out = new int[w * h];
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				long sum = 0;
				for (int my = 0; my < size; my++) {
					int yy = clampI(j + my - half, 0, h - 1);
					for (int mx = 0; mx < size; mx++) {
						sum += (long) matrix[my * size + mx] * y[yy * w + clampI(i + mx - half, 0, w - 1)];
					}
				}
				int v = clamp((int) (sum / d) + bias);
				out[j * w + i] = (s.p[j * w + i] & 0xFF000000) | (v << 16) | (v << 8) | v;
			}
		}
		s.put(dst, out);
	}

	/**
	 * Red eye removal on the whole image: pixels where red clearly outweighs green and blue get
	 * their red lowered to the mean of green and blue; step (0..100) is the strength, and a higher
	 * step also catches less red pixels.
	 */
	public static void applyRedEyeFull(Bitmap src, Bitmap dst, int step) {
		Img s = new Img(src, dst);
		int amount = clampI(step, 0, 100);
		float ratio = 2.0f - amount / 200.0f;
		for (int i = 0; i < s.p.length; i++) {
			int c = s.p[i];
			int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
			int gb = Math.max(g, b);
			if (r > 50 && r > gb * ratio) {
				int nr = (g + b) / 2;
				r = r + (nr - r) * amount / 100;
				s.p[i] = (c & 0xFF00FFFF) | (r << 16);
			}
		}
		s.put(dst, s.p);
	}

	/**
	 * Bloom: the parts brighter than threshold percent are blurred with radius and added (screen)
	 * to the image with amount percent.
	 */
	public static void applyBloom(Bitmap src, Bitmap dst, int radius, int threshold, int amount) {
		Img s = new Img(src, dst);
		int w = s.w, h = s.h;
		int limit = clampI(threshold, 0, 100) * 255 / 100;
		int[] bright = new int[s.p.length];
		for (int i = 0; i < s.p.length; i++) {
			int c = s.p[i];
			int l = luma(c);
			bright[i] = l > limit ? (c | 0xFF000000) : 0xFF000000;
		}
		if (radius > 0) boxBlurArgb(bright, w, h, radius);
		int a = clampI(amount, 0, 100);
		for (int i = 0; i < s.p.length; i++) {
			int c = s.p[i], g = bright[i];
			int r = screen((c >> 16) & 0xFF, ((g >> 16) & 0xFF) * a / 100);
			int gg = screen((c >> 8) & 0xFF, ((g >> 8) & 0xFF) * a / 100);
			int b = screen(c & 0xFF, (g & 0xFF) * a / 100);
			s.p[i] = (c & 0xFF000000) | (r << 16) | (gg << 8) | b;
		}
		s.put(dst, s.p);
	}

	/** Mirrors left to right. */
	public static void applyFlipX(Bitmap src, Bitmap dst) {
		Img s = new Img(src, dst);
		int w = s.w, h = s.h;
		int[] out = new int[w * h];
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				out[j * w + i] = s.p[j * w + (w - 1 - i)];
			}
		}
		s.put(dst, out);
	}

	/** Mirrors top to bottom. */
	public static void applyFlipY(Bitmap src, Bitmap dst) {
		Img s = new Img(src, dst);
		int w = s.w, h = s.h;
		int[] out = new int[w * h];
		for (int j = 0; j < h; j++) {
			System.arraycopy(s.p, (h - 1 - j) * w, out, j * w, w);
		}
		s.put(dst, out);
	}

	/** Maps red, green and blue through their 256-entry tables; alpha stays. */
	public static void applyColorMapRGB(Bitmap src, Bitmap dst, int[] r, int[] g, int[] b) {
		Img s = new Img(src, dst);
		for (int i = 0; i < s.p.length; i++) {
			int c = s.p[i];
			s.p[i] = (c & 0xFF000000) | (clamp(r[(c >> 16) & 0xFF]) << 16) | (clamp(g[(c >> 8) & 0xFF]) << 8) | clamp(b[c & 0xFF]);
		}
		s.put(dst, s.p);
	}

	/**
	 * Maps the brightness Y through the table and moves R, G and B by the same amount, so the
	 * colour (Cb, Cr) stays.
	 */
	public static void applyColorMapY(Bitmap src, Bitmap dst, int[] y) {
		Img s = new Img(src, dst);
		for (int i = 0; i < s.p.length; i++) {
			int c = s.p[i];
			int l = luma(c);
			int d = clamp(y[l]) - l;
			s.p[i] = (c & 0xFF000000) | (clamp(((c >> 16) & 0xFF) + d) << 16) | (clamp(((c >> 8) & 0xFF) + d) << 8) | clamp((c & 0xFF) + d);
		}
		s.put(dst, s.p);
	}

	/** Maps the alpha through the table; the colour stays. */
	public static void applyColorMapA(Bitmap src, Bitmap dst, int[] a) {
		Img s = new Img(src, dst);
		for (int i = 0; i < s.p.length; i++) {
			int c = s.p[i];
			s.p[i] = (clamp(a[c >>> 24]) << 24) | (c & 0xFFFFFF);
		}
		s.put(dst, s.p);
	}

	/**
	 * data holds three blocks of four percentages, for red, green and blue output: the weights of
	 * the red, green and blue input and a constant (percent of 255). 100,0,0,0 keeps red as it is.
	 */
	public static void applyChannelMixer(Bitmap src, Bitmap dst, int[] data) {
		Img s = new Img(src, dst);
		for (int i = 0; i < s.p.length; i++) {
			int c = s.p[i];
			int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
			int nr = (r * data[0] + g * data[1] + b * data[2] + 255 * data[3]) / 100;
			int ng = (r * data[4] + g * data[5] + b * data[6] + 255 * data[7]) / 100;
			int nb = (r * data[8] + g * data[9] + b * data[10] + 255 * data[11]) / 100;
			s.p[i] = (c & 0xFF000000) | (clamp(nr) << 16) | (clamp(ng) << 8) | clamp(nb);
		}
		s.put(dst, s.p);
	}

	/**
	 * A 4x5 colour matrix, rows R, G, B, A, as android.graphics.ColorMatrix: the fifth column is
	 * an offset in 0..255.
	 */
	public static void applyColorMatrix(Bitmap src, Bitmap dst, float[] data) {
		Img s = new Img(src, dst);
		for (int i = 0; i < s.p.length; i++) {
			int c = s.p[i];
			float a = c >>> 24, r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
			int nr = clamp((int) (data[0] * r + data[1] * g + data[2] * b + data[3] * a + data[4] + 0.5f));
			int ng = clamp((int) (data[5] * r + data[6] * g + data[7] * b + data[8] * a + data[9] + 0.5f));
			int nb = clamp((int) (data[10] * r + data[11] * g + data[12] * b + data[13] * a + data[14] + 0.5f));
			int na = clamp((int) (data[15] * r + data[16] * g + data[17] * b + data[18] * a + data[19] + 0.5f));
			s.p[i] = (na << 24) | (nr << 16) | (ng << 8) | nb;
		}
		s.put(dst, s.p);
	}

	/**
	 * Blends color over the image: amount (0..100) percent of it, times the colour's own alpha.
	 */
	public static void applyBlendColor(Bitmap src, Bitmap dst, int color, int amount) {
		Img s = new Img(src, dst);
		int m = clampI(amount, 0, 100) * (color >>> 24) / 100;
		for (int i = 0; i < s.p.length; i++) {
			int c = s.p[i];
			s.p[i] = (c & 0xFF000000) | (mixArgb(c, color, m) & 0xFFFFFF);
		}
		s.put(dst, s.p);
	}

	/**
	 * Pixels whose brightness is below index become the colour start, the others the colour end;
	 * alpha stays.
	 */
	public static void applyThresholdY(Bitmap src, Bitmap dst, int index, int start, int end) {
		Img s = new Img(src, dst);
		for (int i = 0; i < s.p.length; i++) {
			int c = s.p[i];
			int col = luma(c) < index ? start : end;
			s.p[i] = (c & 0xFF000000) | (col & 0xFFFFFF);
		}
		s.put(dst, s.p);
	}

	/**
	 * Unsharp mask: the difference to a blur of radius is added back, amount/1024 times, where it
	 * exceeds threshold.
	 */
	public static void applyUnsharpMask(Bitmap src, Bitmap dst, int radius, int amount, int threshold) {
		Img s = new Img(src, dst);
		int[] blur = s.p.clone();
		if (radius > 0) boxBlurArgb(blur, s.w, s.h, radius);
		for (int i = 0; i < s.p.length; i++) {
			int c = s.p[i], bl = blur[i];
			s.p[i] = (c & 0xFF000000) | (sharpen((c >> 16) & 0xFF, (bl >> 16) & 0xFF, amount, threshold) << 16)
					| (sharpen((c >> 8) & 0xFF, (bl >> 8) & 0xFF, amount, threshold) << 8)
					| sharpen(c & 0xFF, bl & 0xFF, amount, threshold);
		}
		s.put(dst, s.p);
	}

	/**
	 * White balance: corrects a light of temperature Kelvin (warmer below 6500, cooler above) and
	 * tint (-100 magenta .. 100 green) back to neutral. darkmode keeps every gain at or below 1
	 * (only darkens); otherwise the gains keep the brightness. Returns false when nothing changes.
	 */
	public static boolean applyWhiteBalance(Bitmap src, Bitmap dst, int temperature, int tint, boolean darkmode) {
		float[] light = kelvinToRgb(temperature);
		float[] ref = kelvinToRgb(6500);
		float gr = ref[0] / light[0], gg = ref[1] / light[1], gb = ref[2] / light[2];
		gg *= 1.0f - tint / 250.0f;
		float norm;
		if (darkmode) {
			norm = Math.max(gr, Math.max(gg, gb));
		} else {
			norm = 0.2126f * gr + 0.7152f * gg + 0.0722f * gb;
		}
		gr /= norm;
		gg /= norm;
		gb /= norm;
		Img s = new Img(src, dst);
		boolean changed = Math.abs(gr - 1) > 0.001f || Math.abs(gg - 1) > 0.001f || Math.abs(gb - 1) > 0.001f;
		if (changed) {
			int[] lr = new int[256], lg = new int[256], lb = new int[256];
			for (int i = 0; i < 256; i++) {
				lr[i] = clamp((int) (i * gr + 0.5f));
				lg[i] = clamp((int) (i * gg + 0.5f));
				lb[i] = clamp((int) (i * gb + 0.5f));
			}
			for (int i = 0; i < s.p.length; i++) {
				int c = s.p[i];
				s.p[i] = (c & 0xFF000000) | (lr[(c >> 16) & 0xFF] << 16) | (lg[(c >> 8) & 0xFF] << 8) | lb[c & 0xFF];
			}
		}
		s.put(dst, s.p);
		return changed;
	}

	/**
	 * Colour replace by RGB: pixels within tolerance (0..255, largest channel difference) of
	 * color become newColor, keeping their own difference to color; the edge of the range is
	 * blended over the last quarter of the tolerance. Other pixels stay.
	 */
	public static void applyColorSplashRgb(Bitmap src, Bitmap dst, int color, int tolerance, int newColor) {
		Img s = new Img(src, dst);
		int cr = (color >> 16) & 0xFF, cg = (color >> 8) & 0xFF, cb = color & 0xFF;
		int nr = (newColor >> 16) & 0xFF, ng = (newColor >> 8) & 0xFF, nb = newColor & 0xFF;
		int tol = Math.max(tolerance, 0);
		int soft = Math.max(tol / 4, 1);
		for (int i = 0; i < s.p.length; i++) {
			int c = s.p[i];
			int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
			int d = Math.max(Math.abs(r - cr), Math.max(Math.abs(g - cg), Math.abs(b - cb)));
			if (d > tol) continue;
			int repl = (c & 0xFF000000) | (clamp(nr + r - cr) << 16) | (clamp(ng + g - cg) << 8) | clamp(nb + b - cb);
			int m = d <= tol - soft ? 255 : (tol - d) * 255 / soft;
			s.p[i] = mixArgb(c, repl, m) & 0xFFFFFF | (c & 0xFF000000);
		}
		s.put(dst, s.p);
	}

	/**
	 * Colour replace by hue. Pixels whose hue is within width (tenths of a degree) of the hue of
	 * color get the hue smooth (tenths of a degree; a negative value keeps their hue), with their
	 * saturation and value kept. Pixels outside the range lose alpha/255 of their saturation (0
	 * leaves them, 255 makes them grey, a colour splash). section true swaps the two sets.
	 */
	public static void applyColorSplashHue(Bitmap src, Bitmap dst, int color, int width, int smooth, int alpha, boolean section) {
		Img s = new Img(src, dst);
		float[] hsv = new float[3];
		Color.colorToHSV(color | 0xFF000000, hsv);
		float center = hsv[0];
		float tol = width / 10.0f;
		float soft = Math.max(tol / 4.0f, 1.0f);
		float target = smooth / 10.0f;
		float desat = clampI(alpha, 0, 255) / 255.0f;
		for (int i = 0; i < s.p.length; i++) {
			int c = s.p[i];
			Color.colorToHSV(c | 0xFF000000, hsv);
			float dh = Math.abs(hsv[0] - center);
			if (dh > 180) dh = 360 - dh;
			// weight of "inside the range": 1 inside, fading to 0 over the soft edge
			float in;
			if (hsv[1] < 0.05f) {
				in = 0; // grey pixels have no hue
			} else if (dh <= tol - soft) {
				in = 1;
			} else if (dh <= tol) {
				in = (tol - dh) / soft;
			} else {
				in = 0;
			}
			if (section) in = 1 - in;
			int a = c & 0xFF000000;
			int out = c;
			if (in > 0 && smooth >= 0) {
				float[] t = {target % 360, hsv[1], hsv[2]};
				int repl = Color.HSVToColor(t);
				out = mixArgb(out, repl, (int) (in * 255));
			}
			if (desat > 0 && in < 1) {
				int l = luma(out);
				int grey = (l << 16) | (l << 8) | l;
				out = mixArgb(out, grey, (int) ((1 - in) * desat * 255));
			}
			s.p[i] = a | (out & 0xFFFFFF);
		}
		s.put(dst, s.p);
	}

	/**
	 * Returns void, so the histogram can only come back through the caller-allocated array(s). The
	 * same holds for getHistogramRGB.
	 */
	public static void getHistogramY(Bitmap src, long[] h) {
		java.util.Arrays.fill(h, 0);
		for (int c : pixels(src)) {
			h[luma(c)]++;
		}
	}

	public static void getHistogramRGB(Bitmap src, long[] r, long[] g, long[] b) {
		java.util.Arrays.fill(r, 0);
		java.util.Arrays.fill(g, 0);
		java.util.Arrays.fill(b, 0);
		for (int c : pixels(src)) {
			r[(c >> 16) & 0xFF]++;
			g[(c >> 8) & 0xFF]++;
			b[c & 0xFF]++;
		}
	}

	/**
	 * 렌즈 왜곡을 보정 한다.
	 *
	 * Radial correction: a point at the radius r (1 = half the diagonal) is taken from the radius
	 * r * (1 + k1 * r^2) of src; k1 above 0 corrects barrel, below 0 pincushion distortion. k2 0
	 * fits the whole image, 1 fills the frame. debug (the preview) takes the nearest pixel instead
	 * of blending four.
	 */
	public static void applyLensCorrection(Bitmap src, Bitmap dst, float k1, float k2, boolean debug) {
		Img s = new Img(src, dst);
		int w = s.w, h = s.h;
		float cx = w / 2.0f, cy = h / 2.0f;
		float half = (float) Math.sqrt(cx * cx + cy * cy);
		boolean fill = k2 != 0;
		float sc = 1.0f;
		if ((fill && k1 > 0) || (!fill && k1 < 0)) {
			// scale so that the corner lands on the corner of src: sc * (1 + k1 * sc^2) = 1
			// (the mapping rises up to its peak, so the root is searched below the peak)
			float lo = 0.0f, hi = k1 < 0 ? (float) Math.sqrt(-1.0 / (3.0 * k1)) : 1.0f;
			for (int it = 0; it < 60; it++) {
				float mid = (lo + hi) / 2;
				if (mid * (1 + k1 * mid * mid) < 1) lo = mid; else hi = mid;
			}
			sc = (lo + hi) / 2;
		}
		int[] out = new int[w * h];
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				float dx = (i + 0.5f - cx) / half * sc, dy = (j + 0.5f - cy) / half * sc;
				float r2 = dx * dx + dy * dy;
				float f = 1 + k1 * r2;
				float u = cx + dx * f * half - 0.5f, v = cy + dy * f * half - 0.5f;
				if (u < -0.5f || v < -0.5f || u > w - 0.5f || v > h - 0.5f) {
					out[j * w + i] = 0;
				} else {
					out[j * w + i] = sample(s.p, w, h, u, v, !debug);
				}
			}
		}
		s.put(dst, out);
	}

	/**
	 * 픽셀레이트를 적용 한다.
	 *
	 * Every size x size cell takes its mean colour.
	 */
	public static void applyPixelate(Bitmap src, Bitmap dst, int size) {
		Img s = new Img(src, dst);
		int w = s.w, h = s.h;
		int n = Math.max(size, 1);
		for (int y0 = 0; y0 < h; y0 += n) {
			for (int x0 = 0; x0 < w; x0 += n) {
				int x1 = Math.min(x0 + n, w), y1 = Math.min(y0 + n, h);
				long a = 0, r = 0, g = 0, b = 0;
				int cnt = (x1 - x0) * (y1 - y0);
				for (int y = y0; y < y1; y++) {
					for (int x = x0; x < x1; x++) {
						int c = s.p[y * w + x];
						a += c >>> 24; r += (c >> 16) & 0xFF; g += (c >> 8) & 0xFF; b += c & 0xFF;
					}
				}
				int col = Color.argb((int) (a / cnt), (int) (r / cnt), (int) (g / cnt), (int) (b / cnt));
				for (int y = y0; y < y1; y++) {
					java.util.Arrays.fill(s.p, y * w + x0, y * w + x1, col);
				}
			}
		}
		s.put(dst, s.p);
	}

	/**
	 * Backlight correction. dst holds the blurred negative of the brightness (bright where the
	 * image is dark) and receives the result: dark parts are lightened by red percent, bright
	 * parts darkened by amount percent, each weighted by the mask.
	 */
	public static void applyBlendBacklight(Bitmap src, Bitmap dst, int red, int amount) {
		Img s = new Img(src, dst);
		int[] mask = pixels(dst);
		int dw = dst.getWidth();
		for (int y = 0; y < s.h; y++) {
			for (int x = 0; x < s.w; x++) {
				int k = y * s.w + x;
				int c = s.p[k];
				float m = luma(mask[y * dw + x]) / 255.0f;
				float up = m * red / 100.0f;
				float down = (1 - m) * amount / 100.0f;
				s.p[k] = (c & 0xFF000000) | (backlight((c >> 16) & 0xFF, up, down) << 16)
						| (backlight((c >> 8) & 0xFF, up, down) << 8) | backlight(c & 0xFF, up, down);
			}
		}
		s.put(dst, s.p);
	}

	/**
	 * 비네팅을 적용 한다.
	 *
	 * Darkens (or tints) the edges around x,y: inside amount percent of the distance to the
	 * farthest corner nothing changes, from there to radius percent the colour round fades in up to
	 * r percent, and beyond radius it stays at r percent.
	 */
	public static void applyVignette(Bitmap src, Bitmap dst, int x, int y, int radius, int amount, int r, int round) {
		Img s = new Img(src, dst);
		int w = s.w, h = s.h;
		float fx = Math.max(x, w - x), fy = Math.max(y, h - y);
		float far = (float) Math.sqrt(fx * fx + fy * fy);
		float inner = far * amount / 100.0f;
		float outer = Math.max(far * radius / 100.0f, inner + 1);
		float strength = clampI(r, 0, 100) / 100.0f * ((round >>> 24) / 255.0f);
		int col = round & 0xFFFFFF;
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				float dx = i - x, dy = j - y;
				float d = (float) Math.sqrt(dx * dx + dy * dy);
				if (d <= inner) continue;
				float t = d >= outer ? 1 : (d - inner) / (outer - inner);
				t = t * t * (3 - 2 * t);
				int k = j * w + i;
				int c = s.p[k];
				s.p[k] = (c & 0xFF000000) | (mixArgb(c, col, (int) (t * strength * 255)) & 0xFFFFFF);
			}
		}
		s.put(dst, s.p);
	}

	// ---------------------------------------------------------------------------------------
	// helpers

	/** The pixels of src, with the size shared by src and dst. */
	private static final class Img {
		final int w, h;
		final int[] p;

		Img(Bitmap src, Bitmap dst) {
			int sw = src.getWidth(), sh = src.getHeight();
			w = Math.min(sw, dst.getWidth());
			h = Math.min(sh, dst.getHeight());
			p = new int[w * h];
			src.getPixels(p, 0, w, 0, 0, w, h);
		}

		void put(Bitmap dst, int[] data) {
			dst.setPixels(data, 0, w, 0, 0, w, h);
		}
	}

	private static int[] pixels(Bitmap b) {
		int w = b.getWidth(), h = b.getHeight();
		int[] p = new int[w * h];
		b.getPixels(p, 0, w, 0, 0, w, h);
		return p;
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}

	private static int clampI(int v, int lo, int hi) {
		return v < lo ? lo : (v > hi ? hi : v);
	}

	private static float clampF(float v, float lo, float hi) {
		return v < lo ? lo : (v > hi ? hi : v);
	}

	/** Rec. 709 brightness 0..255. */
	private static int luma(int c) {
		return (2126 * ((c >> 16) & 0xFF) + 7152 * ((c >> 8) & 0xFF) + 722 * (c & 0xFF) + 5000) / 10000;
	}

	private static int[] luma(int[] p) {
		int[] y = new int[p.length];
		for (int i = 0; i < p.length; i++) y[i] = luma(p[i]);
		return y;
	}

	/** c0 blended toward c1 by m/255, all four channels. */
	private static int mixArgb(int c0, int c1, int m) {
		if (m <= 0) return c0;
		if (m >= 255) return c1;
		int n = 255 - m;
		int a = ((c0 >>> 24) * n + (c1 >>> 24) * m) / 255;
		int r = (((c0 >> 16) & 0xFF) * n + ((c1 >> 16) & 0xFF) * m) / 255;
		int g = (((c0 >> 8) & 0xFF) * n + ((c1 >> 8) & 0xFF) * m) / 255;
		int b = ((c0 & 0xFF) * n + (c1 & 0xFF) * m) / 255;
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	/** Like mixArgb for the colour; the alpha of c0 stays. */
	private static int mix(int c0, int c1, int m) {
		return (c0 & 0xFF000000) | (mixArgb(c0, c1, m) & 0xFFFFFF);
	}

	private static int screen(int a, int b) {
		return 255 - (255 - a) * (255 - b) / 255;
	}

	private static int sharpen(int v, int blur, int amount, int threshold) {
		int d = v - blur;
		if (Math.abs(d) <= threshold) return v;
		return clamp(v + d * amount / 1024);
	}

	private static int backlight(int v, float up, float down) {
		float f = v + (255 - v) * up;
		f = f - f * down * 0.5f;
		return clamp((int) (f + 0.5f));
	}

	private static void add(int[][] hist, int c, int d) {
		hist[0][c >>> 24] += d;
		hist[1][(c >> 16) & 0xFF] += d;
		hist[2][(c >> 8) & 0xFF] += d;
		hist[3][c & 0xFF] += d;
	}

	private static int median(int[] hist, int half) {
		int sum = 0;
		for (int i = 0; i < 256; i++) {
			sum += hist[i];
			if (sum > half) return i;
		}
		return 255;
	}

	private static boolean rowIs(int[] p, int w, int y, int c) {
		for (int x = 0; x < w; x++) if (p[y * w + x] != c) return false;
		return true;
	}

	private static boolean colIs(int[] p, int w, int h, int x, int c) {
		for (int y = 0; y < h; y++) if (p[y * w + x] != c) return false;
		return true;
	}

	private static float sobel(int[] v, int w, int h, int i, int j) {
		int xm = clampI(i - 1, 0, w - 1), xp = clampI(i + 1, 0, w - 1);
		int ym = clampI(j - 1, 0, h - 1) * w, yp = clampI(j + 1, 0, h - 1) * w, y0 = j * w;
		int gx = -v[ym + xm] - 2 * v[y0 + xm] - v[yp + xm] + v[ym + xp] + 2 * v[y0 + xp] + v[yp + xp];
		int gy = -v[ym + xm] - 2 * v[ym + i] - v[ym + xp] + v[yp + xm] + 2 * v[yp + i] + v[yp + xp];
		return (float) Math.sqrt(gx * gx + gy * gy);
	}

	/** Sample at a fractional position: bilinear, or the nearest pixel. */
	private static int sample(int[] p, int w, int h, float u, float v, boolean bilinear) {
		if (bilinear) return bilinear(p, w, h, u, v);
		return p[clampI(Math.round(v), 0, h - 1) * w + clampI(Math.round(u), 0, w - 1)];
	}

	private static int bilinear(int[] p, int w, int h, float u, float v) {
		u = clampF(u, 0, w - 1);
		v = clampF(v, 0, h - 1);
		int x0 = (int) u, y0 = (int) v;
		int x1 = Math.min(x0 + 1, w - 1), y1 = Math.min(y0 + 1, h - 1);
		float fx = u - x0, fy = v - y0;
		int c00 = p[y0 * w + x0], c10 = p[y0 * w + x1], c01 = p[y1 * w + x0], c11 = p[y1 * w + x1];
		int out = 0;
		for (int sh = 0; sh < 32; sh += 8) {
			float a = ((c00 >>> sh) & 0xFF) * (1 - fx) + ((c10 >>> sh) & 0xFF) * fx;
			float b = ((c01 >>> sh) & 0xFF) * (1 - fx) + ((c11 >>> sh) & 0xFF) * fx;
			out |= clamp((int) (a * (1 - fy) + b * fy + 0.5f)) << sh;
		}
		return out;
	}

	/**
	 * The 3x3 projective mapping (as 8 values, the ninth being 1) that takes the four points of
	 * from onto the four points of to; null when the points are degenerate.
	 */
	private static double[] homography(float[] from, float[] to) {
		double[][] a = new double[8][9];
		for (int i = 0; i < 4; i++) {
			double x = from[2 * i], y = from[2 * i + 1], u = to[2 * i], v = to[2 * i + 1];
			a[2 * i] = new double[]{x, y, 1, 0, 0, 0, -u * x, -u * y, u};
			a[2 * i + 1] = new double[]{0, 0, 0, x, y, 1, -v * x, -v * y, v};
		}
		for (int c = 0; c < 8; c++) {
			int piv = c;
			for (int r = c + 1; r < 8; r++) if (Math.abs(a[r][c]) > Math.abs(a[piv][c])) piv = r;
			if (Math.abs(a[piv][c]) < 1e-12) return null;
			double[] t = a[c]; a[c] = a[piv]; a[piv] = t;
			for (int r = 0; r < 8; r++) {
				if (r == c) continue;
				double f = a[r][c] / a[c][c];
				for (int k = c; k < 9; k++) a[r][k] -= f * a[c][k];
			}
		}
		double[] m = new double[8];
		for (int i = 0; i < 8; i++) m[i] = a[i][8] / a[i][i];
		return m;
	}

	/**
	 * Mean of the samples (every step pixels, at most about 9 per axis) within radius whose channels
	 * all lie within threshold of the centre pixel.
	 */
	private static int[] selectiveMean(int[] p, int w, int h, int radius, int step, int threshold) {
		int[] out = new int[w * h];
		int st = Math.max(step, (2 * radius + 1 + 8) / 9);
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				int c0 = p[j * w + i];
				int r0 = (c0 >> 16) & 0xFF, g0 = (c0 >> 8) & 0xFF, b0 = c0 & 0xFF;
				int r = 0, g = 0, b = 0, n = 0;
				for (int dy = -radius; dy <= radius; dy += st) {
					int yy = clampI(j + dy, 0, h - 1) * w;
					for (int dx = -radius; dx <= radius; dx += st) {
						int c = p[yy + clampI(i + dx, 0, w - 1)];
						int cr = (c >> 16) & 0xFF, cg = (c >> 8) & 0xFF, cb = c & 0xFF;
						if (Math.abs(cr - r0) <= threshold && Math.abs(cg - g0) <= threshold && Math.abs(cb - b0) <= threshold) {
							r += cr; g += cg; b += cb; n++;
						}
					}
				}
				out[j * w + i] = n == 0 ? c0 : (c0 & 0xFF000000) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
			}
		}
		return out;
	}

	/**
	 * The pixels similar to the seed: all four channels within tol. connected true keeps only the
	 * area joined to the seed (4-neighbours).
	 */
	private static boolean[] selectSimilar(int[] p, int w, int h, int x, int y, int tol, boolean connected) {
		boolean[] mask = new boolean[w * h];
		int seed = p[y * w + x];
		if (!connected) {
			for (int i = 0; i < p.length; i++) mask[i] = similar(p[i], seed, tol);
			return mask;
		}
		int[] stack = new int[w * h];
		int sp = 0;
		stack[sp++] = y * w + x;
		mask[y * w + x] = true;
		while (sp > 0) {
			int k = stack[--sp];
			int i = k % w, j = k / w;
			if (i > 0) sp = push(p, mask, stack, sp, k - 1, seed, tol);
			if (i < w - 1) sp = push(p, mask, stack, sp, k + 1, seed, tol);
			if (j > 0) sp = push(p, mask, stack, sp, k - w, seed, tol);
			if (j < h - 1) sp = push(p, mask, stack, sp, k + w, seed, tol);
		}
		return mask;
	}

	private static int push(int[] p, boolean[] mask, int[] stack, int sp, int k, int seed, int tol) {
		if (!mask[k] && similar(p[k], seed, tol)) {
			mask[k] = true;
			stack[sp++] = k;
		}
		return sp;
	}

	private static boolean similar(int a, int b, int tol) {
		return Math.abs((a >>> 24) - (b >>> 24)) <= tol
				&& Math.abs(((a >> 16) & 0xFF) - ((b >> 16) & 0xFF)) <= tol
				&& Math.abs(((a >> 8) & 0xFF) - ((b >> 8) & 0xFF)) <= tol
				&& Math.abs((a & 0xFF) - (b & 0xFF)) <= tol;
	}

	/** Box blur of a 0..255 plane, horizontal then vertical, edges clamped. */
	private static void boxBlurPlane(int[] c, int w, int h, int r) {
		int[] t = new int[c.length];
		int div = 2 * r + 1;
		for (int y = 0; y < h; y++) {
			int row = y * w;
			int sum = 0;
			for (int k = -r; k <= r; k++) sum += c[row + clampI(k, 0, w - 1)];
			for (int x = 0; x < w; x++) {
				t[row + x] = sum / div;
				sum += c[row + Math.min(x + r + 1, w - 1)] - c[row + Math.max(x - r, 0)];
			}
		}
		for (int x = 0; x < w; x++) {
			int sum = 0;
			for (int k = -r; k <= r; k++) sum += t[clampI(k, 0, h - 1) * w + x];
			for (int y = 0; y < h; y++) {
				c[y * w + x] = sum / div;
				sum += t[Math.min(y + r + 1, h - 1) * w + x] - t[Math.max(y - r, 0) * w + x];
			}
		}
	}

	/** Box blur of ARGB pixels, in premultiplied colour so transparent pixels do not bleed. */
	private static void boxBlurArgb(int[] p, int w, int h, int r) {
		int n = p.length;
		int[] a = new int[n], rr = new int[n], gg = new int[n], bb = new int[n];
		for (int i = 0; i < n; i++) {
			int c = p[i];
			int al = c >>> 24;
			a[i] = al;
			rr[i] = ((c >> 16) & 0xFF) * al / 255;
			gg[i] = ((c >> 8) & 0xFF) * al / 255;
			bb[i] = (c & 0xFF) * al / 255;
		}
		boxBlurPlane(a, w, h, r);
		boxBlurPlane(rr, w, h, r);
		boxBlurPlane(gg, w, h, r);
		boxBlurPlane(bb, w, h, r);
		for (int i = 0; i < n; i++) {
			int al = a[i];
			if (al == 0) {
				p[i] = 0;
			} else {
				p[i] = (al << 24) | (clamp(rr[i] * 255 / al) << 16) | (clamp(gg[i] * 255 / al) << 8) | clamp(bb[i] * 255 / al);
			}
		}
	}

	private static void blurAlpha(Bitmap src, Bitmap dst, int radius) {
		Img s = new Img(src, dst);
		int[] a = new int[s.p.length];
		for (int i = 0; i < a.length; i++) a[i] = s.p[i] >>> 24;
		if (radius > 0) boxBlurPlane(a, s.w, s.h, radius);
		for (int i = 0; i < a.length; i++) s.p[i] = (a[i] << 24) | (s.p[i] & 0xFFFFFF);
		s.put(dst, s.p);
	}

	/** The colour of a light of the given temperature (Kelvin), as 0..1 RGB. */
	private static float[] kelvinToRgb(int kelvin) {
		double t = clampI(kelvin, 1000, 40000) / 100.0;
		double r, g, b;
		if (t <= 66) {
			r = 255;
			g = 99.4708025861 * Math.log(t) - 161.1195681661;
			b = t <= 19 ? 0 : 138.5177312231 * Math.log(t - 10) - 305.0447927307;
		} else {
			r = 329.698727446 * Math.pow(t - 60, -0.1332047592);
			g = 288.1221695283 * Math.pow(t - 60, -0.0755148492);
			b = 255;
		}
		return new float[]{(float) Math.max(clampD(r), 1) / 255f, (float) Math.max(clampD(g), 1) / 255f, (float) Math.max(clampD(b), 1) / 255f};
	}

	private static double clampD(double v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}

	private static final class Stored {
		int kind, w, h;
		int[] data;
	}

	private static boolean store(Bitmap src, String path, int kind) {
		try {
			int[] p = pixels(src);
			File f = new File(path);
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new DeflaterOutputStream(new FileOutputStream(f))))) {
				out.writeInt(0x4C4E4631);
				out.writeInt(kind);
				out.writeInt(src.getWidth());
				out.writeInt(src.getHeight());
				for (int c : p) {
					if (kind == 1) out.writeByte(c >>> 24); else out.writeInt(c);
				}
			}
			return true;
		} catch (Exception e) {
			Log2.logError(e);
			return false;
		}
	}

	private static Stored load(String path) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new InflaterInputStream(new FileInputStream(path))))) {
			if (in.readInt() != 0x4C4E4631) return null;
			Stored st = new Stored();
			st.kind = in.readInt();
			st.w = in.readInt();
			st.h = in.readInt();
			st.data = new int[st.w * st.h];
			for (int i = 0; i < st.data.length; i++) {
				st.data[i] = st.kind == 1 ? in.readUnsignedByte() : in.readInt();
			}
			return st;
		} catch (Exception e) {
			Log2.logError(e);
			return null;
		}
	}
}
