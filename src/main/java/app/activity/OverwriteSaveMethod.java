/*
 * Overwrites the image behind the URI from getSettings() with a freshly saved bitmap, after the
 * user confirms. write() picks the target URI, mapping file paths and media document URIs to
 * MediaStore image URIs on API 29+. startSave() saves the bitmap to sourcePath and copies it to
 * the target on a busy-dialog background thread. Failures are recorded in securityException,
 * saveError, filePath and dataPath. The busy dialog's dismiss callback reads these fields to
 * choose a fallback: a recoverable-permission prompt, a MediaStore URI for the _data path, or a
 * direct file write under WRITE_EXTERNAL_STORAGE on API 29.
 */
package app.activity;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;

import app.activity2.BaseActivity;
import services.Analytics;
import app.dialog.AlertDialogs;
import app.dialog.AppLinks2;
import app.dialog.StorageHelper;
import app.errno.Errno;
import app.file.FileUtil;
import app.file.StreamUtil;
import lib.exception.LErrnoException;
import lib.exception.LException;
import lib.exception.LFileNotFoundException;
import lib.widget.BusyDialogController;
import lib.widget.ErrorReporter;
import log.Log2;
import app.media.MediaStorePermissions;
import app.media.StorageUtils;
import res.DrawableIds;
import stream.StreamOpener;
import app.storage.Template;
import util.ResourceUtils;

public class OverwriteSaveMethod extends BaseImageWriter {

    /**
     * URI read from getSettings() in write(). It stays unchanged, so doSave can still refresh its
     * media entry after the target URI was replaced.
     */
    private Uri originalUri;
    /**
     * Current write target. It is reassigned by doSave, by the API 29 file-URI branch and by the
     * MediaStore fallbacks, and it is the URI shown in error messages.
     */
    private Uri uri;
    /**
     * Path of the file written by saveBitmap in startSave; every copy to a target reads from it.
     */
    private String sourcePath;

    /**
     * Set by saveToUriChecked when opening the target throws RecoverableSecurityException on API
     * 29+; showRecoverablePermission consumes and clears it.
     */
    private Exception securityException;
    /**
     * Failure held for a later fallback step, which shows it if that step also fails.
     * saveToUriChecked clears it on entry.
     */
    private LException saveError;
    /**
     * Local file path for tryLocalFileQ. When it is set together with saveError, the dismiss
     * callback writes that file directly.
     */
    private String filePath;
    /**
     * _data column path of a failed content URI. When it is set with saveError, the dismiss
     * callback routes to tryMediaStoreQ.
     */
    private String dataPath;

    // <method>

    public OverwriteSaveMethod(Context context) {
        super(context, "SaveMethodOverwrite", 388, DrawableIds.SAVE_OVERWRITE);
    }

    // </method>

    static String getSourcePath(OverwriteSaveMethod saveMethod) {
        return saveMethod.sourcePath;
    }

    /**
     * Package-level bridges that let LocalFileQPermissionCallback and LocalFileRetryTask reach the
     * private state and methods of a given instance.
     */
    static Uri getUri(OverwriteSaveMethod saveMethod) {
        return saveMethod.uri;
    }

    static void reportSaveError(OverwriteSaveMethod saveMethod, LException error, Uri uri) {
        saveMethod.showSaveError(error, uri);
    }

    static void runTrySaveLocal(OverwriteSaveMethod saveMethod, String sourcePath, String path, LException saveError, Uri uri) {
        saveMethod.trySaveLocal(sourcePath, path, saveError, uri);
    }

    // <save>

