/*
 * Ties one PointColorParameter to the filter panel. A tap on the header or the swatch calls
 * notifyChangedWithFlag(true, false) to ask for a pick. The result comes back through
 * onColorChanged, and onDismiss sets the flag back to false.
 */
package app.activity;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import filter.PointColorParameter;
import lib.widget.ColorLabelView;

/**
 * Panel of a PointColorParameter: a swatch of the colour. A tap asks the editor for a pick on the
 * photo; the picked colour comes in through onColorChanged.
 */
class PointColorPreference extends BaseHolder {
	private final ColorLabelView colorView;

	public PointColorPreference(Context context, FilterPanelBar panel) {
		super(context, panel);

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignored until a parameter is bound.
				if (getParameter() != null) {
					getPanel().notifyChangedWithFlag(true, false);
				}
			}
		};
		getHeaderView().setOnClickListener(listener);

		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setGravity(Gravity.CENTER_VERTICAL);
		colorView = new ColorLabelView(context);
		colorView.setOnClickListener(listener);
		linearLayout.addView(colorView, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.MATCH_PARENT));
		setContentView(linearLayout);
	}

	@Override
	public void onColorChanged(int color) {
		PointColorParameter param = (PointColorParameter) getParameter();
		// An unchanged colour sends no update. Otherwise the parameter, the swatch and the panel
		// are updated in that order, and the panel gets the result of param.apply().
		if (param != null && param.getColor() != color) {
			param.setColor(color);
			colorView.setColor(color);
			getPanel().notifyChanged(param.apply());
		}
	}

	@Override
	protected void onDismiss() {
		getPanel().notifyChangedWithFlag(false, false);
	}

	@Override
	protected void refresh() {
		// Expects a bound parameter, since it is cast and read without a null check.
		colorView.setColor(((PointColorParameter) getParameter()).getColor());
	}
}
