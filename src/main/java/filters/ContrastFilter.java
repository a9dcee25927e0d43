/*
 * Builds a color matrix of four rows of five in which all three color rows are identical. Each
 * output channel becomes the weighted luminance times (1 + contrast), minus 128 times contrast, so
 * the result is grey while alpha passes through unchanged.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.MatrixFilter;
import filter.IntParameter;
import util.ResourceUtils;

class ContrastFilter extends MatrixFilter {

	public ContrastFilter(Context ctx, String name, String title) {
		super(ctx, name, title);
		IntParameter param = new IntParameter("Contrast", ResourceUtils.getString(ctx,483),0,3000,1000);
		param.setScale(1000);
		addParameter(param);
	}
	
	@Override
	public Rect apply(Bitmap src, Bitmap dst, boolean fast) {
		IntParameter ictrs = (IntParameter)getParameter(0);
		// The slider holds 0 to 3000 and is divided by 1000, giving 0 to 3. At the default of
		// 1000, contrast is 1 and each channel becomes 2·Y − 128; at 0 it is plain Y.
		float contrast = ictrs.getValue()/1000.0f;
		float offset = 128 * -contrast;
		float lum = 0.2126f;
		float lum2 = 0.7152f;
		float lum3 = 0.0722f;
		float matrix[] = {
				lum * (1+contrast),lum2 * (1+contrast), lum3 * (1+contrast), 0, offset,
				lum * (1+contrast),lum2 * (1+contrast), lum3 * (1+contrast), 0, offset,
				lum * (1+contrast),lum2 * (1+contrast), lum3 * (1+contrast), 0, offset,
				0, 0, 0, 1, 0
		};
		applyMatrix(src, dst, matrix);
		return null;
	}

	@Override
	public int getFlags() {
		return 6151;
	}
}
