/*
 * Creates Handlers on the main looper, or posts a Runnable to the main thread at once or after a
 * delay; each call builds a new Handler.
 */
package app.storage;

import android.os.Handler;
import android.os.Looper;

public abstract class MainThread {
	public static Handler
	createMainHandler() {
		return new Handler(Looper.getMainLooper());
	}
	
	public static boolean
	post2(Runnable r) {
		return (new Handler(Looper.getMainLooper()))
			.post(r);
	}
	
	public static boolean
	postDelayed2(Runnable r, long delayMillis) {
		return (new Handler(Looper.getMainLooper()))
			.postDelayed(r, delayMillis);
	}
}
