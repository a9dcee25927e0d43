package shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;

import app.storage.Formats;
import lib.widget.GestureExclusionHelper;
import log.Log2;
import res.ColorRes;
import res.DimenIds;
import util.ResourceUtils;

import java.util.HashMap;

/**
 * Subclasses supply `createCopy` and draw through `drawContent`. They can take over hit handling
 * via `resolveHandle` and `resolveDragHandle`, and react through `onDeselect`, `onInteractionEnd`
 * and the other empty hooks below.
 */
public abstract class SelectableItem {
	/**
	 * Mode bit for `beginTransform`: when set, a hit on an enabled handle claims the gesture
	 * before the body is considered.
	 */
	private static final int COMPLEX = 0x0001;
	/**
	 * Mode bit for `beginTransform`: when set, the base `resolveHandle` returns 0, so a press
	 * inside the body becomes a move; without it the press is rejected.
	 */
	private static final int DODRAG = 0x0002;

	/**
	 * Handle bits from here down are ORed into `activeHandle`, `handlesMask`, `snapHandles` and
	 * `snapHandlesMask`. `computeHandle` sets this one when the pointer is on the top-left corner.
	 */
	private static final int H_TLRR = 0x0001;

	/**
	 * Set by `computeHandle` for the top-right corner.
	 */
	private static final int H_TRRY = 0x0002;

	/**
	 * Set by `computeHandle` for the bottom-right corner.
	 */
	private static final int H_BRRW = 0x0004;

	/**
	 * Set by `computeHandle` for the bottom-left corner.
	 */
	private static final int H_BLRR = 0x0008;

	/**
	 * Set by `computeHandle` for the middle of the left side.
	 */
	private static final int H_LRR = 0x0010;

	/**
	 * Set by `computeHandle` for the middle of the top side.
	 */
	private static final int H_TRRR = 0x0020;

	/**
	 * Set by `computeHandle` for the middle of the right side.
	 */
	private static final int H_RRR = 0x0040;

	/**
	 * Set by `computeHandle` for the middle of the bottom side.
	 */
	private static final int H_BRRR = 0x0080;

	/**
	 * Free-rotation handle: while it is active, `onDrag` turns the pointer position into an angle.
	 */
	private static final int H_RRA = 0x0100;

	/**
	 * Rotate-90 handle: a tap on it (no real drag) turns the item to the next multiple of 90
	 * degrees in `onTouchUp`.
	 */
	private static final int H_RRS = 0x0200;

	/**
	 * Set when the pointer lies inside the item's unrotated box, i.e. the body was hit rather than
	 * a handle.
	 */
	private static final int SHAPE_COMPLETE = 0x0400;

	/**
	 * Added by the `resize` token in `parseHandles`; `sizeChangeAllowed` reports false while it is
	 * in `snapHandlesMask`.
	 */
	private static final int H_RRD = 0x800;

	/**
	 * Covers exactly the eight resize-handle bits, from 0x01 to 0x80. A nonzero AND with it means
	 * a resize is in progress.
	 */
	private static final int H_LSB = 0xFF;

	/**
	 * Priority order in which `computeHandle` picks a single handle when the pointer is near
	 * several (a tiny box puts all handles within reach). Corners win over sides, bottom-right
	 * first. For example, a hit matching both top-left (1) and left side (16) yields 1.
	 */
	private static final int[] handleMasks = new int[] {
			4/* Right/bottom */, 2/* Right/top */, 8/* Left/bottom */,
			1/* Left/Top */, 64/* Right */, 128/* bottom */, 32 /* Top */,
			16/* Left */, };

	/**
	 * Snapping helper used while moving or resizing; it may be null, and it is also checked with
	 * `isEnabled` before each use.
	 */
	private EdgeSnapper controller;

	/**
	 * Receives squares around handle positions via `notifyBoundsChanged` and the canvas offset
	 * from `drawItem`.
	 */
	private GestureExclusionHelper boundsListener;

	private ImageFilter styleSpec;

	/**
	 * Set by `setOrigin` and copied by `copyFrom`; `getCanvasWidth` and `getCanvasHeight` return
	 * it.
	 */
	private int originX = 0;

	private int originY = 0;

	private String itemName = "";

	/**
	 * Item box in document units. `left > right` or `top > bottom` marks a mirrored axis, which
	 * `drawWithTransform` turns into a negative scale, so most readers use `getSortedBounds` or
	 * `getAbsWidth`.
	 */
	private final RectF bounds = new RectF();

	/**
	 * Rotation in degrees about the box center; `onDrag` keeps it in [0, 360) through
	 * `correctAngle`.
	 */
	private float angle = 0.0F;

	/**
	 * Locked aspect ratio as a width/height pair. The ratio counts as locked only when both are
	 * positive; 0 means unlocked.
	 */
	private float lockAspectW = 0.0F;

	private float lockAspectH = 0.0F;

	private boolean flipContentX = false;

	private boolean flipContentY = false;

	/**
	 * Handle bits of the gesture in progress: 0 when idle, `SHAPE_COMPLETE` alone for a body move,
	 * or one resize bit and/or a rotate bit.
	 */
	private int activeHandle = 0;

	/**
	 * Distances from the pressed point to each edge of the centered start box, so that a resize
	 * keeps the grab offset instead of jumping the edge under the finger.
	 */
	private final RectF handleOffs = new RectF();

	/**
	 * Offset from the pointer to the rotate handle's center, recorded at press time and added to
	 * every rotation drag position.
	 */
	private final PointF drawOffs = new PointF();

	/**
	 * Box center at the start of the gesture; every rotation into and out of the item's frame
	 * during the gesture pivots on it.
	 */
	private final PointF resizeCenter = new PointF();

	private final PointF startDragPt = new PointF();

	private final PointF curDragPt = new PointF();

	/**
	 * Copy of `bounds` taken at the start of the gesture. Moves and resizes are always computed
	 * from it, not incrementally, so rounding does not accumulate.
	 */
	private final RectF startBounds = new RectF();

	private boolean hasDragged = false;

	/**
	 * Set by `drawLabel`. While it is true, `onDrag` returns true without changing anything;
	 * `beginTransform`, `onTouchUp` and `reset` clear it.
	 */
	private boolean busy = false;

	/**
	 * True once a press on the rotate-90 handle has moved at least a handle radius, which turns
	 * the tap into a drag that does not rotate.
	 */
	private boolean dragStarted = false;

	/**
	 * Set by the first resize step of a gesture and passed to `onInteractionEnd`.
	 */
	private boolean hasResized = false;

	/**
	 * Scratch rectangle shared by the hit, resize, containment and label code. It holds nothing
	 * between calls, so none of them may rely on it after calling another.
	 */
	private final RectF insVarsRect = new RectF();

	/**
	 * Scratch output point for `rotatePoint`. Callers copy `x` and `y` out before the next
	 * rotation overwrites it.
	 */
	private final PointF dragTempPt = new PointF();

	private boolean outlineVisible = true;

	/**
	 * Handles shown and hit-tested: `handlesMask` minus `snapHandlesMask`, recomputed by
	 * `setHandleMask` and `parseHandles`.
	 */
	private int snapHandles = 0;

	/**
	 * Handles the item offers, before the hidden ones are removed.
	 */
	private int handlesMask = 0;

	/**
	 * Handles hidden by `parseHandles`; they are also stripped from every result of
	 * `computeHandle` and `updateDragHandle`.
	 */
	private int snapHandlesMask = 0;

	/**
	 * When true, rotation drags snap to the axes through the center; the `snapAngle` token in
	 * `parseHandles` turns it off.
	 */
	private boolean angleSnap = true;

	/**
	 * Controls whether the rotate handles are drawn and hit-tested; set through `setCacheEffect`
	 * or `setSnapping`.
	 */
	private boolean snapping = true;

	private String tag = null;

	private LabelListener overlyListener = null;

	private ShapeSettings mainAnim = null;

	private boolean selected = false;

	private boolean visible = true;

	private boolean locked = false;

	private int alpha = 255;

	private int shadowDistance = 0;

	private int shadowAngle = 45;

	private int shadowBlur = 0;

	private int shadowColor = -16777216;

	private int innerShadowDistance = 0;

	private int innerShadowAngle = 45;

	private int innerShadowBlur = 0;

	private int innerShadowColor = Integer.MIN_VALUE;

	private final BlendModes blendMode = new BlendModes();

	private final PerspectiveSpec perspective = new PerspectiveSpec();

	private boolean pinned = false;

	private boolean movable = true;

	private final HashMap<String, Object> properties = new HashMap<>();

	/**
	 * Saved states keyed by caller-chosen index; see `saveSnapshot`, `restoreSnapshot` and
	 * `differsFromStateAt`.
	 */
	private final SparseArray<SettingsStore> snapshots = new SparseArray<>();

	private final Path rotDrawable = new Path();

	private final Path flipDrawable = new Path();

	private final Path bubbleDrawable = new Path();

	private final Context context;

	/**
	 * Handle radius in screen pixels. It is divided by the zoom wherever it is compared with
	 * document coordinates.
	 */
	private final float handleRadius;

	private final int handleStrokeWidth;

	/**
	 * Screen-pixel distance within which rotation snaps to an axis; divided by zoom in
	 * `getHTolerance`.
	 */
	private final float handleTolerance;

	private final int rotateHandleFill;

	private final int rotateHandleStroke;

	private final int rotateArrowStroke;

	private final int flipHandleFill;

	private final int flipHandleStroke;

	private final int innerOutLC;

	private final int outerOutLC;

	private final int bubbleBkg;

	private final int bubbleText;

	private final int innerOutLW;

	private final int outerOutLW;

	private final Paint handlePaint;

	private final Paint hp;

	private final Paint trp;

	/**
	 * Screen-pixel gap between the box's right edge and the rotate handle.
	 */
	private final int selRotHandleGap;

