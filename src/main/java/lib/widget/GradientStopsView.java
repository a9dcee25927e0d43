/*
 * Edits a multi-stop color gradient. A horizontal track previews the gradient, and under it one
 * circular thumb marks each stop. A band at the bottom shows a label and also acts as the drop
 * zone that deletes a dragged stop. Stops live in a fixed pool of 15 ColorStop slots, and the
 * first stopCount of them are in use. rebuildStops copies those slots into a position-sorted list
 * and refreshes the colors/positions arrays that onDraw and the getters use. onTouchEvent calls
 * tryStartDrag, dragTo, endDrag or cancelDrag, which share selectedIndex. Adding, removing and
 * bulk-setting stops report the new count through OnStopsChangedListener.
 */
package lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import log.Log2;
import res.ColorIds;
import res.ColorRes;
import res.DimenIds;
import app.resources.ThemeAttrs;
import util.ResourceUtils;
import app.ui.drawable.PatternFillDrawable;

import java.util.ArrayList;
import java.util.Comparator;

class GradientStopsView extends View {
  private final Paint trackPaint, thumbPaint, textPaint;

  private final int thumbRadius, thumbFillColor, thumbStrokeColor, strokeWidth;
  /**
   * Vertical layout, top to bottom: the track spans topPadding to trackBottom, thumb rows start
   * gap below it and are rowSpacing apart, and the drop band starts at lineY or at measuredHeight.
   */
  private final int padding, horizontalPadding, topPadding,
    trackLeft, trackBottom, trackHeight, gap, rowSpacing, lineY,
    textAreaHeight;

  private final String label;
  private final int textColor, selectedTextColor, highlightColor, borderColor, lineColor;

  /**
   * Fixed pool of 15 slots; only slots 0..stopCount-1 are live, in insertion order rather than
   * position order. Ids passed to and from the listener are slot numbers.
   */
  private final ColorStop[] stopItems;
  /**
   * The live slots sorted by position, rebuilt by rebuildStops; each slot's index field records
   * its rank here.
   */
  private final ArrayList<ColorStop> stops = new ArrayList<>(15);
  private final StopPositionComparator positionComparator = new StopPositionComparator();

  private OnStopsChangedListener stopsChangedListener;
  private LinearGradient gradient;

  private int[] colors;
  private float[] positions;

  private int stopCount;

  /**
   * selectedIndex is -1 when idle, the slot being dragged, or 1000 when the touch started inside
   * the track band.
   */
  private int gradientWidth, selectedIndex = -1;
  private boolean highlighted;

  private final PointF touchDown = new PointF();
  private final PointF dragPoint = new PointF();
  private final PointF dragOffset = new PointF();
  private final Rect textBounds = new Rect();

  /**
   * Number of staggered thumb rows, 2 or 3, chosen in onLayout; a thumb's row is its sorted rank
   * modulo this value.
   */
  private int layoutMode = 3;

  private final int measuredHeight;

  /**
   * One gradient stop: position is in 0..1 along the track, and index is its sorted rank, set by
   * rebuildStops.
   */
  static class ColorStop {
    float position;
    int color;
    int index;
  }

