/*
 * Snaps a moved, dragged or resized item to nearby rectangles and draws guide lines for the match
 * it picks. Subclasses gather candidates in collectSnaps, collectDragSnaps and collectResizeSnaps
 * by calling the protected offer methods. Those methods keep the nearest candidate under the
 * threshold in verticalBest, for x alignment, and in horizontalBest, for y alignment. Each public
 * snap method resets both candidates, runs its collect method and applies the winning offset;
 * snapPoint, and later rebuildLines, turn the candidates into lines that draw renders. The edge
 * and center flags set by parseConfig decide which alignments offerRectSnaps offers.
 */
package shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import res.ColorRes;
import geometry.GeometryUtils;
import util.ResourceUtils;

public abstract class EdgeSnapper {

	/**
	 * One guide segment in content coordinates; kind 0 goes to the dashed edge path in draw, and
	 * any kind of 1 or more goes to the solid path.
	 */
	private static class GuideLine {

		public float startX = 0;
		public float startY = 0;
		public float endX = 0;
		public float endY = 0;

		public int kind = 0;

		public GuideLine() {
		}

		public void set(float startX, float startY, float endX, float endY,
				int kind) {
			this.startX = startX;
			this.startY = startY;
			this.endX = endX;
			this.endY = endY;
			this.kind = kind;
		}
	}

	/**
	 * Best snap found so far on one axis: distance ranks candidates, dx and dy are the move that
	 * aligns the target, snapRect is the matched rectangle, and side is -1 for left or top, +1 for
	 * right or bottom, 0 for center.
	 */
	private static class SnapCandidate {

		public boolean found;
		public float distance;
		public float dx;
		public float dy;
		public RectF snapRect = new RectF();
		public int side;

		public SnapCandidate() {
			reset();
		}

		public void reset() {
			found = false;
			distance = 0.0f;
			dx = 0.0f;
			dy = 0.0f;
			snapRect.set(0, 0, 0, 0);
			side = 0;
		}
	}

	/**
	 * Snap distance in pixels (8 dp); snap methods divide it by the view scale so it stays the
	 * same size on screen.
	 */
	private final float threshold;

	private final int outerColor;
	private final int innerColor;
	private final int centerColor;

	private final int outerWidth;
	private final int innerWidth;

	private final Path edgePath = new Path();
	private final Path centerPath = new Path();

	private boolean edgeEnabled;
	private boolean centerEnabled;

	/**
	 * verticalBest collects x alignments, shown as vertical guides; horizontalBest collects y
	 * alignments.
	 */
	private final SnapCandidate verticalBest = new SnapCandidate();
	private final SnapCandidate horizontalBest = new SnapCandidate();

	/**
	 * Pool of ten lines reused on every build; lineCount says how many are current. buildLines
	 * writes at most five per axis (two sides, a center, two closing edges), so ten always
	 * suffice.
	 */
	private int lineCount;
	private final GuideLine[] lines = new GuideLine[] { new GuideLine(),
			new GuideLine(), new GuideLine(), new GuideLine(),
			new GuideLine(), new GuideLine(), new GuideLine(),
			new GuideLine(), new GuideLine(), new GuideLine() };

	private final Paint dashPaint;
	private final Paint solidPaint;

	/**
	 * Scratch point that receives segment intersections in offerSegmentSnaps.
	 */
	private final PointF tmpPoint = new PointF();

