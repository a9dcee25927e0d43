/*
 * Draws and drags a single mirror line that crosses the shape at a position ratio of its bounds
 * width (vertical) or height (horizontal), starting at the middle. onLayout gives the bounds a 10%
 * overhang on the other axis, and drawTransformed strokes the line through the full bounds.
 * beginTransform, onDrag and onTouchUp form one drag, sharing dragging, startValue, touchPoint and
 * the bounds read at grab time.
 */
package shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * A guide for mirroring an image.
 */
public class MirrorGuide extends ShapeObject
{
	/** A reusable path */
	private final Path linePath = new Path();

	/** The position */
	private float position;

	/** The reusable bounds */
	private final RectF sortedBounds = new RectF();

	/** If the line is being dragged */
	private boolean dragging;

	/** The position at drag start */
	private float startValue;

	/** The starting drag point */
	private final PointF touchPoint = new PointF();

	/** A flag that indicates if this is vertical or horizontal */
	private boolean vertical;


	/**
	 * Create a mirror guide
	 *
	 * @param context The context
	 * @param vertical A flag for vertical guides
	 */
	public MirrorGuide(Context context, boolean vertical)
	{
		super(context);
		this.vertical = vertical;
		this.position = 0.5f;
		setOutlineVisible(false);
		setHandleMask(0);
	}

	@Override
	public String getShapeType() {return "GuideMirror";}

	@Override
	protected void buildPath(Path path, RectF bounds) {path.addRect(bounds, Path.Direction.CW);}

	@Override
	protected void drawContent(Canvas canvas, boolean canvasAntiAlias, boolean renderAntiAlias, int basePaintFlags, float scaleFactor) {}

	/** {@inheritDoc} */
	@Override
	public void onLayout(int l, int t, int r, int b)
	{
		int originX = getOriginX(), originY = getOriginY();
		if (vertical)
		{
			int dim = (int) (originY * 0.1f);
			// For example, a vertical guide on an 800x600 origin gets dim 60 and bounds (0, -60,
			// 800, 660).
			setBoundsRounded(0, -dim, originX, originY + dim);
		} else
		{
			int dim = (int) (originX * 0.1f);
			setBoundsRounded(-dim, 0, originX + dim, originY);
		}
	}

	@Override
	protected boolean drawTransformed(Canvas canvas, float scaleFactor, boolean isInitialDraw)
	{
		getSortedBounds(sortedBounds);
		this.linePath.reset();
		if (vertical)
		{
			// The line sits at left + width x position, so position 0.5 in those bounds gives x
			// 400 before scaling.
			final float nx = (sortedBounds.left + sortedBounds.width() * position) * scaleFactor;
			this.linePath.moveTo(nx, sortedBounds.top * scaleFactor);
			this.linePath.lineTo(nx, sortedBounds.bottom * scaleFactor);
		} else
		{
			final float px = (sortedBounds.top + sortedBounds.height() * position) * scaleFactor;
			this.linePath.moveTo(sortedBounds.left * scaleFactor, px);
			this.linePath.lineTo(sortedBounds.right * scaleFactor, px);
		}
		drawOutline(canvas, this.linePath);
		return true;
	}

	/**
	 * Get the position
	 *
	 * @return the position ratio
	 */
	public float getPosition() {return position;}

	/**
	 * Set the position
	 *
	 * @param position The position
	 */
	public void setPosition(float position) {this.position = Math.max(0f, Math.min(position, 1f));}

	@Override
	public SelectableItem createCopy(Context context)
	{
		ShapeObject item = new MirrorGuide(context, this.vertical);
		item.copyFrom(this);
		return item;
	}

	@Override
	public boolean beginTransform(float scaleFactor, float x, float y, float delta, float startRadius, int handle)
	{
		getSortedBounds(sortedBounds);
		dragging = false;
		touchPoint.set(x, y);
		// startValue and touchPoint are recorded on every call, even when the touch misses. The
		// line is grabbed only if the touch lies closer to it than the handle radius.
		startValue = position;
		final float dragDist = getScaledHandleRadius(scaleFactor);
		if (vertical)
		{
			if (Math.abs(sortedBounds.left + sortedBounds.width() * position - x) < dragDist) dragging = true;
		} else
		{
			if (Math.abs(sortedBounds.top + sortedBounds.height() * position - y) < dragDist) dragging = true;
		}
		return dragging;
	}

	@Override
	public boolean onDrag(float scaleFactor, float x, float y)
	{
		if (dragging)
		{
			if (vertical)
			{
				float deltaX = x - touchPoint.x;
				// sortedBounds is not re-read, so movement is measured against the bounds captured
				// in beginTransform; e.g. width 800, start 0.5 and an 80 px move right give 0.6,
				// then the result is clamped to [0, 1].
				position = Math.max(0, (startValue * this.sortedBounds.width() + deltaX) / this.sortedBounds.width());
				position = Math.min(position, 1);
			} else
			{
				float deltaY = y - touchPoint.y;
				position = Math.max(0, (startValue * this.sortedBounds.height() + deltaY) / this.sortedBounds.height());
				position = Math.min(position, 1);
			}
			return true;
		}
		return false;
	}

	@Override
	public void onCopied(ShapeObject parent)
	{
		super.onCopied(parent);
		if (parent instanceof MirrorGuide)
		{
			// Orientation is overwritten from a parent mirror guide, so the copy points the same
			// way as its parent.
			this.vertical = ((MirrorGuide) parent).vertical;
			this.position = ((MirrorGuide) parent).position;
		}
	}

	@Override
	public boolean onTouchUp(float touchX, float touchY, float radius)
	{
		// Returns true only while a drag was active, and clears the flag so later drags need a new
		// grab.
		if (dragging)
		{
			dragging = false;
			return true;
		}
		return false;
	}
}
