/*
 * Draws a small text label made of a resource string, an equals sign and a radius, placed just up
 * and to the left of a point, and only for radii below 30.
 */
package app.curve;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.media.DeviceInfo;
import res.AttrIds;
import util.ResourceUtils;

public class LabelOverlay
{
	private final Paint paint;
	private final String label;

	public LabelOverlay(Context context)
	{
		paint=new Paint();
		paint.setAntiAlias(true);
		paint.setDither(false);
		paint.setFilterBitmap(true);
		paint.setColor(ResourceUtils.getThemeColor(context,AttrIds.overlayTextColor));
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(ResourceUtils.dpToPx(context,DeviceInfo.getScreenSizeClass(context)>=2?14:13));
		label=ResourceUtils.getString(context,103);
	}

	public void drawLabel(Canvas canvas,float x,float y,int radius)
	{
		if (radius<30)
		{
			String text=label+" = "+radius;
			float width=paint.measureText(text)
				,height=paint.ascent(),r=paint.descent()-height,padding=0.2f*r,size=2*padding;
			// ascent is negative, so r is the line height; with width 60, ascent -11 and descent
			// 3, r=14 and padding=2.8, so the text ends at x-2.8 and its descent sits 2.8 above y.
			canvas.drawText(text,x-(width+size)+padding,y-(r+size)+(padding-height),paint);
		}
	}
}