	public SelectableItem(Context ctx) {
		context = ctx;
		// The handle size resource is also the icon size: `ro` and `innR` below derive from it.
		float unit = ResourceUtils.getDimension(ctx, DimenIds.selHandleSize);
		handleRadius = unit;
		int px = ResourceUtils.dpToPx(ctx, 2);
		handleStrokeWidth = px;
		handleTolerance = ResourceUtils.dpToPx(ctx, 8);
		rotateHandleFill = ResourceUtils.getColor(ctx, ColorRes.rotateHandleFill);
		rotateHandleStroke = ResourceUtils.getColor(ctx, ColorRes.rotateHandleStroke);
		rotateArrowStroke = ResourceUtils.getColor(ctx, ColorRes.rotateArrowStroke);
		flipHandleFill = ResourceUtils.getColor(ctx, ColorRes.flipHandleFill);
		flipHandleStroke = ResourceUtils.getColor(ctx, ColorRes.flipHandleStroke);
		innerOutLC = ResourceUtils.getColor(ctx, ColorRes.innerOutlineColor);
		outerOutLC = ResourceUtils.getColor(ctx, ColorRes.outerOutlineColor);
		bubbleBkg = ResourceUtils.getColor(ctx, ColorRes.bubbleBkg);
		bubbleText = ResourceUtils.getColor(ctx, ColorRes.bubbleText);
		innerOutLW = ResourceUtils.getInnerOutlineWidth(ctx);
		outerOutLW = ResourceUtils.getOuterOutlineWidth(ctx);
		handlePaint = new Paint();
		handlePaint.setAntiAlias(true);
		handlePaint.setDither(false);
		handlePaint.setFilterBitmap(true);
		handlePaint.setStyle(Paint.Style.FILL);
		hp = new Paint();
		hp.setAntiAlias(true);
		hp.setDither(false);
		hp.setFilterBitmap(true);
		hp.setStyle(Paint.Style.STROKE);
		hp.setStrokeJoin(Paint.Join.ROUND);
		hp.setStrokeCap(Paint.Cap.ROUND);
		// Width 0 is a hairline; `drawBounds` and `drawItem` set the real outline widths before
		// each stroke.
		hp.setStrokeWidth(0);
		int tpx = ResourceUtils.dpToPx(ctx, 6);
		// Dash and gap both 6 dp, so the outline is drawn dashed.
		DashPathEffect dashPathEffect = new DashPathEffect(new float[] {
			tpx, tpx }, 0);
		hp.setPathEffect(dashPathEffect);
		trp = new Paint();
		trp.setAntiAlias(true);
		trp.setDither(false);
		trp.setFilterBitmap(true);
		trp.setStyle(Paint.Style.FILL);
		trp.setTextSize(ResourceUtils.dpToPx(ctx, 14));
		selRotHandleGap = ResourceUtils.dpToPx(ctx, 4);
		// Icons are built around the origin and later translated to each handle's center by
		// `drawRotHandle` and `drawFlipYHandle`.
		float ro = unit / 2.0F;
		float innR = unit / 3.0F;
		rotDrawable.reset();
		RectF ovRect = new RectF();
		ovRect.set(-ro, -ro, ro, ro);
		// A 270-degree arc from the left going clockwise, ending at the bottom of the circle,
		// where the arrowhead lines below attach.
		rotDrawable.addArc(ovRect, -180, 270);
		float ahw = ro / 2.0F;
		float fZ = 0.59F;
		rotDrawable.moveTo(fZ * ahw, ro - 1.28F * ahw);
		rotDrawable.lineTo(0, ro);
		rotDrawable.lineTo(1.28F * ahw, ro + fZ * ahw);
		// An L-shaped line from the left across and down, with an arrowhead at its lower end;
		// `drawFlipYHandle` draws it on the rotate-90 handle.
		flipDrawable.reset();
		flipDrawable.moveTo(-ro, -innR);
		flipDrawable.lineTo(innR, -innR);
		flipDrawable.lineTo(innR, ro);
		float ahh = ro - ahw;
		flipDrawable.moveTo(innR - ahw, ahh);
		flipDrawable.lineTo(innR, ro);
		flipDrawable.lineTo(innR + ahw, ahh);
		// Padlock icon on a 24x24 grid: shackle, body and keyhole
		bubbleDrawable.reset();
		// Coordinates here use the 24-unit grid that `drawBubble` scales by `iconSize / 24`.
		bubbleDrawable.moveTo(6.0F, 9.0F);
		bubbleDrawable.arcTo(6.0F, 0.0F, 18.0F, 12.0F, 180.0F, 180.0F, false);
		bubbleDrawable.lineTo(18.0F, 9.0F);
		bubbleDrawable.close();
		bubbleDrawable.moveTo(15.0F, 9.0F);
		bubbleDrawable.arcTo(9.0F, 3.0F, 15.0F, 9.0F, 0.0F, -180.0F, false);
		bubbleDrawable.lineTo(9.0F, 9.0F);
		bubbleDrawable.close();
		bubbleDrawable.addRoundRect(2, 10, 22, 24, 2, 2, Path.Direction.CW);
		bubbleDrawable.addCircle(12, 17, 2, Path.Direction.CCW);
		// All resize, rotate and rotate-90 handles
		setHandleMask(0x3ff);
	}

	/**
	 * Snaps the dragged corner or side of `insVarsRect` (unrotated frame, pivot `resizeCenter`)
	 * through the controller. It rotates the point into screen orientation, lets the controller
	 * move it, rotates it back, writes it to the edges and refits. When the controller reports no
	 * snap, `insVarsRect` is left as it was.
	 */
	private void ajustToEdges(float scale) {
		float x;
		float y;
		boolean alignX;
		boolean alignY;
		// x is the dragged vertical edge, or the box's center when no left or right bit is set
		// (top or bottom side handle), in which case x is not aligned.
		if ((activeHandle & (H_TLRR | H_BLRR | H_LRR)) != 0) {
			x = insVarsRect.left;
			alignX = true;
		} else {
			if ((activeHandle & (H_TRRY | H_BRRW | H_RRR)) == 0) {
				x = (insVarsRect.left + insVarsRect.right) / 2.0F;
				alignX = false;
			} else {
				x = insVarsRect.right;
				alignX = true;
			}
		}
		if ((activeHandle & (H_TLRR | H_TRRY | H_TRRR)) != 0) {
			y = insVarsRect.top;
			alignY = true;
		} else {
			if ((activeHandle & (H_BRRW | H_BLRR | H_BRRR)) == 0) {
				y = (insVarsRect.top + insVarsRect.bottom) / 2.0F;
				alignY = false;
			} else {
				y = insVarsRect.bottom;
				alignY = true;
			}
		}
		// Unreachable with a resize bit set, but with no aligned axis there is nothing to snap.
		if (!alignX && !alignY) {
			return;
		}
		boolean snapSide = false;
		int deltaSide = 0;
		if (alignX && alignY) {
			// Aspect-locked or rotatable items let the controller move the corner along the line
			// from the box center, which it gets as the old point. Otherwise both axes snap
			// freely.
			if (this.isComplexHandle()) {
				float oldX = insVarsRect.centerX();
				float oldY = insVarsRect.centerY();
				rotatePoint(oldX, oldY, resizeCenter.x, resizeCenter.y, angle, dragTempPt);
				oldX = dragTempPt.x;
				oldY = dragTempPt.y;
				rotatePoint(x, y, resizeCenter.x, resizeCenter.y, angle, dragTempPt);
				if (!controller.snapDraggedPoint(this, scale, dragTempPt, oldX, oldY)) {
					return;
				}
			} else {
				rotatePoint(x, y, resizeCenter.x, resizeCenter.y, angle, dragTempPt);
				if (!controller.snapResizedPoint(this, scale, dragTempPt, true, true)) {
					return;
				}
			}
		} else {
			// Aligning a side
			if (angle % 90.0F == 0.0F) {
				snapSide = angle % 180.0F != 0.0F ? !alignX : alignX;
				rotatePoint(x, y, resizeCenter.x, resizeCenter.y, angle, dragTempPt);
				if (!controller.snapResizedPoint(this, scale, dragTempPt, snapSide, !snapSide)) {
					return;
				}
				// A left or right side fits height to width (-1); a top or bottom side fits width
				// to height (1), as in `dragResizeHandle`.
				deltaSide = alignX ? -1 : 1;
			} else {
				return;
			}
		}
		x = dragTempPt.x;
		y = dragTempPt.y;
		// Rotate the snapped point back by `-angle` into the unrotated frame before writing it
		// into the edges.
		rotatePoint(x, y, resizeCenter.x, resizeCenter.y, -angle, dragTempPt);

		if ((activeHandle & (H_TLRR | H_BLRR | H_LRR)) != 0) {
			insVarsRect.left = dragTempPt.x;
		} else if ((activeHandle & (H_TRRY | H_BRRW | H_RRR)) != 0) {
			insVarsRect.right = dragTempPt.x;
		}
		if ((activeHandle & (H_TLRR | H_TRRY | H_TRRR)) != 0) {
			insVarsRect.top = dragTempPt.y;
		} else if ((activeHandle & (H_BRRW | H_BLRR | H_BRRR)) != 0) {
			insVarsRect.bottom = dragTempPt.y;
		}
		adjustFromActiveHandle(deltaSide);
		// Snap guide lines are rebuilt only after a successful snap.
		controller.rebuildLines();
	}

	/**
	 * Applies any locked ratio to `insVarsRect` relative to `startBounds`, then shifts it so the
	 * edge opposite the dragged one returns to its start position, because `fitAspect` resizes
	 * about the center. For example, a left-handle drag keeps `right` equal to
	 * `startBounds.right`. Middle handles on the other axis leave that axis centered.
	 */
	private void adjustFromActiveHandle(int direction) {
		fitAspectIfLocked(startBounds, insVarsRect, direction);
		if ((activeHandle & (H_TLRR | H_BLRR | H_LRR)) != 0) {
			insVarsRect.offset(startBounds.right - insVarsRect.right, 0);
		} else if ((activeHandle & (H_TRRY | H_BRRW | H_RRR)) != 0) {
			insVarsRect.offset(startBounds.left - insVarsRect.left, 0);
		}
		if ((activeHandle & (H_TLRR | H_TRRY | H_TRRR)) != 0) {
			insVarsRect.offset(0, startBounds.bottom - insVarsRect.bottom);
		} else if ((activeHandle & (H_BRRW | H_BLRR | H_BRRR)) != 0) {
			insVarsRect.offset(0, startBounds.top - insVarsRect.top);
		}
	}

