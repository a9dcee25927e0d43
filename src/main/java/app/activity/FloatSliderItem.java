package app.activity;

import android.content.Context;
import android.view.View;

import app.dialog.RangeInputDialog;
import filter.FloatParameter;
import lib.widget.LabeledSlider;

/**
 * A slider for a FloatParameter. The slider counts in pixels of the parameter's limit (the size a
 * value of 1 stands for), so a fraction of the photo moves in whole pixels.
 */
class FloatSliderItem extends BaseHolder {

    private final LabeledSlider slider;

    public FloatSliderItem(final Context context, FilterPanelBar panel) {
        super(context, panel);

        // Clicking the row opens a dialog for entering the value.
        getHeaderView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getParameter() == null) {
                    return;
                }
                RangeInputDialog.showRangeDialog(context, getParameter().getLabel(), new RangeInputDialog.RangeModel() {
                    @Override
                    public int getDefaultValue() {
                        FloatParameter p = (FloatParameter) getParameter();
                        return p != null ? toProgress(p, p.getDefault()) : 0;
                    }

                    @Override
                    public String formatValue(int value) {
                        FloatParameter p = (FloatParameter) getParameter();
                        return p != null ? p.format(toValue(p, value)) : null;
                    }

                    @Override
                    public int getMin() {
                        return slider.getMin();
                    }

                    @Override
                    public int getMax() {
                        return slider.getMax();
                    }

                    @Override
                    public void setValue(int value) {
                        slider.setProgress(value);
                        syncSlider();
                    }

                    @Override
                    public int getValue() {
                        return slider.getProgress();
                    }
                });
            }
        });

        slider = new LabeledSlider(context);
        slider.setRange(0, 100);
        slider.setProgress(0);
        slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            // The value is pushed only when the touch ends.
            @Override
            public void onStopTrackingTouch(LabeledSlider seekBar) {
                syncSlider();
            }

            @Override
            public String formatValue(int value) {
                FloatParameter p = (FloatParameter) getParameter();
                return p != null ? p.format(toValue(p, value)) : null;
            }
        });
        setContentView(slider);
    }

    private static int toProgress(FloatParameter p, float value) {
        return Math.round(value * p.getLimit());
    }

    private static float toValue(FloatParameter p, int progress) {
        return progress / (float) p.getLimit();
    }

    private void syncSlider() {
        FloatParameter param = (FloatParameter) getParameter();
        if (param == null) {
            return;
        }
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
        slider.setRange(toProgress(param, param.getMin()), toProgress(param, param.getMax()));
        slider.setProgress(toProgress(param, param.getValue()));
    }
}
