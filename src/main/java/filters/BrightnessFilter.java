/*
 * Brightens or darkens the image through a 256-entry lookup table. The table is rebuilt on each
 * apply from the light or dark table inherited from ColorMapFilter, then applied in native code.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.ColorMapFilter;
import filter.IntParameter;
import lib.image.filter.jni.LNativeFilter;
import util.ResourceUtils;

public class BrightnessFilter extends ColorMapFilter {
	private final int[] colorTable = new int[256];

	public BrightnessFilter(Context ctx, String name, String title) {
		super(ctx, name, title);
		IntParameter param = new IntParameter("Amount",ResourceUtils.getString(ctx,158),-100,100,0);
		param.setScale(100);
		addParameter(param);
	}

	@Override
	public int getFlags() {
		return 6151;
	}

	@Override
	public Rect apply(Bitmap src, Bitmap dst, boolean fast) {
		IntParameter param = (IntParameter)getParameter(0);
		int amt = param.getValue();
		if (fast) {
			amt = 50;
		}
		// A negative amount builds from darkTable using its magnitude, so -30 uses darkTable with
		// 30. Zero and positive amounts use lightTable.
		if (amt < 0) {
			buildTable(darkTable, -amt, colorTable);
		} else {
			buildTable(lightTable, amt, colorTable);
		}
		
		// One table goes to red, green and blue, so all three channels are mapped the same way.
		int[] rgb = colorTable;
		LNativeFilter.applyColorMapRGB(src,dst,rgb,rgb,rgb);
		return null;
	}
	
	
}
