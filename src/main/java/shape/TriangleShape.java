/*
 * Builds an upward isosceles triangle with its apex at the top center and its base along the
 * bottom, with optional rounding of 0 to 100 applied to all three corners. buildShape makes the
 * sharp outline, while buildPath rounds the corners from the incircle when roundness is positive.
 * roundness is clamped wherever it is set and is carried over on copy. It is saved under "round"
 * in the state store and under the type name plus ".Round" in the shape settings.
 */
package shape;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Draw an isosceles triangle up
 */
public class TriangleShape extends BaseRectShape
{
	/** Reusable area */
	private final RectF arcBounds = new RectF();

	/** The preset rounding amount */
	private int roundness = 0;

	/**
	 * Create triangle
	 *
	 * @param context The context
	 */
	public TriangleShape(Context context)
	{
		super(context);
	}

	/**
	 * Get the default aspect ratio
	 */
	public static float defaultAspectRatio()
	{
		return 1.1547f;
	}

	/** {@inheritDoc} */
	@Override
	public void saveExtra()
	{
		super.saveExtra();
		// The key here is "Triangle.Round", the same key loadRound reads.
		ShapeSettings.putSetting(this, getShapeType() + ".Round", roundness);
	}

	/** {@inheritDoc} */
	@Override
	public String getShapeType()
	{
		return "Triangle";
	}

	@Override
	protected void buildShape(Path path, RectF bounds)
	{
		final float centerX = bounds.centerX();
		path.moveTo(centerX, bounds.top);
		path.lineTo(bounds.right, bounds.bottom);
		path.lineTo(bounds.left, bounds.bottom);
		path.lineTo(centerX, bounds.top);
		path.close();
	}

	@Override
	protected void buildPath(Path path, RectF bounds)
	{
		final float centerX = bounds.centerX();
		// With no rounding, the path matches buildShape exactly.
		if (roundness <= 0)
		{
			path.moveTo(centerX, bounds.top);
			path.lineTo(bounds.right, bounds.bottom);
			path.lineTo(bounds.left, bounds.bottom);
			path.lineTo(centerX, bounds.top);
			path.close();
		} else
		{
			final float top = bounds.top, right = bounds.right, bottom = bounds.bottom, left = bounds.left;

			// side lengths: right side, base and left side
			final float rightDx = centerX - right, rightDy = top - bottom;
			final float rightSide = (float) Math.sqrt(rightDx * rightDx + rightDy * rightDy);
			final float baseDx = right - left, baseDy = bottom - bottom;
			final float baseSide = (float) Math.sqrt(baseDx * baseDx + baseDy * baseDy);
			final float leftDx = left - centerX, leftDy = bottom - top;
			final float leftSide = (float) Math.sqrt(leftDx * leftDx + leftDy * leftDy);

			// incircle tangent lengths from the apex, the left and the right corner, and the incircle radius
			final float semiPerimeter = (baseSide + rightSide + leftSide) / 2f;
			final float apexTangent = semiPerimeter - baseSide;
			final float leftTangent = semiPerimeter - rightSide;
			final float rightTangent = semiPerimeter - leftSide;
			final float inRadius = (float) Math.sqrt(apexTangent * leftTangent * rightTangent / semiPerimeter);

			// points where the incircle touches the sides
			final float rightTouchX = right - (right - centerX) * rightTangent / rightSide;
			final float rightTouchY = bottom - (bottom - top) * rightTangent / rightSide;
			final float baseTouchX = left - (left - right) * leftTangent / baseSide;
			final float leftToCenter = centerX - left;
			final float leftTouchX = centerX - leftToCenter * apexTangent / leftSide;
			// The incircle touches the base, so its center sits r above the bottom.
			final float inCenterY = bounds.bottom - inRadius;
			final float leftTouchY = top - (top - bottom) * apexTangent / leftSide;

			// arc angles in degrees
			final float apexHalfAngle = (float) Math.atan2(apexTangent, inRadius) * 57.29578f;
			final float apexSweep = apexHalfAngle * 2f;
			final float apexStart = 270f - apexHalfAngle;
			final float rightSweep = (float) Math.atan2(rightTangent, inRadius) * 57.29578f * 2f;
			final float leftSweep = (float) Math.atan2(leftTangent, inRadius) * 57.29578f * 2f;

			// the corner arcs move from the corners towards the incenter by the rounding ratio
			final float ratio = roundness / 100f;
			final float cornerRadius = inRadius * ratio;
			// The path starts at the right side's touch point, and close() later joins the apex
			// arc back to it along the right side.
			path.moveTo(rightTouchX, rightTouchY);
			path.lineTo((rightTouchX - right) * ratio + right, (rightTouchY - bottom) * ratio + bottom);
			final float rightCenterX = right + rightDx * ratio;
			final float rightCenterY = (inCenterY - bottom) * ratio + bottom;
			arcBounds.set(rightCenterX - cornerRadius, rightCenterY - cornerRadius, rightCenterX + cornerRadius, rightCenterY + cornerRadius);
			// The right arc sweeps clockwise from the right side to its lowest point, where it
			// meets the base.
			path.arcTo(arcBounds, 90f - rightSweep, rightSweep);

			path.lineTo((baseTouchX - left) * ratio + left, (bottom - (bottom - bottom) * leftTangent / baseSide - bottom) * ratio + bottom);
			final float leftCenterX = left + leftToCenter * ratio;
			final float leftCenterY = bottom + (inCenterY - bottom) * ratio;
			arcBounds.set(leftCenterX - cornerRadius, leftCenterY - cornerRadius, leftCenterX + cornerRadius, leftCenterY + cornerRadius);
			path.arcTo(arcBounds, 90f, leftSweep);

			path.lineTo(centerX + (leftTouchX - centerX) * ratio, top + (leftTouchY - top) * ratio);
			final float apexCenterX = centerX + (centerX - centerX) * ratio;
			final float apexCenterY = top + (inCenterY - top) * ratio;
			arcBounds.set(apexCenterX - cornerRadius, apexCenterY - cornerRadius, apexCenterX + cornerRadius, apexCenterY + cornerRadius);
			path.arcTo(arcBounds, apexStart, apexSweep);

			path.close();
		}
	}

