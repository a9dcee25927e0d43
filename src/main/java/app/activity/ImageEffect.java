package app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;

import app.color.metadata.ExifHandler;
import app.color.metadata.ImageOrientation;
import app.database.AppDatabase;
import app.dialog.FilenameTemplate;
import app.dialog.StorageHelper;
import app.file.FileUtil;
import app.file.StreamUtil;
import app.media.StorageUtils;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import log.Log2;
import util.ResourceUtils;

/**
 * A batch task: an operation run on each image of a list. It shows its options on an
 * OptionPanel (buildView), reads them back and checks them (validate), and keeps them in the
 * task's history record (loadParams, saveParams). A run (begin) works through the images on its
 * own thread: each is decoded, handed to processBitmap, and the result saved as the SaveOptions
 * say; a task may replace that whole step (runPipeline). Each image is reported to the worker
 * panel as an ImageRequest.
 */
public abstract class ImageEffect {

    /**
     * What the steps of one run share: its cancel flag. A chained task is given the run of the
     * chain (setTaskContext), so cancelling the chain stops it too.
     */
    public static class TaskContext {
        volatile boolean cancelled;
    }

    private final Context context;
    private final String name;
    private final String title;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OptionPanel panel;
    private OptionPanel worker;
    private AppDatabase.PresetRecord taskRecord;
    private TaskContext taskContext = new TaskContext();
    private String errorMessage;
    private String errorDetail;
    private String errorId;
    private final ExifHandler placeholders = new ExifHandler();

    /**
     * name identifies the task (its history and its place in a chain), title is shown.
     */
    public ImageEffect(Context context, String name, String title) {
        this.context = context;
        this.name = name;
        this.title = title;
    }