  /**
   * Lengths are derived from thumbRadius and dp values. For example, at density 1 with thumbRadius
   * 12: trackLeft is 16, trackBottom is 60, rowSpacing is 32, lineY is 156 and measuredHeight is
   * 188.
   */
  public GradientStopsView (Context context) {
    super(context);

    setBackground(PatternFillDrawable.create(context, 0));

    this.thumbRadius = ResourceUtils.getDimensionPixelSize(context, DimenIds.thumbRadius);
    this.thumbFillColor = ResourceUtils.getColor(context, ColorRes.thumbFill);
    this.thumbStrokeColor = ResourceUtils.getColor(context, ColorRes.thumbStroke);
    this.strokeWidth = ResourceUtils.getDefaultStrokeWidth(context);

    this.padding = ResourceUtils.dp(context, 4);
    // Reserves padding plus a thumb radius on both sides, so a thumb at position 0 or 1 stays
    // inside the view.
    this.horizontalPadding = (padding + thumbRadius) * 2;
    this.topPadding = padding;
    this.trackHeight = ResourceUtils.dp(context, 56);
    this.trackLeft = this.topPadding + thumbRadius;
    this.trackBottom = topPadding + trackHeight;
    this.gap = ResourceUtils.dp(context, 8);
    this.rowSpacing = thumbRadius * 2 + gap;
    // lineY sits one rowSpacing above measuredHeight, so in two-row mode the drop band moves up by
    // one row.
    this.lineY = trackBottom + rowSpacing * 2 + ResourceUtils.dp(context, 32);
    this.measuredHeight = trackBottom + rowSpacing * 3 + ResourceUtils.dp(context, 32);
    this.textAreaHeight = ResourceUtils.dp(context, 48);

    this.label = ResourceUtils.getString(context, 151);
    this.textColor = ResourceUtils.getAttrColor(context, android.R.attr.textColorPrimary);
    this.selectedTextColor = ResourceUtils.getAttrColor(context, ThemeAttrs.highlightTextColor);
    this.highlightColor = ResourceUtils.getAttrColor(context, ThemeAttrs.highlightFillColor);
    this.borderColor = ResourceUtils.getColorStateList(context, ColorIds.trackBorder).getDefaultColor();
    this.lineColor = ResourceUtils.getColor(context, ColorRes.divider);

    this.trackPaint = new Paint();
    this.trackPaint.setAntiAlias(true);
    this.trackPaint.setDither(false);
    this.trackPaint.setFilterBitmap(true);
    this.trackPaint.setStyle(Paint.Style.FILL);
    this.trackPaint.setStrokeJoin(Paint.Join.ROUND);
    this.trackPaint.setStrokeCap(Paint.Cap.ROUND);
    this.trackPaint.setStrokeWidth(ResourceUtils.dpFloat(context, .5f + .5f));

    this.thumbPaint = new Paint();
    this.thumbPaint.setAntiAlias(true);
    this.thumbPaint.setDither(false);
    this.thumbPaint.setFilterBitmap(true);
    this.thumbPaint.setStyle(Paint.Style.FILL);
    this.thumbPaint.setStrokeJoin(Paint.Join.ROUND);
    this.thumbPaint.setStrokeCap(Paint.Cap.ROUND);

    this.textPaint = new Paint();
    this.textPaint.setAntiAlias(true);
    this.textPaint.setDither(false);
    this.textPaint.setFilterBitmap(true);
    this.textPaint.setStyle(Paint.Style.FILL);
    this.textPaint.setStrokeJoin(Paint.Join.ROUND);
    this.textPaint.setStrokeCap(Paint.Cap.ROUND);
    this.textPaint.setStrokeWidth(ResourceUtils.dp(context, 1));
    this.textPaint.setTextSize(ResourceUtils.getDefaultTextSize(context));

    // All slots are allocated up front, so adding a stop only fills the next free slot.
    this.stopItems = new ColorStop[15];
    for (int i = 0; i < 15; i++) {
      this.stopItems[i] = new ColorStop();
    }
    // Default gradient: white at 0 and black at 1. rebuildStops must run to allocate colors and
    // positions before addStop or onDraw reads them.
    this.stopItems[0].color = 0xffffffff;
    this.stopItems[0].position = 0f;
    this.stopItems[1].color = 0xff000000;
    this.stopItems[1].position = 1f;
    this.stopCount = 2;
    rebuildStops();
  }

  /**
   * Asks the parent not to steal the gesture, except when the touch started on the track band.
   */
  private void preventParentIntercept () {
    if (selectedIndex != 1000) {
      ViewParent parent = getParent();
      if (parent != null) {
        parent.requestDisallowInterceptTouchEvent(true);
      }
    }
  }