	public EdgeSnapper(Context context) {
		super();

		threshold = ResourceUtils.dpToPx(context, 8);

		outerColor = ResourceUtils.getColor(context, ColorRes.snapGuideOuter);
		innerColor = ResourceUtils.getColor(context, ColorRes.snapGuideInner);
		centerColor = ResourceUtils.getColor(context, ColorRes.snapGuideCenter);
		outerWidth = ResourceUtils.getOuterWidth(context);
		innerWidth = ResourceUtils.getInnerWidth(context);

		// dash paint
		{
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(false);
			paint.setFilterBitmap(true);
			paint.setColor(0xFFFFFFFF);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			// Width 0 is a placeholder; draw sets the real width before each stroke.
			paint.setStrokeWidth(0);

			// Dash and gap use the same length, 6 dp each.
			int interval = ResourceUtils.dpToPx(context, 6);

			paint.setPathEffect(new DashPathEffect(new float[] { interval,
					interval, }, 0f));

			dashPaint = paint;
		}

		// solid paint
		{
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(false);
			paint.setFilterBitmap(true);
			paint.setColor(0xFFFFFFFF);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(0);

			solidPaint = paint;
		}
	}

	protected abstract void collectSnaps(SelectableItem item, float threshold);

	protected abstract void collectDragSnaps(SelectableItem item, float startX,
			float startY, float dragX, float dragY, float threshold);

	protected abstract void collectResizeSnaps(SelectableItem item, float x,
			float y, boolean horizontal, boolean vertical, float threshold);

	/**
	 * Offers the point reached by moving from (startX, startY), ranked by Manhattan distance.
	 * Example: start (10,10) and point (13,14) give 3+4=7, accepted under a threshold of 8 unless
	 * a nearer candidate exists. The comparisons are strict, so a tie keeps the earlier candidate.
	 */
	private void offerPoint(SnapCandidate best, float x, float y,
			float startX, float startY, float threshold, RectF snapRect,
			int side) {
		float dx = x - startX;
		float dy = y - startY;
		float distance = Math.abs(dx) + Math.abs(dy);

		if (distance < threshold
				&& (!best.found || distance < best.distance)) {

			best.found = true;
			best.distance = distance;
			best.dx = dx;
			best.dy = dy;
			// A null rectangle is stored as an empty one, which buildLines would draw as
			// zero-length lines.
			if (snapRect != null) {
				best.snapRect.set(snapRect);
			} else {
				best.snapRect.set(0, 0, 0, 0);
			}
			best.side = side;
		}
	}

	/**
	 * One-axis variant: the difference always goes into dx and dy is set to 0, even for
	 * horizontalBest, where dx therefore holds a y offset.
	 */
	private void offerValue(SnapCandidate best, float value,
			float startValue, float threshold, RectF snapRect, int side) {

		float dx = value - startValue;
		float distance = Math.abs(dx);

		if (distance < threshold
				&& (!best.found || distance < best.distance)) {

			best.found = true;
			best.distance = distance;
			best.dx = dx;
			best.dy = 0;
			if (snapRect != null) {
				best.snapRect.set(snapRect);
			} else {
				best.snapRect.set(0, 0, 0, 0);
			}
			best.side = side;
		}
	}

