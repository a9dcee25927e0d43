/*
 * Snaps a selected item to the edges of a single rectangle that runs from the origin to the size
 * given by setSize, which stays 0 by 0 until that is called. Each of the three EdgeSnapper hooks
 * rebuilds that rectangle in work and passes it to the matching offer method; the plain snap also
 * passes the item's rotated bounds.
 */
package app.curve;

import android.content.Context;
import android.graphics.RectF;

import shape.EdgeSnapper;
import shape.SelectableItem;

public class RectOverlayView extends EdgeSnapper
{
	private final RectF bounds=new RectF(),work=new RectF();
	private int rectWidth,rectHeight;

	public RectOverlayView(Context context) { super(context); }

	@Override

	protected void collectSnaps(SelectableItem selected,float imageScale)
	{
		selected.getRotatedBounds(bounds);
		work.set(0,0,rectWidth,rectHeight);

		offerRectSnaps(bounds,work,imageScale);
	}

	@Override

	protected void collectDragSnaps(SelectableItem selected,float mx,float my,float dx,float dy,float imageScale)
	{
		work.set(0,0,rectWidth,rectHeight);
		offerSegmentSnaps(mx,my,dx,dy,work,imageScale);
	}

	@Override

	protected void collectResizeSnaps(SelectableItem resized,float mx,float my,boolean hasH,boolean hasV,float imageScale)
	{
		work.set(0,0,rectWidth,rectHeight);
		offerAxisSnaps(mx,my,hasH,hasV,work,imageScale);
	}

	public void setSize(int width,int height)
	{
		rectWidth=width;
		rectHeight=height;
	}
}
