package shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Shape that draws a smooth open curve through a number of control points.
 */
public class CurveShape extends ShapeObject {
	/**
	 * Sampled by updatePoints and buildFillPath with linear interpolation between neighbouring
	 * entries at a position from 0 to 4. The sixth entry exists because the last point lands on
	 * position 4.0 and still reads entry idx + 1.
	 */
	private static final float[] curveTable = {
						0, 0.05f, 0.5f, 0.95f, 1f, 1f
				};

	/**
	 * Strokes the curve in buildPath, and through getFillPath turns the centre line into the
	 * outline path.
	 */
	private final		Paint				paint = new Paint();

	private int		numberOfPoints;
	private PointF[]	points;
	private PointF[]	originalPoints;
	private final		PointF				scratchPoint = new PointF();
	private final		Path				curvePath = new Path();
	private final		DashEffectHolder	dashBuilder = new DashEffectHolder();
	/**
	 * -1 means nothing is selected, 10000 means the whole shape is being moved, and any other
	 * value is the index of the dragged control point. 10000 never collides with an index because
	 * the count is at most 31.
	 */
	private int			selectedPoint = -1;
	private final		PointF				dragOrigin = new PointF();
	private final		RectF				startBounds = new RectF();

	private final		RectF				bounds = new RectF();

	/**
	 * Creates a curve shape with a round-capped stroke paint.
	 */
	public CurveShape(Context context) {
		super(context);

		paint.setAntiAlias(true);
		paint.setDither(false);
		paint.setFilterBitmap(true);
		paint.setColor(0xFFFFFFFF);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(1f);

		setHandleMask(0x00);
	}

	/**
	 * When useWidth is false, an existing positive thickness is kept. Otherwise thickness becomes
	 * the larger side divided by 15, kept between 1 and 200; a 300 by 120 shape gets 20.
	 */
	private void updateSampleCount(boolean useWidth) {
		if (!useWidth && (getLineThickness() > 0)) {
			return;
		}

		// line thickness follows the larger side of the shape
		int count = (int) Math.max(Math.max(getAbsWidth(), getAbsHeight()) / 15f, 1);

		// limit the line thickness
		count = (int) Math.min(count, 200);
		setLineThickness(count);
	}


	private void mirrorPoint(float cx, float cy, PointF pt) {
		if (isFlippedX()) {
			pt.x = cx * 2 - pt.x;
		}

		if (isFlippedY()) {
			pt.y = cy * 2 - pt.y;
		}
	}

	/**
	 * Grows (outward) or shrinks the rect on every side by half the thickness times sqrt(2).
	 * Thickness 10 moves each edge by about 7.07. updatePoints shrinks and updateBounds grows, so
	 * the two undo each other.
	 */
	private void inflateBounds(RectF r, boolean outward) {
		float delta = (outward) ? (getLineThickness() / 2f) : (-getLineThickness() / 2f);
		delta *= 1.414f; // sqrt(2)
		r.left -= delta;
		r.top -= delta;
		r.right += delta;
		r.bottom += delta;
	}

	/**
	 * The lower limit of 3 keeps buildPath's short branch, which reads points[0] to points[2], in
	 * range, and keeps updatePoints from dividing by zero.
	 */
	private int clampPointCount(int count) {
		return Math.min(Math.max(count, 3), 31);
	}

	// update all the points on the polyline/curve

	private void updatePoints() {
		// Points are placed inside the bounds less the stroke inset, so the stroked curve stays
		// within the bounds. Every point is overwritten, so edited positions are lost.
		getSortedBounds(bounds);
		inflateBounds(bounds, false);

		float cx = bounds.left;
		float cy = bounds.top;
		float w = bounds.width();
		float h = bounds.height();
		// Step between points as a fraction of the width. With 5 points it is 0.25, so x lands at
		// 0, 25, 50, 75 and 100 percent.
		float p0 = 1f / (numberOfPoints - 1);
		for (int i = 0; i < numberOfPoints; i++) {
			// Maps point i to a table position from 0 to 4. With 7 points, point 1 gives 0.667:
			// index 0 and weight 0.667, so y is 0.05 * 0.667 = 0.033 of the height below the top.
			float fi = i * p0 * 4f;
			int idx = (int) fi;
			float f0 = fi - idx;	// 0.0 to 1.0
			points[i].set(w * i * p0 + cx,
						 (curveTable[idx] * (1f - f0) + curveTable[idx + 1] * f0) * h + cy);
		}			
	}