  /**
   * isAddAvailable is true while a free slot remains in the 15-slot pool. Listener exceptions are
   * logged so they cannot break the caller.
   */
  private void notifyListener () {
    if (stopsChangedListener != null) {
      try {
        stopsChangedListener.onStopsChanged(this.stopCount, this.stopCount < 15);
      } catch (Throwable t) {
        Log2.error(t);
      }
    }
  }

  /**
   * Must run after any change to a slot's position, color or the count. It also clears the cached
   * shader so onDraw rebuilds it from the fresh arrays. The arrays are reallocated only when the
   * count changes, so getColors/getPositions callers may see the same arrays overwritten.
   */
  private void rebuildStops () {
    stops.clear();
    for (int i = 0; i < stopCount; i++) {
      stops.add(stopItems[i]);
    }
    // ArrayList.sort is stable, so stops with equal positions keep slot order.
    stops.sort(positionComparator);
    final int stopCount = stops.size();
    if (colors == null || colors.length != stopCount) {
      colors = new int[stopCount];
      positions = new float[stopCount];
    }
    int i = 0;
    for (ColorStop stop : stops) {
      colors[i] = stop.color;
      positions[i] = stop.position;
      stop.index = i;
      i++;
    }
    gradient = null;
  }

  /**
   * Places the new stop at the midpoint of the widest gap between neighbouring sorted positions,
   * counting gaps to 0 and 1. With positions [0, 1] the new stop lands at 0.5; with [0, 0.5, 1]
   * both gaps are 0.5 and the first strictly larger one wins, giving 0.25.
   */
  public void addStop (int color) {
    if (stopCount < 2 || stopCount >= 15) return;
    int count = positions.length;

    float biggestAverage = .5f;
    float biggestDistance = 0f;
    // Checks count+1 gaps: gap a runs from positions[a-1] (or 0 at a=0) to positions[a] (or 1 at
    // a=count).
    for (int a = 0; a <= count; a++) {
      float positionB;
      if (a < 1)
        positionB = 0f;
      else
        positionB = positions[a - 1];
      float positionC;
      if (a >= count)
        positionC = 1f;
      else
        positionC = positions[a];
      float currentDistance = Math.abs(positionB - positionC);
      if (currentDistance > biggestDistance) {
        biggestDistance = currentDistance;
        biggestAverage = (positionB + positionC) / 2f;
      }
    }

    // Takes the first free slot. rebuildStops then gives the new stop its sorted rank.
    ColorStop newStop = stopItems[stopCount];
    newStop.color = color;
    newStop.position = biggestAverage;
    this.stopCount++;
    rebuildStops();
    postInvalidate();
    notifyListener();
  }

  public int[] getColors () {
    return colors;
  }

  public float[] getPositions () {
    return positions;
  }

  /**
   * Ends a gesture without removing a stop, even when the thumb was over the drop band; track-band
   * gestures clear the mode without a redraw.
   */
  public boolean cancelDrag (float x, float y) {
    if (selectedIndex == 1000) {
      selectedIndex = -1;
      return true;
    }
    if (selectedIndex != -1) {
      this.highlighted = false;
      this.selectedIndex = -1;
      postInvalidate();
      return true;
    }
    return false;
  }

