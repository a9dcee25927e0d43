/*
 * Drops each granted volume from the shared map; while volumes remain it reopens the picker after
 * 500 ms, and once the map is empty it runs the completion runnable.
 */
package app.dialog;

import log.Log2;
import app.storage.MainThread;

class UuidSelectedHandler implements StorageHelper.UuidCallback {
    final RootOptionListener root;

    UuidSelectedHandler(RootOptionListener root) {
        this.root = root;
    }

    @Override
    public void onUuidSelected(String uuid) {
        root.volumes.remove(uuid);
        Log2.log("StorageHelper", "selected uuid=" + uuid + ",remains=" + root.volumes.size());
        if (root.volumes.size() > 0) {
            MainThread.postDelayed2(new PickerRetryRunnable(this), 500L);
        } else {
            root.onDone.run();
        }
    }
}
