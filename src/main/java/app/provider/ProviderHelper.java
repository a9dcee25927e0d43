/*
 * Turns paths of the app's own files into shareable content uris, one file at a time or for a
 * whole list of share items. A single lazily created instance holds the application context.
 */
package app.provider;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

import app.application.LApplication;
import log.Log2;

/**
 * Content uris for the app's own files, so other apps can open or receive them: the files are
 * served by the androidx FileProvider under AUTHORITY (declared in the manifest with the paths of
 * res/xml/storage_provider_paths.xml). The provider names a file by its own name and takes its
 * type from the extension.
 */
public class ProviderHelper {

	public static final String AUTHORITY = "example.imaging.app.provider";

	/**
	 * Created on first use of getInstance; access is synchronized.
	 */
	private static ProviderHelper instance;

	public static class ShareItem {
		public final String path;
		public final String mimeType;
		/** Set by createUris. */
		public Uri uri;

		public ShareItem(String path, String mimeType) {
			this.path = path;
			this.mimeType = mimeType;
		}
	}

	public static synchronized ProviderHelper getInstance() {
		if (instance == null) {
			instance = new ProviderHelper(LApplication.getAppContext());
		}
		return instance;
	}

	private final Context context;

	private ProviderHelper(Context context) {
		this.context = context;
	}

	/**
	 * Null when the file lies outside the paths the provider serves.
	 */
	public Uri createUri(String path, String displayName, String mimeType) {
		// FileProvider throws when the file lies outside the configured paths; the exception is
		// logged and null is returned.
		try {
			return FileProvider.getUriForFile(context, AUTHORITY, new File(path));
		} catch (Exception e) {
			Log2.logException(e);
		}
		return null;
	}

	/**
	 * Sets the uri of every item; false when one of them has none.
	 */
	public boolean createUris(ArrayList items) {
		// Stops at the first item without a uri, so the items before it keep their new uris and
		// the items after it keep their old ones.
		for (Object o : items) {
			ShareItem item = (ShareItem) o;
			item.uri = createUri(item.path, null, item.mimeType);
			if (item.uri == null) {
				return false;
			}
		}
		return true;
	}
}
