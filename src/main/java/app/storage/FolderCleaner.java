/*
 * Runs folder deletions for a client on one background HandlerThread shared through getInstance.
 * enqueue posts a request string as message 0, and the thread's handler passes it to clean. clean
 * parses "type:clientId" and empties that client's internal and external files folders for "data",
 * or its internal and external cache folders for "cache".
 */
package app.storage;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import app.application.LApplication;
import log.Log2;
import app.media.StorageUtils;
import lib.exception.LException;

public class FolderCleaner extends HandlerThread {
	
	/**
	 * Created lazily on the first getInstance call and reused afterwards.
	 */
	private static FolderCleaner instance;
	
	private final Handler handler;
	
	public static FolderCleaner
	getInstance() {
		if (instance == null) {
			instance = new FolderCleaner();
		}
		return instance;
	}
	
	protected
	FolderCleaner() {
		super("LFolderCleaner", Process.THREAD_PRIORITY_BACKGROUND);
		// The thread is started before getLooper, which waits until the looper exists, so the
		// handler below can be bound to it.
		start();
		
		handler = new Handler(getLooper()) {
			@Override
			public void
			handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					clean((String)msg.obj);
					break;
				}
			}
		};
	}
	
	public void
	enqueue(String clientId) {
		handler.sendMessage(handler.obtainMessage(0, clientId));
	}
	
	private void
	clean(String req) {
		Log2.debug(this, "started: req=" + req);
		
		long now = System.currentTimeMillis();
		
		if (req != null) {
			// Only the first two fields count: "cache:abc:x" clears the cache folders for "abc";
			// an unknown type, or an id that is empty after sanitizing, does nothing.
			String[] parts = req.split(":");
			if (parts.length >= 2) {
				String type = parts[0];
				String clientId = StorageUtils.sanitizeFileName(parts[1]);
				if (!clientId.isEmpty()) {
					if ("data".equals(type)) {
						try {
							// Internal and external folders are cleared in separate try blocks, so
							// a failure on one still lets the other be cleared.
							StorageUtils
							.deleteFilesIn(StorageUtils.getInternalFilesPath(LApplication.getAppContext(), clientId, null, false));
						} catch (LException ex) {
							Log2.exception(ex);
						}
						try {
							StorageUtils
							.deleteFilesIn(StorageUtils.getExternalFilesPath(LApplication.getAppContext(), clientId, null, false));
						} catch (LException ex) {
							Log2.exception(ex);
						}
						
					} else if ("cache".equals(type)) {
						try {
							StorageUtils
							.deleteFilesIn(StorageUtils.getInternalCachePath(LApplication.getAppContext(), clientId, null, false));
						} catch (Exception ex) {
							Log2.exception(ex);
						}
						try {
							StorageUtils
							.deleteFilesIn(StorageUtils.getExternalCachePath(LApplication.getAppContext(), clientId, null, false));
						} catch (LException ex) {
							Log2.exception(ex);
						}
					}
				}
			}
		}
		
		// now becomes the elapsed time in milliseconds for the log.
		now = System.currentTimeMillis() - now;
		
		Log2.debug(this, "finished: req=" + req + ",elapsed=" + now + "ms");
	}
}
