/*
 * Remaps colors through a matrix of four rows of five. Each color row starts from the luminance
 * weights and adds the amount times a fixed set of offsets, while alpha passes through unchanged.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.MatrixFilter;
import filter.IntParameter;
import util.ResourceUtils;

class SaturationFilter extends MatrixFilter {

	public SaturationFilter(Context ctx, String name, String title) {
		super(ctx, name, title);
		addParameter(new IntParameter("Amount", ResourceUtils.getString(ctx,158),0,100,100));
	}
	
	@Override
	public int getFlags() {
		return 6151;
	}

	@Override
	public Rect apply(Bitmap src, Bitmap dst, boolean fast) {
		IntParameter param = (IntParameter)getParameter(0);
		// Amount 0 to 100 becomes 0.0 to 1.0. At 0 every row equals the luminance weights, which
		// gives grey; at 1.0 the red row becomes about 0.393, 0.769 and 0.189.
		float value = param.getValue()/100.0f;
		float lum = 0.2126f;
		float lum2 = 0.7152f;
		float lum3 = 0.0722f;
		// grey luminance weights shifted towards warm tones by the amount
		float matrix[] = {
				lum + value*0.18040001f, lum2 + value*0.053799987f, lum3 + value*0.116799995f, 0, 0,
				lum + value*0.13640001f, lum2 - value*0.029200017f, lum3 + value*0.0958f, 0, 0,
				lum + value*0.059400022f, lum2 - value*0.18120003f, lum3 + value*0.058799997f, 0, 0,
				0, 0, 0, 1, 0
		};
		applyMatrix(src, dst, matrix);
		return null;
	}	
}
