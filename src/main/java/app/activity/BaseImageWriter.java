/*
 * Writes the editor's bitmap to a work file, rewrites its metadata when the format allows it, and
 * reports the saved file back to the editor. A subclass implements write(), typically calling
 * saveBitmap, and then finishes through showMessage, startIntent or setOutputUri. Each of these
 * posts message 0 or 1 to the handler, and onMessage builds an ImageItemInfo from the saved-file
 * state and passes it to Provider.runTask. configure sets the format, quality and metadata
 * settings before a save. savedPath drives fileSize, lastModified and exif through
 * refreshFileInfo, and saveState/restoreState carry the settings and saved-file fields across a
 * restart.
 */
package app.activity;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Size;
import android.view.View;

import java.io.File;

import app.pdf.Settings2;
import app.storage.Formats;
import app.storage.Template;
import app.storage.WeakHandler;
import services.CrashReporter;
import app.curve.DocumentInfo;
import app.errno.Errno;
import app.file.FileUtil;
import lib.exception.LException;
import lib.exception.LExternalStorageAccessException;
import lib.image.bitmap.LBitmapCodec;
import lib.widget.ErrorReporter;
import lib.widget.SnackbarHelper;
import log.Log2;
import app.color.metadata.ExifHandler;
import app.color.metadata.IccProfile;
import app.color.metadata.ImageEdit;
import app.color.metadata.TimeTokens;
import app.media.StorageUtils;
import util.ResourceUtils;

/**
 * Subclasses supply write(). As the handler's listener, the class receives its own posted messages
 * back in onMessage.
 */
