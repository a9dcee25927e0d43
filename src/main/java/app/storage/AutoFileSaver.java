/*
 * Periodically writes bytes from a DataProvider to a file in the app's "autosave" data folder,
 * driven by delayed messages on a WeakHandler bound to the main looper. configure sets the
 * relative path and the delay. scheduleSave starts a loop in which each message saves if setDirty
 * marked a change, then posts the next message saveDelay later. pause, resume, reschedule and
 * cancel manage the pending message, while saveNow and deleteFile act at once. Shared flags are
 * guarded by the object's lock; saveNow, deleteFile and the getters read the path under it and do
 * their file or provider work after releasing it.
 */
package app.storage;

import android.content.Context;
import android.os.Message;

import java.io.File;

import app.file.FileUtil;
import log.Log2;
import app.media.StorageUtils;
import lib.exception.LException;
import lib.exception.LFileNotFoundException;

public class AutoFileSaver implements WeakHandler.MessageListener {
	
	public interface
	DataProvider {
		SaveData getAutoFileSaverData() throws LException;
	}
	
	public static class
	SaveData {
		public byte[] bytes;
		public Object result;
		public
		SaveData(byte[] b, Object o) { bytes = b; result = o; }
	}
	
	/**
	 * Set by scheduleSave and cleared by cancel, which reset also calls; resume reposts the save
	 * message only while it is true.
	 */
	private boolean scheduled = false;
	/**
	 * Set through setDirty; cleared after a save is queued, when the provider returns no data, and
	 * by cancel.
	 */
	private boolean dirty = false;
	private String filePath;
	/**
	 * Milliseconds between timed saves; zero or less disables saving, because canSave requires a
	 * positive value.
	 */
	private long saveDelay;
	
	private final Context context;
	private final BackgroundSaveThread cache;
	private final DataProvider dataProvider;
	private final WeakHandler handler = new WeakHandler(this);
	
	public
	AutoFileSaver(Context context, DataProvider dataProvider) {
		this.context = context;
		// resolvePath maps the relative filePath into the "autosave" data folder; the getters and
		// deleteFile use it to reach the real file.
		this.cache = new BackgroundSaveThread(context, "FileSaver") {
			@Override
			public String
			resolvePath(Context context, String relPath) {
				return StorageUtils.getDataPath(context, "autosave", relPath);
			}
		};
		this.dataProvider = dataProvider;
	}
	
	@Override
	public void
	onMessage(WeakHandler source, Message message) {
		// Message 0 is the only one posted; a timed save reposts it, which keeps the loop going
		// until cancel or pause removes it.
		switch (message.what) {
		case 0:
			saveAndReschedule(true);
			break;
		}
	}
	
	public synchronized void
	release() {
		handler.clearListener();
		cache.quit();
	}
	
	private boolean
	canSave() {
		return (filePath != null && saveDelay > 0);
	}
	
	public long
	getLastSaveTime() {
		String _filePath;
		synchronized (this) {
			if (!canSave()) { return 0; }
			_filePath = filePath;
		}
		try {
			File file = new File(cache.resolvePath(context, _filePath));
			if (file.exists() && file.length() > 0) {
				return file.lastModified();
			}
		} catch (Exception ex) {
			Log2.exception(ex);
		}
		return 0;
	}
	
	public String
	getFilePath() throws LFileNotFoundException {
		String _filePath;
		synchronized (this) {
			if (!canSave()) { throw new LFileNotFoundException(null); }
			_filePath = filePath;
		}
		return cache.resolvePath(context, _filePath);
	}
	
	public synchronized void
	configure(String filePath, int delay) {
		this.filePath = filePath;
		this.saveDelay = delay;
	}
	
	public synchronized void
	pause(boolean pending) {
		// A true argument leaves the schedule untouched; otherwise the pending message is dropped
		// and any change is saved once without posting another.
		if (pending) { return; }
		if (!canSave()) { return; }
		
		handler.removeMessages(0);
		saveAndReschedule(false);
		Log2.debug("LAutoFileSaver", "paused");
	}
	
