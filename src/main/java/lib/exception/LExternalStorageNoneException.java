/*
 * External storage is unavailable; the state string given becomes the exception's message.
 */
package lib.exception;

/**
 * External storage is not available; the message is its state (Environment.MEDIA_*).
 */
public class LExternalStorageNoneException extends LException {

    public LExternalStorageNoneException(String state) {
        super(state);
    }
}
