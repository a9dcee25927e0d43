/*
 * Shows a SelectableItem fitted into the view and lets the user drag four corner knobs that
 * reshape its perspective quad. Knob positions are kept as fractions of the fitted draw rectangle.
 * Touch events select, drag and release a knob, and moveActiveKnob nudges one knob by dp steps;
 * each path writes the knobs back to the item's perspective and triggers a redraw. onDraw
 * recomputes the layout, draws the item (plus an optional half-transparent page bitmap), the
 * bounds outline, the knob polygon and the knobs.
 */
package shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import app.ui.drawable.PatternFillDrawable;
import lib.image.bitmap.BitmapUtils;
import lib.widget.ViewUtils;
import app.pdf.PageRenderer;
import res.ColorRes;
import res.DimenIds;
import util.ResourceUtils;

public class QuadCropView extends View {
	private final int knobRadius;
	private final int knobFillColor;
	private final int knobStrokeColor;
	private final int innerLineColor;
	private final int outerLineColor;
	private final int innerLineWidth;
	private final int outerLineWidth;

	private final Paint knobFillPaint;
	private final Paint dashedLinePaint;
	private final Paint backgroundPaint;

	private final Path outlinePath = new Path();
	/**
	 * Fractions in 0..1 of drawRect, reloaded from the item's perspective on every draw.
	 */
	private final PointF[] knobs;
	/**
	 * Screen-pixel position of the knob at touch-down, the base that drag offsets are added to.
	 */
	private final PointF[] knobDownPoints;
	private final RectF sourceRect = new RectF();
	private final RectF drawRect = new RectF();
	private final PointF touchDownPoint = new PointF();
	/**
	 * Pixels per dp, used to turn dp nudges into pixels.
	 */
	private final float density;

	private float fitScale = 1.0F;
	/**
	 * Knob being dragged by touch, or -1 when none.
	 */
	private int selectedKnob = -1;
	/**
	 * Knob moved by moveActiveKnob; it is left undrawn so it does not hide the point being placed.
	 */
	private int activeKnob = -1;

	private PageRenderer backgroundSource;
	private boolean showBackground;
	private SelectableItem editTarget;

	public QuadCropView(Context context) {
		super(context);
		setBackground(PatternFillDrawable.create(context, 0));
		knobRadius = ResourceUtils.getDimensionPixelSize(context, DimenIds.knobRadius);
		knobFillColor = ResourceUtils.getColor(context, ColorRes.knobFill);
		knobStrokeColor = ResourceUtils.getColor(context, ColorRes.knobStroke);
		innerLineColor = ResourceUtils.getColor(context, ColorRes.innerLine);
		outerLineColor = ResourceUtils.getColor(context, ColorRes.outerLine);
		innerLineWidth = ResourceUtils.getInnerStrokeWidth(context);
		outerLineWidth = ResourceUtils.getOuterStrokeWidth(context);

		Paint knobPaint = new Paint();
		knobPaint.setAntiAlias(true);
		knobPaint.setDither(false);
		knobPaint.setFilterBitmap(true);
		knobPaint.setStyle(Paint.Style.FILL);
		knobPaint.setStrokeJoin(Paint.Join.ROUND);
		knobPaint.setStrokeCap(Paint.Cap.ROUND);
		knobPaint.setStrokeWidth(0);
		knobFillPaint = knobPaint;

		Paint lineColor = new Paint();
		lineColor.setAntiAlias(true);
		lineColor.setDither(false);
		lineColor.setFilterBitmap(true);
		lineColor.setColor(0xFFFFFFFF);
		lineColor.setStyle(Paint.Style.STROKE);
		lineColor.setStrokeJoin(Paint.Join.ROUND);
		lineColor.setStrokeCap(Paint.Cap.ROUND);
		lineColor.setStrokeWidth(0);
		float dash = ResourceUtils.dpToPixel(context, 6);
		lineColor.setPathEffect(new DashPathEffect(new float[]{dash, dash}, 0));
		dashedLinePaint = lineColor;

		Paint bgPaint = new Paint();
		bgPaint.setAntiAlias(true);
		bgPaint.setDither(false);
		bgPaint.setFilterBitmap(false);
		bgPaint.setColor(0x80FFFFFF);
		bgPaint.setStyle(Paint.Style.FILL);
		backgroundPaint = bgPaint;

		knobs = new PointF[4];
		knobDownPoints = new PointF[knobs.length];
		for (int i = 0; i < knobs.length; ++i) {
			knobs[i] = new PointF();
			knobDownPoints[i] = new PointF();
		}
		density = ResourceUtils.dpToPixelFloat(context, 1.0F);
	}

