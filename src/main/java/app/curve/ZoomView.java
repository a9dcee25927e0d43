/*
 * Shows one bitmap that the user can pan and zoom, and can be linked to a second instance so both
 * show the same region. One finger drags and two fingers pinch; each step keeps the center inside
 * the image, and the image rectangle is rebuilt from scale and center. Scale and the center's
 * offset from the image middle are then passed to the partner, directly or through a stored
 * relative offset. Redraws are merged through a weak handler message, and a new bitmap is fitted
 * on the next draw unless the partner's view is copied. Touch state, `touching` and `touchLocked`
 * are written across both instances.
 */
package app.curve;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Message;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.color.metadata.ImageOrientation;
import app.storage.Formats;
import app.storage.WeakHandler;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.widget.ViewUtils;
import log.Log2;
import res.ColorRes;
import res.DimenIds;
import util.ResourceUtils;

public class ZoomView extends View implements WeakHandler.MessageListener {

    /**
     * Scale times 100, rounded, refreshed in updateVisibleRect only when the image rectangle
     * moves, and returned by getZoom.
     */
    private int zoomPercent;

    private final float maxScale;
    /**
     * View pixels per image pixel; every path that writes it keeps it between minScale and 8.
     */
    private float scale;
    private float minScale;
    /**
     * Image-space point shown at the middle of the view; clampCenter is its only guard against
     * leaving the image.
     */
    private final PointF center;

    /**
     * Set when a bitmap arrives so that onDraw, which has a measured size, fits the image before
     * drawing.
     */
    private boolean pendingReset;
    private final BitmapHolder bitmapHolder;
    private final Paint bitmapPaint;
    private final Paint borderPaint;
    /**
     * Bit 1 turns on the border drawn by drawBorder; flagsToString and hasBoxFlag convert it to
     * and from text.
     */
    private int backgroundMode;
    private final RectF visibleRect;

    /**
     * 0 idle, 1 one-finger drag, 2 pinch; handleMove reads it to pick the gesture.
     */
    private int touchMode;
    /**
     * Set by the partner when its own gesture starts, so this view ignores drag and pinch input
     * until the partner ends the touch.
     */
    private boolean touchLocked;
    /**
     * Image-space point grabbed at the start of a drag; dragBy moves the center so this point
     * returns under the finger.
     */
    private final PointF downPoint;
    private final PointF movePoint;
    /**
     * Image point under the pinch midpoint when the pinch began; handlePinch keeps it at the same
     * view offset from the center.
     */
    private final PointF pinchImagePoint;
    private final PointF pinchViewPoint;
    private final PointF startPoint;
    private float pinchStartDistance;
    private float startScale;
    private final PointF startCenter;

    private int orientation;
    /**
     * Extra rotation in degrees added by rotate() on top of the bitmap's own orientation.
     */
    private int rotation;

    private final int padding;
    private final int pinchSlop;
    private final int outerBorderColor;
    private final int innerBorderColor;
    private final int textPadding;
    private final int textMargin;
    private final int textColor;
    private final int infoBackgroundColor;

    private final TextPaint textPaint;

    private final TextPaint infoPaint;
    /**
     * Where the image sits in the canvas before it is scaled; updateVisibleRect derives it from
     * center and scale.
     */
    private final RectF imageRect;
    /**
     * Displayed image size from the origin, with width and height swapped for transposed
     * orientations.
     */
    private final Rect imageBounds;

    private float visibleWidth;
    private float visibleHeight;
    private boolean syncEnabled;
    private boolean syncOverlay;
    private boolean touching;
    private boolean textFastModeOnly;
    private String ellipsizedText;
    private int cachedTextWidth;
    private final Rect textBounds;
    private String infoText;
    private ZoomView partner;
    private final WeakHandler handler;
    /**
     * Relative scale and offsets used only while sync is off; 1, 0, 0 make syncFromPartner copy
     * the partner exactly.
     */
    private float syncScale;
    private float syncOffsetX;
    private float syncOffsetY;
    private final RectF tempRect;

    public ZoomView(Context context) {
        this(context, null);
    }

