/*
 * Shows the preset of a caller-owned BackgroundFill as a button face, and on click opens a dialog
 * that edits a private copy of that fill. The dialog's GradientPreview holds the copy. The preset
 * grid, the mode switch, the angle slider and the 90°/270° buttons change only that copy. Choosing
 * dialog item 0 copies it back into the caller's fill, notifies the OnCurveChangedListener and
 * redraws. Clicking does nothing until setColor has supplied a fill, and the face itself follows
 * only the preset and the enabled state.
 */
package lib.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import grid.ColorGrid;
import grid.ColorGrid.ColorGridParams;
import grid.ColorGrid.ColorGridRow;
import app.ui.drawable.PathIconDrawable;
import log.Log2;
import shape.BackgroundFill;
import util.ResourceUtils;

import java.util.ArrayList;

public class GradientPickerView extends androidx.appcompat.widget.AppCompatImageButton implements View.OnClickListener {
  /**
   * Starts true to match the opaque white-to-black colors previewGradient is built with, so onDraw
   * recolors only after a real change in the enabled state.
   */
  private boolean wasEnabled = true;
  private BackgroundFill gradient;
  /**
   * Drawn on the button face and kept apart from gradient, so the disabled tint changes these
   * colors and never the caller's fill.
   */
  private final BackgroundFill previewGradient;
  private final Paint paint = new Paint();

