/*
 * Applies a native smart blur with a radius from 1 to 150 (default 30) and a threshold from 1 to
 * 30 (default 10). A constant 1 is passed between the two.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.BaseFilter;
import filter.IntParameter;
import lib.image.filter.jni.LNativeFilter;
import util.ResourceUtils;

class SmartBlurFilter extends BaseFilter {

	public SmartBlurFilter(Context ctx, String name, String title) {
		super(ctx, name, title);
		IntParameter param = new IntParameter("Radius", ResourceUtils.getString(ctx,161),1,150,30);
		param.setFormatter(new IntParameter.PixelFormatter());
		addParameter(param);
		param = new IntParameter("Threshold", ResourceUtils.getString(ctx,159),1,30,10);
		param.setFormatter(new IntParameter.PlainFormatter());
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
		param = (IntParameter)getParameter(1);
		int threshold = (int)param.getValue();
		
		// Fast previews are not reduced here, so every call uses the full radius and large radii
		// cost as much in previews as in final renders.
		LNativeFilter.applySmartBlur(src,dst, radius, 1, threshold);
		return null;
	}
	
	

}
