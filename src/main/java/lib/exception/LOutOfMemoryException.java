/*
 * Created by LException.wrap from an OutOfMemoryError; the no-argument form has neither a cause
 * nor a message.
 */
package lib.exception;

/**
 * Not enough memory for the operation.
 */
public class LOutOfMemoryException extends LException {

    public LOutOfMemoryException() {
        super();
    }

    public LOutOfMemoryException(Throwable cause) {
        super(cause);
    }
}
