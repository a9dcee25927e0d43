/*
 * Blurs the image in native code using one radius parameter, from 1 to 150 pixels with a default
 * of 5.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.BaseFilter;
import filter.IntParameter;
import lib.image.filter.jni.LNativeFilter;
import util.ResourceUtils;

class BlurFilter extends BaseFilter {

	public BlurFilter(Context ctx, String name, String title) {
		super(ctx, name, title);
		IntParameter param = new IntParameter("Radius", ResourceUtils.getString(ctx,161),1,150,5);
		param.setFormatter(new IntParameter.PixelFormatter());
		addParameter(param);
	}

	@Override
	public int getFlags() {
		return 6151;
	}
	
	@Override
	public Rect apply(Bitmap src, Bitmap dst, boolean fast) {
		IntParameter param = (IntParameter)getParameter(0);
		int radius = (int)param.getValue();
		// Fast previews always use radius 2 so that dragging the slider stays quick. The chosen
		// radius only takes effect in full renders.
		if (fast) {
			radius = 2;
		}
		LNativeFilter.applyBlur(src,dst,radius);
		return null;	
	}
}