	/** {@inheritDoc} */
	@Override
	protected boolean differsFromState(SettingsStore settings)
	{
		// A missing "round" key defaults to the current value, so only a stored, different value
		// or a change in the base state counts.
		if (!super.differsFromState(settings) && roundness == settings.getInt("round", roundness)) return false;
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public float getAspectRatio()
	{
		// The ratio is fixed and ignores the current bounds.
		return defaultAspectRatio();
	}

	/** {@inheritDoc} */
	@Override
	protected void loadState(SettingsStore settings)
	{
		super.loadState(settings);
		setRound(settings.getInt("round", roundness));
	}

	/** {@inheritDoc} */
	@Override
	protected void saveState(SettingsStore settings)
	{
		super.saveState(settings);
		settings.putInt("round", roundness);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean shouldInvert()
	{
		// The result is inverted when exactly one of invertedY and flippedY is set.
		boolean inv = isInvertedY();
		if (isFlippedY()) return !inv;
		return inv;
	}

	/** {@inheritDoc} */
	@Override
	public SelectableItem createCopy(Context context)
	{
		ShapeObject item = new TriangleShape(context);
		item.copyFrom(this);
		return item;
	}

	/**
	 * Get the round values
	 *
	 * @return the round values
	 */
	public int getRound() {return roundness;}

	/**
	 * Set the round value
	 *
	 * @param radius The round value
	 */
	public void setRound(int radius)
	{
		// Clamps to 0..100, which buildPath divides by 100 to get a 0..1 ratio.
		radius = Math.min(radius, 100);
		radius = Math.max(radius, 0);
		this.roundness = radius;
	}

	/** {@inheritDoc} */
	@Override
	public void onCopied(ShapeObject parent)
	{
		super.onCopied(parent);
		if (parent instanceof TriangleShape)
		{
			roundness = ((TriangleShape) parent).roundness;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void loadRound()
	{
		super.loadRound();
		// Defaults to 0 when nothing is stored, then is clamped to 0..100 like setRound.
		roundness = ShapeSettings.getSetting(this, getShapeType() + ".Round", 0);
		roundness = Math.min(roundness, 100);
		roundness = Math.max(roundness, 0);
	}
}
