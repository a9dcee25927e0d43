/*
 * Shows and edits a tilt-shift band: two parallel lines at outerLength above and below the center,
 * turned by the shape angle, plus a gradient shader that ramps between them. The standard move,
 * resize, rotate and select behaviour is switched off. resolveHandle sorts a touch into center,
 * rotate handle or one of the two lines and stores that mode in dragMode, which resolveDragHandle
 * then applies on each drag. outerLength is shared by drawing, hit testing, the shader cache and
 * saved state, and scaleBounds and copying keep it in step.
 */
package shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;

public class TiltShiftLineGuide extends ShapeObject
{
	/**
	 * Distance from the center to each band line in unscaled shape units; layout and dragging keep
	 * it at least 1.
	 */
	private float outerLength = 0f;

	private final Path linePath = new Path();

	/** the drag mode, 1 = move center, 2 = rotate, 10+ = adjust distance */
	private int dragMode = -1;

	/** The shape angle at drag start */
	private float startAngle = 0f;

	/** The touch start position */
	private final PointF centerPoint = new PointF();

	/** The handle start position */
	private final PointF handlePoint = new PointF();

	/** A reusable rotated point */
	private final PointF tempPoint = new PointF();

	/** the last length, the shader is rebuilt when it changes */
	private float lastLength = 0f;

	private final float[] gradientPositions = new float[] {0f, 1f};

	/**
	 * Rewritten in place on each rebuild: transparent then the mask alpha, swapped when inverted.
	 */
	private final int[] gradientColors = new int[] {0, 0xff000000};

	/**
	 * Cached gradient; null makes createShader build a new one.
	 */
	private Shader shader = null;

	/** The last alpha mask value */
	private int lastAlpha = 255;

	/** The last inverted flag */
	private boolean lastInverted = false;

	/**
	 * Reused on every createShader call to place the cached gradient at the current center and
	 * angle.
	 */
	private final Matrix shaderMatrix = new Matrix();

	public TiltShiftLineGuide(Context context)
	{
		super(context);
		setOutlineVisible(false);
		setHandleMask(0);
	}

