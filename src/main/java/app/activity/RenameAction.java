/*
 * Holds the settings and steps of a batch rename: a filename pattern with a stored serial number,
 * building new names, and renaming one source item. loadParams and saveParams keep the pattern and
 * the counter in a preset record. buildView shows a pattern field with a template menu, and
 * validate reads the field back and compiles the pattern into the template that buildFileName
 * uses. Before renaming, requestStorageAccess records the storage volumes of path-based items and
 * may ask for volume access. renameFile then uses that map to choose between a document-provider
 * rename and Os.rename.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.system.ErrnoException;
import android.system.Os;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import app.activity2.BaseActivity;
import app.database.AppDatabase;
import app.dialog.AppSettings;
import app.dialog.FilenameTemplate;
import app.dialog.StorageHelper;
import app.errno.Errno;
import app.file.DocumentUtil;
import app.media.StorageUtils;
import app.storage.Template;
import lib.exception.LErrnoException;
import lib.exception.LException;
import lib.exception.LUnsupportedOperationException;
import lib.widget.ViewUtils;
import log.Log2;
import res.DrawableIds;
import res.ViewIds;
import util.ResourceUtils;

/**
 * Does no image processing: processBitmap returns null and runPipeline returns false. The renaming
 * is done by renameFile.
 */
public class RenameAction extends ImageEffect {
    /**
     * Raw pattern text, as typed or loaded. It defaults to date and time placeholders when the
     * preset has no value.
     */
    private String pattern;

    /**
     * Compiled template used for every name. validate replaces it each time it accepts a pattern.
     */
    private FilenameTemplate format;

    /**
     * Counter placed into names. It is loaded from and saved to the preset, and the template menu
     * can read and set it.
     */
    private long serialNumber;
    /**
     * Maps a volume's root path to its VolumeInfo, for volumes that hold path-based items.
     * requestStorageAccess fills it and renameFile searches it to build tree URIs.
     */
    private final Map storageRoots = new HashMap();

    public RenameAction(Context context, String name, String defaultName) {
        super(context, name, defaultName);
    }

    public String buildFileName(String name, long when, long date, String extension) {
        // format is set only in validate, so that must succeed first. The serial number
        // advances only through incrementSerialNumber.
        return StorageUtils.sanitizeFileName(format.buildFilename(name, when, date, serialNumber, null) + extension);
    }

    @Override
    protected Bitmap processBitmap(Context context, ImageRequest request, Bitmap src) {
        return null;
    }

    @Override
    protected boolean runPipeline(Context context, ImageRequest request) {
        return false;
    }

    /**
     * Returns the URI of the renamed item, or null after an error has been recorded. With SAF
     * enabled, an item with its own URI is renamed through that URI. A path item on a recorded
     * volume is renamed through a tree URI built from the volume's uuid and the path below the
     * root; for example, root /mnt/vol and path /mnt/vol/DCIM/a.jpg give DCIM/a.jpg.
     */
    protected Uri renameFile(Context context, ImageRequest request, String newFileName) {
        if (AppSettings.isSafEnabled()) {
            Uri documentUri = request.source.uri;
            if (documentUri != null) {
                try {
                    return DocumentUtil.renameDocument(context, documentUri, newFileName);
                } catch (LException e) {
                    // An unsupported-operation failure gets its own error key before it is
                    // reported.
                    if (e instanceof LUnsupportedOperationException) {
                        e.setErrorKey("batch-rename-q-error");
                    }
                    reportError(e, null);
                    return null;
                }
            } else {
                // The first root whose path plus a slash starts the source path is used. A path
                // that lies on no recorded volume falls through to the POSIX rename below.
                for (Map.Entry<String, StorageHelper.VolumeInfo> entry : (Iterable<Map.Entry<String, StorageHelper.VolumeInfo>>) storageRoots.entrySet()) {
                    String path = entry.getKey() + "/";
                    String uuid = entry.getValue().uuid;
                    if (request.source.path.startsWith(path)) {
                        Uri treeUri = StorageHelper.buildTreeUri(uuid, request.source.path.substring(path.length()));
                        Log2.logDebug(this, "rename by document provider: uri=" + treeUri + "," + newFileName);
                        try {
                            return DocumentUtil.renameDocument(context, treeUri, newFileName);
                        } catch (LException e) {
                            reportError(e, null);
                            return null;
                        }
                    }
                }
            }
        }
        // An item with a URI is never renamed by path, so reaching here with one, for example with
        // SAF disabled, records an error.
        if (request.source.uri != null) {
            setError(getString(27), null);
            return null;
        }
        try {
            Log2.logDebug(this, "rename by POSIX API: path=" + request.source.path + "," + newFileName);
            // Os.rename throws ErrnoException on failure. The catch turns that into an
            // LErrnoException so that Errno.errnoOf can read its code.
            Os.rename(request.source.path, request.targetPath);
            return Uri.fromFile(new File(request.targetPath));
        } catch (Exception e) {
            LException exception = (e instanceof ErrnoException errnoException)
                ? new LErrnoException(errnoException.errno, e)
                : LException.wrap(e);
            // Read-only file system, access denied and missing entry each get their own message.
            // Any other errno, or an exception without one, goes to reportError.
            int errno = Errno.errnoOf(exception);
            if (errno == Errno.errRofs) {
                Log2.logError(exception);
                setError(getString(26), null);
                return null;
            }
            if (errno == Errno.errAccess) {
                Log2.logError(exception);
                setError(getString(27), null);
                return null;
            }
            if (errno == Errno.errNoent) {
                Log2.logError(exception);
                setError(getString(29), null);
                return null;
            }
            reportError(exception, null);
            return null;
        }
    }

