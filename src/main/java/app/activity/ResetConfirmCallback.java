/*
 * Confirm handler that ResetClickListener creates only for its color-filter form. Accepting resets
 * the filter, moves slider i to the value for defaults[i], and then reopens the layer dialog.
 */
package app.activity;

import app.dialog.AlertDialogs;

class ResetConfirmCallback implements AlertDialogs.ConfirmCallback {
	private final ResetClickListener outer;

	ResetConfirmCallback(final ResetClickListener outer) {
		this.outer = outer;
	}

	@Override
	public void onAccept() {
		outer.filterParams.reset();
		for (int i = 0; i < outer.sliders.length; i++) {
			outer.sliders[i].setProgress(outer.filterParams.getValue(outer.defaults[i]));
		}
		PanelFactory.showLayerDialog(outer.context, outer.target, outer.filterParams, outer.listener, outer.kind);
	}

	@Override
	public void onDismiss() {
	}
}
