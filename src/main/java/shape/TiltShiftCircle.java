/*
 * Describes a radial tilt-shift region by an inner and an outer radius around the shape center.
 * onLayout derives both radii from the shape size. Touches near either ring resize it, and
 * createShader builds a cached RadialGradient that is clear inside the inner radius and ramps to
 * the given alpha at the outer radius, or the reverse when inverted. resolveHandle must run before
 * resolveDragHandle, because it records which ring was hit and the offset from it. The radii are
 * saved, loaded, copied and scaled together with the bounds.
 */
package shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;

//============================================================================================
//
// Core circular (i.e. radial) Tilt-Shift shape.
//
//============================================================================================

public class TiltShiftCircle extends ShapeObject
   {
   // state
   private float innerRadius = 0;
   /**
    * The load and drag paths keep innerRadius between 1 and outerRadius.
    */
   private float outerRadius = 0;
   private final Path outlinePath = new Path();

   /**
    * Hit codes: -1 none, 1 outer ring, 2 inner ring, 3 inside the outer ring.
    */
   private int dragHandle = -1;
   /**
    * Distance between the touch and the grabbed ring at drag start, subtracted while dragging so
    * the ring does not jump.
    */
   private float dragOffset = 0;

   /**
    * Inner and outer radii that the cached shader was built from, compared to detect when a
    * rebuild is needed.
    */
   private final float[] gradientPositions = new float[2];
   /**
    * The middle stop is rewritten to the inner/outer ratio in createShader.
    */
   private final float[] gradientStops = new float[]{ 0.0f, 0.5f, 1.0f };
   /**
    * Rewritten per alpha and inversion in createShader before each rebuild.
    */
   private final int[] gradientColors = new int[]{ 0x00000000, 0x00000000, 0xFF000000 };
   private Shader shader = null;
   private int shaderAlpha = 255;
   private boolean shaderInverted = false;
   private final Matrix shaderMatrix = new Matrix();


   //=================
   // Getters/Setters
   //=================

   @Override public String getShapeType() { return "TiltShiftCircle"; }

   // Common

   @Override public boolean isClosedShape() { return true; }
   @Override public boolean isResizable() { return false; }
   @Override public boolean isRotateEnabled() { return false; }
   @Override public boolean isMovable() { return false; }
   @Override public boolean isSelectable() { return false; }


   //==============
   // Constructor
   //==============

   public TiltShiftCircle(Context context)
      {
      super(context);
      setOutlineVisible(false);
      setHandleMask(0);
      // Snapping is turned off; the radii change only through the ring drags.
      setSnapping(false);
      }


   //======================
   // Property Operations
   //======================

   @Override public void scaleBounds(float scale)
      {
      super.scaleBounds(scale);
      // The radii are scaled with the bounds so the region keeps its proportions.
      outerRadius *= scale;
      innerRadius *= scale;
      }

   @Override protected void buildPath(Path path, RectF bounds)
      {
      // The path radius comes from outerRadius, not from the bounds size.
      path.addCircle(bounds.centerX(), bounds.centerY(), outerRadius, Direction.CW);
      }

   @Override protected void buildFillPath(Path path, RectF bounds)
      {
      float centerX = bounds.centerX();
      float centerY = bounds.centerY();
      // The smaller side is used as a diameter. Example: 100x80 bounds give circles of radius 40
      // and 20.
      float radius = Math.min(bounds.width(), bounds.height());
      path.addCircle(centerX, centerY, radius / 2, Direction.CW);
      path.addCircle(centerX, centerY, radius / 4, Direction.CW);
      }

   @Override protected boolean differsFromState(SettingsStore settings)
      {
      // Each stored value falls back to the current one, so a missing key counts as unchanged.
      return (super.differsFromState(settings) ||
              innerRadius != settings.getFloat("innerRadius", innerRadius) ||
              outerRadius != settings.getFloat("outerRadius", outerRadius));
      }


   //==========
   // Methods
   //==========

   // Layout

   @Override public void onLayout(int left, int top, int right, int bottom)
      {
      super.onLayout(left, top, right, bottom);
      // Example: a 300x200 size gives outer 100 and inner 50; both are at least 1.
      outerRadius = Math.max(Math.min(getAbsWidth(), getAbsHeight()) / 2f, 1);
      innerRadius = Math.max(outerRadius / 2, 1);
      float centerX = getCenterX();
      float centerY = getCenterY();
      // The bounds become a square whose half-side is twice the origin's distance from (0,0).
      // Example: origin (30,40) gives 2 * 50 = 100.
      float radius = 2 * (float)Math.sqrt(getOriginX()*getOriginX() + getOriginY()*getOriginY());
      setBoundsRounded(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
      }

   // Drawing

   @Override protected void drawOverlay(Canvas canvas, float scale)
      {
      outlinePath.reset();
      float centerX = scale * getCenterX();
      float centerY = scale * getCenterY();
      outlinePath.addCircle(centerX, centerY, scale * innerRadius, Direction.CW);
      outlinePath.addCircle(centerX, centerY, scale * outerRadius, Direction.CW);
      drawOutline(canvas, outlinePath);
      }

   // Persistence

   @Override protected void loadState(SettingsStore settings)
      {
      super.loadState(settings);
      innerRadius = settings.getFloat("innerRadius", innerRadius);
      outerRadius = settings.getFloat("outerRadius", outerRadius);
      // Missing keys keep the current radii; inner is then clamped to [1, outer].
      innerRadius = Math.max(Math.min(innerRadius, outerRadius), 1);
      }

   @Override protected void saveState(SettingsStore settings)
      {
      super.saveState(settings);
      settings.putFloat("innerRadius", innerRadius);
      settings.putFloat("outerRadius", outerRadius);
      }

   // Clipboard

   @Override public SelectableItem createCopy(Context context)
      {
      ShapeObject copiedTiltShift = new TiltShiftCircle(context);
      copiedTiltShift.copyFrom(this);
      return copiedTiltShift;
      }

   // Touch Handling

   @Override protected int resolveHandle(float scale, float pointX, float pointY, float extra1, float extra2, int modifiers)
      {
      float dx = pointX - getCenterX();
      float dy = pointY - getCenterY();
      float radius = (float)Math.sqrt(dx*dx + dy*dy);
      float radiusDelta = getScaledHandleRadius(scale);
      // The outer ring is tested first, so it wins when both rings lie within the handle distance.
      // Example: outer 100, delta 10 and a touch at 105 give offset 5. Ring hits return 1, inside
      // returns 0 and outside returns -1.
      if (Math.abs(radius - outerRadius) < radiusDelta) { dragOffset = radius - outerRadius; dragHandle = 1; return(1); } // outer border
      if (Math.abs(radius - innerRadius) < radiusDelta) { dragOffset = radius - innerRadius; dragHandle = 2; return(1); } // inner border
      if (radius < outerRadius) { dragHandle = 3; return(0); } // inside
      dragHandle = -1; return(-1); // outside
      }

   @Override protected int resolveDragHandle(float scale, float pointX, float pointY)
      {
      if (dragHandle == 1) // outer border
         {
         float dx = pointX - getCenterX();
         float dy = pointY - getCenterY();
         float radius = (float)Math.sqrt(dx*dx + dy*dy);
         // Outer can never shrink below inner. Example: offset 5 and a touch at 125 give 120.
         outerRadius = Math.max(radius - dragOffset, innerRadius);
         return(1); // handled
         }
      else
      if (dragHandle == 2) // inner border
         {
         float dx = pointX - getCenterX();
         float dy = pointY - getCenterY();
         float radius = (float)Math.sqrt(dx*dx + dy*dy);
         // Inner stays between 1 and outer.
         innerRadius = Math.max(Math.min(radius - dragOffset, outerRadius), 1);
         return(1); // handled
         }
      else
      if (dragHandle == 3) // inside
         {
         // An inside touch reports 0, leaving the gesture to the caller.
         return(0); // not handled
         }

      return(-1); // ignored
      }

   @Override protected void onDeselect()
      {
      // Clearing the hit code stops leftover drag state from applying to the next gesture.
      dragHandle = -1;
      }

   // Operations

   @Override public void onCopied(ShapeObject o)
      {
      super.onCopied(o);
      if (o instanceof TiltShiftCircle)
         {
         TiltShiftCircle copy = (TiltShiftCircle)o;
         innerRadius = copy.innerRadius;
         outerRadius = copy.outerRadius;
         }
      }

   @Override public void clearProperties()
      {
      super.clearProperties();

      // Dropping the cached shader forces the next createShader call to rebuild it.
      shader = null;
      }

   @Override public Shader createShader(int alpha, boolean invert)
      {
      // The gradient is rebuilt only when alpha, inversion or either radius has changed since the
      // last build.
      if ((shader == null) || (shaderAlpha != alpha) || (shaderInverted != invert) ||
          (gradientPositions[0] != innerRadius) || (gradientPositions[1] != outerRadius))
         {
         gradientPositions[0] = innerRadius;
         gradientPositions[1] = outerRadius;
         // Example: inner 50 and outer 100 put the ramp start at 0.5. When inner equals outer the
         // ratio is 1, and it is pulled back to 0.99 so it stays below the last stop.
         gradientStops[1] = innerRadius / outerRadius;
         if ((1 - gradientStops[1]) < 0.01f) gradientStops[1] = 0.99f;

         shaderAlpha = alpha;
         shaderInverted = invert;

         // Shifting puts the alpha in the top byte of a black ARGB color. Example: 128 gives
         // 0x80000000.
         int fillAlpha = (alpha << 24);
         if (invert)
            {
            gradientColors[0] = fillAlpha; gradientColors[1] = fillAlpha;
            gradientColors[2] = 0x00000000;
            }
         else
            {
            gradientColors[0] = 0x00000000; gradientColors[1] = 0x00000000;
            gradientColors[2] = fillAlpha;
            }
         // The gradient is built around (0,0) and placed by the local matrix, so moving the center
         // does not need a rebuild.
         shader = new RadialGradient(0, 0, outerRadius, gradientColors, gradientStops, TileMode.CLAMP);
         }

      // Update transform matrix
      shaderMatrix.reset();
      // The translation is reapplied on every call because the center may move while the cached
      // gradient is reused.
      shaderMatrix.postTranslate(getCenterX(), getCenterY());
      shader.setLocalMatrix(shaderMatrix);

      return(shader);
      }
   }
