/*
 * Describes a linear tilt-shift band: a center line with an inner and an outer half-width on each
 * side, at the shape's angle. onLayout derives both lengths from the height. resolveHandle
 * classifies a touch as move, rotate or one of four border lines, and resolveDragHandle applies
 * the drag, so resolveHandle must run first. createShader builds a cached vertical LinearGradient
 * across the band, which is clear near the center line and reaches the given alpha at the outer
 * lines, or the reverse when inverted, then moves and rotates it onto the band. The lengths are
 * saved, loaded, copied and scaled with the bounds.
 */
package shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;

//============================================================================================
//
// Core linear Tilt-Shift shape.
//
//============================================================================================

public class TiltShiftLine extends ShapeObject
   {
   // state
   private float innerLength = 0;
   /**
    * Load and drag keep innerLength between 1 and outerLength.
    */
   private float outerLength = 0;
   private final Path outlinePath = new Path();

   // Transient state during drag handling
   private int dragHandle = -1;
   /**
    * Angle at drag start; the rotate drag adds the swept angle to it.
    */
   private float dragAngle = 0;
   /**
    * Touch point at drag start, used as the reference angle for rotation.
    */
   private final PointF dragStart = new PointF();
   /**
    * Only y is used: the gap between the touch and the grabbed border, so the border does not
    * jump.
    */
   private final PointF dragOffset = new PointF();

   private final PointF tmpPoint = new PointF(); // transient during drag handling only

   /**
    * Inner and outer lengths the cached shader was built from, compared to detect changes.
    */
   private final float[] gradientPositions = new float[]{ 0, 0 };
   /**
    * The two middle stops are rewritten from the lengths in createShader.
    */
   private final float[] gradientStops = new float[]{ 0.0f, 0.5f, 0.5f, 1.0f };
   private final int[] gradientColors = new int[]{ 0xFF000000, 0x00000000, 0x00000000, 0xFF000000 };
   private Shader shader = null;
   private int shaderAlpha = 255;
   private boolean shaderInverted = false;
   private final Matrix shaderMatrix = new Matrix();


   //=================
   // Getters/Setters
   //=================

   @Override public String getShapeType() { return "TiltShiftLine"; }

   // Common

   @Override public boolean isClosedShape() { return true; }
   @Override public boolean isResizable() { return false; }
   @Override public boolean isRotateEnabled() { return false; }
   @Override public boolean isMovable() { return false; }
   @Override public boolean isSelectable() { return false; }


   //==============
   // Constructor
   //==============

   public TiltShiftLine(Context context)
      {
      super(context);
      setOutlineVisible(false);
      setHandleMask(0);
      }


   //======================
   // Property Operations
   //======================

   @Override public void scaleBounds(float scale)
      {
      super.scaleBounds(scale);
      outerLength *= scale;
      innerLength *= scale;
      }

   @Override protected void buildPath(Path path, RectF bounds)
      {
      // The rectangle spans the full width and outerLength above and below the center line.
      path.addRect(bounds.left, bounds.centerY() - outerLength, bounds.right, bounds.centerY() + outerLength, Direction.CW);
      }

   @Override protected void buildFillPath(Path path, RectF bounds)
      {
      float left = bounds.left, right = bounds.right, top = bounds.top, bottom = bounds.bottom;
      float height = bounds.height();
      float heightOuter = height / 5, heightInner = height / 5;
      float top2 = bounds.centerY() - heightOuter;
      float bottom2 = bounds.centerY() + heightInner;

      // Top
      path.moveTo(left, top);
      path.lineTo(right, top);

      // Inner top
      path.moveTo(left, top2);
      path.lineTo(right, top2);

      // Inner bottom
      path.moveTo(left, bottom2);
      path.lineTo(right, bottom2);

      // Bottom
      path.moveTo(left, bottom);
      path.lineTo(right, bottom);
      }

   @Override protected boolean differsFromState(SettingsStore settings)
      {
      return (super.differsFromState(settings) ||
              innerLength != settings.getFloat("innerLength", innerLength) ||
              outerLength != settings.getFloat("outerLength", outerLength));
      }


   //==========
   // Methods
   //==========

   // Layout

   @Override public void onLayout(int left, int top, int right, int bottom)
      {
      super.onLayout(left, top, right, bottom);
      innerLength = Math.max(getAbsHeight() / 4f, 1);
      // Example: height 200 gives inner 50 and outer 100; both are at least 1.
      outerLength = Math.max(getAbsHeight() / 2f, 1);
      float centerX = getCenterX();
      float centerY = getCenterY();
      // The bounds become a square whose half-side is twice the origin's distance from (0,0),
      // which leaves room for the band at any angle.
      float radius = 2 * (float)Math.sqrt(getOriginX()*getOriginX() + getOriginY()*getOriginY());
      setBoundsRounded(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
      }

   // Drawing

   @Override protected void drawOverlay(Canvas canvas, float scale)
      {
      // The handle radius is taken at scale 1, so the mark and handles keep their size at every
      // zoom.
      float handleRadius = getScaledHandleRadius(1);
      outlinePath.reset();
      float centerX = scale * getCenterX();
      float centerY = scale * getCenterY();
      float edgeX1 = scale * getAbsWidth() / 2 + centerX;
      float edgeX0 = centerX - scale * getAbsWidth() / 2;

      outlinePath.moveTo(edgeX0, centerY - scale * outerLength); outlinePath.lineTo(edgeX1, centerY - scale * outerLength);
      outlinePath.moveTo(edgeX0, centerY - scale * innerLength); outlinePath.lineTo(edgeX1, centerY - scale * innerLength);
      outlinePath.moveTo(edgeX0, centerY + scale * innerLength); outlinePath.lineTo(edgeX1, centerY + scale * innerLength);
      outlinePath.moveTo(edgeX0, centerY + scale * outerLength); outlinePath.lineTo(edgeX1, centerY + scale * outerLength);

      // A short tick from one to three handle radii right of center; the rotate handle is drawn at
      // four radii, which matches the hit test in resolveHandle.
      outlinePath.moveTo(centerX + handleRadius, centerY); outlinePath.lineTo(centerX + 3 * handleRadius, centerY); // ("mark" indicator in center)

      drawOutline(canvas, outlinePath);
      drawResizeHandle(canvas, centerX, centerY);
      drawRotateHandle(canvas, centerX + 4 * handleRadius, centerY);
      }

   @Override protected void drawRotateHandleIfNeeded(Canvas canvas)
      {
      // The angle label appears only while hit code 2, the rotate handle, is active.
      if (dragHandle == 2) drawAngleLabel(canvas, getAngle()); // while dragging the rotate handle
      }

   // Persistence

   @Override protected void loadState(SettingsStore settings)
      {
      super.loadState(settings);
      innerLength = settings.getFloat("innerLength", innerLength);
      outerLength = settings.getFloat("outerLength", outerLength);
      // Missing keys keep the current lengths; inner is then clamped to [1, outer].
      innerLength = Math.max(Math.min(innerLength, outerLength), 1);
      }

   @Override protected void saveState(SettingsStore settings)
      {
      super.saveState(settings);
      settings.putFloat("innerLength", innerLength);
      settings.putFloat("outerLength", outerLength);
      }

   // Clipboard

   @Override public SelectableItem createCopy(Context context)
      {
      ShapeObject copiedTiltShift = new TiltShiftLine(context);
      copiedTiltShift.copyFrom(this);
      return copiedTiltShift;
      }

   // Touch Handling

   @Override protected int resolveHandle(float scale, float pointX, float pointY, float extra1, float extra2, int modifiers)
      {
      float radius = getScaledHandleRadius(scale);
      float centerX = getCenterX();
      float centerY = getCenterY();
      // A touch on the center returns 0, leaving the move to the caller.
      if (Math.abs(pointX - centerX) < radius && (Math.abs(pointY - centerY) < radius)) { dragHandle = 1; return(0); } // center: move
      dragAngle = getAngle();
      dragStart.set(pointX, pointY);
      // Turning the touch back by the shape angle puts it in the band's own frame, where the
      // borders are horizontal lines at dy = plus or minus a length.
      rotatePoint(pointX, pointY, centerX, centerY, -getAngle(), tmpPoint);
      float dx = tmpPoint.x - centerX;
      float dy = tmpPoint.y - centerY;
      // The rotate handle sits four radii right of center, on the center line.
      if ((Math.abs(dy) < radius) && (Math.abs(dx - 4*radius) < radius)) { dragHandle = 2; return(1); } // drag rotate handle: set angle
      // Outer borders are tested before inner ones, so outer wins when the lines are close.
      // Example: outer 100 and dy 104 give offset -4; a later dy of 124 gives 120.
      if (Math.abs(dy - outerLength) < radius) { dragHandle = 10; dragOffset.set(0, outerLength -dy); return(1); } // outer top border
      // Example: outer 100 and dy -98 give offset 2; a later dy of -120 gives 2 + 120 = 122.
      if (Math.abs(dy + outerLength) < radius) { dragHandle = 20; dragOffset.set(0, outerLength+dy); return(1); } // outer bottom border
      if (Math.abs(dy - innerLength) < radius) { dragHandle = 30; dragOffset.set(0, innerLength -dy); return(1); } // inner top border
      if (Math.abs(dy + innerLength) < radius) { dragHandle = 40; dragOffset.set(0, innerLength+dy); return(1); } // inner bottom border
      dragHandle = -1; return(-1); // outside
      }

   @Override protected int resolveDragHandle(float scale, float pointX, float pointY)
      {
      int handle = dragHandle;
      float centerX = getCenterX();
      float centerY = getCenterY();

      if (handle == 1) // center: move
         {
         return(0); // not handled
         }
      else
      if (handle == 2) // drag: rotate
         {
         // The swept angle is the difference of the two atan2 angles around the center. Example: a
         // start right of center and a current point straight below it (y grows downward) give +90
         // degrees added to dragAngle.
         double last = Math.atan2(dragStart.y - centerY, dragStart.x - centerX);
         double current = Math.atan2(pointY - centerY, pointX - centerX);
         double radians = current - last;
         float degrees = dragAngle + (float)(radians * 180 / Math.PI);
         degrees = normalizeAngle(degrees);
         setAngle(degrees);

         return(1); // handled
         }
      else
         {
         // Each move is turned into the band frame again with the current angle.
         rotatePoint(pointX, pointY, centerX, centerY, -getAngle(), tmpPoint);
         float dy = tmpPoint.y - centerY;
         if (handle == 10) // outer top border
            {
            // Outer is kept at least 1 and never below inner.
            outerLength = Math.max(Math.max(dragOffset.y + dy, 1), innerLength);
            return(1); // handled
            }
         else
            if (handle == 20) // outer bottom border
            {
            outerLength = Math.max(Math.max(dragOffset.y - dy, 1), innerLength);
            return(1); // handled
            }
         else
            if (handle == 30) // inner top border
            {
            // Inner is kept between 1 and outer.
            innerLength = Math.min(Math.max(dragOffset.y + dy, 1), outerLength);
            return(1); // handled
            }
         else
            if (handle == 40) // inner bottom border
            {
            innerLength = Math.min(Math.max(dragOffset.y - dy, 1), outerLength);
            return(1); // handled
            }
         }

      // Codes not handled above, such as -1 after a miss, return -1.
      return(-1); // ignored
      }

   @Override protected void onDeselect()
      {
      // Clearing the hit code ends any rotate label and stops stale drag state.
      dragHandle = -1;
      }

   // Operations

   @Override public void onCopied(ShapeObject o)
      {
      super.onCopied(o);
      if (o instanceof TiltShiftLine)
         {
         TiltShiftLine copy = (TiltShiftLine)o;
         innerLength = copy.innerLength;
         outerLength = copy.outerLength;
         }
      }

   @Override public void clearProperties()
      {
      super.clearProperties();

      shader = null;
      }

   @Override public Shader createShader(int alpha, boolean invert)
      {
      // The gradient is rebuilt only when alpha, inversion or either length has changed.
      if ((shader == null) || (shaderAlpha != alpha) || (shaderInverted != invert) ||
          (innerLength != gradientPositions[0]) || (outerLength != gradientPositions[1]))
         {
         gradientPositions[0] = innerLength;
         gradientPositions[1] = outerLength;
         // The gradient spans 2 * outerLength, and these stops mark center minus and plus
         // innerLength. Example: inner 50 and outer 100 give 0.25 and 0.75. When inner nears
         // outer, the clamps keep them at 0.01 and 0.99.
         gradientStops[1] = (outerLength - innerLength) / (2 * outerLength);
         gradientStops[2] = (outerLength + innerLength) / (2 * outerLength);
         if (gradientStops[1] < 0.01f) gradientStops[1] = 0.01f;
         if ((1 - gradientStops[2]) < 0.01f) gradientStops[2] = 0.99f;

         shaderAlpha = alpha;
         shaderInverted = invert;

         // Shifting puts the alpha in the top byte of a black ARGB color. Example: 255 gives
         // 0xFF000000.
         int fillAlpha = (alpha << 24);
         if (invert)
            {
            gradientColors[0] = 0x00000000;
            gradientColors[1] = fillAlpha; gradientColors[2] = fillAlpha;
            gradientColors[3] = 0x00000000;
            }
         else
            {
            gradientColors[0] = fillAlpha;
            gradientColors[1] = 0x00000000; gradientColors[2] = 0x00000000;
            gradientColors[3] = fillAlpha;
            }
         // A vertical gradient from y = 0 to 2 * outerLength, placed by the local matrix.
         shader = new LinearGradient(0, 0, 0, 2 * outerLength, gradientColors, gradientStops, TileMode.CLAMP);
         }

      // Update transform matrix
      float centerX = getCenterX();
      float centerY = getCenterY();
      shaderMatrix.reset();
      // Shifting the start to centerY - outerLength centers the band on the center line; rotating
      // about the center then matches the shape angle.
      shaderMatrix.postTranslate(centerX, -outerLength + centerY);
      shaderMatrix.postRotate(getAngle(), centerX, centerY);
      shader.setLocalMatrix(shaderMatrix);

      return(shader);
      }
   }
