/*
 * Base SQLiteOpenHelper that supplies a millisecond clock, keeps the text of the latest recorded
 * error, and logs creation and upgrades before subclasses run their own steps.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

import log.Log2;

public abstract class BaseDatabase extends SQLiteOpenHelper {
	
	private String lastError = "";
	
	public BaseDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	protected long currentTime() {
		Date date = new Date();
		return date.getTime();
	}
	
	protected void recordError(Exception e) {
		// Only the latest error is kept; each call overwrites the previous text.
		lastError = e.toString();
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log2.debug(BaseDatabase.this, "onCreate");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log2.debug(BaseDatabase.this, "onUpgrade: from version " + oldVersion + " to " + newVersion);
	}
	
}
