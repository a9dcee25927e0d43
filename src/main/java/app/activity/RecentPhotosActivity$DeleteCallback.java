package app.activity;

import java.util.ArrayList;

import app.curve.PhotoRepository;
import app.dialog.AlertDialogs;
import lib.widget.BusyDialogController;

/**
 * On accept, deletes the captured items in the background. Once the busy dialog closes, it forces
 * a reload so the list drops them.
 */
class RecentPhotosActivity$DeleteCallback implements AlertDialogs.ConfirmCallback {
	final RecentPhotosActivity activity;
	final ArrayList<PhotoRepository.PhotoItem> items;

	RecentPhotosActivity$DeleteCallback(RecentPhotosActivity activity, ArrayList<PhotoRepository.PhotoItem> items) {
		this.activity = activity;
		this.items = items;
	}

	@Override
	public void onAccept() {
		BusyDialogController busy = new BusyDialogController(activity);
		busy.setDismissCallback(new RecentPhotosActivity$DeleteCallback$ReloadListener(this));
		busy.runInBackground(new RecentPhotosActivity$DeleteCallback$DeleteTask(this));
	}

	@Override public void onDismiss() {}
}
