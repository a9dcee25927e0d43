/*
 * An Android view for editing a mask over a bitmap, in a crop mode, a shape mode or a brush mode.
 * The brush mode has brush, lasso, eraser and touch (pan and zoom) sub-modes. onTouchEvent sends
 * each gesture to the down, move, pointer and finish handlers. These turn screen points into image
 * points using scale and viewRect, and keep the gesture phase in touchState and the grabbed crop
 * parts in handleFlags. onDraw holds drawingLock while drawContent rebuilds viewRect from
 * clipCenter and scale and composites the mask, the bitmap and the overlays. Redraws are batched
 * through refreshHandler, and committed strokes live on an undo stack and a redo stack whose size
 * is reported to the listener.
 */
package app.curve;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import res.ColorRes;
import res.DimenIds;
import app.storage.Formats;
import app.storage.WeakHandler;
import app.ui.drawable.PatternFillDrawable;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.widget.ViewUtils;
import log.Log2;
import shape.BrushStroke;
import shape.ShapeObject;
import util.ResourceUtils;

/**
 * Implements WeakHandler.MessageListener so that refreshHandler can deliver the delayed
 * MSG_REFRESH messages posted by scheduleRedraw to onMessage.
 */
public class MaskEditView extends View implements WeakHandler.MessageListener {

	/**
	 * Receives the number of committed strokes in pathItems after a stroke is committed in
	 * finishTouch, and after each undo or redo that moves a stroke.
	 */
	public interface OnHistoryChangeListener {
		void onHistoryChanged(int count);
	}

	// interaction
	private boolean touching;
	/**
	 * When false, drawContent only clears the canvas and draws the label and the border; it is
	 * written under drawingLock.
	 */
	private boolean drawEnabled;

	/**
	 * Holds one of the MODE_* values. It chooses how drawContent renders and how each touch
	 * handler reacts.
	 */
	private int mode;
	/**
	 * Holds one of the BRUSH_MODE_* values. It only matters while mode is MODE_BRUSH.
	 */
	private int brushMode;
	/**
	 * STATE_NONE between gestures, STATE_DRAGGING after beginTouch, and STATE_PINCHING once two
	 * pointers are far enough apart in onPointerDown.
	 */
	private int touchState;
	/**
	 * A bit set of FLAG_* values filled by updateHandleFlags on touch down. It is narrowed or
	 * cleared there, and cleared again when a pointer lifts or the gesture ends.
	 */
	private int handleFlags;

	// view geometry
	private float scale;
	/**
	 * The lower bound for every zoom change. It is recomputed from the view and image sizes in
	 * resetState and onLayout.
	 */
	private float minScale;
	private final float maxScale;
	/**
	 * View width divided by scale, so it is measured in image pixels; updateViewRect writes it on
	 * each layout pass of the draw.
	 */
	private float visibleWidth;
	private float visibleHeight;
	/**
	 * A one-shot flag set by resetState. The next drawContent clears it and calls
	 * fitToView(false), once the view has a real size.
	 */
	private boolean fitOnDraw;
	/**
	 * When set, the next draw in shape mode lays out shapeObject inside the visible image area and
	 * then clears the flag.
	 */
	private boolean shapeNeedsRefresh;
	/**
	 * Left and top are the translation, in image pixels, applied after scaling, so a screen point
	 * maps to an image point as screenX / scale - left. The width and height equal the image's.
	 */
	private final RectF viewRect;
	/**
	 * The full image rectangle at the origin, sized from the mask bitmap in resetState.
	 */
	private final Rect imageBounds;
	/**
	 * The image point shown at the centre of the view. Only clampClipCenter writes it, except when
	 * a cancel restores savedClipCenter.
	 */
	private final PointF clipCenter;
	/**
	 * Scratch rectangle that computeVisibleRect fills before it is passed to shapeObject.onLayout.
	 */
	private final Rect tempRect;
	/**
	 * The crop rectangle in unflipped image pixels. It is resized by resizeCropRect, moved in
	 * onTouchMove and exposed through getRect and setRect.
	 */
	private final Rect cropRect;
	/**
	 * cropRect mirrored across the image when flipX or flipY is set, so that it lands in place on
	 * the flipped canvas.
	 */
	private final Rect flippedRect;
	/**
	 * The limit for crop edges and crop moves. resetState sets it to imageBounds.
	 */
	private final Rect clipBounds;

	/**
	 * Image point where the current drag started. Panning and crop moves measure their distance
	 * from it.
	 */
	private final PointF touchDownPoint;
	private final PointF touchPoint;
	private final PointF pinchCenter;
	/**
	 * Last image point that passed the drag slop. Brush strokes use it as the quad control point.
	 */
	private final PointF lastPoint;
	/**
	 * Finger distance when the pinch started; onPinchScale divides the current distance by it to
	 * get the zoom ratio.
	 */
	private float pinchStartDist;
	/**
	 * Scale at the start of the gesture. The pinch ratio multiplies it, so the zoom does not
	 * compound across move events.
	 */
	private float pinchStartScale;
	/**
	 * Crop edges minus the touch-down point. Keeping these offsets while resizing stops the edge
	 * from jumping to the finger.
	 */
	private final RectF handleOffsets;
	/**
	 * clipCenter at the start of the gesture. It is restored on cancel and is the anchor for pinch
	 * zoom.
	 */
	private final PointF savedClipCenter;
	/**
	 * Crop top-left at the start of the gesture. Whole-rectangle crop moves add the drag distance
	 * to it.
	 */
	private final Point savedOffset;

	// references
	private Object drawingLock;
	/**
	 * Carries MSG_REFRESH messages back to onMessage, which coalesces repeated redraw requests
	 * into one invalidate.
	 */
	private final WeakHandler refreshHandler;
	private OnHistoryChangeListener listener;

	// element objects
	private final RectF imageRect;
	private final RectF handleBox;
	private final Rect handleRect;
	private ShapeObject shapeObject;

	/**
	 * Committed strokes in drawing order. The last one is what undo removes.
	 */
	private final ArrayList<BrushStroke> pathItems;
	/**
	 * Strokes taken off by undo, waiting for redo. Each new commit clears it.
	 */
	private final ArrayList<BrushStroke> redoPathItems;
	/**
	 * The stroke being drawn by the current gesture. It is reused, and a copy is pushed to
	 * pathItems on commit.
	 */
	private final BrushStroke currentPathItem;
	private final BrushTool brushTool;
	private final BezierDrawer lassoTool;
	/**
	 * Holds the mask bitmap. isReady treats the view as usable only while it has one.
	 */
	private final BitmapHolder maskCanvas;
	private final RectOverlayView shapeAlignGuide;
	private final Drawable borderDrawable;
	/**
	 * The loupe fed by updateMagnifier and snapAndShowMagnifier, and hidden when a drag ends or on
	 * reset.
	 */
	private final LoupeView magnifier;
	private final LabelOverlay overlayRenderer;
	/**
	 * A shared paint used for the crop fill, strokes, shapes and the bitmap. Each branch of
	 * drawContent restores the xfermode, alpha, shader and mask filter after use, because leftover
	 * settings would leak into the next draw.
	 */
	private final Paint brushPaint;
	/**
	 * Draws with CLEAR, so stroke pixels drawn with this paint become transparent.
	 */
	private final Paint eraserPaint;
	private final Paint handlePaint;
	private final Paint textPaint;

	/**
	 * The blur applied to filled shapes. setShapeHardness builds it, and clear drops it.
	 */
	private MaskFilter maskFilter;

	/**
	 * CLEAR for the eraser, SRC_IN to show the bitmap only where the mask has alpha, and SRC_OUT
	 * to invert the mask coverage.
	 */
	private final PorterDuffXfermode clearMode;
	private final PorterDuffXfermode srcInMode;
	private final PorterDuffXfermode srcOutMode;
	private final PorterDuffXfermode dstAtopMode;

	// theme-resolved constants
	private final int marginPx;
	/**
	 * Minimum finger travel, in screen pixels, before a brush move is recorded. It is divided by
	 * scale to compare in image pixels.
	 */
	private final int dragSlop;
	/**
	 * Minimum distance between two fingers, in screen pixels, before a pinch starts or changes the
	 * zoom.
	 */
	private final int pinchSlop;
	/**
	 * Half the arm length of the cross drawn at the centre of the crop box.
	 */
	private final int crossHalfSize;
	private final int crossColor;
	private final int outlineColor;
	private final int activeOutlineColor;
	private final int crossStrokeWidth;
	private final int outlineStrokeWidth;
	private final int textBackgroundColor;
	private final int textColor;

