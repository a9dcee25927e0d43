/*
 * Edits a color through hue, saturation and value rows stacked in a scroll view, each row a letter
 * label beside a slider. color holds the current value: activate pushes it into the sliders
 * through colorToHSV, and any user change goes the other way through updateColor, which rebuilds
 * color from the three sliders and reports it with notifyAction. Programmatic slider updates do
 * not report back, because each slider listener acts only when fromUser is true, so code that
 * moves a slider itself calls updateColor.
 */
package lib.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import util.ResourceUtils;

/**
 * Color picker panel exposing hue, saturation, and value sliders in a scrollable column.
 */
class ColorSliderPanel extends PickerTool {
    private final HueSlider hueSlider;
    private final LabeledSlider saturationSlider;
    private final LabeledSlider valueSlider;
    /**
     * Scratch HSV triple shared by updateColor and activate: hue in degrees, saturation and value
     * as fractions from 0 to 1.
     */
    private final float[] hsv = new float[3];
    private final ScrollView scrollView;
    /**
     * Starts at 0, so the constructor's activate() sets all three sliders to 0.
     */
    private int color;

    public ColorSliderPanel(Context context) {
        super(context);

        scrollView = new ScrollView(context);
        scrollView.setScrollbarFadingEnabled(false);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(root);

        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        rowParams.bottomMargin = ResourceUtils.dpToPx(context, 8);

        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-2, -1);

        LinearLayout.LayoutParams hueParams = new LinearLayout.LayoutParams(-1, -1, 1);
        hueParams.setMarginStart(ResourceUtils.dpToPx(context, 4));

        LinearLayout.LayoutParams rangeParams = new LinearLayout.LayoutParams(-1, -1, 1);

        LinearLayout hueRow = new LinearLayout(context);
        hueRow.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(hueRow, rowParams);

        IncDecView hueLabel = new IncDecView(context);
        hueLabel.setText("H");
        hueLabel.setOnEventListener(new IncDecView.IncDecListener() {
            @Override
            public void onStep(int count) {
            }

            @Override
            public void onControlsVisibilityChanged(boolean controlsVisible) {
            }

            @Override
            public boolean isKeepVisible() {
                // Each call opens a HuePicker seeded with the slider's hue and returns true. A
                // picked hue is set on the slider, which reports it with fromUser false, so
                // updateColor is called directly.
                HuePicker huePicker = new HuePicker();
                huePicker.showHuePicker(context, hueSlider.getHue(), new HuePicker.HueCallback() {
                    @Override
                    public void onHueChanged(int hue) {
                        hueSlider.setHue(hue);
                        updateColor();
                    }
                });
                return true;
            }
        });

        hueRow.addView(hueLabel, labelParams);

        hueSlider = new HueSlider(getContext());
        // Hue changes made by activate arrive with fromUser false, so they do not feed back into
        // notifyAction.
        hueSlider.setOnSliderChangeListener(new HueSlider.OnSliderChangeListener() {
            @Override
            public void onValueChanged(HueSlider receiver, int value, boolean fromUser) {
                if (fromUser) {
                    updateColor();
                }
            }
        });
        hueRow.addView(hueSlider, hueParams);

        LinearLayout saturationRow = new LinearLayout(context);
        saturationRow.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(saturationRow, rowParams);

        IncDecView saturationLabel = new IncDecView(context);
        saturationLabel.setText("S");
        saturationLabel.setOnEventListener(new IncDecView.IncDecListener() {
            @Override
            public void onStep(int count) {
                // Moves saturation by count steps; the slider listener ignores non-user changes,
                // so the color is rebuilt here.
                saturationSlider.setProgress(saturationSlider.getProgress() + count);
                updateColor();
            }

            @Override
            public void onControlsVisibilityChanged(boolean controlsVisible) {
                // The slider's value label is shown only while the label's step controls are
                // visible.
                if (controlsVisible) {
                    saturationSlider.showLabel();
                } else {
                    saturationSlider.hideLabel();
                }
            }
        });
        saturationRow.addView(saturationLabel, labelParams);

        saturationSlider = new LabeledSlider(getContext());
        // Progress from 0 to 100 becomes saturation 0 to 1 in updateColor.
        saturationSlider.setRange(0, 100);
        saturationSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onStartTracking(LabeledSlider lab) {
            }

            @Override
            public void onStopTracking(LabeledSlider lab) {
            }

            @Override
            public void onValueChanged(LabeledSlider lab, int value, boolean fromUser) {
                if (fromUser) {
                    updateColor();
                }
            }

            @Override
            public String formatValue(int value) {
                return null;
            }
        });
        saturationRow.addView(saturationSlider, rangeParams);

        LinearLayout valueRow = new LinearLayout(context);
        valueRow.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(valueRow, rowParams);

        IncDecView valueLabel = new IncDecView(context);
        valueLabel.setText("V");
        valueLabel.setOnEventListener(new IncDecView.IncDecListener() {
            @Override
            public void onStep(int count) {
                // Same as the saturation row: step the slider, then rebuild the color directly.
                valueSlider.setProgress(valueSlider.getProgress() + count);
                updateColor();
            }

            @Override
            public void onControlsVisibilityChanged(boolean ctrlsVisible) {
                if (ctrlsVisible) {
                    valueSlider.showLabel();
                } else {
                    valueSlider.hideLabel();
                }
            }
        });
        valueRow.addView(valueLabel, labelParams);

        valueSlider = new LabeledSlider(getContext());
        // Progress from 0 to 100 becomes value 0 to 1 in updateColor.
        valueSlider.setRange(0, 100);
        valueSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onStartTracking(LabeledSlider lab) {
            }

            @Override
            public void onStopTracking(LabeledSlider lab) {
            }

            @Override
            public void onValueChanged(LabeledSlider lab, int value, boolean fromUser) {
                if (fromUser) {
                    updateColor();
                }
            }

            @Override
            public String formatValue(int value) {
                return null;
            }
        });
        valueRow.addView(valueSlider, rangeParams);

        activate();
    }

    private void updateColor() {
        // Example: hue 120, saturation 100 and value 50 give hsv {120, 1.0, 0.5}, an opaque mid
        // green, since HSVToColor sets alpha to 255.
        hsv[0] = hueSlider.getHue();
        hsv[1] = saturationSlider.getProgress() / 100f;
        hsv[2] = valueSlider.getProgress() / 100f;
        color = Color.HSVToColor(hsv);
        notifyAction(color);
    }

    @Override
    public Drawable getIcon() {
        return null;
    }

    @Override
    public String getTitle() {
        return "HSV";
    }

    @Override
    public String getSubtitle() {
        return "HSV";
    }

    @Override
    public void performAction(int color) {
        // OR with 0xff000000 forces full alpha, e.g. 0x40336699 becomes 0xFF336699, before the
        // sliders are set from it.
        this.color = color | 0xff000000;
        activate();
    }

    @Override
    public void activate() {
        // Saturation and value are rounded to whole percent, so a round trip can shift the color:
        // 0xFF808080 has value 128/255 = 0.502, shown as 50, and updateColor would rebuild it from
        // 0.50.
        Color.colorToHSV(color, hsv);
        hueSlider.setHue(Math.round(hsv[0]));
        saturationSlider.setProgress(Math.round(hsv[1] * 100f));
        valueSlider.setProgress(Math.round(hsv[2] * 100f));
    }

    @Override
    public ScrollView createView() {
        return scrollView;
    }
}
