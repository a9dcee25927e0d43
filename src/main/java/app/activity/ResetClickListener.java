package app.activity;

import android.content.Context;
import android.view.View;

import app.dialog.AlertDialogs;
import lib.widget.LabeledSlider;
import shape.ColorFilterParams;
import shape.GraphicBitmapObject;
import util.ResourceUtils;

/**
 * Asks for confirmation before resetting the bitmap color filter. The fields are read by
 * ResetConfirmCallback, and defaults needs at least as many entries as sliders, because slider i
 * uses defaults[i].
 */
class ResetClickListener implements View.OnClickListener {
	final Context context;
	final ColorFilterParams filterParams;
	final LabeledSlider[] sliders;
	final int[] defaults;
	final GraphicBitmapObject target;
	final PanelFactory.PanelListener listener;
	final int kind;

	ResetClickListener(final Context context, final ColorFilterParams filterParams, final LabeledSlider[] sliders, final int[] defaults, final GraphicBitmapObject target, final PanelFactory.PanelListener listener, final int kind) {
		this.context = context;
		this.filterParams = filterParams;
		this.sliders = sliders;
		this.defaults = defaults;
		this.target = target;
		this.listener = listener;
		this.kind = kind;
	}

	@Override
	public void onClick(final View v) {
		AlertDialogs.showConfirmDialog(
			context,
			ResourceUtils.getString(context, 58),
			ResourceUtils.getString(context, 57),
			ResourceUtils.getString(context, 51),
			null,
			new ResetConfirmCallback(this),
			"Reset.Object.Bitmap.Color");
	}
}
