/*
 * Thrown for images that cannot be decoded; only the message is kept, with no cause.
 */
package lib.exception;

/**
 * An image that could not be decoded; the message names it (may be null).
 */
public class LImageDecodeException extends LException {

    public LImageDecodeException(String message) {
        super(message);
    }
}
