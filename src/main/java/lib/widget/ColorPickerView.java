/*
 * Edits one BackgroundFill, either a solid color or a gradient, from a single horizontal row of
 * controls. A toggle on the left switches between two layouts: a pair of swatches with a copy
 * button, or a gradient row that shows either a stop strip or a hue slider. A curve editor sits on
 * the right. Every edit writes into the shared `color` instance and then reports that same
 * instance through Listener.onColorChanged. Only one popup, a color dialog or a gradient panel, is
 * tracked in `popup`; opening another dismisses it first, and dismiss and setPickerColor forward
 * to it.
 */
package lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import res.DrawableIds;
import shape.BackgroundFill;
import util.ResourceUtils;

/**
 *  Editor for a solid or two-color gradient fill.
 */
public class ColorPickerView extends LinearLayout implements PickerDialog {
    // Fields.
    private final BackgroundFill color = new BackgroundFill();
    /**
     * Holds a reference to the same BackgroundFill as `color` (see setColor(color) below), so
     * curve edits change the fill directly; its callback then resyncs the hue slider and notifies.
     */
    private final GradientPickerView curveView;
    private final ImageButton copyButton;
    private final ImageButton gradientButton;
    private final ImageButton toggleButton;
    private final GradientStrip saturationView;
    private final LabeledSlider hueSlider;
    private final LinearLayout sliderRow;
    private final LinearLayout swatchRow;
    private final ColorLabelView upperSwatch;
    private final ColorLabelView lowerSwatch;
    private final FrameLayout pickerContainer;
    private Listener listener;
    /**
     * The open color dialog or locked gradient panel, or null; at most one is kept at a time.
     */
    private PickerDialog popup;
    private String lowerText;
    private String upperText;
    /**
     * Copied into each picker or panel when it opens, so a change does not reach one that is
     * already open.
     */
    private boolean pickerEnabled = false;
    private boolean opacityEnabled = true;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setOrientation(HORIZONTAL);

        // A 42dp minimum width shared by the three image buttons and the curve view.
        int h0 = ResourceUtils.dpToPx(context, 42);

