/*
 * Copies user-picked font files, given as content URIs, into a destination folder on a background
 * thread. It unpacks .ttf and .otf entries out of .zip archives and reports other types as
 * unsupported. doInBackground first lists the files already in the target folder into a map of
 * lowercase paths, then walks the URIs, classifies each name through FileInfo and hands each
 * stream to copyEntry, which writes it, enforces a 5000-file limit and stops on cancellation. Each
 * copied, skipped or failed font becomes one styled line through reportEntry and publishProgress,
 * which deliverProgress forwards to the Callback. errorCount and the first failure detail are
 * passed to onComplete.
 */
package app.activity;

import android.content.Context;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.style.LeadingMarginSpan;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import res.AttrIds;
import app.file.FileUtil;
import app.file.StreamUtil;
import stream.StreamOpener;
import lib.exception.LException;
import log.Log2;
import app.media.StorageUtils;
import shape.FontCache;
import app.storage.BackgroundTask;
import app.storage.Template;
import util.ResourceUtils;

public class FontCopyTask extends BackgroundTask {
    private final Context context;
    /**
     * Raw list whose items are cast to Uri in doInBackground; its size is also the divisor of
     * every progress percentage in reportEntry.
     */
    private final ArrayList uris;
    private final String destDir;
    private final String subDir;
    private final Callback callback;
    /**
     * Left margin read from resources, applied only to lines for fonts found inside an archive.
     */
    private final int indent;
    /**
     * Counts failures from both opening sources and writing files; any nonzero value makes
     * onComplete report errors.
     */
    private int errorCount;
    private final int color;
    private final String unsupportedMessage;
    // Primera excepción.
    private String errorMessage;

    public interface Callback {
        void onProgress(int progress, CharSequence message);
        void onComplete(boolean hasErrors, String errorMessage, boolean isStarting);
    }

    public static class ProgressUpdate {
        public int percent;
        public CharSequence message;

        public ProgressUpdate(int percent, CharSequence message) {
            this.percent = percent;
            this.message = message;
        }
    }

    /**
     * Turns a source name into a kind and a destination file name; the constructor assigns every
     * final field on each path, including the early return.
     */
    private static class FileInfo {
        // Tipo de archivo:
        // 0: Not supported.
        // 1: TTF / OTF
        // 2: ZIP
        public final int kind;
        // Nombre completo de origen.
        public final String displayName;
        // Nombre completo de destino (sin ruta).
        public final String entryName;
        /**
         * Stays zero for top-level picks; doInBackground sets it for archive entries so
         * reportEntry indents their lines.
         */
        public int indent;

        /**
         * A null name becomes empty and ends as kind 0; only the sanitized name decides the kind.
         */
        public FileInfo(String s) {
            if (s == null) s = "";
            else s = StorageUtils.getFileName(s);
            String[] names = StorageUtils.splitExtension(StorageUtils.sanitizeFileName(s));
            // An empty base name or one starting with a dot is rejected with an empty entryName,
            // whatever its extension.
            if (names[0].isEmpty() || names[0].startsWith(".")) {
                kind = 0;
                displayName = s;
                entryName = "";
                return;
            }
            // The extension is compared and stored in lowercase with Locale.US, so A.TTF yields
            // kind 1 and entryName A.ttf when sanitizing leaves the base unchanged; the
            // comparisons show that splitExtension's second element includes the dot.
            String extl = names[1].toLowerCase(Locale.US);
            if (".ttf".equals(extl) || ".otf".equals(extl)) kind = 1;
            else if (".zip".equals(extl)) kind = 2;
            else kind = 0;
            displayName = s;
            entryName = names[0] + extl;
        }
    }

    public FontCopyTask(Context context, ArrayList uris, String destDir, String subDir, Callback callback) {
        super("FontCopyTask");

        this.context = context;
        this.uris = uris;
        this.destDir = destDir;
        this.subDir = subDir;
        this.callback = callback;

        // Read once here so reportEntry can reuse them for every line.
        indent = ResourceUtils.getInt(context, 16);
        errorCount = 0;
        color = ResourceUtils.getColor(context, AttrIds.textColor);
        unsupportedMessage = ResourceUtils.getString(context, 327);
    }

