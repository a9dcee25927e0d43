/*
 * An image button whose image is a tinted pattern-fill drawable wrapping a ColorDrawable,
 * stretched with FIT_XY to the button's bounds. The ColorDrawable shows the color from setColor
 * while enabled and a resolved disabled color while disabled.
 */
package lib.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import androidx.appcompat.widget.AppCompatImageButton;

import app.ui.drawable.PatternFillDrawable;
import app.ui.drawable.TintedDrawable;
import res.ColorRes;
import util.ResourceUtils;

public class TintImageView extends AppCompatImageButton {
  private final ColorDrawable overlayDrawable;
  private int color;
  private final int disabledColor;

  public TintImageView (Context context) {
    super(context);
    this.color = 0;
    this.overlayDrawable = new ColorDrawable(color);
    final TintedDrawable drawable = PatternFillDrawable.create(context, 3);
    drawable.setContentDrawable(overlayDrawable);
    setImageDrawable(drawable);
    setScaleType(ScaleType.FIT_XY);
    this.disabledColor = ResourceUtils.resolveColor(context, ColorRes.DISABLED);
  }

  public void setColor (int color) {
    this.color = color;
    overlayDrawable.setColor(color);
    postInvalidate();
  }

  @Override
  public void setEnabled (boolean enabled) {
    // Only the drawable changes, and the stored color is kept, so re-enabling restores the color
    // last passed to setColor.
    overlayDrawable.setColor(enabled ? color : disabledColor);
    super.setEnabled(enabled);
  }
}