	// render state
	private int bitmapAlpha;
	/**
	 * Mirror flags. They apply to the drawn bitmap and the magnifier, and in crop mode to the crop
	 * rectangle too.
	 */
	private boolean flipX;
	private boolean flipY;
	private boolean inverted;
	/**
	 * Handle spec passed to parseHandles on every shape object that is set.
	 */
	private String shapeDisabledHandles;

	/**
	 * Hardness values are clamped to 0..100 by their setters. Brush and eraser sizes are passed on
	 * unclamped, in screen pixels.
	 */
	private int shapeHardness;
	private int lassoHardness;
	private int brushSize;
	private int brushHardness;
	private int eraserSize;
	private int eraserHardness;

	/**
	 * Values of mode.
	 */
	private static final int MODE_CROP = 1;
	private static final int MODE_SHAPE = 2;
	private static final int MODE_BRUSH = 3;

	/**
	 * Values of brushMode. BRUSH_MODE_TOUCH pans and pinches instead of drawing.
	 */
	private static final int BRUSH_MODE_BRUSH = 1;
	private static final int BRUSH_MODE_LASSO = 2;
	private static final int BRUSH_MODE_ERASER = 3;
	private static final int BRUSH_MODE_TOUCH = 4;

	/**
	 * Values of touchState.
	 */
	private static final int STATE_NONE = 0;
	private static final int STATE_DRAGGING = 1;
	private static final int STATE_PINCHING = 2;

	/**
	 * Upper bound of scale, applied on every zoom path.
	 */
	private static final int ZOOM_MAX = 5;
	/**
	 * Edge bits can combine, so LEFT|TOP is the top-left corner. 0x1F covers the four edges and
	 * FLAG_SECOND, which is the mask drawContent uses for the highlight colour.
	 */
	private static final int FLAG_LEFT = 0x1;
	private static final int FLAG_TOP = 0x2;
	private static final int FLAG_RIGHT = 0x4;
	private static final int FLAG_BOTTOM = 0x8;
	private static final int FLAG_SECOND = 0x10;
	private static final int FLAG_INSIDE_CROP = 0x20;

	/**
	 * The only message onMessage handles. Every copy still queued is removed when the first one is
	 * handled.
	 */
	private static final int MSG_REFRESH = 100;

	public MaskEditView(Context context) {
		this(context, null);
	}

	public MaskEditView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Builds every field before resetState, because resetState reads maskCanvas, lassoTool,
	 * brushTool, shapeAlignGuide and magnifier.
	 */
	public MaskEditView(Context context, AttributeSet attrs, int arg) {
		super(context, attrs, arg);

		// interaction state
		maxScale = ZOOM_MAX;
		touching = false;
		drawEnabled = true;
		mode = MODE_CROP;
		brushMode = BRUSH_MODE_BRUSH;
		shapeDisabledHandles = "";
		touchState = STATE_NONE;
		handleFlags = 0;
		pinchStartDist = 1.0F;
		drawingLock = new Object();

		// PorterDuff modes
		clearMode = new PorterDuffXfermode(Mode.CLEAR);
		dstAtopMode = new PorterDuffXfermode(Mode.DST_ATOP);
		srcInMode = new PorterDuffXfermode(Mode.SRC_IN);
		srcOutMode = new PorterDuffXfermode(Mode.SRC_OUT);
		refreshHandler = new WeakHandler(this);

		// view geometry
		viewRect = new RectF();
		imageBounds = new Rect();
		clipCenter = new PointF();
		tempRect = new Rect();
		cropRect = new Rect();
		flippedRect = new Rect();
		clipBounds = new Rect();
		imageRect = new RectF();
		handleBox = new RectF();
		handleRect = new Rect();
		handleOffsets = new RectF();
		touchDownPoint = new PointF();
		touchPoint = new PointF();
		pinchCenter = new PointF();
		lastPoint = new PointF();
		savedClipCenter = new PointF();
		savedOffset = new Point();

		// theme resources
		setBackgroundColor(0xFF000000);

		marginPx = ResourceUtils.getDimenPx(context, DimenIds.handleMargin);
		dragSlop = ResourceUtils.getDimenPx(context, DimenIds.dragSlop);
		pinchSlop = ResourceUtils.getDimenPx(context, DimenIds.pinchSlop);

		crossHalfSize = ResourceUtils.dpToPx(context, 5);
		crossColor = ResourceUtils.getColorRes(context, ColorRes.cropCross);
		outlineColor = ResourceUtils.getColorRes(context, ColorRes.cropOutline);
		activeOutlineColor = ResourceUtils.getColorRes(context, ColorRes.cropOutlineActive);
		crossStrokeWidth = ResourceUtils.getThinStrokePx(context);
		outlineStrokeWidth = ResourceUtils.getThickStrokePx(context);
		textBackgroundColor = ResourceUtils.getColorRes(context, ColorRes.labelBackground);
		textColor = ResourceUtils.getColorRes(context, ColorRes.labelText);

		// components
		maskCanvas = new BitmapHolder(context);
		magnifier = new LoupeView(context);
		// DST_OVER draws the pattern behind pixels already on the canvas, so it fills only the
		// areas left transparent.
		borderDrawable = PatternFillDrawable.createWithXfermode(context, 1, new PorterDuffXfermode(Mode.DST_OVER));

		// paint objects
		brushPaint = new Paint();
		brushPaint.setAntiAlias(true);
		brushPaint.setDither(false);
		brushPaint.setFilterBitmap(true);
		brushPaint.setColor(0xFFFFFFFF);
		brushPaint.setStyle(Style.STROKE);
		brushPaint.setStrokeJoin(Join.ROUND);
		brushPaint.setStrokeCap(Cap.ROUND);
		brushPaint.setStrokeWidth(0);

		eraserPaint = new Paint();
		eraserPaint.setAntiAlias(true);
		eraserPaint.setDither(false);
		eraserPaint.setFilterBitmap(true);
		eraserPaint.setColor(0xFFFFFFFF);
		eraserPaint.setStyle(Style.STROKE);
		eraserPaint.setStrokeJoin(Join.ROUND);
		eraserPaint.setStrokeCap(Cap.ROUND);
		eraserPaint.setStrokeWidth(0);
		eraserPaint.setXfermode(clearMode);

		handlePaint = new Paint();
		handlePaint.setAntiAlias(true);
		handlePaint.setDither(false);
		handlePaint.setFilterBitmap(true);
		handlePaint.setStyle(Style.STROKE);

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setDither(false);
		textPaint.setFilterBitmap(true);
		textPaint.setColor(textColor);
		textPaint.setStyle(Style.FILL);
		textPaint.setTextSize(ResourceUtils.dpToPx(context, 14));

		// drawing tools
		currentPathItem = new BrushStroke(context, 0xFFFFFFFF, 0.0F, 0);
		currentPathItem.setRecordPath(true);

		lassoTool = new BezierDrawer(context);
		lassoTool.setRecording(true);

		brushTool = new BrushTool(context);
		shapeAlignGuide = new RectOverlayView(context);
		overlayRenderer = new LabelOverlay(context);
		pathItems = new ArrayList<BrushStroke>();
		redoPathItems = new ArrayList<BrushStroke>();

		resetState();
	}

	/* private methods */

	private void snapAndShowMagnifier(float x, float y) {
		if (mode == MODE_CROP) {
			if (hasFlag(FLAG_LEFT)) {
				x = cropRect.left;
			} else if (hasFlag(FLAG_RIGHT)) {
				x = cropRect.right;
			}

			if (hasFlag(FLAG_TOP)) {
				y = cropRect.top;
			} else if (hasFlag(FLAG_BOTTOM)) {
				y = cropRect.bottom;
			}
		}

		magnifier.setFlip(flipX, flipY);
		magnifier.updateSample(x, y, scale, scale);
	}

	private void hideMagnifier(float x, float y) {
		magnifier.hideNow();
	}

	/**
	 * The listener is read into a local so it stays the same through the null check and the call.
	 * Exceptions it throws are logged, so they do not break touch handling.
	 */
	private void notifyHistoryChanged() {
		OnHistoryChangeListener listener = this.listener;
		if (listener != null) {
			try {
				listener.onHistoryChanged(pathItems.size());
			} catch (Exception e) {
				Log2.logException(e);
			}
		}
	}