	private void buildLines() {
		int kind = 1;

		boolean sameRect;

		lineCount = 0;

		if (verticalBest.found) {
			// When both axes matched the same rectangle, each axis draws only its two parallel
			// sides, so together they outline it once instead of twice.
			sameRect = horizontalBest.found
					&& verticalBest.snapRect.left == horizontalBest.snapRect.left
					&& verticalBest.snapRect.top == horizontalBest.snapRect.top
					&& verticalBest.snapRect.right == horizontalBest.snapRect.right
					&& verticalBest.snapRect.bottom == horizontalBest.snapRect.bottom;

			// The side that was matched gets kind 1 and is drawn solid; the other side stays
			// dashed.
			lines[lineCount++].set(verticalBest.snapRect.left,
					verticalBest.snapRect.top, verticalBest.snapRect.left,
					verticalBest.snapRect.bottom, (verticalBest.side < 0 ? kind
							: 0));

			lines[lineCount++].set(verticalBest.snapRect.right,
					verticalBest.snapRect.top, verticalBest.snapRect.right,
					verticalBest.snapRect.bottom, (verticalBest.side > 0 ? kind
							: 0));

			// A center match adds the center line as kind 2.
			if (verticalBest.side == 0) {
				float x = (verticalBest.snapRect.left + verticalBest.snapRect.right) / 2.0f;
				lines[lineCount++].set(x, verticalBest.snapRect.top, x,
						verticalBest.snapRect.bottom, kind + 1);
			}

			// For different rectangles, the top and bottom edges close this rectangle's outline.
			if (!sameRect) {
				lines[lineCount++].set(verticalBest.snapRect.left,
						verticalBest.snapRect.top,
						verticalBest.snapRect.right, verticalBest.snapRect.top,
						0);

				lines[lineCount++].set(verticalBest.snapRect.left,
						verticalBest.snapRect.bottom,
						verticalBest.snapRect.right,
						verticalBest.snapRect.bottom, 0);
			}
		} else {
			sameRect = false;
		}

		if (horizontalBest.found) {
			lines[lineCount++].set(horizontalBest.snapRect.left,
					horizontalBest.snapRect.top, horizontalBest.snapRect.right,
					horizontalBest.snapRect.top, (horizontalBest.side < 0 ? kind
							: 0));

			lines[lineCount++].set(horizontalBest.snapRect.left,
					horizontalBest.snapRect.bottom,
					horizontalBest.snapRect.right,
					horizontalBest.snapRect.bottom, (horizontalBest.side > 0 ? kind
							: 0));

			if (horizontalBest.side == 0) {
				float y = (horizontalBest.snapRect.top + horizontalBest.snapRect.bottom) / 2.0f;
				lines[lineCount++].set(horizontalBest.snapRect.left, y,
						horizontalBest.snapRect.right, y, kind + 1);
			}

			if (!sameRect) {
				lines[lineCount++].set(horizontalBest.snapRect.left,
						horizontalBest.snapRect.top,
						horizontalBest.snapRect.left,
						horizontalBest.snapRect.bottom, 0);

				lines[lineCount++].set(horizontalBest.snapRect.right,
						horizontalBest.snapRect.top,
						horizontalBest.snapRect.right,
						horizontalBest.snapRect.bottom, 0);
			}
		}
	}

	public final void clearLines() {
		lineCount = 0;
	}

	/**
	 * Produces a comma-terminated list such as "edge,center,", which parseConfig reads back; split
	 * drops the trailing empty part.
	 */
	public final String toConfigString() {
		String result = "";

		if (edgeEnabled) {
			result += "edge,";
		}

		if (centerEnabled) {
			result += "center,";
		}

		return result;
	}

	public float getScaledThreshold(float scale) {
		return threshold / scale;
	}

	public final boolean isEnabled() {
		return edgeEnabled || centerEnabled;
	}

	/**
	 * Applies both axes at once. The y offset is read from horizontalBest.dx because offerValue
	 * stores its single-axis difference in dx.
	 */
	public final boolean snapPoint(SelectableItem item, float scale,
			PointF offset) {
		boolean result = false;
		float dx = 0.0f;
		float dy = 0.0f;

		lineCount = 0;
		verticalBest.reset();
		horizontalBest.reset();

		collectSnaps(item, threshold / scale);

		if (verticalBest.found) {
			result = true;

			dx = verticalBest.dx;
		}

		if (horizontalBest.found) {
			result = true;

			dy = horizontalBest.dx;
		}

		buildLines();

		if (offset != null) {
			offset.set(dx, dy);
		}

		// Called even when nothing matched, then with (0, 0).
		item.moveBy(dx, dy);

		return result;
	}

	/**
	 * Adjusts point in place for a resize and builds no lines; lineCount is zeroed, so earlier
	 * guides disappear until rebuildLines runs.
	 */
	public final boolean snapResizedPoint(SelectableItem item, float scale,
			PointF point, boolean horizontal, boolean vertical) {
		boolean result = false;
		float dx;

		lineCount = 0;
		verticalBest.reset();
		horizontalBest.reset();

		collectResizeSnaps(item, point.x, point.y, horizontal, vertical,
				threshold / scale);

		if (verticalBest.found) {
			result = true;

			dx = verticalBest.dx;
			point.x += dx;
		}

		if (horizontalBest.found) {
			result = true;

			dx = horizontalBest.dx;
			point.y += dx;
		}

		return result;
	}

