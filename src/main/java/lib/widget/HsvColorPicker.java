/*
 * A color picker tool built from a hue/saturation wheel and a vertical brightness slider, laid out
 * side by side at a 9:1 width ratio. When the user changes either child, updateColor rebuilds an
 * opaque color from the wheel's hue and saturation and the slider's value, then passes it to
 * notifyAction. Going the other way, performAction stores an incoming color and activate splits it
 * into HSV and pushes the parts into the children. Those setters do not fire the children's
 * listeners, so setting a color from outside does not echo back as a notifyAction.
 */
package lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import log.Log2;
import res.DrawableIds;
import util.ResourceUtils;

class HsvColorPicker extends PickerTool {
  private final LinearLayout container;
  private final HueWheelView wheel;
  private final BrightnessSlider brightness;

  /**
   * Scratch HSV triple shared by updateColor and activate.
   */
  private final float[] hsv = new float[3];
  private int color;

  public HsvColorPicker (Context context) {
    super(context);
    this.container = new LinearLayout(context);
    this.container.setOrientation(LinearLayout.HORIZONTAL);
    this.wheel = new HueWheelView(context);
    this.brightness = new BrightnessSlider(context);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 9f);
    params.setMarginEnd(ResourceUtils.dp(context, 8));
    this.container.addView(wheel, params);
    this.container.addView(brightness, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

    // Both child listeners ignore their arguments and rebuild the color from the current state of
    // both children.
    this.wheel.setOnHueChangedListener((hue, saturation) -> onPartChanged(this));
    this.brightness.setOnValueChangedListener(value -> onPartChanged(this));

    // color is still 0 here, so both children start out showing black.
    activate();
  }

  private static void onPartChanged (HsvColorPicker picker) {
    picker.updateColor();
  }

  private void updateColor () {
    this.hsv[0] = wheel.getHue();
    this.hsv[1] = wheel.getSaturation();
    this.hsv[2] = brightness.getValue();

    // HSVToColor returns an opaque color, and OR-ing in 0xff000000 keeps the alpha at full.
    this.color = 0xff000000 | Color.HSVToColor(hsv);
    notifyAction(this.color);
  }

  @Override
  public Drawable getIcon () {
    return ResourceUtils.getDrawable(getContext(), DrawableIds.colorWheel);
  }

  @Override
  public String getTitle () {
    return "Wheel";
  }

  @Override
  public String getSubtitle () {
    return null;
  }

  @Override
  public void performAction (int color) {
    // Any incoming alpha is dropped; the picker only works with opaque colors.
    this.color = (0xff000000 | color);
    activate();
  }

  @Override
  public void activate () {
    Color.colorToHSV(this.color, this.hsv);
    this.wheel.setHueSaturation(this.hsv[0], this.hsv[1]);
    this.brightness.setValue(this.hsv[2]);
  }

  @Override
  public LinearLayout createView () {
    return this.container;
  }

  /**
   * A disc where angle selects hue and distance from the centre selects saturation. It draws a hue
   * sweep with a white radial fade on top, plus a ring thumb at the current hue and saturation.
   */
  private static class HueWheelView extends View {
    /**
     * Holds {hue, saturation, 1}; the third slot stays 1 so ColorUtils.isLightHsv judges the wheel
     * color at full value.
     */
    private final float[] hueSat = new float[] {0f, 1.0f, 1.0f};

    private final Paint fillPaint;
    private final Paint strokePaint;
    private final int margin;

    private int radius;
    private SweepGradient sweepShader;
    private RadialGradient radialShader;

    private OnHueChangedListener listener;

    public HueWheelView (Context context) {
      super(context);
      this.margin = ResourceUtils.dp(context, 10);

      this.fillPaint = new Paint();
      this.fillPaint.setAntiAlias(true);
      this.fillPaint.setDither(false);
      this.fillPaint.setColor(Color.WHITE);
      this.fillPaint.setStyle(Paint.Style.FILL);

      this.strokePaint = new Paint();
      this.strokePaint.setAntiAlias(true);
      this.strokePaint.setDither(false);
      this.strokePaint.setColor(Color.WHITE);
      this.strokePaint.setStyle(Paint.Style.STROKE);
      this.strokePaint.setStrokeWidth(ResourceUtils.dp(context, 2));

      this.hueSat[0] = 0;
      this.hueSat[1] = 1f;
      updateThumbColor();
    }

