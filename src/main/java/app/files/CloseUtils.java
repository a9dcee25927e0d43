/*
 * Closes a resource that may be null. When an earlier exception is given, a failure from close()
 * is handed to ExceptionUtils.addSuppressed along with it instead of being thrown, so the first
 * error stays the primary one.
 */
package app.files;

import androidx.annotation.Nullable;

import java.io.Closeable;

import exceptions.ExceptionUtils;

public abstract class CloseUtils {
    public static final void closeSuppressed(@Nullable Closeable closeable, @Nullable Throwable exception) {
        try {
            if (closeable != null) {
                if (exception == null) {
                    closeable.close();
                } else {
                    try {
                        closeable.close();
                    } catch (final Throwable e) {
                        ExceptionUtils.addSuppressed(exception, e);
                    }
                }
            }
        } catch (Throwable t) {
            // Checked failures from close() are rethrown as they are, without being declared or
            // wrapped.
            throw CloseUtils.<RuntimeException>throwUnchecked(t);
        }
    }

    // Rethrows any throwable without declaring it as a checked exception.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