	@Override
	public void onRelease() {
		// save preferences
		super.onRelease();
		// Keys are prefixed with the shape type; onAttach reads back the same keys.
		String shape = getShapeType();
		ShapePrefs.putString(shape + ".LineCap",	isLineCap() ? "Round" : "Square");
		ShapePrefs.putString(shape + ".LinePattern",	getLinePattern());
		ShapePrefs.putInt(shape + ".LinePatternInterval",	getLinePatternInterval());
		ShapePrefs.putInt(shape + ".NumberOfPoints",	numberOfPoints);
	}

	@Override
	public void scaleBounds(float scaleFactor) {
		// Points are scaled about the origin, then the bounds are rebuilt from them, replacing
		// what super set.
		super.scaleBounds(scaleFactor);

		for (int i = 0; i < numberOfPoints; i++) {
			points[i].x *= scaleFactor;
			points[i].y *= scaleFactor;
		}

		updateBounds();
	}

	@Override
	public boolean isResizable() {
		return false;
	}

	@Override
	public boolean isMovable() {
		return false;
	}

	@Override
	public String getShapeType() {
		return "Curve";
	}

	@Override
	public boolean isOpenPath() {
		return true;
	}

	/**
	 * Builds a fixed five-point sample curve inside the given bounds.
	 *
	 * @param path Output path for the sample curve.
	 * @param r    Local shape bounds.
	 */
	@Override
	protected void buildFillPath(Path path, RectF r) {
		float left		= r.left;
		float top		= r.top;
		float width		= r.width();
		float height	= r.height();
		// Always five sample points, a quarter of the width apart. Since i * 0.25 * 4 is a whole
		// number, the weight is 0 and y is curveTable[i] times the height.
		float f0		= 0.25f;

		int idx		= 0;
		float f9		= 0 - idx;	// 0.0 to 1.0
		float f1		= 0 * width * f0 + left;
		float f2		= (curveTable[idx] * (1f - f9) + curveTable[idx + 1] * f9) * height + top;

		idx		= 1;
		f9		= 1 - idx;	// 0.0 to 1.0
		float f3	= 1 * width * f0 + left;
		float f4	= (curveTable[idx] * (1f - f9) + curveTable[idx + 1] * f9) * height + top;

		path.moveTo(f1, f2);
		// Same midpoint scheme as buildPath: a straight run to the first midpoint, quads bending
		// at each inner point, then a straight run to the last point. The pass with i = 4 reads
		// curveTable[5].
		path.lineTo((f1 + f3) / 2, (f2 + f4) / 2);	// leg-in to first point 

		for (int i = 2; i <= 4; i++) {
			f9	= i * f0 * 4f;
			idx	= (int) f9;
			f9	= f9 - idx;
			f1	= f3;
			f2	= f4;
			f3	= i * width * f0 + left;
			f4	= (curveTable[idx] * (1f - f9) + curveTable[idx + 1] * f9) * height + top;
			path.quadTo(f1, f2, (f1 + f3) / 2, (f2 + f4) / 2);
		}
		path.lineTo(f3, f4);	// leg-out from last point
	}


	/**
	 * Builds the drawn outline of the curve with the current stroke.
	 *
	 * @param path Output path for the drawn outline.
	 * @param r    Local shape bounds.
	 */
	@Override
	protected void buildPath(Path path, RectF r) {
		// curvePath is shared with drawTransformed, so it is reset before each use.
		curvePath.reset();

		float thickness	= (float) getLineThickness();
		// Cap, width and dash effect must be set before getFillPath, which builds the outline from
		// these paint settings.
		paint.setStrokeCap(isLineCap() ? Paint.Cap.ROUND : Paint.Cap.SQUARE);
		paint.setStrokeWidth(thickness);
		dashBuilder.configure(thickness, getLinePattern(), getLinePatternInterval());
		paint.setPathEffect(dashBuilder.getPathEffect());

		// With exactly three points there is one quadratic from the first point to the last, bent
		// by the middle point.
		if (numberOfPoints <= 3) {
			curvePath.moveTo(points[0].x, points[0].y);			// first anchor
			curvePath.quadTo(points[1].x, points[1].y,			// one quadratic through the single control point
							points[2].x, points[2].y);			// last anchor
		} else {
			// move to the first point, then to the midpoint of the first segment
			int last = numberOfPoints - 1;
			curvePath.moveTo(points[0].x, points[0].y);			// first anchor
			curvePath.lineTo((points[0].x + points[1].x) / 2,
						   (points[0].y + points[1].y) / 2);	// leg-in to first control point
			// Each interior point is a control point and every segment ends at the midpoint to the
			// next point. Consecutive quads therefore share a tangent and the curve has no
			// corners.
			for (int i = 1 ; i < last; i++) {
				// add a curved line segment, stopping at the midpoint
				curvePath.quadTo(points[i].x, points[i].y,
							   (points[i + 1].x + points[i].x) / 2,
							   (points[i + 1].y + points[i].y) / 2);
			}
			curvePath.lineTo(points[last].x, points[last].y);	// leg-out from last control point
		}

		// get the stroked path
		paint.getFillPath(curvePath, path);
	}

