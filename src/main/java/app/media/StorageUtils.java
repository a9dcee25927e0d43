package app.media;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.WorkerThread;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

import app.activity2.BaseActivity;
import services.Analytics;
import services.GraphicConfig;
import app.errno.Errno;
import app.file.FileUtil;
import log.Log2;
import lib.exception.LException;
import lib.exception.LExternalStorageAccessException;
import lib.exception.LExternalStorageNoneException;
import lib.exception.LExternalStorageReadOnlyException;
import lombok.SneakyThrows;

public abstract
class StorageUtils {

    public static
    class FileInfo {
        /**
         * Empty strings and zeros mean the value was not requested or not available.
         */
        public FileInfo(final Uri uri) {
            this.uri = uri;
            path = "";
            name = "";
            size = 0L;
            lastModified = 0L;
        }

        public Uri uri;
        public String path;
        public String name;
        public long size;
        public long lastModified;
    }

    /**
     * Caches, per directory, whether a path under it is hidden by a .nomedia file.
     */
    public static
    class NoMediaCache {
        private final HashMap<String, Boolean> noMediaDirs = new HashMap<>();
        private final HashMap<String, Boolean> mediaDirs = new HashMap<>();

        public synchronized
        void clear() {
            noMediaDirs.clear();
            mediaDirs.clear();
        }

        /**
         * The two maps work as sets, and a directory sits in at most one of them. A directory seen
         * for the first time is probed once and then answered from memory. Call clear() after
         * ".nomedia" files are added or removed, because results are never revalidated.
         */
        public synchronized
        boolean isNoMediaDirCached(final String path, final String dir) {
            if (noMediaDirs.containsKey(dir))
                return true;

            if (!mediaDirs.containsKey(dir)) {
                if (StorageUtils.isNoMediaPath(path)) {
                    noMediaDirs.put(dir, Boolean.TRUE);
                    return true;
                }
                mediaDirs.put(dir, Boolean.TRUE);
            }
            return false;
        }
    }

    public interface ScanCallback {
    }

    @NonNull
    public static
    String getExternalStoragePath() {
        if (android.os.Build.VERSION.SDK_INT > 29)
            return "";
        else
            return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Returns main external storage path.
     * @param subPath sub-path to append, can be null
     * @return external storage path, or the empty string on API 29 and above
     */
    @NonNull
    public static
    String getExternalStoragePathWith(@Nullable final String subPath) {
        if (android.os.Build.VERSION.SDK_INT >= 29)
            return "";
        else {
            final String extPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            // A null subPath returns the storage root itself.
            return (subPath != null)? extPath + "/" + subPath : extPath;
        }
    }

    @NonNull
    public static
    String getFontPath(@NonNull final Context context)
                throws LExternalStorageAccessException {
        try {
            // A null external files directory throws here and is reported as
            // LExternalStorageAccessException, like any other failure.
            final String extFontPath = context.getExternalFilesDir(null).getAbsolutePath() + "/font";
            createNoMediaDir(extFontPath);
            return extFontPath;
        }
        catch (Exception e) {
            throw new LExternalStorageAccessException();
        }
    }

    private static
    void checkExternalStorageMounted(@NonNull final Context context)
                throws LExternalStorageNoneException
                        , LExternalStorageReadOnlyException {

        // state stays null when the query throws, and a null state is reported as no storage.
        String state = null;
        try {
            state = Environment.getExternalStorageState();
        }
        catch (Exception ignored) {
        }

        if (Environment.MEDIA_MOUNTED.equals(state))
            return;  // ok

        // Read-only media is reported separately from absent media so callers can tell them apart.
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            Analytics.logEvent(context, "storage-mount-readonly", true);
            throw new LExternalStorageReadOnlyException();
        }

        Analytics.logEvent(context, "storage-mount-none", true);
        throw new LExternalStorageNoneException(state);
    }

    /**
     * Returns the external cache directory iff it exists and is accessible. Otherwise
     * the issue is logged and reported by analytics, distinguishing the null directory
     * from an inaccessible one.
     * @param context
     * @return external cache directory iff it is accessible, otherwise null
     */
    @Nullable
    private static
    File getExternalCacheDirChecked(@NonNull final Context context) {
        File extCacheDir = null;
        try {
            extCacheDir = context.getExternalCacheDir();
        }
        catch (Exception e) {
            Log2.logException(e);
        }

        // The directory counts as usable only if it exists, is a directory, and is both readable
        // and writable. Anything less returns null, logged under a different analytics event for
        // null and for inaccessible.
        if ((extCacheDir == null) || !extCacheDir.exists()
                    || !extCacheDir.isDirectory() || !extCacheDir.canRead()
                        || !extCacheDir.canWrite()) {
            if (extCacheDir != null) {
                Log2.log("LStorage", "Inaccessible external-cache-dir:"
                    + " path=" + extCacheDir.getAbsolutePath()
                    + ',' + "exists=" + (extCacheDir.exists()? "1" : "0")
                    + ',' + "isDirectory=" + (extCacheDir.isDirectory()? "1" : "0")
                    + ',' + "permission=" + (extCacheDir.canRead()? "R" : "-")
                        + ((extCacheDir.canWrite())? "W" : "-") + ((extCacheDir.canExecute())? "X" : "-")
                );
            }
            final String issue = ((extCacheDir != null)? "storage-ext-cache-inaccessible"
                                                        : "storage-ext-cache-null");
            Analytics.logEvent(context, issue, true);
            return null;
        }

        return extCacheDir;
    }

