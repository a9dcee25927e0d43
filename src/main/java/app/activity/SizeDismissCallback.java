/*
 * Closes the unit picker on item click; SizeChoiceCallback does the work of applying the
 * selection.
 */
package app.activity;

import lib.widget.OptionDialogBuilder;

class SizeDismissCallback implements OptionDialogBuilder.OnItemClickListener {
	final SizeChoiceListener listener;

	SizeDismissCallback (final SizeChoiceListener l) {
		this.listener = l;
	}

	@Override public void onItemClick (final OptionDialogBuilder dialog, final int index) {
		dialog.dismissDialog();
	}
}
