/*
 * Keeps a movable center point stored as fractions (0 to 1) of the shape's sorted bounds, and
 * draws it as a small circle outline. A touch within a square around that point starts a drag in
 * beginTransform. onDrag turns the finger position back into clamped fractions, and onTouchUp ends
 * the drag. beginTransform must run before onDrag, because it refreshes sortedBounds and
 * dragOffset, which onDrag reads. The point is copied between instances in onCopied.
 */
package shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.PointF;
import android.graphics.RectF;

//============================================================================================
//
// Guides center location shape.
//
//============================================================================================

public class GuideCenter extends ShapeObject
   {
   // state
   private final Path outlinePath = new Path();
   private final PointF center = new PointF(0.5f, 0.5f); // (0,0)-(1,1) in parent bounds coordinates

   /**
    * Cached sorted bounds, refreshed in drawTransformed and beginTransform; onDrag reuses the
    * value taken at drag start.
    */
   private final RectF sortedBounds = new RectF();
   private boolean dragging;
   /**
    * Gap between the touch and the center at drag start, so the point keeps its place under the
    * finger instead of jumping to it.
    */
   private final PointF dragOffset = new PointF();


   //=================
   // Getters/Setters
   //=================

   @Override public String getShapeType() { return "GuideCenter"; }

   // Common

   public float getCenterX2() { return(center.x); }
   public float getCenterY2() { return(center.y); }


   //==============
   // Constructor
   //==============

   public GuideCenter(Context context)
      {
      super(context);

      // The default outline is hidden and a zero handle mask is set; the point draws its own
      // outline in drawTransformed.
      setOutlineVisible(false);
      setHandleMask(0);
      }


   //======================
   // Property Operations
   //======================

   @Override protected void buildPath(Path path, RectF bounds)
      {
      path.addRect(bounds, Direction.CW);
      }


   //==========
   // Methods
   //==========

   // Layout

   @Override public void onLayout(int left, int top, int right, int bottom)
      {
      // Bounds run from (0,0) to the origin point, so the fractions are relative to that
      // rectangle.
      setBoundsRounded(0, 0, getOriginX(), getOriginY());
      }

   // Drawing

   @Override protected boolean drawTransformed(Canvas canvas, float scale, boolean normal)
      {
      getSortedBounds(sortedBounds);

      outlinePath.reset();
      // The radius is taken at scale 1 while the position is multiplied by scale, so the marker
      // keeps the same size at every zoom. Example: left 100, width 200, center.x 0.25 and scale 2
      // give x = 2 * 150 = 300.
      float radius = getScaledHandleRadius(1);
      float centerX = scale * (sortedBounds.left + sortedBounds.width() * center.x);
      float centerY = scale * (sortedBounds.top + sortedBounds.height() * center.y);
      outlinePath.addCircle(centerX, centerY, radius, Direction.CW);
      drawOutline(canvas, outlinePath);

      return(true);
      }

   @Override protected void drawContent(Canvas canvas, boolean normal, boolean partial, int alpha, float scale)
      {
      // No content
      }

   // Clipboard

   @Override public SelectableItem createCopy(Context context)
      {
      ShapeObject copiedCenter = new GuideCenter(context);
      copiedCenter.copyFrom(this);
      return(copiedCenter);
      }

   // Touch Handling

   @Override public boolean beginTransform(float scale, float pointX1, float pointY1, float pointX2, float pointY2, int modifiers)
      {
      getSortedBounds(sortedBounds);

      dragging = false;

      // The hit test uses a square of side 2 * radius around the point, not a circle; positions
      // here are in unscaled bounds coordinates.
      float radius = getScaledHandleRadius(scale);
      float centerX = sortedBounds.left + sortedBounds.width() * center.x;
      float centerY = sortedBounds.top + sortedBounds.height() * center.y;
      float dx = pointX1 - centerX;
      if (Math.abs(dx) < radius)
         {
         float dy = pointY1 - centerY;
         if (Math.abs(dy) < radius)
            {
            dragging = true;
            dragOffset.set(dx, dy);
            }
         }

      return(dragging);
      }

   @Override public boolean onDrag(float scale, float pointX, float pointY)
      {
      if (dragging)
         {
         // Example: pointX 160, offset 10, left 100 and width 200 give (160 - 10 - 100) / 200 =
         // 0.25.
         center.x = (pointX - dragOffset.x - sortedBounds.left) / sortedBounds.width();
         center.y = (pointY - dragOffset.y - sortedBounds.top) / sortedBounds.height();
         // Clamping keeps the point inside the bounds even when the finger leaves them.
         center.x = Math.min(Math.max(0, center.x), 1);
         center.y = Math.min(Math.max(0, center.y), 1);
         return(true);
         }

      return(false);
      }

   @Override public boolean onTouchUp(float x1, float y1, float x2)
      {
      if (dragging)
         {
         // Clearing the flag means later onDrag calls are ignored until another beginTransform
         // hits the point.
         dragging = false;
         return(true);
         }

      return(false);
      }

   // Operations

   @Override public void onCopied(ShapeObject o)
      {
      super.onCopied(o);
      if (o instanceof GuideCenter)
         {
         GuideCenter copy = (GuideCenter)o;
         // The center is copied only from another GuideCenter; other sources leave it unchanged.
         center.set(copy.center);
         }
      }


   //=========
   // Methods
   //=========

   public void setCenter(float x, float y)
      {
      // Set (0,0)-(1,1) parent center location
      center.x = Math.min(Math.max(x, 0), 1);
      // Example: setCenter(1.5, -0.2) stores (1, 0).
      center.y = Math.min(Math.max(y, 0), 1);
      }
   }
