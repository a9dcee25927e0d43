package app.activity;

import android.os.Build;
import app.database.AppDatabase;

public abstract class FontLegacyMode {
	
	/**
	 * True only on API 29, the one version where legacy mode can be switched.
	 */
	public static final boolean isApi29 = Build.VERSION.SDK_INT == 29;
	
	
	/**
	 * Whether the font manager is used: always above API 29, on API 29 unless legacy mode is set.
	 */
	public synchronized static boolean isFontManagerEnabled() {
		int version = Build.VERSION.SDK_INT;
		if(version > 29) {
			return true;
		} else if(version == 29) {
			// A missing setting reads as false, so the font manager is on by default.
			return !AppDatabase.getInstance().getBoolean("FontManager.LegacyMode", false);
		} else {
			return false;
		}
	}
	
	/**
	 * Stores the legacy mode setting; only has an effect on API 29.
	 * @param enable whether legacy mode is on
	 */
	public synchronized static void setLegacyMode(boolean enable) {
		int version = Build.VERSION.SDK_INT;
		// Writes on other versions are skipped, so the stored flag never affects them.
		if(version == 29) {
			AppDatabase.getInstance().putBoolean("FontManager.LegacyMode", enable);
		}
	}
}
