package app.activity;

import android.content.Context;
import android.view.View;

import app.dialog.RangeInputDialog;
import filter.IntParameter;
import lib.widget.LabeledSlider;

/**
 *-------------------------------------------------------
 * A slider with a label.
 *-------------------------------------------------------
 */

class SliderItem extends BaseHolder {
    /*---------------------------
     * Member variables
     *---------------------------*/

    final LabeledSlider slider;

    /*---------------------------
     * Constructor
     *---------------------------*/

    /**
     * Constructor for the SliderItem class.
     *
     * @param context dialog context
     * @param panel the owning panel
     */
    public SliderItem(final Context context, FilterPanelBar panel) {
        super(context, panel);

        /*
         * Clicking the row opens a dialog for entering the value
         */
        getHeaderView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row may be unbound; clicks are ignored until a parameter is set.
                if (getParameter() == null) {
                    return;
                }

                RangeInputDialog.showRangeDialog(context, getParameter().getLabel(), new RangeInputDialog.RangeModel() {
                    @Override
                    public int getDefaultValue() {
                        return defaultProgress();
                    }

                    @Override
                    public String formatValue(int value) {
                        return progressText(value);
                    }

                    @Override
                    public int getMin() {
                        // The dialog's range follows the slider, which refreshSlider sets from the
                        // parameter.
                        return slider.getMin();
                    }

                    @Override
                    public int getMax() {
                        return slider.getMax();
                    }

                    @Override
                    public void setValue(int value) {
                        // A value typed in the dialog goes through the same sync as a finished
                        // drag.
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

        /*
         * Create our slider
         */
        slider = new LabeledSlider(context);

        // A placeholder range until refreshSlider binds a parameter.
        slider.setRange(0, 100);
        slider.setProgress(0);

        /*
         * Update callback for when the user moves the slider
         */
        slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            // Dragging does not touch the model; the value is pushed only when the touch ends.
            @Override
            public void onProgressChanged(LabeledSlider seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(LabeledSlider seekBar) {
            }

            @Override
            public void onStopTrackingTouch(LabeledSlider seekBar) {
                syncSlider();
            }

            @Override
            public String formatValue(int value) {
                return progressText(value);
            }
        });

        /*
         * Set the view to display on the right side of the main view
         */
        setContentView(slider);
    }

    /**
     * The slider position of the parameter's default.
     */
    int defaultProgress() {
        IntParameter p = (IntParameter) getParameter();
        return p != null ? p.getDefault() : 0;
    }

    /**
     * The text shown for a slider position.
     */
    String progressText(int value) {
        IntParameter p = (IntParameter) getParameter();
        return p != null ? p.format(value) : null;
    }

    /**
     * Syncs the model with the slider.
     */
    void syncSlider() {
        IntParameter param = (IntParameter) getParameter();
        int progress = slider.getProgress();

        // The panel is notified only on a real change, so repeated syncs with the same value stay
        // silent.
        if (param != null && param.getValue() != progress) {
            param.setValue(progress);
            getPanel().notifyChanged(param.apply());
        }
    }

    /*-------------------------------------------
     * Bind the slider with the specified param.
     *-------------------------------------------*/

    @Override
    protected void refresh() {
        /*
         * Bind to the slider
         */
        IntParameter param = (IntParameter)getParameter();
        // Assumes a bound IntParameter; a null parameter throws here. A center value lets the
        // slider use a centered range.
        if (param.hasCenter()) {
            slider.setRangeWithCenter(param.getMin(), param.getCenter(), param.getMax());
        } else {
            slider.setRange(param.getMin(), param.getMax());
        }
        // Progress is set after the range so that it falls within the new bounds.
        slider.setProgress(param.getValue());
    }
}

/* end-of-file */
