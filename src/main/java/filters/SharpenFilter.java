/*
 * Sharpens with a 3x3 convolution in native code. Its weights always sum to 2000, the same value
 * passed alongside the matrix.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.BaseFilter;
import filter.IntParameter;
import lib.image.filter.jni.LNativeFilter;
import util.ResourceUtils;

class SharpenFilter extends BaseFilter {

	public SharpenFilter(Context ctx, String name, String title) {
		super(ctx, name, title);
		addParameter(new IntParameter("Amount", ResourceUtils.getString(ctx,158),0,500,100));
	}

	@Override
	public int getFlags() {
		return 6151;
	}
	
	@Override
	public Rect apply(Bitmap src, Bitmap dst, boolean fast) {
		IntParameter param = (IntParameter)getParameter(0);
		int amt = param.getValue();
		// At amount 0 the kernel holds only the center value of 2000. At 100 the center is 2800
		// and each of the eight neighbors is -100, which still sums to 2000.
		int M[] = {
				-amt,-amt,-amt,
				-amt,8*amt+2000,-amt,
				-amt,-amt,-amt 			
		};
		LNativeFilter.applyConvolutionMatrix(src,dst,M,2000,0);
		return null;
	
	}
	
	
}
