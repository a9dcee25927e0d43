/*
 * Draws and edits a pair of parallel cut lines across the shape, stored as start and end ratios of
 * the origin width for a vertical guide or the origin height for a horizontal one. onLayout sizes
 * the bounds to the origin plus a 10% overhang on the other axis. drawTransformed strokes both
 * lines through the full bounds and, while start lies before end, fills a band between them with
 * edge bars at its two open ends. beginTransform picks the line a touch grabs, onDrag moves it
 * relative to the touch start, and onTouchUp ends the drag; all three share dragState, touchPoint
 * and dragStartValue.
 */
package shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import res.ColorRes;
import util.ResourceUtils;
import app.resources.ThemeAttrs;

/**
 * A guide for cutting out part of an image.
 */
public class CutOutGuide extends ShapeObject
{
	/** A reusable path */
	private final Path guidePath = new Path();

	/** Cut start ratio */
	private float ratioStart = 0.3f;

	/** Cut end ratio */
	private float ratioEnd = 0.7f;

	/** Reusable bounds */
	private final RectF sortedBounds = new RectF();

	/** The drag state (0=none, 1=start, 2=end) */
	private int dragState = 0;

	/** The ratio at drag start and the overhang of the bounds */
	private float dragStartValue, shiftAmount;

	/** The starting drag point */
	private final PointF touchPoint = new PointF();

	/** A reusable fill paint */
	private final Paint fillPaint = new Paint();

	/** The fill color, the edge color and the edge width */
	private final int colorA, colorB, lineWidth;

	/** If this is a vertical guide */
	private final boolean vertical;

	/**
	 * Create a cut out guide
	 *
	 * @param context  The context
	 * @param vertical A flag for vertical guides
	 */
	public CutOutGuide(Context context, boolean vertical)
	{
		super(context);
		fillPaint.setAntiAlias(true);
		fillPaint.setDither(false);
		fillPaint.setFilterBitmap(true);
		fillPaint.setStyle(Paint.Style.FILL);
		// The fill color comes from a color resource and the edge color from the current theme.
		// The edge width is 4 dp converted to pixels once, and drawTransformed adds it unscaled to
		// scaled coordinates.
		colorA = ResourceUtils.getColor(context, ColorRes.guideFill);
		colorB = ResourceUtils.getThemeColor(context, ThemeAttrs.guideEdge);
		this.lineWidth = ResourceUtils.dpToPx(context, 4);
		this.vertical = vertical;
		// The standard outline is hidden and the handle mask is empty; the lines are drawn by
		// drawTransformed and dragged through beginTransform and onDrag instead.
		setOutlineVisible(false);
		setHandleMask(0);
	}

	@Override
	public String getShapeType() {return "GuideCutOut";}

	@Override
	protected void buildPath(Path path, RectF bounds) {path.addRect(bounds, Path.Direction.CW);}

	@Override
	protected void drawContent(Canvas canvas, boolean canvasAntiAlias, boolean renderAntiAlias, int basePaintFlags, float scaleFactor) {}

	/** {@inheritDoc} */
	@Override
	public void onLayout(int l, int t, int r, int b)
	{
		// shiftAmount is 10% of the other axis, truncated to an integer, and is kept so drawing
		// can strip the overhang again; e.g. a vertical guide on a 1000x500 origin gets
		// shiftAmount 50 and bounds (0, -50, 1000, 550).
		final int originX = getOriginX(), originY = getOriginY();
		if (vertical)
			setBoundsRounded(0, -(shiftAmount = (int) (originY * 0.1f)), originX, originY + shiftAmount); else
			setBoundsRounded(-(shiftAmount = (int) (originX * 0.1f)), 0, originX + shiftAmount, originY);
	}

	@Override
	protected boolean drawTransformed(Canvas canvas, float scaleFactor, boolean isInitialDraw)
	{
		// Line positions are the left (or top) edge plus origin size times ratio, all multiplied
		// by scaleFactor; with the bounds above and ratios 0.3 and 0.7, the lines fall at x 300
		// and 700 before scaling.
		getSortedBounds(sortedBounds);
		final int originX = getOriginX(), originY = getOriginY();
		if (vertical)
		{
			// Removing shiftAmount limits the band to the origin height, while the cut lines below
			// still run through the overhang.
			final float top = (sortedBounds.top + shiftAmount) * scaleFactor, bottom = (sortedBounds.bottom - shiftAmount) * scaleFactor;
			final float left = (sortedBounds.left + originX * ratioStart) * scaleFactor, right = (sortedBounds.left + originX * ratioEnd) * scaleFactor;
			this.guidePath.reset();
			this.guidePath.moveTo(left, sortedBounds.top * scaleFactor);
			this.guidePath.lineTo(left, sortedBounds.bottom * scaleFactor);
			this.guidePath.moveTo(right, sortedBounds.top * scaleFactor);
			this.guidePath.lineTo(right, sortedBounds.bottom * scaleFactor);
			drawOutline(canvas, this.guidePath);
			// When the start line has been dragged onto or past the end line, only the two lines
			// are drawn and no band.
			if (left < right)
			{
				this.guidePath.reset();
				this.guidePath.addRect(left, top, right, bottom, Path.Direction.CW);
				this.fillPaint.setColor(this.colorA);
				canvas.drawPath(this.guidePath, this.fillPaint);
				// The edge bars are lineWidth pixels thick and sit just outside the band, one
				// above its top and one below its bottom.
				this.guidePath.reset();
				this.guidePath.addRect(left, top - this.lineWidth, right, top, Path.Direction.CW);
				this.guidePath.addRect(left, bottom, right, bottom + this.lineWidth, Path.Direction.CW);
				this.fillPaint.setColor(this.colorB);
				canvas.drawPath(this.guidePath, this.fillPaint);
			}
		} else
		{
			final float left = (sortedBounds.left + shiftAmount) * scaleFactor, right = (sortedBounds.right - shiftAmount) * scaleFactor;
			final float top = (sortedBounds.top + originY * ratioStart) * scaleFactor, bottom = (sortedBounds.top + originY * ratioEnd) * scaleFactor;
			this.guidePath.reset();
			this.guidePath.moveTo(sortedBounds.left * scaleFactor, top);
			this.guidePath.lineTo(sortedBounds.right * scaleFactor, top);
			this.guidePath.moveTo(sortedBounds.left * scaleFactor, bottom);
			this.guidePath.lineTo(sortedBounds.right * scaleFactor, bottom);
			drawOutline(canvas, this.guidePath);
			// The same rule holds here, with the edge bars placed left and right of the band.
			if (top < bottom)
			{
				this.guidePath.reset();
				this.guidePath.addRect(left, top, right, bottom, Path.Direction.CW);
				this.fillPaint.setColor(this.colorA);
				canvas.drawPath(this.guidePath, this.fillPaint);
				this.guidePath.reset();
				this.guidePath.addRect(left - this.lineWidth, top, left, bottom, Path.Direction.CW);
				this.guidePath.addRect(right, top, right + this.lineWidth, bottom, Path.Direction.CW);
				this.fillPaint.setColor(this.colorB);
				canvas.drawPath(this.guidePath, this.fillPaint);
			}
		}
		return true;
	}

