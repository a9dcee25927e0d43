/*
 * Shows a HueSlider as the content of a filter panel row and keeps it in step with the bound
 * HueParameter. Moving the slider writes the hue into the parameter and notifies the panel.
 * Tapping the header opens a HuePicker, and the picked hue is set on the slider. refresh copies
 * the parameter's hue back into the slider.
 */
package app.activity;

import android.content.Context;
import android.view.View;

import filter.HueParameter;
import lib.widget.HuePicker;
import lib.widget.HueSlider;

/**
 * 滑块控制器
 **/
class HueSliderHolder extends BaseHolder {
    private final HueSlider hueSlider;

    public HueSliderHolder (Context context, FilterPanelBar filterPane) {
        super(context, filterPane);

        getHeaderView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getParameter may return null when no parameter is bound, and the tap is then
                // ignored.
                HueParameter item = (HueParameter) HueSliderHolder.this.getParameter();
                if (item == null)
                    return;

                new HuePicker().showHuePicker(context, item.getHue(), new HuePicker.HueCallback() {
                    @Override
                    public void onHueChanged(int hue) {
                        hueSlider.setHue(hue);
                    }
                });
            }
        });
        hueSlider = new HueSlider(context);
        hueSlider.setTracking(false);
        hueSlider.setOnSliderChangeListener(new HueSlider.OnSliderChangeListener() {
            @Override
            public void onValueChanged(HueSlider seekbar, int hue, boolean fromUser) {
                applyHue();
            }
        });
        setContentView(hueSlider);
    }

    private void applyHue() {
        HueParameter item = (HueParameter) getParameter();
        int hue = hueSlider.getHue();
        // An unchanged hue is skipped, so the filter is not reapplied and the panel is not
        // notified when the slider reports the value the parameter already holds.
        if (item != null && item.getHue() != hue) {
            item.setHue(hue);
            // The panel is notified with the value returned by apply().
            getPanel().notifyChanged(item.apply());
        }
    }

    @Override
    protected void refresh() {
        HueParameter item = (HueParameter) getParameter();
        // There is no null check here, so refresh expects a HueParameter to be bound.
        hueSlider.setHue(item.getHue());
    }
}