	/** {@inheritDoc} */
	@Override
	public void scaleBounds(float scale)
	{
		super.scaleBounds(scale);
		// outerLength scales with the bounds, so the band keeps its proportion to the shape.
		outerLength *= scale;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isRotateEnabled()
	{
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isResizable()
	{
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isSelectable()
	{
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isMovable()
	{
		return false;
	}

	@Override
	public String getShapeType()
	{
		return "TiltShiftLineOne";
	}

	@Override
	public boolean isClosedShape()
	{
		return true;
	}

	@Override
	protected void buildShape(Path path, RectF bounds)
	{
		final float left = bounds.left, right = bounds.right;
		final float spacing = bounds.width() / 5f;
		final float topY = bounds.centerY() - bounds.height() / 4f, bottomY = bounds.centerY() + bounds.height() / 4f;
		path.moveTo(left, topY);
		path.lineTo(right, topY);
		path.moveTo(left, bottomY);
		path.lineTo(left + spacing, bottomY);
		path.moveTo(left + spacing * 2f, bottomY);
		path.lineTo(left + spacing * 3f, bottomY);
		path.moveTo(left + spacing * 4f, bottomY);
		path.lineTo(right, bottomY);
	}

	@Override
	protected void buildPath(Path path, RectF bounds) {path.addRect(bounds, Path.Direction.CW);}

	@Override
	protected void drawRotateHandleIfNeeded(Canvas canvas)
	{
		if (dragMode == 2) drawAngleLabel(canvas, getAngle());
	}

	@Override
	protected boolean differsFromState(SettingsStore settings)
	{
		// A missing key defaults to the current outerLength, so only a stored, different value or
		// a change in the base state counts.
		if (!super.differsFromState(settings) && outerLength == settings.getFloat("outerLength", outerLength)) return false;
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public void onLayout(int l, int t, int r, int b)
	{
		super.onLayout(l, t, r, b);
		// The half-height is taken from the laid-out height before the bounds are replaced below.
		this.outerLength = Math.max(getAbsHeight() / 2f, 1f);

		// recompute from ideal center
		final float centerX = getCenterX(), centerY = getCenterY();
		final float originX = getOriginX(), originY = getOriginY();
		// The bounds become a square around the current center whose half-side is twice the origin
		// diagonal; e.g. a 300x400 origin has diagonal 500, so the square reaches 1000 each way.
		final float width = (float) Math.sqrt(originX * originX + originY * originY) * 2f;
		setBoundsRounded(centerX - width, centerY - width, centerX + width, centerY + width);
	}

	@Override
	protected void drawOverlay(Canvas canvas, float scaleFactor)
	{
		// compute the handle position
		final float handleSize = getScaledHandleRadius(1f);
		this.linePath.reset();
		final float centerX = getCenterX() * scaleFactor, centerY = getCenterY() * scaleFactor;
		// Both band lines span the full bounds width at centerY plus and minus outerLength.
		final float sideSize = getAbsWidth() * scaleFactor / 2f;
		final float leftX = centerX - sideSize, rightX = centerX + sideSize;
		final float radiusY = outerLength * scaleFactor;
		final float innerTop = centerY - radiusY, innerBottom = centerY + radiusY;
		this.linePath.moveTo(leftX, innerTop);
		this.linePath.lineTo(rightX, innerTop);
		this.linePath.moveTo(leftX, innerBottom);
		this.linePath.lineTo(rightX, innerBottom);
		this.linePath.moveTo(centerX + handleSize, centerY);
		this.linePath.lineTo(centerX + handleSize * 3f, centerY);
		drawOutline(canvas, this.linePath);
		drawResizeHandle(canvas, centerX, centerY);
		drawRotateHandle(canvas, centerX + handleSize * 4f, centerY);
	}

	@Override
	protected void loadState(SettingsStore settings)
	{
		super.loadState(settings);
		// A missing key keeps the current outerLength.
		this.outerLength = settings.getFloat("outerLength", outerLength);
	}

	@Override
	protected void saveState(SettingsStore settings)
	{
		super.saveState(settings);
		settings.putFloat("outerLength", this.outerLength);
	}

	@Override
	public SelectableItem createCopy(Context context)
	{
		ShapeObject item = new TiltShiftLineGuide(context);
		item.copyFrom(this);
		return item;
	}

	/** {@inheritDoc} */
	@Override
	protected int resolveHandle(float scaleFactor, float x, float y, float startHandleRadius, float startInnerRadius, int index)
	{
		final float handleSize = getScaledHandleRadius(scaleFactor);
		final float centerX = getCenterX(), centerY = getCenterY();
		// see if we clicked on the center
		if (Math.abs(x - centerX) < handleSize && Math.abs(y - centerY) < handleSize)
		{
			// The center is tested with a square box in unrotated coordinates, before any angle is
			// applied.
			this.dragMode = 1;
			return 0;
		}

		// see if we clicked the rotate handle, continue with no handle
		this.startAngle = getAngle();
		this.centerPoint.set(x, y);
		rotatePoint(x, y, centerX, centerY, -getAngle(), this.tempPoint);
		float deltaX = this.tempPoint.x - centerX, deltaY = this.tempPoint.y - centerY;
		// The rotate handle is tested before the lines, so where they overlap the touch rotates.
		if (Math.abs(deltaY) < handleSize && Math.abs(deltaX - handleSize * 4f) < handleSize)
		{
			this.dragMode = 2;
			return 1;
		}

		// deltaY near +outerLength grabs the lower line and near -outerLength the upper one.
		// handlePoint.y keeps the grab offset so the line does not jump; e.g. outerLength 100
		// touched at deltaY 98 stores 2.
		if (Math.abs(deltaY - this.outerLength) < handleSize)
		{
			this.dragMode = 10;
			this.handlePoint.set(0f, outerLength - deltaY);
			return 1;
		}
		if (Math.abs(deltaY + this.outerLength) < handleSize)
		{
			this.dragMode = 20;
			this.handlePoint.set(0f, outerLength + deltaY);
			return 1;
		}
		this.dragMode = -1;
		return -1;
	}

	/** {@inheritDoc} */
	@Override
	public void clearProperties()
	{
		super.clearProperties();
		// Dropping the cached shader makes the next createShader rebuild it.
		this.shader = null;
	}

	/** {@inheritDoc} */
	@Override
	protected int resolveDragHandle(float scaleFactor, float x, float y)
	{
		if (this.dragMode == 1) return 0;
		if (this.dragMode == 2)
		{
			final float centerX = getCenterX(), centerY = getCenterY();
			final double newAngle = Math.atan2(y - centerY, x - centerX);
			final double oldAngle = Math.atan2(this.centerPoint.y - centerY, this.centerPoint.x - centerX);
			// The angle changes by how far the touch has swept around the center since the grab,
			// in degrees; e.g. a start touch straight right and a current touch straight below add
			// 90.
			float angle = this.startAngle + (float) ((newAngle - oldAngle) * 180d / Math.PI);
			setAngle(normalizeAngle(angle));
			return 1;
		}
		final float centerX = getCenterX(), centerY = getCenterY();
		rotatePoint(x, y, centerX, centerY, -getAngle(), this.tempPoint);
		final float deltaX = this.tempPoint.x;
		final float deltaY = this.tempPoint.y - centerY;
		if (this.dragMode == 10)
		{
			// Mode 10 adds the grab offset to the new distance: offset 2 and a drag to deltaY 150
			// give 152. Mode 20 mirrors this for the upper line, so offset 3 and deltaY -150 give
			// 153. Either result is at least 1.
			this.outerLength = Math.max(Math.max(this.handlePoint.y + deltaY, 1f), 0f);
			return 1;
		} else if (this.dragMode == 20)
		{
			this.outerLength = Math.max(Math.max(this.handlePoint.y - deltaY, 1f), 0f);
			return 1;
		}
		return -1;
	}

	/** {@inheritDoc} */
	@Override
	public void onCopied(ShapeObject parent)
	{
		super.onCopied(parent);
		if (parent instanceof TiltShiftLineGuide) this.outerLength = ((TiltShiftLineGuide) parent).outerLength;
	}

	/** {@inheritDoc} */
	@Override
	protected void onDeselect() {this.dragMode = -1;}

	/** {@inheritDoc} */
	@Override
	public Shader createShader(int alpha, boolean inverted)
	{
		// The gradient is rebuilt only when it is missing or when alpha, the inverted flag or
		// outerLength has changed since the last build.
		if (shader == null || this.lastAlpha != alpha || this.lastInverted != inverted || outerLength != lastLength)
		{
			this.lastLength = outerLength;

			// update the alpha
			this.lastAlpha = alpha;
			this.lastInverted = inverted;
			// Moving alpha into the top byte gives a color with that alpha and zero red, green and
			// blue; e.g. 128 becomes 0x80000000.
			alpha = alpha << 24;
			if (this.lastInverted)
			{
				gradientColors[0] = alpha;
				gradientColors[1] = 0;
			} else
			{
				gradientColors[0] = 0;
				gradientColors[1] = alpha;
			}

			// The gradient runs 2 x outerLength down from local y 0, and CLAMP holds each end
			// color beyond it, so the mask is flat outside the band.
			this.shader = new LinearGradient(0, 0, 0, lastLength * 2f, gradientColors, gradientPositions, Shader.TileMode.CLAMP);
		}

		// fix the matrix
		shaderMatrix.reset();
		float x = getCenterX();
		float y = getCenterY();
		this.shaderMatrix.postTranslate(x, -outerLength + y);
		this.shaderMatrix.postRotate(getAngle(), x, y);
		this.shader.setLocalMatrix(this.shaderMatrix);

		return this.shader;
	}
}
