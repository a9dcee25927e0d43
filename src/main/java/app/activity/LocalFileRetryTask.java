/*
 * Background retry run once WRITE_EXTERNAL_STORAGE is granted: copies the saved image to the
 * callback's path via trySaveLocal, then calls deleteSavedFile whether or not that copy worked.
 */
package app.activity;

class LocalFileRetryTask implements Runnable {
    final LocalFileQPermissionCallback callback;

    // <init>

    LocalFileRetryTask(LocalFileQPermissionCallback callback) {
        this.callback = callback;
    }

    // </init>

    @Override
    public void run() {
        OverwriteSaveMethod saveMethod = callback.saveMethod;
        OverwriteSaveMethod.runTrySaveLocal(saveMethod, OverwriteSaveMethod.getSourcePath(saveMethod), callback.path, callback.error, OverwriteSaveMethod.getUri(callback.saveMethod));
        saveMethod.deleteSavedFile();
    }
}
