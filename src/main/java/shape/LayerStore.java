/*
 * Keeps the layers' saved states as time-named files in the app's files folder, along with the
 * images of the archive opened last. Writing the layers starts with newSession. saveResources
 * gives each image object an entry name in the Session, and writeResources then copies those
 * images into the archive under the same names. openArchive extracts an archive's images into a
 * folder named after its CRC, and restoreResources maps each loaded object's entry back to its
 * extracted file. saveState writes a state plus its ".name" side file, trims old states and
 * removes extracted folders that no saved text still mentions.
 */
package shape;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import archive.ZipWriter;
import stream.StreamOpener;
import lib.exception.LErrnoException;
import lib.exception.LException;
import log.Log2;

/**
 * Where the layers are kept outside the editor: the saved states (the layer text of each save,
 * newest first, at most the given count) in the app's files, and the archive the layers were
 * last opened from. Objects refer to their images by URI; a layer file also carries each image
 * object's image, which its objects use when the layers are loaded from it.
 */
public class LayerStore {

    /**
     * Folder under the app's files dir that holds the states, their ".name" side files and the
     * extracted "archive_" folders.
     */
    private static final String DIR = "layers";
    private static final String PREFIX = "state_";
    private static final String SUFFIX = ".ini";
    /**
     * Settings key that holds an image object's archive entry while the layers are written or
     * read.
     */
    private static final String RESOURCE = "resource";

    private static LayerStore instance;

    private Uri archiveUri = null;
    /**
     * Maps an archive entry name to the file extracted for it; openArchive fills it and
     * restoreResources reads it. It is kept until the next openArchive, since clear resets only
     * archiveUri.
     */
    private final HashMap<String, File> archiveFiles = new HashMap<>();

    /** One save of the layers as kept on disk; its id is its place among the saves, newest first. */
    public static class BackupInfo {
        /**
         * Index into listStates at the time getStates ran; deleting a state shifts the ids of the
         * older ones, so an id from an earlier listing can point at another save.
         */
        private final int id;
        private final File file;
        private final String name;
        private final int count;

        BackupInfo(int id, File file, String name, int count) {
            this.id = id;
            this.file = file;
            this.name = name;
            this.count = count;
        }

        public int getId() {
            return this.id;
        }

        public String getPath() {
            return this.file.getAbsolutePath();
        }

        public String getName() {
            return this.name;
        }

        /** The number of objects saved. */
        public int getCount() {
            return this.count;
        }

        public long getTimestamp() {
            // saveState writes the state file once, so this is when the save was made.
            return this.file.lastModified();
        }
    }

    /** One writing of the layers: the ids given to the objects and the files they use, each with its entry. */
    public static class Session {
        /**
         * Starts at 0 and nextId pre-increments, so the first id given is 1.
         */
        private int lastId = 0;
        /**
         * Source URI string to entry name, in insertion order, so writeResources writes the
         * entries in the order they were first added.
         */
        private final LinkedHashMap<String, String> files = new LinkedHashMap<>();

        public int nextId() {
            return ++this.lastId;
        }

        /** The archive entry that carries the file. */
        public String addFile(String path) {
            // A path added twice gets the same entry: "a" gives images/1, "b" gives images/2, and
            // "a" again gives images/1, so each image is written only once.
            String entry = this.files.get(path);
            if (entry == null) {
                entry = "images/" + (this.files.size() + 1);
                this.files.put(path, entry);
            }
            return entry;
        }

        public void collectFiles(HashSet files) {
            // Adds the source URI strings, not the entry names.
            files.addAll(this.files.keySet());
        }
    }

    public static synchronized LayerStore getInstance() {
        // Created on the first call; the method is synchronized so that two concurrent first calls
        // still get one instance.
        if (instance == null) {
            instance = new LayerStore();
        }
        return instance;
    }

    private LayerStore() {
    }

    public Session newSession() {
        return new Session();
    }

    public void releaseSession(Session session) {
    }

    /** An image object keeps its image's URI and names the entry that carries the image. */
    public void saveResources(Context context, Session session, SelectableItem item, SettingsStore settings, long flags) {
        Uri uri = settings.getUri("uri", null);
        // Only an image object with a stored URI gets an entry; other objects are left as they
        // are.
        if (item instanceof GraphicBitmapObject && uri != null) {
            settings.putString(RESOURCE, session.addFile(uri.toString()));
        }
    }

    /** An object loaded from an archive uses the image the archive carries for it. */
    public void restoreResources(Context context, int mode, SelectableItem item, SettingsStore settings, String source) {
        String entry = settings.getString(RESOURCE, null);
        // The entry is removed in every case, so it never stays among the object's settings after
        // loading.
        settings.remove(RESOURCE);
        // The extracted file is used only when loading from a source and the last openArchive
        // extracted this entry; otherwise the object keeps the URI it was saved with.
        File file = (source != null && entry != null) ? this.archiveFiles.get(entry) : null;
        if (file != null) {
            settings.putUri("uri", Uri.fromFile(file));
        }
    }