	public final boolean snapDraggedPoint(SelectableItem item, float scale,
			PointF point, float startX, float startY) {
		// Moves shorter than one unit, in Manhattan distance from the start, return early and
		// leave candidates and lines untouched.
		if (Math.abs(point.x - startX) + Math.abs(point.y - startY) < 1) {
			return false;
		}

		lineCount = 0;
		verticalBest.reset();
		horizontalBest.reset();

		// Passes the current point first and the start point second.
		collectDragSnaps(item, point.x, point.y, startX, startY, threshold
				/ scale);

		// Only one snap is applied: the smaller distance wins, a tie goes to the vertical
		// candidate, and the loser's found flag is cleared so rebuildLines draws just the applied
		// snap.
		if (verticalBest.found && horizontalBest.found) {
			if (verticalBest.distance <= horizontalBest.distance) {
				horizontalBest.found = false;

				point.x += verticalBest.dx;
				point.y += verticalBest.dy;

				return true;
			} else {
				verticalBest.found = false;

				point.x += horizontalBest.dx;
				point.y += horizontalBest.dy;

				return true;
			}
		}

		if (verticalBest.found) {
			point.x += verticalBest.dx;
			point.y += verticalBest.dy;

			return true;
		}

		if (horizontalBest.found) {
			point.x += horizontalBest.dx;
			point.y += horizontalBest.dy;

			return true;
		}

		return false;
	}

	/**
	 * Offers each target edge against both parallel edges of rect, plus centers when enabled.
	 * Example: target left at 100 and rect right at 104 give dx 4 with side +1, so the match marks
	 * rect's right side.
	 */
	protected final void offerRectSnaps(RectF targetRect, RectF rect,
			float threshold) {
		if (edgeEnabled) {
			offerValue(verticalBest, rect.left, targetRect.left, threshold,
					rect, -1);
			offerValue(verticalBest, rect.right, targetRect.left, threshold,
					rect, +1);
			offerValue(verticalBest, rect.left, targetRect.right, threshold,
					rect, -1);
			offerValue(verticalBest, rect.right, targetRect.right, threshold,
					rect, +1);

			offerValue(horizontalBest, rect.top, targetRect.top, threshold,
					rect, -1);
			offerValue(horizontalBest, rect.bottom, targetRect.top, threshold,
					rect, +1);
			offerValue(horizontalBest, rect.top, targetRect.bottom, threshold,
					rect, -1);
			offerValue(horizontalBest, rect.bottom, targetRect.bottom,
					threshold, rect, +1);
		}

		if (centerEnabled) {
			offerValue(verticalBest, rect.centerX(), targetRect.centerX(),
					threshold, rect, 0);
			offerValue(horizontalBest, rect.centerY(), targetRect.centerY(),
					threshold, rect, 0);
		}
	}

	/**
	 * Offers the points where the segment from (startX, startY) to (endX, endY) crosses each side
	 * of rect, measured from the start point. A point is offered only when the intersect call
	 * returns true and leaves the crossing in tmpPoint.
	 */
	protected final void offerSegmentSnaps(float startX, float startY,
			float endX, float endY, RectF rect, float threshold) {
		if (GeometryUtils.intersect(startX, startY, endX, endY, rect.left,
				rect.top, rect.left, rect.bottom, tmpPoint)) {
			offerPoint(verticalBest, tmpPoint.x, tmpPoint.y, startX, startY,
					threshold, rect, -1);
		}

		if (GeometryUtils.intersect(startX, startY, endX, endY, rect.right,
				rect.top, rect.right, rect.bottom, tmpPoint)) {
			offerPoint(verticalBest, tmpPoint.x, tmpPoint.y, startX, startY,
					threshold, rect, 1);
		}

		if (GeometryUtils.intersect(startX, startY, endX, endY, rect.left,
				rect.top, rect.right, rect.top, tmpPoint)) {
			offerPoint(horizontalBest, tmpPoint.x, tmpPoint.y, startX, startY,
					threshold, rect, -1);
		}

		if (GeometryUtils.intersect(startX, startY, endX, endY, rect.left,
				rect.bottom, rect.right, rect.bottom, tmpPoint)) {
			offerPoint(horizontalBest, tmpPoint.x, tmpPoint.y, startX, startY,
					threshold, rect, 1);
		}
	}

