/*
 * The path is the message, so getMessage(Context) shows it; a null path falls back the way
 * LException does.
 */
package lib.exception;

/**
 * A file that could not be found or opened; the message is its path or uri (may be null).
 */
public class LFileNotFoundException extends LException {

    public LFileNotFoundException(String path) {
        super(path);
    }

    public LFileNotFoundException(String path, Throwable cause) {
        super(path, cause);
    }
}