  /**
   * Touches inside the track band enter track mode and never pick a thumb. Otherwise the hit area
   * is a square of side 2·thumbRadius around each thumb in its row. Among overlapping hits, the
   * thumb nearest on the x axis wins. dragOffset stores thumb centre minus touch, so the thumb
   * keeps its place under the finger instead of jumping.
   */
  public boolean tryStartDrag (float x, float y) {
    touchDown.set(x, y);
    int foundIndex = -1;
    float bestPointX = 0f;
    float bestPointY = 0f;
    this.selectedIndex = -1;
    this.highlighted = false;
    final int trackWidth = getWidth() - horizontalPadding;
    float scaleX, scaleY;
    if (y > topPadding && y < topPadding + trackHeight) {
      this.selectedIndex = 1000;
      return true;
    }
    scaleY = trackBottom + gap + thumbRadius;
    float minDistance = 0, bestOffsetX = 0f, bestOffsetY = 0f;
    for (int i = 0; i < stopCount; i++) {
      scaleX = trackLeft + trackWidth * stopItems[i].position;
      // The row must match the one onDraw uses: sorted rank modulo layoutMode.
      scaleY = trackBottom + gap + thumbRadius + (stopItems[i].index % layoutMode) * rowSpacing;
      float diffX = scaleX - x, diffY = scaleY - y;
      float absX = Math.abs(diffX), absY = Math.abs(diffY);
      if (absX < thumbRadius && absY < thumbRadius) {
        if (foundIndex < 0 || absX < minDistance) {
          foundIndex = i;
          minDistance = absX;
          bestPointX = scaleX;
          bestPointY = scaleY;
          bestOffsetX = diffX;
          bestOffsetY = diffY;
        }
      }
    }
    if (foundIndex >= 0) {
      this.selectedIndex = foundIndex;
      this.dragPoint.set(bestPointX, bestPointY);
      this.dragOffset.set(bestOffsetX, bestOffsetY);
      return true;
    }
    return false;
  }

  /**
   * Maps the thumb centre (touch plus offset) to a clamped 0..1 position; for example, trackLeft
   * 16 and trackWidth 200 with centre x 116 gives 0.5. The re-sort may change the thumb's rank,
   * but selectedIndex is a slot number and stays valid.
   */
  public boolean dragTo (float x, float y) {
    if (selectedIndex == 1000) {
      return true;
    }
    if (selectedIndex != -1) {
      final int width = getWidth();
      final int trackWidth = width - horizontalPadding;
      final int emptyAreaY = layoutMode == 2 ? lineY : measuredHeight;
      this.dragPoint.set(x + dragOffset.x, y + dragOffset.y);
      stopItems[selectedIndex].position = Math.min(Math.max(0, (dragPoint.x - trackLeft) / (float) trackWidth), 1f);
      // Arms deletion only when more than two stops exist and the thumb centre is inside the drop
      // band.
      if (stopCount > 2 && dragPoint.x >= 0 && dragPoint.x < width && dragPoint.y >= emptyAreaY && dragPoint.y < emptyAreaY + textAreaHeight) {
        this.highlighted = true;
      } else {
        this.highlighted = false;
      }
      rebuildStops();
      postInvalidate();
      return true;
    }
    return false;
  }

  /**
   * In track mode, a release picks the stop whose x lies within thumbRadius of the release point,
   * ignoring y, and reports its slot and color through onStopColorChanged. In thumb mode,
   * releasing over the armed drop band removes the dragged stop.
   */
  public boolean endDrag (float x, float y) {
    if (selectedIndex == 1000) {
      int foundIndex = -1;
      float smallestDifference = 0f;
      final int trackWidth = getWidth() - horizontalPadding;
      for (int i = 0; i < stopCount; i++) {
        ColorStop stop = stopItems[i];
        float scaleX = trackLeft + trackWidth * stop.position;
        float difference = Math.abs(scaleX - x);
        if (difference < thumbRadius) {
          if (foundIndex < 0 || difference < smallestDifference) {
            foundIndex = i;
            smallestDifference = difference;
          }
        }
      }
      if (foundIndex >= 0) {
        try {
          stopsChangedListener.onStopColorChanged(foundIndex, stopItems[foundIndex].color);
        } catch (Throwable t) {
          Log2.error(t);
        }
      }
      this.selectedIndex = -1;
      return true;
    }
    if (selectedIndex != -1) {
      if (highlighted) {
        removeStop(selectedIndex);
        this.highlighted = false;
      }
      this.selectedIndex = -1;
      postInvalidate();
      return true;
    }
    return false;
  }

