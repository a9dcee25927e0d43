/*
 * Runs a native zoom blur around a chosen center after painting a radial gradient into the
 * destination, transparent near the center and white from the radius outward. Center X, center Y
 * and radius are stored as fractions of the image, with the radius measured against the shorter
 * side. A GradientOverlay lets the user drag them, and the two stay in step both ways: apply
 * pushes the parameter values into the overlay, and syncFromOverlay pulls the overlay's values
 * back. Parameter indices 0 to 3 (amount, X, Y, radius) follow the order of addition in the
 * constructor.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;

import filter.BaseFilter;
import filter.FloatParameter;
import filter.IntParameter;
import lib.image.filter.jni.LNativeFilter;
import shape.GradientOverlay;
import shape.SelectableItem;
import util.ResourceUtils;

class ZoomBlurFilter extends BaseFilter {
	private final GradientOverlay gradientOverlay;

	public ZoomBlurFilter(Context ctx, String name, String title) {
		super(ctx, name, title);

		IntParameter param = new IntParameter("Amount", ResourceUtils.getString(
				ctx,158), 1, 100, 50);
		param.setScale(100);
		addParameter(param);
		
		// Shows a fraction as pixels by multiplying it by the scale and rounding, so 0.5 with a
		// scale of 800 displays "400px".
		FloatParameter.FloatPixelFormatter formatter = new FloatParameter.FloatPixelFormatter() {
			
			@Override
			public String format(float value, int scale) {
				return Math.round(value * scale) + "px";
			}
		};

		FloatParameter xparam = new FloatParameter("CenterX", ResourceUtils.getString(ctx,110)
				+ " (X)", 0f, 1f, 0.5f);
		xparam.setFormatter(formatter);
		addParameter(xparam);
		FloatParameter yparam = new FloatParameter("CenterY", ResourceUtils.getString(ctx,110)
				+ " (Y)", 0f, 1f, 0.5f);
		yparam.setFormatter(formatter);
		addParameter(yparam);
		FloatParameter fparam = new FloatParameter("Radius",
				ResourceUtils.getString(ctx,161), 0f, 0.5f, 0.1f);
		fparam.setFormatter(formatter);
		addParameter(fparam);
		
		gradientPaint = createPaint();
		gradientOverlay = new GradientOverlay(ctx);
		gradientOverlay.setCenter(xparam.getValue(), yparam.getValue());
		gradientOverlay.setRadius(fparam.getValue());
		// The overlay starts from the parameter defaults, center 0.5, 0.5 and radius 0.1. Its
		// radius is limited to the radius parameter's range of 0 to 0.5.
		gradientOverlay.setRadiusRange(fparam.getMin(), fparam.getMax());
	}

	@Override
	public SelectableItem createOverlay(Context ctx) {
		return gradientOverlay;
	}

	@Override
	public int syncFromOverlay(int vw,int vh) {
		FloatParameter xparam = (FloatParameter)getParameter(1);
		FloatParameter yparam = (FloatParameter)getParameter(2);
		FloatParameter radiusparam = (FloatParameter)getParameter(3);
		int flags = 0;
		float oxp,oyp,radius;
		
		oxp = gradientOverlay.getRatioX();
		oyp = gradientOverlay.getRatioY();
		radius = gradientOverlay.getRadius();
		
		// Values are compared exactly, so any drag that moves the overlay copies all three values
		// back and sets bit 2. An unchanged overlay returns 0.
		if (oxp != xparam.getValue() ||
				oyp != yparam.getValue() ||
				radius != radiusparam.getValue()) {
			xparam.setValue(oxp);
			yparam.setValue(oyp);
			radiusparam.setValue(radius);
			// redraw needed
			flags |= 2;
		}
		
		
		return flags;
		
		
	}
	
	@Override
	protected void syncToSize(int vw, int vh) {
		FloatParameter xparam = (FloatParameter)getParameter(1);
		FloatParameter yparam = (FloatParameter)getParameter(2);
		FloatParameter radiusparam = (FloatParameter)getParameter(3);
		
		// X uses the view width, Y the view height and the radius the shorter side. These are the
		// same bases apply uses to turn fractions into pixels.
		xparam.setLimit(vw);
		yparam.setLimit(vh);
		radiusparam.setLimit(Math.min(vw, vh));
	}

	@Override
	public int getFlags() {
		return 6145;
	}

	private final int[] gradientColors = new int[] { Color.TRANSPARENT,
			Color.TRANSPARENT, Color.WHITE };
	/**
	 * Offsets 0, 0.5 and 1 keep the gradient transparent over the inner half of the radius, then
	 * ramp it to white at the radius. CLAMP keeps everything beyond the radius white.
	 */
	private final float[] gradientOffsets = new float[] { 0f, 0.5f, 1f };
	private final Paint gradientPaint;

	@Override
	public Rect apply(Bitmap src, Bitmap dst, boolean fast) {
		IntParameter iparam = (IntParameter) getParameter(0);
		FloatParameter fparam = (FloatParameter) getParameter(1);
		float cx = fparam.getValue(), cy;
		float radi = ((FloatParameter) getParameter(3)).getValue();

		gradientOverlay.setCenter(cx, cy = ((FloatParameter) getParameter(2))
				.getValue());
		gradientOverlay.setRadius(radi);

		// Scaling happens after the overlay update, so the overlay receives fractions and only the
		// native call gets pixels. On an 800x600 image the defaults give a center of 400, 300 and
		// a radius of 0.1 × 600 = 60 pixels.
		cx *= src.getWidth();
		cy *= src.getHeight();
		radi *= Math.min(src.getWidth(), src.getHeight());

		// The radius is kept at 1 or more so the gradient never gets a zero radius.
		int intRadi = Math.max((int) radi, 1);
		int intCX = (int) cx;
		int intCY = (int) cy;
		int zoomAmt = iparam.getValue();

		Canvas c = new Canvas(dst);
		// clear image
		c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		// render
		gradientPaint.setShader(new RadialGradient(intCX, intCY, intRadi,
				gradientColors, gradientOffsets, Shader.TileMode.CLAMP));
		c.drawPaint(gradientPaint);

		// Clearing the shader after drawing removes the gradient from the reused paint.
		gradientPaint.setShader(null);
		lib.image.bitmap.BitmapUtils.releaseCanvas(c);

		LNativeFilter.applyZoomBlur(src, dst, intCX, intCY, zoomAmt, true);

		return null;
	}

}
