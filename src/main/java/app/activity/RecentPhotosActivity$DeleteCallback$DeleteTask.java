package app.activity;

import app.curve.PhotoRepository;

class RecentPhotosActivity$DeleteCallback$DeleteTask implements Runnable {
	final RecentPhotosActivity$DeleteCallback callback;

	RecentPhotosActivity$DeleteCallback$DeleteTask(RecentPhotosActivity$DeleteCallback callback) {
		this.callback = callback;
	}

	/**
	 * Runs off the UI thread, deleting the selection captured before the confirm dialog.
	 */
	@Override public void run() {
		PhotoRepository.getInstance().deletePhotos(callback.activity, callback.items);
	}
}
