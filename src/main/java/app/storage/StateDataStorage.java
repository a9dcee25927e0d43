/*
 * Appends byte and string records to a per-instance file in the "states" folder and reads them
 * back by offset. On first use resolveStorageDir picks a new random file name under the client
 * prefix, trying external storage before internal. open deletes stale files of the same client,
 * then opens the file for reading and writing. Each record is a two-byte big-endian length
 * followed by the data; the write methods return the offset of the data, which readBytes takes to
 * find it again. save and restore carry the file name and storage choice through a Bundle so a
 * later instance reopens the same file.
 */
package app.storage;

import android.content.Context;
import android.os.Bundle;

import app.file.FileUtil;
import app.file.StreamUtil;
import log.Log2;
import app.media.StorageUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;

import lib.exception.LException;
import lib.exception.LExternalStorageAccessException;
import lib.exception.LExternalStorageNoneException;
import lib.exception.LExternalStorageReadOnlyException;

/**
 * Stores state data in a file as length-prefixed records; the file name
 * is kept in a Bundle so that the data can be read back later.
 */
public class StateDataStorage {
	
	/**
	 * Null until the first open or a restore; once set, resolveStorageDir reuses it instead of
	 * creating a new name.
	 */
	private String fileName;
	private boolean internalStorage;
	
	private String storageDir;
	/**
	 * Makes the old-file cleanup run at most once per instance.
	 */
	private boolean cleanedUp;
	
	private final Context context;
	private final String filePrefix;
	
	public static final class
	StateFile {
		private RandomAccessFile file;
	}
	
	public StateDataStorage(Context context, String clientId) {
		this.context = context;
		this.filePrefix = clientId + "-";
	}
	
	private void
	resolveStorageDir() throws
	LExternalStorageAccessException,
	LExternalStorageNoneException,
	LExternalStorageReadOnlyException {
		if (this.storageDir != null) {
			return;
		}
		if (fileName == null) {
			// The prefix lets deleteOldFiles find this client's files; internal storage is used
			// only when the external folder cannot be obtained.
			fileName = filePrefix + UUID.randomUUID().toString();
			internalStorage = false;
			try {
				this.storageDir = StorageUtils.getExternalFilesPath(context, "states", null, true);
			} catch (LException ex) {
				internalStorage = true;
				this.storageDir = StorageUtils.getInternalFilesPath(context, "states", null, true);
			}
		} else {
			// A restored name is looked up in the folder recorded with it, with no fallback to the
			// other storage.
			if (internalStorage) {
				this.storageDir = StorageUtils.getInternalFilesPath(context, "states", null, true);
			} else {
				this.storageDir = StorageUtils.getExternalFilesPath(context, "states", null, true);
			}
		}
	}
	
	private void
	deleteOldFiles() {
		File[] files;
		try {
			files = (new File(this.storageDir))
				.listFiles(
					new FilenameFilter() {
						@Override
						public boolean accept(File dir, String filename) {
							return filename.startsWith(filePrefix);
						}
					});
		} catch (Exception ex) {
			files = null;
		}
		if (files == null) {
			return;
		}
		// The comparator puts newer files first.
		Arrays.sort(files, new Comparator() {
			public int
			compareFiles(File f1, File f2) {
				long result = f2.lastModified() - f1.lastModified();
				if (result == 0) {
					return 0;
				} else if (result > 0) {
					return 1;
				} else {
					return -1;
				}
			}

			@Override
			public int
			compare(Object oo1, Object oo2) {
				File f1 = (File)oo1;
				File f2 = (File)oo2;
				return compareFiles(f1, f2);
			}
		});
		long currentTime = System.currentTimeMillis();
		long oneDayAgo = currentTime - (3600 * 24 * 1000);
		for (int i = 0; i < files.length; ++i) {
			// Only the three newest files that are also under a day old survive: a fourth file
			// from an hour ago, or the newest one from two days ago, is deleted.
			if (i < 3 && files[i].lastModified() >= oneDayAgo) {
				continue;
			}
			FileUtil.deleteQuietly(files[i]);
		}
	}
	