  /**
   * index is a slot number, not a sorted rank. At least two stops are always kept. Slots after
   * index shift down one place, so later slot ids change.
   */
  public void removeStop (int index) {
    if (stopCount <= 2 || index < 0 || index >= stopCount) return;
    for (int i = index; i < stopCount - 1; i++) {
      // Changes stopItems array, NOT the stops list!
      stopItems[i].color = stopItems[i + 1].color;
      stopItems[i].position = stopItems[i + 1].position;
    }
    this.stopCount--;
    rebuildStops();
    postInvalidate();
    notifyListener();
  }

  /**
   * Accepts matching arrays of at least two entries and keeps at most the first 15; positions are
   * used as given. Any other input resets to the default white-to-black pair.
   */
  public void setStops (int[] colors, float[] positions) {
    if (colors != null && positions != null && colors.length == positions.length && colors.length >= 2) {
      stopCount = Math.min(colors.length, 15);
      for (int i = 0; i < stopCount; i++) {
        stopItems[i].color = colors[i];
        stopItems[i].position = positions[i];
      }
    } else {
      ColorStop firstStop = stopItems[0];
      firstStop.color = Color.WHITE;
      firstStop.position = 0f;
      ColorStop lastStop = stopItems[1];
      lastStop.color = Color.BLACK;
      lastStop.position = 1f;
      stopCount = 2;
    }
    rebuildStops();
    postInvalidate();
    notifyListener();
  }

  /**
   * id is a slot number, as reported by onStopColorChanged. The stop count does not change, so the
   * listener is not notified.
   */
  public void setStopColor (int id, int color) {
    if (id >= 0 && id < stopCount) {
      stopItems[id].color = color;
      rebuildStops();
      postInvalidate();
    }
  }

  public void setOnStopsChangedListener (OnStopsChangedListener listener) {
    this.stopsChangedListener = listener;
  }

  @Override
  protected synchronized void onDraw (Canvas c) {
    super.onDraw(c);

    final int viewWidth = getWidth();
    final int trackWidth = viewWidth - horizontalPadding;
    final int emptyAreaY = layoutMode == 2 ? lineY : measuredHeight;

    // The shader depends on track width and stop arrays; rebuildStops nulls it, and a width change
    // rebuilds it. CLAMP extends the end colors past the first and last stops.
    if (gradient == null || gradientWidth != trackWidth) {
      gradientWidth = trackWidth;
      gradient = new LinearGradient(trackLeft, 0, trackLeft + gradientWidth, 0, colors, positions, Shader.TileMode.CLAMP);
    }

    // Tracker

    trackPaint.setShader(gradient);
    trackPaint.setStyle(Paint.Style.FILL);
    trackPaint.setColor(0xffffffff);
    c.drawRect(trackLeft, topPadding, trackLeft + trackWidth, topPadding + trackHeight, trackPaint);

    // The same paint then draws the border as a stroke, without the shader.
    trackPaint.setShader(null);
    trackPaint.setStyle(Paint.Style.STROKE);
    trackPaint.setColor(borderColor);
    c.drawRect(trackLeft, topPadding, trackLeft + trackWidth, topPadding + trackHeight, trackPaint);

    // Label

    if (highlighted) {
      textPaint.setColor(highlightColor);
      c.drawRect(0, emptyAreaY, viewWidth, emptyAreaY + textAreaHeight, textPaint);
    } else {
      textPaint.setStyle(Paint.Style.STROKE);
      textPaint.setColor(lineColor);
      c.drawLine(0, emptyAreaY, viewWidth, emptyAreaY, textPaint);
      textPaint.setStyle(Paint.Style.FILL);
    }

    final int fixedTextWidth = viewWidth - padding * 2;

    textPaint.getTextBounds(label, 0, label.length(), textBounds);

    // The label is centred when it fits within the padded width, otherwise left-aligned at
    // padding. Subtracting the bounds' left and top converts from bounding-box placement to the
    // baseline origin that drawText expects.
    float textStartX = textBounds.width() > fixedTextWidth ? padding : (viewWidth - textBounds.width()) / 2f,
      textStartY = (textAreaHeight - textBounds.height()) / 2f;

    float scaleX = -textBounds.left + textStartX,
      scaleY = -textBounds.top + textStartY;

    textPaint.setColor(highlighted ? selectedTextColor : textColor);
    c.drawText(label, scaleX, emptyAreaY + scaleY, textPaint);

    // Draw knobs
    float y = trackBottom + gap + thumbRadius;
    for (int i = 0; i < stopCount; i++) {
      ColorStop stop = stopItems[i];
      float x, curY;

      // The dragged thumb follows the finger, clamped to the track's x range and vertically
      // between the first row and the bottom of the drop band.
      if (i == selectedIndex) {
        x = dragPoint.x;
        curY = dragPoint.y;
        if (x < trackLeft) x = trackLeft;
        if (x > trackLeft + trackWidth) x = trackLeft + trackWidth;
        if (curY < y) curY = y;
        if (curY > emptyAreaY + textAreaHeight - thumbRadius) curY = emptyAreaY + textAreaHeight - thumbRadius;
      } else {
        x = trackLeft + trackWidth * stop.position;
        curY = y + (stop.index % layoutMode) * rowSpacing;
      }

      thumbPaint.setColor(thumbFillColor);
      thumbPaint.setStyle(Paint.Style.FILL);
      c.drawCircle(x, curY, thumbRadius, thumbPaint);

      thumbPaint.setColor(thumbStrokeColor);
      thumbPaint.setStyle(Paint.Style.STROKE);
      thumbPaint.setStrokeWidth(strokeWidth);
      c.drawCircle(x, curY, thumbRadius, thumbPaint);

      // Stem from the track bottom to the top of the thumb, drawn with the thumb paint still in
      // stroke style.
      c.drawLine(x, trackBottom, x, curY - thumbRadius, thumbPaint);
    }
  }

