/*
 * Posterizes each channel to a chosen number of evenly spaced levels. A 256-entry lookup table is
 * rebuilt on every apply and passed for all three channels.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.BaseFilter;
import filter.IntParameter;
import lib.image.filter.jni.LNativeFilter;
import util.ResourceUtils;

public class LevelsFilter extends BaseFilter {
	private final int[] levelTable = new int[256];
	
	public LevelsFilter(Context ctx, String name, String title) {
		super(ctx, name, title);
		IntParameter param = new IntParameter("Levels", ResourceUtils.getString(ctx,513),2,32,256,6);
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
		int levels = param.getValue();
		
		// clamp
		levels = Math.max(2, Math.min(levels, 256));
		
		// build table
		for (int i=0; i < 256; i++) {
			double j;
			// Each input is rounded to the nearest of the levels steps and scaled back to 0–255,
			// then 0.5 is added before truncation. With 4 levels the outputs are 0, 85, 170 and
			// 255; input 100 gives 100/255·3 ≈ 1.18, which rounds to 1 and yields 85.
			j = Math.round(i / 255.0 * (levels - 1.0)) / (levels - 1.0) * 255.0 + 0.5;
			levelTable[i] = (int)Math.max(0, Math.min((int) j, 255));
		}
		
		LNativeFilter.applyColorMapRGB(src, dst, levelTable, levelTable, levelTable);
		
		return null;
	}
}