	/**
	 * The horizontal flag offers x values against rect's left and right, filling verticalBest; the
	 * vertical flag offers y values against top and bottom, filling horizontalBest.
	 */
	protected final void offerAxisSnaps(float startX, float startY,
			boolean horizontal, boolean vertical, RectF rect, float threshold) {
		if (horizontal) {
			offerValue(verticalBest, rect.left, startX, threshold, rect, -1);
			offerValue(verticalBest, rect.right, startX, threshold, rect, 1);
		}

		if (vertical) {
			offerValue(horizontalBest, rect.top, startY, threshold, rect, -1);
			offerValue(horizontalBest, rect.bottom, startY, threshold, rect, 1);
		}
	}

	/**
	 * Lines are stored in content units; each coordinate is multiplied by scale and the canvas is
	 * shifted by (dx, dy) times scale. save and restore keep that shift out of later drawing.
	 */
	public final void draw(Canvas canvas, float scale, float dx, float dy) {
		if (lineCount > 0) {
			canvas.save();

			canvas.translate(dx * scale, dy * scale);

			edgePath.reset();
			centerPath.reset();

			for (int index = 0; index < lineCount; index++) {
				GuideLine line = lines[index];

				float startX = line.startX * scale;
				float startY = line.startY * scale;
				float endX = line.endX * scale;
				float endY = line.endY * scale;

				// Kinds 1 and 2, the matched side and the center, share the solid path and take
				// centerColor for the inner stroke.
				if (line.kind >= 1) {
					centerPath.moveTo(startX, startY);
					centerPath.lineTo(endX, endY);
				} else {
					edgePath.moveTo(startX, startY);
					edgePath.lineTo(endX, endY);
				}
			}

			// Each path is stroked twice, first with the outer color and width, then with the
			// inner; the later, narrower stroke is drawn over the earlier one.
			dashPaint.setColor(outerColor);
			dashPaint.setStrokeWidth(outerWidth);
			canvas.drawPath(edgePath, dashPaint);

			dashPaint.setColor(innerColor);
			dashPaint.setStrokeWidth(innerWidth);
			canvas.drawPath(edgePath, dashPaint);

			solidPaint.setColor(outerColor);
			solidPaint.setStrokeWidth(outerWidth);
			canvas.drawPath(centerPath, solidPaint);

			solidPaint.setColor(centerColor);
			solidPaint.setStrokeWidth(innerWidth);
			canvas.drawPath(centerPath, solidPaint);

			canvas.restore();
		}
	}

	/**
	 * Rebuilds the guides from the current candidates, for example after snapDraggedPoint or
	 * snapResizedPoint, which build none themselves.
	 */
	public final void rebuildLines() {
		buildLines();
	}

	/**
	 * Both flags are cleared first, so null turns snapping off. Unknown tokens are ignored, and
	 * repeated ones do no harm.
	 */
	public final void parseConfig(String config) {
		edgeEnabled = false;
		centerEnabled = false;

		if (config == null) {
			return;
		}

		String[] parts = config.split(",");

		for (int index = 0; index < parts.length; index++) {
			String key = parts[index];

			if (key.equals("edge")) {
				edgeEnabled = true;
			} else if (key.equals("center")) {
				centerEnabled = true;
			}
		}
	}
}