    /**
     * Rebuilds storageRoots and runs callback once access is settled, either directly or through
     * the volume picker. With SAF disabled, or on Android Q and later, it returns at once and
     * leaves storageRoots empty.
     */
    public void requestStorageAccess(Context context, ArrayList items, Runnable callback) {
        storageRoots.clear();
        if (!AppSettings.isSafEnabled()) {
            Log2.logDebug(this, "SAF disabled");
            callback.run();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Log2.logDebug(this, "Direct SDCard access disabled");
            callback.run();
            return;
        }

        ArrayList storages = new ArrayList();
        ArrayList volumes = StorageHelper.listVolumes(context);
        Iterator itemIterator = items.iterator();
        while (itemIterator.hasNext()) {
            MediaItem item = (MediaItem) itemIterator.next();
            Iterator volumeIterator = volumes.iterator();
            while (volumeIterator.hasNext()) {
                StorageHelper.VolumeInfo info = (StorageHelper.VolumeInfo) volumeIterator.next();
                // Only items without a URI count, and each volume is recorded once however many
                // items lie on it. Three items on the same card add one entry and at most one
                // picker request.
                if (item.uri == null && info.isPathInVolume(item.path) && !storageRoots.containsKey(info.path)) {
                    storageRoots.put(info.path, info);
                    Uri treeUri = StorageHelper.buildTreeUri(info.uuid, null);
                    // A volume whose tree URI already has permission is recorded but not offered
                    // in the picker.
                    if (!DocumentUtil.hasPermission(context, treeUri)) {
                        storages.add(info);
                    }
                }
            }
        }

        Log2.logDebug(this, "storageInfoListForRequest=" + storages);
        // When no volume needs access, the callback runs at once. Otherwise the picker is shown
        // with the volumes that lack permission and is given the callback.
        if (storages.size() <= 0) {
            callback.run();
            return;
        }
        StorageHelper.showVolumePicker(BaseActivity.requireActivity(context), storages, callback);
    }

    /**
     * Advances the counter by one only when the compiled template contains a serial number, so a
     * pattern without one leaves it unchanged.
     */
    public void incrementSerialNumber() {
        if (format.hasSerialNumber()) {
            serialNumber += 1L;
        }
    }

    @Override
    public void loadParams(AppDatabase.PresetRecord record) {
        // Defaults are a date-and-time pattern and a serial number starting at 1.
        pattern = record.getString("RenameName", "{#date#}{#time#}");
        serialNumber = record.getLong("RenameSerialNumber", 1);
    }

    @Override
    public void saveParams(AppDatabase.PresetRecord record) {
        record.putString("RenameName", pattern);
        record.putLong("RenameSerialNumber", serialNumber);
    }

    /**
     * Returns an error message when the trimmed pattern is empty; the message is built from a
     * string template with a name placeholder. On success it returns null after replacing format
     * with the newly compiled pattern.
     */
    @Override
    public String validate(OptionPanel panel) {
        // Panel view 0 is the row added by buildView, and the field inside it is found by its id.
        View layout = panel.getView(0);
        EditText filenameView = layout.findViewById(ViewIds.fileName);
        pattern = filenameView.getText().toString().trim();
        if (pattern.length() <= 0) {
            Template template = new Template(ResourceUtils.getString(panel.getContext(), 261));
            template.putValue("name", ResourceUtils.getString(panel.getContext(), 81));
            return template.render();
        }
        format = new FilenameTemplate(pattern);
        return null;
    }

    /**
     * Builds one row holding the pattern field, filled from the loaded pattern, and an image
     * button that opens the filename template menu.
     */
    @Override
    public void buildView(OptionPanel panel, Context context, boolean firstCreate) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // 16 is Gravity.CENTER_VERTICAL. The field takes weight 1, so the button keeps its natural
        // width.
        layout.setGravity(16);
        TextInputLayout layoutFileName = ViewUtils.createTextInputLayout(context);
        layoutFileName.setHint(ResourceUtils.getString(context, 81));
        layout.addView(layoutFileName, new LinearLayout.LayoutParams(-1, -2, 1));
        EditText editText2 = layoutFileName.getEditText();
        // Fails at once if the text input layout has no edit text, since the code below and the
        // menu host both use it.
        Objects.requireNonNull(editText2);
        editText2.setId(ViewIds.fileName);
        // Input type 1 is TYPE_CLASS_TEXT, plain text.
        editText2.setInputType(1);
        ViewUtils.setImeAction(editText2, 6);
        editText2.setSingleLine(true);
        editText2.setText(pattern);
        ViewUtils.configureEditText(editText2);
        androidx.appcompat.widget.AppCompatImageButton htmlButton = ViewUtils.createImageButton(context);
        htmlButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.templateIcon));
        htmlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FilenameTemplate.showTemplateMenu(context, new FilenameTemplate.TemplateHost() {
                    @Override
                    public void insertText(String text) {
                        // The chosen template entry is appended to the end of the field's text,
                        // not inserted at the cursor.
                        editText2.append(text);
                    }

                    // The host reports EXIF, name and number values as available and size as not
                    // available.
                    @Override
                    public boolean hasExif() {
                        return true;
                    }

                    @Override
                    public long getSerialNumber() {
                        // The template menu reads and sets the same counter that saveParams
                        // stores.
                        return serialNumber;
                    }

                    @Override
                    public boolean hasName() {
                        return true;
                    }

                    @Override
                    public boolean hasNumber() {
                        return true;
                    }

                    @Override
                    public void setSerialNumber(long value) {
                        serialNumber = value;
                    }

                    @Override
                    public boolean hasSize() {
                        return false;
                    }
                });
            }
        });
        layout.addView(htmlButton);
        panel.addView(layout);
    }
}