	/**
	 * Fits the item bounds into the view minus a margin of knobRadius+1 on each side, keeping the
	 * aspect ratio and centering. Example: a 500x400 view with knobRadius 20 leaves 458x358;
	 * bounds of 200x100 give fitScale min(2.29, 3.58) = 2.29, a 458x229 rectangle, left 21, top
	 * 64.5+21 = 85.5.
	 */
	private void updateDrawRect() {
		int drawWidth = getWidth() - (knobRadius + 1) * 2;
		int drawHeight = getHeight() - (knobRadius + 1) * 2;

		editTarget.getPerspective().getPoints(this.knobs);
		editTarget.getBounds(this.sourceRect);

		float scaleX = ((float) drawWidth / this.sourceRect.width());
		float scaleY = ((float) drawHeight / this.sourceRect.height());
		this.fitScale = Math.min(scaleX, scaleY);

		float scaledWidth = this.sourceRect.width() * this.fitScale;
		float scaledHeight = this.sourceRect.height() * this.fitScale;
		float left = (drawWidth - scaledWidth) / 2 + knobRadius + 1;
		float top = (drawHeight - scaledHeight) / 2 + knobRadius + 1;
		this.drawRect.set(left, top, left + scaledWidth, top + scaledHeight);
	}

	public void moveActiveKnob(int deltaDpX, int deltaDpY) {
		if ((this.activeKnob >= 0) && (this.activeKnob < knobs.length)) {
			// dp are converted to pixels, then to a fraction of drawRect. With density 2, a 5 dp
			// step and a width of 400 px, x grows by 0.025.
			float x = knobs[this.activeKnob].x + ((float) deltaDpX) * this.density / this.drawRect.width();
			float y = knobs[this.activeKnob].y + ((float) deltaDpY) * this.density / this.drawRect.height();
			x = Math.min(Math.max(x, 0F), 1F);
			y = Math.min(Math.max(y, 0F), 1F);
			knobs[this.activeKnob].set(x, y);
			if (editTarget != null) {
				editTarget.getPerspective().setPoints(this.knobs);
			}
			postInvalidate();
		}
	}

	public boolean cancelTouch(float eventX, float eventY) {
		if (this.selectedKnob != -1) {
			this.selectedKnob = -1;
			return true;
		}
		return false;
	}

	/**
	 * Hit-tests the knobs in index order and selects the first hit. drawRect comes from the last
	 * draw, so hits match what is on screen.
	 */
	public boolean pressKnob(float eventX, float eventY) {
		this.touchDownPoint.set(eventX, eventY);
		this.selectedKnob = -1;
		PointF knob;

		int index = 0;
		float left = this.drawRect.left;
		float top = this.drawRect.top;
		float width = this.drawRect.width();
		float height = this.drawRect.height();
		float knobX;
		float knobY;
		while (index < knobs.length) {
			knob = knobs[index];
			knobX = left + knob.x * width;
			knobY = top + knob.y * height;
			// The hit area is a square of half-side knobRadius, not a circle.
			if ((Math.abs(knobX - eventX) < this.knobRadius) && (Math.abs(knobY - eventY) < this.knobRadius)) {
				this.selectedKnob = index;
				this.knobDownPoints[index].set(knobX, knobY);
				return true;
			}
			++index;
		}
		return false;
	}

	/**
	 * Moves the selected knob by the finger's displacement since touch-down. The knob keeps its
	 * offset from the finger instead of jumping under it; the result is clamped to the draw
	 * rectangle.
	 */
	public boolean dragKnob(float eventX, float eventY) {
		if (this.selectedKnob != -1) {
			float deltaX = eventX - this.touchDownPoint.x;
			float deltaY = eventY - this.touchDownPoint.y;
			PointF knob = this.knobDownPoints[this.selectedKnob];
			float rawX = knob.x + deltaX;
			float rawY = knob.y + deltaY;
			float relX = (rawX - this.drawRect.left) / this.drawRect.width();
			float relY = (rawY - this.drawRect.top) / this.drawRect.height();
			relX = Math.min(Math.max(relX, 0F), 1F);
			relY = Math.min(Math.max(relY, 0F), 1F);
			this.knobs[this.selectedKnob].set(relX, relY);
			if (editTarget != null) {
				editTarget.getPerspective().setPoints(this.knobs);
			}
			postInvalidate();
			return true;
		}
		return false;
	}

