/*
 * Wraps Throwable.addSuppressed so that self-suppression, which would throw
 * IllegalArgumentException, is skipped.
 */
package exceptions;

public abstract class ExceptionUtils {

	/**
	 * Attaches suppressed to exception; the same instance is not attached to itself.
	 */
	public static void addSuppressed(Throwable exception, Throwable suppressed) {
		if (exception != suppressed) {
			exception.addSuppressed(suppressed);
		}
	}
}