    /**
     * Returns the external files directory iff it exists and is accessible. Below the
     * configured API level, tries to create the directory if it does not exist and
     * reports success or failure of mkdir by analytics. Otherwise the issue is logged
     * and reported by analytics.
     * @param context
     * @return external files directory iff it is accessible, else null
     */
    @Nullable
    private static
    File getExternalFilesDirChecked(@NonNull final Context context) {
        File extFilesDir = null;
        try {
            extFilesDir = context.getExternalFilesDir(null);
        }
        catch (Exception e) {
            Log2.logException(e);
        }

        // mkdirs is attempted only below the configured API level. Whether it succeeded is judged
        // by exists() afterwards, not by the exception. The accessibility check below runs either
        // way.
        if ((extFilesDir != null) && (!extFilesDir.exists())
                        && (android.os.Build.VERSION.SDK_INT
                        < GraphicConfig.getInt("api_level_off_ext_files_mkdirs"))) {
            try {
                FileUtil.mkdirs(extFilesDir);
            }
            catch (final LException e) {
                Log2.logException(e);
            }
            if (extFilesDir.exists()) {
                Log2.log("LStorage", "create external-files-dir: success");
                Analytics.logEvent(context,"storage-ext-files-mkdir-success", true);
            } else {
                Log2.log("LStorage", "create external-files-dir: failure");
                Analytics.logEvent(context, "storage-ext-files-mkdir-failure", true);
            }
        }

        if ((extFilesDir == null) || !extFilesDir.exists()
                        || !extFilesDir.isDirectory() || !extFilesDir.canRead()
                        || !extFilesDir.canWrite()) {
            if (extFilesDir != null) {
                Log2.log("LStorage", "Inaccessible external-files-dir:"
                    + " path=" + extFilesDir.getAbsolutePath()
                    + ',' + "exists=" + (extFilesDir.exists()? "1" : "0")
                    + ',' + "isDirectory=" + (extFilesDir.isDirectory()? "1" : "0")
                    + ',' + "permission=" + (extFilesDir.canRead()? "R" : "-")
                        + ((extFilesDir.canWrite())? "W" : "-") + ((extFilesDir.canExecute())? "X" : "-")
                );
            }
            final String issue = ((extFilesDir != null)? "storage-ext-files-inaccessible"
                                                        : "storage-ext-files-null");
            Analytics.logEvent(context, issue, true);
            return null;
        }

        return extFilesDir;
    }

    /**
     * Returns a real (absolute) path for a document, content or file Uri.
     * If the given uri cannot be resolved to a path, this method returns null.
     * @param context Context
     * @param uri Uri
     * @return file path iff the Uri can be converted otherwise null
     */
    @RequiresApi(android.os.Build.VERSION_CODES.KITKAT)
    @Nullable
    private static
    String getPathFromDocumentUri(@NonNull final Context context, @NonNull final Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = splitDocumentId(docId);

                // Document ids look like "primary:DCIM/x.jpg", which gives "<external
                // root>/DCIM/x.jpg". Ids of other volumes fall through to null.
                if ("primary".equalsIgnoreCase(split[0])) {
                    if (split[1].length() > 0)
                        return Environment.getExternalStorageDirectory().getAbsolutePath() + '/' + split[1];
                    else
                        return Environment.getExternalStorageDirectory().getAbsolutePath();
                }
            }
            else if (isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);

                // A "raw:" id carries the file path itself. For example "raw:/sdcard/a.pdf" gives
                // "/sdcard/a.pdf".
                if ((id != null) && id.startsWith("raw:"))
                    return id.substring(4);

                final long idLong;
                try {
                    // Any other id must be a numeric row id, or the Uri cannot be resolved.
                    idLong = Long.parseLong(id);
                }
                catch (Throwable e) {
                    return null;
                }

                final String[] contentUriPrefixesToTry = new String[] {
                    "content://downloads/public_downloads",
                    "content://downloads/my_downloads",
                    "content://downloads/all_downloads",
                };
                // Prefixes are tried in order, and the first one whose query yields a _data value
                // wins.
                for (final String contentUriPrefix : contentUriPrefixesToTry) {
                    final Uri contentUri = ContentUris.withAppendedId(Uri.parse(contentUriPrefix), idLong);
                    final String path = queryDataColumn(context, contentUri, null, null);
                    if (path != null)
                        return path;
                }