public abstract class BaseImageWriter
    implements WeakHandler.MessageListener {

    /**
     * Carries message what=0 (a result with an optional uri, from showMessage and setOutputUri)
     * and what=1 (an Intent to start first, from startIntent).
     */
    private final WeakHandler       handler;

    /**
     * The editor side of a save: the bitmap and its info, the name an earlier save of this photo
     * chose (getSettingValue, putSetting), and the callbacks of a finished save.
     */
    public interface Provider {

        public abstract Bitmap getBitmap();

        public abstract DocumentInfo getOptions();
        public abstract boolean hasPendingEdit();
        public abstract String getSettingValue(final String key);
        public abstract View.OnClickListener getMenuListener();

        public abstract void applyEdit(final ImageEdit options);
        public abstract void runTask(final ImageItemInfo info);
        public abstract void dismissDialog();
        public abstract void putSetting(final String key, final String value);
    }

    private final Context 	        context;
    private final String 	        logTag;
    private final String 	        appName;
    /**
     * Returned by getIconId as well as kept as the request code.
     */
    private final int               requestCode;

    private String                  fileName;
    /**
     * Set only by startIntent, appended to the report's error text, and cleared once a report is
     * built.
     */
    private String                  title;

    /**
     * configure and the constructor narrow this to JPEG, PNG, GIF, WEBP, PDF or UNKNOWN, but
     * restoreState assigns whatever formatFromName returns.
     */
    private LBitmapCodec.ImageFormat
                                    format;
    private int                     quality;
    private int                     backgroundColor;
    /**
     * These three settings are passed to ExifHandler.save when the metadata is rewritten.
     */
    private int                     exifMode;
    private long                    options;
    private int                     iccProfileId;

    /**
     * A single instance owned here. configure copies into it instead of keeping the caller's
     * object, and saveState stores it under the key "density".
     */
    private final ImageEdit writeOptions;

    private Settings2 exifInfo;

    /**
     * Metadata reloaded from savedPath by refreshFileInfo. It is null when nothing is saved and is
     * cleared by onMessage once it has been reported.
     */
    private ExifHandler exif;
    /**
     * Set by showMessage and setOutputUri before their message is posted, so onMessage can report
     * it. startIntent clears it.
     */
    private Uri outputUri;

    private Provider provider;

    /**
     * Both come from the file at savedPath, or are 0 when no file is recorded.
     */
    private long fileSize;
    private long lastModified;

    /**
     * The file the next report describes. The width and height are taken from the bitmap at the
     * time it was recorded.
     */
    private String savedPath;
    private int savedWidth;
    private int savedHeight;

    public BaseImageWriter(
            final Context context, final String logTag,
            final int appNameId, final int requestCode) {
        writeOptions = new ImageEdit();

        handler = new WeakHandler(this);
        this.context = context;
        this.logTag = logTag;
        this.appName = ResourceUtils.getString(context, appNameId);
        this.requestCode = requestCode;

        // Starts from neutral settings. Format UNKNOWN keeps quality 0 and forces an opaque black
        // background, and a null ImageEdit resets writeOptions.
        configure(
            "",
            LBitmapCodec.ImageFormat.UNKNOWN,
            0,
            0xff000000,
            1,
            0,
            0,
            null);
    }

    public abstract void write();

    protected Context getContext() {
        return context;
    }

    /**
     * Falls back to a fresh DocumentInfo, so callers never receive null.
     */
    protected DocumentInfo getSettings() {
        return (provider != null) ? provider.getOptions() : new DocumentInfo();
    }

    protected Bitmap getBitmap() {
        return (provider != null) ? provider.getBitmap() : null;
    }

    /**
     * Returns 0x0 without a provider or bitmap, which checkMaxSize then never rejects.
     */
    protected Size getBitmapSize() {
        if (provider != null) {
            final Bitmap bitmap = provider.getBitmap();
            if (bitmap != null) {
                return new Size(bitmap.getWidth(), bitmap.getHeight());
            }
        }
        return new Size(0, 0);
    }

    /**
     * The directory is the provider setting stored under this writer's log tag, the same key that
     * notifyError writes to.
     */
    protected String getOutputDir() {
        return (provider != null) ? provider.getSettingValue(getLogTag()) : null;
    }

    /**
     * The method's label, shown in the save panel.
     */
    public final String getLabel() {
        return appName;
    }

    public final String getLogTag() {
        return logTag;
    }

    /**
     * The method's icon, shown in the save panel.
     */
    public final int getIconId() {
        return requestCode;
    }

    public String getFormatName() {
        return LBitmapCodec.extension(format);
    }

    /**
     * Only null maps to "unknown". The empty name set by the constructor is returned as it is.
     */
    public String getFileName() {
        return (fileName != null) ? fileName : "unknown";
    }

    public void setExifInfo(final Settings2 value) {
        exifInfo = value;
    }

    public String getMimeType() {
        return LBitmapCodec.mimeType(format);
    }

    public LBitmapCodec.ImageFormat getFormat() {
        return format;
    }

    public int getQuality() {
        return quality;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public Settings2 getExifInfo() {
        return exifInfo;
    }

    /**
     * Call only after setProvider with a non-null provider, because provider is dereferenced
     * without a check.
     */
    protected void showMessage(
            final int id, final Uri uri) {

        final View.OnClickListener listener = provider.getMenuListener();
        if (listener != null) {
            // When the provider offers a menu listener, the snackbar gets an action button,
            // labelled from a string resource, that calls it.
            SnackbarHelper.showResourceWithAction(
                context, id, -1,
                ResourceUtils.getString(context, 372), listener);
        } else {
            SnackbarHelper.showResource(
                context, id, -1);
        }
        // Stored before posting, so the report built in onMessage includes this uri.
        this.outputUri = uri;
        handler.sendEmptyMessage(0);
    }

    /**
     * Clears outputUri, so the report carries empty uri, name and path fields. The intent travels
     * as the message object.
     */
    protected void startIntent(final Intent intent, final String title) {
        this.outputUri = null;
        this.title = title;
        handler.sendMessage(handler.obtainMessage(1, intent));
    }

    /**
     * For what=1, starts the intent first. Then, if the editor still has a pending edit, fills an
     * ImageItemInfo from the stored uri, file size, date, dimensions and exif data, and hands it,
     * or null, to Provider.runTask.
     */
    @Override
    public void onMessage(final WeakHandler handler, final Message m) {
        // Ignores messages from any handler other than this writer's own.
        if (handler == this.handler) {
            if ((m.what == 0) || (m.what == 1)) {
                if (m.what == 1) {
                    final Intent intent = (Intent) m.obj;
                    if (intent != null) {
                        try {
                            getContext().startActivity(intent);
                        } catch (Exception e) {
                            final LException x = LException.fromThrowable(e);
                            final ComponentName cn = intent.getComponent();
                            if (cn != null) {
                                x.putDetail("component", cn.toShortString());
                            }
                            // Returns early after showing the error, so runTask is not called and
                            // outputUri, exif and title stay as they were.
                            ErrorReporter.showErrorWithException(getContext(), 44, x, true);
                            return;
                        }
                    }
                }
                if (provider != null) {
                    ImageItemInfo info = null;
                    // Without a pending edit, info stays null and runTask(null) is still called.
                    // outputUri, exif and title are then left uncleared.
                    if (provider.hasPendingEdit()) {
                        info = new ImageItemInfo();
                        // Without a uri, the uri, name and path fields are empty strings, not
                        // null.
                        if (outputUri != null) {
                            info.uri = outputUri.toString();
                            info.displayName = StorageUtils.getDisplayName(context, outputUri);
                            info.filePath = StorageUtils.getRealPathLegacy(context, outputUri);
                        } else {
                            info.uri = "";
                            info.displayName = "";
                            info.filePath = "";
                        }
                        info.format = getFormat();
                        info.mimeType = getMimeType();
                        info.fileSize = fileSize;
                        info.dateModified = lastModified;

                        info.width = savedWidth;
                        info.height = savedHeight;

                        if (exif != null) {
                            info.orientation = exif.getCaptureDateSource(false);
                            info.metadata = exif.getGps();
                            info.isGpsRedacted = exif.isGpsRedacted();
                            info.description = ImageItemInfo.describe(context, exif.getFormat(), exif);
                            info.label = exif.getIccName(context);
                            info.isReadable = exif.hasMetadata();
                            info.tags = exif.getExifTags(context);
                            info.preview = exif.getIptc(context);
                            info.history = exif.getTagLists(context);
                        }
                        // The app name plus an optional title. For example, app name "Share" with
                        // title "Mail" gives "Share - Mail".
                        info.error = appName + (title != null ? " - " + title : "");
                        // Cleared so that a later report does not reuse this save's metadata, uri
                        // or title.
                        exif = null;
                        outputUri = null;
                        title = null;
                        Log2.info(logTag, "size=" + info.fileSize);
                    }
                    // Exceptions from runTask are swallowed, so a failing editor callback cannot
                    // escape the handler.
                    try {
                        provider.runTask(info);
                    } catch (Exception e) {
                        // Ignore
                    }
                }
            }
        }
    }

    /**
     * Pushes writeOptions to the editor. Failures are only logged, so a save that already
     * succeeded is not aborted.
     */
    private void applyOptions() {
        if (provider != null) {
            try {
                provider.applyEdit(writeOptions);
            } catch (Throwable th) {
                Log2.logThrowable(th);
            }
        }
    }

    /**
     * Records the path and the bitmap's dimensions, then reloads size, date and metadata from the
     * file on disk.
     */
    private void setSavedFile(final Bitmap bitmap,
                              final String  path) {
        savedPath = path;
        savedWidth = (bitmap != null) ? bitmap.getWidth() : 0;
        savedHeight = (bitmap != null) ? bitmap.getHeight() : 0;

        refreshFileInfo();
    }

    /**
     * Writes the bitmap to "image[_postfix].dat" in a "save" directory and returns the path of the
     * file that is kept. For example, postfix "share" writes /image_share.dat and, when metadata
     * is rewritten, /image_share_exif.dat.
     */
    protected String saveBitmap(final String postfix)
            throws LExternalStorageAccessException {

        final Bitmap bitmap = getBitmap();

        if (bitmap != null) {
            Log2.info(logTag, "saveBitmap: format=" + format +
                            ",quality=" + quality +
                            ",width=" + bitmap.getWidth() +
                            ",height=" + bitmap.getHeight() +
                            ",config=" + bitmap.getConfig()
            );
        } else {
            Log2.info(logTag, "saveBitmap: format=" + format +
                    ",quality=" + quality +
                    ",bitmap=null");
        }

        final String fileName = "/image" +
            ((postfix != null) ? ("_" + postfix) : "") +
            ".dat";
        final String fileName2 = "/image" +
            ((postfix != null) ? ("_" + postfix) : "") +
            "_exif" +
            ".dat";

        // The external files directory is tried first. An LException there repeats the write in
        // the internal files directory, and a failure of that second attempt propagates.
        String path = null;
        try {
            path = StorageUtils.getExternalFilesPath(getContext(), "save", null, true);
            LBitmapCodec.saveBitmap(bitmap, path + fileName, format, quality, backgroundColor, exifInfo);
        } catch (LException x) {
            // Retry in the alternative save directory
            path = StorageUtils.getInternalFilesPath(getContext(), "save", null, true);
            LBitmapCodec.saveBitmap(bitmap, path + fileName, format, quality, backgroundColor, exifInfo);
        }
        // Formats that ExifHandler cannot write keep the raw encoder output as the saved file.
        if (! ExifHandler.isWritableFormat(format)) {
            setSavedFile(bitmap, path + fileName);
            return path + fileName;
        }
        // Metadata comes from the document settings, with its dimensions overridden by those of
        // the bitmap being saved.
        final ExifHandler exifHandler = getSettings().getExifHandler();
        exifHandler.setDimensions(bitmap.getWidth(), bitmap.getHeight(), 1);
        exifHandler.setColorSpace(1);
        exifHandler.setResolution(writeOptions);

        final String path2 = path  + fileName2;

        // Stamps the current time alongside the document's own file time.
        final TimeTokens timeTokens = new TimeTokens();
        timeTokens.captureCurrentTime();
        timeTokens.setFileTime(getSettings().getFileTime());

        final int result = exifHandler.save(
            context,
            null, path + fileName, path2,
            exifMode,
            options,
            IccProfile.forFormat(iccProfileId, format),
            timeTokens,
            false
        );
        // A negative or zero result keeps the raw file. A positive result means path2 was written:
        // it becomes the saved file and the raw file is deleted.
        if (result < 0) {
            setSavedFile(bitmap, path + fileName);
            return path + fileName;
        } else if (result == 0) {
            setSavedFile(bitmap, path + fileName);
            return path + fileName;
        } else {
            setSavedFile(bitmap, path2);
            // writeOptions are pushed back to the editor only for formats that ExifHandler treats
            // as EXIF formats.
            if (ExifHandler.isExifFormat(format)) {
                applyOptions();
            }
            FileUtil.deleteQuietly(path + fileName);
            return path2;
        }

    }

    /**
     * Reports a result like showMessage does, but without a snackbar.
     */
    protected void setOutputUri(final Uri outputUri) {
        this.outputUri = outputUri;
        handler.sendEmptyMessage(0);
    }

    /**
     * Normalizes the settings per format. PNG forces quality 100 and an opaque black background,
     * GIF forces quality 100, WEBP and UNKNOWN force the black background, and JPEG and PDF keep
     * both values. For example, PNG with quality 80 and background 0xffffffff stores 100 and
     * 0xff000000.
     */
    public void configure(final String fileName,
                          final LBitmapCodec.ImageFormat format,
                          final int quality,
                          final int backgroundColor,
                          final int exifMode,
                          final long options,
                          final int iccProfileId,
                          final ImageEdit writeOptions) {

        this.fileName = fileName;

        if (format == LBitmapCodec.ImageFormat.JPEG) {
            this.format = LBitmapCodec.ImageFormat.JPEG;
            this.quality = quality;
            this.backgroundColor = backgroundColor;
        }  else if (format == LBitmapCodec.ImageFormat.PNG) {
            this.format = LBitmapCodec.ImageFormat.PNG;
            this.quality = 100;
            this.backgroundColor = 0xff000000;
        }  else if (format == LBitmapCodec.ImageFormat.GIF) {
            this.format = LBitmapCodec.ImageFormat.GIF;
            this.quality = 100;
            this.backgroundColor = backgroundColor;
        }   else if (format == LBitmapCodec.ImageFormat.WEBP) {
            this.format = LBitmapCodec.ImageFormat.WEBP;
            this.quality = quality;
            this.backgroundColor = 0xff000000;
        } else if (format == LBitmapCodec.ImageFormat.PDF) {
            this.format = LBitmapCodec.ImageFormat.PDF;
            this.quality = quality;
            this.backgroundColor = backgroundColor;
        } else {
            this.format = LBitmapCodec.ImageFormat.UNKNOWN;
            this.quality = quality;
            this.backgroundColor = 0xff000000;
        }

        this.exifMode = exifMode;
        this.options = options;

        this.iccProfileId = iccProfileId;

        // Copies the values in, so later changes to the caller's object do not affect this writer.
        if (writeOptions != null) {
            this.writeOptions.set(writeOptions);
        } else {
            this.writeOptions.reset();
        }
    }

    /**
     * Forgets the saved path without deleting the file, takes the dimensions from the current
     * bitmap, and zeroes the size, date and metadata.
     */
    protected final void resetSavedFile() {
        final Bitmap bitmap = getBitmap();

        savedPath = null;
        savedWidth = (bitmap != null) ? bitmap.getWidth() : 0;
        savedHeight = (bitmap != null) ? bitmap.getHeight() : 0;

        refreshFileInfo();
    }

    /**
     * Deletes the file but leaves fileSize, exif and the dimensions as they were until the next
     * set or reset.
     */
    protected final void deleteSavedFile() {
        if (savedPath != null) {
            FileUtil.deleteQuietly(savedPath);
            savedPath = null;
        }
    }

    /**
     * File.length and lastModified return 0 for a missing file, so a vanished path yields zeros.
     * The exif data is still reloaded from it.
     */
    private void refreshFileInfo() {
        if (savedPath != null) {
            final File file = new File(savedPath);

            fileSize = file.length();

            lastModified = file.lastModified();

            exif = new ExifHandler();
            exif.load(getContext(), Uri.fromFile(new File(savedPath)));
        } else {
            fileSize = 0;
            lastModified = 0;
            exif = null;
        }
    }

    public void setProvider(final Provider provider) {
        this.provider = provider;
    }

    /**
     * Errors from dismissDialog are ignored.
     */
    protected final void notifyFinished() {
        if (provider != null) {
            try {
                provider.dismissDialog();
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    /**
     * Stores the text under this writer's log tag, the key that getOutputDir reads back.
     */
    protected void notifyError(final String error) {
        if (provider != null) {
            provider.putSetting(getLogTag(), error);
        }
    }

    /**
     * Reads the keys written by saveState. Size, date and metadata are not stored, so
     * refreshFileInfo reloads them from savedPath.
     */
    public void restoreState(final Bundle v) {
        fileName = v.getString("filename");
        format = LBitmapCodec.formatFromName(v.getString("format"));
        quality = v.getInt("quality");
        backgroundColor = v.getInt("backgroundColor");

        exifMode = v.getInt("exifMode");
        options = v.getLong("options");

        iccProfileId = v.getInt("iccProfileId");

        writeOptions.parse(v.getString("density"));

        savedPath = v.getString("savedPath");
        savedWidth = v.getInt("savedWidth");
        savedHeight = v.getInt("savedHeight");

        refreshFileInfo();
    }

    /**
     * The provider, outputUri, title, exif data, file size and date are not included.
     */
    public Bundle saveState() {
        final Bundle v = new Bundle();
        v.putString("filename", fileName);
        v.putString("format", LBitmapCodec.constantName(format));
        v.putInt("quality", quality);
        v.putInt("backgroundColor", backgroundColor);

        v.putInt("exifMode", exifMode);
        v.putLong("options", options);

        v.putInt("iccProfileId", iccProfileId);

        v.putString("density", writeOptions.serialize());

        v.putString("savedPath", savedPath);
        v.putInt("savedWidth", savedWidth);
        v.putInt("savedHeight", savedHeight);

        return v;
    }

    protected void scanFile(final String path) {
        StorageUtils.scanMediaFile(getContext(), path, null);
    }

    /**
     * On API 29 and later, returns null without inserting or scanning. A hidden path also returns
     * null.
     */
    protected Uri insertImageIntoMediaStore(final String filePath, final boolean scan) {
        if (Build.VERSION.SDK_INT >= 29) {
            // Not inserted directly on Android 10 and later
            return null;
        }
        final String path = StorageUtils.canonicalPath(filePath);
        if (StorageUtils.isHiddenPath(path)) {
            Log2.warn(logTag, "insertImageIntoMediaStore: NoMediaPath: path=" + path);
            return null;
        }
        final File file = new File(path);
        final String name = file.getName();
        final String title = StorageUtils.removeExtension(name);

        final ExifHandler exifHandler = exif;
        // DATE_TAKEN uses the saved file's capture time, falling back to the current time when
        // that is 0 or negative.
        long captureTime = (exifHandler != null) ?
            exifHandler.getCaptureTime(true) : 0;
        if (captureTime <= 0) {
            captureTime = System.currentTimeMillis();
        }

        final ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.TITLE, title);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, name);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, captureTime);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, getMimeType());
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
        values.put(MediaStore.Images.ImageColumns.DATA, path);
        values.put(MediaStore.Images.ImageColumns.SIZE, file.length());
        Uri newUri = null;
        // A failed insert is logged and gives a null uri. The scan still runs when requested.
        try {
            newUri = getContext().getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Throwable x) {
            Log2.warn(logTag, "insertImageIntoMediaStore: error=" + x);
            // Ignore
        }
        Log2.info(logTag, "insertImageIntoMediaStore: uri=" + newUri);
        if (scan) {
            scanFile(path);
        }
        return newUri;
    }

    /**
     * Like insertImageIntoMediaStore, but inserts into the generic files table without a date
     * taken or orientation.
     */
    protected Uri insertFileIntoMediaStore(final String filePath, final boolean scan) {
        if (Build.VERSION.SDK_INT >= 29) {
            // Not inserted directly on Android 10 and later
            return null;
        }
        final String path = StorageUtils.canonicalPath(filePath);
        if (StorageUtils.isHiddenPath(path)) {
            Log2.warn(logTag, "insertFileIntoMediaStore: NoMediaPath: path=" + path);
            return null;
        }
        final File file = new File(path);
        final String name = file.getName();
        final String title = StorageUtils.removeExtension(name);

        final ContentValues values = new ContentValues();
        values.put(MediaStore.Files.FileColumns.TITLE, title);
        values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, name);
        values.put(MediaStore.Files.FileColumns.MIME_TYPE, getMimeType());
        values.put(MediaStore.Files.FileColumns.DATA, path);
        values.put(MediaStore.Files.FileColumns.SIZE, file.length());
        Uri newUri = null;
        try {
            newUri = getContext().getContentResolver().insert(
                MediaStore.Files.getContentUri("external"), values);
        } catch (Throwable x) {
            Log2.warn(logTag, "insertFileIntoMediaStore: error=" + x);
            // Ignore
        }
        Log2.info(logTag, "insertFileIntoMediaStore: uri=" + newUri);
        if (scan) {
            scanFile(path);
        }
        return newUri;
    }

    /**
     * Creates the directory part of the path and returns it. For example, "/a/b/c.jpg" gives
     * "/a/b". A path without '/' gives null and creates nothing.
     */
    protected String ensureParentDir(final Context context, final String path)
            throws LException {
        final int lastSlash = path.lastIndexOf('/');
        final String parentDir = (lastSlash >= 0) ? path.substring(0, lastSlash) : null;
        if (parentDir != null) {
            try {
                FileUtil.mkdirs(new File(parentDir));
            } catch (final LException x) {
                final int errno = Errno.errnoOf(x);
                // A directory that already exists is not an error. Every other failure is
                // rethrown.
                if (errno != Errno.errExist) {
                    throw x;
                }
            }
        }
        return parentDir;
    }

    /**
     * PDF and UNKNOWN count as unknown here, although configure accepts PDF.
     */
    public boolean isKnownFormat() {
        return (format == LBitmapCodec.ImageFormat.JPEG) ||
                (format == LBitmapCodec.ImageFormat.PNG) ||
                (format == LBitmapCodec.ImageFormat.GIF) ||
                (format == LBitmapCodec.ImageFormat.WEBP);
    }

    /**
     * Applies a limit only when both maximum dimensions are positive. For example, a 4000x3000
     * limit rejects a 4001x100 bitmap, shows an error naming the format and the limit, and returns
     * false.
     */
    public final boolean checkMaxSize() {
        final Size maxSize = LBitmapCodec.maxDimensions(format);

        final int maxWidth = maxSize.getWidth();
        final int maxHeight = maxSize.getHeight();
        if ((maxWidth > 0) &&
                (maxHeight > 0)) {

            final Size bitmapSize = getBitmapSize();
            if ((bitmapSize.getWidth() > maxWidth) ||
                    (bitmapSize.getHeight() > maxHeight)) {

                final Template template = new Template(ResourceUtils.getString(context, 402));
                template.putValue("format", LBitmapCodec.constantName(format));
                template.putValue("maxSize",
                    Formats.formatDimensions(
                        maxWidth,
                        maxHeight));

                ErrorReporter.showErrorText(context, template.render());
                return false;
            }
        }
        return true;
    }

    /**
     * Logs "<tag>.<format constant or X>" plus ".32", ".16" or ".X" for the bitmap config. The
     * depth suffix is omitted when there is no provider or bitmap.
     */
    public void logOutputName() {
        final StringBuilder sb = new StringBuilder();
        sb.append(logTag).append(".");
        if (format != LBitmapCodec.ImageFormat.UNKNOWN) {
            sb.append(LBitmapCodec.constantName(format));
        } else {
            sb.append("X");
        }
        if (provider != null) {
            final Bitmap bitmap = provider.getBitmap();
            if (bitmap != null) {
                final Bitmap.Config config = bitmap.getConfig();
                if (config == Bitmap.Config.ARGB_8888) {
                    sb.append(".32");
                } else if (config == Bitmap.Config.RGB_565) {
                    sb.append(".16");
                } else {
                    sb.append(".X");
                }
            }
        }
        final String text = sb.toString();
        Log2.logEvent(context, text);
        CrashReporter.log(text);
    }
}
