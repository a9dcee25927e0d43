/*
 * Produces a bloom effect in native code from a radius and an amount parameter. A fixed percent of
 * 50 is passed between them.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.BaseFilter;
import filter.IntParameter;
import lib.image.filter.jni.LNativeFilter;
import util.ResourceUtils;

class BloomFilter extends BaseFilter {

	public BloomFilter(Context ctx, String name, String title) {
		super(ctx, name, title);
		IntParameter param = new IntParameter("Radius", ResourceUtils.getString(ctx,161),1,100,20);
		param.setFormatter(new IntParameter.PixelFormatter());
		addParameter(param);
		param = new IntParameter("Amount", ResourceUtils.getString(ctx,158),0,100,50);
		addParameter(param);
	}
	
	@Override
	public int getFlags() {
		return 6151;
	}

	@Override
	public Rect apply(Bitmap src, Bitmap dst, boolean fast) {
		IntParameter param = (IntParameter)getParameter(0);
		int radius = param.getValue();
		int percent = 50;
		param = (IntParameter)getParameter(1);
		int amt = param.getValue();
		// Fast previews always use radius 9 whatever the slider says, so a preview costs the same
		// at any setting. Amount still follows its slider.
		if (fast) {
			radius = 9;
		}
		LNativeFilter.applyBloom(src,dst,radius,percent,amt);
		return null;
	
	}
}
