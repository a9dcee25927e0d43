/*
 * Collects up to maxRects gesture exclusion rectangles per pass and pushes them to a view only
 * when they differ from the previous pass. A pass is setEnabled(true), an optional setOffset, then
 * the addRect calls, then applyExclusionRects. Rect objects are reused between passes. Below API
 * level 29 every method does nothing and the list stays null.
 */
package lib.widget;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;

import java.util.ArrayList;

public class GestureExclusionHelper
{

  private static final boolean supportsExclusion = Build.VERSION.SDK_INT >= 29;
  private final ArrayList rects;
  private int rectIndex = 0;
  private final int maxRects;
  private boolean rectsChanged = false;
  private boolean enabled = false;
  private float offsetX = 0;
  private float offsetY = 0;

  public GestureExclusionHelper(int maxRects)
  {
    if (supportsExclusion)
    {
      // At least one rect is kept, so a maxRects of 0 or less becomes 1.
      this.maxRects = Math.max(maxRects, 1);
      rects = new ArrayList(this.maxRects);
    }
    else
    {
      this.maxRects = 0;
      this.rects = null;
    }
  }

  public void addRect(float left, float top, float right, float bottom)
  {
    if (supportsExclusion && enabled && rectIndex < maxRects)
    {
      // Coordinates are shifted by the offset and truncated toward zero; for example, an offset of
      // 10.5 plus a left of 5.6 gives 16.
      int left1 = (int) (offsetX + left);
      int top1 = (int) (offsetY + top);
      int right1 = (int) (offsetX + right);
      int bottom1 = (int) (offsetY + bottom);

      if (rects.size() > rectIndex)
      {
        Rect rect = (Rect) rects.get(rectIndex);
        if (rect.left != left1 || rect.top != top1 || rect.right != right1 || rect.bottom != bottom1)
        {
          rect.set(left1, top1, right1, bottom1);
          this.rectsChanged = true;
        }
      }
      else
      {
        rects.add(new Rect(left1, top1, right1, bottom1));
        rectsChanged = true;
      }

      rectIndex++;
    }
  }

  public void applyExclusionRects(View view)
  {
    if (supportsExclusion && enabled)
    {
      // Example: the last pass had 3 rects and this pass re-added 2 identical ones; rectIndex 2
      // differs from size 3, so the third rect is removed and the list is sent again.
      boolean setRects = rectsChanged || rectIndex != rects.size();
      rectsChanged = false;
      if (setRects)
      {
        for (int i = rects.size() - 1; i >= rectIndex; i--)
          rects.remove(i);
        view.setSystemGestureExclusionRects(rects);
      }
    }
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
    if (supportsExclusion && enabled)
    {
      this.rectIndex = 0;
      rectsChanged = false;
    }
  }

  public void setOffset(float offsetX, float offsetY)
  {
    if (supportsExclusion && enabled)
    {
      this.offsetX = offsetX;
      this.offsetY = offsetY;
    }
  }
}
