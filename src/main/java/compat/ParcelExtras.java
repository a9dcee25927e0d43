/*
 * Reads a typed ArrayList extra from an Intent, using the typed getter from API 33 and the untyped
 * one before it.
 */
package compat;

import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Typed reads of parcelable extras of an intent on every API level.
 */
public abstract class ParcelExtras {

	@SuppressWarnings({"deprecation", "unchecked"})
	public static <T extends Parcelable> ArrayList<T> getParcelableArrayList(Intent intent, String name, Class<T> clazz) {
		if (Build.VERSION.SDK_INT >= 33) {
			return intent.getParcelableArrayListExtra(name, clazz);
		}
		// Before 33 the elements are not checked against clazz.
		return (ArrayList<T>) intent.getParcelableArrayListExtra(name);
	}
}