    /**
     * The ring is black on light wheel colors and white on dark ones, so it stays visible.
     */
    private void updateThumbColor () {
      strokePaint.setColor(ColorUtils.isLightHsv(hueSat) ? Color.BLACK : Color.WHITE);
    }

    /**
     * Shaders are built in a 0..2·radius box and cached; a new radius discards both. A centre
     * translation in onDraw places them in the view.
     */
    private void updateShaders (int newRadius) {
      if (newRadius != this.radius) {
        this.radius = newRadius;
        this.sweepShader = null;
        this.radialShader = null;
      }

      if (this.sweepShader == null) {
        final int stepCount = 12;

        final int[] colors = new int[stepCount + 1];
        final float[] hsv = new float[] {0, 1f, 1f};

        for (int i = 0; i < stepCount; i++) {
          // Hues run 0, 330, 300 … 30, then wrap to 0. Hue therefore falls as the sweep turns
          // clockwise on screen, which matches the 360-minus-angle mapping in onTouchEvent: a
          // touch 30° clockwise from the +x axis lands on colors[1], hue 330.
          hsv[0] = (360 - i * (360 / stepCount)) % 360;
          colors[i] = Color.HSVToColor(hsv);
        }
        colors[stepCount] = colors[0];

        this.sweepShader = new SweepGradient(radius, radius, colors, null);
      }

      if (this.radialShader == null) {
        // Fades from white at the centre to transparent at the usable radius, so colors lose
        // saturation toward the middle. The radius is at least 1, so the gradient is never built
        // with radius 0.
        this.radialShader = new RadialGradient(radius, radius, Math.max(radius - margin, 1), Color.WHITE, 0x00ffffff, Shader.TileMode.CLAMP);
      }
    }

    public float getHue () {
      return hueSat[0];
    }

    public float getSaturation () {
      return hueSat[1];
    }

    public void setHueSaturation (float hue, float saturation) {
      hueSat[0] = hue;
      hueSat[1] = saturation;
      updateThumbColor();
      postInvalidate();
    }

    public void setOnHueChangedListener (OnHueChangedListener listener) {
      this.listener = listener;
    }

    @Override
    protected void onDraw (Canvas c) {
      super.onDraw(c);

      final int viewWidth = getWidth();
      final int viewHeight = getHeight();
      final float center_x = viewWidth * .5f;
      final float center_y = viewHeight * .5f;

      updateShaders(Math.min(viewWidth, viewHeight) / 2);

      c.save();
      c.translate(center_x - radius, center_y - radius);

      fillPaint.setShader(sweepShader);
      c.drawCircle(radius, radius, radius, fillPaint);

      fillPaint.setShader(radialShader);
      c.drawCircle(radius, radius, radius, fillPaint);

      fillPaint.setShader(null);

      c.restore();

      // Inverts the touch mapping: a screen angle of 360 − hue in radians, at a distance of
      // saturation × usable radius. Because y grows downward, hue 90 puts the thumb straight above
      // the centre.
      final double angle = (360.0 - hueSat[0]) * Math.PI / 180.0;
      final double distance = Math.max(this.radius - margin, 1) * hueSat[1];

      float thumbX = center_x + (float)(Math.cos(angle) * distance);
      float thumbY = center_y + (float)(Math.sin(angle) * distance);

      float halfStrokeWidth = strokePaint.getStrokeWidth() * 0.5f;
      // The ring radius is reduced by half the stroke width, so the stroke's outer edge sits
      // exactly margin from the thumb centre.
      c.drawCircle(thumbX, thumbY, margin - halfStrokeWidth, strokePaint);
    }

