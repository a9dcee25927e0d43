/*
 * Builds view intents for urls, map coordinates and this app's settings page, then starts them.
 * Most calls go through start, which logs a missing handler and shows an error through
 * ErrorReporter instead of throwing. The store and navigation attempts catch the failure
 * themselves and fall back to the url or the map.
 */
package app.intent;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.util.Locale;

import lib.widget.ErrorReporter;
import log.Log2;

/**
 * Starts the outside screens the app links to: web pages, the store, a map at a coordinate and
 * this app's page in the system settings. A missing handler is reported, not thrown.
 */
public abstract class GpsNavigator {

	public static void openUrl(Context context, String url) {
		start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * The store intent is tried first; without a store app the url opens in the browser.
	 */
	public static void openStoreOrUrl(Context context, Intent storeIntent, String url) {
		try {
			// Only ActivityNotFoundException is caught here; the fallback url still goes through
			// start, so a missing browser is reported too.
			context.startActivity(storeIntent);
		} catch (ActivityNotFoundException e) {
			openUrl(context, url);
		}
	}

	/**
	 * Asks a navigation app for a route to the coordinate.
	 */
	public static void navigateTo(Context context, double latitude, double longitude) {
		// Locale.US keeps a dot as the decimal separator, e.g. 48.1, 11.5 gives
		// q=48.100000,11.500000.
		String uri = String.format(Locale.US, "google.navigation:q=%.6f,%.6f", latitude, longitude);
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		} catch (ActivityNotFoundException e) {
			// Without a navigation app the point is shown on a map instead.
			showOnMap(context, latitude, longitude);
		}
	}

	public static void showOnMap(Context context, double latitude, double longitude) {
		String uri = String.format(Locale.US, "geo:%.6f,%.6f?q=%.6f,%.6f", latitude, longitude, latitude, longitude);
		start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}

	/**
	 * Opens this app's page in the system settings, where the user grants permissions that were
	 * denied before. newTask starts it in its own task.
	 */
	public static void open(Context context, boolean newTask) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", context.getPackageName(), null));
		if (newTask) {
			// Needed when context is not an activity, because starting an activity from such a
			// context requires a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		start(context, intent);
	}

	private static void start(Context context, Intent intent) {
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log2.logException(e);
			ErrorReporter.showError(context, 20);
		}
	}
}