    public ZoomView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.center = new PointF();
        this.imageRect = new RectF();
        this.imageBounds = new Rect();
        this.maxScale = 8.0f;
        this.minScale = 1.0f;
        this.visibleRect = new RectF();
        this.syncEnabled = true;
        this.downPoint = new PointF();
        this.movePoint = new PointF();
        this.pinchImagePoint = new PointF();
        this.pinchViewPoint = new PointF();
        this.startPoint = new PointF();
        this.pinchStartDistance = 1.0f;
        this.startCenter = new PointF();
        this.cachedTextWidth = -1;
        this.textBounds = new Rect();
        this.handler = new WeakHandler(this);
        this.syncScale = 1.0f;
        this.syncOffsetX = 0.0f;
        this.syncOffsetY = 0.0f;
        this.tempRect = new RectF();

        this.padding = ResourceUtils.getDimenPixels(context, DimenIds.viewPadding);
        this.pinchSlop = ResourceUtils.getDimenPixels(context, DimenIds.pinchSlop);
        this.outerBorderColor = ResourceUtils.getColor(context, ColorRes.borderOuter);
        this.innerBorderColor = ResourceUtils.getColor(context, ColorRes.borderInner);
        this.textPadding = ResourceUtils.dpToPx(context, 8);
        this.textMargin = ResourceUtils.dpToPx(context, 4);
        this.infoBackgroundColor = ResourceUtils.getColor(context, ColorRes.labelBackground);
        this.textColor = ResourceUtils.getColor(context, ColorRes.labelText);

        this.bitmapHolder = new BitmapHolder(context);
        this.bitmapPaint = new Paint();
        this.bitmapPaint.setAntiAlias(true);
        this.bitmapPaint.setDither(false);
        this.bitmapPaint.setFilterBitmap(true);

        this.borderPaint = new Paint();
        this.borderPaint.setAntiAlias(true);
        this.borderPaint.setDither(false);
        this.borderPaint.setFilterBitmap(false);
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setStrokeWidth(0.0f);

        this.textPaint = new TextPaint();
        this.textPaint.setAntiAlias(true);
        this.textPaint.setDither(false);
        this.textPaint.setFilterBitmap(true);
        this.textPaint.setColor(this.textColor);
        this.textPaint.setStyle(Paint.Style.FILL);
        this.textPaint.setTextSize(ResourceUtils.getDefaultTextSize(context));

