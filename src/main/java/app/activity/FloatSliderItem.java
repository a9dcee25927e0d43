/*
 * Maps a FloatParameter onto the integer slider by scaling with the parameter's limit, in both
 * directions. refresh copies the parameter's range and value onto the slider. syncSlider does the
 * reverse: it writes the slider's position into the parameter and passes the applied result to the
 * panel. defaultProgress and progressText give the base class the reset position and the label for
 * a position.
 */
package app.activity;

import android.content.Context;

import filter.FloatParameter;

/**
 * A slider for a FloatParameter, wired as SliderItem. The slider counts in pixels of the
 * parameter's limit (the size a value of 1 stands for), so a fraction of the photo moves in whole
 * pixels.
 */
class FloatSliderItem extends SliderItem {

    public FloatSliderItem(final Context context, FilterPanelBar panel) {
        super(context, panel);
    }

    /**
     * Rounds to the nearest step. With limit 1000, a value of 0.2504 gives progress 250.
     */
    private static int toProgress(FloatParameter p, float value) {
        return Math.round(value * p.getLimit());
    }

    /**
     * Inverse of toProgress. The float cast avoids integer division, so progress 250 with limit
     * 1000 gives 0.25 rather than 0.
     */
    private static float toValue(FloatParameter p, int progress) {
        return progress / (float) p.getLimit();
    }

    @Override
    int defaultProgress() {
        FloatParameter p = (FloatParameter) getParameter();
        return p != null ? toProgress(p, p.getDefault()) : 0;
    }

    @Override
    String progressText(int value) {
        FloatParameter p = (FloatParameter) getParameter();
        return p != null ? p.format(toValue(p, value)) : null;
    }

    @Override
    void syncSlider() {
        FloatParameter param = (FloatParameter) getParameter();
        if (param == null) {
            return;
        }
        // The comparison is made in slider steps, not floats. A value such as 0.2504 that already
        // rounds to the slider's 250 is left untouched, so it is not snapped to 0.25.
        int progress = slider.getProgress();
        // The panel is notified only on a real change.
        if (toProgress(param, param.getValue()) != progress) {
            param.setValue(toValue(param, progress));
            getPanel().notifyChanged(param.apply());
        }
    }

    @Override
    protected void refresh() {
        FloatParameter param = (FloatParameter) getParameter();
        // Both range ends are converted with the same rounding as the value, so the progress stays
        // inside the range.
        slider.setRange(toProgress(param, param.getMin()), toProgress(param, param.getMax()));
        slider.setProgress(toProgress(param, param.getValue()));
    }
}
