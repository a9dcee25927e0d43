/*
 * Marks external storage as mounted read-only; it carries no message.
 */
package lib.exception;

/**
 * External storage is mounted read-only.
 */
public class LExternalStorageReadOnlyException extends LException {

    public LExternalStorageReadOnlyException() {
        super();
    }
}
