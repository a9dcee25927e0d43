/*
 * Stores app settings, input history and named presets in one SQLite file through a single shared
 * instance. Settings are name/value strings in CONFIG, read through an LRU cache of 100 names that
 * also remembers names with no value, and the typed getters and putters convert to and from those
 * strings. History rows are kept per category in HISTORY, newest first, and callers pass in a list
 * they keep in step with the table. Presets in PRESET store their parameters as one encoded string
 * that PresetRecord builds and parses. Database reads and writes run under the shared static lock,
 * which also guards the cache.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.LruCache;

import app.application.LApplication;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import log.Log2;

public class AppDatabase extends BaseDatabase {
	
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static AppDatabase instance = null;
	
	/**
	 * Builds the instance lazily from the application context; the null check runs under lock, so
	 * two threads can't each create a helper.
	 */
	public static AppDatabase getInstance() {
		synchronized (lock) {
			if (null == instance) {
				instance = new AppDatabase(LApplication.getContext());
			}
			return instance;
		}
	}
	
	/**
	 * Drops every cached setting, so the next getString for each name queries CONFIG again; with
	 * false the eviction runs without taking lock.
	 */
	public static void clearCache(boolean useLock) {
		if (useLock) {
			synchronized (lock) {
				cache.evictAll();
			}
		} else {
			cache.evictAll();
		}
	}
	
	/**
	 * Shared monitor for the singleton, the cache and every database method in this class; it is
	 * public, so other code can hold it across several calls.
	 */
	public static final Object lock = new Object();
	/**
	 * Cache value meaning "no row or NULL value"; it is compared with ==, so only this exact
	 * object has that meaning, never an equal stored string.
	 */
	private static final String emptyMarker = String.valueOf(new char[0]);
	/**
	 * Maps up to 100 setting names to their value or to emptyMarker.
	 */
	private static final LruCache cache = new LruCache(100) {
		@Override
		protected void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
			onEntryRemoved(evicted, (String) key, (String) oldValue, (String) newValue);
		}
		
		protected void onEntryRemoved(boolean evicted, String key, String oldValue, String newValue) {
			// nothing
		}
	};
	
	protected AppDatabase(Context context) {
		// Version 2 added PRESET.UID; onUpgrade brings version 1 files up to it.
		super(context, "database.db", null, 2);
	}
	
	/**
	 * Writes through the cache to CONFIG; a null value stores SQL NULL and caches emptyMarker.
	 * When the cached value already matches (both null, or equal strings) it returns without
	 * touching the database, so putString("x","5") twice issues one replace. Failures go to
	 * recordError, not to the caller.
	 */
	public void putString(String name, String value) {
		synchronized (lock) {
			String oldValue = (String) cache.get(name);
			if (null != oldValue) {
				if (emptyMarker == oldValue) {
					if (null == value) {
						return;
					}
				} else if (oldValue.equals(value)) {
					return;
				}
			}
			if (null == value) {
				cache.put(name, emptyMarker);
			} else {
				cache.put(name, value);
			}
			SQLiteDatabase db = openDatabase(true);
			if (null == db) {
				return;
			}
			final ContentValues cv = new ContentValues();
			cv.put("NAME", name);
			cv.put("VALUE", value);
			try {
				// NAME is CONFIG's primary key, so replace overwrites any existing row for this
				// name; a -1 result is turned into an exception so the single catch handles it.
				if (-1 == db.replace("CONFIG", null, cv)) {
					throw new SQLException("replace() returns -1");
				}
			} catch (SQLException e) {
				recordError(e);
			}
		}
	}
	
	public void putBoolean(String name, boolean value) {
		// Stored as "1" or "0", which getBoolean reads back.
		putString(name, value ? "1" : "0");
	}
	
	public void putInt(String name, int value) {
		putString(name, "" + value);
	}
	
	public void putLong(String name, long value) {
		putString(name, "" + value);
	}
	
	/**
	 * The default is passed down as a string, so a missing name parses back to it; a stored value
	 * that isn't a long, such as "abc", also yields the default.
	 */
	public long getLong(String name, long defaultValue) {
		String value = getString(name, "" + defaultValue);
		try {
			return Long.parseLong(value);
		} catch (Exception e) {
			return defaultValue;
		}
	}
	
	/**
	 * As in getLong; a value outside int range, like "3000000000", fails to parse and returns the
	 * default.
	 */
	public int getInt(String name, int defaultValue) {
		String value = getString(name, "" + defaultValue);
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			return defaultValue;
		}
	}
	
	/**
	 * Any stored integer above zero is true: "2" gives true, "0" or "-1" give false, and "true" is
	 * not an integer, so it gives the default.
	 */
	public boolean getBoolean(String name, boolean defaultValue) {
		String value = getString(name, defaultValue ? "1" : "0");
		try {
			return Integer.parseInt(value) > 0;
		} catch (Exception e) {
			return defaultValue;
		}
	}
	
	/**
	 * Returns the cached value, or on a miss queries CONFIG once and caches the result; missing
	 * rows and NULL values are cached as emptyMarker, so repeated lookups of unknown names skip
	 * the database.
	 */
	public String getString(String name, String defaultValue) {
		synchronized (lock) {
			String value = (String) cache.get(name);
			if (null == value) {
				Cursor cursor = null;
				value = null;
				SQLiteDatabase db = openDatabase(false);
				if (null == db) {
					// With the marker cached, later reads of this name return the default without
					// retrying until the entry is evicted or clearCache runs.
					cache.put(name, emptyMarker);
					return defaultValue;
				}
				try {
					cursor = db.query("CONFIG", new String[] {"VALUE"}, "NAME = ?", new String[] {name}, null, null, null);
					if (cursor.moveToNext()) {
						value = cursor.getString(0);
					}
				} catch (SQLException e) {
					recordError(e);
				} catch (Exception e) {
					recordError(e);
					Log2.error(e);
				} finally {
					if (null != cursor) {
						cursor.close();
					}
				}
				if (null == value) {
					cache.put(name, emptyMarker);
					return defaultValue;
				} else {
					// Values read from disk pass through the legacy mapping once, before caching;
					// values set by putString do not.
					value = LegacyOptionMapper.mapLegacyOption(name, value);
					cache.put(name, value);
				}
			} else if (emptyMarker == value) {
				return defaultValue;
			}
			return value;
		}
	}
	
	/**
	 * Reads every CONFIG row straight from the database, bypassing the cache and the legacy
	 * mapping; NULL values map to null. Returns an empty map if the database can't open or the
	 * query fails.
	 */
	public Map getAllSettings() {
		synchronized (lock) {
			SQLiteDatabase db = openDatabase(false);
			if (null == db) {
				return new HashMap();
			}
			Cursor cursor = null;
			Map map = new HashMap();
			try {
				cursor = db.query("CONFIG", new String[] {"NAME", "VALUE"}, null, null, null, null, null);
				while (cursor.moveToNext()) {
					map.put(cursor.getString(0), cursor.getString(1));
				}
				return map;
			} catch (SQLException e) {
				map.clear();
				recordError(e);
			} finally {
				if (null != cursor) {
					cursor.close();
				}
			}
			return map;
		}
	}
	
	/**
	 * Puts data at the head of cacheList, which must mirror this category's rows newest first (as
	 * getHistory returns them), and keeps both to at most size entries. Data already present is
	 * moved to the front with a new TIME instead of adding a row. Example with size 3: [A,B,C]
	 * plus D gives [D,A,B] and C's row is deleted; then adding B gives [B,D,A]. Returns false for
	 * null data or any SQLException; deletions already made are not undone.
	 */
	public boolean addHistory(String category, List cacheList, String data, int size) {
		synchronized (lock) {
			SQLiteDatabase db = openDatabase(true);
			if (null == db) {
				return false;
			}
			if (null == data) {
				return false;
			}
			long time = currentTime();
			try {
				int listSize = cacheList.size();
				// Trimming first cuts a list already longer than size before the search; removing
				// from the tail keeps lower indices valid.
				if (listSize > size) {
					for (int i = listSize - 1; i >= size; i--) {
						HistoryEntry entry = (HistoryEntry) cacheList.get(i);
						db.delete("HISTORY", "_ID = ?", new String[] {"" + entry.id});
						cacheList.remove(i);
					}
				}
				HistoryEntry ref = null;
				for (int i = 0, listSize2 = cacheList.size(); i < listSize2; i++) {
					HistoryEntry entry = (HistoryEntry) cacheList.get(i);
					// Match is exact string equality, and only the first match is moved.
					if (entry.data.equals(data)) {
						ref = entry;
						final ContentValues cv = new ContentValues();
						cv.put("DATA", ref.data);
						cv.put("TIME", time);
						db.update("HISTORY", cv, "_ID = ?", new String[] {"" + ref.id});
						ref.time = time;
						// Removing and re-adding at index 0 keeps newest-first order; the break is
						// needed because the list was just changed.
						cacheList.remove(i);
						cacheList.add(0, ref);
						break;
					}
				}
				if (null == ref) {
					ref = new HistoryEntry();
					ref.data = data;
					final ContentValues cv = new ContentValues();
					cv.put("CATEGORY", category);
					cv.put("DATA", ref.data);
					cv.put("TIME", time);
					// _ID is an INTEGER primary key, so SQLite assigns it; the entry keeps it for
					// later deletes.
					ref.id = db.insert("HISTORY", null, cv);
					if (-1 == ref.id) {
						throw new SQLException("insert() returns -1");
					}
					ref.time = time;
					cacheList.add(0, ref);
				}
				// Second trim drops the entry that the insert pushed past size.
				listSize = cacheList.size();
				if (listSize > size) {
					for (int i = listSize - 1; i >= size; i--) {
						HistoryEntry entry = (HistoryEntry) cacheList.get(i);
						db.delete("HISTORY", "_ID = ?", new String[] {"" + entry.id});
						cacheList.remove(i);
					}
				}
				return true;
			} catch (SQLException e) {
				recordError(e);
			}
			return false;
		}
	}
	
	/**
	 * Returns true whenever delete raises no exception, even if no row had that id.
	 */
	public boolean deleteHistoryEntry(long id) {
		synchronized (lock) {
			SQLiteDatabase db = openDatabase(true);
			if (null == db) {
				return false;
			}
			try {
				db.delete("HISTORY", "_ID = ?", new String[] {"" + id});
				return true;
			} catch (SQLException e) {
				recordError(e);
			}
			return false;
		}
	}
	
	/**
	 * Removes every history row of the category; a list obtained earlier from getHistory still
	 * holds the old entries.
	 */
	public boolean clearHistory(String category) {
		synchronized (lock) {
			SQLiteDatabase db = openDatabase(true);
			if (null == db) {
				return false;
			}
			try {
				db.delete("HISTORY", "CATEGORY = ?", new String[] {category});
				return true;
			} catch (SQLException e) {
				recordError(e);
			}
			return false;
		}
	}
	
	/**
	 * Returns entries newest first, the order addHistory expects for its cacheList; empty on any
	 * failure.
	 */
	public List getHistory(String category) {
		synchronized (lock) {
			SQLiteDatabase db = openDatabase(false);
			if (null == db) {
				return new LinkedList();
			}
			Cursor cursor = null;
			List list = new LinkedList();
			try {
				cursor = db.query("HISTORY", new String[] {"_ID", "DATA", "TIME"}, "CATEGORY = ?", new String[] {category}, null, null, "TIME DESC");
				while (cursor.moveToNext()) {
					HistoryEntry entry = new HistoryEntry();
					entry.id = cursor.getLong(0);
					entry.data = cursor.getString(1);
					entry.time = cursor.getLong(2);
					list.add(entry);
				}
			} catch (SQLException e) {
				list.clear();
				recordError(e);
			} finally {
				if (null != cursor) {
					cursor.close();
				}
			}
			return list;
		}
	}
	
	/**
	 * Counts rows without loading them; 0 when the database can't open or the query fails.
	 */
	public long getHistoryCount(String category) {
		synchronized (lock) {
			SQLiteDatabase db = openDatabase(false);
			if (null == db) {
				return 0;
			}
			try {
				return DatabaseUtils.queryNumEntries(db, "HISTORY", "CATEGORY = ?", new String[] {category});
			} catch (SQLException e) {
				recordError(e);
			}
			return 0;
		}
	}
	
	public List<PresetRecord> getPresets(String category) {
		return queryPresets(category, false);
	}
	
	/**
	 * A null category returns presets of every category. Sorted by NAME ascending, or descending
	 * when reverseOrder is set; empty on failure.
	 */
	public List queryPresets(String category, boolean reverseOrder) {
		synchronized (lock) {
			SQLiteDatabase db = openDatabase(false);
			if (null == db) {
				return new LinkedList();
			}
			Cursor cursor = null;
			List list = new LinkedList();
			try {
				String where = null;
				String[] args = null;
				if (null != category) {
					where = "CATEGORY = ?";
					args = new String[] {category};
				}
				String orderBy = "NAME ASC";
				if (reverseOrder) {
					orderBy = "NAME DESC";
				}
				cursor = db.query("PRESET", new String[] {"_ID", "CATEGORY", "NAME", "DATA", "TIME", "UID"}, where, args, null, null, orderBy);
				while (cursor.moveToNext()) {
					PresetRecord preset = new PresetRecord();
					preset.id = cursor.getLong(0);
					preset.category = cursor.getString(1);
					preset.name = cursor.getString(2);
					// setData parses the stored string into params and marks the record dirty, so
					// getData rebuilds it in key order.
					preset.setData(cursor.getString(3));
					preset.time = cursor.getLong(4);
					preset.uid = cursor.getString(5);
					list.add(preset);
				}
			} catch (SQLException e) {
				list.clear();
				recordError(e);
			} finally {
				if (null != cursor) {
					cursor.close();
				}
			}
			return list;
		}
	}
	
	/**
	 * Inserts a new row and on success sets preset.id and preset.time. A blank uid is replaced by
	 * a generated one that goes only into the row; preset.uid is left as it was.
	 */
	public boolean insertPreset(String category, PresetRecord preset) {
		synchronized (lock) {
			SQLiteDatabase db = openDatabase(true);
			if (null == db) {
				return false;
			}
			long time = currentTime();
			String uid = preset.uid;
			if (null == uid || uid.trim().isEmpty()) {
				UUID uuid = UUID.randomUUID();
				try {
					// 16 UUID bytes plus two zero bytes make 18, a multiple of 3, so URL-safe
					// Base64 gives exactly 24 characters with no '=' padding.
					ByteBuffer buffer = ByteBuffer.wrap(new byte[18]);
					buffer.putLong(uuid.getMostSignificantBits());
					buffer.putLong(uuid.getLeastSignificantBits());
					byte[] bytes = buffer.put((byte) 0).put((byte) 0).array();
					byte[] encoded = Base64.encode(bytes, Base64.NO_WRAP | Base64.URL_SAFE);
					uid = new String(encoded, StandardCharsets.UTF_8);
				} catch (Exception e) {
					Log2.error(e);
					uid = null;
				}
				if (null == uid || uid.isEmpty()) {
					// Fallback is the UUID's 32 hex digits.
					uid = uuid.toString().replace("-", "");
				}
			}
			final ContentValues cv = new ContentValues();
			cv.put("CATEGORY", category);
			cv.put("NAME", preset.name);
			cv.put("DATA", preset.getData());
			cv.put("TIME", time);
			cv.put("UID", uid);
			try {
				long id = db.insert("PRESET", null, cv);
				if (-1 == id) {
					throw new SQLException("insert() returns -1");
				} else {
					preset.id = id;
					preset.time = time;
					return true;
				}
			} catch (SQLException e) {
				recordError(e);
			}
			return false;
		}
	}
	
	/**
	 * Rewrites name, data and time of the row with preset.id; category and UID are left alone.
	 * Returns true when no exception occurs, even if no row matched.
	 */
	public boolean updatePreset(PresetRecord preset) {
		synchronized (lock) {
			SQLiteDatabase db = openDatabase(true);
			if (null == db) {
				return false;
			}
			long time = currentTime();
			final ContentValues cv = new ContentValues();
			cv.put("NAME", preset.name);
			cv.put("DATA", preset.getData());
			cv.put("TIME", time);
			try {
				db.update("PRESET", cv, "_ID = ?", new String[] {"" + preset.id});
				preset.time = time;
				return true;
			} catch (SQLException e) {
				recordError(e);
			}
			return false;
		}
	}
	
	/**
	 * Returns true whenever delete raises no exception, even if no row had that id.
	 */
	public boolean deletePreset(long id) {
		synchronized (lock) {
			SQLiteDatabase db = openDatabase(true);
			if (null == db) {
				return false;
			}
			try {
				db.delete("PRESET", "_ID = ?", new String[] {"" + id});
				return true;
			} catch (SQLException e) {
				recordError(e);
			}
			return false;
		}
	}
	
	/**
	 * Runs only for a new file, which is created at version 2, so the tables already include UID.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		super.onCreate(db);
		synchronized (lock) {
			createTables(db);
		}
	}
	
	/**
	 * Only files older than version 2 get the UID column added.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		super.onUpgrade(db, oldVersion, newVersion);
		synchronized (lock) {
			if (oldVersion < 2) {
				addUidColumn(db);
			}
		}
	}
	
	/**
	 * Returns the requested handle, or null after logging any failure, including non-SQL errors;
	 * each caller treats null as "skip the work and return a default".
	 */
	private SQLiteDatabase openDatabase(boolean isWriteAction) {
		try {
			SQLiteDatabase db;
			if (isWriteAction) {
				db = getWritableDatabase();
				if (null == db) {
					throw new SQLException("getWritableDatabase() returns null");
				}
			} else {
				db = getReadableDatabase();
				if (null == db) {
					throw new SQLException("getReadableDatabase() returns null");
				}
			}
			return db;
		} catch (SQLException e) {
			Log2.error(e);
		} catch (Throwable e) {
			Log2.error(e);
		}
		return null;
	}
	
	/**
	 * Errors are logged, not rethrown, so a failing statement leaves the later tables uncreated
	 * while onCreate still completes.
	 */
	private void createTables(SQLiteDatabase db) {
		try {
			db.execSQL("CREATE TABLE CONFIG (NAME     VARCHAR NOT NULL,VALUE    VARCHAR,PRIMARY KEY(NAME) )");
			db.execSQL("CREATE TABLE HISTORY (_ID      INTEGER NOT NULL,CATEGORY VARCHAR NOT NULL,DATA     VARCHAR NOT NULL,TIME     INTEGER NOT NULL,PRIMARY KEY(_ID) )");
			db.execSQL("CREATE TABLE PRESET (_ID      INTEGER NOT NULL,CATEGORY VARCHAR NOT NULL,NAME     VARCHAR NOT NULL,DATA     VARCHAR NOT NULL,TIME     INTEGER NOT NULL,UID      VARCHAR NOT NULL,PRIMARY KEY(_ID) )");
		} catch (SQLException e) {
			Log2.error(e);
		}
	}
	
	private void addUidColumn(SQLiteDatabase db) {
		Log2.debug(this, "upgradeTable2");
		try {
			db.execSQL("ALTER TABLE PRESET ADD COLUMN UID VARCHAR NOT NULL DEFAULT ''");
			// STRFTIME('%s') without a time argument gives the current Unix seconds, so row 7 gets
			// a UID of "7-" followed by that number.
			db.execSQL("UPDATE PRESET SET UID = _ID || '-' || STRFTIME('%s')");
		} catch (SQLException e) {
			Log2.error(e);
		}
	}
	
	/**
	 * id stays -1 until the row is inserted; time is in milliseconds from currentTime.
	 */
	public static class HistoryEntry {
		
		public long id = -1;
		public String data;
		public long time;
		
		@Override
		public String toString() {
			return "ID=" + id + ",DATA=" + data + ",TIME=" + time;
		}
		
	}
	
	/**
	 * Holds a preset's parameters and serializes them to the DATA string as key=value pairs joined
	 * by '&', in key order. dataCache holds the last serialization and dirty marks it stale;
	 * extras live only in memory and are never written to DATA.
	 */
	public static class PresetRecord {
		
		public long id = -1;
		public String category;
		public String name;
		public long time;
		public String uid = "";
		private String dataCache = "";
		private boolean dirty = false;
		/**
		 * A TreeMap keeps keys sorted, so equal parameter sets always give the same DATA string.
		 */
		private final TreeMap params = new TreeMap();
		private HashMap extras = null;
		
		public PresetRecord() {
			
		}
		
		/**
		 * Extras keep insertion order and are dropped by setData, setParams, setFrom and reset.
		 */
		public synchronized void putExtra(String name, String value) {
			if (null == extras) {
				extras = new LinkedHashMap();
			}
			extras.put(name, value);
		}
		
		public synchronized void putString(String name, String value) {
			params.put(name, value);
			dirty = true;
		}
		
		public synchronized void putBoolean(String name, boolean value) {
			// Written as "1" or "0"; getBoolean treats any integer above zero as true.
			putString(name, "" + (value ? 1 : 0));
		}
		
		public synchronized void putInt(String name, int value) {
			putString(name, "" + value);
		}
		
		public synchronized void putLong(String name, long value) {
			putString(name, "" + value);
		}
		
		/**
		 * Uses Float's string form, e.g. 0.5f becomes "0.5", which getFloat parses back.
		 */
		public synchronized void putFloat(String name, float value) {
			putString(name, "" + value);
		}
		
		public synchronized String getString(String name, String defaultValue) {
			String value = (String) params.get(name);
			if (null == value) {
				return defaultValue;
			}
			return value;
		}
		
		public synchronized boolean getBoolean(String name, boolean defaultValue) {
			String value = (String) params.get(name);
			if (null == value) {
				return defaultValue;
			}
			try {
				return Integer.parseInt(value) > 0;
			} catch (Exception e) {
				return defaultValue;
			}
		}
		
		public synchronized int getInt(String name, int defaultValue) {
			String value = (String) params.get(name);
			if (null == value) {
				return defaultValue;
			}
			try {
				return Integer.parseInt(value);
			} catch (Exception e) {
				return defaultValue;
			}
		}
		
		public synchronized long getLong(String name, long defaultValue) {
			String value = (String) params.get(name);
			if (null == value) {
				return defaultValue;
			}
			try {
				return Long.parseLong(value);
			} catch (Exception e) {
				return defaultValue;
			}
		}
		
		public synchronized float getFloat(String name, float defaultValue) {
			String value = (String) params.get(name);
			if (null == value) {
				return defaultValue;
			}
			try {
				return Float.parseFloat(value);
			} catch (Exception e) {
				return defaultValue;
			}
		}
		
		public synchronized boolean containsKey(String name) {
			return params.containsKey(name);
		}
		
		public synchronized void remove(String name) {
			// Null names are ignored; removing a missing key still marks the data dirty.
			if (null != name) {
				params.remove(name);
				dirty = true;
			}
		}
		
		/**
		 * Returns a copy, so changes to it don't reach the record, or null if no extra was ever
		 * added.
		 */
		public synchronized HashMap getExtras() {
			if (null == extras) {
				return null;
			} else {
				return new LinkedHashMap(extras);
			}
		}
		
		/**
		 * Restores every field to its initial value so the record can be reused.
		 */
		public synchronized void reset() {
			id = -1;
			category = null;
			name = null;
			time = 0;
			uid = "";
			dataCache = "";
			dirty = false;
			params.clear();
			extras = null;
		}
		
		public synchronized boolean isEmpty() {
			return params.isEmpty();
		}
		
		/**
		 * Rebuilds the string only after a change. Example: params {a=1, b=x&y} give
		 * "a=1&b=x%26y".
		 */
		public synchronized String getData() {
			if (dirty) {
				StringBuilder builder = new StringBuilder();
				Iterator iter = params.entrySet().iterator();
				boolean first = true;
				while (iter.hasNext()) {
					if (!first) {
						builder.append("&");
					}
					Map.Entry entry = (Map.Entry) iter.next();
					builder.append(encodeValue((String) entry.getKey()));
					builder.append("=");
					builder.append(encodeValue((String) entry.getValue()));
					first = false;
				}
				dataCache = builder.toString();
				dirty = false;
			}
			return dataCache;
		}
		
		/**
		 * Replaces params with the pairs parsed from data and drops extras. Empty tokens and
		 * tokens whose '=' is missing or first are skipped; keys are trimmed, values are not.
		 * Example: "b=2&&=x&a=1" gives {a=1, b=2}.
		 */
		public synchronized void setData(String data) {
			params.clear();
			extras = null;
			if (null != data) {
				String[] tokens = data.split("&");
				for (String token : tokens) {
					if (token.length() > 0) {
						int index = token.indexOf("=");
						if (index > 0) {
							params.put(decodeValue(token.substring(0, index).trim()), decodeValue(token.substring(index + 1)));
						}
					}
				}
			}
			// dataCache still holds the previous string, so dirty forces getData to rebuild it,
			// here "a=1&b=2" for the example above.
			dirty = true;
		}
		
		/**
		 * Copies the entries of the given map; the map itself is not kept.
		 */
		public synchronized void setParams(TreeMap diff) {
			params.clear();
			params.putAll(diff);
			extras = null;
			dirty = true;
		}
		
		/**
		 * Copies only the parameters; id, name, category, uid and time stay as they are.
		 */
		public synchronized void setFrom(PresetRecord preset) {
			params.clear();
			params.putAll(preset.params);
			extras = null;
			dirty = true;
		}
		
		/**
		 * Copies parameters from preset, overwriting equal keys. With a null prefix every key is
		 * copied; otherwise only keys starting with prefix, with the prefix cut off. A non-null
		 * nameSpace is then put in front. Example: prefix "cam." and nameSpace "ui." turn
		 * "cam.zoom" into "ui.zoom" and skip "lens". dirty is set only if a key was copied.
		 */
		public synchronized void mergeFrom(PresetRecord preset, String prefix, String nameSpace) {
			boolean updated = false;
			Iterator iter = preset.params.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry me = (Map.Entry) iter.next();
				String key = (String) me.getKey();
				if (null == prefix) {
					if (null != nameSpace) {
						key = nameSpace + key;
					}
					updated = true;
				} else if (key.startsWith(prefix)) {
					key = key.substring(prefix.length());
					if (null != nameSpace) {
						key = nameSpace + key;
					}
					updated = true;
				} else {
					continue;
				}
				params.put(key, (String) me.getValue());
			}
			if (updated) {
				dirty = true;
			}
		}
		
		/**
		 * '%' is escaped first so the %26 and %3d added next are not escaped again.
		 */
		private String encodeValue(String value) {
			return value.replace("%", "%25").replace("&", "%26").replace("=", "%3d");
		}
		
		/**
		 * Undoes encodeValue in reverse order with '%25' last, so "%2526" becomes "%26" rather
		 * than "&"; only lowercase "%3d" is decoded.
		 */
		private String decodeValue(String value) {
			return value.replace("%3d", "=").replace("%26", "&").replace("%25", "%");
		}
		
		@Override
		public String toString() {
			// Calls getData, so it may rebuild and cache the DATA string.
			return "ID=" + id + ",CATEGORY=" + category + ",NAME=" + name + ",DATA=" + getData() + ",TIME=" + time;
		}
		
	}
	
}
