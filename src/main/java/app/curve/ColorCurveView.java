/*
 * Provides an editable four-channel tone-curve overlay whose control points are stored as
 * fractions of a plot area inset by the point radius. Touch events select, drag, revert or commit
 * a point on the selected channel; the view then rebuilds that channel's curve and redraws it.
 * After each committed change, notifyChanged posts every channel's state together as one event.
 * Callers can also replace or read all curves as a string, a preset record, a byte array or a
 * loaded resource. The channel array and the selected channel are shared state, and most public
 * methods that touch them are synchronized.
 */
package app.curve;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;

import app.database.AppDatabase;
import lib.exception.LException;
import res.ColorRes;
import res.DimenIds;
import res.DrawableIds;
import util.ResourceUtils;

public class ColorCurveView
        extends GraphicObject
{
    /**
     * Index into channels, clamped to 0..3; 3 draws with fixedChannelColor, 0..2 with a computed
     * primary colour.
     */
    private int selectedChannel;
    /**
     * Index of the point being dragged in the selected channel, or -1 when no drag is active; each
     * drag helper checks it first.
     */
    private int selectedPoint = -1;
    /**
     * Normalized copy of the touched point from the moment of ACTION_DOWN, so finishDrag can put
     * the point back there.
     */
    private final PointF pointStart = new PointF();
    /**
     * Last touch position in plot space; dragPoint compares against it to skip events that did not
     * move.
     */
    private final PointF dragStart = new PointF();
    /**
     * Distance from the touched spot to the point centre, so the point keeps its place under the
     * finger instead of jumping to it.
     */
    private final PointF dragOffset = new PointF();

    /**
     * Four channel curves; notifyChanged and the codec calls always work on all four together.
     */
    private final CurveCodec.CurveChannel2[] channels = new CurveCodec.CurveChannel2[4];

    private final int pointRadius;
    private final int pointFillColor;
    private final int fixedChannelColor;
    private final int lineColorDark;
    private final int lineColorLight;
    private final int strokeWidth;
    private final int lightStrokeWidth;
    private final Path curvePath;
    private final Paint curvePaint;
    private final Paint pointPaint;
    private final Paint guidePaint;

    private Drawable resetIcon;
    private final int iconSize;

    /* ------------------------------------------------------------------------ */

    public ColorCurveView (CurveHostView icon)
    {
        super(icon);

        Context context = icon.getContext();
        int count = CurveCodec.defaultCount();
        this.channels[0] = new CurveCodec.CurveChannel2(count);
        this.channels[1] = new CurveCodec.CurveChannel2(count);
        this.channels[2] = new CurveCodec.CurveChannel2(count);
        this.channels[3] = new CurveCodec.CurveChannel2(count);
        // Selects channel 3 and resets every curve; cancel touches only channels and
        // selectedChannel, so it can run before the resource fields below are assigned.
        this.cancel();

        this.pointRadius = ResourceUtils.getDimensionPixel(context, DimenIds.pointRadius);
        this.pointFillColor = ResourceUtils.getColor(context, ColorRes.pointFillColor);
        this.fixedChannelColor = ResourceUtils.getColor(context, ColorRes.fixedChannelColor);
        this.lineColorDark = ResourceUtils.getColor(context, ColorRes.lineColorDark);
        this.lineColorLight = ResourceUtils.getColor(context, ColorRes.lineColorLight);

        this.strokeWidth = ResourceUtils.getStrokeWidth(context);
        this.lightStrokeWidth = ResourceUtils.getLightStrokeWidth(context);

        this.curvePath = new Path();

        Paint curvePaint = new Paint();
        curvePaint.setAntiAlias(true);
        curvePaint.setDither(false);
        curvePaint.setFilterBitmap(true);
        curvePaint.setColor(0xffffffff);
        curvePaint.setStyle(Paint.Style.STROKE);
        curvePaint.setStrokeJoin(Paint.Join.ROUND);
        curvePaint.setStrokeCap(Paint.Cap.ROUND);
        // Stroke width is set again before each draw pass, so this starting value is not used for
        // drawing.
        curvePaint.setStrokeWidth(0);
        this.curvePaint = curvePaint;

        Paint pointPaint = new Paint();
        pointPaint.setAntiAlias(true);
        pointPaint.setDither(false);
        pointPaint.setFilterBitmap(true);
        pointPaint.setStyle(Paint.Style.FILL);
        pointPaint.setStrokeJoin(Paint.Join.ROUND);
        pointPaint.setStrokeCap(Paint.Cap.ROUND);
        pointPaint.setStrokeWidth(0);
        this.pointPaint = pointPaint;

        Paint guidePaint = new Paint();
        guidePaint.setAntiAlias(true);
        guidePaint.setDither(false);
        guidePaint.setFilterBitmap(true);
        guidePaint.setColor(0xffffffff);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setStrokeJoin(Paint.Join.ROUND);
        guidePaint.setStrokeCap(Paint.Cap.ROUND);
        guidePaint.setStrokeWidth(0);
        int dashLen = ResourceUtils.dpToPx(context, 6);
        // Equal dash and gap, each 6 dp, for the dashed frame drawn around the plot area.
        guidePaint.setPathEffect(new DashPathEffect(new float[] {dashLen, dashLen}, 0));
        this.guidePaint = guidePaint;

        // A drawable that fails to load leaves resetIcon null; draw then skips the icon, but the
        // top-left touch square still works.
        try {
            this.resetIcon = ResourceUtils.loadDrawable(
                icon.getContext(), DrawableIds.resetIcon);
        }
        catch (Exception e) {
            this.resetIcon = null;
        }
        // Size of the square top-left hit area that toggles selection, and of the icon's bounds.
        this.iconSize = ResourceUtils.dpToPx(icon.getContext(), 48);
        if (this.resetIcon != null) {
            this.resetIcon.setBounds(0, 0, this.iconSize, this.iconSize);
        }
    }

    /* ------------------------------------------------------------------------ */

    private boolean findPointAt (float px, float py)
    {
        int width = getViewWidth();
        int height = getViewHeight();
        // Moves the touch into plot coordinates to match the canvas.translate(pointRadius + 1)
        // offset in draw; e.g. radius 10, touch 150 gives 140.
        float x = px - this.pointRadius;
        float y = py - this.pointRadius;
        this.selectedPoint = -1;
        PointF[] points = this.channels[this.selectedChannel].getPoints();
        for (int i = 0; i < points.length; i++) {
            PointF p = points[i];
            float pointX = p.x * width;
            float pointY = p.y * height;
            // Hit test uses a square of half-width pointRadius around each point, not a circle;
            // the first matching point wins.
            if (x > pointX - this.pointRadius && x < pointX + this.pointRadius &&
                y > pointY - this.pointRadius && y < pointY + this.pointRadius) {
                this.selectedPoint = i;
                this.pointStart.set(p);
                this.dragStart.set(x, y);
                // Records where inside the point the finger landed; dragPoint subtracts this so
                // the point moves by the finger's movement alone.
                this.dragOffset.set(x - pointX, y - pointY);
                break;
            }
        }
        return this.selectedPoint != -1;
    }

    /* ------------------------------------------------------------------------ */

    private void notifyChanged (Runnable afterEvent)
    {
        int[][] curves = new int[4][];
        for (int i = 0; i < this.channels.length; i++) {
            curves[i] = this.channels[i].getState();
        }
        postEvent(0, curves, afterEvent);
    }

    /* ------------------------------------------------------------------------ */

    private boolean finishDrag (float x, float y)
    {
        if (this.selectedPoint == -1) {
            return false;
        }
        // Runs on ACTION_CANCEL: puts the point back at its ACTION_DOWN position and redraws,
        // without posting a change event.
        this.channels[this.selectedChannel]
                .getPoints()[this.selectedPoint]
                .set(this.pointStart);
        this.channels[this.selectedChannel].recompute();
        this.selectedPoint = -1;
        invalidate();
        return true;
    }

    /* ------------------------------------------------------------------------ */

    private boolean cancelDrag (float x, float y)
    {
        if (this.selectedPoint == -1) {
            return false;
        }
        this.selectedPoint = -1;
        notifyChanged(null);
        return true;
    }

    /* ------------------------------------------------------------------------ */

    private boolean dragPoint (float px, float py)
    {
        if (this.selectedPoint == -1) {
            return false;
        }
        int width = getViewWidth();
        int height = getViewHeight();
        float x = px - this.pointRadius;
        float y = py - this.pointRadius;
        float dx = Math.abs(this.dragStart.x - x);
        float dy = Math.abs(this.dragStart.y - y);
        // Acts only when the touch moved since the last event; otherwise still returns true so the
        // gesture stays consumed.
        if (dx > 0 || dy > 0) {
            this.dragStart.set(x, y);
            x -= this.dragOffset.x;
            y -= this.dragOffset.y;
            PointF[] points = this.channels[this.selectedChannel].getPoints();
            // Returns false for an index outside the current point array, for example after the
            // points were replaced during a drag.
            if (this.selectedPoint < 0 || this.selectedPoint >=points.length) {
                return false;
            }
            float minX;
            float maxX;
            float minY;
            float maxY;
            // Inner points may move anywhere vertically, but each stays at least one radius from
            // its neighbours horizontally, so points keep their left-to-right order.
            if (this.selectedPoint > 0 && this.selectedPoint < points.length - 1) {
                minX = (points[this.selectedPoint - 1].x * width) + this.pointRadius;
                maxX = (points[this.selectedPoint + 1].x * width) - this.pointRadius;
                minY = 0;
                maxY = height;
            }
            else if (dx > dy) {
                // touching end-point in X direction
                if (this.selectedPoint <= 0) {
                    minX = 0;
                    maxX = (points[this.selectedPoint + 1].x * width) - this.pointRadius;
                }
                else {
                    minX = (points[this.selectedPoint - 1].x * width) + this.pointRadius;
                    maxX = width;
                }
                // A mostly horizontal drag moves an end point only once the finger is within one
                // radius of the top or bottom edge, where y snaps to 0 or height; elsewhere the
                // event is consumed and nothing moves.
                if (y < this.pointRadius) {
                    minY = 0;
                    maxY = 0;
                }
                else if (y > height - this.pointRadius){
                    minY = height;
                    maxY = height;
                }
                else {
                    return true;
                }
            }
            else {
                // touching end-point in Y direction
                minY = 0;
                maxY = height;
                if (this.selectedPoint <= 0) {
                    if (x < this.pointRadius) {
                        minX = 0;
                        maxX = 0;
                    }
                    else {
                        return true;
                    }
                }
                else {
                    if (x > width - this.pointRadius) {
                        minX = width;
                        maxX = width;
                    }
                    else {
                        return true;
                    }
                }
            }
            // Clamps to the chosen range and stores the point as a fraction; e.g. x 139 in a width
            // of 278 becomes 0.5.
            x = Math.min(Math.max(x, minX), maxX);
            y = Math.min(Math.max(y, minY), maxY);
            PointF p = points[this.selectedPoint];
            p.x = x / width;
            p.y = y / height;
            this.channels[this.selectedChannel].recompute();
            invalidate();
        }
        return true;
    }

    /* ------------------------------------------------------------------------ */

    public synchronized void setCurveFromString (String spec)
    {
        // Replaces every channel from the string, then posts the new state.
        CurveCodec.parseString(this.channels, spec);
        notifyChanged(null);
    }

    /* ------------------------------------------------------------------------ */

    public void setCurveFromSpec (AppDatabase.PresetRecord spec, Runnable afterEvent)
    {
        // Replaces every channel from the preset record and passes afterEvent on to the posted
        // event.
        CurveCodec.applyPreset(this.channels, spec);
        notifyChanged(afterEvent);
    }

    /* ------------------------------------------------------------------------ */

    public synchronized String getCurveString ()
    {
        return CurveCodec.serializeString(this.channels);
    }

    /* ------------------------------------------------------------------------ */

    public AppDatabase.PresetRecord getCurveSpec ()
    {
        return CurveCodec.toPreset(this.channels);
    }

    /* ------------------------------------------------------------------------ */

    public synchronized void setChannel (int channel)
    {
        // Clamps out-of-range values, so -1 selects channel 0 and 7 selects channel 3.
        this.selectedChannel = Math.min(Math.max(0, channel), 3);
        invalidate();
    }

    /* ------------------------------------------------------------------------ */

    public synchronized boolean addPointAt (int x, int y)
    {
        // Posts an event only when the codec reports that a point was added.
        if (!CurveCodec.addPoint(this.channels, x, y)) {
            return false;
        }
        notifyChanged(null);
        return true;
    }

    /* ------------------------------------------------------------------------ */

    @Override
    public int getViewHeight ()
    {
        // Removes pointRadius + 1 from both top and bottom so points at y = 0 or 1 draw whole;
        // e.g. 300 with radius 10 gives 278.
        return super.getViewHeight() - 2 * (this.pointRadius + 1);
    }

    /* ------------------------------------------------------------------------ */

    @Override
    public String getName()
    {
        return "ColorCurve";
    }

    /* ------------------------------------------------------------------------ */

    @Override
    public int getViewWidth ()
    {
        // Same inset as the height, matching the translation in draw and the offset in findPointAt
        // and dragPoint.
        return super.getViewWidth() - 2 * (this.pointRadius + 1);
    }

    /* ------------------------------------------------------------------------ */

    @Override
    public synchronized void draw (Canvas canvas)
    {
        // The icon draws on every pass, even when the curve editor is hidden.
        if (this.resetIcon != null) {
            this.resetIcon.draw(canvas);
        }

        if (!isSelected()) {
            return;
        }

        int width = getViewWidth();
        int height = getViewHeight();

        canvas.save();

        PointF[] points = this.channels[this.selectedChannel].getPoints();
        PointF[] corner1 = this.channels[this.selectedChannel].getControl1();
        PointF[] corner2 = this.channels[this.selectedChannel].getControl2();

        // Moves the origin to the inset plot area, so normalized points times the reduced width
        // and height land inside the view.
        canvas.translate(this.pointRadius + 1, this.pointRadius + 1);
        setPosition(this.pointRadius + 1, this.pointRadius + 1);

        // Channels 0, 1 and 2 shift a byte mask right by 8 bits each, giving 0xffff0000,
        // 0xff00ff00 and 0xff0000ff; channel 3 uses the resource colour.
        int color = this.selectedChannel >= 3
                ? this.fixedChannelColor
                : 0xff000000 | (0x00ff0000 >> (this.selectedChannel * 8));

        // draw the curve

        canvas.save();
        this.curvePath.reset();

        this.curvePath.moveTo(
            points[0].x * width, points[0].y * height);

        // Each segment i-1 to i is a cubic through that segment's two control points from the
        // channel; a channel with one point draws only the moveTo.
        for (int i = 1; i < points.length; i++) {
            this.curvePath.cubicTo(
                corner1[i - 1].x * width, corner1[i - 1].y * height,
                corner2[i - 1].x * width, corner2[i - 1].y * height,
                points[i].x * width, points[i].y * height);
        }

        // Clips the curve to the plot area so control-point overshoot cannot draw outside it.
        canvas.clipRect(0, 0, width, height);
        // Draws the same path twice, light colour first and dark colour on top, so the curve
        // stands out on light and dark images.
        this.curvePaint.setColor(this.lineColorLight);
        this.curvePaint.setStrokeWidth(this.lightStrokeWidth);
        canvas.drawPath(this.curvePath, this.curvePaint);

        this.curvePaint.setColor(this.lineColorDark);
        this.curvePaint.setStrokeWidth(this.strokeWidth);
        canvas.drawPath(this.curvePath, this.curvePaint);

        canvas.restore();

        // draw filled points

        this.pointPaint.setStyle(Paint.Style.FILL);
        this.pointPaint.setColor(this.pointFillColor);

        // Fills every point first so the outlines drawn in the next loop sit on top of a solid
        // centre.
        for (int i = 0; i < points.length; i++) {
            float px = points[i].x * width;
            float py = points[i].y * height;
            canvas.drawCircle(px, py, this.pointRadius, this.pointPaint);
            invalidateCircle(px, py, this.pointRadius);
        }

        // draw circle points

        this.pointPaint.setStyle(Paint.Style.STROKE);
        this.pointPaint.setColor(color);
        this.pointPaint.setStrokeWidth(this.strokeWidth);

        for (int i = 0; i < points.length; i++) {
            PointF p = points[i];
            canvas.drawCircle(p.x * width, p.y * height, this.pointRadius, this.pointPaint);
        }

        // draw rectangle

        this.guidePaint.setColor(this.lineColorLight);
        this.guidePaint.setStrokeWidth(this.lightStrokeWidth);
        // Dashed frame around the plot area, drawn light then dark like the curve.
        canvas.drawRect(0, 0, width, height, this.guidePaint);

        this.guidePaint.setColor(this.lineColorDark);
        this.guidePaint.setStrokeWidth(this.strokeWidth);
        canvas.drawRect(0, 0, width, height, this.guidePaint);

        // Matches the save made before the translation.
        canvas.restore();
    }

    /* ------------------------------------------------------------------------ */

    @Override
    public boolean handleTouch (int event, float x, float y)
    {
        // While selected, gesture events go to the drag helpers; any event they do not consume
        // falls through to the icon hit test.
        if (isSelected()) {
            switch (event) {
                case MotionEvent.ACTION_CANCEL:
                    if (finishDrag(x, y)) {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    if (findPointAt(x, y)) {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (dragPoint(x, y)) {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (cancelDrag(x, y)) {
                        return true;
                    }
                    break;
            }
        }
        // An unconsumed ACTION_DOWN inside the top-left iconSize square toggles whether the editor
        // is shown.
        if (event == MotionEvent.ACTION_DOWN && x >= 0 && x < this.iconSize &&
                y >= 0 && y < this.iconSize) {
            setSelected(!isSelected());
            return true;
        }
        return false;
    }

    /* ------------------------------------------------------------------------ */

    @Override
    public synchronized void cancel ()
    {
        // Leaves the channel-3 curve selected and puts every curve back to its reset state,
        // without posting an event.
        this.selectedChannel = 3;
        for (int i = 0; i < this.channels.length; i++) {
            this.channels[i].reset();
        }
    }

    /* ------------------------------------------------------------------------ */

    public int getChannel ()
    {
        return this.selectedChannel;
    }

    /* ------------------------------------------------------------------------ */

    public synchronized int getPointCount (int channel)
    {
        return this.channels[channel].getPoints().length;
    }

    /* ------------------------------------------------------------------------ */

    public synchronized float getEndValue ()
    {
        PointF[] points = this.channels[this.selectedChannel].getPoints();
        // Returns the y fraction of the last point of the selected channel, or 0 when it has no
        // points.
        return points.length > 0 ? points[points.length - 1].y : 0;
    }

    /* ------------------------------------------------------------------------ */

    public byte[] toBytes ()
    {
        return CurveCodec.encode(this.channels);
    }

    /* ------------------------------------------------------------------------ */

    public synchronized void resetCurves ()
    {
        for (int i = 0; i < this.channels.length; i++) {
            this.channels[i].reset();
        }
        notifyChanged(null);
    }

    /* ------------------------------------------------------------------------ */

    public synchronized void resetChannel (int channel)
    {
        // Channel indices outside 0..3 are ignored without posting an event.
        if (channel < 0 || channel >= 4) {
            return;
        }
        this.channels[channel].reset();
        notifyChanged(null);
    }

    /* ------------------------------------------------------------------------ */

    public void loadCurve (Context context, Uri uri)
            throws LException
    {
        // Posts an event only if load returns normally; an LException is thrown before
        // notifyChanged runs.
        CurveCodec.load(this.channels, context, uri);
        notifyChanged(null);
    }

    /* ------------------------------------------------------------------------ */
}
