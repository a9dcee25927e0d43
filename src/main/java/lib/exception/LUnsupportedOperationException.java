/*
 * Created by LException.wrap from an UnsupportedOperationException, which is kept as the cause.
 */
package lib.exception;

/**
 * An operation the platform or provider does not support.
 */
public class LUnsupportedOperationException extends LException {

    public LUnsupportedOperationException(Throwable cause) {
        super(cause);
    }
}
