/*
 * Draws a freehand curve that can grow from both of its ends and closes into a loop once the two
 * ends meet. press, drag and release form a small state machine: state 0 is idle, 2 extends the
 * main path from handle p0, 3 extends a second path from handle p1, and 1 waits for either handle
 * to be grabbed again. Each drag step adds a quadratic segment through the midpoint of the last
 * two points. When the ends meet, the second path's points are appended in reverse so the main
 * path becomes one closed loop. draw renders both paths and the two handles, and an optional
 * SvgPathBuilder mirrors the main path.
 */
package app.curve;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.util.ArrayList;

import res.ColorRes;
import res.DimenIds;
import shape.SvgPathBuilder;
import util.ResourceUtils;

public class BezierDrawer
{
	private final int handleSize,fillColor,strokeColor,lineColor,shadowColor,lineWidth,shadowWidth;
	private final PointF p0=new PointF(),p1=new PointF();
	private final Path p=new Path(),backPath=new Path();
	/**
	 * started is true only from the press that begins a new path until its first release; moved
	 * records whether a drag has extended the main path since then.
	 */
	private boolean started,moved;
	private int state;
	private SvgPathBuilder recording;
	/**
	 * Offset from the finger to the grabbed handle, added to each drag point so the handle does
	 * not jump to the touch position.
	 */
	private float dx,dy;
	/**
	 * Trail of handle p1 as flat x,y pairs of boxed Float, kept so release can replay it onto the
	 * main path; cleared after closing and on reset.
	 */
	private final ArrayList points=new ArrayList();
	private final Paint paint,outlinePaint;

	public BezierDrawer(Context context)
	{
		handleSize=ResourceUtils.getDimensionPixelSize(context,DimenIds.handleSize);
		fillColor=ResourceUtils.getColor(context,ColorRes.handleFill);
		strokeColor=ResourceUtils.getColor(context,ColorRes.handleStroke);
		lineColor=ResourceUtils.getColor(context,ColorRes.line);
		shadowColor=ResourceUtils.getColor(context,ColorRes.shadow);
		lineWidth=ResourceUtils.getLineWidth(context);
		shadowWidth=ResourceUtils.getShadowWidth(context);

		paint=new Paint();
		paint.setAntiAlias(true);
		paint.setDither(false);
		paint.setFilterBitmap(true);
		paint.setColor(0xFFFFFFFF);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(0);
		// SRC mode writes the stroke colour in place of the pixels beneath instead of blending
		// with them.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

		outlinePaint=new Paint();
		outlinePaint.setAntiAlias(true);
		outlinePaint.setDither(false);
		outlinePaint.setFilterBitmap(true);
		outlinePaint.setStyle(Paint.Style.FILL);
	}

	public void draw(Canvas canvas,float scale)
	{
		if (p.isEmpty()&&backPath.isEmpty()) return; // No path yet, nothing to draw.

		paint.setColor(shadowColor);
		// Widths are divided by scale so strokes keep the same on-screen thickness on a canvas
		// zoomed by that factor; the wider shadow goes first and the line is drawn on top.
		paint.setStrokeWidth(shadowWidth/scale);
		if (!p.isEmpty()) canvas.drawPath(p,paint);
		if (!backPath.isEmpty()) canvas.drawPath(backPath,paint);

		paint.setColor(lineColor);
		paint.setStrokeWidth(lineWidth/scale);
		if (!p.isEmpty()) canvas.drawPath(p,paint);
		if (!backPath.isEmpty()) canvas.drawPath(backPath,paint);

		// These settings are restored on every call because the second pass of the loop below
		// leaves outlinePaint in stroke style.
		outlinePaint.setStyle(Paint.Style.FILL);
		outlinePaint.setStrokeWidth(0);
		outlinePaint.setColor(fillColor);
		// First pass fills the handles, second pass outlines them.
		for (int pass=0;pass<2;pass++)
		{
			canvas.drawCircle(p0.x,p0.y,handleSize/scale,outlinePaint);
			canvas.drawCircle(p1.x,p1.y,handleSize/scale,outlinePaint);
			outlinePaint.setStyle(Paint.Style.STROKE);
			outlinePaint.setStrokeWidth(lineWidth/scale);
			outlinePaint.setColor(strokeColor);
		}
	}

	public float getOffsetX() { return dx; }

	public float getOffsetY() { return dy; }

	public Path getPath() { return p; }