    @Override
    protected void doInBackground() {
        // Fonts go to destDir, or destDir/subDir when subDir is non-empty; the FontCache key
        // prefix starts with an asterisk and gains subDir plus a slash in the same case, e.g.
        // subDir "x" gives dir destDir/x and prefix "*x/".
        String dir = destDir;
        String prefix = "*";
        if (!subDir.isEmpty()) {
            dir += "/" + subDir;
            prefix += subDir + "/";
        }

        // Keys are lowercased absolute paths of visible regular files already in the folder, so
        // copyEntry's size check counts existing fonts as well as new ones.
        HashMap map = new HashMap();
        File folder = new File(dir);
        if (folder.exists()) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile() && !file.getName().startsWith(".")) {
                        map.put(file.getAbsolutePath().toLowerCase(Locale.US), Boolean.TRUE);
                    }
                }
            }
        }

        boolean modified = false;
        int qty = uris.size();
        for (int i = 0; i < qty; i++) {
            Uri uri = (Uri)uris.get(i);
            // The display name decides the handling; a kind 0 pick is reported as unsupported
            // without opening a stream, and a cancel at that point ends the loop.
            FileInfo info = new FileInfo(StorageUtils.getDisplayName(context, uri));
            if (info.kind == 0) { // Not supported.
                if (isCancelled()) break;
                reportEntry(i, info, unsupportedMessage);
                continue;
            }
            InputStream is = null;
            ZipInputStream zis = null;
            try {
                is = StreamOpener.openInputStream(context, uri);
                // The archive gets its own unindented line first, then each .ttf or .otf entry is
                // copied from the ZipInputStream positioned at that entry; other entries are
                // skipped without a line.
                if (info.kind == 2) { // Zip
                    reportEntry(i, info, null);
                    zis = new ZipInputStream(is);
                    while (true) {
                        ZipEntry entry = zis.getNextEntry();
                        if (entry == null) break;
                        FileInfo info2 = new FileInfo(entry.getName());
                        info2.indent = indent;
                        if (info2.kind == 1) modified = copyEntry(i, map, dir, prefix, info2, zis);
                        zis.closeEntry();
                        // A true result means cancellation or the file limit, which ends the entry
                        // loop here and the URI loop below.
                        if (modified) break;
                    }
                } else { // TTF, OTF
                    modified = copyEntry(i, map, dir, prefix, info, is);
                }
            } catch (Exception | OutOfMemoryError e) {
                Log2.logError(e);
                errorCount++;
                LException ex = LException.from(e);
                String error = ex.getDisplayMessage(context);
                if (errorMessage == null) errorMessage = ex.getDetail();
                // Mostrar error.
                reportEntry(i, info, error);
            } finally {
                // Cerrar flujos.
                if (zis != null) StreamUtil.closeQuietly(zis);
                if (is != null) StreamUtil.closeQuietly(is);
            }
            // Salir si se canceló o se alcanzó el límite de fuentes.
            if (modified) break;
        }
    }

    /**
     * Registers the destination path before checking the limit, so a map of 5000 passes and the
     * next new name makes 5001, which reports the rendered limit message and stops the task.
     * Returns true only for that limit or a cancel; a write failure is counted and returns false,
     * so the caller moves on to the next font.
     */
    private boolean copyEntry(int index, HashMap map, String dir, String prefix, FileInfo info, InputStream is) {
        String entryName = info.entryName;
        String path = dir + "/" + entryName;
        map.put(path.toLowerCase(Locale.US), Boolean.TRUE);
        if (map.size() > 5000) {
            Template tpl = new Template(ResourceUtils.getString(context, 328));
            tpl.putValue("max", "5000");
            reportEntry(index, info, tpl.render());
            return true; // Salir del bucle.
        }

        boolean copied = false;
        String error = null;
        BufferedOutputStream os = null;
        try {
            // An existing file with the same name is overwritten.
            os = new BufferedOutputStream(new FileOutputStream(path));
            byte[] buffer = new byte[1024];
            do {
                int count = is.read(buffer, 0, buffer.length);
                if (count == -1) break;
                os.write(buffer, 0, count);
                // Cancellation is checked after each chunk of up to 1024 bytes; copied then marks
                // the stop rather than a finished copy.
                if (isCancelled()) {
                    copied = true; // Salir si es cancelado.
                    break;
                }
            } while (true);
            // Closing inside the try lets flush errors reach the catch, and clearing os keeps the
            // finally from closing it a second time.
            os.close();
            os = null;
        } catch (Exception | OutOfMemoryError e) {
            Log2.logError(e);
            errorCount++;
            error = LException.from(e).getDisplayMessage(context);
        } finally {
            if (os != null) StreamUtil.closeQuietly(os);
            // A cancelled or failed copy leaves no partial file behind.
            if (copied || error != null) { // Cancelado o error.
                FileUtil.deleteQuietly(path);
            }
            FontCache.getInstance().put(prefix + entryName);
        }
        // A cancelled copy gets no line; a finished or failed one does, with the error text if
        // any.
        if (!copied) reportEntry(index, info, error);
        return copied;
    }

    /**
     * Builds one line from the source name, an arrow and the destination name when they differ,
     * then the colored error, and ends it with a blank line. The percentage comes from the URI
     * index, so every entry of one archive shows the same value, e.g. index 1 of 4 URIs gives 50.
     */
    private void reportEntry(int index, FileInfo info, String error) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(info.displayName);
        if (!info.displayName.equals(info.entryName)) {
            ssb.append(" ➔ ");
            ssb.append(info.entryName);
        }
        if (info.indent > 0) {
            // Set before the error is appended, so the margin covers only the names appended so
            // far.
            ssb.setSpan(new LeadingMarginSpan.Standard(info.indent), 0, ssb.length(), 0x0021);
        }
        if (error != null) {
            ssb.append(" : ");
            ssb.append(ResourceUtils.colorize(error, color));
        }
        ssb.append("\n\n");
        publishProgress(new ProgressUpdate((index + 1) * 100 / uris.size(), ssb));
    }

    protected final void onPreExecute() {
        // Passes true as the last argument here, while onPostExecute passes false.
        callback.onComplete(errorCount > 0, errorMessage, true);
    }

    @Override
    protected final void onPostExecute() {
        super.onPostExecute();
        callback.onComplete(errorCount > 0, errorMessage, false);
    }

    @Override
    protected void onProgressUpdate(Object object) {
        deliverProgress((ProgressUpdate)object);
    }

    /**
     * Lets the superclass handle the update before forwarding percent and message to the callback.
     */
    protected final void deliverProgress(ProgressUpdate update) {
        super.onProgressUpdate(update);
        callback.onProgress(update.percent, update.message);
    }
}
