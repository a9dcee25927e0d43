/*
 * Handles a click by building a ColorPickerDialog that works on the item's shadow color. It passes
 * itself as the dialog's outer reference, so the item, panel listener, value, label and controller
 * stored here are what the dialog reads and updates while it is open.
 */
package app.activity;

import android.content.Context;
import android.view.View;

import lib.widget.ColorLabelView;
import lib.widget.ColorPickerBase;
import shape.SelectableItem;
import util.ResourceUtils;

class ColorPickerClickListener implements View.OnClickListener {
	final SelectableItem item;
	final PanelFactory.PanelListener listener;
	final int value;
	final ColorLabelView label;
	final PanelFactory.PanelController controller;
	final Context context;
	final boolean eyedropperEnabled;

	ColorPickerClickListener(final SelectableItem item, final PanelFactory.PanelListener listener, final int value, final ColorLabelView label, final PanelFactory.PanelController controller, final Context context, final boolean eyedropperEnabled) {
		this.item = item;
		this.listener = listener;
		this.value = value;
		this.label = label;
		this.controller = controller;
		this.context = context;
		this.eyedropperEnabled = eyedropperEnabled;
	}

	@Override
	public void onClick(final View v) {
		final ColorPickerBase cpb = new ColorPickerDialog(this);
		// The title comes from a numbered string resource. The eyedropper flag is set before
		// buildView creates the picker.
		cpb.setTitle(ResourceUtils.getString(context, 636));
		cpb.setEyedropperEnabled(eyedropperEnabled);
		cpb.buildView(context);
	}
}