	/**
	 * Returns the view to a fresh state for the current bitmap. The view, image, clip and crop
	 * rectangles all cover the whole image, zoom is 1 until the next draw fits it, the flip and
	 * invert flags are off, the tools use their defaults, and both stroke stacks are emptied.
	 * brushTool gets the current clipCenter as its origin; this method does not recompute
	 * clipCenter.
	 */
	private void resetState() {
		int width = maskCanvas.getWidth();
		int height = maskCanvas.getHeight();

		scale = 1.0F;
		touching = false;

		viewRect.set(0, 0, width, height);
		imageBounds.set(0, 0, width, height);
		clipBounds.set(imageBounds);
		minScale = getMinimumValueOfScale();
		fitOnDraw = true;
		cropRect.set(imageBounds);

		bitmapAlpha = 255;
		flipX = false;
		flipY = false;
		inverted = false;

		if (shapeObject != null) {
			shapeObject.clearProperties();
		}

		shapeObject = null;
		shapeHardness = 100;

		lassoTool.reset();
		brushTool.setHandleIndex(5);
		brushTool.setOrigin(clipCenter.x, clipCenter.y);
		brushSize = 8;
		brushHardness = 100;
		lassoHardness = 100;
		eraserSize = 8;
		eraserHardness = 100;

		pathItems.clear();
		redoPathItems.clear();
		shapeAlignGuide.setSize(width, height);
		magnifier.hideNow();
	}

	/**
	 * Clamps a wanted view centre so the visible area, less marginPx on each side, stays inside
	 * the image; an axis where the image is smaller than that area is centred. For example, a view
	 * 1000 wide with marginPx 20 and scale 2 gives a half width of 480 / 2 = 240 image pixels, so
	 * x is held in 240..760 for a 1000-pixel image. Returns true only when clipCenter changed.
	 */
	private boolean clampClipCenter(float x, float y) {
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		float newX;
		float newY;

		// Before layout the view has no size, so the centre falls back to the image's middle.
		if (viewWidth > 0 && viewHeight > 0) {
			int margin = marginPx * 2;

			float halfVisibleWidth = (viewWidth - margin) / 2.0F;
			float halfVisibleHeight = (viewHeight - margin) / 2.0F;

			float minX = imageBounds.left + halfVisibleWidth / scale;
			float maxX = imageBounds.right - halfVisibleWidth / scale;
			float minY = imageBounds.top + halfVisibleHeight / scale;
			float maxY = imageBounds.bottom - halfVisibleHeight / scale;

			if (minX >= maxX) {
				newX = (imageBounds.left + imageBounds.right) * 0.5F;
			} else {
				newX = Math.min(Math.max(x, minX), maxX);
			}

			if (minY >= maxY) {
				newY = (imageBounds.top + imageBounds.bottom) * 0.5F;
			} else {
				newY = Math.min(Math.max(y, minY), maxY);
			}
		} else {
			newX = (imageBounds.left + imageBounds.right) * 0.5F;
			newY = (imageBounds.top + imageBounds.bottom) * 0.5F;
		}

		if (newX != clipCenter.x || newY != clipCenter.y) {
			clipCenter.set(newX, newY);
			return true;
		}

		return false;
	}

	/**
	 * Picks the largest scale that fits the whole image inside the view less its margins. zoomOut
	 * false caps it at 1, so small images are not enlarged. For example, 960x1800 of space and a
	 * 2000x1000 image give min(0.48, 1.8) = 0.48, which is then clamped to minScale..ZOOM_MAX, and
	 * the image is centred.
	 */
	private boolean fitToView(boolean zoomOut) {
		int width = getWidth() - marginPx * 2;
		int height = getHeight() - marginPx * 2;
		int boundsWidth = imageBounds.width();
		int boundsHeight = imageBounds.height();

		if (width <= 0 || height <= 0 || boundsWidth <= 0 || boundsHeight <= 0) {
			scale = 1.0F;
			clampClipCenter(imageBounds.centerX(), imageBounds.centerY());
			return false;
		}

		float scale = Math.min((float) width / boundsWidth, (float) height / boundsHeight);

		if (!zoomOut && scale > 1.0F) {
			scale = 1.0F;
		}

		this.scale = Math.min(Math.max(scale, minScale), ZOOM_MAX);
		clampClipCenter(imageBounds.centerX(), imageBounds.centerY());
		return true;
	}

	/**
	 * The midpoint of the first two pointers, changed from screen pixels into image pixels in the
	 * same way as single touches.
	 */
	private void computePinchCenter(PointF point, MotionEvent event) {
		point.set((event.getX(0) + event.getX(1)) / 2.0F, (event.getY(0) + event.getY(1)) / 2.0F);
		point.x = point.x / scale - viewRect.left;
		point.y = point.y / scale - viewRect.top;
	}

	private boolean hasFlag(int flag) {
		return (handleFlags & flag) == flag;
	}

	/**
	 * Classifies a touch-down image point against cropRect, with a tolerance of marginPx screen
	 * pixels turned into image pixels. An edge flag needs the point within the tolerance of that
	 * edge and inside the edge's span, extended by the tolerance. For example, at scale 0.5 with
	 * marginPx 24 the tolerance is 48, so x = 130 grabs a left edge at 100.
	 */
	private void updateHandleFlags(float x, float y) {
		float threshold = marginPx / scale;
		handleFlags = 0;
		handleOffsets.set(cropRect.left - x, cropRect.top - y,
				cropRect.right - x, cropRect.bottom - y);

		if (Math.abs(handleOffsets.left) < threshold && handleOffsets.top < threshold && handleOffsets.bottom > -threshold) {
			handleFlags |= FLAG_LEFT;
		}

		if (Math.abs(handleOffsets.top) < threshold && handleOffsets.left < threshold && handleOffsets.right > -threshold) {
			handleFlags |= FLAG_TOP;
		}

		if (Math.abs(handleOffsets.right) < threshold && handleOffsets.top < threshold && handleOffsets.bottom > -threshold) {
			handleFlags |= FLAG_RIGHT;
		}

		if (Math.abs(handleOffsets.bottom) < threshold && handleOffsets.left < threshold && handleOffsets.right > -threshold) {
			handleFlags |= FLAG_BOTTOM;
		}

		boolean nearHorizontalEdge = handleOffsets.left < threshold && handleOffsets.right > -threshold;
		boolean nearVerticalEdge = handleOffsets.top < threshold && handleOffsets.bottom > -threshold;
		float thirdWidth = cropRect.width() / 3.0F;
		float thirdHeight = cropRect.height() / 3.0F;

		// touching one of the thirds guide lines grabs the whole crop rect
		if ((Math.abs(cropRect.left + thirdWidth - x) < threshold || Math.abs(cropRect.right - thirdWidth - x) < threshold)
				&& nearVerticalEdge
				|| (Math.abs(cropRect.top + thirdHeight - y) < threshold || Math.abs(cropRect.bottom - thirdHeight - y) < threshold)
				&& nearHorizontalEdge) {
			handleFlags |= FLAG_SECOND;
		}

		// FLAG_INSIDE_CROP tests clipBounds, not cropRect.
		if (clipBounds.contains((int) x, (int) y)) {
			handleFlags |= FLAG_INSIDE_CROP;
		}
	}

	/**
	 * Ends a gesture for both up and cancel. In the dragging state it ends the shape drag or
	 * commits the brush, eraser or lasso stroke, hides the magnifier, and on cancel restores the
	 * view centre from the gesture start. It then clears the guides, queues a redraw and resets
	 * touchState and handleFlags; a gesture that never started returns early without these steps.
	 */
	private boolean finishTouch(MotionEvent event, boolean cancel) {
		if (!isReady()) {
			return true;
		}

		float x = event.getX() / scale - viewRect.left;
		float y = event.getY() / scale - viewRect.top;

		if (touchState == STATE_NONE) {
			return true;
		}

		if (touchState == STATE_DRAGGING) {
			switch (mode) {
				case MODE_SHAPE:
					if (shapeObject != null) {
						shapeObject.onTouchUp(scale, x, y);
					}

					break;

				case MODE_BRUSH:
					switch (brushMode) {
						case BRUSH_MODE_BRUSH:
						case BRUSH_MODE_ERASER:
							// A stroke is committed only when the gesture was not cancelled, and
							// an eraser stroke only when there is already a stroke to erase.
							// currentPathItem is reset either way.
							boolean commit = !cancel && (brushMode != BRUSH_MODE_ERASER || pathItems.size() > 0);

							// The last point that passed the slop is appended before a copy is
							// stored, because moves only add quads that end at midpoints. A new
							// commit makes the redo history void.
							if (commit && brushTool.hitTestEnd(x, y, scale) == 1) {
								float pathX = brushTool.toImageX(lastPoint.x);
								float pathY = brushTool.toImageY(lastPoint.y);
								currentPathItem.touchMove(pathX, pathY);
								pathItems.add(new BrushStroke(currentPathItem));
								redoPathItems.clear();
							}

							currentPathItem.reset();

							if (commit) {
								notifyHistoryChanged();
							}

							break;

						case BRUSH_MODE_LASSO:
							if (lassoTool.release(scale, cancel)) {
								// The lasso outline is copied into a new Path, so the stored
								// stroke does not share the object lassoTool returns, and
								// lassoTool is reset right after.
								Path path = new Path();
								path.addPath(lassoTool.getPath());
								String recording = lassoTool.getRecording();
								lassoTool.reset();
								BrushStroke item = new BrushStroke(getContext(), path, recording, 0xFFFFFFFF, 0.0F, lassoHardness);
								item.setStyle(0);
								pathItems.add(item);
								redoPathItems.clear();
								currentPathItem.reset();
								notifyHistoryChanged();
							}

							break;

						default:
							break;
					}

					break;

				default:
					break;
			}

			hideMagnifier(x, y);

			// Undoes any pan or pinch made during a cancelled gesture.
			if (cancel && !savedClipCenter.equals(clipCenter)) {
				Log2.logDebug(this, "restore mClipCenter");
				clipCenter.set(savedClipCenter);
				refreshLayout();
			}
		}

		shapeAlignGuide.clearLines();
		scheduleRedraw();
		touchState = STATE_NONE;
		handleFlags = 0;
		return true;
	}

