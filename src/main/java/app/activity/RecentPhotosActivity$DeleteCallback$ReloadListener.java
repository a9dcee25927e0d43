package app.activity;

import lib.widget.BusyDialogController;

class RecentPhotosActivity$DeleteCallback$ReloadListener implements BusyDialogController.DismissCallback {
	final RecentPhotosActivity$DeleteCallback callback;

	RecentPhotosActivity$DeleteCallback$ReloadListener(RecentPhotosActivity$DeleteCallback callback) {
		this.callback = callback;
	}

	/**
	 * Forced, because loaded is already set and an unforced call would skip the load.
	 */
	@Override public void onDismissed(BusyDialogController controller) {
		RecentPhotosActivity.reloadPhotos(callback.activity, true);
	}
}