	/**
	 * Same effect as cancelTouch; the coordinates are unused, and the return value tells whether a
	 * drag was in progress.
	 */
	public boolean releaseKnob(float eventX, float eventY) {
		if (this.selectedKnob != -1) {
			this.selectedKnob = -1;
			return true;
		}
		return false;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		ViewUtils.onViewAttached(this);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (editTarget == null) {
			return;
		}
		// Runs on every draw, so layout follows size changes and any outside edit of the item's
		// perspective.
		this.updateDrawRect();

		float width = this.drawRect.width();
		float height = this.drawRect.height();

		// Applied before save, so after restore the canvas still has its origin at drawRect's
		// top-left, where the outline and knobs are drawn in local pixels.
		canvas.translate(this.drawRect.left, this.drawRect.top);

		canvas.save();

		// Maps item coordinates into the fitted rectangle: scale, then shift so sourceRect's
		// top-left lands at the origin.
		canvas.scale(this.fitScale, this.fitScale);
		canvas.translate(-this.sourceRect.left, -this.sourceRect.top);

		// Mirroring and rotation pivot on the bounds' center, so the item stays inside the fitted
		// rectangle.
		canvas.scale(editTarget.isInvertedX() ? -1F : 1F, editTarget.isInvertedY() ? -1F : 1F,
			this.sourceRect.centerX(), this.sourceRect.centerY());
		canvas.rotate(-editTarget.getAngle(), this.sourceRect.centerX(), this.sourceRect.centerY());
		editTarget.drawBackground(canvas, this.sourceRect);

		if (this.showBackground) {
			if (this.backgroundSource != null) {
				if (this.backgroundSource.hasBitmap()) {
					// backgroundPaint's 0x80 alpha applies to the bitmap, drawing the page
					// half-transparent beneath the item.
					BitmapUtils.drawBitmap(canvas, this.backgroundSource.getBitmap(), 0, 0, this.backgroundPaint, false);
				}
			}
		}

		this.editTarget.draw(canvas, false, true);

		canvas.restore();

		// 도형 테두리 그리기
		this.outlinePath.reset();

		this.outlinePath.moveTo(0, 0);
		this.outlinePath.lineTo(width, 0);
		this.outlinePath.lineTo(width, height);
		this.outlinePath.lineTo(0, height);
		this.outlinePath.lineTo(0, 0);

		// Each path is stroked twice, first wide in the outer color and then narrower in the inner
		// color on top, giving a two-tone dashed line visible on light and dark content.
		this.dashedLinePaint.setColor(outerLineColor);
		this.dashedLinePaint.setStrokeWidth(outerLineWidth);
		canvas.drawPath(this.outlinePath, this.dashedLinePaint);

		this.dashedLinePaint.setColor(innerLineColor);
		this.dashedLinePaint.setStrokeWidth(innerLineWidth);
		canvas.drawPath(outlinePath, dashedLinePaint);

		// 조절점 연결 폴리곤 그리기
		this.outlinePath.reset();
		// Normalized knobs times the rectangle size give local pixels. The path closes back to
		// knob 0, joining the knobs in index order.
		this.outlinePath.moveTo(this.knobs[0].x * width, this.knobs[0].y * height);
		for (int i = 1; i < this.knobs.length; ++i) {
			this.outlinePath.lineTo(this.knobs[i].x * width, this.knobs[i].y * height);
		}
		this.outlinePath.lineTo(this.knobs[0].x * width, this.knobs[0].y * height);

		this.dashedLinePaint.setColor(outerLineColor);
		this.dashedLinePaint.setStrokeWidth(outerLineWidth);
		canvas.drawPath(outlinePath, dashedLinePaint);

		this.dashedLinePaint.setColor(innerLineColor);
		this.dashedLinePaint.setStrokeWidth(innerLineWidth);
		canvas.drawPath(outlinePath, dashedLinePaint);

		// 조절점 그리기
		for (int i = 0; i < this.knobs.length; ++i) {
			if (i != this.activeKnob) {
				// Color and style are reset for every knob because the stroke pass leaves the
				// shared paint in STROKE mode.
				this.knobFillPaint.setColor(knobFillColor);
				this.knobFillPaint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(this.knobs[i].x * width, this.knobs[i].y * height, knobRadius, knobFillPaint);

				this.knobFillPaint.setColor(knobStrokeColor);
				this.knobFillPaint.setStyle(Paint.Style.STROKE);
				this.knobFillPaint.setStrokeWidth(innerLineWidth);
				canvas.drawCircle(this.knobs[i].x * width, this.knobs[i].y * height, knobRadius, knobFillPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float eventX = event.getX();
		float eventY = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				if (this.pressKnob(eventX, eventY)) {
					return true;
				}
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				if (this.dragKnob(eventX, eventY)) {
					return true;
				}
				break;
			}
			case MotionEvent.ACTION_UP: {
				if (this.releaseKnob(eventX, eventY)) {
					return true;
				}
				break;
			}
			case MotionEvent.ACTION_CANCEL: {
				if (this.cancelTouch(eventX, eventY)) {
					return true;
				}
				break;
			}
		}
		// Touches that hit no knob fall through to the default View handling.
		return super.onTouchEvent(event);
	}

	public void setBackgroundBitmapProvider(PageRenderer backgroundSource) {
		this.backgroundSource = backgroundSource;
	}

	public void setMoveKnobIndex(int knobIndex) {
		activeKnob = knobIndex;
		postInvalidate();
	}

	public void setObject(SelectableItem object) {
		// No redraw is posted here; the next draw picks up the new item.
		this.editTarget = object;
	}

	public void setShowBackgroundImage(boolean show) {
		// The page bitmap loads only when the flag turns on and a source is set; the callback
		// redraws once it is ready.
		if (show != this.showBackground) {
			this.showBackground = show;
			if (show && (this.backgroundSource != null)) {
				this.backgroundSource.load(getContext(), new PageRenderer.LoadCallback() {
					@Override
					public void onLoaded() {
						postInvalidate();
					}
				});
			}
		}
	}
}
