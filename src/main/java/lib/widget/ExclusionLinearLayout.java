/*
 * A LinearLayout that, on Android 10 and later, marks its entire area as a system gesture
 * exclusion zone after every layout. It reuses one Rect, so the exclusion is sent again only when
 * the view's size changes.
 */
package lib.widget;

import android.content.Context;
import android.graphics.Rect;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class ExclusionLinearLayout extends LinearLayout
{

  // used for Android 10+ gesture exclusion zones
  private ArrayList exclusionRects;

  public ExclusionLinearLayout(Context context)
  {
    super(context);
  }


  // exclude area from system gesture zones for this view
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {

    super.onLayout(changed, left, top, right, bottom);

    if (android.os.Build.VERSION.SDK_INT >= 29)
    {

      if (exclusionRects == null)
      {
        // one rect covering the whole view
        exclusionRects = new ArrayList();
        Rect rect = new Rect();
        rect.left = 0;
        rect.top = 0;
        // Rects are in the view's own coordinates, so a view laid out from left 100 to right 400
        // gets right 300.
        rect.right = right - left;
        rect.bottom = bottom - top;
        exclusionRects.add(rect);
        setSystemGestureExclusionRects(exclusionRects);
      }
      else
      {
        Rect rect = ((Rect) exclusionRects.get(0));
        // An unchanged size skips setSystemGestureExclusionRects entirely.
        if (rect.left != 0 || rect.top != 0 ||
            rect.right != (right - left) || rect.bottom != (bottom - top))
        {
          rect.left = 0;
          rect.top = 0;
          rect.right = right - left;
          rect.bottom = bottom - top;
          setSystemGestureExclusionRects(exclusionRects);
        }
      }
    }
  }

}