        this.infoPaint = new TextPaint();
        this.infoPaint.setAntiAlias(true);
        this.infoPaint.setDither(false);
        this.infoPaint.setFilterBitmap(true);
        this.infoPaint.setColor(this.textColor);
        this.infoPaint.setStyle(Paint.Style.FILL);
        this.infoPaint.setTextSize(ResourceUtils.dpToPx(context, 14));
    }

    private void resetSyncTransform() {
        this.syncScale = 1.0f;
        this.syncOffsetX = 0.0f;
        this.syncOffsetY = 0.0f;
    }

    /**
     * Limits the center so the visible area, less padding, stays on the image. Half the visible
     * extent in image pixels is (evenSize - 2 * padding) / 2 / scale: a 1000 px wide view with 20
     * px padding at scale 2 gives 240, so a 2000 px image keeps x in [240, 1760]. On an axis where
     * the image is smaller than the view, the center is pinned to the image middle. Returns
     * whether the center changed, so callers can skip redraw and sync.
     */
    private boolean clampCenter(float centerX, float centerY) {
        float x;
        float y;
        int evenWidth = getEvenWidth();
        int evenHeight = getEvenHeight();
        // Without a measured size there is nothing to clamp against, so the image middle is used.
        if (evenWidth <= 0 || evenHeight <= 0) {
            x = (this.imageBounds.left + this.imageBounds.right) * 0.5f;
            y = (this.imageBounds.top + this.imageBounds.bottom) * 0.5f;
        } else {
            float halfWidth = ((evenWidth - (this.padding * 2)) / 2.0f) / this.scale;
            float halfHeight = ((evenHeight - (this.padding * 2)) / 2.0f) / this.scale;
            float minX = this.imageBounds.left + halfWidth;
            float maxX = this.imageBounds.right - halfWidth;
            float minY = this.imageBounds.top + halfHeight;
            float maxY = this.imageBounds.bottom - halfHeight;
            if (minX >= maxX) {
                x = (this.imageBounds.left + this.imageBounds.right) * 0.5f;
            } else {
                x = Math.min(Math.max(centerX, minX), maxX);
            }
            if (minY >= maxY) {
                y = (this.imageBounds.top + this.imageBounds.bottom) * 0.5f;
            } else {
                y = Math.min(Math.max(centerY, minY), maxY);
            }
        }
        if (x == this.center.x && y == this.center.y) {
            return false;
        }
        this.center.x = x;
        this.center.y = y;
        return true;
    }

    /**
     * Picks the largest scale that fits the image into the padded area. With 960x1560 available
     * and a 4000x3000 image, min(0.24, 0.52) gives 0.24, which then passes the clamp to [minScale,
     * 8]. Without allowEnlarge a small image stays at 1. Returns false and uses scale 1 when the
     * view or image has no size.
     */
    private boolean fitToView(boolean allowEnlarge) {
        int availableWidth = getEvenWidth() - (this.padding * 2);
        int availableHeight = getEvenHeight() - (this.padding * 2);
        int imageWidth = this.imageBounds.width();
        int imageHeight = this.imageBounds.height();
        if (availableWidth <= 0 || availableHeight <= 0 || imageWidth <= 0 || imageHeight <= 0) {
            this.scale = 1.0f;
            clampCenter(this.imageBounds.centerX(), this.imageBounds.centerY());
            syncPartner();
            return false;
        }
        float fitScale = Math.min((float) availableWidth / imageWidth, (float) availableHeight / imageHeight);
        if (!allowEnlarge && fitScale > 1.0f) {
            fitScale = 1.0f;
        }
        this.scale = Math.min(Math.max(fitScale, this.minScale), 8.0f);
        clampCenter(this.imageBounds.centerX(), this.imageBounds.centerY());
        syncPartner();
        return true;
    }

    /**
     * Takes the finger's current image-space point, which is measured against the already shifted
     * imageRect. At scale 2, a 10 px move to the right puts it 5 units past downPoint, so the
     * center moves 5 units left. refreshViewport then moves imageRect so the next move is measured
     * from the new position.
     */
    private boolean dragBy(float x, float y) {
        float deltaX = this.downPoint.x - x;
        float deltaY = this.downPoint.y - y;
        if (clampCenter(this.center.x + deltaX, this.center.y + deltaY)) {
            refreshViewport();
            scheduleInvalidate();
            syncPartner();
        }
        return true;
    }

    private boolean handleCancel(MotionEvent event) {
        return endTouch(event, true);
    }

    /**
     * Converts the touch to image space, starts a drag, and locks the partner against its own
     * gestures until endTouch.
     */
    private boolean handleDown(MotionEvent event) {
        if (!hasBitmap()) {
            return false;
        }
        float eventX = event.getX();
        float eventY = event.getY();
        startDrag(eventX / this.scale - this.imageRect.left,
                eventY / this.scale - this.imageRect.top,
                eventX, eventY);
        if (this.partner != null) {
            this.partner.touchLocked = true;
        }
        return true;
    }

    private boolean handleMove(MotionEvent event) {
        if (!hasBitmap()) {
            return false;
        }
        float eventX = event.getX();
        float eventY = event.getY();
        float localX = eventX / this.scale - this.imageRect.left;
        float localY = eventY / this.scale - this.imageRect.top;
        if (this.touchMode == 1) {
            return dragBy(localX, localY);
        }
        if (this.touchMode == 2) {
            return handlePinch(event);
        }
        return false;
    }

    /**
     * A second finger starts a pinch only if the fingers are farther apart than pinchSlop, because
     * the distance becomes the divisor of the scale factor. The event is consumed even below the
     * slop. startScale is left as set by the last startDrag.
     */
    private boolean handlePointerDown(MotionEvent event) {
        if (!hasBitmap()) {
            return false;
        }
        if (this.touchMode == 2) {
            return false;
        }
        this.pinchStartDistance = spacing(event);
        if (this.pinchStartDistance > this.pinchSlop) {
            midpoint(this.pinchViewPoint, event);
            this.pinchImagePoint.x = (this.pinchViewPoint.x / this.scale) - this.imageRect.left;
            this.pinchImagePoint.y = (this.pinchViewPoint.y / this.scale) - this.imageRect.top;
            this.startCenter.set(this.center.x, this.center.y);
            this.touchMode = 2;
        }
        return true;
    }

    /**
     * Bits 8 to 15 of the action hold the index of the lifted pointer. If index 0 went up, pointer
     * 1 is used, otherwise pointer 0. Restarting the drag from that pointer's position sets
     * touchMode to 1, which ends the pinch without a jump.
     */
    private boolean handlePointerUp(MotionEvent event) {
        // Continue dragging with the pointer that remains down
        int pointerIndex;
        int action = event.getAction();
        if (((action & 0xFF00) >> 8) == 0) {
            pointerIndex = 1;
        } else {
            pointerIndex = 0;
        }
        float pointerX = event.getX(pointerIndex);
        float pointerY = event.getY(pointerIndex);
        startDrag(pointerX / this.scale - this.imageRect.left,
                pointerY / this.scale - this.imageRect.top,
                pointerX, pointerY);
        scheduleInvalidate();
        return true;
    }

    private boolean handleUp(MotionEvent event) {
        return endTouch(event, false);
    }

    private void midpoint(PointF result, MotionEvent event) {
        float x = (event.getX(0) + event.getX(1)) / 2.0f;
        float y = (event.getY(0) + event.getY(1)) / 2.0f;
        result.set(x, y);
    }

    /**
     * Returns 0 if the event does not hold two pointers; that is below any positive slop, so no
     * pinch starts.
     */
    private float spacing(MotionEvent event) {
        try {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt((x * x) + (y * y));
        } catch (IllegalArgumentException e) {
            Log2.logError(e);
            return 0.0f;
        }
    }

    private void startDrag(float localX, float localY, float eventX, float eventY) {
        this.downPoint.set(localX, localY);
        this.movePoint.set(eventX, eventY);
        this.startPoint.set(this.downPoint);
        this.startScale = this.scale;
        this.startCenter.set(this.center.x, this.center.y);
        this.touchMode = 1;
    }

    /**
     * visibleRect is in pre-scale units, but the canvas here is not scaled, so each edge is
     * multiplied by scale. The outer color is drawn one pixel outside the inner one, and stroke
     * width 0 draws a hairline.
     */
    private void drawBorder(Canvas canvas) {
        if ((this.backgroundMode & 1) == 0) {
            return;
        }
        float left = this.visibleRect.left;
        float top = this.visibleRect.top * this.scale;
        float right = this.visibleRect.right * this.scale;
        float bottom = this.visibleRect.bottom * this.scale;
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setColor(this.innerBorderColor);
        canvas.drawRect((int) (this.scale * left), (int) top, (int) right, (int) bottom, this.borderPaint);
        this.borderPaint.setColor(this.outerBorderColor);
        canvas.drawRect((int) (this.scale * left) - 1, (int) top - 1, (int) right + 1, (int) bottom + 1, this.borderPaint);
    }

    /**
     * Centers a box at the top edge. Padding is 20% of the line height, and the baseline sits at
     * padding minus the ascent, which is negative.
     */
    private void drawInfoLabel(Canvas canvas, int evenWidth, String text) {
        float textWidth = this.infoPaint.measureText(text);
        float textHeight = this.infoPaint.descent() - this.infoPaint.ascent();
        float padding = 0.2f * textHeight;
        float boxWidth = textWidth + (2.0f * padding);
        float boxLeft = (evenWidth - boxWidth) / 2.0f;
        this.infoPaint.setColor(this.infoBackgroundColor);
        canvas.drawRect(boxLeft, 0.0f, boxLeft + boxWidth, (2.0f * padding) + textHeight, this.infoPaint);
        this.infoPaint.setColor(this.textColor);
        canvas.drawText(text, padding + boxLeft, padding - this.infoPaint.ascent(), this.infoPaint);
    }

    /**
     * A cancelled drag puts the center back where the gesture began. Every end clears the mode and
     * unlocks and redraws the partner.
     */
    private boolean endTouch(MotionEvent event, boolean restoreCenter) {
        if (this.touchMode == 1 && restoreCenter && !this.startCenter.equals(this.center)) {
            Log2.debug(this, "restore mClipCenter");
            this.center.set(this.startCenter);
            refreshViewport();
            syncPartner();
        }
        this.touchMode = 0;
        scheduleInvalidate();
        if (this.partner != null) {
            this.partner.touchLocked = false;
            this.partner.scheduleInvalidate();
        }
        return true;
    }

    /**
     * Drops an odd last pixel so that halving the size gives whole pixels.
     */
    private int getEvenHeight() {
        int height = getHeight();
        if (height % 2 == 1) {
            return height - 1;
        }
        return height;
    }

    private int getEvenWidth() {
        int width = getWidth();
        if (width % 2 == 1) {
            return width - 1;
        }
        return width;
    }

    private boolean hasBitmap() {
        return this.bitmapHolder.hasBitmap();
    }

    /**
     * Smallest allowed scale is the one that fits the image into half the view, kept within [0.01,
     * 1]. A 1000x1600 view and a 4000x3000 image give min(500/4000, 800/3000) = 0.125.
     */
    private float getMinimumValueOfScale() {
        float viewHalfWidth = getEvenWidth() / 2.0f;
        float viewHalfHeight = getEvenHeight() / 2.0f;
        float imageWidth = this.imageBounds.width();
        float imageHeight = this.imageBounds.height();
        if (viewHalfWidth <= 0.0f || viewHalfHeight <= 0.0f || imageWidth <= 0.0f || imageHeight <= 0.0f) {
            return 1.0f;
        }
        return Math.min(Math.max(Math.min(viewHalfWidth / imageWidth, viewHalfHeight / imageHeight), 0.01f), 1.0f);
    }

    private void refreshViewport() {
        int evenWidth = getEvenWidth();
        int evenHeight = getEvenHeight();
        if (evenWidth > 0 && evenHeight > 0) {
            updateVisibleRect(evenWidth, evenHeight);
        }
    }

    /**
     * Places imageRect so that center lands in the view middle once the canvas is scaled. For a
     * 1000 px view at scale 2, visibleWidth is 500; center x 800 gives left = 250 - 800 = -550,
     * and (-550 + 800) * 2 = 500, the middle. The percent changes only together with the
     * rectangle.
     */
    private void updateVisibleRect(int evenWidth, int evenHeight) {
        this.visibleWidth = evenWidth / this.scale;
        this.visibleHeight = evenHeight / this.scale;
        this.tempRect.left = (this.visibleWidth / 2.0f) - this.center.x;
        this.tempRect.top = (this.visibleHeight / 2.0f) - this.center.y;
        this.tempRect.right = this.tempRect.left + this.imageBounds.width();
        this.tempRect.bottom = this.tempRect.top + this.imageBounds.height();
        if (this.tempRect.left != this.imageRect.left
                || this.tempRect.top != this.imageRect.top
                || this.tempRect.right != this.imageRect.right
                || this.tempRect.bottom != this.imageRect.bottom) {
            this.imageRect.set(this.tempRect);
            int percent = Math.round(this.scale * 100.0f);
            if (percent != this.zoomPercent) {
                this.zoomPercent = percent;
            }
        }
        this.visibleRect.set(this.imageRect);
    }

    /**
     * The new center equals P - (P - C) / f, where P is pinchImagePoint, C is startCenter and f is
     * the distance ratio. With C = 500, P = 600 and f = 2 this gives 550: P is now 50 image pixels
     * from the center at twice the scale, so it stays at the same view offset.
     */
    private boolean handlePinch(MotionEvent event) {
        float distance = spacing(event);
        if (distance > this.pinchSlop) {
            float scaleFactor = distance / this.pinchStartDistance;
            float mappedCenterX = this.startCenter.x - ((this.pinchImagePoint.x - this.startCenter.x) / scaleFactor
                    + this.startCenter.x - this.pinchImagePoint.x);
            float mappedCenterY = this.startCenter.y - ((this.pinchImagePoint.y - this.startCenter.y) / scaleFactor
                    + this.startCenter.y - this.pinchImagePoint.y);
            float nextScale = Math.min(Math.max(this.startScale * scaleFactor, this.minScale), 8.0f);
            if (nextScale != this.scale) {
                this.scale = nextScale;
                clampCenter(mappedCenterX, mappedCenterY);
                scheduleInvalidate();
                syncPartner();
            }
        }
        return true;
    }

    /**
     * Encodes bit 1 as the token "box,"; any other bit gives no text.
     */
    public static String flagsToString(int flags) {
        String result = "";
        if ((flags & 1) != 0) {
            result = result + "box,";
        }
        return result;
    }

    /**
     * Null counts as empty and gives 0. Any string containing "box" gives bit 1.
     */
    public static int hasBoxFlag(String value) {
        if (value == null) {
            value = "";
        }
        return value.contains("box") ? 1 : 0;
    }

    /**
     * For an orientation with a transform, the canvas moves to the frame center, adds the extra
     * rotation, mirrors if flipped, rotates by the orientation angle, then moves back by half the
     * bitmap's own size. Bounds are swapped for transposed images, so their halves are swapped
     * back here. Without a transform, the extra rotation turns about the frame center and drawing
     * starts at the frame's top-left.
     */
    private void applyOrientation(Canvas canvas, RectF frame, Rect bounds, int orientationValue, int extraRotation) {
        if (ImageOrientation.hasTransform(orientationValue)) {
            float halfWidth = bounds.width() * 0.5f;
            float halfHeight = bounds.height() * 0.5f;
            canvas.translate(frame.centerX(), frame.centerY());
            canvas.rotate(extraRotation);
            if (ImageOrientation.isFlipped(orientationValue)) {
                canvas.scale(-1.0f, 1.0f);
            }
            canvas.rotate(ImageOrientation.rotationDegrees(orientationValue));
            if (ImageOrientation.isTransposed(orientationValue)) {
                canvas.translate(-halfHeight, -halfWidth);
            } else {
                canvas.translate(-halfWidth, -halfHeight);
            }
            return;
        }
        canvas.rotate(extraRotation, frame.centerX(), frame.centerY());
        canvas.translate(frame.left, frame.top);
    }

    /**
     * Resets scale, gesture display and rotation for the new bitmap, and sets minScale from the
     * displayed size. The actual fit waits for onDraw through pendingReset.
     */
    private synchronized void resetForBitmap() {
        int width = this.bitmapHolder.getWidth();
        int height = this.bitmapHolder.getHeight();
        this.scale = 1.0f;
        this.zoomPercent = 0;
        this.touching = false;
        if (ImageOrientation.isTransposed(this.orientation)) {
            this.imageRect.set(0.0f, 0.0f, height, width);
            this.imageBounds.set(0, 0, height, width);
        } else {
            this.imageRect.set(0.0f, 0.0f, width, height);
            this.imageBounds.set(0, 0, width, height);
        }
        this.minScale = getMinimumValueOfScale();
        this.pendingReset = true;
        this.rotation = 0;
        resetSyncTransform();
    }

    public synchronized int getBackgroundMode() {
        return this.backgroundMode;
    }

    public boolean getSyncEnabled() {
        return this.syncEnabled;
    }

    public int getZoom() {
        return this.zoomPercent;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewUtils.applyAttachedWindow(this);
    }

    @Override 
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasBitmap()) {
            return;
        }
        // Fitting is done here because the view size is known only once it has been laid out.
        if (this.pendingReset) {
            this.pendingReset = false;
            fitToView(false);
        }
        canvas.save();
        int evenWidth = getEvenWidth();
        int evenHeight = getEvenHeight();
        updateVisibleRect(evenWidth, evenHeight);
        canvas.save();
        // In overlay mode, the partner's bitmap is drawn here with the partner's scale, rectangle
        // and orientation, in place of this view's own bitmap.
        if (this.partner != null && this.syncOverlay && this.partner.hasBitmap()) {
            canvas.scale(this.partner.scale, this.partner.scale, 0.0f, 0.0f);
            // Filtering is turned off above 2x or during a gesture, then turned back on after the
            // draw.
            this.bitmapPaint.setFilterBitmap(!(this.partner.scale > 2.0f) && !this.touching);
            applyOrientation(canvas, this.partner.imageRect, this.partner.imageBounds, this.partner.orientation, this.partner.rotation);
            BitmapUtils.drawBitmap(canvas, this.partner.bitmapHolder.getBitmap(), 0.0f, 0.0f, this.bitmapPaint, true);
        } else {
            canvas.scale(this.scale, this.scale, 0.0f, 0.0f);
            this.bitmapPaint.setFilterBitmap(!(this.scale > 2.0f) && !this.touching);
            applyOrientation(canvas, this.imageRect, this.imageBounds, this.orientation, this.rotation);
            BitmapUtils.drawBitmap(canvas, this.bitmapHolder.getBitmap(), 0.0f, 0.0f, this.bitmapPaint, true);
        }
        this.bitmapPaint.setFilterBitmap(true);
        canvas.restore();
        // With fast-mode-only set, the caption appears only while touching.
        if (this.infoText != null && !this.infoText.isEmpty() && (!this.textFastModeOnly || this.touching)) {
            // The middle-ellipsized caption, limited to half the width, and its bounds are cached
            // until the width or the text changes.
            if (this.ellipsizedText == null || evenWidth != this.cachedTextWidth) {
                this.cachedTextWidth = evenWidth;
                CharSequence ellipsized = TextUtils.ellipsize(this.infoText, this.textPaint, evenWidth * 0.5f, TextUtils.TruncateAt.MIDDLE);
                this.ellipsizedText = ellipsized.toString();
                this.textPaint.getTextBounds(this.ellipsizedText, 0, this.ellipsizedText.length(), this.textBounds);
            }
            float textWidth = this.textBounds.width();
            float textHeight = this.textBounds.height();
            float textLeft = (evenWidth / 2.0f) - (textWidth / 2.0f);
            float textTop = (evenHeight - this.textMargin - this.textPadding) - textHeight;
            this.textPaint.setColor(this.infoBackgroundColor);
            canvas.drawRoundRect(textLeft - this.textPadding, textTop - this.textPadding,
                    textWidth + textLeft + this.textPadding, textHeight + textTop + this.textPadding,
                    this.textPadding, this.textPadding, this.textPaint);
            this.textPaint.setColor(this.textColor);
            // Subtracting the bounds' left and top places the glyphs' box exactly at textLeft and
            // textTop.
            canvas.drawText(this.ellipsizedText, textLeft - this.textBounds.left, textTop - this.textBounds.top, this.textPaint);
        }
        if (this.touching) {
            String text = Formats.formatDimensions(this.imageBounds.width(), this.imageBounds.height())
                    + " - "
                    + Formats.formatPercentHundredthsLong(this.zoomPercent);
            drawInfoLabel(canvas, evenWidth, text);
        }
        drawBorder(canvas);
        canvas.restore();
    }

    @Override 
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            this.minScale = getMinimumValueOfScale();
            this.scale = Math.min(Math.max(this.scale, this.minScale), 8.0f);
            clampCenter(this.center.x, this.center.y);
            syncPartner();
        }
    }

    @Override 
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Input is refused only while the partner is free. If both views are locked, that
                // state is left over, so this view clears its own lock and proceeds.
                if (this.touchLocked) {
                    if (!this.partner.touchLocked) {
                        return false;
                    }
                    this.touchLocked = false;
                }
                // Marks both views as touching, which changes filtering and label drawing in both.
                this.touching = true;
                if (this.partner != null) {
                    this.partner.touching = true;
                }
                if (handleDown(event)) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (this.touchLocked) {
                    return false;
                }
                if (handlePointerDown(event)) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (handlePointerUp(event)) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.touchLocked) {
                    return false;
                }
                if (handleMove(event)) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                this.touching = false;
                if (this.partner != null) {
                    this.partner.touching = false;
                }
                if (handleCancel(event)) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                this.touching = false;
                if (this.partner != null) {
                    this.partner.touching = false;
                }
                if (handleUp(event)) {
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Links both views to each other, and does not link a view to itself.
     */
    public void linkPartner(ZoomView partnerView) {
        if (partnerView != this) {
            this.partner = partnerView;
            partnerView.partner = this;
        }
    }

    public void setBitmap(Bitmap bitmap) {
        setBitmapWithOrientation(bitmap, 0);
    }

    /**
     * Releases the old bitmap first. If the partner already shows a fitted image, this view copies
     * its scale and its center offset from the image middle and skips the pending fit, so both
     * show matching regions.
     */
    public synchronized void setBitmapWithOrientation(Bitmap bitmap, int orientationValue) {
        this.bitmapHolder.release();
        this.bitmapHolder.setBitmap(bitmap);
        this.orientation = orientationValue;
        resetForBitmap();
        if (this.partner != null && this.partner.hasBitmap() && !this.partner.pendingReset) {
            this.pendingReset = false;
            this.scale = Math.max(this.minScale, Math.min(this.partner.scale, 8.0f));
            float relativeX = this.partner.center.x - this.partner.imageBounds.centerX();
            float relativeY = this.partner.center.y - this.partner.imageBounds.centerY();
            clampCenter(this.imageBounds.centerX() + relativeX, this.imageBounds.centerY() + relativeY);
        }
        scheduleInvalidate();
    }

    /**
     * Stores how this view differs from its partner so that later syncFromPartner calls keep that
     * difference. syncScale is the ratio of the two scales; each offset is this view's center
     * offset times syncScale, minus the partner's offset. It is only used while sync is off;
     * otherwise the values are reset to 1, 0, 0.
     */
    private void computeSyncOffset() {
        if (this.partner != null && this.partner.hasBitmap() && !this.syncEnabled && this.partner.scale > 0.0f) {
            this.syncScale = this.scale / this.partner.scale;
            this.syncOffsetX = (this.center.x - this.imageBounds.centerX()) * this.syncScale
                    - (this.partner.center.x - this.partner.imageBounds.centerX());
            this.syncOffsetY = (this.center.y - this.imageBounds.centerY()) * this.syncScale
                    - (this.partner.center.y - this.partner.imageBounds.centerY());
            return;
        }
        resetSyncTransform();
    }

    /**
     * Offsets are measured from each image's middle, so images of different sizes line up on their
     * centers. With sync off, both views only refresh their relative offsets.
     */
    private void syncPartner() {
        if (this.partner != null && this.partner.hasBitmap()) {
            if (this.syncEnabled) {
                this.partner.syncFromPartner(this.scale,
                        this.center.x - this.imageBounds.centerX(),
                        this.center.y - this.imageBounds.centerY());
            } else {
                computeSyncOffset();
                this.partner.computeSyncOffset();
            }
        }
    }

    /**
     * Reverses computeSyncOffset. With own scale 2, partner scale 1, own offset 30 and partner
     * offset 10, syncScale is 2 and syncOffsetX is 60 - 10 = 50. A later partner offset of 10 then
     * gives (10 + 50) / 2 = 30, and a partner scale of 1 gives scale 2.
     */
    private void syncFromPartner(float otherScale, float otherOffsetX, float otherOffsetY) {
        float adjustedOffsetX = (otherOffsetX + this.syncOffsetX) / this.syncScale;
        float adjustedOffsetY = (otherOffsetY + this.syncOffsetY) / this.syncScale;
        this.scale = Math.max(this.minScale, Math.min(otherScale * this.syncScale, 8.0f));
        clampCenter(this.imageBounds.centerX() + adjustedOffsetX, this.imageBounds.centerY() + adjustedOffsetY);
        scheduleInvalidate();
    }

    /**
     * Turning sync on drops the stored difference and pushes this view's state to the partner.
     * Turning it off records the current difference.
     */
    public void setSyncEnabled(boolean enabled) {
        this.syncEnabled = enabled;
        if (enabled) {
            resetSyncTransform();
            syncPartner();
        } else {
            computeSyncOffset();
        }
    }

    public void setSyncOverlayEnabled(boolean enabled) {
        if (this.syncOverlay != enabled) {
            this.syncOverlay = enabled;
            scheduleInvalidate();
        }
    }

    public synchronized void setText(String text) {
        this.infoText = text;
        this.ellipsizedText = null;
        this.cachedTextWidth = -1;
    }

    public void setTextVisibleInFastModeOnly(boolean fastModeOnly) {
        this.textFastModeOnly = fastModeOnly;
    }

    /**
     * Percent 150 gives scale 1.5, and 1000 is limited to 8. imageRect is rebuilt on the next
     * draw.
     */
    public void setZoom(int percent) {
        this.scale = Math.min(Math.max(percent / 100.0f, this.minScale), 8.0f);
        clampCenter(this.center.x, this.center.y);
        syncPartner();
        scheduleInvalidate();
    }

    /**
     * Returns the previous mode so the caller can restore it.
     */
    public synchronized int setBackgroundMode(int mode) {
        int oldMode = this.backgroundMode;
        if (mode != oldMode) {
            this.backgroundMode = mode;
        }
        return oldMode;
    }

    @Override 
    public void onMessage(WeakHandler messageHandler, Message message) {
        if (messageHandler == this.handler) {
            switch (message.what) {
                case 100:
                    messageHandler.removeMessages(message.what);
                    invalidate();
                    break;
            }
        }
    }

    public void scheduleInvalidate() {
        this.handler.sendEmptyMessageDelayed(100, 16L);
    }

    /**
     * Java's remainder keeps the sign, so turning left from 0 by 90 stores -90.
     */
    public synchronized void rotate(int angle) {
        this.rotation = (this.rotation + angle) % 360;
        scheduleInvalidate();
    }

    public void clearBitmap() {
        synchronized (this) {
            this.bitmapHolder.release();
        }
    }
}
