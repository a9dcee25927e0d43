/*
 * Plain holder for one editing event: a type code plus a target, a size and three free arguments,
 * all public and mutable, with a readable toString for logging.
 */
package app.curve;

public class EditEvent
{
	/**
	 * Indexed by type, so valid types run from 0 (None) to 22 (Tap); toString throws
	 * ArrayIndexOutOfBoundsException on any other value.
	 */
	private static final String[] names={"None","ModeIn","ModeOut","BitmapLoaded",
		"BitmapChanged","ZoomChanged","ColorChanged","FilterChanged","FilterModeChanged","FilterShapeChanged","FilterBrushChanged",
		"OverlayController","OverlayGraphicObjectChanged","DrawingChanged","PixelChanged",
		"CloneChanged","CutoutChanged","ObjectChanged","RotationChanged","CropChanged","ResizeChanged",
		"ColorPickerChanged","Tap"
	};

	public float argFloat;
	public Object argObject;
	public int type,argInt,width,height;
	public String target;

	public EditEvent(int type,String target,int width,int height,int argInt,float argFloat,Object argObject)
	{
		this.type=type;
		this.target=target;
		this.width=width;
		this.height=height;
		this.argInt=argInt;
		this.argFloat=argFloat;
		this.argObject=argObject;
	}

	@Override
	public String toString()
	{
		return names[type]+": target="+target+",width="+width+",height="+height+",argInt="+argInt+",argFloat="+argFloat+",argObject="+argObject;
	}
}