	/**
	 * Hit test at press time. It converts the pointer into the unrotated frame relative to
	 * `resizeCenter`, centers the box on the origin, and records the edge offsets in `handleOffs`
	 * for the coming resize. It then adds rotate-handle and body bits and removes hidden handles.
	 */
	private void updateDragHandle(float scale, float x, float y) {
		rotatePoint(x, y, resizeCenter.x, resizeCenter.y, -angle, dragTempPt);
		float dx = dragTempPt.x - resizeCenter.x;
		float dy = dragTempPt.y - resizeCenter.y;
		// Handle sizes and gaps are screen pixels, so they are divided by the zoom to compare with
		// document-unit offsets.
		float hr = handleRadius / scale;
		float gap = selRotHandleGap / scale;
		// Not sorted yet, so an inverted box keeps its signs in `handleOffs` and the resize moves
		// the same edge the user sees.
		insVarsRect.set(-bounds.width() / 2.0F, -bounds.height() / 2.0F, bounds.width() / 2.0F,
				bounds.height() / 2.0F);
		handleOffs.set(insVarsRect.left - dx, insVarsRect.top - dy, insVarsRect.right - dx,
				insVarsRect.bottom - dy);
		activeHandle = computeHandle(handleOffs, dx, dy, hr);
		if (snapping) {
			// Rotate handle sits to the right of the box, the rotate-90 handle above it
			float rx = Math.max(insVarsRect.left, insVarsRect.right) + 2.0F * hr + gap - dx;
			float ry = 0.0F - dy;
			// When only rotate-90 is enabled it takes the rotate handle's place beside the box,
			// matching `drawItem`. Otherwise it sits `3 * hr` above that spot.
			if (Math.abs(rx) < hr && Math.abs(ry) < hr) {
				if ((snapHandles & H_RRA) != 0) {
					activeHandle |= H_RRA;
				} else if ((snapHandles & H_RRS) != 0) {
					activeHandle |= H_RRS;
				}
				drawOffs.set(rx, ry);
			} else if (Math.abs(rx) < hr && Math.abs(0.0F - 3.0F * hr - dy) < hr && (snapHandles & H_RRA) != 0) {
				activeHandle |= H_RRS;
			}
		}
		insVarsRect.sort();
		// Casting to int truncates toward zero before the containment test, so the hit area can
		// differ by up to one unit from the exact box.
		if (insVarsRect.contains((int) dx, (int) dy)) {
			activeHandle |= SHAPE_COMPLETE;
		}
		activeHandle &= ~snapHandlesMask;
	}

	/**
	 * Replaces the color's alpha with it scaled by `a`/256, keeping RGB. For example, 0xFF alpha
	 * with `a` = 128 gives 255*128>>8 = 127. With `a` of 255 or more the color's own alpha is
	 * kept, capped at 254.
	 */
	private int applyAlpha(int color, int a) {
		return color & 0xffffff | (a >= 255 ? Math.min(color >> 24 & 0xff, 254) : (0xff & color >> 24) * a >> 8) << 24;
	}

	/**
	 * Returns false unless a resize handle is active. Otherwise it rebuilds the box from
	 * `startBounds` and the pointer, fits the ratio, snaps, and places the result so the fixed
	 * edge stays put on screen despite the rotation.
	 */
	private boolean dragResizeHandle(float scale, float x, float y) {
		if ((activeHandle & H_LSB) == 0) {
			return false;
		}

		rotatePoint(x, y, resizeCenter.x, resizeCenter.y, -angle, dragTempPt);
		x = dragTempPt.x - resizeCenter.x;
		y = dragTempPt.y - resizeCenter.y;

		insVarsRect.set(startBounds);
		if ((activeHandle & (H_TLRR | H_BLRR | H_LRR)) != 0) {
			// The edge lands at the pointer plus the grab offset, rounded to a whole unit. For
			// example, start center 100, pointer 30 left of center, `handleOffs.left` -20 gives
			// left = 100 - 30 - 20 = 50.
			insVarsRect.left = Math.round(startBounds.centerX() + x + handleOffs.left);
		} else if ((activeHandle & (H_TRRY | H_BRRW | H_RRR)) != 0) {
			insVarsRect.right = Math.round(startBounds.centerX() + x + handleOffs.right);
		}
		if ((activeHandle & (H_TLRR | H_TRRY | H_TRRR)) != 0) {
			insVarsRect.top = Math.round(startBounds.centerY() + y + handleOffs.top);
		} else if ((activeHandle & (H_BRRW | H_BLRR | H_BRRR)) != 0) {
			insVarsRect.bottom = Math.round(startBounds.centerY() + y + handleOffs.bottom);
		}

		// Corner handles stay 0, so `fitAspect` follows whichever side changed more.
		int deltaSide = 0;
		if ((activeHandle & (H_LRR | H_RRR)) != 0) {
			// Left or right side: fit height to width
			deltaSide = -1;
		} else if ((activeHandle & (H_TRRR | H_BRRR)) != 0) {
			// Top or bottom side: fit width to height
			deltaSide = 1;
		}
		adjustFromActiveHandle(deltaSide);
		if (controller != null && controller.isEnabled()) {
			ajustToEdges(scale);
		}
		// The new box was built unrotated around the old center. Rotating its center about the old
		// center by `angle` puts it where the fixed edge stays in place on screen.
		rotatePoint(insVarsRect.centerX(), insVarsRect.centerY(),
				startBounds.centerX(), startBounds.centerY(), angle, dragTempPt);
		insVarsRect.offset(dragTempPt.x - insVarsRect.centerX(), dragTempPt.y - insVarsRect.centerY());

		if (insVarsRect.left != bounds.left || insVarsRect.top != bounds.top
				|| insVarsRect.right != bounds.right || insVarsRect.bottom != bounds.bottom) {
			bounds.set(insVarsRect);
		}
		return true;
	}

	/**
	 * Width and height are rounded to one decimal before formatting, e.g. 12.345 becomes 12.3.
	 */
	protected void drawMeter(Canvas cv, float vW, float vH, boolean showLockIcon) {
		drawBubble(cv, Formats.formatFloatDimensions(Math.round(vW * 10.0F) / 10.0F, Math.round(vH * 10.0F) / 10.0F),
				showLockIcon ? bubbleDrawable : null);
	}

	public int getShadowColorWithAlpha(int a) {
		return applyAlpha(shadowColor, a);
	}

	protected void rotateRect(RectF r, float angle) {
		// Replaces `r` with the axis-aligned box around its four corners rotated by `angle`
		// degrees about its center. For example, 100x50 at 90 degrees becomes 50x100 with the same
		// center.
		float cx = r.centerX();
		float cy = r.centerY();
		double rad = angle * Math.PI / 180.0;
		float cos = (float) Math.cos(rad);
		float sin = (float) Math.sin(rad);
		float x1 = r.left - cx;
		float y1 = r.top - cy;
		float ax = x1 * cos - y1 * sin + cx;
		float ay = x1 * sin + y1 * cos + cy;
		x1 = r.right - cx;
		y1 = r.top - cy;
		float bx = x1 * cos - y1 * sin + cx;
		float by = x1 * sin + y1 * cos + cy;
		float left = Math.min(ax, bx);
		float top = Math.min(ay, by);
		float right = Math.max(ax, bx);
		float bottom = Math.max(ay, by);
		x1 = r.right - cx;
		y1 = r.bottom - cy;
		float px = x1 * cos - y1 * sin + cx;
		float py = x1 * sin + y1 * cos + cy;
		left = Math.min(left, px);
		top = Math.min(top, py);
		right = Math.max(right, px);
		bottom = Math.max(bottom, py);
		x1 = r.left - cx;
		y1 = r.bottom - cy;
		px = x1 * cos - y1 * sin + cx;
		py = x1 * sin + y1 * cos + cy;
		left = Math.min(left, px);
		top = Math.min(top, py);
		right = Math.max(right, px);
		bottom = Math.max(bottom, py);
		r.left = left;
		r.top = top;
		r.right = right;
		r.bottom = bottom;
	}

	/**
	 * Maps any angle into [0, 360). A negative input first has enough whole turns added to become
	 * non-negative: -30 + 360 = 330. For -360, `(int)(-1)` gives 1 + 1 = 2 turns, 720 - 360 = 360,
	 * then `% 360` gives 0. 370 gives 10.
	 */
	protected float correctAngle(float angle) {
		if (angle < 0) {
			angle += (Math.abs((int) (angle / 360)) + 1) * 360;
		}
		angle = angle % 360;
		return angle;
	}

	public final float getHTolerance(float scale) {
		return handleTolerance / scale;
	}

	public void onAddToPanel() {
	}

	public boolean canResizeOut() {
		return false;
	}

	public final float getAbsWidth() {
		return Math.abs(bounds.width());
	}

	/**
	 * Reuses and clears an existing store at that index rather than allocating, then stores the
	 * item's current state there.
	 */
	public void saveSnapshot(int index) {
		SettingsStore store = snapshots.get(index);
		if (store == null) {
			store = new SettingsStore();
		} else {
			store.clear();
		}
		saveState(store);
		snapshots.put(index, store);
	}

	public EdgeSnapper getController() {
		return controller;
	}

	public boolean hasInnerShadow() {
		// Counts as present when either distance or blur is nonzero, whatever the color.
		return innerShadowDistance != 0 || innerShadowBlur != 0;
	}

	public final SettingsStore createSnapshot() {
		SettingsStore cs = new SettingsStore();
		saveStateInto(cs);
		return cs;
	}

	public int getAlpha() {
		return alpha;
	}

	public boolean hasOuterShadow() {
		return shadowDistance != 0 || shadowBlur != 0;
	}

	/**
	 * Scales about the document origin (0,0), not the box center, so the box moves as well:
	 * (10,10,20,20) at 2 becomes (20,20,40,40).
	 */
	public void scaleBounds(float ratio) {
		bounds.set(bounds.left * ratio, bounds.top * ratio, bounds.right * ratio,
				bounds.bottom * ratio);
	}

	/**
	 * Flag bit 1 raises alpha to at least 64 (e.g. to keep faint items visible). The scale then
	 * multiplies and truncates: 200 * 0.5 = 100, 64 * 0.3 = 19.
	 */
	protected int getEffectiveAlpha(int flags, float scale) {
		int alpha = this.alpha;
		if ((flags & 1) != 0) {
			if (alpha < 64) {
				alpha = 64;
			}
		}
		if (scale != 1.0F) {
			return (int) (alpha * scale);
		}
		return alpha;
	}

	public boolean canRotate() {
		return false;
	}

	public void setLabelListener(LabelListener listener) {
		this.overlyListener = listener;
	}

	public final float getAngle() {
		return angle;
	}

	public boolean isRotateEnabled() {
		return true;
	}

	public void setController(EdgeSnapper controller) {
		this.controller = controller;
	}

	public float getRotation() {
		return angle;
	}

	public boolean isGroupItem() {
		return false;
	}

	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	public boolean isRotated() {
		// True for any angle that is not a multiple of 90, including negative values such as -45.
		return angle % 90.0F != 0.0F;
	}

	protected boolean sizeChangeAllowed() {
		return (snapHandlesMask & H_RRD) == 0;
	}

	public final void setAngle(float angle) {
		this.angle = angle;
	}

	public ImageFilter getStyleSpec() {
		return styleSpec;
	}

	public boolean isResizable() {
		return true;
	}

	public void setRotation(float t) {
		angle = t;
	}