	public StateFile
	open() {
		RandomAccessFile raf = null;
		boolean opened = false;
		try {
			resolveStorageDir();
			// cleanedUp is set first, so cleanup is attempted only once even if it throws.
			if (!cleanedUp) {
				cleanedUp = true;
				deleteOldFiles();
			}
			// Mode "rw" creates the file if missing; any failure returns null, and the finally
			// block closes a half-opened file.
			raf = new RandomAccessFile(this.storageDir + "/" + fileName, "rw");
			StateFile stateFile = new StateFile();
			stateFile.file = raf;
			opened = true;
			return stateFile;
		}
		catch (Exception ex) {
			Log2.exception(ex);
			return null;
		}
		finally {
			// The file stays open for the caller unless opening failed
			if (!opened && raf != null) {
				StreamUtil.closeQuietly(raf);
			}
		}
	}
	
	public void
	closeFile(StateFile stateFile) {
		if (stateFile == null || stateFile.file == null) {
			return;
		}
		StreamUtil.closeQuietly(stateFile.file);
		stateFile.file = null;
	}
	
	public int
	writeBytes(StateFile stateFile, byte[] data) {
		if (stateFile == null || data == null) {
			return 0;
		}
		try {
			// Records are always appended at the end, whatever the current position.
			stateFile.file.seek(stateFile.file.length());
			// The returned offset points past the length prefix: in an empty file a 5-byte record
			// returns 2 and leaves length 7, and the next record returns 9. Zero means failure,
			// since a real offset is at least 2.
			int retval = (int)stateFile.file.getFilePointer() + 2;
			int length = data.length;
			stateFile.file.write((length >>> 8) & 0xFF);
			stateFile.file.write((length >>> 0) & 0xFF);
			stateFile.file.write(data);
			return retval;
		} catch (Exception ex) {
			Log2.exception(ex);
			return 0;
		}
	}
	
	public byte[]
	readBytes(StateFile stateFile, int start) {
		if (stateFile == null || start < 2) {
			return null;
		}
		// start is the value writeBytes returned, so stepping back 2 reaches the length prefix.
		long offset = start - 2;
		try {
			stateFile.file.seek(offset);
			int length = 0x0;
			length |= (stateFile.file.read() << 8) & 0xFF00;
			length |= (stateFile.file.read()) & 0xFF;
			byte[] data = new byte[length];
			// readFully throws if the file ends before length bytes are read, which makes the
			// method return null.
			stateFile.file.readFully(data);
			return data;
		} catch (Exception ex) {
			Log2.exception(ex);
			return null;
		}
	}
	
	public int
	writeString(StateFile stateFile, String data) {
		if (stateFile == null || data == null) {
			return 0;
		}
		try {
			return writeBytes(stateFile, data.getBytes(StandardCharsets.UTF_8));
		} catch (Exception ex) {
			Log2.exception(ex);
			return 0;
		}
	}
	
	public String
	readString(StateFile stateFile, int start) {
		try {
			byte[] data = readBytes(stateFile, start);
			return (data == null ?
				null : new String(data, StandardCharsets.UTF_8));
		} catch (Exception ex) {
			Log2.exception(ex);
			return null;
		}
	}
	
	public void
	restore(Bundle state) {
		// The stored name is sanitized before use, and storageDir is cleared so the next open
		// resolves the folder again from the restored flag.
		fileName = state.getString("LStateDataStorage.Filename");
		if (fileName != null) {
			fileName = StorageUtils.sanitizeFileName(fileName);
		}
		internalStorage = state.getBoolean("LStateDataStorage.InternalStorage");
		storageDir = null;
	}
	
	public void
	save(Bundle state) {
		state.putString("LStateDataStorage.Filename", fileName);
		state.putBoolean("LStateDataStorage.InternalStorage", internalStorage);
	}
}
