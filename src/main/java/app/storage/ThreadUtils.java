/*
 * Sleeps without a checked exception, leaving a wake-up by interrupt visible on the thread.
 */
package app.storage;

public abstract class ThreadUtils {

	/**
	 * Sleeps for the given time. An interrupt ends the sleep early and is kept set on the thread.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Catching the exception clears the interrupt status, so it is set again for loops
			// that check it later.
			Thread.currentThread().interrupt();
		}
	}
}