	public BlendModes getBlendMode() {
		return blendMode;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setStyleSpec(ImageFilter styleSpec) {
		this.styleSpec = styleSpec;
	}

	protected BlendModes getBlendModeFor(int flags) {
		// Flag bit 2 suppresses the blend mode and returns null instead.
		if ((flags & 2) == 0) {
			return blendMode;
		}

		return null;
	}

	public boolean isSelectable() {
		return true;
	}

	public void setAnimationSettings(ShapeSettings is) {
		mainAnim = is;
	}

	public final RectF getSortedBounds(RectF rect) {
		rect.set(bounds);
		rect.sort();
		return rect;
	}

	public boolean isMovable() {
		return movable;
	}

	public void setMovable(boolean movable) {
		this.movable = movable;
	}

	/**
	 * Reads a comma-separated list of handles to hide. Tokens are compared exactly, with no
	 * trimming. A null value hides nothing. Each call starts from an empty mask and re-enables
	 * angle snapping before applying the tokens.
	 */
	public void parseHandles(String v) {
		snapHandlesMask = 0;
		angleSnap = true;
		if (v != null) {
			String[] items = v.split(",");
			for (int i = 0; i < items.length; i++) {
				String classId = items[i];
				if (classId.equals("rotate")) {
					snapHandlesMask |= H_RRA;
				} else if (classId.equals("rotate90")) {
					snapHandlesMask |= H_RRS;
				} else if (classId.equals("resize")) {
					// `resize` hides all eight resize handles and sets the bit checked by
					// `sizeChangeAllowed`.
					snapHandlesMask |= H_RRD | H_LSB;
				} else if (classId.equals("resize-tl")) {
					snapHandlesMask |= H_TLRR;
				} else if (classId.equals("resize-tr")) {
					snapHandlesMask |= H_TRRY;
				} else if (classId.equals("resize-br")) {
					snapHandlesMask |= H_BRRW;
				} else if (classId.equals("resize-bl")) {
					snapHandlesMask |= H_BLRR;
				} else if (classId.equals("resize-l")) {
					snapHandlesMask |= H_LRR;
				} else if (classId.equals("resize-t")) {
					snapHandlesMask |= H_TRRR;
				} else if (classId.equals("resize-r")) {
					snapHandlesMask |= H_RRR;
				} else if (classId.equals("resize-b")) {
					snapHandlesMask |= H_BRRR;
				} else if (classId.equals("snapAngle")) {
					angleSnap = false;
				}
			}
		}
		// Recompute the visible set so drawing and hit testing follow the new mask at once.
		snapHandles = handlesMask & ~snapHandlesMask;
	}

	/**
	 * Flips each point about the center, rotates it by `angle` degrees and returns the
	 * axis-aligned box around the results in `res`. With no points, `res` is all zeros.
	 */
	protected void computeRotatedBounds(PointF[] points, float centerX, float centerY, float angle,
			boolean flipX, boolean flipY, RectF res) {
		double rad = angle * Math.PI / 180.0;
		float cos = (float) Math.cos(rad);
		float sin = (float) Math.sin(rad);
		float minX = 0, minY = 0;
		float maxX = 0, maxY = 0;
		for (int i = 0; i < points.length; i++) {
			PointF pValue = points[i];
			float x = pValue.x - centerX, y = pValue.y - centerY;
			if (flipX) {
				x = -x;
			}
			if (flipY) {
				y = -y;
			}
			float rx = x * cos - y * sin + centerX;
			float ry = x * sin + y * cos + centerY;
			if (i == 0) {
				maxX = minX = rx;
				maxY = minY = ry;
			} else {
				minX = Math.min(minX, rx);
				minY = Math.min(minY, ry);
				maxX = Math.max(maxX, rx);
				maxY = Math.max(maxY, ry);
			}
		}
		res.left = minX;
		res.top = minY;
		res.right = maxX;
		res.bottom = maxY;
	}

	public boolean isPinned() {
		return pinned;
	}

	public void setFlipX(boolean flipX) {
		flipContentX = flipX;
	}

	public final float getCenterX() {
		return bounds.centerX();
	}

	public final boolean isComplexHandle() {
		// True for aspect-locked or rotatable items. It selects the constrained corner snap in
		// `ajustToEdges` and the lock icon in the size bubble.
		return isGroupItem() && isDragging() || isResizable() && hasLockedRatio() || canRotate();
	}

	public void setFlipY(boolean flipY) {
		flipContentY = flipY;
	}

	public final float getCenterY() {
		return bounds.centerY();
	}

	public boolean isSnappingEnabled() {
		return snapping;
	}

	protected void setOutlineVisible(boolean value) {
		outlineVisible = value;
	}

	public ShapeSettings getAnimationSettings() {
		return mainAnim;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setBoundsListener(GestureExclusionHelper setBoundsListener) {
		this.boundsListener = setBoundsListener;
	}

	protected final Context getContext() {
		return context;
	}

	protected boolean snapAngleEnabled() {
		return angleSnap;
	}

	public void setInnerShadowAngle(int v) {
		innerShadowAngle = v;
	}

	public boolean isFlippedX() {
		// Reports no flip when rotation is disabled, even if a flip flag is stored.
		return isRotateEnabled() ? flipContentX : false;
	}

	public boolean differsFromStateAt(int index) {
		// With no snapshot at that index, the item counts as unchanged.
		SettingsStore store = snapshots.get(index);
		if (store != null) {
			return differsFromState(store);
		} else {
			return false;
		}
	}

	public void setInnerShadowBlur(int v) {
		innerShadowBlur = v;
	}

	public boolean isFlippedY() {
		return isRotateEnabled() ? flipContentY : false;
	}

	public boolean getPropertyAt(int index) {
		// Delegates to the `matchesExtra` hook; false with no snapshot at that index.
		SettingsStore store = snapshots.get(index);
		if (store != null) {
			return matchesExtra(store);
		} else {
			return false;
		}
	}

	public void setInnerShadowColor(int v) {
		innerShadowColor = v;
	}

	public final boolean isInvertedX() {
		return bounds.left > bounds.right;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setInnerShadowDistance(int v) {
		innerShadowDistance = v;
	}

	public final boolean isInvertedY() {
		return bounds.top > bounds.bottom;
	}

	public boolean isCached() {
		return false;
	}

	public void setCentered(boolean centered) {
		// Only group items have these two fields cleared, and only when `centered` is true; other
		// calls change nothing.
		if (centered && isGroupItem()) {
			lockAspectW = 0F;
			lockAspectH = 0F;
		}
	}

	/**
	 * The sorted box, expanded to the axis-aligned bounds of its rotated form when the angle is
	 * nonzero.
	 */
	public void getRotatedBounds(RectF r) {
		r.set(bounds);
		r.sort();

		float a = angle;
		if (a != 0.0F) {
			rotateRect(r, a);
		}
	}

	public int getPaddingX() {
		return 0;
	}

	protected void setHandleMask(int mask) {
		// The hidden mask is applied at once, so hiding set by `parseHandles` survives a later
		// call here.
		handlesMask = mask;
		snapHandles = mask & ~snapHandlesMask;
	}

	public void getBoundsCopy(RectF rect) {
		getRotatedBounds(rect);
	}

	public int getPaddingY() {
		return 0;
	}

	/**
	 * Records the current absolute size as the ratio. A zero height, or `lockAspect` false, clears
	 * the lock instead. A zero width leaves `lockAspectW` at 0, which also counts as unlocked.
	 */
	public final void captureRatio(boolean lockAspect) {
		if (lockAspect) {
			float w = getAbsWidth();
			float h = getAbsHeight();
			if (h > 0.0F) {
				lockAspectW = w;
				lockAspectH = h;
			} else {
				lockAspectW = lockAspectH = 0;
			}
		} else {
			lockAspectW = lockAspectH = 0;
		}
	}

	public final float getAbsHeight() {
		return Math.abs(bounds.height());
	}

	public void onLoad() {
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public float getRotationDegrees() {
		return getTextOffset();
	}

	public void onPrepare(float zoom) {
	}

	/**
	 * After resizing about the center, the box is shifted so `left` and `top` become whole numbers
	 * by truncation toward zero: left 10.5 moves to 10, left -10.5 moves to -10. The size is
	 * unchanged.
	 */
	public void setSize(int width, int height) {
		setSizeCentered(width, height);
		float xOffset = (int) bounds.left - bounds.left;
		float yOffset = (int) bounds.top - bounds.top;
		bounds.offset(xOffset, yOffset);
	}

	public int getInnerShadowAngle() {
		return innerShadowAngle;
	}

	protected void drawContent(Canvas canvas, boolean realDraw, boolean forDirectUI, int flags, float alphaScale) {
	}

	public void setOrigin(int originX, int originY) {
		this.originX = originX;
		this.originY = originY;
	}

	protected float getInnerShadowAngleInRadians() {
		// Angles are measured from the vertical, so 90 minus the angle: 45 gives 45 degrees (about
		// 0.785 rad), 0 gives pi/2.
		return (float) ((90 - innerShadowAngle) * Math.PI / 180.0);
	}

	protected void drawRotateOverlays(Canvas cv) {
		drawRotateHandleIfNeeded(cv);
	}

	protected void drawRotateHandleIfNeeded(Canvas cv) {
		if ((activeHandle & H_RRA) != 0) {
			drawAngleAltitude(cv, angle);
		}
	}

	public boolean setName(String name) {
		// Names are trimmed and null becomes empty. The result is true only when the stored name
		// actually changed.
		String nn = name != null ? name.trim() : "";
		if (!nn.equals(this.itemName)) {
			this.itemName = nn;
			return true;
		}
		return false;
	}

	public int getInnerShadowBlur() {
		return innerShadowBlur;
	}

	protected boolean differsFromState(SettingsStore s) {
		return isStateModified(s);
	}

	/**
	 * True when the item differs from the store. A different name, or a store without a box,
	 * counts as changed at once. Box edges within 1 unit count as equal; all other values must
	 * match exactly. Missing keys default to the current value and so never count as a change.
	 * `selected` and `locked` are not compared.
	 */
	protected boolean isStateModified(SettingsStore s) {
		boolean ok = true;
		if (!s.getString("name", "").equals(itemName)) {
			return ok;
		}
		RectF cs = s.getRectF("boundingRect", null);
		if (cs == null) {
			return ok;
		}
		ok = Math.abs(bounds.left - cs.left) >= 1 || Math.abs(bounds.top - cs.top) >= 1
				|| Math.abs(bounds.right - cs.right) >= 1
				|| Math.abs(bounds.bottom - cs.bottom) >= 1;
		ok = ok || angle != s.getFloat("angle", angle)
				|| lockAspectW != s.getFloat("lockRatioX", lockAspectW)
				|| lockAspectH != s.getFloat("lockRatioY", lockAspectH)
				|| flipContentX != s.getBoolean("flipContentX", flipContentX)
				|| flipContentY != s.getBoolean("flipContentY", flipContentY)
				|| visible != s.getBoolean("visible", visible)
				|| alpha != s.getInt("alpha", alpha)
				|| shadowDistance != s.getInt("shadowDistance", shadowDistance)
				|| shadowAngle != s.getInt("shadowAngle", shadowAngle)
				|| shadowBlur != s.getInt("shadowBlur", shadowBlur)
				|| shadowColor != s.getInt("shadowColor", shadowColor)
				|| innerShadowDistance != s.getInt("innerShadowDistance", innerShadowDistance)
				|| innerShadowAngle != s.getInt("innerShadowAngle", innerShadowAngle)
				|| innerShadowBlur != s.getInt("innerShadowBlur", innerShadowBlur)
				|| innerShadowColor != s.getInt("innerShadowColor", innerShadowColor)
				|| !blendMode.toStorageString().equals(s.getString("blendMode", ""))
				|| !perspective.toStorageString().equals(s.getString("perspective", ""));
		return ok;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public int getInnerShadowColor() {
		return innerShadowColor;
	}

	protected boolean matchesExtra(SettingsStore storage) {
		return false;
	}

	public void drawBackground(Canvas cv, RectF parentRect) {

	}

	public int getInnerShadowDistance() {
		return innerShadowDistance;
	}

	public void onLayout(int changed, int left, int top, int right) {
	}

	public void setPinned(boolean pinned) {
		this.pinned = pinned;
	}

	protected void notifyBoundsChanged(float offsetX, float offsetY) {
		// Each handle position becomes a square two handle radii wide around it.
		GestureExclusionHelper listener = this.boundsListener;
		if (listener != null) {
			float hlR = handleRadius;
			listener.addRect(offsetX - hlR, offsetY - hlR, offsetX + hlR, offsetY + hlR);
		}
	}

	public int getInnerShadowColorWithAlpha(int a) {
		return applyAlpha(innerShadowColor, a);
	}

	protected void drawOverlays(Canvas cv, float zoom) {
		drawOverlay(cv, zoom);
	}

	protected void drawOverlay(Canvas cv, float zoom) {
	}

	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}

	/**
	 * Changes only the second rectangle, about its own center, to match `aspectW`:`aspectH`. A
	 * direction of 0 picks the axis that changed more from `areaRect`, weighted by the other
	 * axis's aspect. For example, with a 2:1 ratio, area 200x100 and rect 260x110, `widthDif` =
	 * 60*1 = 60 > `heightDif` = 10*2 = 20, so the height becomes 260/2 = 130.
	 */
	protected void fitAspect(RectF areaRect, RectF proportionalRelativeTo, int hdirection, float aspectW,
			float aspectH) {
		if (hdirection == 0) {
			float widthDif = ((proportionalRelativeTo.width() - areaRect.width())) * aspectH;
			float heightDif = ((proportionalRelativeTo.height() - areaRect.height()) * aspectW);
			if (widthDif >= heightDif) {
				hdirection = -1;
			} else {
				hdirection = 1;
			}
		}
		if (hdirection < 0) {
			// Derive the height from the width
			float ar = proportionalRelativeTo.width() * aspectH / aspectW;
			float centerY = proportionalRelativeTo.centerY();
			proportionalRelativeTo.top = centerY - ar / 2.0F;
			proportionalRelativeTo.bottom = centerY + ar / 2.0F;
		} else {
			if (hdirection > 0) {
				// Derive the width from the height
				float ar = proportionalRelativeTo.height() * aspectW / aspectH;
				float centerX = proportionalRelativeTo.centerX();
				proportionalRelativeTo.left = centerX - ar / 2.0F;
				proportionalRelativeTo.right = centerX + ar / 2.0F;
			}
		}
	}

	public float getTextOffset() {
		return 0;
	}

	protected boolean drawTransformed(Canvas cv, float zoom, boolean forDirectUI) {
		return false;
	}

	public void setCacheEffect(boolean doVectorRender) {
		// This flag decides whether rotate handles are drawn and hit-tested.
		snapping = doVectorRender;
	}

	/**
	 * Scales the color's alpha by `alpha`/255, keeping RGB. For example, 0xFF with 128 gives
	 * 255*128/255 = 128. At 255 the color is returned unchanged.
	 */
	public final int withAlpha(int color, int alpha) {
		if (alpha != 255) {
			int ca = (color >> 24) & 255;
			ca = ca * alpha / 255;
			color = (ca << 24) | (color & 0xFFFFFF);
		}
		return color;
	}

	public boolean isDragging() {
		return false;
	}

	/**
	 * Missing keys keep the current field values, except the name, which becomes empty, and the
	 * box, which becomes 0,0,100,100. Alpha is clamped to 0..255, and shadow and inner-shadow
	 * distance and blur to 0..100.
	 */
	protected void loadState(SettingsStore s) {
		itemName = s.getString("name", "");
		RectF cs = s.getRectF("boundingRect", null);
		if (cs != null) {
			this.bounds.set(cs);
		} else {
			this.bounds.set(0.0F, 0.0F, 100.0F, 100.0F);
		}
		angle = s.getFloat("angle", angle);
		lockAspectW = s.getFloat("lockRatioX", lockAspectW);
		lockAspectH = s.getFloat("lockRatioY", lockAspectH);
		flipContentX = s.getBoolean("flipContentX", flipContentX);
		flipContentY = s.getBoolean("flipContentY", flipContentY);
		selected = s.getBoolean("selected", selected);
		visible = s.getBoolean("visible", visible);
		locked = s.getBoolean("locked", locked);
		alpha = Math.min(Math.max(s.getInt("alpha", alpha), 0), 255);
		shadowDistance = Math.min(Math.max(s.getInt("shadowDistance", shadowDistance), 0), 100);
		shadowAngle = s.getInt("shadowAngle", shadowAngle);
		shadowBlur = Math.min(Math.max(s.getInt("shadowBlur", shadowBlur), 0), 100);
		shadowColor = s.getInt("shadowColor", shadowColor);
		innerShadowDistance = Math.min(Math.max(s.getInt("innerShadowDistance", innerShadowDistance), 0),
				100);
		innerShadowAngle = s.getInt("innerShadowAngle", innerShadowAngle);
		innerShadowBlur = Math.min(Math.max(s.getInt("innerShadowBlur", innerShadowBlur), 0), 100);
		innerShadowColor = s.getInt("innerShadowColor", innerShadowColor);
		blendMode.setFromString(s.getString("blendMode", ""));
		perspective.setFromString(s.getString("perspective", ""));
	}

	public void setSelected(boolean positive) {
		this.selected = positive;
	}

	public float getAspectFitted(float scaledVal, float value, boolean inversion) {
		// Returns the other dimension for a locked ratio, otherwise `scaledVal` unchanged. With
		// `inversion` the value is treated as a width: a 4:3 lock and 200 give 200*3/4 = 150.
		// Without it, the value is treated as a height and gives the width.
		if (isResizable() && lockAspectW > 0 && lockAspectH > 0) {
			scaledVal = inversion ? lockAspectH * value / lockAspectW : lockAspectW * value
					/ lockAspectH;
		}
		return scaledVal;
	}

	protected int getActiveHandles() {
		return snapHandles;
	}

	protected void restoreState(SettingsStore s) {
		loadState(s);
	}

	public void setShadowAngle(int v) {
		shadowAngle = v;
	}

	protected void drawLabel(float zoom, float scrollX, float scrollY, float rscX, float rscY, String baseText) {
		if (overlyListener != null) {
			// Set before calling out and cleared only when the gesture restarts or ends, so drags
			// do nothing once a label has been shown.
			busy = true;
			getBoundsCopy(insVarsRect);
			float xPos = insVarsRect.centerX();
			float yPos = insVarsRect.bottom;
			// Converts the document point at the bottom center of the rotated bounds into view
			// pixels, with the scroll position offset by the screen offset divided by the zoom.
			xPos = (xPos - (scrollX - rscX / zoom)) * zoom;
			yPos = (yPos - (scrollY - rscY / zoom)) * zoom;
			try {
				overlyListener.drawLabel(this, xPos, yPos, baseText);
			} catch (Throwable err) {
				Log2.error(err);
			}
		}
	}

	public final float getScaledRotateGap(float zoom) {
		return selRotHandleGap / zoom;
	}

	protected void saveState(SettingsStore s) {
		s.putString("name", itemName);
		s.putRectF("boundingRect", bounds);
		s.putFloat("angle", angle);
		s.putFloat("lockRatioX", lockAspectW);
		s.putFloat("lockRatioY", lockAspectH);
		s.putBoolean("flipContentX", flipContentX);
		s.putBoolean("flipContentY", flipContentY);
		s.putBoolean("selected", selected);
		s.putBoolean("visible", visible);
		s.putBoolean("locked", locked);
		s.putInt("alpha", alpha);
		s.putInt("shadowDistance", shadowDistance);
		s.putInt("shadowAngle", shadowAngle);
		s.putInt("shadowBlur", shadowBlur);
		s.putInt("shadowColor", shadowColor);
		s.putInt("innerShadowDistance", innerShadowDistance);
		s.putInt("innerShadowAngle", innerShadowAngle);
		s.putInt("innerShadowBlur", innerShadowBlur);
		s.putInt("innerShadowColor", innerShadowColor);
		s.putString("blendMode", blendMode.toStorageString());
		s.putString("perspective", perspective.toStorageString());

	}

	public void setShadowBlur(int v) {
		shadowBlur = v;
	}

	protected boolean containsTag(String t) {
		String currentTag = tag;
		if (currentTag != null) {
			return currentTag.contains(t);
		}
		return false;
	}

	public final float getScaledSelRotHandleInnR(float zoom) {
		return handleRadius / zoom;
	}

	protected void saveStateInto(SettingsStore cs) {
		saveState(cs);
	}

	public void setShadowColor(int v) {
		shadowColor = v;
	}

	public abstract SelectableItem createCopy(Context ctx);

	public final boolean hasLockedRatio() {
		return lockAspectW > 0 && lockAspectH > 0;
	}

	/**
	 * Ends any gesture without applying the rotate-90 tap. `onDeselect` runs only when the body
	 * was grabbed, and `onInteractionEnd` only when a gesture was active.
	 */
	public void reset() {
		hasDragged = false;
		busy = false;
		if (activeHandle != 0) {
			if ((activeHandle & SHAPE_COMPLETE) != 0) {
				onDeselect();
			}
			activeHandle = 0;
			onInteractionEnd(hasResized);
		}
	}

	public void setShadowDistance(int v) {
		shadowDistance = v;
	}

	public boolean containsPoint(float zoom, float px, float py) {
		// Rotates the point by the negative angle into the item's frame so the unrotated, sorted
		// box can be tested. The coordinates are truncated to int as in `updateDragHandle`.
		rotatePoint(px, py, bounds.centerX(), bounds.centerY(), -angle, dragTempPt);
		px = dragTempPt.x - bounds.centerX();
		py = dragTempPt.y - bounds.centerY();
		insVarsRect.set(-bounds.width() / 2.0F, -bounds.height() / 2.0F,
				bounds.width() / 2.0F, bounds.height() / 2.0F);
		insVarsRect.sort();
		return insVarsRect.contains((int) px, (int) py);
	}

	public ShapeInfo getChildren() {
		return null;
	}

	public boolean hitTest(float scale, float cx, float cy, float cw, float ch) {
		return beginTransform(scale, cx, cy, cw, ch, COMPLEX | DODRAG);
	}

	public void setSizeCentered(float w, float h) {
		// Keeps the center and any mirroring: with center 50 and `w` 40 a normal box gets left 30
		// and right 70, and an inverted one left 70 and right 30.
		float centerX = bounds.centerX();
		float centerY = bounds.centerY();
		float left, right, top, bottom;
		if (bounds.left <= bounds.right) {
			left = centerX - w / 2.0F;
			right = centerX + w / 2.0F;
		} else {
			left = centerX + w / 2.0F;
			right = centerX - w / 2.0F;
		}
		if (bounds.top <= bounds.bottom) {
			top = centerY - h / 2.0F;
			bottom = centerY + h / 2.0F;
		} else {
			top = centerY + h / 2.0F;
			bottom = centerY - h / 2.0F;
		}
		bounds.set(left, top, right, bottom);
	}

	public void copyFrom(SelectableItem containing) {
		// Copies model state only. The controller, bounds listener, style spec, tag, `handlesMask`
		// and `snapHandles` keep this item's values. Property values are shared references after
		// `putAll`.
		originX = containing.originX;
		originY = containing.originY;
		itemName = containing.itemName;
		bounds.set(containing.bounds);
		angle = containing.angle;
		lockAspectW = containing.lockAspectW;
		lockAspectH = containing.lockAspectH;
		flipContentX = containing.flipContentX;
		flipContentY = containing.flipContentY;
		snapHandlesMask = containing.snapHandlesMask;
		snapping = containing.snapping;
		overlyListener = containing.overlyListener;
		mainAnim = containing.mainAnim;
		selected = containing.selected;
		visible = containing.visible;
		locked = containing.locked;
		alpha = containing.alpha;
		shadowDistance = containing.shadowDistance;
		shadowAngle = containing.shadowAngle;
		shadowBlur = containing.shadowBlur;
		shadowColor = containing.shadowColor;
		innerShadowDistance = containing.innerShadowDistance;
		innerShadowAngle = containing.innerShadowAngle;
		innerShadowBlur = containing.innerShadowBlur;
		innerShadowColor = containing.innerShadowColor;
		blendMode.copyFrom(containing.blendMode);
		perspective.copyFrom(containing.perspective);
		properties.clear();
		properties.putAll(containing.properties);
	}

	public final int getOriginY() {
		return originY;
	}

	/**
	 * Starts a gesture: it saves the start box and center, clears the gesture flags and hit-tests.
	 * Returns true when the gesture is claimed, through an enabled handle under `COMPLEX` or the
	 * body accepted by `resolveHandle` (1 claimed by a subclass, -1 rejected, 0 plain move).
	 */
	public boolean beginTransform(float scale, float mx, float my, float cw, float ch, int mode) {
		resizeCenter.set(bounds.centerX(), bounds.centerY());
		startDragPt.set(mx, my);
		// The last two arguments are kept here but are otherwise only forwarded to
		// `resolveHandle`.
		curDragPt.set(cw, ch);
		startBounds.set(bounds);
		hasDragged = false;
		busy = false;
		dragStarted = false;
		hasResized = false;
		updateDragHandle(scale, mx, my);
		if ((mode & COMPLEX) != 0 && (activeHandle & snapHandles) != 0) {
			return true;
		}
		if ((activeHandle & SHAPE_COMPLETE) != 0) {
			// Any handle bits are dropped, so a press that reaches this point is treated purely as
			// a body press.
			activeHandle = SHAPE_COMPLETE;
			int tResult = resolveHandle(scale, mx, my, cw, ch, mode);
			if (tResult == 1) {
				return true;
			}
			if (tResult == -1) {
				activeHandle = 0;
				return false;
			}
			hasDragged = true;
			return true;
		} else {
			activeHandle = 0;
			return false;
		}
	}

	public void setBounds(float left, float top, float width, float height) {
		// `RectF.set` takes right and bottom, so the last two arguments are edge coordinates.
		bounds.set(left, top, width, height);
	}

	/**
	 * `rr` holds the box edges relative to the pointer, and `x`, `y` the pointer relative to the
	 * center. An edge counts as near when its distance is under `stride`. Middle handles use the
	 * pointer's distance from the center lines. Hidden handles are removed, then one bit is
	 * returned in `handleMasks` order, or 0.
	 */
	protected int computeHandle(RectF rr, float x, float y, float stride) {
		int handle = 0;
		boolean ar = Math.abs(x) < stride;
		boolean ly = Math.abs(y) < stride;
		boolean hy = Math.abs(rr.top) < stride;
		boolean ly2 = Math.abs(rr.bottom) < stride;
		boolean hx = Math.abs(rr.left) < stride;
		boolean lx2 = Math.abs(rr.right) < stride;
		if (hx) {
			if (hy) {
				handle |= H_TLRR;
			}
			if (ly2) {
				handle |= H_BLRR;
			}
		}
		if (lx2) {
			if (hy) {
				handle |= H_TRRY;
			}
			if (ly2) {
				handle |= H_BRRW;
			}
		}
		if (ar) {
			if (hy) {
				handle |= H_TRRR;
			}
			if (ly2) {
				handle |= H_BRRR;
			}
		}
		if (ly) {
			if (hx) {
				handle |= H_LRR;
			}
			if (lx2) {
				handle |= H_RRR;
			}
		}
		handle &= ~snapHandlesMask;
		for (int i = 0; i < handleMasks.length; i++) {
			int aHandle = handleMasks[i];
			if ((handle & aHandle) != 0) {
				return aHandle;
			}
		}
		return 0;
	}

	public final int getOriginX() {
		return originX;
	}

	protected int resolveHandle(float scale, float mx, float top, float cw, float ch, int mode) {
		// The default claims nothing: 0 (move) when `DODRAG` is set, otherwise -1 (reject).
		if ((mode & DODRAG) != 0) {
			return 0;
		}
		return -1;
	}

	public void setBoundsRounded(float left, float top, float width, float height) {
		// Each coordinate is rounded to the nearest whole unit: 10.5 becomes 11, 10.4 becomes 10.
		bounds.set(Math.round(left), Math.round(top), Math.round(width), Math.round(height));
	}

	public void clearProperties() {
		// Clearing properties also calls `release`, so subclasses free their resources here.
		properties.clear();
		release();
	}

	/** Frees what the item holds (bitmaps, caches) when it leaves the editor. */
	public void release() {
	}

	public String getName() {
		return itemName;
	}

	protected void onInteractionEnd(boolean hasResized) {
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public final void draw(Canvas canvas, boolean realDraw, boolean forDirectUI) {
		drawWithTransform(canvas, realDraw, forDirectUI, 0, 1.0F);
	}

	public PerspectiveSpec getPerspective() {
		return perspective;
	}

	public boolean onDrag(float scale, float x, float y) {
		// Returns true while a label is shown (see `busy`), so the caller still treats the drag as
		// handled.
		if (busy) {
			return true;
		}
		if ((activeHandle & H_RRA) != 0) {
			// Rotation
			float centerX = resizeCenter.x;
			float centerY = resizeCenter.y;
			// Shift the pointer by the press-time offset so the angle is measured from the
			// handle's center, not from the finger's exact spot.
			x += drawOffs.x;
			y += drawOffs.y;
			if (angleSnap) {
				float angleHandleTolerance = getHTolerance(scale);
				// Snap to 0,90,180,270
				if (Math.abs(x - centerX) < angleHandleTolerance) {
					x = centerX;
				} else if (Math.abs(y - centerY) < angleHandleTolerance) {
					y = centerY;
				}
			}
			// `atan2` yields -180..180 degrees; `correctAngle` maps it into [0, 360).
			setAngle(correctAngle((float) (Math.atan2(y - centerY, x - centerX) * 180.0 / Math.PI)));
			return true;
		}
		if ((activeHandle & H_RRS) != 0) {
			if (!dragStarted) {
				float hR = getScaledSelRotHandleInnR(scale);
				if (Math.abs(x - startDragPt.x) >= hR || Math.abs(y - startDragPt.y) >= hR) {
					// Moved too far to count as a click
					dragStarted = true;
				}
			}
			return true;
		}

		if (dragResizeHandle(scale, x, y)) {
			hasResized = true;
			return true;
		}
		if ((activeHandle & SHAPE_COMPLETE) != 0) {
			// Subclasses can take the body drag: 1 consumed, -1 refused, 0 move as below.
			int tResult = resolveDragHandle(scale, x, y);
			if (tResult == 1) {
				return true;
			} else if (tResult == -1) {
				return false;
			}
			float mX = x - startDragPt.x;
			float mY = y - startDragPt.y;
			// New left and top come from the start box plus the pointer offset, rounded to whole
			// units. The right and bottom keep the start size, including any inversion.
			mX = Math.round(startBounds.left + mX);
			mY = Math.round(startBounds.top + mY);
			float mW = startBounds.right + mX - startBounds.left;
			float mH = startBounds.bottom + mY - startBounds.top;
			bounds.set(mX, mY, mW, mH);
			if (controller != null && controller.isEnabled()) {
				// The controller may adjust `bounds` to align with guides after the move.
				controller.snapPoint(this, scale, null);
			}
			return true;
		}
		return false;

	}

	public void moveBy(float dx, float dy) {
		bounds.offset(dx, dy);
	}

	public final void drawWithTransform(Canvas canvas, boolean realDraw, boolean forDirectUI, int flags,
			float scale) {
		// Translate, rotate about the half-size, then mirror. A negative width or height from
		// inverted bounds therefore both moves the pivot and flips that axis.
		canvas.translate(bounds.left, bounds.top);
		canvas.rotate(angle, bounds.width() / 2.0F, bounds.height() / 2.0F);
		float scaleX = bounds.left <= bounds.right ? 1 : -1;
		float scaleY = bounds.top <= bounds.bottom ? 1 : -1;
		canvas.scale(scaleX, scaleY);
		// Flag bit 4 skips the perspective matrix.
		if ((flags & 4) == 0) {
			if (!perspective.isIdentity()) {
				canvas.concat(getTransformMatrix());
			}
		}
		try {
			drawContent(canvas, realDraw, forDirectUI, flags, scale);
		} catch (IllegalArgumentException e) {
			Log2.error(e);
		}
	}

	protected Matrix getTransformMatrix() {
		return perspective.getMatrix(0, 0, getAbsWidth(), getAbsHeight());
	}

	protected int resolveDragHandle(float scale, float x, float y) {
		return 0;
	}

	public void onDragEnd() {
	}

	protected void drawAngleAltitude(Canvas canvas, float a) {
		// Angles above 180 are shown as negative: 270 reads -90.0°. The value is rounded to one
		// decimal.
		float rAngle = a > 180 ? a - 360 : a;
		rAngle = Math.round(rAngle * 10.0F) / 10.0F;
		drawBubble(canvas, rAngle + "\u00b0", null);
	}

	public RectF getBounds(RectF rect) {
		return this.getSortedBounds(rect);
	}

	protected void fitAspectIfLocked(RectF areaRect, RectF rect, int direction) {
		applyAspect(areaRect, rect, direction);
	}

	protected void applyAspect(RectF areaRect, RectF rect, int direction) {
		onResize(areaRect, rect, direction);
	}

	protected void onResize(RectF areaRect, RectF rect, int direction) {
		// Fitting happens only for resizable items whose ratio is locked; otherwise `rect` is left
		// as dragged.
		if (isResizable() && lockAspectW > 0.0F && lockAspectH > 0.0F) {
			fitAspect(areaRect, rect, direction, lockAspectW, lockAspectH);
		}
	}

	protected void drawBounds(Canvas cv, Path drawSpec) {
		// A wide stroke in the outer color, then a narrow one in the inner color on top, so the
		// outline shows on both light and dark content.
		hp.setColor(outerOutLC);
		hp.setStrokeWidth(outerOutLW);
		cv.drawPath(drawSpec, hp);
		hp.setColor(innerOutLC);
		hp.setStrokeWidth(innerOutLW);
		cv.drawPath(drawSpec, hp);
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}

	/**
	 * Ends the gesture. A rotate-90 press that never moved rotates the item to the next quarter
	 * turn: 45 becomes 90, and 90 becomes 180. A body press calls `onDeselect`. Returns true only
	 * when a gesture was active.
	 */
	public boolean onTouchUp(float zoom, float x, float y) {
		hasDragged = false;
		busy = false;
		if (activeHandle != 0) {
			if ((activeHandle & H_RRS) != 0) {
				if (!dragStarted) {
					// A click on the rotate-90 handle turns to the next quadrant
					setAngle(((int) (getAngle() / 90.0F) + 1) * 90);
				}
			} else if ((activeHandle & SHAPE_COMPLETE) != 0) {
				onDeselect();
			}
			activeHandle = 0;
			onInteractionEnd(hasResized);
			return true;
		}
		return false;
	}

	/**
	 * Paints the selection UI. The size and angle bubbles are drawn before the translation, at the
	 * canvas top. The box is then drawn at zoom `scale` around its center, rotated by the angle.
	 * Handles and overlays are skipped for `forDirectUI`.
	 */
	public final void drawItem(Canvas canvas, float scale, float limitX, float limitY, boolean forDirectUI) {
		canvas.save();
		drawRotateOverlays(canvas);
		// The size bubble appears only while a resize handle is being dragged.
		if ((activeHandle & H_LSB) != 0) {
			drawMeter(canvas, getAbsWidth(), getAbsHeight(), isComplexHandle());
		}
		canvas.translate(limitX, limitY);
		GestureExclusionHelper listener = boundsListener;
		if (listener != null) {
			listener.setOffset(limitX, limitY);
		}
		// A subclass returning true from `drawTransformed` draws its own selection UI, and nothing
		// else is painted here.
		if (drawTransformed(canvas, scale, forDirectUI)) {
			canvas.restore();
			return;
		}
		float xl = bounds.left * scale;
		float xt = bounds.top * scale;
		float xr = bounds.right * scale;
		float xb = bounds.bottom * scale;
		float cx = bounds.centerX() * scale;
		float cy = bounds.centerY() * scale;
		canvas.rotate(angle, cx, cy);
		float minX, maxX;
		float minY, maxY;
		if (outlineVisible) {
			if (xl <= xr) {
				minX = xl;
				maxX = xr;
			} else {
				minX = xr;
				maxX = xl;
			}
			if (xt <= xb) {
				minY = xt;
				maxY = xb;
			} else {
				minY = xb;
				maxY = xt;
			}
			hp.setColor(outerOutLC);
			hp.setStrokeWidth(outerOutLW);
			canvas.drawRect(minX, minY, maxX, maxY, hp);
			hp.setColor(innerOutLC);
			hp.setStrokeWidth(innerOutLW);
			canvas.drawRect(minX, minY, maxX, maxY, hp);
		}
		if (!forDirectUI) {
			if ((snapHandles & H_TLRR) != 0) {
				drawHandle(canvas, xl, xt);
			}
			if ((snapHandles & H_TRRY) != 0) {
				drawHandle(canvas, xr, xt);
			}
			if ((snapHandles & H_BRRW) != 0) {
				drawHandle(canvas, xr, xb);
			}
			if ((snapHandles & H_BLRR) != 0) {
				drawHandle(canvas, xl, xb);
			}
			if ((snapHandles & H_LRR) != 0) {
				drawHandle(canvas, xl, (xt + xb) / 2.0F);
			}
			if ((snapHandles & H_TRRR) != 0) {
				drawHandle(canvas, (xl + xr) / 2.0F, xt);
			}
			if ((snapHandles & H_RRR) != 0) {
				drawHandle(canvas, xr, (xt + xb) / 2.0F);
			}
			if ((snapHandles & H_BRRR) != 0) {
				drawHandle(canvas, (xl + xr) / 2.0F, xb);
			}
			if (snapping) {
				// Draw rotate and rotate-90 handles
				if ((snapHandles & H_RRA) != 0) {
					// The rotate handle sits right of the box's right side, on the center line,
					// with a connecting line to it, matching the hit area in `updateDragHandle`.
					float xh = Math.max(xl, xr);
					float hx = xh + handleRadius * 2 + selRotHandleGap;
					hp.setColor(outerOutLC);
					hp.setStrokeWidth(outerOutLW);
					canvas.drawLine(xh, cy, hx - handleRadius, cy, hp);
					hp.setColor(innerOutLC);
					hp.setStrokeWidth(innerOutLW);
					canvas.drawLine(xh, cy, hx - handleRadius, cy, hp);
					drawRotHandle(canvas, hx, cy);
					if ((snapHandles & H_RRS) != 0) {
						// Rotate-90 handle above the rotate handle
						xh = Math.max(xl, xr);
						hx = xh + handleRadius * 2 + selRotHandleGap;
						float hy = cy - handleRadius * 3;
						hp.setColor(outerOutLC);
						hp.setStrokeWidth(outerOutLW);
						canvas.drawLine(hx, cy - handleRadius, hx, hy + handleRadius, hp);
						hp.setColor(innerOutLC);
						hp.setStrokeWidth(innerOutLW);
						canvas.drawLine(hx, cy - handleRadius, hx, hy + handleRadius, hp);
						drawFlipYHandle(canvas, hx, hy);
					}
				} else if ((snapHandles & H_RRS) != 0) {
					// Rotate-90 handle in place of the rotate handle
					float xh = Math.max(xl, xr);
					float hx = xh + handleRadius * 2 + selRotHandleGap;
					hp.setColor(outerOutLC);
					hp.setStrokeWidth(outerOutLW);
					canvas.drawLine(xh, cy, hx - handleRadius, cy, hp);
					hp.setColor(innerOutLC);
					hp.setStrokeWidth(innerOutLW);
					canvas.drawLine(xh, cy, hx - handleRadius, cy, hp);
					drawFlipYHandle(canvas, hx, cy);
				}
			}
			drawOverlays(canvas, scale);
		}
		canvas.restore();
	}

	public final RectF copyBounds(RectF ref) {
		ref.set(bounds);
		return ref;
	}

	protected void onDeselect() {
	}

	protected void drawBubble(Canvas canvas, String str, Path icon) {
		// The bubble is horizontally centered at the top of the canvas and sized to its text.
		// Padding is 20% of the text height on each side, and any icon is 90% of that height. For
		// example, text height 20 gives padding 4 and an icon 18 tall.
		float tW = trp.measureText(str);
		float fAscent = trp.ascent();
		float h = trp.descent() - fAscent;
		float pad = h * 0.2F;
		float iconSize = h * 0.9F;
		float xOffset = tW + pad * 2.0F + (icon != null ? iconSize + pad : 0.0F);
		float bubbleH = h + pad * 2.0F;
		float xMargin = (canvas.getWidth() - xOffset) / 2.0F;
		trp.setColor(bubbleBkg);
		float xEnd = xMargin + xOffset;
		canvas.drawRect(xMargin, 0, xEnd, bubbleH, trp);
		trp.setColor(bubbleText);
		canvas.drawText(str, xMargin + pad, pad - fAscent, trp);
		if (icon != null) {
			canvas.save();
			canvas.translate(xEnd - iconSize - pad, pad);
			// The icon path is laid out on a 24-unit grid and is scaled to `iconSize` here.
			float scale = iconSize / 24.0F;
			canvas.scale(scale, scale);
			canvas.drawPath(icon, trp);
			canvas.restore();
		}
	}

	public int getShadowAngle() {
		return shadowAngle;
	}

	public void refreshAspectRatio() {
		// Re-reads the current size as the ratio only when a ratio is already locked, so it never
		// locks an unlocked item.
		if (isResizable() && hasLockedRatio()) {
			captureRatio(true);
		}
	}

	protected void drawHandle(Canvas cv, float cx, float cy) {
		handlePaint.setColor(rotateHandleFill);
		handlePaint.setStyle(Paint.Style.FILL);
		cv.drawCircle(cx, cy, handleRadius, handlePaint);
		handlePaint.setColor(rotateHandleStroke);
		handlePaint.setStyle(Paint.Style.STROKE);
		handlePaint.setStrokeWidth(innerOutLW);
		cv.drawCircle(cx, cy, handleRadius, handlePaint);
	}

	protected float getShadowAngleInRadians() {
		return (float) ((90 - shadowAngle) * Math.PI / 180.0);
	}

	public void onRelease() {
	}

	protected void drawFlipYHandle(Canvas cv, float cx, float cy) {
		handlePaint.setColor(rotateHandleFill);
		handlePaint.setStyle(Paint.Style.FILL);
		cv.drawCircle(cx, cy, handleRadius, handlePaint);
		handlePaint.setColor(rotateHandleStroke);
		handlePaint.setStyle(Paint.Style.STROKE);
		handlePaint.setStrokeWidth(innerOutLW);
		cv.drawCircle(cx, cy, handleRadius, handlePaint);
		handlePaint.setColor(rotateArrowStroke);
		handlePaint.setStrokeWidth(handleStrokeWidth);
		// The icon path is centered on the origin, so the canvas is moved to the handle and back
		// afterwards, leaving its state as before.
		cv.translate(cx, cy);
		cv.drawPath(flipDrawable, handlePaint);
		cv.translate(-cx, -cy);
	}

	public int getShadowBlur() {
		return shadowBlur;
	}

	public void restoreSnapshot(int index) {
		SettingsStore store = snapshots.get(index);
		// An unknown index leaves the item unchanged. Loading goes straight to `loadState`,
		// skipping any `restoreState` override.
		if (store != null) {
			loadState(store);
		}
	}

	protected void drawLockHandle(Canvas cv, float cx, float cy) {
		handlePaint.setColor(flipHandleFill);
		handlePaint.setStyle(Paint.Style.FILL);
		cv.drawCircle(cx, cy, handleRadius, handlePaint);
		handlePaint.setColor(flipHandleStroke);
		handlePaint.setStyle(Paint.Style.STROKE);
		handlePaint.setStrokeWidth(innerOutLW);
		cv.drawCircle(cx, cy, handleRadius, handlePaint);
	}

	public int getShadowColor() {
		return shadowColor;
	}

	public final void applySnapshot(SettingsStore s) {
		restoreState(s);
	}

	protected void drawRotHandle(Canvas cv, float cx, float cy) {
		handlePaint.setColor(rotateHandleFill);
		handlePaint.setStyle(Paint.Style.FILL);
		cv.drawCircle(cx, cy, handleRadius, handlePaint);
		handlePaint.setColor(rotateHandleStroke);
		handlePaint.setStyle(Paint.Style.STROKE);
		handlePaint.setStrokeWidth(innerOutLW);
		cv.drawCircle(cx, cy, handleRadius, handlePaint);
		handlePaint.setColor(rotateArrowStroke);
		handlePaint.setStrokeWidth(handleStrokeWidth);
		cv.translate(cx, cy);
		cv.drawPath(rotDrawable, handlePaint);
		cv.translate(-cx, -cy);
	}

	public int getShadowDistance() {
		return shadowDistance;
	}

	/**
	 * Rotates (x,y) by `angle` degrees about (cx,cy) into `out`. A negative angle undoes a
	 * positive one; with screen y pointing down, positive angles turn clockwise on screen.
	 */
	protected void rotatePoint(float x, float y, float cx, float cy, float angle, PointF out) {
		float dx = x - cx;
		float dy = y - cy;
		double rad = angle * Math.PI / 180.0;
		float cos = (float) Math.cos(rad);
		float sin = (float) Math.sin(rad);
		out.x = cx + dx * cos - dy * sin;
		out.y = cy + dx * sin + dy * cos;
	}

	// The same members under the names the subclasses and the layer manager call them by.

	public final ShapeSettings getExtra() {
		// Returns the object set by `setAnimationSettings`.
		return getAnimationSettings();
	}

	/** The size of the canvas the item is placed on. */
	public final int getCanvasWidth() {
		// Returns the value stored by `setOrigin`.
		return getOriginX();
	}

	public final int getCanvasHeight() {
		return getOriginY();
	}

	public final RectF getContentRect(RectF rect) {
		return getSortedBounds(rect);
	}

	public final void setInitialRect(float left, float top, float right, float bottom) {
		setBounds(left, top, right, bottom);
	}

	public final void setRect(float left, float top, float right, float bottom) {
		setBounds(left, top, right, bottom);
	}

	/** 0 shows no resize and rotate handles, anything else all of them. */
	public final void setResizeMode(int mode) {
		// 0x3ff enables all eight resize handles plus the rotate and rotate-90 handles; hidden
		// handles from `parseHandles` stay hidden.
		setHandleMask(mode == 0 ? 0 : 0x3ff);
	}

	public final void setSnapping(boolean snapping) {
		setCacheEffect(snapping);
	}

	public final boolean isResizeAllowed() {
		return sizeChangeAllowed();
	}

	public final float getScaledHandleRadius(float zoom) {
		return getScaledSelRotHandleInnR(zoom);
	}

	public final float getTouchTolerance(float zoom) {
		return getHTolerance(zoom);
	}

	protected final void drawOutline(Canvas cv, Path path) {
		drawBounds(cv, path);
	}

	protected final void drawGuidePath(Canvas cv, Path path) {
		drawBounds(cv, path);
	}

	protected final void drawResizeHandle(Canvas cv, float cx, float cy) {
		drawHandle(cv, cx, cy);
	}

	protected final void drawRotateHandle(Canvas cv, float cx, float cy) {
		drawRotHandle(cv, cx, cy);
	}

	protected final void drawAngleLabel(Canvas cv, float a) {
		drawAngleAltitude(cv, a);
	}

	protected final void drawSizeLabel(Canvas cv, float w, float h, boolean showLockIcon) {
		drawMeter(cv, w, h, showLockIcon);
	}

	protected final float normalizeAngle(float angle) {
		return correctAngle(angle);
	}

	protected final void addHandlePosition(float x, float y) {
		notifyBoundsChanged(x, y);
	}

	protected final void resizeWithAspect(RectF areaRect, RectF rect, int direction, float aspectW, float aspectH) {
		fitAspect(areaRect, rect, direction, aspectW, aspectH);
	}

	public final float getShadowAngleRadiansRaw() {
		return getShadowAngleInRadians();
	}

	public float getShadowAngleRadians() {
		return getShadowAngleInRadians();
	}

	public final float getInnerShadowAngleRadians() {
		return getInnerShadowAngleInRadians();
	}

	/** Whether the item is drawn with the alpha flag on newer systems (see LayerManager). */
	public boolean isFlippable() {
		return false;
	}

	/** Tells the layer manager the item changed. */
	public void notifyChanged() {
		// Only a controller that is a `LayerManager` is told; otherwise the call does nothing.
		if (controller instanceof LayerManager) {
			((LayerManager) controller).notifyChanged();
		}
	}

	public final boolean hitTest(float scale, float mx, float my, float cw, float ch, int mode) {
		return beginTransform(scale, mx, my, cw, ch, mode);
	}

	public final boolean onTouchMove(float scale, float x, float y) {
		return onDrag(scale, x, y);
	}

	public final void onTouchCancel() {
		reset();
	}

	public final boolean hasChangedSince(int index) {
		return differsFromStateAt(index);
	}

	public final void loadSnapshot(int index) {
		restoreSnapshot(index);
	}

	public final void restoreFrom(SettingsStore s) {
		restoreState(s);
	}

	public final void copyStateFrom(SelectableItem source) {
		copyFrom(source);
	}

	public final void cloneFrom(SelectableItem source) {
		copyFrom(source);
	}

	public final void assignFrom(SelectableItem source) {
		copyFrom(source);
	}

	// The property panel's names: the outer shadow is the effect (strength its distance, opacity
	// its blur), the inner shadow the second effect; the size is the width and height.

	public final int getEffectStrength() {
		return getShadowDistance();
	}

	public final void setEffectStrength(int v) {
		setShadowDistance(v);
	}

	public final int getEffectAngle() {
		return getShadowAngle();
	}

	public final void setEffectAngle(int v) {
		setShadowAngle(v);
	}

	public final int getEffectOpacity() {
		return getShadowBlur();
	}

	public final void setEffectOpacity(int v) {
		setShadowBlur(v);
	}

	public final int getEffectColor() {
		return getShadowColor();
	}

	public final int getSecondEffectStrength() {
		return getInnerShadowDistance();
	}

	public final void setSecondEffectStrength(int v) {
		setInnerShadowDistance(v);
	}

	public final int getSecondEffectAngle() {
		return getInnerShadowAngle();
	}

	public final void setSecondEffectAngle(int v) {
		setInnerShadowAngle(v);
	}

	public final int getSecondEffectOpacity() {
		return getInnerShadowBlur();
	}

	public final void setSecondEffectOpacity(int v) {
		setInnerShadowBlur(v);
	}

	public final int getSecondEffectColor() {
		return getInnerShadowColor();
	}

	public final float getWidth() {
		return getAbsWidth();
	}

	public final float getHeight() {
		return getAbsHeight();
	}

	/** Whether width and height change together (kept proportions or a locked ratio). */
	public final boolean isAspectLocked() {
		// Same as `isComplexHandle` without the `canRotate` part.
		return isGroupItem() && isDragging() || isResizable() && hasLockedRatio();
	}

	public final float scaleWithAspect(float value, float other, boolean fromWidth) {
		return getAspectFitted(value, other, fromWidth);
	}

	// Keeping the content's own proportions (isGroupItem tells whether an item can) stands
	// under isDragging and setCentered; locking the current size ratio (resizable items) under
	// hasLockedRatio and captureRatio.

	public boolean canKeepAspectRatio() {
		return isGroupItem();
	}

	public boolean isKeepAspectRatio() {
		return isDragging();
	}

	public void setKeepAspectRatio(boolean keep) {
		setCentered(keep);
	}

	public final boolean canLockSize() {
		return isResizable();
	}

	public final boolean isSizeLocked() {
		return hasLockedRatio();
	}

	/** Whether the item shows the rotate handles and can be given an angle. */
	public final boolean canRasterize() {
		// Returns the flag that `drawItem` and `updateDragHandle` check before drawing or
		// hit-testing the rotate handles.
		return isSnappingEnabled();
	}

	/** Whether the item can be mirrored. */
	public final boolean canFlip() {
		// Tied to `isRotateEnabled`, which also decides whether `isFlippedX` and `isFlippedY`
		// report the stored flips.
		return isRotateEnabled();
	}

	public interface LabelListener {
		/**
		 * Called from `drawLabel` with view-pixel coordinates of the bottom center of the item's
		 * rotated bounds.
		 */
		void drawLabel(SelectableItem item, float x, float y, String text);
	}
}
