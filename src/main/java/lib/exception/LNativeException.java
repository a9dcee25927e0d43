/*
 * Created by LException.wrap from an UnsatisfiedLinkError, which becomes the cause.
 */
package lib.exception;

/**
 * A failure of native code (for example a missing native library).
 */
public class LNativeException extends LException {

    public LNativeException(Throwable cause) {
        super(cause);
    }
}
