/*
 * Blends one chosen color into the whole image in native code, with a strength parameter. apply
 * reads both parameters by index, so the order they are added in the constructor fixes the
 * indices: 0 is the color and 1 is the amount.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.BaseFilter;
import filter.ColorParameter;
import filter.IntParameter;
import lib.image.filter.jni.LNativeFilter;
import util.ResourceUtils;

public class BlendColorFilter extends BaseFilter {
	
	public BlendColorFilter(Context ctx, String name, String title) {
		super(ctx, name, title);
		addParameter(new ColorParameter("Color", ResourceUtils.getString(ctx,141), 0xFF2196F3, 
				9));
		// Amount runs from 1 to 100 with a default of 50, and native code receives it as the raw
		// integer.
		IntParameter param = new IntParameter("Amount", ResourceUtils.getString(ctx,158),1,100,50);
		param.setScale(100);
		addParameter(param);
	}
	
	@Override
	public int getFlags() {
		return 6151;
	}

	@Override
	public Rect apply(Bitmap src, Bitmap dst, boolean fast) {
		int c = ((ColorParameter)getParameter(0)).getColor();
		IntParameter ia = (IntParameter)getParameter(1);
		LNativeFilter.applyBlendColor(src,dst,c,ia.getValue());		
		return null;
	}
	
	
}
