/*
 * Shows a filter's color parameter as a swatch in the panel and reacts to taps and incoming
 * colors. refresh caches liveUpdate and alphaEnabled from the current ColorParameter, and both the
 * tap handler and onColorChanged branch on those cached flags, so refresh must run first. In live
 * mode a tap only tells the panel to enter its flagged state, and colors received later are
 * written into the parameter and applied. Otherwise a tap opens a color picker, and incoming
 * colors reach it only while its eyedropper is open.
 */
package app.activity;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import lib.widget.ColorLabelView;
import lib.widget.ColorPickerBase;
import lib.widget.PickerDialog;
import filter.ColorParameter;

class ColorPreference extends BaseHolder {
	private final ColorLabelView colorView;
	private PickerDialog pickerDialog;

	private boolean liveUpdate, alphaEnabled;

	public ColorPreference(final Context context, FilterPanelBar panel) {
		super(context, panel);

		// The header and the swatch share this one listener, so tapping either does the same
		// thing. In live mode no dialog is built, and the panel is only told to enter its flagged
		// state with the cached alpha setting.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (liveUpdate) {
					getPanel().notifyChangedWithFlag(true, alphaEnabled);
					return;
				}

				final ColorPickerBase dlg = new ColorPickerBase() {
					@Override
					public int getInitialColor() {
						return ((ColorParameter)getParameter()).getColor();
					}

					@Override
					public void enterEyedropper() {
						super.enterEyedropper();

						getPanel().notifyChangedWithFlag(
							true, ColorPreference.this.alphaEnabled);

						// pickerDialog is set only while the eyedropper is in use.
						// Until then onColorChanged has no dialog to forward colors to.
						pickerDialog = this;
					}

					@Override
					public void exitEyedropper() {
						// Cleared when the eyedropper closes, so incoming colors are no longer
						// pushed into the picker.
						pickerDialog = null;
						super.exitEyedropper();
					}

					@Override
					public void onColorSelected(int newColor) {
						ColorParameter param = (ColorParameter)getParameter();

						// An unchanged color is ignored, so reselecting the current color neither
						// repaints the swatch nor notifies the panel.
						if (param != null && newColor != param.getColor()) {
							param.setColor(newColor);

							colorView.setColor(newColor);
							getPanel().notifyChanged(param.apply());
						}
					}
				};

				ColorParameter param = (ColorParameter)getParameter();

				if (param == null) {
					return; // Don't show dialog
				}

				dlg.setTitle(param.getLabel());
				// The eyedropper is offered only while this row is enabled and the parameter also
				// allows it.
				dlg.setEyedropperEnabled(isEnabled() && param.isEyedropperEnabled());
				dlg.setAlphaEnabled(param.isAlphaEnabled());
				dlg.buildView(context);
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
		if (liveUpdate) {
			ColorParameter param = (ColorParameter)getParameter();

			if (param != null) {
				param.setColor(color);
				getPanel().notifyChanged(param.apply());
			}
		} else if (pickerDialog != null) {
			pickerDialog.setPickerColor(color);
		}
	}

	@Override
	protected void onDismiss() {
		if (pickerDialog != null) {
			pickerDialog.dismiss();
			pickerDialog = null;
		}

		// This runs even when no picker was open, so the panel's flag is always cleared on
		// dismiss.
		getPanel().notifyChangedWithFlag(false, false);
	}

	@Override
	protected void refresh() {
		ColorParameter param = (ColorParameter)getParameter();

		// This expects a bound parameter, because the value is dereferenced without a null check.
		colorView.setColor(param.getColor());

		liveUpdate = param.isLiveUpdate();
		alphaEnabled = param.isAlphaEnabled();
	}
}
