/*
 * Keeps a capped list of recently opened photo URIs in one history category of the shared
 * AppDatabase and turns it into display items. addRecent hands the stored list, the URI text and
 * maxRecent to the database. loadRecent walks the stored entries in order, stops at maxRecent, and
 * fills each item with file details and decoded dimensions. deletePhotos removes rows by the ids
 * loadRecent filled in. Every instance method synchronizes on the one shared instance, so a limit
 * change cannot interleave with a load or an add.
 */
package app.curve;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.database.AppDatabase;
import app.file.StreamUtil;
import app.media.StorageUtils;
import log.Log2;
import stream.StreamOpener;

/**
 * The photos opened in the editor, newest first, kept in the HISTORY table of AppDatabase. The
 * editor adds a photo when it opens one; the recent photos screen lists them with their name,
 * size and dimensions, and removes entries from the list (the files stay).
 */
public class PhotoRepository {

	private static final String CATEGORY = "Recent.Photos";

	private static PhotoRepository instance;

	/**
	 * Synchronized on the class, so two threads calling this at once still get one shared
	 * instance.
	 */
	public static synchronized PhotoRepository getInstance() {
		if (instance == null) {
			instance = new PhotoRepository();
		}
		return instance;
	}

	public static class PhotoItem {
		public long id;
		public Uri uri;
		/** The source the thumbnail loader reads: the text of uri. */
		public String thumbUri;
		public String name = "";
		public String path = "";
		public long size;
		public int width;
		public int height;
	}

	/**
	 * setMaxRecent keeps this at 0 or above. With 0, loadRecent stops at its first entry and
	 * returns an empty list.
	 */
	private int maxRecent = 5;

	public synchronized void setMaxRecent(int max) {
		maxRecent = Math.max(max, 0);
	}

	/**
	 * Puts uri at the front of the list; an older entry of it moves up, and the oldest entries
	 * beyond the maximum are dropped.
	 */
	public synchronized void addRecent(Context context, Uri uri) {
		if (uri == null) {
			return;
		}
		AppDatabase db = AppDatabase.getInstance();
		List history = db.getHistory(CATEGORY);
		db.addHistory(CATEGORY, history, uri.toString(), maxRecent);
	}

	/**
	 * Runs the queries for names and sizes, so it belongs on a worker thread. Entries beyond the
	 * maximum are not listed.
	 */
	public synchronized ArrayList<PhotoItem> loadRecent(Context context) {
		ArrayList<PhotoItem> items = new ArrayList<>();
		List history = AppDatabase.getInstance().getHistory(CATEGORY);
		for (Object o : history) {
			// The limit is tested before each item is built. With maxRecent 5 and eight stored
			// entries, only the first five are queried and listed.
			if (items.size() >= maxRecent) {
				break;
			}
			AppDatabase.HistoryEntry entry = (AppDatabase.HistoryEntry) o;
			PhotoItem item = new PhotoItem();
			item.id = entry.id;
			item.uri = Uri.parse(entry.data);
			item.thumbUri = entry.data;
			StorageUtils.FileInfo info = StorageUtils.queryFileInfo(context, item.uri, 1L | 2L | 4L);
			item.path = info.path;
			item.name = info.name;
			item.size = info.size;
			readDimensions(context, item);
			items.add(item);
		}
		return items;
	}

	private static void readDimensions(Context context, PhotoItem item) {
		InputStream in = null;
		try {
			in = StreamOpener.openInputStream(context, item.uri);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// With inJustDecodeBounds set, BitmapFactory reads only the image header and fills
			// outWidth and outHeight without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, options);
			// A decode that cannot read the image leaves both outputs at -1, which Math.max turns
			// into 0.
			item.width = Math.max(options.outWidth, 0);
			item.height = Math.max(options.outHeight, 0);
		} catch (Exception e) {
			// A photo that is gone stays listed without dimensions.
			Log2.logException(e);
		} finally {
			StreamUtil.closeQuietly(in);
		}
	}

	/**
	 * Takes the photos off the list.
	 */
	public synchronized void deletePhotos(Context context, List<PhotoItem> items) {
		AppDatabase db = AppDatabase.getInstance();
		for (PhotoItem item : items) {
			// Only the database rows are removed. Items must carry ids from loadRecent for the
			// right entries to go.
			db.deleteHistoryEntry(item.id);
		}
	}
}