    /** The files of the session into the archive under their entries; files gets null, or the error, for each. */
    public void writeResources(Context context, Session session, Date date, ZipWriter writer, ArrayList files) throws LException {
        for (Map.Entry<String, String> e : session.files.entrySet()) {
            InputStream in;
            try {
                in = StreamOpener.openInputStream(context, Uri.parse(e.getKey()));
            } catch (Exception ex) {
                // A source that cannot be opened is logged and reported as "<uri>: <message>",
                // then skipped, so the archive lacks that image.
                Log2.logException(ex);
                if (files != null) {
                    files.add(e.getKey() + ": " + ex.getMessage());
                }
                continue;
            }
            // files gets one element per session file, in order: null when the file was copied and
            // an error string otherwise, so callers can line the results up with the session's
            // files.
            String error = null;
            try (InputStream input = in) {
                writer.addStream(input, e.getValue(), date, 0);
            } catch (IOException ex) {
                Log2.logException(ex);
                error = e.getKey() + ": " + ex.getMessage();
            }
            if (files != null) {
                files.add(error);
            }
        }
    }

    /** Remembers the archive the layers come from and takes out the files it carries besides entryName. */
    public void openArchive(Context context, Uri uri, String password, String entryName) {
        // Recorded before extraction, so it is set even if reading fails.
        this.archiveUri = uri;
        // Cleared first, so entries of an earlier archive never resolve against this one.
        this.archiveFiles.clear();
        // named after the file's content, so a file saved over with other images gets a folder of its own
        CRC32 crc = new CRC32();
        // This first pass reads the whole archive only for the checksum; if it fails, the CRC
        // covers what was read until then, and extraction still goes on.
        try (InputStream in = StreamOpener.openInputStream(context, uri)) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) {
                crc.update(buffer, 0, n);
            }
        } catch (Exception e) {
            Log2.logException(e);
        }
        // The same archive opened again gives the same folder name, and its numbered files are
        // overwritten.
        File dir = new File(getDir(context), "archive_" + Long.toHexString(crc.getValue()));
        try (ZipInputStream zip = new ZipInputStream(StreamOpener.openInputStream(context, uri))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // entryName is the layer text itself, not an image, so it is not extracted.
                if (entry.isDirectory() || entry.getName().equals(entryName)) {
                    continue;
                }
                // Files are numbered by how many were extracted so far (1, 2, ...), so an entry's
                // name never becomes a file name.
                File file = new File(dir, Integer.toString(this.archiveFiles.size() + 1));
                // The folder is made only when a file is to be extracted, so an archive that holds
                // only the layer text leaves no folder.
                dir.mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[65536];
                    int n;
                    while ((n = zip.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                // Added only after the file is fully written; an error midway stops extraction and
                // leaves the earlier entries mapped.
                this.archiveFiles.put(entry.getName(), file);
            }
        } catch (Exception e) {
            Log2.logException(e);
        }
    }

    public Uri resolveUri(Context context, Uri uri) {
        return uri;
    }

    public void clear() {
        // Forgets only the URI; the extracted files and their map stay.
        this.archiveUri = null;
    }

    private static File getDir(Context context) {
        File dir = new File(context.getFilesDir(), DIR);
        // A failure to create the folder is only logged, and the folder is returned anyway.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log2.e(LayerStore.class, "cannot create " + dir);
        }
        return dir;
    }

    /** The state files, newest first. */
    private static File[] listStates(Context context) {
        // The filter leaves out the ".ini.name" side files and ".ini" files without the prefix,
        // such as autosave.ini.
        File[] files = getDir(context).listFiles((d, n) -> n.startsWith(PREFIX) && n.endsWith(SUFFIX));
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Reverse name order is newest first only because saveState pads the time to 16
                // digits: "0000000000000900" sorts below "0000000000001000", whereas unpadded
                // "900" would sort above "1000".
                return b.getName().compareTo(a.getName());
            }
        });
        return files;
    }

    /** Keeps data as the newest state and drops the states beyond maxCount. */
    public void saveState(Context context, int maxCount, byte[] data, HashSet files, String name, int count) throws LException {
        if (data == null) {
            return;
        }
        File dir = getDir(context);
        // The time is zero-padded so that the order of the names matches the order of the saves
        // (see listStates).
        File file = new File(dir, PREFIX + String.format("%016d", System.currentTimeMillis()) + SUFFIX);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            throw LException.wrap(e);
        }
        // The side file is the state's name plus ".name", so it does not end in ".ini" and is
        // never listed as a state. A failure to write it only loses the name and count.
        File nameFile = new File(dir, file.getName() + ".name");
        try (FileOutputStream out = new FileOutputStream(nameFile)) {
            // The format is "<count>\n<name>". For example, "12\nBeach" is read back by getStates
            // as count 12 and name "Beach". A null name is saved as empty.
            out.write((count + "\n" + (name != null ? name : "")).getBytes("UTF-8"));
        } catch (IOException e) {
            Log2.logException(e);
        }
        File[] states = listStates(context);
        // At least one state is always kept, so the one just written survives even when maxCount
        // is 0 or negative. For example, maxCount 3 with 5 states deletes indexes 3 and 4.
        for (int i = Math.max(maxCount, 1); i < states.length; i++) {
            deleteState(states[i]);
        }
        // Runs after trimming, so folders used only by the deleted states go too.
        deleteUnusedArchives(dir);
    }

    /** Deletes the files taken out of archives that no state and not the auto save (autosave.ini) use. */
    private static void deleteUnusedArchives(File dir) {
        StringBuilder used = new StringBuilder();
        // Every ".ini" file in the folder, both the states and autosave.ini, is joined into one
        // text that is searched for folder names.
        for (File file : dir.listFiles((d, n) -> n.endsWith(SUFFIX))) {
            try {
                used.append(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
            } catch (IOException e) {
                // If any file cannot be read, nothing is deleted, since a folder could then be
                // wrongly taken as unused.
                return;
            }
        }
        for (File archive : dir.listFiles((d, n) -> n.startsWith("archive_"))) {
            // with the slash, so a folder whose name starts another's (archive_1, archive_1f0c...) is not taken as used
            if (used.indexOf(archive.getName() + "/") < 0) {
                // Only the files directly in the folder are deleted, which matches the flat layout
                // openArchive writes.
                for (File file : archive.listFiles()) {
                    file.delete();
                }
                archive.delete();
            }
        }
    }

    private static void deleteState(File file) {
        if (!file.delete()) {
            Log2.e(LayerStore.class, "cannot delete " + file);
        }
        // The ".name" side file is deleted even when the state file itself could not be.
        new File(file.getPath() + ".name").delete();
    }

    /** Deletes the save with this id (see getStates). */
    public boolean deleteState(Context context, int id) {
        File[] states = listStates(context);
        // id counts in the current listing, with the newest at 0.
        if (id < 0 || id >= states.length) {
            return false;
        }
        deleteState(states[id]);
        return true;
    }

    public boolean hasStates(Context context, int maxCount) throws LException {
        return listStates(context).length > 0;
    }

    public ArrayList getStates(Context context, int maxCount) {
        ArrayList<BackupInfo> list = new ArrayList<>();
        File[] states = listStates(context);
        // Only the first max(maxCount, 1) states are listed, the same limit that saveState trims
        // to.
        for (int i = 0; i < states.length && i < Math.max(maxCount, 1); i++) {
            String meta = readMeta(states[i]);
            // With no newline, the whole text is the name and the count is 0. An unreadable count
            // becomes 0, and a missing side file gives "", that is, an unnamed save with count 0.
            int sep = meta.indexOf('\n');
            int count = 0;
            String name = meta;
            if (sep >= 0) {
                try {
                    count = Integer.parseInt(meta.substring(0, sep));
                } catch (NumberFormatException e) {
                    count = 0;
                }
                name = meta.substring(sep + 1);
            }
            list.add(new BackupInfo(i, states[i], name, count));
        }
        return list;
    }

    /** Keeps the newest maxCount saves, deletes the others, and gives the ones kept. */
    public ArrayList trimStates(Context context, int maxCount) {
        File[] states = listStates(context);
        // Same rule as in saveState: at least the newest state survives.
        for (int i = Math.max(maxCount, 1); i < states.length; i++) {
            deleteState(states[i]);
        }
        return getStates(context, maxCount);
    }

    private static String readMeta(File state) {
        File nameFile = new File(state.getPath() + ".name");
        if (!nameFile.isFile()) {
            // A missing or unreadable side file reads as "", which getStates shows as an unnamed
            // save with count 0.
            return "";
        }
        try {
            return new String(java.nio.file.Files.readAllBytes(nameFile.toPath()), "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    public ArrayList getThumbnails(Context context, int maxCount, int limit) {
        // For example, maxCount 10 and limit 4 give the four newest; when both are 0 or less,
        // getStates still gives the newest one.
        return getStates(context, Math.min(maxCount, limit));
    }

    /** The file of the index-th newest state, or null. */
    public String getStatePath(Context context, int maxCount, int index) {
        File[] states = listStates(context);
        // An index beyond the kept count also gives null, even if that file still exists.
        if (index < 0 || index >= states.length || index >= Math.max(maxCount, 1)) {
            return null;
        }
        return states[index].getAbsolutePath();
    }

    /** Copies the index-th newest state next to the app's external files. */
    public void exportState(Context context, int maxCount, int index) throws LErrnoException {
        String path = getStatePath(context, maxCount, index);
        // Copied under the same file name into the app's external files folder, replacing an
        // earlier copy.
        File dir = context.getExternalFilesDir(null);
        if (path == null || dir == null) {
            // No such state or no external folder gives error code 2; a failed copy gives code 5
            // with the message.
            throw new LErrnoException(2);
        }
        File src = new File(path);
        try {
            java.nio.file.Files.copy(src.toPath(), new File(dir, src.getName()).toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new LErrnoException(5, e.getMessage());
        }
    }

    /** The files in use by the saved states. */
    public void collectResources(Context context, HashSet files) {
        // Only the state files are added; the ".name" side files and the extracted archive folders
        // are not.
        for (File f : listStates(context)) {
            files.add(f.getAbsolutePath());
        }
    }
}
