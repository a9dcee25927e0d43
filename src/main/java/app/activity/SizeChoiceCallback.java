/*
 * Applies a unit chosen in the picker to the density dialog's shared ImageEdit, input field and
 * preset grids, then closes the picker.
 */
package app.activity;

import lib.widget.OptionDialogBuilder;
import lib.widget.ViewUtils;
import app.color.metadata.ImageEdit;

class SizeChoiceCallback implements OptionDialogBuilder.OnItemSelectedCallback {
	final SizeChoiceListener listener;

	SizeChoiceCallback (final SizeChoiceListener l) {
		this.listener = l;
	}

	@Override public void onItemSelected (final OptionDialogBuilder dialog, final int index) {
		dialog.dismissDialog();
		int size = ViewUtils.getIntOrDefault(listener.input, 0);
		final ImageEdit edit = listener.size;
		// The typed number is stored under the old kind before switching; rows 0, 1 and 2 map to
		// kinds 1, 2 and 3.
		edit.setSize(size, edit.getKind());
		if (index == 0) {
			listener.size.setKind(1);
		} else if (index == 1) {
			listener.size.setKind(2);
		} else if (index == 2) {
			listener.size.setKind(3);
		}
		listener.input.setText("" + listener.size.getSize());
		ViewUtils.moveCursorToEnd(listener.input);
		ImageFormatView.applyButtonState(listener.button, listener.layout, listener.size);
	}
}