        toggleButton = ViewUtils.createSpinner(context);
        toggleButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_gradient));
        toggleButton.setMinimumWidth(h0);

        // Flips the fill between mode 1 and mode 0, swaps the layout to match, then notifies even
        // though no color value changed.
        toggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 1 is the gradient mode, mode 0 the solid color mode.
                if (color.getMode() == 1) {
                    color.setMode(0);
                    updateVisibility(false);
                } else {
                    color.setMode(1);
                    updateVisibility(true);
                }

                if (listener != null) {
                    listener.onColorChanged(ColorPickerView.this, color);
                }
            }
        });

        addView(toggleButton);

        LayoutParams lps;

        // A zero width with weight 1 makes the container take the space left between the toggle
        // and the curve view; the same params give each swatch and the slider frame a weighted
        // share of its row.
        lps = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        pickerContainer = new FrameLayout(context);
        addView(pickerContainer, lps);

        // swatchRow and sliderRow are stacked in one FrameLayout, and updateVisibility shows one
        // at a time; INVISIBLE keeps both rows measured at their size.
        swatchRow = new LinearLayout(context);
        swatchRow.setOrientation(HORIZONTAL);
        pickerContainer.addView(swatchRow);

        upperSwatch = new ColorLabelView(context);
        upperSwatch.setSmallFontEnabled(false);
        upperSwatch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker(true);
            }
        });
        swatchRow.addView(upperSwatch, lps);

        lowerSwatch = new ColorLabelView(context);
        lowerSwatch.setSmallFontEnabled(false);
        lowerSwatch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker(false);
            }
        });
        swatchRow.addView(lowerSwatch, lps);

        copyButton = ViewUtils.createSpinner(context);
        copyButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_copy));
        copyButton.setMinimumWidth(h0);
        copyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the upper color into the lower one only; the upper color and the stop
                // strip are left unchanged.
                int c = upperSwatch.getColor();
                lowerSwatch.setColor(c);
                color.setLowerColor(c);

                if (listener != null) {
                    listener.onColorChanged(ColorPickerView.this, color);
                }
            }
        });
        swatchRow.addView(copyButton);

        sliderRow = new LinearLayout(context);
        sliderRow.setOrientation(HORIZONTAL);
        pickerContainer.addView(sliderRow);

        // The strip and the hue slider overlap in this frame, and gradientButton decides which of
        // the two is visible.
        FrameLayout animator = new FrameLayout(context);
        sliderRow.addView(animator, lps);

        saturationView = new GradientStrip(context);
        saturationView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPalette();
            }
        });
        animator.addView(saturationView);

        hueSlider = new LabeledSlider(context);
        // Slider progress covers 0..359, the same range as a hue in degrees.
        hueSlider.setRange(0, 359);
        hueSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onStartTracking(LabeledSlider slider) {
            }

            @Override
            public void onStopTracking(LabeledSlider slider) {
            }

            @Override
            public String formatValue(int value) {
                return value + "°";
            }

            @Override
            public void onValueChanged(LabeledSlider slider, int progress, boolean user) {
                // Only user-driven changes are written to the fill, so moving the slider from code
                // does not trigger a second notify.
                if (user) {
                    // The slider is offset by half a turn: progress 0 gives hue 180, and progress
                    // 270 gives hue (270+180)%360 = 90. The inverse (hue+180)%360 is used wherever
                    // the slider is set from the fill.
                    int j = (progress + 180) % 360;
                    color.setHue(j);
                    if (listener != null) {
                        listener.onColorChanged(ColorPickerView.this, color);
                    }
                }
            }
        });

        hueSlider.setVisibility(View.INVISIBLE);
        animator.addView(hueSlider);

        gradientButton = ViewUtils.createSpinner(context);
        gradientButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_rotate));
        gradientButton.setMinimumWidth(h0);

        gradientButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the selected state the hue slider is shown and the strip hidden; each press
                // flips between the two.
                boolean selected = gradientButton.isSelected();
                gradientButton.setSelected(!selected);
                saturationView.setVisibility(!selected ? View.INVISIBLE : View.VISIBLE);
                hueSlider.setVisibility(selected ? View.INVISIBLE : View.VISIBLE);
            }
        });

        sliderRow.addView(gradientButton);

        curveView = new GradientPickerView(context);
        curveView.setMinimumWidth(h0);
        curveView.setOnCurveChangedListener(new GradientPickerView.OnCurveChangedListener() {
            @Override
            public void onCurveChanged() {
                hueSlider.setProgress((color.getHue() + 180) % 360);

                if (listener != null) {
                    listener.onColorChanged(ColorPickerView.this, color);
                }
            }
        });

        curveView.setColor(color);
        addView(curveView);
        // A null label builds titles from the resource strings alone, with no prefix.
        setText(null);
        // Starts in the solid layout; setColor later picks the layout from the fill's mode.
        updateVisibility(false);
    }

    // Utils.
    private void showPicker(final boolean upper) {
        // Vars.
        PickerDialog p = popup;

        // Closes any open popup before building a new one, so only one is ever live.
        if (p != null) {
            p.dismiss();
            popup = null;
        }

        ColorPickerBase picker = new ColorPickerBase() {
            @Override
            public int getInitialColor() {
                // Reads the swatch views, which setColor and onColorSelected keep equal to the
                // fill's upper and lower colors.
                return upper ? upperSwatch.getColor() : lowerSwatch.getColor();
            }

            @Override
            public void enterEyedropper() {
                super.enterEyedropper();
                notifyClose();
            }

            // Reports open before leaving eyedropper mode. enterEyedropper reports close only
            // after the base call has finished.
            @Override
            public void exitEyedropper() {
                notifyOpen();
                super.exitEyedropper();
            }

            @Override
            public void onColorSelected(int color) {
                if (upper) {
                    // The `color` parameter shadows the field, so the field is reached through the
                    // outer instance.
                    ColorPickerView.this.color.setUpperColor(color);
                    upperSwatch.setColor(color);
                } else {
                    ColorPickerView.this.color.setLowerColor(color);
                    lowerSwatch.setColor(color);
                }

                // Refreshes the stop strip, because the fill's colors now include the new upper or
                // lower value.
                saturationView.setStops(ColorPickerView.this.color.getColors(), ColorPickerView.this.color.getPositions());

                if (listener != null) {
                    listener.onColorChanged(ColorPickerView.this, ColorPickerView.this.color);
                }
            }
        };

        picker.setTitle(upper ? upperText : lowerText);
        picker.setEyedropperEnabled(this.pickerEnabled);
        picker.setAlphaEnabled(this.opacityEnabled);
        picker.buildView(getContext());
        // The dialog is recorded only after buildView returns; dismiss and setPickerColor reach it
        // from then on.
        popup = picker;
    }

    private void showPalette() {
        // Vars.
        PickerDialog p = popup;

        if (p != null) {
            p.dismiss();
            popup = null;
        }

        // The panel is stored in `popup` only while its sheet is locked. unlockSheet clears it, so
        // while unlocked the panel is not reached by dismiss or by opening another popup.
        GradientPickerPanel panel = new GradientPickerPanel(getContext()) {
            @Override
            public void lockSheet() {
                super.lockSheet();
                notifyClose();
                popup = this;
            }

            @Override
            public void unlockSheet() {
                popup = null;
                notifyOpen();
                super.unlockSheet();
            }

            @Override
            public void onGradientApplied(int[] colors, float[] positions) {
                color.setGradient(colors, positions);
                saturationView.setStops(colors, positions);

                if (listener != null) {
                    listener.onColorChanged(ColorPickerView.this, color);
                }
            }
        };

        panel.setEyedropperEnabled(this.pickerEnabled);
        panel.setAlphaEnabled(this.opacityEnabled);
        // Seeds the panel with the fill's current stops so that editing starts from them.
        panel.saveState(color.getColors(), color.getPositions());
        panel.createContent(getContext());
    }

    /**
     * true selects the gradient layout. false selects the swatch layout and also resets the
     * gradient row to the strip, so the next switch to gradient shows the strip first.
     */
    private void updateVisibility(boolean mode) {
        if (mode) {
            toggleButton.setSelected(true);
            swatchRow.setVisibility(View.INVISIBLE);
            sliderRow.setVisibility(View.VISIBLE);
        } else {
            toggleButton.setSelected(false);
            swatchRow.setVisibility(View.VISIBLE);
            sliderRow.setVisibility(View.INVISIBLE);
            gradientButton.setSelected(false);
            saturationView.setVisibility(View.VISIBLE);
            hueSlider.setVisibility(View.INVISIBLE);
        }
    }

    // Functions.

    @Override
    public void dismiss() {
        PickerDialog p = popup;
        if (p != null) {
            p.dismiss();
            popup = null;
        }
    }

    public int getInitialColor() {
        return 0;
    }

    public void notifyClose() {
        if (listener != null) {
            listener.onClose(ColorPickerView.this);
        }
    }

    public void notifyOpen() {
        if (listener != null) {
            listener.onOpen(ColorPickerView.this);
        }
    }

    // Accessors.

    public void setPickerEnabled(boolean value) {
        this.pickerEnabled = value;
    }

    public void setFinalColor(int color) {
    }

    @Override
    public void setPickerColor(int color) {
        // Forwards a color, for example one sampled by the eyedropper, to the open popup; does
        // nothing when none is open.
        if (popup != null) {
            popup.setPickerColor(color);
        }
    }

    public void setOpacityEnabled(boolean value) {
        this.opacityEnabled = value;
    }

    public void setOnEventListener(Listener value) {
        listener = value;
    }

    /**
     * For example, the label "Fill" gives each title as "Fill - " followed by its resource string.
     */
    public void setText(String label) {
        // Vars.
        Context context = getContext();

        if (label != null) {
            upperText = label + " - ";
            lowerText = label + " - ";
        } else {
            upperText = "";
            lowerText = "";
        }

        upperText += ResourceUtils.getString(context, 112);
        lowerText += ResourceUtils.getString(context, 114);

        upperSwatch.setText(upperText);
        lowerSwatch.setText(lowerText);
    }

    public void setColor(BackgroundFill value) {
        // Copies into the existing instance rather than replacing it, because curveView holds a
        // reference to this object.
        this.color.copyFrom(value);
        upperSwatch.setColor(this.color.getUpperColor());
        lowerSwatch.setColor(this.color.getLowerColor());
        // The curve view is only redrawn, since it already reads the updated shared fill.
        curveView.postInvalidate();
        saturationView.setStops(this.color.getColors(), this.color.getPositions());
        hueSlider.setProgress((this.color.getHue() + 180) % 360);
        // Mode 1 shows the gradient layout; any other mode shows the swatches.
        updateVisibility(this.color.getMode() == 1);

        // Notifies for programmatic sets as well as user edits.
        if (listener != null) {
            listener.onColorChanged(ColorPickerView.this, this.color);
        }
    }

    // Classes.
    public interface Listener {
        // Methods.
        void onOpen(ColorPickerView v);

        void onClose(ColorPickerView v);

        void onColorChanged(ColorPickerView v, BackgroundFill color);
    }
}