    @Override
    public void write() {
        // Returns without saving when checkMaxSize fails.
        if (!checkMaxSize()) {
            return;
        }

        final Context context = getContext();
        originalUri = getSettings().getUri();
        if (originalUri == null) {
            // failed to get the source uri, can't save
            ErrorReporter.showError(getContext(), 45);
            return;
        }
        Log2.log(getLogTag(), "mOriginalUri=" + originalUri);

        // Nothing is written until the user accepts; dismissing the dialog leaves the file as it
        // was.
        AlertDialogs.showConfirmDialog(context,
                ResourceUtils.getString(context, 409),
                ResourceUtils.getString(context, 388),
                ResourceUtils.getString(context, 51), null,
                new AlertDialogs.ConfirmCallback() {
                @Override
                public void onDismiss() {
                    // do nothing
                }

                @Override
                public void onAccept() {
                    // From API 29 the source is mapped to a MediaStore image URI where possible.
                    // uri2 stays null when no mapping applies, and the original URI is then used.
                    if (Build.VERSION.SDK_INT >= 29) {
                        Uri uri2 = null;
                        boolean checkPermission = false;
                        if ("file".equals(originalUri.getScheme())) {
                            uri2 = convertPathToMediaStoreUri(context, originalUri.getPath(), null);
                            checkPermission = false;
                        } else if (DocumentsContract.isDocumentUri(context, originalUri) && StorageUtils.isMediaDocument(originalUri)) {
                            // On API 31+ MediaStore.getMediaUri does the mapping, and a non-null
                            // result skips the permission request below. Any exception leaves uri2
                            // null.
                            if (Build.VERSION.SDK_INT >= 31) {
                                Log2.log(getLogTag(), "convert MediaDocumentsProvider URI using getMediaUri");
                                try {
                                    uri2 = MediaStore.getMediaUri(context, originalUri);
                                    if (uri2 != null) {
                                        checkPermission = true;
                                    }
                                } catch (Throwable e) {
                                    Log2.logException(e);
                                }
                            } else {
                                Log2.log(getLogTag(), "convert MediaDocumentsProvider URI using Document Id");
                                String docId = DocumentsContract.getDocumentId(originalUri);
                                String[] split = StorageUtils.splitDocumentId(docId);
                                // Older releases parse the document id: when splitDocumentId gives
                                // {"image", "42"}, the URI becomes EXTERNAL_CONTENT_URI with 42
                                // appended. A non-numeric id throws in Long.valueOf and is only
                                // logged, and an id of 0 or less is ignored; both leave uri2 null.
                                if ("image".equals(split[0]) && !split[1].isEmpty()) {
                                    try {
                                        long id = Long.valueOf(split[1]);
                                        if (id > 0) {
                                            uri2 = ContentUris.withAppendedId(
                                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                                        }
                                    } catch (Throwable e) {
                                        Log2.logException(e);
                                    }
                                    checkPermission = false;
                                } else {
                                    checkPermission = false;
                                }
                            }
                        }
                        // A mapped URI needs media permission unless getMediaUri produced it. When
                        // the permission is already held, the save starts at once.
                        if (uri2 != null) {
                            // mUri has changed
                            Log2.log(getLogTag(), "changed uri: " + originalUri + " -> " + uri2);
                            if (checkPermission) {
                                // permission has been checked already
                                Log2.log(getLogTag(), "skip " + MediaStorePermissions.getPermissionName(0));
                                startSave(uri2);
                            } else if (MediaStorePermissions.hasMediaStorePermission(context, 0)) {
                                Log2.log(getLogTag(), "has " + MediaStorePermissions.getPermissionName(0));
                                startSave(uri2);
                            } else {
                                final Uri targetUri = uri2;
                                MediaStorePermissions.requestMediaPermission(context, 0, new MediaStorePermissions.PermissionCallback() {
                                    @Override
                                    public void onResult(boolean granted) {
                                        // try with the converted uri even if the permission was denied
                                        startSave(targetUri);
                                    }
                                });
                            }
                        } else {
                            // No mapping applied, so the original URI is written as given.
                            startSave(originalUri);
                        }
                    } else {
                        // Below API 29 StorageHelper resolves the URI first, and the save starts
                        // only from its callback.
                        StorageHelper.resolveUriToPath(BaseActivity.requireActivity(context), originalUri, new StorageHelper.UriCallback() {
                            @Override
                            public void onUriResult(Uri uri) {
                                startSave(uri);
                            }
                        });
                    }
                }
            }, "SaveMethodOverwrite");
    }

    private void startSave(Uri uri) {
        Log2.log(getLogTag(), "startSave: uri=" + uri);

        notifyFinished();

        final Context context = getContext();
        // Checked here on the calling thread and captured in a local, because the background
        // runnable decides on it later.
        boolean checkMediaStorePermission = MediaStorePermissions.hasMediaStorePermission(context, 0);

        // Cleared so that a filePath left from an earlier attempt cannot steer the dismiss
        // callback.
        sourcePath = null;
        filePath = null;

        BusyDialogController busy1 = new BusyDialogController(context);
        // The dismiss callback acts on the fields the runnable below leaves set, and starts the
        // fallback that needs UI. A pending security exception wins; otherwise the local-file
        // route runs when filePath is set, else the MediaStore route when dataPath is set. In any
        // other case it does nothing.
        busy1.setDismissCallback(new BusyDialogController.DismissCallback() {
            @Override
            public void onDismissed(BusyDialogController busy) {
                if (securityException != null) {
                    // ask the user to grant access to the uri
                    showRecoverablePermission();
                } else if (saveError != null) {
                    if (filePath != null) {
                        // save to the local file path
                        tryLocalFileQ(context, filePath, saveError);
                    } else if (dataPath != null) {
                        // convert local path -> MediaStore URI
                        tryMediaStoreQ(context, dataPath, saveError);
                    }
                }
            }
        });
        busy1.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // saveBitmap(null) writes the image to the file that every later copy reads.
                    // On failure the error is shown and the target is never touched.
                    sourcePath = saveBitmap(null);
                } catch (LException e) {
                    Log2.logException(e);
                    ErrorReporter.showErrorWithException(context, 404, e, true);
                    return;
                }
                if (Build.VERSION.SDK_INT == 29 && "file".equals(uri.getScheme())) {
                    Log2.log(getLogTag(), "startSave: FileUriOfQ: uri=" + uri);
                    OverwriteSaveMethod.this.uri = uri;
                    filePath = uri.getPath();
                    saveError = new LErrnoException(Errno.errAccess);
                    dataPath = null;
                } else {
                    // doSave leaves its outcome in securityException, saveError and dataPath,
                    // which the branches below read.
                    doSave(uri);
                    if (securityException != null) {
                        // handled by the dismiss callback
                        return;
                    }
                    if (saveError != null) {
                        // saving failed
                        if (dataPath != null) {
                            // _data column of mUri
                            if (checkMediaStorePermission) {
                                // try the MediaStore uri of the path if has MediaStore permission
                                LException error = saveError;
                                // tryMediaStoreThread writes to the MediaStore row matching
                                // dataPath and returns null. When no row matches it returns
                                // dataPath unchanged, which sends the dismiss callback to
                                // tryLocalFileQ.
                                filePath = tryMediaStoreThread(context, dataPath);
                                // saveToUriChecked cleared saveError, so the first failure is put
                                // back; it is the error tryLocalFileQ shows if the direct write
                                // also fails.
                                saveError = error;
                                // Cleared so the dismiss callback skips the tryMediaStoreQ branch.
                                // Without media permission dataPath stays set, and that branch
                                // runs instead.
                                dataPath = null;
                            }
                        } else {
                            // _data column is null
                            deleteSavedFile();
                        }
                    } else {
                        // saveError is null both on success and when saveToUriChecked has already
                        // shown the failure itself, so no fallback is pending here.
                        deleteSavedFile();
                    }
                }
            }
        });
    }

    private void doSave(Uri uri) {
        Log2.log(getLogTag(), "_doSave: uri=" + uri);
        // Later steps and error messages read this field, so it must be set before the write.
        this.uri = uri;

        // Both checks are on: a RecoverableSecurityException is kept for the prompt, and a failed
        // content URI may fall back to its _data path.
        boolean result = saveToUriChecked(true, true);
        if (securityException != null || saveError != null) {
        } else if (! result) {
        } else {
            // After a successful write, the matching file path from getRealPathLegacy has its
            // thumbnail deleted for known formats and is passed to scanFile.
            String filePath = StorageUtils.getRealPathLegacy(getContext(), this.uri);
            if (isKnownFormat()) {
                StorageUtils.deleteThumbnail(getContext(), filePath);
            }
            scanFile(filePath);
            // On API 28 and below, when the written URI has no file path but the original is a
            // media images content URI, the original's path gets the same thumbnail and scan
            // steps.
            if (Build.VERSION.SDK_INT <= 28 && filePath == null) {
                if (originalUri.toString().startsWith("content://media/external/images/media/")) {
                    String originalPath = StorageUtils.getRealPathLegacy(getContext(), originalUri);
                    if (originalPath != null) {
                        if (isKnownFormat()) {
                            StorageUtils.deleteThumbnail(getContext(), originalPath);
                        }
                        scanFile(originalPath);
                    }
                }
            }
        }
    }

    /**
     * Copies sourcePath to uri and returns true on success. The first flag keeps a
     * RecoverableSecurityException in securityException instead of reporting it. The second flag
     * lets a failed content URI on API 29+ hand its _data path to a later step. Either deferral
     * returns false without showing an error.
     */
    private boolean saveToUriChecked(boolean checkRecoverableSecurityExceptionOfQ, boolean checkEtcExceptionOfQ) {
        Log2.log(getLogTag(), "_saveToUri: mUri=" + uri + "," +
                 "checkRecoverableSecurityExceptionOfQ=" + checkRecoverableSecurityExceptionOfQ + "," +
                 "checkEtcExceptionOfQ=" + checkEtcExceptionOfQ);

        // Reset on every call, so callers read the outcome of this attempt alone.
        securityException = null;
        saveError = null;
        dataPath = null;

        // A null target is shown as an invalid-argument error and counts as a failure.
        if (uri == null) {
            ErrorReporter.showErrorWithException(getContext(), 410, new LErrnoException(Errno.errInval), false);
            return false;
        }

        OutputStream out = null;
        try {
            try {
                out = StreamOpener.openOutputStream(getContext(), uri);
            } catch (Exception e) {
                // This happens only with the first flag set and on API 29+. Otherwise the
                // exception is wrapped, and the outer catch handles it like any other write
                // failure.
                if (checkRecoverableSecurityExceptionOfQ && Build.VERSION.SDK_INT >= 29 && (e instanceof RecoverableSecurityException)) {
                    // permission has been denied
                    securityException = e;
                    Log2.logException(e);
                    return false;
                }
                Log2.logException(e);
                throw LException.wrap(e);
            }
            StreamUtil.copyFileToStream(sourcePath, out);
            // Closed inside the try so that a failing close counts as a failed save. out is then
            // nulled so the finally block does not close it again.
            try {
                out.close();
            } catch (Exception e) {
                throw LException.wrap(e);
            }
            // already closed
            out = null;
        } catch (LException e2) {
            Log2.logException(e2);
            if (Build.VERSION.SDK_INT >= 29) {
                // On API 29+ the _data fallback is skipped when the second flag is off, the URI is
                // not a content URI, or isUriOfMediaType matches type 0. The error is then shown
                // below.
                if (! checkEtcExceptionOfQ
                        || ! "content".equals(uri.getScheme()) || MediaStorePermissions.isUriOfMediaType(uri, 0)) {
                    // error occurred while saving/closing to mUri.
                } else {
                    // try to save to _data path of mUri
                    String dataPath = StorageUtils.queryDataColumn(getContext(), uri, null, null);
                    // Only an absolute path qualifies. The error and path are stored and false is
                    // returned with no message, so startSave can try the MediaStore or file
                    // routes.
                    if (dataPath != null && dataPath.startsWith("/")) {
                        // mUri with "_data" column with local path.
                        Log2.log(getLogTag(), "_saveToUri: local path: " + uri + " -> " + dataPath);
                        saveError = e2;
                        this.dataPath = dataPath;
                        Analytics.logEvent(getContext(), "save-overwrite-using-data-field", true);
                        return false;
                    } else {
                        Log2.log(getLogTag(), "_saveToUri: can't find local path: mUri=" + uri);
                    }
                }
            } else {
                // try to save to local path of mUri using _data column
                String path = StorageUtils.getRealPathLegacy(getContext(), uri);
                if (path != null && path.startsWith("/")) {
                    // mUri has a corresponding file path
                    Log2.log(getLogTag(), "_saveToUri: local path: " + uri + " -> " + path);
                    // copy the source file to the path
                    return copySourceToLocal(sourcePath, path, e2);
                }
                Log2.log(getLogTag(), "_saveToUri: can't find local path: mUri=" + uri);
            }
            // Reached when no fallback applied: the write failure is shown and false is returned.
            showSaveError(e2, uri);
            return false;
        } //catch (LException)
        finally {
            if (out != null) {
                StreamUtil.closeQuietly(out);
            }
        } //finally
        // The success message appears only after the stream has closed without error.
        showMessage(400, uri);
        return true;
    }

    /**
     * Tags the error with a key chosen by API level; for example, SDK 32 gives
     * "save-overwrite-s-error". It adds the URI as a detail, an empty string for null, then shows
     * the error.
     */
    private void showSaveError(LException error, Uri uri) {
        if (Build.VERSION.SDK_INT >= 33) {
            error.setErrorKey("save-overwrite-t-error");
        } else if (Build.VERSION.SDK_INT >= 31) {
            error.setErrorKey("save-overwrite-s-error");
        } else if (Build.VERSION.SDK_INT >= 29) {
            error.setErrorKey("save-overwrite-q-error");
        } else {
            error.setErrorKey("save-overwrite-error");
        }
        error.addDetail("uri", (uri != null) ?  uri.toString() : "");
        ErrorReporter.showErrorWithException(getContext(), 410, error, false);
    }

    /**
     * Finds the MediaStore image row whose _data equals the path and returns EXTERNAL_CONTENT_URI
     * with that _id appended, so id "42" gives .../42. Returns null for a null path, no match, a
     * null id or any query error. msg only prefixes the log lines.
     */
    private Uri convertPathToMediaStoreUri(Context context, String path, String msg) {
        String header = ((msg != null) ? (msg + ": ") : "") + "convertPathToMediaStoreUriQ: " + path + " -> ";
        Cursor cursor = null;
        if (path == null) {
            Log2.log(getLogTag(), header + "null");
            return null;
        }
        String canonical = null;
        // The canonical form is matched when it can be computed; otherwise the path is used as
        // given.
        try {
            canonical = new File(path).getCanonicalPath();
        } catch (Exception e) {
            Log2.logException(e);
        }
        if (canonical != null) {
            path = canonical;
        }
        Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[] { "_id" };
        String selection = "_data = ?";
        String selectionArgs[] = new String[] { path };
        try {
            cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(cursor.getColumnIndexOrThrow(projection[0]));
                    if (id == null) {
                        break;
                    }
                    Uri mediaUri = Uri.withAppendedPath(contentUri, id);
                    Log2.log(getLogTag(), header + mediaUri);
                    return mediaUri;
                }
            }
        } catch (Exception e) {
            Log2.logException(e);
        } finally{
            if (cursor != null) {
                cursor.close();
            }
        } //finally
        Log2.log(getLogTag(), header + "null");
        return null;
    }

    /**
     * Writes the source through a file URI for path. If this copy fails with file-not-found, or
     * the first failure e2 was out of space, e2 is shown in place of the new error.
     */
    private boolean copySourceToLocal(String sourcePath, String path, LException e2) {
        Uri uri = Uri.fromFile(new File(path));
        try {
            StreamUtil.copyFileToUri(getContext(), sourcePath, uri);
        } catch (LException e) {
            Log2.logException(e);
            if ((e instanceof LFileNotFoundException) || Errno.errnoOf(e2) == Errno.errNospc) {
                e = e2;
            }
            ErrorReporter.showErrorWithException(getContext(), 410, e, true);
            return false;
        }
        showMessage(400, uri);
        return true;
    }

    private void trySaveLocal(String sourcePath, String path, LException saveError, Uri uri) {
        Log2.log(getLogTag(), "trySaveLocal: path=" + path);
        // Copies to path + ".tmp" and then renames onto path, so the target is replaced only by a
        // complete copy.
        String tmpPath = path + ".tmp";
        try {
            StreamUtil.copyFile(sourcePath, tmpPath);
            FileUtil.rename(tmpPath, path);
            // the temporary file has been moved
            tmpPath = null;
        } catch (LException e) {
            Log2.logException(e);
            // The caller's original saveError is shown here, not the local copy error.
            showSaveError(saveError, uri);
            return;
        } finally {
            if (tmpPath != null) {
                FileUtil.deleteQuietly(tmpPath);
            }
        }
        showMessage(400, uri);
        // On success the new file is announced to the media scanner by broadcast.
        StorageUtils.runMediaScanByBroadcast(getContext(), Uri.fromFile(new File(path)));
    }

    // </save>

    // <others>

    private void retrySave() {
        // Runs after the user grants access to the URI. Both flags are off, so a second security
        // exception or write failure is shown directly instead of opening another fallback. The
        // saved file is deleted either way.
        BusyDialogController busy = new BusyDialogController(getContext());
        busy.runInBackground(new Runnable() {
            @Override
            public void run() {
                saveToUriChecked(false, false);
                deleteSavedFile();
            }
        });
    }

    private void tryLocalFileQ(final Context context, final String path, final LException saveError) {
        // The direct file route exists only on API 29. On other levels the original error is shown
        // and the saved file is deleted.
        if (Build.VERSION.SDK_INT != 29) {
            Log2.log(getLogTag(), "tryLocalFileQ: SDK_INT(" + Build.VERSION.SDK_INT +  ") != Q");
            showSaveError(saveError, uri);
            deleteSavedFile();
        } else if (BaseActivity.requireActivity(context).hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Log2.log(getLogTag(), "tryLocalFileQ: has WRITE_EXTERNAL_STORAGE");
            BusyDialogController busy = new BusyDialogController(getContext());
            busy.runInBackground(new Runnable() {
                @Override
                public void run() {
                    runTrySaveLocal(OverwriteSaveMethod.this, getSourcePath(OverwriteSaveMethod.this), path, saveError, getUri(OverwriteSaveMethod.this));
                    deleteSavedFile();
                }
            });
        } else {
            Log2.log(getLogTag(), "tryLocalFileQ: request WRITE_EXTERNAL_STORAGE");
            BaseActivity.requireActivity(context).requestPermissionsWithCallback(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new LocalFileQPermissionCallback(this, path, saveError));
        }
    }

    private void tryMediaStoreQ(final Context context, final String path, final LException saveError) {
        Log2.log(getLogTag(), "tryMediaStoreQ:");
        // Below API 33 the media permission is requested directly.
        if (Build.VERSION.SDK_INT < 33) {
            // local path to MediaStore URI + permission
            tryStoragePermission(context, path, saveError);
        } else {
            // From API 33 this route needs hasReadMediaImagesInManifest to pass. The user then
            // sees an explanation dialog, built from a string template with a features value,
            // before any request is made.
            if (! MediaStorePermissions.hasReadMediaImagesInManifest(context)) {
                showSaveError(saveError, uri);
                deleteSavedFile();
            } else {
                Template template = new Template(ResourceUtils.getString(context, 399));
                template.putValue("features", ResourceUtils.getString(context, 220) + ", " + ResourceUtils.getString(context, 228));
                AlertDialogs.showPermissionDialog(context,
                        template.render(),
                        AppLinks2.faqUrl("save-overwrite-t-permission"),
                        new AlertDialogs.PermissionCallback() {
                    @Override
                    public void onAllow() {
                        Log2.log(getLogTag(), "tryMediaStoreQ: onAllowed()");
                        tryStoragePermission(context, path, saveError);
                    }

                    @Override
                    public void onDeny() {
                        Log2.log(getLogTag(), "tryMediaStoreQ: onDenied()");
                        reportSaveError(OverwriteSaveMethod.this, saveError, getUri(OverwriteSaveMethod.this));
                        deleteSavedFile();
                    }
                }, "SaveMethodOverwrite.ImagePermission");
            }
        } //if
    }

    private void tryStoragePermission(final Context context, final String path, final LException saveError) {
        // Only a grant continues to tryMediaStoreMain. A denial shows the original error and
        // deletes the saved file.
        MediaStorePermissions.requestMediaPermission(context, 0, new MediaStorePermissions.PermissionCallback() {
            @Override
            public void onResult(boolean granted) {
                if (granted) {
                    tryMediaStoreMain(context, path, saveError);
                } else {
                    reportSaveError(OverwriteSaveMethod.this, saveError, getUri(OverwriteSaveMethod.this));
                    deleteSavedFile();
                }
            }
        });
    }

    private void tryMediaStoreMain(Context context, String path, LException saveError) {
        // try to save to the MediaStore uri of the path
        Uri uri = convertPathToMediaStoreUri(context, path, "tryMediaStoreQ_Main");
        // When the path has a MediaStore row, the save is retried against it in the background.
        // Recoverable-exception handling stays on, but the _data fallback is off, since it would
        // lead back to this same path.
        if (uri != null) {
            // mUri with _data field has a corresponding MediaStore URI
            // permission has been requested
            this.uri = uri;
            BusyDialogController busy = new BusyDialogController(context);
            busy.setDismissCallback(new BusyDialogController.DismissCallback() {
                @Override
                public void onDismissed(BusyDialogController busy) {
                    if (securityException != null) {
                        // ask the user to grant access to the uri
                        showRecoverablePermission();
                    }
                }
            });
            busy.runInBackground(new Runnable() {
                @Override
                public void run() {
                    saveToUriChecked(true, false);
                    // The saved file is kept while a security exception is pending, because the
                    // prompt may call retrySave, which copies from it again.
                    if (securityException == null) {
                        deleteSavedFile();
                    }
                }
            });
        } else {
            // try local path again using WRITE_EXTERNAL_STORAGE permission
            tryLocalFileQ(context, path, saveError);
        }
    }

    /**
     * Background-thread variant used by startSave. It returns null once a matching MediaStore URI
     * was found and written to, leaving the outcome in the fields. It returns the path unchanged
     * when no row matches.
     */
    private String tryMediaStoreThread(Context context, String path) {
        Uri uri = convertPathToMediaStoreUri(context, path, "tryMediaStoreQ_Thread");
        if (uri != null) {
            // mUri with _data field has a corresponding MediaStore URI
            this.uri = uri;
            saveToUriChecked(true, false);
            return null;
        }
        return path;
    }

    private void showRecoverablePermission() {
        // Only a RecoverableSecurityException on API 29+ can be resolved here. Anything else
        // clears the field and deletes the saved file.
        if (Build.VERSION.SDK_INT >= 29 && (securityException instanceof RecoverableSecurityException)) {
            RecoverableSecurityException rse;
            rse = (RecoverableSecurityException) securityException;
            // Cleared before launching, so a later dismiss callback cannot prompt a second time
            // for the same exception.
            securityException = null;
            // show permission dialog about Uri
            PendingIntent actionIntent = rse.getUserAction().getActionIntent();
            // The system prompt starts with request code 2050. RESULT_OK leads to retrySave; any
            // other result or a launch error deletes the saved file.
            BaseActivity
                .requireActivity(getContext())
                .startIntentSenderForResultWithCallback(actionIntent, 2050, new BaseActivity.ActivityResultCallback() {
                    @Override
                    public void onResult(int resultCode, Intent data) {
                        if (resultCode != Activity.RESULT_OK) {
                            // user denied and canceled.
                            deleteSavedFile();
                        } else {
                            // user allowed Uri.
                            retrySave();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        ErrorReporter.showErrorWithException(getContext(), 44, LException.wrap(e), true);
                        deleteSavedFile();
                    }
                });
        } else {
            securityException = null;
            deleteSavedFile();
        }
    }

    // </others>
}
