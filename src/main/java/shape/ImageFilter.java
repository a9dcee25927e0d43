/*
 * Runs a bitmap through an optional color-matrix pass and then an optional native filter,
 * returning a new bitmap of the same size and config. Subclasses supply the native filter through
 * createNativeFilter and describe its parameters and options through the remaining abstract
 * methods. process owns every intermediate bitmap and recycles it. The caller receives either a
 * fresh bitmap or null when neither stage would change anything.
 */
package shape;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import java.util.ArrayList;

import filter.BaseFilter;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;

public abstract class ImageFilter {
	/**
	 * Reused for every color pass; its color filter is set only for the duration of one draw.
	 */
	private final Paint paint;

	public ImageFilter() {
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setDither(false);
		p.setFilterBitmap(true);
		this.paint = p;
	}

	/**
	 * Copies the whole bitmap onto a transparent canvas of equal size through the paint's color
	 * filter. The filter is cleared right after the draw so the shared paint carries no filter
	 * into a later call.
	 */
	private Bitmap applyColorFilter(Bitmap bitmap, ColorFilterParams params) throws LException {
		Bitmap filteredBitmap = BitmapUtils.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
			bitmap.getConfig());
		Canvas cv = new Canvas(filteredBitmap);
		cv.drawColor(0, PorterDuff.Mode.CLEAR);
		this.paint.setColorFilter(params.getColorFilter());
		BitmapUtils.drawBitmap(cv, bitmap, 0, 0, this.paint, false);
		this.paint.setColorFilter(null);
		BitmapUtils.releaseCanvas(cv);
		return filteredBitmap;
	}

	/**
	 * The color pass runs first into a temporary bitmap, and the native filter then reads that
	 * result. If createNativeFilter gives null, only the color pass runs.
	 */
	public Bitmap process(Bitmap bitmap, ColorFilterParams colorParams, BitmapFilterData filterData) throws LException {
		Bitmap filteredBitmap = null;
		BaseFilter nativeFilter = createNativeFilter(filterData);
		if (nativeFilter != null) {
			Bitmap colorFiltered = null;
			// An identity color transform is skipped, so the native filter reads the input bitmap
			// directly and no temporary copy is made.
			if (!colorParams.isIdentity()) {
				colorFiltered = applyColorFilter(bitmap, colorParams);
			}
			try {
				filteredBitmap = BitmapUtils.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
					bitmap.getConfig());
				nativeFilter.setBitmapSize(bitmap.getWidth(), bitmap.getHeight());
				nativeFilter.prepare();
				nativeFilter.apply(colorFiltered != null ? colorFiltered : bitmap,
					filteredBitmap, false);
			} catch (Exception | UnsatisfiedLinkError ex) {
				// The half-built output is recycled before rethrowing, so a failure leaks no
				// bitmap. UnsatisfiedLinkError is caught because the native library may fail to
				// load at this point.
				BitmapUtils.recycle(filteredBitmap);
				throw LException.wrap(ex);
			} finally {
				// The temporary color-filtered copy is recycled on both success and failure; only
				// filteredBitmap leaves this method.
				if (colorFiltered != null) {
					BitmapUtils.recycle(colorFiltered);
				}
			}
		} else {
			if (colorParams.isIdentity()) {
				// Null tells the caller that both stages would be no-ops.
				return null;
			}
			filteredBitmap = applyColorFilter(bitmap, colorParams);
		}
		return filteredBitmap;
	}

	public abstract BaseFilter createNativeFilter(BitmapFilterData filterData);

	public abstract ArrayList getParamNames();

	public abstract String getParamName(int index);

	public abstract String[] getOptionNames();

	public abstract int getNativeIndex(BaseFilter filter);

	public abstract String getNativeKey(BaseFilter filter);

	public abstract void configureNative(BaseFilter filter, BitmapFilterData filterData);
}
