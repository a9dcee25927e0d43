/*
 * Base for objects drawn on a CurveHostView. Subclasses supply drawing, touch handling, cancel and
 * a name, while this class forwards position, redraw and change requests to the view and reports
 * events to a single listener. Each view call is skipped when the view is null, and the size
 * getters then return 0.
 */
package app.curve;

import android.graphics.Canvas;

import log.Log2;

public abstract class GraphicObject
{
	private final CurveHostView view;
	private boolean selected;
	private Listener listener;

	public GraphicObject(CurveHostView view) { this.view=view; }

	protected void setPosition(float x,float y)
	{
		if (view!=null) view.moveTo(x,y);
	}

	protected void invalidateCircle(float x,float y,float r)
	{
		if (view!=null) view.invalidateImageRect(x-r,y-r,x+r,y+r);
	}

	protected void postEvent(final int type,final Object data,final Object extra)
	{
		// Nothing is sent unless both a listener and a view are present. Delivery is deferred by
		// posting to the view's queue, and an exception thrown while handling the event is logged
		// rather than passed up.
		if (listener!=null&&view!=null)
		{
			view.post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						listener.onEvent(new Event(getName(),type,data,extra));
					} catch (Exception e)
					{
						Log2.logException(e);
					}
				}
			});
		}
	}

	public int getViewHeight() { return view==null?0:view.getHeight(); }

	public int getViewWidth() { return view==null?0:view.getWidth(); }

	public abstract void cancel();

	public abstract void draw(Canvas canvas);

	public abstract String getName();

	public abstract boolean handleTouch(int action,float x,float y);

	public void invalidate()
	{
		if (view!=null) view.postInvalidate();
	}

	public boolean isSelected() { return selected; }

	public void notifyChanged() { if (view!=null) view.notifyObjectChanged(); }

	public void setListener(Listener listener) { this.listener=listener; }

	public void setSelected(boolean selected)
	{
		this.selected=selected;
		// Redraws so that the new selection state becomes visible.
		invalidate();
	}

	public static class Event
	{
		private final String target;
		private final int type;
		private final Object data,extra;

		public Event(String target,int type,Object data,Object extra)
		{
			this.target=target;
			this.type=type;
			this.data=data;
			this.extra=extra;
		}

		public int getType() { return type; }

		public Object getData() { return data; }

		public Object getExtra() { return extra; }
	}

	public interface Listener
	{
		void onEvent(Event event);
	}
}
