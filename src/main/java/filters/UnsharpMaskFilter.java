/*
 * Sharpens with a native unsharp mask, reading radius, amount and threshold by parameter index 0
 * to 2. Before the call, amount is converted from a percentage to a factor based on 1024.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.BaseFilter;
import filter.IntParameter;
import lib.image.filter.jni.LNativeFilter;
import util.ResourceUtils;

class UnsharpMaskFilter extends BaseFilter {

	public UnsharpMaskFilter(Context ctx, String name, String title) {
		super(ctx, name, title);
		IntParameter param;
		param = new IntParameter("Radius", ResourceUtils.getString(ctx,161), 1, 120, 5);
		param.setFormatter(new IntParameter.PixelFormatter());
		addParameter(param);
		param = new IntParameter("Amount", ResourceUtils.getString(ctx,158), 0, 500, 50);
		param.setFormatter(new IntParameter.PlainFormatter());
		addParameter(param);
		param = new IntParameter("Threshold", ResourceUtils.getString(ctx,159), 0, 255, 0);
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
		int radius = param.getValue();
		param = (IntParameter)getParameter(1);
		int amount = param.getValue();
		// The percentage becomes parts of 1024: 50 gives 512, 100 gives 1024 and 500 gives 5120.
		// Integer division truncates, so 33 gives 33792/100 = 337.
		amount = (1024*amount)/100;

		param = (IntParameter)getParameter(2);
		// Threshold runs from 0 to 255 with a default of 0. The fast flag is not consulted.
		int threshold = param.getValue();

		LNativeFilter.applyUnsharpMask(src, dst, radius, amount, threshold);
		return null;
	}

}