                return null;
            }
            else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = splitDocumentId(docId);
                String type = split[0];

                Uri contentUri = null;
                if ("image".equals(type))
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                else if ("video".equals(type))
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                else if ("audio".equals(type))
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                else
                    return null;

                // For "image:42" this queries the images table with _id = 42. Types other than
                // image, video and audio give null.
                return queryDataColumn(
                    context, contentUri, "_id = ?", new String[] { split[1] }
                );
            }
        }
        else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // For this authority the last path segment is returned as is, without a query.
            if (isGooglePhotosUri(uri))
                return uri.getLastPathSegment();
            else
                return queryDataColumn(context, uri, null, null);
        }
        else if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();

        return null;
    }

    @RequiresApi(android.os.Build.VERSION_CODES.KITKAT)
    @Nullable
    public static
    String getRealPathLegacy(@NonNull final Context context, final Uri uri) {
        // From API 29 on no path is derived at all. Below it, any Throwable during resolution is
        // logged and yields null.
        if (android.os.Build.VERSION.SDK_INT >= 29)
            return null;
        else {
            try {
                return getPathFromDocumentUri(context, uri);
            }
            catch (Throwable e) {
                Log2.logException(e);
            }
            return null;
        }
    }

    @Nullable
    public static
    String getMimeType(@NonNull final Context context, final Uri uri) {
        if (uri == null)
            return null;

        String mimeType = null;

        if ("content".equals(uri.getScheme())) {
            try {
                mimeType = context.getContentResolver().getType(uri);
            }
            catch (Exception e) {
                Log2.logException(e);
            }
        }
        else {
            // Lower-cased with Locale.US so the lookup does not depend on the device locale. The
            // extension is "" when the string has none.
            final String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
                                        .toLowerCase(Locale.US);
            mimeType = MimeTypeMap.getSingleton()
                                    .getMimeTypeFromExtension(extension);

            // Covers a platform map with no entry for webp.
            if ((mimeType == null) && extension.equals("webp"))
                mimeType = "image/webp";
        }

        return mimeType;
    }

    /**
     * Returns last path name
     * @param uri Uri
     * @return last path name
     *
     */
    @NonNull
    private static
    String getLastPathName(final Uri uri) {
        final String lastPathSegment = uri.getLastPathSegment();
        return (lastPathSegment != null)? lastPathSegment : "";
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is Download.
     */
    public static
    boolean isDownloadsDocument(final Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is ExternalStorage.
     */
    public static
    boolean isExternalStorageDocument(final Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static
    boolean isGooglePhotosUri(final Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is MediaProvider.
     */
    public static
    boolean isMediaDocument(final Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * @param path path to check. Can be null.
     * @return <code>true</code> iff the path is hidden by itself
     *          or by one of its ancestor.
     */
    public static
    boolean isHiddenPath(final String path) {
        return isHiddenPathCached(path, null);
    }

    /**
     * Cached version of {@link #isHiddenPath(String)}.
     * @param path path
     * @param cache shared nomedia path cache, can be null
     * @return <code>true</code> iff the path is hidden
     */
    public static
    boolean isHiddenPathCached(final String path, final NoMediaCache cache) {
        if (path == null)
            return false;

        // Repeated slashes are collapsed first, so "//" neither hides a dot component from the
        // check below nor yields an empty directory key.
        final String p = path.replaceAll("/+", "/");

        // Any component that starts with a dot hides the whole path, with no file system access.
        if (p.indexOf("/.") >= 0)
            return true;

        final int lastSlash = p.lastIndexOf('/');
        // A path with no slash, or only a leading one, has no ancestor that could hold a
        // ".nomedia" file.
        if (lastSlash <= 0)
            return false;
        else if (cache != null) {
            // The cache is keyed by the parent directory. That works because hasNoMediaFile looks
            // only at ancestor directories, which all siblings share, so the first answer for a
            // directory is reused for every file in it.
            return cache.isNoMediaDirCached(p, p.substring(0, lastSlash));
        }
        else
            return hasNoMediaFile(p);
    }

    /**
     * Probes a ".nomedia" file in every ancestor directory, never in the root and never the last
     * component itself. For "/a/b/c.jpg" it checks "/a/.nomedia" and then "/a/b/.nomedia". Empty
     * components from doubled slashes are skipped, and a trailing slash makes the last directory
     * count as an ancestor.
     */
    private static
    boolean hasNoMediaFile(final String path) {
        // Checks each ancestor directory for a .nomedia file
        int next;
        // Starting at index 1 skips the leading slash, so the first prefix probed ends at the
        // second slash. The loop ends when indexOf returns -1.
        for (int from = 1; from >= 0; from = next) {
            next = path.indexOf('/', from);
            if (next > from) {
                next += 1;  // include the slash
                if ((new File(path.substring(0, next) + ".nomedia")).exists())
                    return true;
            }
            else if (next == from)
                next += 1;  // skip a slash at the search start
        }

        return false;
    }

    static
    boolean isNoMediaPath(final String path) {
        return hasNoMediaFile(path);
    }

    /**
     * Query metadata columns value specified by uri.
     * @param uri uri to query
     * @param data Bit mask of the information to retrieve: 1 for the path, 2 for the
     *             name, 4 for the size and 8 for the last modification time.
     * @return file info. Path and name are empty strings when a query fails
     *          or an unsupported uri is given.
     */
    @WorkerThread
    @NonNull
    public static
    FileInfo queryFileInfo(final Context context, final Uri uri, final long data) {
        // Each part stays "" or 0 when its bit is not set, its column is missing or null, reading
        // fails, or the scheme is neither content nor file.
        final FileInfo info = new FileInfo(uri);

        if (uri == null)
            return info;

        final String scheme = uri.getScheme();
        if ("content".equals(scheme)) {
            Cursor cursor = null;
            try {
                // A null projection returns all columns. Each column's presence is checked through
                // getColumnIndex before it is read.
                cursor = context.getContentResolver().query(uri, null, null, null, null);
                if ((cursor != null) && cursor.moveToFirst()) {
                    if ((data & 1L) != 0L) {
                        final int column = cursor.getColumnIndex("_data");
                        if ((column >= 0) && !cursor.isNull(column)) {
                            try {
                                info.path = cursor.getString(column);
                            }
                            catch (Throwable e) {
                                Log2.logException(e);
                            }
                        }
                    }
                    if ((data & 2L) != 0L) {
                        final int column = cursor.getColumnIndex("_display_name");
                        if ((column >= 0) && !cursor.isNull(column)) {
                            try {
                                info.name = cursor.getString(column);
                            }
                            catch (Throwable e) {
                                Log2.logException(e);
                            }
                        }
                        // An empty or missing display name falls back to the last path segment of
                        // the Uri.
                        if ((info.name == null) || (info.name.length() <= 0))
                            info.name = getLastPathName(uri);
                    }
                    if ((data & 4L) != 0L) {
                        final int column = cursor.getColumnIndex("_size");
                        if ((column >= 0) && !cursor.isNull(column)) {
                            try {
                                // Read as a string and parsed, so a value that parses as a long is
                                // accepted whatever its stored type.
                                info.size = Long.parseLong(cursor.getString(column));
                            }
                            catch (Throwable e) {
                                Log2.logException(e);
                            }
                        }
                    }
                    if ((data & 8L) != 0L) {
                        int column = cursor.getColumnIndex("last_modified");
                        if ((column >= 0) && !cursor.isNull(column)) {
                            try {
                                info.lastModified = cursor.getLong(column);
                            }
                            catch (Throwable e) {
                                Log2.logException(e);
                            }
                        }
                        // Used only when last_modified is missing or not positive. date_modified
                        // is in seconds, so 1234 becomes 1234000 ms.
                        if (info.lastModified <= 0L) {
                            column = cursor.getColumnIndex("date_modified");
                            if ((column >= 0) && !cursor.isNull(column)) {
                                try {
                                    info.lastModified
                                            = (cursor.getLong(column) * 1000L);  // in seconds
                                }
                                catch (Throwable e) {
                                    Log2.logException(e);
                                }
                            }
                        }
                    }
                }
            }
            catch (Throwable e) {
                Log2.logException(e);
            }
            finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        else if ("file".equals(scheme)) {
            final String path = uri.getPath();
            if (path != null) {
                final File file = new File(path);
                if ((data & 1L) != 0L)
                    info.path = file.getAbsolutePath();
                if ((data & 2L) != 0L)
                    info.name = file.getName();
                if ((data & 4L) != 0L)
                    info.size = file.length();
                if ((data & 8L) != 0L)
                    info.lastModified = file.lastModified();
            }
        }

        // The cursor may return null strings, and callers rely on non-null fields.
        if (info.path == null)
            info.path = "";
        if (info.name == null)
            info.name = "";

        return info;
    }

    public static
    void deleteThumbnail(@NonNull final Context context, final String path) {
        deleteThumbnailFor(context, path, true);
    }

    public static
    void deleteThumbnailFor(@NonNull final Context context, final String path
            , final boolean regenerate) {

        if (android.os.Build.VERSION.SDK_INT >= 29)
            return;  // No-op

        // Relative paths are rejected. From API 29 on this is a no-op.
        if ((path == null) || !path.startsWith("/"))
            return;

        final String canonicalPath = canonicalPath(path);

        String id = null;

        final String[] projection = new String[] { MediaStore.Images.Media._ID };

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection
                    , MediaStore.Images.Media.DATA + " = ?"
                        , new String[] { canonicalPath }
                        , null
            );
            // Only the first media store row with this exact DATA value is handled. The match is a
            // plain string comparison, which is why the path was canonicalized above.
            if ((cursor == null) || !cursor.moveToFirst())
                return;  // not in the media store

            id = cursor.getString(
                            cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                    );

            // Nulling the cursor before the second query keeps the finally block from closing an
            // already closed cursor if queryMiniThumbnail throws.
            cursor.close();
            cursor = null;
            cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(
                context.getContentResolver(), Long.parseLong(id)
                , MediaStore.Images.Thumbnails.MINI_KIND, null
            );

            if ((cursor != null) && cursor.moveToFirst()) {
                final int column = cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA);
                final String tPath = cursor.getString(column);
                Log2.log("LStorage", "deleteThumbnail: path=" + canonicalPath
                    + ',' + "id=" + id + ',' + "thumbnailPath=" + tPath
                );

                try {
                    FileUtil.delete(tPath);
                }
                catch (LException e) {
                    Log2.logException(e);
                }

                // Rebuilds the mini thumbnail right away. The result is discarded and any failure
                // ignored.
                if (regenerate) {
                    try {
                        MediaStore.Images.Thumbnails.getThumbnail(
                                context.getContentResolver(), Long.parseLong(id)
                                        , MediaStore.Images.Thumbnails.MINI_KIND, null
                        );
                    }
                    catch (Throwable ignored) { }
                }
            }
        }
        catch (Exception e) {
            Log2.logException(e);
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public static
    void scanMediaFile(@Nullable final Context context, final String path
            , @Nullable final ScanCallback callback) {
        if (android.os.Build.VERSION.SDK_INT >= 29)
            return;  // No-op

        if ((context == null) || (path == null) || !path.startsWith("/"))
            return;

        final String canonicalPath = canonicalPath(path);
        // The media scanner takes an array. Only one canonical path is scanned, and completion is
        // only logged.
        final String[] paths = new String[] { canonicalPath };
        final MediaScannerConnection.OnScanCompletedListener listener
                    = new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(final String path, final Uri uri) {
                Log2.log("LStorage", "MediaScannerConnection.scanFile.onScanCompleted"
                    + ':' + " path=" + path + ',' + "uri=" + uri
                );
            }
        };

        try {
            MediaScannerConnection.scanFile(
                context.getApplicationContext(), paths
                , null
                , listener
            );
        }
        catch (Exception e) {
            Log2.logException(e);
        }
    }

    public static
    void runMediaScanByBroadcast(final Context context, final Uri uri) {
        if (uri != null) {
            Log2.log("LStorage", "runMediaScanByBroadcast: uri=" + uri);
            final Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            intent.setData(uri);
            try {
                context.sendBroadcast(intent);
            }
            catch (Throwable e) {
                Log2.logException(e);
            }
        }
    }

    public static
    void deleteImageFromMediaStore(@Nullable final Context context, final String path) {
        if (android.os.Build.VERSION.SDK_INT >= 29)
            return;  // No-op

        if ((context == null) || (path == null) || !path.startsWith("/"))
            return;

        final String canonicalPath = canonicalPath(path);

        // The thumbnail has to go first. Its lookup finds the image id through the media store row
        // that the delete below removes. Regeneration is off because the image is leaving the
        // store.
        deleteThumbnailFor(context, canonicalPath, false);

        int rows = 0;
        try {
            rows = context.getContentResolver().delete(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        , MediaStore.Images.Media.DATA + " = ?"
                        , new String[] { canonicalPath }
            );
        }
        catch (Exception e) {
            Log2.logException(e);
        }

        // rows stays 0 when the delete throws, so the log line also covers failure.
        Log2.log("LStorage", "deleteImageFromMediaStore: path=" + canonicalPath + ',' + rows);
    }

    /**
     * Deletes all files, except the .nomedia file, directly in the given directory.
     * @param dirPath directory path
     */
    public static
    void deleteFilesIn(final String dirPath) {
        File[] files = null;
        try {
            files = new File(dirPath).listFiles();
        }
        catch (Exception ignored) { }

        if (files != null) {
            for (final File file : files) {
                // Only regular files directly in the directory are deleted. Subdirectories and the
                // ".nomedia" marker stay. A missing or unreadable directory deletes nothing.
                if (file.isFile() && !file.getName().equals(".nomedia"))
                    FileUtil.deleteQuietly(file);
            }
        }
    }

    /**
     * Query the _data column value in the first row.
     * @param context Context
     * @param uri Uri to query
     * @param selection as in ContentResolver.query()
     * @param selectionArgs as in ContentResolver.query()
     * @return value or null if the query fails.
     */
    @WorkerThread
    @Nullable
    public static
    String queryDataColumn(final Context context
                        , final Uri uri
                        , final String selection
                        , final String[] selectionArgs) {
        final String column = MediaStore.Images.Media.DATA;
        final String[] projection = new String[] { column };
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    uri, projection, selection, selectionArgs, /*sortOrder*/null
            );
            // Only the _data value of the first row is returned. A failed query, no rows or no
            // such column all give null.
            if ((cursor != null) && cursor.moveToFirst()) {
                return cursor.getString(
                        cursor.getColumnIndexOrThrow(column)
                    );
            }
        }
        catch (Exception e) {
            Log2.logException(e);
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    @Nullable
    public static
    String getSanitizedPath(final String path) {
        final String[] parentAndName = splitParentAndName(path);
        // An input ending in a slash returns only the parent, without the trailing slash.
        if (TextUtils.isEmpty(parentAndName[1]))
            return parentAndName[0];  // no file name

        return parentAndName[0] + '/' + sanitizeAndTruncate(parentAndName[1], 0);
    }

    @NonNull
    public static
    String sanitizeFileName(@Nullable final String string) {
        return sanitizeFileNameTrimmed(string, 0);
    }

    /**
     * Like {@link #sanitizeFileName(String)}, except that truncation is applied
     * with respect to the given reserved size.
     * @param reservedLength
     * @return sanitized file name with truncation
     */
    @NonNull
    public static
    String sanitizeFileNameTrimmed(@Nullable final String string, final int reservedLength) {
        if ((string == null) || (string.length() == 0))
            return "";
        else
            return sanitizeAndTruncate(string, reservedLength).trim();
    }

    @NonNull
    private static
    String sanitizeAndTruncate(@Nullable final String string, final int reservedLength) {
        // "." and ".." name the current and parent directory, so they are replaced just like an
        // empty name.
        if ((TextUtils.isEmpty(string)) || (".".equals(string)) || ("..".equals(string)))
            return "_invalid_";
        else {
            final int endIdx = string.length();
            final StringBuilder sb = new StringBuilder(endIdx);
            for (int i = 0; i < endIdx; ++i) {
                final char ch = string.charAt(i);
                if (isValidFileNameChar(ch))
                    sb.append(ch);
                else
                    sb.append('_');
            }

            // File name length limit in bytes, less the reserved length.
            final int maxBytes = 255 - reservedLength;

            truncateMiddle(sb, maxBytes);

            return sb.toString();
        }
    }

    /**
     * If the UTF-8 encoded string is longer than the given maximum, removes
     * characters in the middle and inserts '...' so that the new encoded
     * length is not longer than the maximum.
     *
     * @param sb initial file name
     * @param maxEncodedSize UTF-8 maximum size in bytes
     */
    private static
    void truncateMiddle(@NonNull final StringBuilder sb, final int maxEncodedSize) {
        byte[] utf8 = (sb.toString().getBytes(StandardCharsets.UTF_8));
        if (utf8.length > maxEncodedSize) {
            // Leaves room for the 3-byte "..." so the final length stays within the maximum. For a
            // 300-byte ASCII name and a maximum of 255, 48 middle characters are removed (252
            // bytes), then "..." brings it to 255. A maximum below 3 gives a negative target, so
            // callers keep reservedLength at most 252.
            final int target = (maxEncodedSize - 3);
            while (utf8.length > target) {
                // Re-encodes after each removal because a character may take one to four UTF-8
                // bytes, so the byte count cannot be derived from the character count.
                sb.deleteCharAt(sb.length() / 2);
                utf8 = sb.toString().getBytes(StandardCharsets.UTF_8);
            }
            // Inserted after the loop, at the middle of the shortened text, so the marker is never
            // itself removed.
            sb.insert(sb.length() / 2, "...");
        }
    }

    /**
     * Checks if the character can be used for file names. Control characters
     * and the characters * / : ? \ | are rejected.
     * @return <code>true</code> iff the character is a valid file name character.
     */
    private static
    boolean isValidFileNameChar(final char ch) {
        // Control characters below 0x20 are rejected here, and DEL (0x7f) in the switch.
        if (ch < 0x20)  // control character
            return false;
        switch (ch) {
            case 0x7f: case '*': case '/': case ':': case '?': case '\\': case '|':
                return false;
        }
        return true;
    }

    @Nullable
    public static
    String getCachePath(@NonNull final Context context, @Nullable final String dir
                                , @Nullable final String fname
                                , final boolean createDir) throws LException {
        // External cache first. Any LException, whether unmounted, read-only or inaccessible,
        // falls back to the internal cache.
        try {
            return getExternalCachePath(context, dir, fname, createDir);
        }
        catch (LException ignored) { }

        Log2.log("LStorage", "getCachePath: trying internal memory...");
        return getInternalCachePath(context, dir, fname, createDir);
    }

    @NonNull
    public static
    String getExternalCachePath(@NonNull final Context context, final String dir
                                , final String fname, final boolean createDir)
                throws LExternalStorageAccessException
                        , LExternalStorageNoneException
                        , LExternalStorageReadOnlyException {
        checkExternalStorageMounted(context);

        final File extCacheDir = getExternalCacheDirChecked(context);
        if (extCacheDir == null)
            throw new LExternalStorageAccessException();

        String path = extCacheDir.getAbsolutePath();
        // A null or empty dir adds no component and creates no ".nomedia" in the cache root
        // itself. A null fname returns the directory path.
        if ((dir != null) && !dir.isEmpty()) {
            path += '/' + dir;
            if (createDir)
                createNoMediaDir(path);
        }
        if (fname != null)
            path += '/' + fname;

        return path;
    }

    /**
     * Returns an absolute path under the external files directory according to
     * the given arguments.
     * <p>
     * In the given dir-name, (*nix convention) all slash (/) characters
     * should be used as separator of the path components. If createDir is set,
     * the directory is created with a .nomedia file to hide content from the
     * device media scan.
     *
     * @param context Context
     * @param dir dir-name
     * @param fname file-name
     * @param createDir create directory
     * @return external storage absolute path
     * @throws LExternalStorageAccessException
     */
    @NonNull
    public static
    String getExternalFilesPath(@NonNull final Context context, final String dir
                                , final String fname, final boolean createDir)
                throws LExternalStorageAccessException
                        , LExternalStorageNoneException
                        , LExternalStorageReadOnlyException {
        checkExternalStorageMounted(context);

        final File externalFilesDir = getExternalFilesDirChecked(context);
        if (externalFilesDir == null)
            throw new LExternalStorageAccessException();

        // dir is always appended, so callers pass a non-null name.
        String path = externalFilesDir.getAbsolutePath() + '/' + dir;
        if (createDir)
            createNoMediaDir(path);

        if (fname != null)
            path += '/' + fname;

        return path;
    }

    /**
     * Returns an absolute path under the internal files directory according to
     * the given arguments. If createDir is set, the directory is created with a
     * .nomedia file.
     *
     * @param context Context
     * @param dir dir-name
     * @param fname file-name (can be null)
     * @param createDir create directory
     * @return internal storage absolute path
     * @throws LExternalStorageAccessException
     */
    @NonNull
    public static
    String getInternalFilesPath(@NonNull final Context context, final String dir
                                , final String fname, final boolean createDir)
                throws LExternalStorageAccessException {
        final File filesDir = context.getFilesDir();
        if (filesDir == null)
            throw new LExternalStorageAccessException();

        String path = filesDir.getAbsolutePath() + '/' + dir;
        if (createDir)
            createNoMediaDir(path);

        if (fname != null)
            path += '/' + fname;

        return path;
    }

    /**
     * Returns an absolute path under internal cache path according to the given
     * arguments. If createDir is set, the sub directory is created with a
     * .nomedia file to hide content from the device media scan.
     * <p>
     * In the given dir-name, (*nix convention) all slash (/) characters
     * should be used as separator of path components.
     *
     * @param context Context
     * @param path sub path (can be null or empty)
     * @param fname file name (can be null)
     * @param createDir create directory
     * @return internal storage absolute path
     */
    @SneakyThrows
    @NonNull
    public static
    String getInternalCachePath(@NonNull final Context context, final String path
                                    , final String fname, final boolean createDir) {

        try {
            final File cacheDir = context.getCacheDir();

            if (cacheDir != null) {
                String p = cacheDir.getAbsolutePath();
                if ((path != null) && !path.isEmpty()) {
                    p += '/' + path;
                    if (createDir)
                        createNoMediaDir(p);
                }
                if (fname != null)
                    p += '/' + fname;

                return p;
            }
        }
        catch (Exception e) {
            Log2.logException(e);
        }

        // Reached when getCacheDir() returns null, or when building the path threw. @SneakyThrows
        // lets this checked exception escape undeclared.
        throw new LExternalStorageAccessException();
    }

    /**
     * Returns an absolute path under the application data directory, either
     * external or internal as remembered in the preferences. The directory is
     * created with an empty .nomedia file to hide media content from the device
     * media scanner.
     * <p>
     * In the given dir-name, (*nix convention) all slash (/) characters
     * should be used as separator of the path components.
     *
     * @param context Context
     * @param dir     sub path
     * @param fname   file name (can be null)
     * @return data path
     */
    @SneakyThrows
    @WorkerThread
    @NonNull
    public static
    String getDataPath(@NonNull final Context context, final String dir
                                , final String fname) {
        final String basePath;

        final BaseActivity activity = BaseActivity.findActivity(context);  // can be null

        final String pathType = (activity != null)?
                                    activity.getPersistentString("dataPathType")
                                    : (/*default*/null);

        // Once "I" is stored, every later call through an activity uses internal storage and never
        // retries external. This keeps the data in one place.
        if ("I".equals(pathType)) {
            final File filesDir = context.getFilesDir();

            if (filesDir == null)
                throw new LExternalStorageAccessException();

            basePath = filesDir.getAbsolutePath();
        }
        else {
            // An unmounted or read-only external storage throws here instead of falling back to
            // internal storage. Only an inaccessible external files directory falls back.
            checkExternalStorageMounted(context);

            final File extDataDir = getExternalFilesDirChecked(context);
            if (extDataDir != null) {
                basePath = extDataDir.getAbsolutePath();

                // The choice is remembered only when an activity is found. Without one, external
                // storage is tried on every call.
                if (activity != null)
                    activity.putPersistentString("dataPathType", "E");  // external
            }
            else {
                final File filesDir = context.getFilesDir();

                if (filesDir == null)
                    throw new LExternalStorageAccessException();

                basePath = filesDir.getAbsolutePath();

                if (activity != null)
                    activity.putPersistentString("dataPathType", "I");  // internal

                Analytics.logEvent(context, "storage-data-path-to-internal", true);
            }
        }

        // The directory and its ".nomedia" marker are always created. A null fname returns the
        // directory path.
        String subPath = basePath + '/' + dir;
        createNoMediaDir(subPath);

        if (fname != null)
            subPath += '/' + fname;

        return subPath;
    }

    @NonNull
    public static
    String getDisplayName(@NonNull final Context context, final Uri uri) {
        if ("content".equals(uri.getScheme())) {
            final String[] projection = new String[] {
                OpenableColumns.DISPLAY_NAME
            };
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(
                    uri, projection, (/*selection*/null), (/*selection-args*/null)
                            , (/*sort-order*/null)
                );
                if ((cursor != null) && cursor.moveToFirst()) {
                    final int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    String name;
                    // A null or empty display name, or any non-content Uri, falls back to the last
                    // path segment, which is "" when there is none.
                    if (   (column >= 0)
                            && !cursor.isNull(column)
                            && ((name = cursor.getString(column)) != null)
                            && (name.length() > 0))
                        return name;
                }
            }
            catch (Exception e) {
                Log2.logException(e);
            }
            finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        return getLastPathName(uri);
    }

    @NonNull
    public static
    String getFileExtension(@NonNull final String path) {
        String fname = path;
        final int lastSlashPos = path.lastIndexOf('/');
        if (lastSlashPos >= 0)
            fname = path.substring(lastSlashPos + 1);
        // Only the last component is searched, so dots in directory names are ignored.
        // "/a/b.tar.gz" gives ".gz" with its dot, and a name without a dot gives "".
        final int lastDotPos = fname.lastIndexOf('.');
        return (lastDotPos < 0)? "" : fname.substring(lastDotPos);
    }

    /**
     * Returns the substring following slash in the given string.
     * @param string string
     * @return substring after slash
     */
    @NonNull
    public static
    String getFileName(@NonNull final String string) {
        final int lastSlash = string.lastIndexOf('/');
        return (lastSlash >= 0)? string.substring(lastSlash + 1) : string;
    }

    @NonNull
    public static
    String getPhotoEditorPath(@Nullable final String fileName, final boolean createDir) {
        final String photoEditorPath = getExternalStoragePathWith("PhotoEditor");

        // Directory creation failures are ignored, and the path is returned anyway.
        if (createDir) {
            try {
                FileUtil.mkdir(photoEditorPath);
            }
            catch (LException ignored) { }
        }

        if (fileName == null)
            return photoEditorPath;
        else
            return (photoEditorPath + '/' + fileName);
    }

    @SneakyThrows
    private static
    void createNoMediaDir(final String path) {
        try {
            FileUtil.mkdir(path);
        }
        catch (final LException e) {
            // An already existing directory is accepted. Any other mkdir error escapes through
            // @SneakyThrows.
            if (Errno.errnoOf(e) != Errno.errExist)
                throw e;
        }

        final File convensionalMarkerFile = new File(path, ".nomedia");
        // A failure to create the marker is only logged, so the directory is still returned
        // without it.
        if (!convensionalMarkerFile.exists()) {
            try {
                convensionalMarkerFile.createNewFile();  // hide from device gallery
            }
            catch (Exception e) {
                Log2.logException(e);
            }
        }
    }

    /**
     *
     * @param path path
     * @return path without extension
     */
    @NonNull
    public static
    String removeExtension(@NonNull final String path) {
        // The search covers the whole string, so the last dot must belong to the file name.
        // Otherwise a dotted directory is cut.
        final int dotPos = path.lastIndexOf('.');
        return (dotPos < 0)? path : path.substring(0, dotPos);
    }

    @WorkerThread
    @Nullable
    public static
    String canonicalPath(final String absolutePath) {
        String path = absolutePath;

        // Only absolute paths are resolved, since symlinks and ".." need file system access. Null
        // or relative input, and any failure, return the input unchanged.
        if ((path != null) && path.startsWith("/")) {
            try {
                path = (new File(absolutePath)).getCanonicalPath();
            }
            catch (Throwable e) {
                Log2.logException(e);
            }
        }

        return path;
    }

    /**
     * Returns pair strings of name and extension for the given file name. If the
     * given name does not have an extension, returned string array contains the
     * pair of name and the empty string. The returned string array always contains
     * two strings.
     *
     * @param fname
     * @return base name and extension of the file name
     */
    @NonNull
    public static
    String[] splitExtension(@NonNull final String fname) {
        // The extension keeps its dot: "archive.tar.gz" gives {"archive.tar", ".gz"}.
        final int lastDot = fname.lastIndexOf('.');
        if (lastDot < 0)
            return new String[] { fname, "" };
        else
            return new String[] { fname.substring(0, lastDot), fname.substring(lastDot) };
    }

    /**
     * Returns the pair of directory path (without the trailing slash) and file
     * name from the given path. If the path contains no slash, the first element
     * is the empty string. The returned array always has two elements.
     *
     * @param path path
     * @return array containing path string and file name
     */
    @NonNull
    public static
    String[] splitParentAndName(@NonNull final String path) {
        final int lastSlash = path.lastIndexOf('/');

        // "/a/b.jpg" gives {"/a", "b.jpg"} and "/b.jpg" gives {"", "b.jpg"}.
        if (lastSlash < 0)
            return new String[] { "", path };
        else {
            return new String[] {
                path.substring(0, lastSlash),
                path.substring(lastSlash + 1)
            };
        }
    }

    /**
     * Splits a document id at the first colon after the first character.
     * @param docId document id contained string
     * @return document id parts (type and the rest)
     */
    @NonNull
    public static
    String[] splitDocumentId(@NonNull final String docId) {
        // The search starts at index 1, so a leading colon is never a separator. "image:42" gives
        // {"image", "42"}, and an id without a colon gives {id, ""}. Two elements are always
        // returned, so split[1] is always safe to read.
        final int found = docId.indexOf(':', 1);
        if (found > 0) {
            return new String[] {
                docId.substring(0, found),
                docId.substring(found + 1)
            };
        }
        else
            return new String[] { docId, "" };
    }
}