    public final Context getContext() {
        return context;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getTaskId() {
        return name;
    }

    protected String getString(int id) {
        return ResourceUtils.getString(context, id);
    }

    // ---------------------------------------------------------------------------------------
    // Options

    /**
     * The panel the options are shown on; it holds this task from now on.
     */
    public void attach(OptionPanel panel, Object container) {
        this.panel = panel;
        panel.bindTask(this);
    }

    public OptionPanel getPanel() {
        return panel;
    }

    /**
     * The history record the options come from; its parameters are loaded now.
     */
    public void setTaskRecord(AppDatabase.PresetRecord record) {
        taskRecord = record;
        if (record != null) {
            loadParams(record);
        }
    }

    public AppDatabase.PresetRecord getTaskRecord() {
        return taskRecord;
    }

    /**
     * Builds the option views on the panel.
     */
    public void prepare(OptionPanel panel, Context context, boolean saving) {
        buildView(panel, context, saving);
    }

    /**
     * False when the task writes no image (the save options then cannot be changed).
     */
    public boolean isWritable() {
        return true;
    }

    /**
     * The panel a run reports to.
     */
    public void bindWorker(OptionPanel worker) {
        this.worker = worker;
    }

    public void buildView(OptionPanel panel, Context context, boolean saving) {
    }

    /**
     * Reads the option views back into the parameters; returns the text of what is wrong, or
     * null when they can be used.
     */
    public String validate(OptionPanel panel) {
        return null;
    }

    /**
     * Called on the panel before a run starts.
     */
    public void onPrepare(OptionPanel panel) {
    }

    /**
     * The output names a run would give, when the task decides them itself; else null.
     */
    protected String[] getOutputs(OptionPanel panel) {
        return null;
    }

    public void onActivityResult(OptionPanel panel, int requestCode, int resultCode, Intent data) {
    }

    protected void onResume() {
    }

    protected void release() {
    }

    public void loadParams(AppDatabase.PresetRecord record) {
    }

    public void saveParams(AppDatabase.PresetRecord record) {
    }

    // ---------------------------------------------------------------------------------------
    // Run

    public void setTaskContext(TaskContext taskContext) {
        this.taskContext = taskContext;
    }

    public TaskContext getTaskContext() {
        return taskContext;
    }

    public void cancel() {
        taskContext.cancelled = true;
    }

    public boolean isCancelled() {
        return taskContext.cancelled;
    }

    /**
     * Runs the task on every image (MediaItem) with the options, on a thread of its own. The worker
     * gets a line per image and setPaused(true) at the end.
     */
    public final void begin(final ArrayList images, final SaveOptions options) {
        taskContext = new TaskContext();
        if (panel != null) {
            onPrepare(panel);
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runAll(images, options);
            }
        }, "BatchTask." + name);
        thread.start();
    }

    private void runAll(ArrayList images, SaveOptions options) {
        int total = images.size();
        int done = 0;
        for (int i = 0; i < total && !isCancelled(); i++) {
            MediaItem item = (MediaItem) images.get(i);
            final ImageRequest request = new ImageRequest(item, options);
            errorMessage = null;
            errorDetail = null;
            errorId = null;
            boolean ok;
            try {
                ok = this instanceof RenameAction ? renameSource((RenameAction) this, request)
                        : prepareOutput(request, options) && runPipeline(context, request)
                        && !isCancelled() && publishOutput(request, options);
            } catch (Exception | OutOfMemoryError e) {
                Log2.logException(e);
                reportError(LException.wrap(e), getString(260));
                ok = false;
            }
            if (isCancelled()) {
                break;
            }
            if (ok) {
                done++;
                request.message = getString(400);
            } else {
                request.isError = true;
                request.message = errorMessage != null ? errorMessage : getString(260);
                if (errorDetail != null) {
                    request.detail = errorDetail;
                }
                request.errorId = errorId;
                request.id = errorId;
            }
            request.progress = (i + 1) * 100 / total;
            post(new Runnable() {
                @Override
                public void run() {
                    if (worker != null) {
                        worker.onProgress(request);
                    }
                }
            });
        }
        final String status = done + " / " + total;
        final boolean failed = done < total;
        post(new Runnable() {
            @Override
            public void run() {
                if (worker != null) {
                    worker.setStatus(status, failed);
                    worker.setPaused(true);
                }
            }
        });
    }

    private void post(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Names the output: the template applied to the source's name, with the serial number, in the
     * output folder (or the work folder, for a document folder). An existing file is an error
     * unless overwriting is on.
     */
    private boolean prepareOutput(ImageRequest request, SaveOptions options) {
        String baseName = StorageUtils.splitExtension(StorageUtils.getFileName(
                request.source.displayName != null ? request.source.displayName : request.source.path))[0];
        FilenameTemplate template = new FilenameTemplate(options.outputName);
        long serial;
        synchronized (options) {
            serial = options.serialNumber++;
        }
        request.name = StorageUtils.sanitizeFileNameTrimmed(template.buildFilename(baseName,
                request.source.lastModified, System.currentTimeMillis(), serial, null), 10)
                + LBitmapCodec.extension(options.format);
        String dir = options.useExternalPath ? options.externalPath : options.outputPath;
        request.outputPath = dir + "/" + request.name;
        request.targetPath = request.outputPath;
        if (!options.useExternalPath && !options.addTimestamp && new File(request.outputPath).exists()) {
            setError(getString(259), request.name);
            return false;
        }
        return true;
    }

    /**
     * A rename writes no image: the source takes the name the task's pattern gives (its
     * extension kept) in its own folder, and the task's serial number moves on.
     */
    private boolean renameSource(RenameAction task, ImageRequest request) {
        String[] parts = StorageUtils.splitExtension(StorageUtils.getFileName(
                request.source.displayName != null ? request.source.displayName : request.source.path));
        request.name = task.buildFileName(parts[0], request.source.lastModified, System.currentTimeMillis(), parts[1]);
        request.targetPath = new File(new File(request.source.path).getParentFile(), request.name).getPath();
        if (task.renameFile(context, request, request.name) == null) {
            return false;
        }
        task.incrementSerialNumber();
        return true;
    }

    /**
     * For a document folder, copies the written work file into the folder.
     */
    private boolean publishOutput(ImageRequest request, SaveOptions options) {
        if (!options.useExternalPath) {
            if (new File(request.outputPath).exists()) {
                StorageUtils.scanMediaFile(context, request.outputPath, null);
            }
            return true;
        }
        try {
            Uri uri = options.writer.getCachedUri(request.name);
            if (uri == null) {
                uri = StorageHelper.createDocument(context, options.outputPath,
                        LBitmapCodec.mimeType(options.format), request.name);
                options.writer.cacheUri(context, uri);
            }
            StreamUtil.copyFileToUri(context, request.outputPath, uri);
            return true;
        } catch (LException e) {
            reportError(e, getString(260));
            return false;
        } finally {
            FileUtil.deleteQuietly(request.outputPath);
        }
    }

    /**
     * One image: decode, processBitmap, save. False (with the error set) when a step fails.
     */
    protected boolean runPipeline(Context context, ImageRequest request) {
        Bitmap source = loadSourceBitmap(context, request, getSourceOptions());
        if (source == null) {
            return false;
        }
        request.sourceWidth = source.getWidth();
        request.sourceHeight = source.getHeight();
        request.width = source.getWidth();
        request.height = source.getHeight();
        Bitmap result = processBitmap(context, request, source);
        if (result != source) {
            BitmapUtils.recycle(source);
        }
        if (result == null) {
            if (errorMessage == null) {
                setError(getString(260), null);
            }
            return false;
        }
        try {
            SaveOptions options = request.saveOptions;
            LBitmapCodec.saveBitmap(result, request.outputPath, options.format, options.quality,
                    options.backgroundColor, options.maxSize);
            return true;
        } catch (Exception e) {
            // saveBitmap throws its LException undeclared.
            reportError(LException.wrap(e), getString(260));
            return false;
        } finally {
            BitmapUtils.recycle(result);
        }
    }

    /**
     * The step of the task: returns the new bitmap (or the same one), or null on failure with the
     * error set.
     */
    protected abstract Bitmap processBitmap(Context context, ImageRequest request, Bitmap bitmap);

    /**
     * How sources are decoded: every format, scaled down to at most an eighth of the heap.
     */
    protected BitmapUtils.DecodeCallback getSourceOptions() {
        final long maxPixels = MemoryUtil.getMaxPixels(context);
        return new BitmapUtils.DecodeCallback() {
            @Override
            public boolean accept(LBitmapCodec.ImageFormat format, int width, int height) {
                return true;
            }

            @Override
            public int getSampleSize(int width, int height) {
                return BitmapUtils.calculateSampleSize(width, height, maxPixels);
            }
        };
    }

    /**
     * The source of the request, upright as its EXIF orientation says; null on failure with the
     * error set.
     */
    protected Bitmap loadSourceBitmap(Context context, ImageRequest request, BitmapUtils.DecodeCallback options) {
        MediaItem item = request.source;
        placeholders.load(context, item.uri != null ? item.uri : Uri.fromFile(new java.io.File(item.path)));
        try {
            Bitmap bitmap = item.uri != null
                    ? BitmapUtils.decodeUri(context, item.uri, Bitmap.Config.ARGB_8888, true, options)
                    : BitmapUtils.decodeFile(item.path, Bitmap.Config.ARGB_8888, true, options);
            int orientation = item.uri != null
                    ? ImageOrientation.getOrientation(context, item.uri)
                    : ImageOrientation.getOrientationFromPath(item.path);
            if (bitmap != null && ImageOrientation.hasTransform(orientation)) {
                Bitmap oriented = BitmapUtils.applyOrientation(bitmap, orientation);
                BitmapUtils.recycle(bitmap);
                bitmap = oriented;
            }
            return bitmap;
        } catch (LException e) {
            reportError(e, getString(44));
            return null;
        }
    }

    /**
     * The metadata of the source being processed, for the placeholders of texts and file names.
     */
    protected ExifHandler getPlaceholders() {
        return placeholders;
    }

    // ---------------------------------------------------------------------------------------
    // Errors

    protected void setError(String message, String detail) {
        errorMessage = message;
        errorDetail = detail;
    }

    /**
     * The error of e, after message when given.
     */
    protected void reportError(LException e, String message) {
        Log2.logError(e);
        String text = e.getDisplayMessage(context);
        errorMessage = message != null ? message + " : " + text : text;
        errorDetail = e.getDetail();
        errorId = e.getFaqAnchor();
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorDetail() {
        return errorDetail;
    }
}
