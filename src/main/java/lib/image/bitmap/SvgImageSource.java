/*
 * Loads an SVG document from a Uri with AndroidSVG and draws it into a bitmap supplied by the
 * caller. create checks the format, parses the stream and wraps the result. The constructor reads
 * the document's width, height and view box once, storing -1 or null for any it cannot get.
 * calculateSize derives a pixel size from those values within a pixel budget, and draw scales the
 * document to fit the bitmap.
 */
package lib.image.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Size;

import java.io.BufferedInputStream;
import java.io.InputStream;

import stream.StreamOpener;
import lib.exception.LException;
import lib.exception.LFileFormatException;
import com.caverock.androidsvg.SVG;
import app.file.StreamUtil;

public class SvgImageSource {
	private final Uri uri;
	private final SVG svgDocument;
	private final float width;
	private final float height;
	private final RectF viewBox;

	public static SvgImageSource create(Context context, Uri uri) {
		String uriText = String.valueOf(uri);
		log.Log2.debug(SvgImageSource.class, "create: uri=" + uriText);
		BufferedInputStream is = null;
		try {
			// The format check and the parser read the same buffered stream, one after the other.
			InputStream in = StreamOpener.openInputStream(context, uri);
			is = new BufferedInputStream(in, 1024);
			LBitmapCodec.ImageFormat format = LBitmapCodec.detectFormat(is);
			if(format == LBitmapCodec.ImageFormat.SVG) {
				SVG svgDocument = SVG.getFromInputStream(is);
				return new SvgImageSource(uri, svgDocument);
			} else {
				String displayName = LBitmapCodec.displayName(LBitmapCodec.ImageFormat.SVG);
				LException err = new LFileFormatException(displayName, uri.toString());
				err.setTag("svg");
				// A wrong format is raised as an LFileFormatException tagged "svg", which the
				// catch below wraps with the uri like any other failure.
				throw err;
			}
		} catch(Exception | OutOfMemoryError err) {
			log.Log2.error(err);
			LException e = LException.wrap(err);
			e.addInfo("uri", uri.toString());
			// sneakyThrow lets the checked LException escape without a throws clause; the throw
			// keyword is only there for the compiler, since sneakyThrow never returns.
			throw sneakyThrow(e);
		} finally {
			if(is != null) {
				StreamUtil.closeQuietly(is);
			}
		}
	}

	protected SvgImageSource(Uri uri, SVG svgDocument) {
		this.uri = uri;
		this.svgDocument = svgDocument;
		// -1 marks a missing or unreadable size; calculateSize and draw treat non-positive values
		// as absent.
		float w = -1;
		try {
			w = svgDocument.getDocumentWidth();
		} catch(Exception e) {
			log.Log2.error(e);
		}
		width = w;
		float h = -1;
		try {
			h = svgDocument.getDocumentHeight();
		} catch(Exception e) {
			log.Log2.error(e);
		}
		height = h;
		RectF vb = null;
		try {
			vb = svgDocument.getDocumentViewBox();
		} catch(Exception e) {
			log.Log2.error(e);
		}
		viewBox = vb;
	}

	/** 画像を描画するのに必要なサイズ */
	public Size calculateSize(long maxPixels) {
		int w = (int) width;
		int h = (int) height;
		// Fallback order is document size, then view box, then 200x200; with nothing set and
		// maxPixels 10000, 200x200 = 40000 shrinks by sqrt(0.25) = 0.5 to 100x100.
		if((w <= 0) || (h <= 0)) {
			// retrieve from viewBox
			if(viewBox != null) {
				w = (int) viewBox.width();
				h = (int) viewBox.height();
			}
			if((w <= 0) || (h <= 0)) {
				w = h = 200;
			}
		}
		long pixels = (long) w * h;
		// A zero budget is not treated as unlimited: the ratio becomes 0 and Math.max keeps each
		// side at 1.
		if(pixels > maxPixels) {
			float ratio = (float)Math.sqrt(maxPixels / ((float)w * h));
			w = (int)Math.max(w * ratio, 1.f);
			h = (int)Math.max(h * ratio, 1.f);
		}
		return new Size(w, h);
	}

	public Uri getUri() {
		return uri;
	}

	public void draw(Bitmap bitmap, Integer backColor) {
		Canvas canvas = null;
		try {
			int bw = bitmap.getWidth();
			int bh = bitmap.getHeight();
			canvas = new Canvas(bitmap);
			if(backColor != null) {
				// SRC replaces pixels including alpha; a null color leaves the bitmap's previous
				// contents under the drawing.
				canvas.drawColor(backColor, PorterDuff.Mode.SRC);
			}
			float scale = 1.f;
			// Uniform fit, centered: a 100x100 document in a 400x200 bitmap gets scale 2, lx 100
			// and ly 0; without a document size it is drawn unscaled at the origin.
			if((width > 0) && (height > 0)) {
				float sx = bw / width;
				float sy = bh / height;
				scale = Math.min(sx, sy);
				float lx = (bw - width * scale) / 2.f;
				float ly = (bh - height * scale) / 2.f;
				canvas.translate(lx, ly);
				canvas.scale(scale, scale);
			}
			svgDocument.renderToCanvas(canvas);
		} catch(Exception e) {
			if(canvas != null) {
				BitmapUtils.releaseCanvas(canvas);
			}
		}
	}

	/** Throws a checked exception without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
