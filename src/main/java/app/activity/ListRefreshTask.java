/*
 * Runs after a bookmark is saved to rebuild the picker: reloads presets, re-highlights the page
 * URL, and attaches the fresh adapter made by reload with the same click listener. It then scrolls
 * to the highlight and updates the add button.
 */
package app.activity;

import app.dialog.ItemListDialog;
import lib.widget.ViewUtils;

class ListRefreshTask implements Runnable {

	final BookmarkListener listener;

	ListRefreshTask(BookmarkListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.list.reload();
		listener.list.select(listener.url);
		ItemListDialog.ItemAdapter adapter = listener.list.getAdapter();
		adapter.setListener(listener.clickListener);
		listener.recyclerView.setAdapter(adapter);
		int selPos = adapter.findSelectedPosition();
		if(selPos > 0) ViewUtils.scrollToPositionCentered(listener.recyclerView, selPos);
		listener.dialog.setAddButtonEnabled(listener.url != null && !listener.list.hasSelection());
	}

}
