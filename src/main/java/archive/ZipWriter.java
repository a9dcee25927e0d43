/*
 * Wraps a ZipOutputStream that is created by start around a caller's stream. start must come
 * first; until it runs, the add methods fail with a NullPointerException. An entry that fails
 * drops the zip stream, after which only close is useful. finish writes the end of the archive,
 * and close then closes either the zip stream or, when there is none, the underlying output.
 */
package archive;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lib.exception.LException;

/**
 * Writes a ZIP archive to a stream: start, then addFile or addStream once per entry, then finish
 * and close. Each entry is deflated at its own level (0 to 9); the archive comment and the entry
 * names are encoded in the charset given to start.
 */
public class ZipWriter implements Closeable {
    private final OutputStream output;
    /**
     * Null before start and after a failed entry.
     */
    private ZipOutputStream zip;

    public ZipWriter(OutputStream output) {
        this.output = output;
    }

    /**
     * A null or empty comment writes none; a null charset means UTF-8.
     */
    public void start(String comment, String charset) throws LException {
        try {
            // An unknown charset name throws, and the exception is wrapped like every other
            // failure.
            Charset cs = charset != null ? Charset.forName(charset) : Charset.forName("UTF-8");
            zip = new ZipOutputStream(output, cs);
            if (comment != null && comment.length() > 0) {
                zip.setComment(comment);
            }
        } catch (Exception e) {
            throw LException.wrap(e);
        }
    }

    public void addFile(File file, int level) throws LException {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The entry is named by the file name alone, with no directory, and dated by the
            // file's modification time.
            addStream(in, file.getName(), new Date(file.lastModified()), level);
        } catch (IOException e) {
            throw LException.wrap(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public void addStream(InputStream in, String name, Date date, int level) throws LException {
        try {
            ZipEntry entry = new ZipEntry(name);
            entry.setTime(date.getTime());
            zip.setMethod(ZipOutputStream.DEFLATED);
            // The level is clamped, so 12 becomes 9 and -1 becomes 0; 0 still deflates but without
            // compression.
            zip.setLevel(Math.max(0, Math.min(9, level)));
            // The method and level are set before putNextEntry so they apply to this entry's data.
            zip.putNextEntry(entry);
            // Copies in 64 KiB chunks until read reports the end of the stream.
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) {
                zip.write(buffer, 0, n);
            }
            zip.closeEntry();
        } catch (IOException e) {
            // A failed entry can end the deflater, so the zip stream cannot be closed; close then
            // closes only the output.
            zip = null;
            throw LException.wrap(e);
        }
    }

    public void finish() throws LException {
        try {
            // Writes the central directory but leaves the output open.
            zip.finish();
        } catch (IOException e) {
            throw LException.wrap(e);
        }
    }

    @Override
    public void close() throws IOException {
        if (zip != null) {
            // Closing the zip stream also closes the output under it; before start, or after a
            // failed entry, only the output is closed.
            zip.close();
        } else {
            output.close();
        }
    }
}
