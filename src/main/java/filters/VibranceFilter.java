/*
 * Adjusts vibrance and saturation in native code from two parameters. Amount runs from -100 to 100
 * (default 0) and saturation from 0 to 200 (default 100).
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.BaseFilter;
import filter.IntParameter;
import lib.image.filter.jni.LNativeFilter;
import util.ResourceUtils;

class VibranceFilter extends BaseFilter {

	public VibranceFilter(Context ctx, String name, String title) {
		super(ctx, name, title);
		IntParameter param = new IntParameter("Amount",ResourceUtils.getString(ctx,526),-100,100,0);
		param.setScale(100);
		addParameter(param);
		param = new IntParameter("Saturation",ResourceUtils.getString(ctx,479),0,200,100);
		param.setFormatter(new IntParameter.PlainFormatter());
		addParameter(param);
	}

	@Override
	public int getFlags() {
		return 6151;
	}

	@Override
	public Rect apply(Bitmap src, Bitmap dst, boolean fast) {
		IntParameter pamt,psat;
		pamt = (IntParameter)getParameter(0);
		psat = (IntParameter)getParameter(1);
		int amount = pamt.getValue();
		int saturation = psat.getValue();
		
		// Fast previews replace both sliders with fixed values, amount 50 and saturation 150, so a
		// preview shows a set strength instead of the chosen one.
		if (fast) {
			amount = 50;
			saturation = 150;
		}
		
		LNativeFilter.applyVibrance(src, dst, amount,saturation);
		return null;
	}

	
}
