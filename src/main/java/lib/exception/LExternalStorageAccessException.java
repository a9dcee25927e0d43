/*
 * Thrown when external storage is present but access to it is denied; it carries no message.
 */
package lib.exception;

/**
 * External storage exists but cannot be accessed (no permission).
 */
public class LExternalStorageAccessException extends LException {

    public LExternalStorageAccessException() {
        super();
    }
}