  public GradientPickerView(Context context) {
    super(context);
    paint.setAntiAlias(true);
    paint.setDither(false);
    paint.setFilterBitmap(true);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0xffffffff);
    previewGradient = new BackgroundFill();
    previewGradient.setFillType(0);
    previewGradient.setColors(0xffffffff, 0xff000000);
    setOnClickListener(this);
  }

  /**
   * A preset button in the dialog's grid that paints one prebuilt shader; the shader is made for a
   * fixed 48 by 48 box and onDraw scales the canvas to fit instead of rebuilding it for each size.
   */
  private static class ShaderSwatch extends androidx.appcompat.widget.AppCompatImageButton {
    private final Paint paint = new Paint();
    private Shader shader;
    public static int width = 48, height = 48;
    public ShaderSwatch (Context c ) {
      super(c);
      paint.setAntiAlias(true);
      paint.setDither(false);
      paint.setFilterBitmap(true);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(0xffffffff);
    }
    public void setShader (Shader sh) {
      shader = sh;
    }
    @Override
    protected void onDraw(Canvas c) {
      super.onDraw(c);
      int viewWidth = getWidth();
      int viewHeight = getHeight();
      int top = getPaddingTop();
      int left = getPaddingLeft();
      int right = getPaddingRight();
      int bottom = getPaddingBottom();
      c.translate(left, top);
      // Maps the 48-unit shader box onto the content area: a view 100 px wide with 2 px padding on
      // each side gives scaleX = 96 / 48 = 2.
      float scaleX = (float) (viewWidth - left - right) / width;
      float scaleY = (float) (viewHeight - top - bottom) / height;
      c.scale(scaleX, scaleY);
      paint.setShader(shader);
      c.drawRect(0, 0, width, height, paint);
      paint.setShader(null);
    }
    // Keeps the swatch square
    @Override
    public void onMeasure(int vSpec, int hSpec) {
      super.onMeasure(vSpec, hSpec);
      int width = getMeasuredWidth();
      setMeasuredDimension(width, width);
    }
  }
  /**
   * Holds its own BackgroundFill, filled through copyFrom, so edits in the dialog leave the
   * caller's fill alone until commit; each setter changes that copy and posts a redraw.
   */
  private static class GradientPreview extends androidx.appcompat.widget.AppCompatImageView {
    private final BackgroundFill gradient;
    private final Paint paint = new Paint();
    public GradientPreview(Context c) {
      super(c);
      paint.setAntiAlias(true);
      paint.setDither(false);
      paint.setFilterBitmap(true);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(0xffffffff);
      gradient = new BackgroundFill();
      gradient.setFillType(0);
      gradient.setColors(0xffffffff, 0xff000000);
    }
    public BackgroundFill getGradient () {
      return gradient;
    }
    public void setAngle (int degrees) {
      gradient.setAngle(degrees);
      postInvalidate();
    }
    public void setGradient(BackgroundFill newGradient) {
      gradient.copyFrom(newGradient);
      postInvalidate();
    }
    public void setPreset (String preset) {
      gradient.setPreset(preset);
      postInvalidate();
    }
    public void setMode (int mode) {
      gradient.setGradientMode(mode);
      postInvalidate();
    }
    @Override
    protected void onDraw(Canvas c) {
      super.onDraw(c);
      int width = getWidth();
      int height = getHeight();
      int top = getPaddingTop();
      int left = getPaddingLeft();
      int right = getPaddingRight();
      int bottom = getPaddingBottom();
      c.translate(left, top);
      Paint p = this.paint;
      BackgroundFill info = this.gradient;
      int angle = info.getAngle();
      float w = width - left - right;
      float h = height - top - bottom;
      // The shader is rebuilt on every draw at the current content size and angle, so preset, mode
      // and angle changes show on the next frame.
      p.setShader(info.createShader(0, 0, w, h, angle));
      c.drawRect(0, 0, w, h, p);
      p.setShader(null);
    }
  }

  /**
   * Builds a 20dp stroke icon for the mode switch: true gives two concentric circles and false
   * gives four horizontal lines. At a density of 1, size is 20 and the line thickness is 1, so r
   * is 18 and the circles have radius 9 and 4.5 around (10, 10).
   */
  private Drawable createIcon(Context context, boolean mode) {
    int lineThickness = ResourceUtils.dpToPx(context, 1);
    int size = ResourceUtils.dpToPx(context, 20);
    Path path = new Path();
    if (mode) {
      float cx = size / 2f;
      float r = Math.min(size - lineThickness * 2, size - lineThickness * 2);
      path.addCircle(cx, cx, r / 2, Path.Direction.CW);
      path.addCircle(cx, cx, r / 4, Path.Direction.CW);
    } else {
      // Lines sit at y = thickness, centre minus size/5, centre plus size/5 and size minus
      // thickness, each spanning the width inset by the thickness; for size 20 that gives y = 1,
      // 6, 14 and 19.
      float f = lineThickness;
      float e = size - lineThickness;
      float cx = size / 2f;
      float r = size / 5f;
      float y0 = cx - r, y1 = cx + r;
      path.moveTo(f, f); path.lineTo(e, f);
      path.moveTo(f, y0); path.lineTo(e, y0);
      path.moveTo(f, y1); path.lineTo(e, y1);
      path.moveTo(f, e); path.lineTo(e, e);
    }
    PathIconDrawable icon = new PathIconDrawable(size, size);
    icon.addStrokeDp(context, path);
    return icon;
  }

  @Override
  public void onClick(View view) {
    // Read once into a local; when setColor has never been called the click does nothing.
    final BackgroundFill gradient = this.gradient;
    if (gradient == null) {
      return;
    }

    Context context = getContext();
    OptionDialogBuilder dialog = new OptionDialogBuilder(context);
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setGravity(Gravity.CENTER_HORIZONTAL);
    int padding = ResourceUtils.dpToPx(context, 8);
    // With fill type 1 there is no preset grid and the preview is 200dp tall; any other type gives
    // an 80dp preview above the 5 by 5 grid.
    boolean showRadialGradients = gradient.getFillType() != 1;
    LinearLayout.LayoutParams layoutParams, lp1, vlp;
    GradientPreview preview = new GradientPreview(context);
    // The preview works on a copy, so closing the dialog without committing leaves gradient
    // unchanged.
    preview.setGradient(gradient);
    int previewHeight = ResourceUtils.dpToPx(context, showRadialGradients ? 80 : 200);
    layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, previewHeight, 1.f);
    layout.addView(preview, layoutParams);
    if (showRadialGradients) {
      ArrayList<ShaderSwatch> views = new ArrayList<>();
      // Marks only the tapped swatch as selected by comparing every entry in views with the
      // clicked view, then applies the swatch's String tag as the preview's preset; views is fully
      // filled below before any tap can arrive.
      View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Object tag = view.getTag();
          if (tag instanceof String) {
            String preset = (String) tag;
            int el = views.size();
            for (int i = 0; i < el; i++) {
              ShaderSwatch swatch = views.get(i);
              swatch.setSelected(swatch == view);
            }
            preview.setPreset(preset);
          }
        }
      };
      ColorGrid grid = new ColorGrid(context);
      String[] letters = new String[] {"A", "B", "C", "D", "E"};
      // One scratch fill serves every swatch, and each shader is created right after its setPreset
      // call, so each shader matches its own swatch's preset.
      BackgroundFill fill = new BackgroundFill();
      fill.setFillType(0);
      fill.setColors(0xffffffff, 0xff000000);
      String preselectedGradient = preview.getGradient().getPreset();
      int marginTop = ResourceUtils.dpToPx(context, 2);
      boolean found = false;
      int n = 5;
      View defaultView = null;
      // Rows x take the letters A to E and columns y the digits 0 to 4, giving 25 ids from "A0" to
      // "E4"; the swatch whose id equals the preview's current preset starts out selected.
      for (int x  = 0; x < n; x++) {
        String letter = letters[x];
        ColorGridRow row = ColorGrid.rowSpec(x);
        for (int y = 0; y < n; y++) {
          String gradientId = letter + y;
          ShaderSwatch swatch = new ShaderSwatch(context);
          fill.setPreset(gradientId);
          // Built for the fixed 48 by 48 swatch box at angle 180; ShaderSwatch.onDraw then scales
          // it to the real size.
          Shader shader = fill.createShader(0, 0, ShaderSwatch.width, ShaderSwatch.height, 180);
          swatch.setShader(shader);
          swatch.setTag(gradientId);
          if (preselectedGradient.equals(gradientId)) {
            swatch.setSelected(true); found = true;
          }
          swatch.setOnClickListener(onClickListener);
          ViewGroup.MarginLayoutParams params = new ColorGridParams(row, ColorGrid.columnSpec(y, 1f));
          params.width = 0;
          params.topMargin = params.bottomMargin = params.leftMargin = params.rightMargin = marginTop;
          grid.addView(swatch, params);
          views.add(swatch);
          if ("A0".equals(gradientId)) {
            defaultView = swatch;
          }
        }
      }
      // When the current preset matches none of the 25 ids, "A0" is shown as selected, but the
      // preview keeps its own preset until a swatch is tapped.
      if (!found && defaultView != null) {
        defaultView.setSelected(true);
      }
      ScrollView scrollView = new ScrollView(context);
      scrollView.setScrollbarFadingEnabled(false);
      scrollView.addView(grid);
      // Weight 5 against the preview's weight 1, so most of any spare height goes to the scrolling
      // grid.
      layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 5f);
      layoutParams.topMargin = padding;
      layout.addView(scrollView, layoutParams);
    }

    // This params object is shared by the switcher row and the slider. lp1 is shared by the four
    // buttons in the row, so each gets an equal part of the width left beside the divider.
    layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    LinearLayout switcher = new LinearLayout(context);
    switcher.setOrientation(LinearLayout.HORIZONTAL);
    switcher.setPadding(0, padding, 0, padding);
    layout.addView(switcher, layoutParams);
    ColorStateList csl = ResourceUtils.getIconTint(context);
    ImageButton square = ViewUtils.createSpinner(context);
    square.setImageDrawable(ResourceUtils.tintDrawable(createIcon(context, false), csl));
    switcher.addView(square, lp1);
    ImageButton radial = ViewUtils.createSpinner(context);
    radial.setImageDrawable(ResourceUtils.tintDrawable(createIcon(context, true), csl));
    switcher.addView(radial, lp1);
    // The two mode buttons work as a pair: each selects itself, clears the other and sets the
    // preview's gradient mode, 0 for square and 1 for radial.
    square.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        square.setSelected(true);
        radial.setSelected(false);
        preview.setMode(0);
      }
    });
    radial.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        square.setSelected(false);
        radial.setSelected(true);
        preview.setMode(1);
      }
    });
    // The first selection follows the copied fill: mode 1 selects radial and any other value
    // selects square.
    if (preview.getGradient().getGradientMode() == 1) {
      radial.setSelected(true);
    } else {
      square.setSelected(true);
    }

    LabeledSlider slider = new LabeledSlider(context);
    slider.setRange(0, 359);
    // Slider values are gradient angles shifted by 180 and wrapped, and onProgressChanged applies
    // the same shift back. For example, an angle of 90 shows as 270, and slider value 270 gives
    // (270 + 180) % 360 = 90.
    slider.setProgress((preview.getGradient().getAngle() + 180) % 360);
    slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
      @Override
      public void onProgressChanged(LabeledSlider slider, int progress, boolean byUser) {
        int degrees = (progress + 180) % 360;
        preview.setAngle(degrees);
      }
      @Override
      public void onStartTrackingTouch(LabeledSlider slider) { }
      @Override
      public void onStopTrackingTouch(LabeledSlider slider) { }
      @Override
      public String formatValue(int value) {
        return value + "°";
      }
    });
    slider.addLabelView(null);
    layout.addView(slider, layoutParams);
    // The Integer tags of the 90° and 270° buttons are slider values, not angles; read through the
    // same 180 shift, 90 stands for a gradient angle of 270 and 270 for 90.
    View.OnClickListener slide = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Object tag = view.getTag();
        if (tag instanceof Integer) {
          int angle = (int) tag;
          slider.setProgress(angle);
        }
      }
    };
    DividerView divider = new DividerView(context);
    divider.setOrientation(1);
    int p = ResourceUtils.dpToPx(context, 4);
    divider.setPadding(p, 0, p, 0);
    divider.setDividerInsetRatio(.4f);
    vlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    switcher.addView(divider, vlp);
    androidx.appcompat.widget.AppCompatButton button90 = ViewUtils.createAppCompatWidget(context);
    button90.setText("90°");
    button90.setTag(90);
    button90.setOnClickListener(slide);
    switcher.addView(button90, lp1);
    androidx.appcompat.widget.AppCompatButton button270 = ViewUtils.createAppCompatWidget(context);
    button270.setText("270°");
    button270.setTag(270);
    button270.setOnClickListener(slide);
    switcher.addView(button270, lp1);
    // Dialog
    dialog.setButtonText(1, ResourceUtils.getString(context, 51));
    dialog.setButtonText(0, ResourceUtils.getString(context, 53));
    // The dialog is dismissed for every item, but only item 0 commits: the preview's fill is
    // copied into the caller's fill, the listener is called and the face redraws.
    dialog.setOnItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
      @Override
      public void onItemClick(OptionDialogBuilder dialog, int itemId) {
        dialog.dismiss();
        if (itemId == 0) {
          GradientPickerView.this.gradient.copyFrom(preview.getGradient());
          if (curveListener != null) {
            // An exception from the listener is logged and not rethrown, so postInvalidate still
            // runs afterwards.
            try {
              curveListener.onCurveChanged();
            } catch (Throwable t) {
              Log2.logError(t);
            }
          }
          GradientPickerView.this.postInvalidate();
        }
      }
    });
    dialog.setView(layout);
    dialog.setSize(360, 0);
    dialog.show();
  }

  @Override
  protected void onDraw(Canvas c) {
    super.onDraw(c);
    int width = getWidth();
    int height = getHeight();
    int top = getPaddingTop();
    int left = getPaddingLeft();
    int right = getPaddingRight();
    int bottom = getPaddingBottom();
    float w = width - left - right;
    float h = height - top - bottom;
    c.translate(left, top);
    // The colors change only when the enabled state flips: enabled uses opaque white to black,
    // disabled a half-transparent white start.
    if (isEnabled() != wasEnabled) {
      wasEnabled = isEnabled();
      if (wasEnabled) {
        previewGradient.setColors(0xffffffff, 0xff000000);
      } else {
        previewGradient.setColors(0x80ffffff, 0xff000000);
      }
    }
    BackgroundFill gradient = this.gradient;
    // Only the preset is copied from the caller's fill, and only when it differs; the face ignores
    // that fill's angle and mode and always draws at 180 degrees.
    if (gradient != null) {
      String gradientId = gradient.getPreset();
      if (!previewGradient.getPreset().equals(gradientId)) {
        previewGradient.setPreset(gradientId);
      }
    }
    paint.setShader(previewGradient.createShader(0, 0, w, h, 180));
    c.drawRect(0, 0, w, h, paint);
    paint.setShader(null);
  }

  /**
   * Keeps a reference to the caller's fill, not a copy, so a commit in the dialog writes straight
   * into it; the face takes the preset at once.
   */
  public void setColor(BackgroundFill gradient) {
    this.gradient = gradient;
    previewGradient.setPreset(gradient.getPreset());
    postInvalidate();
  }

  /**
   * Called after the dialog has copied a change into the caller's fill; may be null, in which case
   * nothing is notified.
   */
  private OnCurveChangedListener curveListener;

  public void setOnCurveChangedListener(OnCurveChangedListener listener) {
    this.curveListener = listener;
  }

  public interface OnCurveChangedListener {
    void onCurveChanged();
  }
}
