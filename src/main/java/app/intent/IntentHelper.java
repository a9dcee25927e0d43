/*
 * Builds send, view and e-mail intents, wraps each in a system chooser and starts it through
 * start, which logs a missing handler and reports it through ErrorReporter instead of throwing.
 * File uris carry FLAG_GRANT_READ_URI_PERMISSION so the receiving app can read them.
 * grantUriPermission adds explicit grants when the target package is known. createChooser narrows
 * a chooser to chosen components.
 */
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
		// The text/plain type lets any app that accepts plain text appear in the chooser.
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
	 * Shares one file as ACTION_SEND with the file as its stream.
	 */
	public static void shareUri(Context context, String mimeType, Uri uri) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(mimeType);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		start(context, Intent.createChooser(intent, null));
	}

	/**
	 * Several files go out as one ACTION_SEND_MULTIPLE; the ClipData carries the read grant for
	 * each of them.
	 */
	public static void shareUris(Context context, String mimeType, ArrayList uris) {
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType(mimeType);
		ArrayList<Uri> list = new ArrayList<>();
		ClipData clip = null;
		// Each element must be a Uri or the cast throws ClassCastException; an empty list sends an
		// empty stream list and no ClipData.
		for (Object o : uris) {
			Uri uri = (Uri) o;
			list.add(uri);
			if (clip == null) {
				// The first uri starts the ClipData and later ones are added as items, so the clip
				// holds the uris in list order.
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

	/**
	 * Grants the intent's target app read access to the intent's stream (and data) uri; without a
	 * target package nothing is granted (the chooser's flag covers it then).
	 */
	public static void grantUriPermission(Context context, Intent intent) {
		// The component's package is used when one is set, otherwise the intent's package.
		String pkg = (intent.getComponent() != null) ? intent.getComponent().getPackageName() : intent.getPackage();
		if (pkg == null) {
			return;
		}
		ArrayList<Uri> uris = new ArrayList<>();
		Object stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (stream instanceof Uri) {
			uris.add((Uri) stream);
		}
		if (intent.getData() != null) {
			uris.add(intent.getData());
		}
		for (Uri uri : uris) {
			// Each grant is tried on its own, so one failing uri is logged and the rest are still
			// granted.
			try {
				context.grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} catch (Exception e) {
				Log2.logException(e);
			}
		}
	}

	/**
	 * A system chooser for the intent that offers only the given components (all apps when
	 * null or empty): the first is the chooser's target, the others its initial intents.
	 */
	public static Intent createChooser(Intent intent, android.content.ComponentName[] components) {
		if (components == null || components.length == 0) {
			return Intent.createChooser(intent, null);
		}
		// Copies leave the caller's intent unchanged, and each copy gets one component.
		Intent first = new Intent(intent);
		first.setComponent(components[0]);
		Intent chooser = Intent.createChooser(first, null);
		// With one component this array is empty, and the chooser offers only that target.
		android.os.Parcelable[] others = new android.os.Parcelable[components.length - 1];
		for (int i = 1; i < components.length; i++) {
			Intent other = new Intent(intent);
			other.setComponent(components[i]);
			others[i - 1] = other;
		}
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, others);
		return chooser;
	}

	/**
	 * Writes an e-mail to address with the subject, body and one attachment (may be null).
	 */
	public static void sendEmail(Context context, String address, String subject, String body, Uri attachment) {
		// ACTION_SEND with message/rfc822 is needed to carry an attachment; without one,
		// ACTION_SENDTO with a mailto: uri limits the chooser to e-mail apps.
		Intent intent = new Intent(attachment != null ? Intent.ACTION_SEND : Intent.ACTION_SENDTO);
		if (attachment != null) {
			intent.setType("message/rfc822");
			intent.putExtra(Intent.EXTRA_STREAM, attachment);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			intent.setData(Uri.parse("mailto:"));
		}
		// The address is wrapped in an array because EXTRA_EMAIL takes a list of recipients.
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		start(context, Intent.createChooser(intent, null));
	}
}