	/**
	 * Locks so the bitmap check cannot interleave with setMaskBitmap or clear on another thread.
	 */
	private boolean isReady() {
		synchronized (drawingLock) {
			return maskCanvas.hasBitmap();
		}
	}

	/**
	 * Pans so the image point grabbed at touch down stays under the finger. For example, with
	 * touch down at image x 300 and the finger moved 20 screen pixels right at scale 2, imageX is
	 * 290. dx is then 10, clipCenter.x grows by 10 and viewRect.left shrinks by 10, so the finger
	 * maps back to 300.
	 */
	private boolean panView(float x, float y) {
		float dx = touchDownPoint.x - x;
		float dy = touchDownPoint.y - y;

		if (clampClipCenter(clipCenter.x + dx, clipCenter.y + dy)) {
			refreshLayout();
			scheduleRedraw();
		}

		return true;
	}

	/**
	 * Runs with drawingLock held, from onDraw. Each mode composites a coverage layer first (the
	 * white crop rectangle, the shape, or the strokes). It then darkens everything with
	 * overlayAlpha and draws the bitmap with SRC_IN, so the bitmap shows fully where coverage is
	 * opaque and dimmed elsewhere. Handles, labels and the border are drawn last, in screen
	 * pixels.
	 */
	private void drawContent(Canvas canvas) {
		if (!drawEnabled || !isReady()) {
			canvas.drawColor(0, Mode.CLEAR);
			overlayRenderer.drawLabel(canvas, getWidth(), getHeight(), bitmapAlpha);
			borderDrawable.setBounds(0, 0, getWidth(), getHeight());
			borderDrawable.draw(canvas);
			return;
		}

		canvas.drawColor(0, Mode.CLEAR);

		// Fitting is deferred to the draw because getWidth and getHeight are zero until layout.
		if (fitOnDraw) {
			fitOnDraw = false;
			fitToView(false);
		}

		if (mode == MODE_SHAPE && shapeNeedsRefresh) {
			shapeNeedsRefresh = false;

			if (shapeObject != null) {
				computeVisibleRect(tempRect);
				shapeObject.onLayout(tempRect.left, tempRect.top, tempRect.right, tempRect.bottom);
			}
		}

		canvas.save();

		int canvasWidth = getWidth();
		int canvasHeight = getHeight();
		// A black colour whose alpha is 96/255 of bitmapAlpha. For example, 255 gives 0x60000000
		// and 128 gives 128 * 96 / 255 = 48, which is 0x30000000.
		int overlayAlpha = (bitmapAlpha * 96 / 255) << 24;

		if (mode == MODE_CROP) {
			updateViewRect(canvasWidth, canvasHeight);
			// Bitmap filtering is turned off above 2x zoom and while a finger is down, so pixels
			// stay sharp when magnified and drawing stays cheap during gestures.
			brushPaint.setFilterBitmap(scale <= 2.0F && touching == false);
			canvas.save();
			canvas.scale(scale, scale, 0, 0);
			canvas.translate(viewRect.left, viewRect.top);

			if (flipX || flipY) {
				// Mirrors around the image centre, in image pixels, because the canvas is already
				// scaled and translated.
				canvas.scale(flipX ? -1.0F : 1.0F, flipY ? -1.0F : 1.0F, viewRect.width() / 2.0F, viewRect.height() / 2.0F);
			}

			canvas.clipRect(0, 0, viewRect.width(), viewRect.height());
			flippedRect.set(cropRect);

			// The crop is drawn on a mirrored canvas, so it is mirrored here first to appear in
			// place. For example, in an image 1000 wide, crop 100..300 becomes 700..900, which the
			// mirror shows at 100..300.
			if (flipX) {
				flippedRect.left = imageBounds.width() - cropRect.right;
				flippedRect.right = imageBounds.width() - cropRect.left;
			}

			if (flipY) {
				flippedRect.top = imageBounds.height() - cropRect.bottom;
				flippedRect.bottom = imageBounds.height() - cropRect.top;
			}

			brushPaint.setStyle(Style.FILL);
			canvas.drawRect(flippedRect.left, flippedRect.top, flippedRect.right, flippedRect.bottom, brushPaint);
			canvas.drawColor(overlayAlpha, Mode.SRC_OVER);
			brushPaint.setAlpha(bitmapAlpha);
			brushPaint.setXfermode(srcInMode);
			BitmapUtils.drawBitmap(canvas, maskCanvas.getBitmap(), 0.0F, 0.0F, brushPaint, true);
			brushPaint.setXfermode(null);
			brushPaint.setAlpha(255);
			canvas.restore();

			// The crop box in screen pixels, for handles that must not scale with the zoom.
			handleBox.left = (viewRect.left + cropRect.left) * scale;
			handleBox.top = (viewRect.top + cropRect.top) * scale;
			handleBox.right = (viewRect.left + cropRect.right) * scale;
			handleBox.bottom = (viewRect.top + cropRect.bottom) * scale;

			float thirdWidth = handleBox.width() / 3.0F;
			float thirdHeight = handleBox.height() / 3.0F;

			if ((handleFlags & 0x1F) != 0) {
				handlePaint.setColor(activeOutlineColor);
			} else {
				handlePaint.setColor(outlineColor);
			}

			handlePaint.setStrokeWidth(outlineStrokeWidth);

			// Pass 0 draws the outline, thirds and cross with the thick stroke (the outline in the
			// highlight or plain colour, the cross in the plain colour). Pass 1 redraws the same
			// lines thin in crossColor on top.
			for (int pass = 0; pass < 2; ++pass) {
				canvas.drawRect(handleBox, handlePaint);
				canvas.drawLine(handleBox.left, handleBox.top + thirdHeight, handleBox.right, handleBox.top + thirdHeight, handlePaint);
				canvas.drawLine(handleBox.left, handleBox.bottom - thirdHeight, handleBox.right, handleBox.bottom - thirdHeight, handlePaint);
				canvas.drawLine(handleBox.left + thirdWidth, handleBox.top, handleBox.left + thirdWidth, handleBox.bottom, handlePaint);
				canvas.drawLine(handleBox.right - thirdWidth, handleBox.top, handleBox.right - thirdWidth, handleBox.bottom, handlePaint);

				if (pass == 0) {
					handlePaint.setColor(outlineColor);
				}

				canvas.drawLine(handleBox.centerX() - crossHalfSize, handleBox.centerY(),
						handleBox.centerX() + crossHalfSize, handleBox.centerY(), handlePaint);
				canvas.drawLine(handleBox.centerX(), handleBox.centerY() - crossHalfSize,
						handleBox.centerX(), handleBox.centerY() + crossHalfSize, handlePaint);
				handlePaint.setColor(crossColor);
				handlePaint.setStrokeWidth(crossStrokeWidth);
			}

			// A label with the crop origin and size, centred along the top edge on a padded
			// background box.
			String cropLabel = Formats.formatRegion(cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
			float textWidth = textPaint.measureText(cropLabel);
			float textAscent = textPaint.ascent();
			float textDescent = textPaint.descent();
			float textHeight = textDescent - textAscent;
			float padding = textHeight * 0.2F;
			float labelLeft = (canvasWidth - (textWidth + padding * 2.0F)) / 2.0F;

			textPaint.setColor(textBackgroundColor);
			canvas.drawRect(labelLeft, 0.0F, labelLeft + (textWidth + padding * 2.0F), textHeight + padding * 2.0F, textPaint);
			textPaint.setColor(textColor);
			canvas.drawText(cropLabel, labelLeft + padding, padding - textAscent, textPaint);
		} else {
			updateViewRect(canvasWidth, canvasHeight);
			brushPaint.setFilterBitmap(scale <= 2.0F && !touching);
			canvas.save();
			canvas.scale(scale, scale, 0, 0);
			canvas.translate(viewRect.left, viewRect.top);

			if (mode == MODE_SHAPE) {
				if (shapeObject != null) {
					canvas.save();
					canvas.clipRect(0, 0, viewRect.width(), viewRect.height());
					// A null shader makes the code fall back to filling the shape's path. When
					// inverted is set, SRC_OUT then paints white only where the path left the
					// canvas empty, which swaps the covered and uncovered areas.
					Shader shader = shapeObject.createShader(255, !inverted);

					if (shader != null) {
						brushPaint.setShader(shader);
						brushPaint.setStyle(Style.FILL);
						brushPaint.setMaskFilter(maskFilter);
						canvas.drawPaint(brushPaint);
						brushPaint.setMaskFilter(null);
						brushPaint.setShader(null);
					} else {
						brushPaint.setStyle(Style.FILL);
						brushPaint.setMaskFilter(maskFilter);
						canvas.drawPath(shapeObject.buildTransformedPath(true), brushPaint);
						brushPaint.setMaskFilter(null);

						if (inverted) {
							brushPaint.setXfermode(srcOutMode);
							canvas.drawPaint(brushPaint);
						}
					}

					canvas.drawColor(overlayAlpha, Mode.SRC_OVER);
					brushPaint.setAlpha(bitmapAlpha);

					// Only the bitmap is mirrored here; the shape coverage stays in display
					// orientation.
					if (flipX || flipY) {
						canvas.scale(flipX ? -1.0F : 1.0F, flipY ? -1.0F : 1.0F,
								viewRect.width() / 2.0F, viewRect.height() / 2.0F);
					}

					brushPaint.setXfermode(srcInMode);
					BitmapUtils.drawBitmap(canvas, maskCanvas.getBitmap(), 0.0F, 0.0F, brushPaint, true);
					brushPaint.setXfermode(null);
					brushPaint.setAlpha(255);
					canvas.restore();
				}
			} else if (mode == MODE_BRUSH) {
				canvas.save();
				canvas.clipRect(0, 0, viewRect.width(), viewRect.height());

				// Each stored stroke draws with brushPaint or eraserPaint. The live stroke is
				// skipped in lasso mode, because lassoTool draws its own outline after the bitmap.
				for (BrushStroke item : pathItems) {
					item.draw(canvas, brushPaint, eraserPaint, true);
				}

				if (brushMode != BRUSH_MODE_LASSO) {
					currentPathItem.draw(canvas, brushPaint, eraserPaint, true);
				}

				// Fills white only where no stroke drew, which inverts the brush coverage.
				if (inverted) {
					brushPaint.setXfermode(srcOutMode);
					canvas.drawPaint(brushPaint);
				}

				canvas.drawColor(overlayAlpha, Mode.SRC_OVER);
				brushPaint.setAlpha(bitmapAlpha);

				if (flipX || flipY) {
					canvas.scale(flipX ? -1.0F : 1.0F, flipY ? -1.0F : 1.0F,
							viewRect.width() / 2.0F, viewRect.height() / 2.0F);
				}

				brushPaint.setXfermode(srcInMode);
				BitmapUtils.drawBitmap(canvas, maskCanvas.getBitmap(), 0.0F, 0.0F, brushPaint, true);
				brushPaint.setXfermode(null);
				brushPaint.setAlpha(255);
				canvas.restore();

				if (brushMode == BRUSH_MODE_LASSO) {
					lassoTool.draw(canvas, scale);
				}
			}

			canvas.restore();

			// The brush handle is drawn in screen pixels, after all canvas transforms are undone.
			if (mode == MODE_BRUSH
					&& (brushMode == BRUSH_MODE_BRUSH || brushMode == BRUSH_MODE_ERASER)) {
				brushTool.draw(canvas, viewRect.left, viewRect.top, scale, !currentPathItem.isEmpty());
			}

			if (mode == MODE_SHAPE && shapeObject != null) {
				shapeObject.drawItem(canvas, scale, viewRect.left * scale, viewRect.top * scale, false);
				shapeAlignGuide.draw(canvas, scale, viewRect.left, viewRect.top);
			}
		}

		canvas.restore();
		overlayRenderer.drawLabel(canvas, canvasWidth, canvasHeight, bitmapAlpha);
		borderDrawable.setBounds(0, 0, canvasWidth, canvasHeight);
		borderDrawable.draw(canvas);
	}

	/**
	 * The smallest allowed zoom shows the image at half the view size, kept within 0.01..1. For
	 * example, a 1080x1920 view and a 4000x3000 image give min(540/4000, 960/3000) = 0.135.
	 * Without a size the result is 1.
	 */
	private float getMinimumValueOfScale() {
		float width = getWidth() / 2.0F;
		float height = getHeight() / 2.0F;
		float boundsWidth = imageBounds.width();
		float boundsHeight = imageBounds.height();

		if (width <= 0 || height <= 0 || boundsWidth <= 0 || boundsHeight <= 0) {
			return 1.0F;
		}

		float scale = Math.min(width / boundsWidth, height / boundsHeight);
		scale = Math.max(scale, 0.01F);
		return Math.min(scale, 1.0F);
	}

	/* touch event handlers */

	private boolean cancelTouch(MotionEvent event) {
		finishTouch(event, true);
		return true;
	}

	/**
	 * Starts a drag at the touch point in image pixels. Crop mode picks an edge resize, a
	 * whole-rectangle move (by keeping FLAG_SECOND alone) or a pan. Shape mode asks the shape to
	 * take the touch. Brush modes start a stroke only when the handle hit test returns 1, and with
	 * a result of 0 they only show the magnifier.
	 */
	private boolean onTouchDown(MotionEvent event) {
		if (!isReady()) {
			return false;
		}

		float x = event.getX();
		float y = event.getY();
		float imageX = x / scale - viewRect.left;
		float imageY = y / scale - viewRect.top;

		beginTouch(imageX, imageY, x, y);

		if (mode == MODE_CROP) {
			updateHandleFlags(imageX, imageY);

			if (hasFlag(FLAG_LEFT) || hasFlag(FLAG_TOP) || hasFlag(FLAG_RIGHT) || hasFlag(FLAG_BOTTOM)) {
				updateMagnifier(imageX, imageY);
				scheduleRedraw();
				return true;
			}

			if (hasFlag(FLAG_SECOND)) {
				handleFlags = FLAG_SECOND;
				scheduleRedraw();
				return true;
			}

			handleFlags = 0;
			return true;
		}

		if (mode == MODE_SHAPE) {
			if (shapeObject != null && shapeObject.hitTest(scale, imageX, imageY, x, y)) {
				invalidate();
			}

			return true;
		}

		if (mode == MODE_BRUSH) {
			switch (brushMode) {
				case BRUSH_MODE_BRUSH:
					int hitBrush = brushTool.hitTestStart(imageX, imageY, scale);

					if (hitBrush == 1) {
						float pathX = brushTool.toImageX(imageX);
						float pathY = brushTool.toImageY(imageY);
						// The width is divided by scale, so the stroke keeps the same screen
						// thickness at every zoom.
						currentPathItem.startStroke(0, pathX, pathY,
								0xFFFFFFFF, brushSize / scale, brushHardness);
						updateMagnifier(pathX, pathY);
					} else if (hitBrush == 0) {
						updateMagnifier(brushTool.toImageX(imageX), brushTool.toImageY(imageY));
					}

					break;

				case BRUSH_MODE_ERASER:
					int hitEraser = brushTool.hitTestStart(imageX, imageY, scale);

					if (hitEraser == 1) {
						float pathX = brushTool.toImageX(imageX);
						float pathY = brushTool.toImageY(imageY);
						currentPathItem.startStroke(1, pathX, pathY,
								0xFFFFFFFF, eraserSize / scale, eraserHardness);
						updateMagnifier(pathX, pathY);
					} else if (hitEraser == 0) {
						updateMagnifier(brushTool.toImageX(imageX), brushTool.toImageY(imageY));
					}

					break;

				case BRUSH_MODE_LASSO:
					if (lassoTool.press(imageX, imageY, scale)) {
						updateMagnifier(imageX + lassoTool.getOffsetX(), imageY + lassoTool.getOffsetY());
					}

					break;

				default:
					break;
			}

			return true;
		}

		return false;
	}

	/**
	 * Moves are handled only in the dragging and pinching states. Crop mode tries an edge resize,
	 * then a whole-rectangle move, then a pan. Shape mode drags the shape or pans. Brush modes
	 * extend the stroke once the slop is passed. While pinching, zoom applies in crop, shape and
	 * touch modes only.
	 */
	private boolean onTouchMove(MotionEvent event) {
		if (!isReady()) {
			return false;
		}

		float x = event.getX();
		float y = event.getY();
		float imageX = x / scale - viewRect.left;
		float imageY = y / scale - viewRect.top;

		if (touchState == STATE_DRAGGING) {
			if (mode == MODE_CROP) {
				// resizeCropRect runs first on every move and copies cropRect into handleRect,
				// which the whole-rectangle move below reads.
				if (resizeCropRect(imageX, imageY)) {
					snapAndShowMagnifier(imageX, imageY);
					return true;
				}

				if (hasFlag(FLAG_SECOND)) {
					// The new top-left is the start corner plus the drag distance, clamped so the
					// rectangle stays inside clipBounds. For example, savedOffset.x 100 and a drag
					// from 500 to 530 give 130; if cropRect.left is already 120, the rectangle
					// moves by 10.
					float left = savedOffset.x + (imageX - touchDownPoint.x);
					float top = savedOffset.y + (imageY - touchDownPoint.y);
					left = Math.min(Math.max(left, clipBounds.left), clipBounds.right - handleRect.width());
					top = Math.min(Math.max(top, clipBounds.top), clipBounds.bottom - handleRect.height());
					int dx = (int) left - handleRect.left;
					int dy = (int) top - handleRect.top;

					if (dx != 0 || dy != 0) {
						cropRect.offset(dx, dy);
						scheduleRedraw();
					}
				} else {
					panView(imageX, imageY);
				}

				return true;
			}

			if (mode == MODE_SHAPE) {
				if (shapeObject != null && shapeObject.onDrag(scale, imageX, imageY)) {
					scheduleRedraw();
					return true;
				}

				panView(imageX, imageY);
				return true;
			}

			if (mode == MODE_BRUSH) {
				switch (brushMode) {
					case BRUSH_MODE_BRUSH:
					case BRUSH_MODE_LASSO:
					case BRUSH_MODE_ERASER:
						// Moves smaller than dragSlop screen pixels are ignored, and lastPoint is
						// not updated, so tiny jitters cannot add segments.
						if (Math.abs(imageX - lastPoint.x) < dragSlop / scale
								&& Math.abs(imageY - lastPoint.y) < dragSlop / scale) {
							return true;
						}

						if (brushMode == BRUSH_MODE_LASSO) {
							lassoTool.drag(imageX, imageY, scale);
							snapAndShowMagnifier(imageX + lassoTool.getOffsetX(), imageY + lassoTool.getOffsetY());
						} else {
							int hit = brushTool.hitTestDrag(imageX, imageY, scale);

							if (hit == 1) {
								float lastX = brushTool.toImageX(lastPoint.x);
								float lastY = brushTool.toImageY(lastPoint.y);
								float currentX = brushTool.toImageX(imageX);
								float currentY = brushTool.toImageY(imageY);

								// A quad whose control is the previous point and whose end is the
								// midpoint makes the stroke curve smoothly through the sampled
								// points.
								currentPathItem.quadTo(lastX, lastY,
										(lastX + currentX) / 2.0F, (lastY + currentY) / 2.0F);

								snapAndShowMagnifier(currentX, currentY);
							} else if (hit == 0) {
								snapAndShowMagnifier(brushTool.toImageX(imageX), brushTool.toImageY(imageY));
							}
						}

						lastPoint.set(imageX, imageY);
						scheduleRedraw();
						return true;

					case BRUSH_MODE_TOUCH:
						panView(imageX, imageY);
						return true;

					default:
						break;
				}
			}

			return true;
		} else if (touchState == STATE_PINCHING) {
			if (mode == MODE_CROP || mode == MODE_SHAPE) {
				onPinchScale(event);
				return true;
			}

			if (mode == MODE_BRUSH) {
				switch (brushMode) {
					case BRUSH_MODE_BRUSH:
					case BRUSH_MODE_LASSO:
					case BRUSH_MODE_ERASER:
						return true;

					case BRUSH_MODE_TOUCH:
						onPinchScale(event);
						return true;

					default:
						break;
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * A second finger starts a pinch only in crop, shape and touch modes, and only if the fingers
	 * are more than pinchSlop apart. Otherwise the gesture stays a drag. The pinch anchor and the
	 * saved centre and crop corner are captured here. In shape mode the shape is reset whenever a
	 * pointer goes down.
	 */
	private boolean onPointerDown(MotionEvent event) {
		if (!isReady()) {
			return false;
		}

		if (mode == MODE_SHAPE && shapeObject != null) {
			shapeObject.reset();
		}

		if (touchState == STATE_PINCHING) {
			return false;
		}

		if (mode == MODE_CROP || mode == MODE_SHAPE
				|| (mode == MODE_BRUSH && brushMode == BRUSH_MODE_TOUCH)) {
			pinchStartDist = pinchDistance(event);

			if (pinchStartDist > pinchSlop) {
				computePinchCenter(pinchCenter, event);
				savedClipCenter.set(clipCenter.x, clipCenter.y);
				savedOffset.set(cropRect.left, cropRect.top);
				touchState = STATE_PINCHING;
			}

			return true;
		}

		return false;
	}

	/**
	 * Restarts a drag at the remaining finger, which ends any pinch. handleFlags is cleared, so in
	 * crop mode that finger pans instead of resizing.
	 */
	private boolean onPointerUp(MotionEvent event) {
		// the pointer that stays down becomes the new drag origin
		int index = ((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT) == 0 ? 1 : 0;
		float x = event.getX(index);
		float y = event.getY(index);
		float imageX = x / scale - viewRect.left;
		float imageY = y / scale - viewRect.top;

		beginTouch(imageX, imageY, x, y);
		handleFlags = 0;
		invalidate();
		return true;
	}

	private boolean onTouchUp(MotionEvent event) {
		finishTouch(event, false);
		return true;
	}

	/**
	 * Moves only the grabbed edges. Each follows the finger plus its grab offset and is clamped
	 * between the opposite edge, at least 2 * marginPx screen pixels away, and clipBounds. For
	 * example, marginPx 24 at scale 0.5 keeps the crop at least 96 image pixels wide. Returns true
	 * whenever an edge flag is set, even if nothing moved.
	 */
	private boolean resizeCropRect(float x, float y) {
		float minSize = marginPx * 2.0F / scale;
		handleRect.set(cropRect);
		boolean moved = false;

		if (hasFlag(FLAG_LEFT)) {
			handleRect.left = (int) Math.max(Math.min(x + handleOffsets.left, handleRect.right - minSize), clipBounds.left);
			moved = true;
		} else if (hasFlag(FLAG_RIGHT)) {
			handleRect.right = (int) Math.min(Math.max(x + handleOffsets.right, handleRect.left + minSize), clipBounds.right);
			moved = true;
		}

		if (hasFlag(FLAG_TOP)) {
			handleRect.top = (int) Math.max(Math.min(y + handleOffsets.top, handleRect.bottom - minSize), clipBounds.top);
			moved = true;
		} else if (hasFlag(FLAG_BOTTOM)) {
			handleRect.bottom = (int) Math.min(Math.max(y + handleOffsets.bottom, handleRect.top + minSize), clipBounds.bottom);
			moved = true;
		}

		if (!handleRect.equals(cropRect)) {
			cropRect.set(handleRect);
			scheduleRedraw();
		}

		return moved;
	}

	/**
	 * Distance between the first two pointers in screen pixels. If the event has only one pointer,
	 * the exception is logged and 0 is returned, which no positive pinchSlop exceeds.
	 */
	private float pinchDistance(MotionEvent event) {
		try {
			float dx = event.getX(0) - event.getX(1);
			float dy = event.getY(0) - event.getY(1);
			return (float) Math.sqrt(dx * dx + dy * dy);
		} catch (IllegalArgumentException e) {
			Log2.logException(e);
			return 0.0F;
		}
	}

	/**
	 * Saves the starting point, scale, centre and crop corner that later moves, pinches and
	 * cancels measure from.
	 */
	private void beginTouch(float imageX, float imageY, float screenX, float screenY) {
		touchDownPoint.set(imageX, imageY);
		touchPoint.set(screenX, screenY);
		lastPoint.set(touchDownPoint);
		pinchStartScale = scale;
		savedClipCenter.set(clipCenter.x, clipCenter.y);
		savedOffset.set(cropRect.left, cropRect.top);
		touchState = STATE_DRAGGING;
	}

	private void refreshLayout() {
		int width = getWidth();
		int height = getHeight();

		if (width > 0 && height > 0) {
			updateViewRect(width, height);
		}
	}

	/* change view */

	private void updateViewRect(int width, int height) {
		visibleWidth = width / scale;
		visibleHeight = height / scale;

		imageRect.left = visibleWidth / 2.0F - clipCenter.x;
		imageRect.top = visibleHeight / 2.0F - clipCenter.y;
		imageRect.right = imageRect.left + imageBounds.width();
		imageRect.bottom = imageRect.top + imageBounds.height();

		if (imageRect.left != viewRect.left || imageRect.top != viewRect.top
				|| imageRect.right != viewRect.right || imageRect.bottom != viewRect.bottom) {
			viewRect.set(imageRect);
		}
	}

	/**
	 * The zoom follows the ratio of finger distances, measured from the scale at gesture start,
	 * and is clamped to minScale..ZOOM_MAX. For example, with the pinch anchor at image x 100, the
	 * saved centre at 200 and the fingers twice as far apart, the new centre is 100 - (100 - 200)
	 * / 2 = 150. Changes smaller than pinchSlop leave the view alone.
	 */
	private boolean onPinchScale(MotionEvent event) {
		float newDist = pinchDistance(event);

		if (newDist > pinchSlop) {
			float ratio = newDist / pinchStartDist;
			// keep the image point under the pinch center fixed while zooming
			float newCenterX = savedClipCenter.x - ((pinchCenter.x - savedClipCenter.x) / ratio + savedClipCenter.x - pinchCenter.x);
			float newCenterY = savedClipCenter.y - ((pinchCenter.y - savedClipCenter.y) / ratio + savedClipCenter.y - pinchCenter.y);
			float newScale = Math.min(Math.max(pinchStartScale * ratio, minScale), ZOOM_MAX);

			if (newScale != scale) {
				scale = newScale;
				clampClipCenter(newCenterX, newCenterY);
				scheduleRedraw();
			}
		}

		return true;
	}

	/**
	 * The image area visible inside the margins, cut to the image. When the two do not overlap, or
	 * the view has no size, a 1x1 rectangle at clipCenter is used.
	 */
	private void computeVisibleRect(Rect rect) {
		int width = getWidth() - marginPx * 2;
		int height = getHeight() - marginPx * 2;

		if (width > 0 && height > 0) {
			float visibleWidth = width / scale;
			float visibleHeight = height / scale;
			float left = clipCenter.x - visibleWidth / 2.0F;
			float top = clipCenter.y - visibleHeight / 2.0F;
			float right = left + visibleWidth;
			float bottom = top + visibleHeight;

			if (left < imageBounds.right && imageBounds.left < right
					&& top < imageBounds.bottom && imageBounds.top < bottom) {
				left = Math.max(left, imageBounds.left);
				top = Math.max(top, imageBounds.top);
				right = Math.min(right, imageBounds.right);
				bottom = Math.min(bottom, imageBounds.bottom);
			} else {
				left = clipCenter.x;
				top = clipCenter.y;
				right = left + 1.0F;
				bottom = top + 1.0F;
			}

			rect.set((int) left, (int) top, (int) right, (int) bottom);
		} else {
			float centerX = clipCenter.x;
			float centerY = clipCenter.y;
			rect.set((int) centerX, (int) centerY, (int) centerX + 1, (int) centerY + 1);
		}
	}

	/**
	 * Like fitToView for any rectangle, but always zooms in to fit. Sizes below 1 count as 1, so
	 * an empty rectangle does not divide by zero.
	 */
	private float fitScaleFor(Rect bounds) {
		int viewWidth = getWidth() - marginPx * 2;
		int viewHeight = getHeight() - marginPx * 2;

		if (viewWidth <= 0 || viewHeight <= 0) {
			return 1.0F;
		}

		float scale = Math.min(
				(float) viewWidth / Math.max(bounds.width(), 1),
				(float) viewHeight / Math.max(bounds.height(), 1));
		scale = Math.min(Math.max(scale, minScale), ZOOM_MAX);
		return scale;
	}

	/* loupe/magnifier */

	private void updateMagnifier(float x, float y) {
		magnifier.setVisible(null);

		if (mode == MODE_CROP) {
			magnifier.setPixelSource(maskCanvas, false);

			if (hasFlag(FLAG_LEFT)) {
				x = cropRect.left;
			} else if (hasFlag(FLAG_RIGHT)) {
				x = cropRect.right;
			}

			if (hasFlag(FLAG_TOP)) {
				y = cropRect.top;
			} else if (hasFlag(FLAG_BOTTOM)) {
				y = cropRect.bottom;
			}
		} else if (mode == MODE_BRUSH) {
			switch (brushMode) {
				case BRUSH_MODE_BRUSH:
					magnifier.setBitmapSource(maskCanvas, brushSize / scale);
					break;

				case BRUSH_MODE_LASSO:
					magnifier.setBitmapSource(maskCanvas, 0.0F);
					break;

				case BRUSH_MODE_ERASER:
					magnifier.setBitmapSource(maskCanvas, eraserSize / scale);
					break;

				default:
					break;
			}
		} else {
			magnifier.setPixelSource(maskCanvas, true);
		}

		magnifier.setFlip(flipX, flipY);
		magnifier.updateSample(x, y, scale, scale);
	}

	/* public API */

	public int redo() {
		if (redoPathItems.size() > 0) {
			pathItems.add(redoPathItems.remove(redoPathItems.size() - 1));
			postInvalidate();
			notifyHistoryChanged();
		}

		return pathItems.size();
	}

	/**
	 * Swaps the bitmap under drawingLock, so a draw never sees it half replaced. reset also clears
	 * strokes, shape, crop and zoom for the new size.
	 */
	public void setMaskBitmap(Bitmap bitmap, boolean reset) {
		synchronized (drawingLock) {
			maskCanvas.release();
			maskCanvas.setBitmap(bitmap);

			if (reset) {
				resetState();
			}
		}
	}

	/**
	 * Zooms so cropRect fills the view less its margins, and centres on it.
	 */
	public void resetZoomToCrop() {
		scale = fitScaleFor(cropRect);
		clampClipCenter(cropRect.centerX(), cropRect.centerY());
		scheduleRedraw();
	}

	/**
	 * Setting the same object only redraws. A different object clears the old one, is fitted to
	 * the image size and shares the align guide and handle spec. animate makes the next draw lay
	 * it out inside the visible area.
	 */
	public void setShapeObject(ShapeObject shapeObject, boolean animate) {
		if (this.shapeObject == shapeObject) {
			postInvalidate();
			return;
		}

		if (this.shapeObject != null) {
			this.shapeObject.clearProperties();
			this.shapeObject = null;
		}

		this.shapeObject = shapeObject;
		if (this.shapeObject != null) {
			this.shapeObject.setOrigin(imageBounds.width(), imageBounds.height());
			this.shapeObject.setController(shapeAlignGuide);
			this.shapeObject.setBoundsListener(null);
			this.shapeObject.parseHandles(shapeDisabledHandles);
			shapeNeedsRefresh = animate;
		}

		postInvalidate();
	}

	public void toggleInverted() {
		inverted = !inverted;
		postInvalidate();
	}

	/**
	 * Moves the newest stroke to the redo stack and returns the count left. With no strokes it
	 * only returns 0.
	 */
	public int undo() {
		if (pathItems.size() > 0) {
			redoPathItems.add(pathItems.remove(pathItems.size() - 1));
			postInvalidate();
			notifyHistoryChanged();
		}

		return pathItems.size();
	}

	/* MSG_REFRESH */

	@Override
	public void onMessage(WeakHandler handler, Message msg) {
		// Removing the other queued copies turns a burst of scheduleRedraw calls into one
		// invalidate.
		if (handler == refreshHandler && msg.what == MSG_REFRESH) {
			refreshHandler.removeMessages(msg.what);
			invalidate();
		}
	}

	/* getter */

	public int getBitmapAlpha() {
		return bitmapAlpha;
	}

	public BrushTool getBrushHandle() {
		return brushTool;
	}

	public int getBrushHardness() {
		return brushHardness;
	}

	public int getBrushMode() {
		return brushMode;
	}

	public int getBrushRedoCount() {
		return redoPathItems.size();
	}

	public int getBrushSize() {
		return brushSize;
	}

	public int getBrushUndoCount() {
		return pathItems.size();
	}

	public int getEraserHardness() {
		return eraserHardness;
	}

	public int getEraserSize() {
		return eraserSize;
	}

	public boolean getFlipX() {
		return flipX;
	}

	public boolean getFlipY() {
		return flipY;
	}

	public boolean getInverted() {
		return inverted;
	}

	public int getLassoHardness() {
		return lassoHardness;
	}

	public LoupeView getMagnifier() {
		return magnifier;
	}

	public int getMode() {
		return mode;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<BrushStroke> getPathItemList() {
		return pathItems;
	}

	/**
	 * Returns the live rectangle, so a caller's changes alter the crop.
	 */
	public Rect getRect() {
		return cropRect;
	}

	public float getScale() {
		return scale;
	}

	public String getShapeAlignGuide() {
		return shapeAlignGuide.toConfigString();
	}

	public String getShapeDisabledHandles() {
		return shapeDisabledHandles;
	}

	public int getShapeHardness() {
		return shapeHardness;
	}

	public ShapeObject getShapeObject() {
		return shapeObject;
	}

	/* View method */

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		ViewUtils.attachWindowListener(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The lock keeps the bitmap and drawEnabled steady for the whole frame.
		super.onDraw(canvas);

		synchronized (drawingLock) {
			drawContent(canvas);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// A size change alters minScale, so scale and the centre are clamped again to the new
		// limits.
		if (changed) {
			minScale = getMinimumValueOfScale();
			scale = Math.min(Math.max(scale, minScale), ZOOM_MAX);
			clampClipCenter(clipCenter.x, clipCenter.y);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The touching flag is set on the first down and cleared on up and cancel; drawContent
		// turns off bitmap filtering while it is set.
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				touching = true;
				if (onTouchDown(event)) {
					return true;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (onTouchMove(event)) {
					return true;
				}
				break;

			case MotionEvent.ACTION_POINTER_UP:
				if (onPointerUp(event)) {
					return true;
				}
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				if (onPointerDown(event)) {
					return true;
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				touching = false;
				if (cancelTouch(event)) {
					return true;
				}
				break;

			case MotionEvent.ACTION_UP:
				touching = false;
				if (onTouchUp(event)) {
					return true;
				}
				break;

			default:
				break;
		}

		return super.onTouchEvent(event);
	}

	/* setter */

	public void setBitmapAlpha(int alpha) {
		bitmapAlpha = alpha;
	}

	public void setBrushHardness(int hardness) {
		brushHardness = Math.min(Math.max(0, hardness), 100);
	}

	/**
	 * Choosing the current mode again resets the lasso or reapplies the brush or eraser size. The
	 * lasso is kept only when switching between lasso and touch, so the view can be panned in the
	 * middle of a lasso. Entering brush or eraser from another sub-mode moves the brush origin to
	 * the view centre.
	 */
	public void setBrushMode(int brushMode) {
		if (brushMode == this.brushMode) {
			if (this.brushMode == BRUSH_MODE_LASSO) {
				lassoTool.reset();
				postInvalidate();
			} else if (this.brushMode == BRUSH_MODE_BRUSH) {
				brushTool.setSize(brushSize);
				postInvalidate();
			} else if (this.brushMode == BRUSH_MODE_ERASER) {
				brushTool.setSize(eraserSize);
				postInvalidate();
			}

			return;
		}

		if ((this.brushMode == BRUSH_MODE_LASSO && brushMode != BRUSH_MODE_TOUCH)
				|| (this.brushMode == BRUSH_MODE_TOUCH && brushMode != BRUSH_MODE_LASSO)) {
			lassoTool.reset();
		}

		int previousMode = this.brushMode;
		this.brushMode = brushMode;

		if (brushMode == BRUSH_MODE_BRUSH || brushMode == BRUSH_MODE_ERASER) {
			if (previousMode != BRUSH_MODE_BRUSH && previousMode != BRUSH_MODE_ERASER) {
				brushTool.setOrigin(clipCenter.x, clipCenter.y);
			}

			if (this.brushMode == BRUSH_MODE_BRUSH) {
				brushTool.setSize(brushSize);
			} else if (this.brushMode == BRUSH_MODE_ERASER) {
				brushTool.setSize(eraserSize);
			}
		}

		postInvalidate();
	}

	/**
	 * The size is passed to brushTool only while the brush is active. Otherwise it is applied when
	 * the brush mode is chosen.
	 */
	public void setBrushSize(int size) {
		this.brushSize = size;

		if (brushMode == BRUSH_MODE_BRUSH) {
			brushTool.setSize(size);
		}
	}

	/**
	 * Replaces the lock that guards drawing and bitmap changes; a null lock is ignored.
	 */
	public void setDrawingLockObject(Object lock) {
		if (lock != null) {
			drawingLock = lock;
		}
	}

	public void setEraserHardness(int hardness) {
		eraserHardness = Math.min(Math.max(0, hardness), 100);
	}

	/**
	 * The size is passed to brushTool only while the eraser is active.
	 */
	public void setEraserSize(int size) {
		this.eraserSize = size;

		if (brushMode == BRUSH_MODE_ERASER) {
			brushTool.setSize(size);
		}
	}

	public void setEventListener(OnHistoryChangeListener listener) {
		this.listener = listener;
	}

	public void setFlipX(boolean flipX) {
		this.flipX = flipX;
	}

	public void setFlipY(boolean flipY) {
		this.flipY = flipY;
	}

	public void setInverted(boolean inverted) {
		if (this.inverted != inverted) {
			this.inverted = inverted;
			postInvalidate();
		}
	}

	public void setLassoHardness(int hardness) {
		lassoHardness = Math.min(Math.max(0, hardness), 100);
	}

	/**
	 * Entering brush mode places the brush origin at the view centre and loads the active tool's
	 * size. No redraw is posted.
	 */
	public void setMode(int mode) {
		int previousMode = this.mode;
		this.mode = mode;

		if (mode == MODE_BRUSH) {
			if (previousMode != MODE_BRUSH) {
				brushTool.setOrigin(clipCenter.x, clipCenter.y);
			}

			if (brushMode == BRUSH_MODE_BRUSH) {
				brushTool.setSize(brushSize);
			} else if (brushMode == BRUSH_MODE_ERASER) {
				brushTool.setSize(eraserSize);
			}
		}
	}

	public void setOnDrawEnabled(boolean enabled) {
		synchronized (drawingLock) {
			drawEnabled = enabled;
		}
	}

	/**
	 * Adds copies of the given strokes after any already present and empties the redo stack. The
	 * listener is not notified.
	 */
	public void setPathItemList(ArrayList<BrushStroke> items) {
		for (BrushStroke item : items) {
			pathItems.add(new BrushStroke(item));
		}

		redoPathItems.clear();
	}

	public void setRect(Rect rect) {
		cropRect.set(rect);
	}

	public void setShapeAlignGuide(String config) {
		shapeAlignGuide.parseConfig(config);
	}

	public void setShapeDisabledHandles(String handles) {
		this.shapeDisabledHandles = handles;
		if (this.shapeObject != null) {
			this.shapeObject.parseHandles(handles);
		}

		postInvalidate();
	}

	/**
	 * Clamps to 0..100 and rebuilds the blur used when filling shapes.
	 */
	public void setShapeHardness(int hardness) {
		shapeHardness = Math.min(Math.max(0, hardness), 100);
		maskFilter = BrushStroke.createBlurFilterForContext(getContext(), BrushStroke.computeBaseSize(getContext()), shapeHardness);
	}

	/**
	 * Drops the bitmap and resets all state under drawingLock, so a concurrent draw sees either
	 * the old state or the empty state.
	 */
	public void clear() {
		synchronized (drawingLock) {
			maskCanvas.release();
			maskFilter = null;
			resetState();
		}
	}

	/**
	 * Marks a touch from outside the view, which turns off bitmap filtering until endTouchHold.
	 */
	public void beginTouchHold() {
		if (touching == false) {
			touching = true;
			scheduleRedraw();
		}
	}

	/**
	 * Posts a redraw 16 ms later; onMessage merges repeated posts into one.
	 */
	public void scheduleRedraw() {
		refreshHandler.sendEmptyMessageDelayed(MSG_REFRESH, 16);
	}

	public void endTouchHold() {
		if (touching) {
			touching = false;
			scheduleRedraw();
		}
	}
}