	public synchronized void
	resume() {
		if (!canSave()) { return; }
		if (!scheduled) { return; }
		
		// Restarts the loop stopped by pause, but only if scheduleSave started it and cancel has
		// not run since.
		handler.sendEmptyMessageDelayed(0, saveDelay);
		Log2.debug("LAutoFileSaver", "resumed");
	}
	
	public void
	deleteFile() {
		String _filePath;
		synchronized (this) {
			if (!canSave()) { return; }
			// The timer and the background save are cancelled before the delete so a pending save
			// is not left to run against this path.
			cancel();
			cache.cancelSave();
			_filePath = filePath;
		}
		try {
			FileUtil.delete(cache.resolvePath(context, _filePath));
		} catch (LException ex) {
			/* ignore */
		}
	}
	
	public synchronized void
	reschedule(int delay) {
		if (!canSave()) { return; }
		// Replaces any pending save message with one after the given delay; later ticks return to
		// saveDelay because saveAndReschedule reposts with it.
		handler.removeMessages(0);
		handler.sendEmptyMessageDelayed(0, delay);
		Log2.debug("LAutoFileSaver", "reschedule");
	}
	
	public synchronized void
	reset() {
		cancel();
		filePath = null;
		saveDelay = 0;
	}
	
	public Object
	saveNow() throws LException {
		String _filePath;
		synchronized (this) {
			// cancel clears dirty and scheduled and drops the pending message, so the timed loop
			// stays stopped after this call until scheduleSave runs again.
			cancel();
			cache.cancelSave();
			_filePath = filePath;
		}
		try {
			Log2.debug("LAutoFileSaver", "saveNow: start");
			// The provider is asked outside the lock and the write goes through cache.saveNow with
			// the path captured above; a null SaveData writes nothing and returns null.
			SaveData data = dataProvider.getAutoFileSaverData();
			if (data == null) {
				Log2.debug("LAutoFileSaver", "saveNow: no data");
				return null;
			}
			cache.saveNow(_filePath, data.bytes);
			Log2.debug("LAutoFileSaver", "saveNow: end");
			return data.result;
			
		} catch (LException ex) {
			Log2.exception(ex);
			Log2.error("LAutoFileSaver", "saveNow: error");
			// The error is logged and rethrown to the caller, unlike timed saves, which only log
			// it.
			throw ex;
		}
		
	}
	
	private synchronized void
	saveAndReschedule(boolean reschedule) {
		// This return comes before the try, so no further tick is posted and the loop ends once
		// saving is disabled.
		if (!canSave()) {
			Log2.debug("LAutoFileSaver", "save: disabled");
			return;
		}
		try {
			if (!dirty) {
				Log2.debug("LAutoFileSaver", "save: no change after last save");
				return;
			}
			// Skipping while a write is in progress leaves dirty set, so the next tick retries.
			if (cache.isSaving()) {
				Log2.debug("LAutoFileSaver", "save: the previous write operation was not finished");
				return;
			}
			
			Log2.debug("LAutoFileSaver", "save: start");
			SaveData data = dataProvider.getAutoFileSaverData();
			if (data == null) {
				// No data counts as saved, so further ticks do nothing until setDirty marks a new
				// change.
				dirty = false;
				Log2.debug("LAutoFileSaver", "save: no data");
				return;
			}
			
			cache.queueSave(filePath, data.bytes);
			dirty = false;
			Log2.debug("LAutoFileSaver", "save: end");
			
		} catch (LException ex) {
			Log2.exception(ex);
			Log2.error("LAutoFileSaver", "save: error");
			
		} finally {
			// The finally block posts the next tick even when the save was skipped or failed.
			if (reschedule) {
				handler.sendEmptyMessageDelayed(0, saveDelay);
			}
		}
	}
	
	public synchronized void
	setDirty(boolean dirty) {
		this.dirty = dirty;
	}
	
	public synchronized void
	scheduleSave() {
		// A second call while already scheduled does nothing, so a running countdown is not
		// restarted.
		if (scheduled || !canSave()) {
			return;
		}
		scheduled = true;
		handler.removeMessages(0);
		handler.sendEmptyMessageDelayed(0, saveDelay);
	}
	
	public synchronized void
	cancel() {
		scheduled = false;
		dirty = false;
		handler.removeMessages(0);
	}
}
