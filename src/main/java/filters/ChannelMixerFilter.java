/*
 * Mixes color channels in native code. The weights come from three ColorBalanceOption parameters
 * labelled red, green and blue, packed into one twelve-entry array that is reused and overwritten
 * on every apply.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.BaseFilter;
import lib.image.filter.jni.LNativeFilter;
import util.ResourceUtils;

public class ChannelMixerFilter extends BaseFilter {
	private final int[] mixWeights = new int[4*3];

	public ChannelMixerFilter(Context ctx, String name, String title) {
		super(ctx, name, title);
		addParameter(new ColorBalanceOption("Red", ResourceUtils.getString(ctx,99), 0));
		addParameter(new ColorBalanceOption("Green", ResourceUtils.getString(ctx,100), 1));
		addParameter(new ColorBalanceOption("Blue", ResourceUtils.getString(ctx,101), 2));
	}

	@Override
	public int getFlags() {
		return 6151;
	}

	@Override
	public Rect apply(Bitmap src, Bitmap dst, boolean fast) {
		
		ColorBalanceOption r,g,b;
		r = (ColorBalanceOption)getParameter(0);
		g = (ColorBalanceOption)getParameter(1);
		b = (ColorBalanceOption)getParameter(2);
		// Each option fills its own four-slot block, at offsets 0, 4 and 8. The blocks therefore
		// follow the red, green, blue order of parameter indices 0 to 2.
		r.copyTo(mixWeights, 0);
		g.copyTo(mixWeights, 4);
		b.copyTo(mixWeights, 8);
		LNativeFilter.applyChannelMixer(src, dst, mixWeights);
		return null;
	}
	
	
	
	
}
