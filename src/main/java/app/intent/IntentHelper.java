package app.intent;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

import lib.widget.ErrorReporter;
import log.Log2;

/**
 * Hands text and files to other apps through the system chooser. Uris are granted for reading to
 * the app that takes them.
 */
public abstract class IntentHelper {

	public static void shareText(Context context, String subject, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		start(context, Intent.createChooser(intent, null));
	}

	/**
	 * Opens one file in the app the user picks for its type.
	 */
	public static void openUri(Context context, String mimeType, Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, mimeType);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		start(context, Intent.createChooser(intent, null));
	}

	/**
	 * Several files go out as one ACTION_SEND_MULTIPLE; the ClipData carries the read grant for
	 * each of them.
	 */
	public static void openUris(Context context, String mimeType, ArrayList uris) {
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType(mimeType);
		ArrayList<Uri> list = new ArrayList<>();
		ClipData clip = null;
		for (Object o : uris) {
			Uri uri = (Uri) o;
			list.add(uri);
			if (clip == null) {
				clip = ClipData.newRawUri(null, uri);
			} else {
				clip.addItem(new ClipData.Item(uri));
			}
		}
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
		if (clip != null) {
			intent.setClipData(clip);
		}
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		start(context, Intent.createChooser(intent, null));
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
