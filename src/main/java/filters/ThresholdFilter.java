/*
 * Passes a threshold from 1 to 254 (default 128) and two colors to a native threshold routine. The
 * low color defaults to black and the high color to white.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import filter.BaseFilter;
import filter.ColorParameter;
import filter.IntParameter;
import lib.image.filter.jni.LNativeFilter;
import util.ResourceUtils;

public class ThresholdFilter extends BaseFilter {

	public ThresholdFilter(Context ctx, String name, String title) {
		super(ctx, name, title);

		IntParameter param;
		param = new IntParameter("Threshold", ResourceUtils.getString(ctx,159),1,254,128);
		param.setFormatter(new IntParameter.PlainFormatter());
		addParameter(param);

		// Each color label joins a shared string with a qualifier in parentheses. The order of
		// addition (threshold, low, high) fixes indices 0, 1 and 2, which apply reads.
		addParameter(new ColorParameter("ColorLow", ResourceUtils.getString(ctx,141) + " (" +
				ResourceUtils.getString(ctx,510) + ")", Color.BLACK, 3));
		addParameter(new ColorParameter("ColorHigh", ResourceUtils.getString(ctx,141) + " (" +
				ResourceUtils.getString(ctx,511) + ")", Color.WHITE, 3));
	}
	
	

	@Override
	public int getFlags() {
		return 6151;
	}

	@Override
	public Rect apply(Bitmap src, Bitmap dst, boolean fast) {
		IntParameter param = (IntParameter)getParameter(0);
		int threshold = (int)param.getValue();
		
		ColorParameter pcl = (ColorParameter)getParameter(1);
		int cl = pcl.getColor();
		
		ColorParameter pch = (ColorParameter)getParameter(2);
		int ch = pch.getColor();
		
		// Both colors are passed as the int values returned by getColor. The fast flag is not
		// consulted.
		LNativeFilter.applyThresholdY(src, dst, threshold, cl, ch);
		return null;
	}
	
	

}
