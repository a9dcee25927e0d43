/*
 * Answers true for a null or empty list, so the caller drops that batch.
 */
package app.activity;

import android.content.Context;

import java.util.List;

/**
 * Checks a batch of picked uris before a list takes them: a missing or empty batch is skipped.
 */
abstract class UriListGuard {

	static boolean shouldSkip(Context context, List uris) {
		return uris == null || uris.isEmpty();
	}
}