  @Override
  protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    if (changed) {
      // Runs only when bounds change. A view shorter than measuredHeight plus half the band height
      // switches to two rows and the higher drop band at lineY.
      if ((bottom - top) < measuredHeight + textAreaHeight * .5f) {
        layoutMode = 2;
      } else {
        layoutMode = 3;
      }
    }
  }

  /**
   * The requested height is the full three-row layout plus the drop band.
   */
  @Override
  protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
    setMeasuredDimension(
      ViewUtils.resolveMeasuredSize(getSuggestedMinimumWidth(), widthMeasureSpec),
      ViewUtils.resolveMeasuredSize(measuredHeight + textAreaHeight, heightMeasureSpec)
    );
  }

  /**
   * Every event is consumed, and the parent is asked not to intercept even when no thumb was hit.
   */
  @Override
  public boolean onTouchEvent (MotionEvent event) {
    final float x = event.getX();
    final float y = event.getY();
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN: {
        if (tryStartDrag(x, y)) {
          preventParentIntercept();
          return true;
        }
        preventParentIntercept();
        return true;
      }
      case MotionEvent.ACTION_MOVE: {
        dragTo(x, y);
        return true;
      }
      case MotionEvent.ACTION_UP: {
        endDrag(x, y);
        return true;
      }
      case MotionEvent.ACTION_CANCEL: {
        cancelDrag(x, y);
        return true;
      }
    }
    return true;
  }

  public interface OnStopsChangedListener {
    void onStopsChanged (int stopsCount, boolean isAddAvailable);
    void onStopColorChanged (int stopId, int stopColor);
  }

  private static class StopPositionComparator implements Comparator<ColorStop> {
    @Override
    public int compare (ColorStop o1, ColorStop o2) {
      // Ascending by position; equal positions compare as 0.
      return o1.position > o2.position ? 1 : o1.position < o2.position ? -1 : 0;
    }
  }
}
