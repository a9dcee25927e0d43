/*
 * Checks and requests the runtime permissions needed to read shared images and video, choosing the
 * permission names from the API level and the media type. The request methods check the permission
 * first, and ask through the activity behind the context only when it is missing. The ensure
 * methods first look at the uris to decide whether any permission is needed at all. Every path
 * ends by calling the given callback exactly once, either at once or when the activity delivers
 * the grant results. The uri tests work from the scheme, the authority and the first path
 * segments.
 */
package app.media;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import app.activity2.BaseActivity;
import log.Log2;
import pkg.PackageQueries;

/**
 * The runtime permissions for reading the shared media collections. Type 0 is images, 1 is video,
 * any other type asks for both. From API 33 each collection has its own permission; below it one
 * READ_EXTERNAL_STORAGE covers all of them.
 */
public abstract class MediaStorePermissions {

	/**
	 * Receives true only when every permission of the requested type is granted.
	 */
	public interface PermissionCallback {
		void onResult(boolean granted);
	}

	/**
	 * Returns only the first name, so for a type other than 0 or 1 on API 33 and later it gives
	 * READ_MEDIA_IMAGES.
	 */
	public static String getPermissionName(int type) {
		return getPermissions(type)[0];
	}

	private static String[] getPermissions(int type) {
		if (Build.VERSION.SDK_INT >= 33) {
			if (type == 0) {
				return new String[] {Manifest.permission.READ_MEDIA_IMAGES};
			} else if (type == 1) {
				return new String[] {Manifest.permission.READ_MEDIA_VIDEO};
			}
			return new String[] {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
		}
		return new String[] {Manifest.permission.READ_EXTERNAL_STORAGE};
	}

	/**
	 * Each permission of the type must be granted; for a combined type on API 33 and later,
	 * holding only one of the two gives false.
	 */
	public static boolean hasMediaStorePermission(Context context, int type) {
		for (String permission : getPermissions(type)) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Asks through the activity behind context. Without one, or when the permission is held
	 * already, the callback gets the current state at once.
	 */
	public static void requestMediaPermission(Context context, int type, final PermissionCallback callback) {
		BaseActivity activity = BaseActivity.findActivity(context);
		// With no activity nothing can be asked, so the callback gets the current state, which is
		// false there.
		if (activity == null || hasMediaStorePermission(context, type)) {
			callback.onResult(hasMediaStorePermission(context, type));
			return;
		}
		activity.requestPermissionsWithCallback(getPermissions(type), new BaseActivity.PermissionCallback() {
			@Override
			public void onResult(int[] grantResults) {
				// An empty result array counts as denied; otherwise a single denial among the
				// results makes the whole request fail.
				boolean granted = grantResults.length > 0;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
					}
				}
				callback.onResult(granted);
			}
		});
	}

	/**
	 * Before an image of another app is read: a media store uri (with strict, also a file uri)
	 * from outside needs the permission, and it is asked for when missing. The callback runs in
	 * every case, with whether reading may work.
	 */
	public static void ensureMediaPermission(Context context, int type, Uri uri, boolean strict, boolean external,
			PermissionCallback callback) {
		// Wraps the single uri in a list so that both entry points share one decision.
		ArrayList uris = new ArrayList();
		uris.add(uri);
		ensureMediaPermissions(context, type, uris, strict, external, callback);
	}

	public static void ensureMediaPermissions(Context context, int type, List uris, boolean strict, boolean external,
			PermissionCallback callback) {
		boolean needed = false;
		// When external is false or the list is null, no permission is needed and the callback
		// gets true.
		if (external && uris != null) {
			for (Object o : uris) {
				Uri uri = (Uri) o;
				if (uri == null) {
					continue;
				}
				// One matching uri is enough, so the loop stops at the first one; a file uri
				// counts only when strict is set.
				if (isMediaStoreUri(uri) || (strict && "file".equals(uri.getScheme()))) {
					needed = true;
					break;
				}
			}
		}
		// When no permission is needed, the callback gets true even if the permission is not held.
		if (needed && !hasMediaStorePermission(context, type)) {
			requestMediaPermission(context, type, callback);
		} else {
			callback.onResult(true);
		}
	}

	private static boolean isMediaStoreUri(Uri uri) {
		// Requires both the content scheme and the MediaStore authority; a document uri that
		// points at media does not match.
		return "content".equals(uri.getScheme()) && MediaStore.AUTHORITY.equals(uri.getAuthority());
	}

	/**
	 * content://media/<volume>/images/... is of type 0, .../video/... of type 1.
	 */
	public static boolean isUriOfMediaType(Uri uri, int type) {
		if (uri == null || !isMediaStoreUri(uri)) {
			return false;
		}
		List<String> segments = uri.getPathSegments();
		if (segments.size() < 2) {
			return false;
		}
		String collection = segments.get(1);
		if (type == 0) {
			return "images".equals(collection);
		} else if (type == 1) {
			return "video".equals(collection);
		}
		return "images".equals(collection) || "video".equals(collection);
	}

	/**
	 * A uri of a documents provider: content://<authority>/document/<id> or /tree/<id>/...
	 */
	public static boolean isDocumentUri(Uri uri) {
		if (uri == null || !"content".equals(uri.getScheme())) {
			return false;
		}
		List<String> segments = uri.getPathSegments();
		if (segments.size() < 2) {
			return false;
		}
		String first = segments.get(0);
		return "document".equals(first) || "tree".equals(first);
	}

	public static boolean hasReadMediaImagesInManifest(Context context) {
		try {
			// Reads the permissions declared in the app's own manifest; any failure in the lookup
			// is logged and gives false.
			PackageInfo info = PackageQueries.getPackageInfo(context.getPackageManager(), context.getPackageName(),
					PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions != null) {
				for (String permission : info.requestedPermissions) {
					if (Manifest.permission.READ_MEDIA_IMAGES.equals(permission)) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			Log2.logException(e);
		}
		return false;
	}
}
