/*
 * Static helpers that open streams from a file path or from a uri through the context's
 * ContentResolver. The uri variants turn a null stream into a FileNotFoundException carrying the
 * uri text, so callers handle a single exception type.
 */
package stream;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the streams that the readers and writers of the app work on: a local path, or a uri
 * (file: or content:) through the content resolver. The caller closes what it gets.
 */
public abstract class StreamOpener {

	public static InputStream openFile(String path) throws FileNotFoundException {
		// Throws FileNotFoundException when the path cannot be opened for reading.
		return new FileInputStream(path);
	}

	/**
	 * The resolver returns null when the provider has crashed, which is reported like a missing
	 * file.
	 */
	public static InputStream openInputStream(Context context, Uri uri) throws FileNotFoundException {
		InputStream in = context.getContentResolver().openInputStream(uri);
		if (in == null) {
			throw new FileNotFoundException(String.valueOf(uri));
		}
		return in;
	}

	public static OutputStream openOutputStream(Context context, Uri uri) throws FileNotFoundException {
		OutputStream out = context.getContentResolver().openOutputStream(uri);
		if (out == null) {
			throw new FileNotFoundException(String.valueOf(uri));
		}
		return out;
	}
}