	/**
	 * Get the end ratio
	 *
	 * @return the ratio
	 */
	public float getRatioEnd() {return this.ratioEnd;}

	/**
	 * Get the start ratio
	 *
	 * @return the ratio
	 */
	public float getRatioStart() {return this.ratioStart;}

	@Override
	public SelectableItem createCopy(Context context)
	{
		// The orientation is passed to the constructor because vertical is final; onCopied takes
		// only the ratios from the parent.
		ShapeObject item = new CutOutGuide(context, this.vertical);
		item.copyFrom(this);
		return item;
	}

	/**
	 * Set the ratios
	 *
	 * @param start The starting ratio
	 * @param end   The ending ratio
	 */
	public void setRatios(float start, float end)
	{
		// Each ratio is clamped to [0, 1] on its own; start is not forced below end, and a start
		// past end only suppresses the band.
		this.ratioStart = Math.max(0f, Math.min(start, 1f));
		this.ratioEnd = Math.max(0f, Math.min(end, 1f));
	}

	@Override
	public boolean beginTransform(float scaleFactor, float x, float y, float delta, float startRadius, int handle)
	{
		// The start line is tested first, so when both lines lie within the handle radius the
		// start line wins. A touch farther than the radius from both leaves dragState at 0 and
		// returns false.
		getSortedBounds(sortedBounds);
		dragState = 0;
		touchPoint.set(x, y);
		final float dragDist = getScaledHandleRadius(scaleFactor);
		if (vertical)
		{
			final int originX = getOriginX();
			final float startX = sortedBounds.left + originX * ratioStart, endX = sortedBounds.left + originX * ratioEnd;
			if (Math.abs(startX - x) < dragDist)
			{
				dragState = 1;
				// Saving the ratio at grab time lets onDrag work from the total movement since the
				// touch instead of adding up steps.
				dragStartValue = ratioStart;
			} else if (Math.abs(endX - x) < dragDist)
			{
				dragState = 2;
				dragStartValue = ratioEnd;
			}
		} else
		{
			final int originY = getOriginY();
			final float startY = sortedBounds.top + originY * ratioStart, endY = sortedBounds.top + originY * ratioEnd;
			if (Math.abs(startY - y) < dragDist)
			{
				dragState = 1;
				dragStartValue = ratioStart;
			} else if (Math.abs(endY - y) < dragDist)
			{
				dragState = 2;
				dragStartValue = ratioEnd;
			}
		}
		return dragState > 0;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onDrag(float scaleFactor, float x, float y)
	{
		if (vertical)
		{
			if (dragState == 1)
			{
				final int originX = getOriginX();
				final float deltaX = x - touchPoint.x;
				// New ratio = (movement + starting ratio x origin width) / origin width, clamped
				// to [0, 1]; e.g. width 1000, start 0.3 and a 100 px move right give 0.4.
				ratioStart = Math.min(Math.max(0f, (deltaX + dragStartValue * originX) / originX), 1f);
				return true;
			} else if (dragState == 2)
			{
				final int originX = getOriginX();
				final float deltaX = x - touchPoint.x;
				ratioEnd = Math.min(Math.max(0f, (deltaX + dragStartValue * originX) / originX), 1f);
				return true;
			}
		} else
		{
			if (dragState == 1)
			{
				final int originY = getOriginY();
				final float deltaY = y - touchPoint.y;
				ratioStart = Math.min(Math.max(0f, (deltaY + dragStartValue * originY) / originY), 1f);
				return true;
			} else if (dragState == 2)
			{
				final int originY = getOriginY();
				final float deltaY = y - touchPoint.y;
				ratioEnd = Math.min(Math.max(0f, (deltaY + dragStartValue * originY) / originY), 1f);
				return true;
			}
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public void onCopied(ShapeObject parent)
	{
		super.onCopied(parent);
		if (parent instanceof CutOutGuide)
		{
			ratioStart = ((CutOutGuide) parent).ratioStart;
			ratioEnd = ((CutOutGuide) parent).ratioEnd;
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean onTouchUp(float x, float y, float delta)
	{
		// Returns true only if a drag was active, and resets dragState so onDrag does nothing
		// until a new grab.
		if (dragState > 0)
		{
			dragState = 0;
			return true;
		}
		return false;
	}
}