	@Override
	protected boolean differsFromState(SettingsStore state) {
		// Returns true as soon as super does, the stored count differs, fewer than two values per
		// point are stored, a value fails to parse, or any coordinate differs. It returns false
		// only when all points are equal. A missing count defaults to the current one, so it never
		// differs on its own.
		if (super.differsFromState(state)) {
			return true;
		}

		if (numberOfPoints != state.getInt("numberOfPoints", numberOfPoints)) {
			return true;
		}

		String pointData = state.getString("points", "");
		String[] data = pointData.split(",");
		if (data.length < numberOfPoints * 2)
			return true;

		for (int i = 0; i < numberOfPoints; i++) {
			try {
				// Exact float comparison suits values written by saveState, since the text that
				// StringBuilder appends for a float parses back to the same value.
				if (points[i].x != Float.parseFloat(data[i * 2]))
					return true;
				if (points[i].y != Float.parseFloat(data[i * 2 + 1]))
					return true;
			} catch (Throwable th) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void onLayout(int left, int top, int right, int bottom) {
		super.onLayout(left, top, right, bottom);
		// Thickness comes first because updatePoints insets the points by it. Layout regenerates
		// every point.
		updateSampleCount(true);
		updatePoints();
	}

	// draw the shape at the given zoom factor on the canvas

	@Override
	protected boolean drawTransformed(Canvas canvas, float zoomFactor, boolean faded) {
		getSortedBounds(bounds);
		float cx = bounds.centerX() * zoomFactor;
		float cy = bounds.centerY() * zoomFactor;
		// Rotation and mirroring are about the bounds centre scaled by zoom; beginTransform and
		// onDrag use the same centre in shape units.
		canvas.rotate(getAngle(), cx, cy);

		// mirror image
		int sx = (isFlippedX()) ? (-1) : (1);
		int sy = (isFlippedY()) ? (-1) : (1);
		// A negative scale about the centre mirrors the drawing; this is skipped when neither flag
		// is set.
		if ((sx != 1) || (sy != 1))
			canvas.scale(sx, sy, cx, cy);

		// outline of the bounding rectangle
		curvePath.reset();
		curvePath.moveTo(bounds.left * zoomFactor,  bounds.top * zoomFactor);// top-left
		curvePath.lineTo(bounds.right * zoomFactor, bounds.top * zoomFactor);// top-right
		curvePath.lineTo(bounds.right * zoomFactor, bounds.bottom * zoomFactor);// bottom-right
		curvePath.lineTo(bounds.left * zoomFactor,  bounds.bottom * zoomFactor);// bottom-left
		curvePath.close();

		drawOutline(canvas, curvePath);

		// Faded drawing shows only the outline, with no point or lock handles.
		if (faded) return true;

		// draw control points
		if (isResizeAllowed()) {
			for (int i = 0; i < numberOfPoints; i++) {
				drawResizeHandle(canvas, points[i].x * zoomFactor, points[i].y * zoomFactor);
			}
		}

		// draw handle outside the top-left corner
		float gap = (getScaledHandleRadius(1) + getScaledRotateGap(1)) / 1.414f;
		// The lock handle sits diagonally beyond the top-left corner, or beyond the mirrored
		// corner when flipped. Dividing by sqrt(2) makes its distance from the corner along the
		// diagonal equal to handle radius plus rotate gap. beginTransform tests hits at the same
		// corner.
		float lockX = (isFlippedX()) ? (bounds.right * zoomFactor + gap) : (bounds.left * zoomFactor - gap);
		float lockY = (isFlippedY()) ? (bounds.bottom * zoomFactor + gap) : (bounds.top * zoomFactor - gap);
		drawLockHandle(canvas, lockX, lockY);
		return true;
	}

	@Override
	protected void loadState(SettingsStore state) {
		super.loadState(state);

		// get NumberOfPoints from the saved state
		numberOfPoints = clampPointCount(state.getInt("numberOfPoints", numberOfPoints));

		// Arrays are rebuilt for the clamped count even when no point data follows; all points
		// then stay at (0,0).
		points = new PointF[numberOfPoints];
		originalPoints = new PointF[numberOfPoints];
		for (int i = 0; i < numberOfPoints; i++) {
			points[i] = new PointF();
			originalPoints[i] = new PointF();
		}

		String pointData = state.getString("points", "");
		String[] data = pointData.split(",");

		// An empty string splits into one empty element, so missing data always returns here.
		if (data.length < (numberOfPoints * 2))
			return;

		for (int i = 0; i < numberOfPoints; i++) {
			try {
				points[i].set(Float.parseFloat(data[i * 2]), Float.parseFloat(data[i * 2 + 1]));
			} catch (Throwable th) {
				// A pair that fails to parse leaves that point at (0,0), and the remaining points
				// still load.
				;
			}
		}
	}

	@Override
	protected void saveState(SettingsStore state) {
		super.saveState(state);

		// Points are stored as a flat list "x0,y0,x1,y1,...", two values per point, which is the
		// layout loadState and differsFromState read.
		state.putInt("numberOfPoints", numberOfPoints);

		// save points
		StringBuilder points = new StringBuilder();
		for (int i = 0; i < numberOfPoints; i++) {
			if (i > 0)
				points.append(",");
			// The local builder shadows the field, hence this.points.
			points.append(this.points[i].x).append(",");
			points.append(this.points[i].y);
		}
		state.putString("points", points.toString());
	}

	@Override
	public SelectableItem createCopy(Context context) {
		CurveShape exact = new CurveShape(context);
		exact.copyFrom(this);
		return exact;
	}

	@Override
	public void reset() {
		// clear move mode
		if (selectedPoint != -1)
			selectedPoint = -1;
	}

	// begin dragging a control point or the whole shape

	@Override
	public boolean beginTransform(float zoomFactor, float startRelX, float startRelY, float absX, float absY, int actionMask) {
		// calculate relative to center of shape, as corner points may not be axis aligned

		// sort left-to-right, top-to-bottom
		getSortedBounds(bounds);

		// The touch is turned back by -angle about this centre and then mirrored, so it can be
		// compared with points, which are kept in unrotated, unflipped shape space.
		float cx	= bounds.centerX();
		float cy	= bounds.centerY();
		float angle	= getAngle();

		dragOrigin.set(startRelX, startRelY);

		startBounds.set(bounds);
		rotatePoint(startRelX, startRelY, cx, cy, -angle, scratchPoint);
		mirrorPoint(cx, cy, scratchPoint);
		float x = scratchPoint.x;
		float y = scratchPoint.y;

		selectedPoint = -1;

		// get handle hit area plus some error margin
		float handleR = getScaledHandleRadius(zoomFactor);
		float centerR = getScaledRotateGap(zoomFactor);

		// loop, looking for a hit on any of the control points
		if ((actionMask & 0x1) != 0) {
			for (int i = 0; i < numberOfPoints; i++) {
				// The hit area is a square of half-width handleR. The lowest matching index wins
				// when handles overlap.
				if ((Math.abs(points[i].x - x) < handleR) &&
					(Math.abs(points[i].y - y) < handleR)) {
					selectedPoint = i;
					break;
				}
			}

			// Point hits are dropped when resizing is not allowed; the lock handle can still be
			// hit.
			if (!isResizeAllowed())
				selectedPoint = -1;

			if (selectedPoint == -1) {
				// determine if the handle outside the top-left corner was clicked
				float gap = (handleR + centerR) / 1.414f;
				float lockX = (isFlippedX()) ? (bounds.right + gap) : (bounds.left - gap);
				float lockY = (isFlippedY()) ? (bounds.bottom + gap) : (bounds.top - gap);
				if ((Math.abs(lockX - x) < handleR) &&
					(Math.abs(lockY - y) < handleR)) {
					// A lock handle hit opens "ObjectMenu" and returns true without selecting
					// anything or taking a snapshot.
					drawLabel(zoomFactor, startRelX, startRelY, absX, absY, "ObjectMenu");
					return true;
				}
			}
		}

		// if not dragging anything, see if we're inside the shape
		if (((actionMask & 0x2) != 0) && (selectedPoint == -1) && (bounds.contains(x, y))) {
			// Bit 0x2 allows moving the whole shape by touching inside its bounds.
			selectedPoint = 10000;
		}

		// remember the starting points if we are dragging anything
		if (selectedPoint != -1) {
			for (int i = 0; i < numberOfPoints; i++) {
				// onDrag measures from this snapshot rather than from the previous event, so each
				// call is absolute and errors do not build up.
				originalPoints[i].set(points[i]);
			}
			return true;
		}
		return false;
	}

	/** Returns the number of control points currently defining the curve. */
	public int getNumberOfPoints() {
		return numberOfPoints;
	}

	/**
	 * Sets the controllable point count and rebuilds point buffers.
	 *
	 * @param points New number of points.
	 */
	public void setNumberOfPoints(int points) {
		// Arrays are rebuilt only when the clamped count changes. All points are then regenerated,
		// discarding edited positions.
		points = clampPointCount(points);
		if (points != numberOfPoints) {
			// set number of points
			numberOfPoints = points;

			// allocate new point arrays
			this.points = new PointF[numberOfPoints];
			originalPoints = new PointF[numberOfPoints];
			for (int i = 0; i < numberOfPoints; i++) {
				this.points[i] = new PointF();
				originalPoints[i] = new PointF();
			}

			updatePoints();
		}
	}

	/** Recomputes logical bounds from the current control point set. */
	public void updateBounds() {
		// update bounds based on the members of the points array
		float left = points[0].x;
		// Needs at least one point. The first point seeds both the minimum and the maximum, so a
		// value can only beat one of them and else-if is enough.
		float top = points[0].y;
		float right = left;
		float bottom = top;

		for (int i = 1; i < numberOfPoints; i++) {
			if (points[i].x < left) {
				left = points[i].x;
			} else if (points[i].x > right) {
				right = points[i].x;
			}
			if (points[i].y < top) {
				top = points[i].y;
			} else if (points[i].y > bottom) {
				bottom = points[i].y;
			}
		}

		bounds.left = left;
		bounds.top = top;
		bounds.right = right;
		bounds.bottom = bottom;
		// Grown by the stroke inset so the bounds hold the full stroke, undoing the inset used in
		// updatePoints.
		inflateBounds(bounds, true);

		// set the class member
		setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
	}

	// drag the shape to a new location relative to where it started on screen
	// rx and ry are relative to the original bounding box

	@Override
	public boolean onDrag(float zoomFactor, float rx, float ry) {
		// movement is measured from where the drag started
		PointF pt;

		// check for move mode
		if (selectedPoint == 10000) {
			// The raw screen delta is applied without undoing rotation. Moving every point moves
			// the rotation centre equally, so the drawn shape shifts by the same delta.
			float dx	= (rx - dragOrigin.x);
			float dy	= (ry - dragOrigin.y);

			for (int i = 0; i < numberOfPoints; i++) {
				pt = points[i];
				pt.set(originalPoints[i].x + dx, originalPoints[i].y + dy);
			}

			bounds.set(startBounds);
			bounds.offset(dx, dy);
			setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);

			// snap the point dragged to if controller attached
			EdgeSnapper cont	= getController();
			// Snapping is optional; without an enabled controller the shape just follows the drag.
			if ((cont != null) && cont.isEnabled())
				cont.snapPoint(this, zoomFactor, null);
			return true;
		}

		if (selectedPoint == -1)
			return false;

		// save center point
		float cx	= startBounds.centerX();
		float cy	= startBounds.centerY();
		float angle	= getAngle();

		// get movement and relative raw handle point
		PointF pt0 = scratchPoint;
		// The screen delta is turned back by -angle about the origin, and mirroring about 0
		// negates the flipped components. This gives the movement in shape space.
		rotatePoint(rx - dragOrigin.x, ry - dragOrigin.y, 0, 0, -angle, pt0);
		mirrorPoint(0, 0, pt0);
		float dx = pt0.x;
		float dy = pt0.y;

		// update the point being dragged
		for (int i = 0; i < numberOfPoints; i++) {
			// Every point is reset from the snapshot on each call, so only the selected one moves.
			if (i == selectedPoint) {
				points[i].set(originalPoints[i].x + dx, originalPoints[i].y + dy);
			} else {
				points[i].set(originalPoints[i].x, originalPoints[i].y);
			}
		}

		// get new edge points
		float left = points[0].x;
		float top = points[0].y;
		float right = left;
		float bottom = top;
		for (int i = 1; i < numberOfPoints; i++) {
			if (points[i].x < left) {
				left = points[i].x;
			} else if (points[i].x > right) {
				right = points[i].x;
			}

			if (points[i].y < top) {
				top = points[i].y;
			} else if (points[i].y > bottom) {
				bottom = points[i].y;
			}
		}

		// with new left,top,right,bottom update the rect and rotate it into view
		bounds.left = left;
		bounds.top = top;
		bounds.right = right;
		bounds.bottom = bottom;

		// get center of this new rect
		pt0.set(bounds.centerX(), bounds.centerY());

		// mirror image
		mirrorPoint(cx, cy, pt0);

		// correct for rotation
		rotatePoint(pt0.x, pt0.y, cx, cy, angle, pt0);

		// get x,y movement needed to correct for rotation
		dx = pt0.x - bounds.centerX();
		// pt0 is where the new bounds centre appears under the old centre's flip and rotation.
		// Shifting the bounds and all points by the difference keeps untouched points still on
		// screen, even though the rotation centre has moved. With angle 0 and no flip, pt0 equals
		// the new centre, so dx and dy are 0.
		dy = pt0.y - bounds.centerY();

		// correct the rect for the rotation and set the shape bounds
		bounds.offset(dx, dy);
		inflateBounds(bounds, true);
		setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);

		// now correct all the points for this rotation
		for (int i = 0; i < numberOfPoints; i++) {
			pt = points[i];
			pt.x += dx;
			pt.y += dy;
		}

		return true;
	}