    @Override
    public boolean onTouchEvent (MotionEvent event) {
      int action = event.getActionMasked();
      if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
        float x = event.getX();
        float y = event.getY();

        final float center_x = getWidth() * .5f;
        final float center_y = getHeight() * .5f;

        // A press outside the square around the disc returns false, so the wheel takes no part in
        // that gesture.
        if (action == MotionEvent.ACTION_DOWN) {
          if (Math.abs(x - center_x) > radius || Math.abs(y - center_y) > radius) {
            return false;
          }
        }

        x -= center_x;
        y -= center_y;
        final float usable_radius = Math.max(this.radius - margin, 1);
        // Distance is capped at the usable radius, so dragging past the rim keeps full saturation
        // while the hue still follows the finger.
        final float radius = Math.min((float)Math.sqrt(x * x + y * y), usable_radius);
        // atan2 gives −180..180°. Subtracting it from 360 gives 180..540, and the modulo folds
        // that into 0..360. A touch straight below the centre (atan2 = 90°) gives hue 270.
        final float angle = (float)(360.0 - Math.toDegrees(Math.atan2(y, x))) % 360f;
        final float saturation = Math.max(0, Math.min(1f, radius / usable_radius));

        // The listener and a redraw fire only when hue or saturation actually changes.
        if (angle != hueSat[0] || saturation != hueSat[1]) {
          hueSat[0] = angle;
          hueSat[1] = saturation;
          updateThumbColor();
          if (listener != null) {
            try {
              listener.onHueChanged(hueSat[0], hueSat[1]);
            } catch (Exception e) {
              Log2.error(e);
            }
          }
          postInvalidate();
        }
        return true;
      }
      return false;
    }

    public interface OnHueChangedListener {
      void onHueChanged (float hue, float saturation);
    }
  }

  /**
   * A vertical value slider: white at the top padding line, black at the bottom padding line, with
   * a rectangle marking the current value.
   */
  private static class BrightnessSlider extends View {
    private final Paint fillPaint;
    private final Paint strokePaint;
    private final int padding;

    private LinearGradient gradient;
    private int last_height;

    private OnValueChangedListener listener;
    private float value;

    public BrightnessSlider (Context context) {
      super(context);
      this.padding = ResourceUtils.dp(context, 10);

      this.fillPaint = new Paint();
      this.fillPaint.setAntiAlias(true);
      this.fillPaint.setDither(false);
      this.fillPaint.setColor(Color.WHITE);
      this.fillPaint.setStyle(Paint.Style.FILL);

      this.strokePaint = new Paint();
      this.strokePaint.setAntiAlias(true);
      this.strokePaint.setDither(false);
      this.strokePaint.setColor(Color.WHITE);
      this.strokePaint.setStyle(Paint.Style.STROKE);
      this.strokePaint.setStrokeWidth(ResourceUtils.dp(context, 2));
    }

    public float getValue () {
      return value;
    }

    public void setOnValueChangedListener (OnValueChangedListener listener) {
      this.listener = listener;
    }

    public void setValue (float value) {
      this.value = value;
      postInvalidate();
    }

    @Override
    protected void onDraw (Canvas c) {
      super.onDraw(c);

      final int width = getWidth();
      final int height = getHeight();

      // The gradient depends only on height, so it is rebuilt only when the height changes.
      // drawPaint fills the whole view, and CLAMP paints solid white above the gradient and solid
      // black below it.
      if (gradient == null || last_height != height) {
        last_height = height;
        gradient = new LinearGradient(0, padding, 0, last_height - padding, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
      }

      fillPaint.setShader(gradient);
      c.drawPaint(fillPaint);
      fillPaint.setShader(null);

      // Value 1 maps to the top padding line and 0 to the bottom one. With height 200 and padding
      // 10, value 0.25 gives y = 180 × 0.75 + 10 = 145.
      float y = (height - (padding * 2)) * (1f - value) + padding;
      float disturb = strokePaint.getStrokeWidth() * 1.5f;

      // The stroke is black over the lighter upper half and white over the darker lower half.
      strokePaint.setColor(value > 0.5f ? Color.BLACK : Color.WHITE);

      // The marker is inset by 1.5 stroke widths on each side, so its stroke stays inside the view
      // and inside the marker band.
      c.drawRect(disturb, y - padding + disturb, width - disturb, y + padding - disturb, strokePaint);
    }

    @Override
    public boolean onTouchEvent (MotionEvent e) {
      int action = e.getActionMasked();
      if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
        float y = e.getY();

        // Inverse of the onDraw mapping, clamped to the padded range. With height 200 and padding
        // 10, a touch at y = 55 gives (180 − 45) / 180 = 0.75.
        y -= padding;
        float height = getHeight() - padding * 2;
        float clampedCoord = Math.min(Math.max(y, 0), height);
        float newValue = (height - clampedCoord) / height;

        if (newValue != this.value) {
          this.value = newValue;
          if (listener != null) {
            try {
              listener.onValueChanged(this.value);
            } catch (Exception e2) {
              Log2.error(e2);
            }
          }
          postInvalidate();
        }

        return true;
      }
      return false;
    }

    public interface OnValueChangedListener {
      void onValueChanged (float value);
    }
  }
}
