/*
 * Lets the user choose either a solid colour or a gradient fill. The toggle button's selected
 * state is the only record of which mode is active. The solid swatch and the gradient strip each
 * open their own picker on click, and write the result back into themselves or into the shared
 * BackgroundFill. setColorState loads either mode from outside. getColor and getGraphicColor
 * report only the active mode: white plus the fill in gradient mode, or the swatch colour plus
 * null in solid mode.
 */
package lib.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import shape.BackgroundFill;
import util.ResourceUtils;

public class ColorChooser extends LinearLayout {
    private final ColorLabelView solidSwatch;
    private final GradientStrip gradientSwatch;
    private final ImageButton toggleButton;
    /**
     * The fill owned by this view. setColorState copies into it instead of replacing it, and the
     * gradient picker writes into it.
     */
    private final BackgroundFill graphicColor;
    private final GradientPickerView alphaSlider;

    public ColorChooser(Context context) {
        super(context);
        setOrientation(ColorChooser.HORIZONTAL);

        graphicColor = new BackgroundFill();
        graphicColor.setType(1);

        int iconWidth = ResourceUtils.dpToPx(context, 42);

        // Handy way to switch between solid color and gradient
        toggleButton = ViewUtils.createSpinner(context);
        toggleButton.setImageDrawable(ResourceUtils.getTintedIcon(context, res.DrawableIds.ic_gradient_toggle));
        toggleButton.setMinimumWidth(iconWidth);
        addView(toggleButton);

        // Common layout for initial swatch states
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

        LinearLayout canvasContainer = new LinearLayout(context);
        canvasContainer.setOrientation(HORIZONTAL);
        addView(canvasContainer, p);

        solidSwatch = new ColorLabelView(context);
        solidSwatch.setColor(Color.WHITE);
        solidSwatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker starts from the swatch's current colour, and the chosen colour goes
                // back into the swatch.
                ColorPickerBase picker = new ColorPickerBase() {
                    @Override
                    public int getInitialColor() {
                        return solidSwatch.getColor();
                    }

                    @Override
                    public void onColorSelected(int c) {
                        solidSwatch.setColor(c);
                    }
                };

                picker.buildView(context);
            }
        });
        canvasContainer.addView(solidSwatch, p);

        gradientSwatch = new GradientStrip(context);
        gradientSwatch.setStops(graphicColor.getColors(), graphicColor.getPositions());
        gradientSwatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GradientPickerPanel picker = new GradientPickerPanel(context) {
                    @Override
                    public void onGradientApplied(int[] colors, float[] stops) {
                        // The shared fill and the strip are updated together, so getGraphicColor
                        // and the display agree.
                        graphicColor.setColors(colors, stops);
                        gradientSwatch.setStops(colors, stops);
                    }
                };

                picker.setEyedropperEnabled(false);
                picker.setAlphaEnabled(true);
                // Hands the current colours and positions to the picker as its starting state.
                picker.saveState(graphicColor.getColors(), graphicColor.getPositions());

                picker.createContent(context);
            }
        });
        canvasContainer.addView(gradientSwatch, p);

        alphaSlider = new GradientPickerView(context);
        alphaSlider.setMinimumWidth(iconWidth);
        // Receives the shared fill object, the same one the gradient picker updates.
        alphaSlider.setColor(graphicColor);
        canvasContainer.addView(alphaSlider);

        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the mode. The saved gradient and the solid colour both stay as they are,
                // so switching back restores either one.
                v.setSelected(!v.isSelected());
                updateVisibility();
            }
        });

        // Starts in solid mode because the toggle begins unselected.
        updateVisibility();
    }

    private void updateVisibility() {
        if (toggleButton.isSelected()) {
            solidSwatch.setVisibility(GONE);
            gradientSwatch.setVisibility(VISIBLE);
            alphaSlider.setVisibility(VISIBLE);
        } else {
            solidSwatch.setVisibility(VISIBLE);
            gradientSwatch.setVisibility(GONE);
            alphaSlider.setVisibility(GONE);
        }
    }

    /**
     * A non-null fill switches to gradient mode and leaves the solid swatch unchanged. A null fill
     * switches to solid mode with colour c and keeps the stored gradient for a later toggle.
     */
    public void setColorState(int c, BackgroundFill graphicColor) {
        if (graphicColor != null) {
            this.graphicColor.copyFrom(graphicColor);
            gradientSwatch.setStops(this.graphicColor.getColors(), this.graphicColor.getPositions());
            toggleButton.setSelected(true);
        } else {
            solidSwatch.setColor(c);
            toggleButton.setSelected(false);
        }

        updateVisibility();
    }

    public int getColor() {
        // In gradient mode this is always white and the real colours are in getGraphicColor.
        return toggleButton.isSelected() ? Color.WHITE : solidSwatch.getColor();
    }

    public BackgroundFill getGraphicColor() {
        // Returns the internal fill object itself, so later picks made in this view show through
        // it.
        return toggleButton.isSelected() ? graphicColor : null;
    }

}
