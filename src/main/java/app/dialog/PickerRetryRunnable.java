/*
 * Delayed task that reopens the volume-access dialog with the handler's remaining volumes,
 * activity and completion runnable.
 */
package app.dialog;

class PickerRetryRunnable implements Runnable {
    final UuidSelectedHandler handler;

    PickerRetryRunnable(UuidSelectedHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        RootOptionListener root = handler.root;
        StorageHelper.showVolumeSelection(root.activity, root.volumes, root.onDone);
    }
}