	@Override
	public void moveBy(float dx, float dy) {
		super.moveBy(dx, dy);

		// Keeps the points in step with the bounds moved by super.
		for (int i = 0; i < numberOfPoints; i++) {
			PointF pt = points[i];
			pt.set(pt.x + dx, pt.y + dy);
		}
	}

	@Override
	public void onDragEnd() {
		// may have changed shape - update line thickness and points
		super.onDragEnd();
		// false keeps a thickness already set. Points are then regenerated from the final bounds,
		// so individual point edits do not survive the end of the drag.
		updateSampleCount(false);
		updatePoints();
	}

	@Override
	public void onCopied(ShapeObject source) {
		super.onCopied(source);

		if (source instanceof CurveShape) {
			// copy curve geometry
			CurveShape exact	= (CurveShape) source;
			// Points are copied into new PointF objects, so the copy never shares them with the
			// source. originalPoints start fresh because they only matter during a drag.
			numberOfPoints	= exact.numberOfPoints;

			points = new PointF[numberOfPoints];
			originalPoints = new PointF[numberOfPoints];
			for (int i = 0; i < numberOfPoints; i++) {
				points[i] = new PointF();
				originalPoints[i] = new PointF();
			}
			for (int i = 0; i < numberOfPoints; i++) {
				points[i].set(exact.points[i]);
			}
		}
	}

	@Override
	public boolean onTouchUp(float zoomFactor, float rx, float ry) {
		// see if we were dragging a point
		if (selectedPoint != -1) {
			// Returns true after both point drags and whole-shape moves.
			selectedPoint = -1;
			return true;
		}
		return false;
	}

	@Override
	public void onAttach() {
		super.onAttach();

		String shape = getShapeType();
		// Any stored value other than "Square" gives round caps.
		setLineCap(!"Square".equals(ShapePrefs.getString(shape + ".LineCap", "Round")));
		setLinePattern(ShapePrefs.getString(shape + ".LinePattern", ""));
		setLinePatternInterval(ShapePrefs.getInt(shape + ".LinePatternInterval", 100));

		// load number of points data
		numberOfPoints = clampPointCount(ShapePrefs.getInt(shape + ".NumberOfPoints", 5));
		points = new PointF[numberOfPoints];
		originalPoints = new PointF[numberOfPoints];
		for (int i = 0; i < numberOfPoints; i++) {
			points[i] = new PointF();
			originalPoints[i] = new PointF();
		}
	}
}