	public String getRecording() { return recording!=null?recording.toString():""; }

	/**
	 Starts a new path when idle, or grabs one of the two end handles of an unfinished path.
	 */
	public boolean press(float x,float y,float imageScale)
	{
		if (state==0) // Init.
		{
			p0.set(x,y); // Begin new.
			p1.set(x,y);
			p.reset();
			p.moveTo(x,y);
			backPath.reset();
			backPath.moveTo(x,y);
			if (recording!=null)
			{
				recording.clear();
				recording.moveTo(x,y);
			}
			dx=dy=0;
			started=true;
			moved=false;
			// A fresh path starts by dragging p0, while p1 stays at the same point until it is
			// grabbed later.
			state=2;
			return true;
		}
		if (state==1) // Waiting for a handle to be grabbed.
		{
			// The hit test is a square box of handleSize screen pixels around each handle,
			// converted to image units; p0 is tested first, so it wins when both handles lie in
			// the box.
			final float eps=handleSize/imageScale;
			if (Math.abs(p0.x-x)<eps&&Math.abs(p0.y-y)<eps)
			{
				dx=p0.x-x;
				dy=p0.y-y;
				state=2;
				return true;
			}
			if (Math.abs(p1.x-x)<eps&&Math.abs(p1.y-y)<eps)
			{
				dx=p1.x-x;
				dy=p1.y-y;
				state=3;
				return true;
			}
		}
		return false;
	}

	public void drag(float x,float y,float imageScale)
	{
		if (state==2)
		{
			x+=dx;
			y+=dy;
			// The old point becomes the control point and the segment ends halfway to the new one,
			// e.g. p0 (0,0) and a drag to (10,0) add quadTo(0,0, 5,0) and move p0 to (10,0).
			final float ex=(x+p0.x)/2;
			final float ey=(y+p0.y)/2;
			p.quadTo(p0.x,p0.y,ex,ey);
			if (recording!=null) recording.appendQuadTo(p0.x,p0.y,ex,ey);
			p0.set(x,y);
			moved=true;
		}
		else if (state==3)
		{
			x+=dx;
			y+=dy;
			final float ex=(x+p1.x)/2;
			final float ey=(y+p1.y)/2;
			backPath.quadTo(p1.x,p1.y,ex,ey);
			p1.set(x,y);
			// The raw positions are stored for the final join in release.
			points.add(x);
			points.add(y);
		}
	}

	/**
	 * @return true when both ends met and the path has been closed.
	 */
	public boolean release(float imageScale,boolean forceColor)
	{
		if (state==0) return false;
		if (state==1) return false;
		final float eps=handleSize/imageScale;
		// Ends farther apart than a handle box on either axis leave the path open: state 1 waits
		// for a handle to be grabbed again, and clearing started keeps a later release from being
		// read as a tap.
		if (Math.abs(p0.x-p1.x)>=eps||Math.abs(p0.y-p1.y)>=eps)
		{
			state=1;
			started=false;
			return false;
		}
		if (started&&!moved)
		{
			reset();
			return false; // It was just a one-shot tap. Do not draw a single point.
		}
		started=false;
		state=0;
		// Join the second handle's points onto the main path in reverse order.
		for (int a=points.size()-1;a>=1;a-=2)
		{
			// Pairs are read from the end: with points [x1,y1,x2,y2], a runs 3 then 1, giving
			// (x2,y2) then (x1,y1), so the join walks back along p1's trail toward the starting
			// point.
			final float x=(Float)points.get(a-1);
			final float y=(Float)points.get(a);
			final float ex=(x+p0.x)/2;
			final float ey=(y+p0.y)/2;
			p.quadTo(p0.x,p0.y,ex,ey);
			if (recording!=null) recording.appendQuadTo(p0.x,p0.y,ex,ey);
			p0.set(x,y);
		}
		// close adds the straight line back to the start point set by moveTo in press.
		p.close();
		points.clear();
		return true;
	}

	public void reset()
	{
		// p0, p1 and the offsets are kept, but draw returns early on two empty paths, so the
		// handles are no longer drawn either.
		state=0;
		started=moved=false;
		p.reset();
		backPath.reset();
		points.clear();
		if (recording!=null) recording.clear();
	}

	public void setRecording(boolean record)
	{
		// Enabling always starts a new, empty builder; disabling drops it, after which
		// getRecording returns an empty string.
		recording=record?new SvgPathBuilder():null;
	}
}
