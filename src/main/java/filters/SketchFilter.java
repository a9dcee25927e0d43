/*
 * Renders a sketch effect in native code, driven by a single amount from 1 to 50 shown with the
 * pixel formatter.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.BaseFilter;
import filter.IntParameter;
import lib.image.filter.jni.LNativeFilter;
import util.ResourceUtils;

class SketchFilter extends BaseFilter {

	public SketchFilter(Context ctx, String name, String title) {
		super(ctx, name, title);
		IntParameter param = new IntParameter("Amount", ResourceUtils.getString(ctx,158), 1, 50, 1);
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
		// The fast flag is not consulted, so previews make the same native call at the chosen
		// amount as full renders.
		LNativeFilter.applySketch(src, dst, param.getValue());
		return null;
	}
	
	
	

}
