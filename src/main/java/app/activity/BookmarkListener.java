/*
 * Reacts to control events from the bookmark picker built in ToolWebCaptureActivity.showBookmarks,
 * holding the same list, click listener, RecyclerView and picker that method created. Toggling
 * selection mode flips the adapter's selectable state. The other event opens the activity's name
 * dialog, and a ListRefreshTask rebuilds the list after a save.
 */
package app.activity;

import androidx.recyclerview.widget.RecyclerView;

import app.dialog.BackupPickerView;
import app.dialog.ItemListDialog;

class BookmarkListener implements BackupPickerView.OnControlEventListener {

	final ToolWebCaptureActivity activity;
	final ToolWebCaptureActivity.BookmarkList list;
	final String initialName, url;
	final ItemListDialog.ItemAdapter.OnItemClickListener clickListener;
	final RecyclerView recyclerView;
	final BackupPickerView dialog;

	BookmarkListener(ToolWebCaptureActivity activity, String url, ToolWebCaptureActivity.BookmarkList list, String initialName, ItemListDialog.ItemAdapter.OnItemClickListener clickListener, RecyclerView recyclerView, BackupPickerView dialog) {
		this.activity = activity;
		this.url = url;
		this.list = list;
		this.initialName = initialName;
		this.clickListener = clickListener;
		this.recyclerView = recyclerView;
		this.dialog = dialog;
	}

	@Override
	public void onSelectionToggled(boolean checked) {
		ItemListDialog.ItemAdapter adapter = (ItemListDialog.ItemAdapter)recyclerView.getAdapter();
		adapter.setSelectable(checked);
		// Leaving selection mode re-highlights the page URL and enables adding only when that URL
		// exists and is not bookmarked yet.
		if(checked) return;
		list.select(url);
		dialog.setAddButtonEnabled(url != null && !list.hasSelection());
	}

	@Override
	public void onRemoveClicked() {
		// Without a URL or once the list is full, nothing opens; otherwise the name dialog saves
		// the URL as a new bookmark.
		if(url == null) return;
		if(!list.canAddItem(activity)) return;
		activity.showNameDialog(url, initialName, new ListRefreshTask(this));
	}

}
