/*
 * Reads typed parcelables from a Bundle, using the typed getter from API 33 and a deprecated
 * untyped one before it; a null bundle gives null.
 */
package compat;

import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Typed reads of parcelables from a bundle: from API 33 through the typed getters, before it
 * through the untyped ones with a class check.
 */
public abstract class BundleUtil {

	@SuppressWarnings({"deprecation", "unchecked"})
	public static <T extends Parcelable> T getParcelable(Bundle bundle, String key, Class<T> clazz) {
		if (bundle == null) {
			return null;
		}
		if (Build.VERSION.SDK_INT >= 33) {
			return bundle.getParcelable(key, clazz);
		}
		Parcelable value = bundle.getParcelable(key);
		// A stored value of another class gives null instead of a ClassCastException later on.
		return clazz.isInstance(value) ? (T) value : null;
	}

	@SuppressWarnings({"deprecation", "unchecked"})
	public static <T extends Parcelable> ArrayList<T> getParcelableArrayList(Bundle bundle, String key, Class<T> clazz) {
		if (bundle == null) {
			return null;
		}
		if (Build.VERSION.SDK_INT >= 33) {
			return bundle.getParcelableArrayList(key, clazz);
		}
		// Before 33 only the list itself is cast; its elements are not checked against clazz.
		return (ArrayList<T>) bundle.getParcelableArrayList(key);
	}
}
