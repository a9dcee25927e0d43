/*
 * Wraps the cause of a credentials failure; its message is the cause's toString.
 */
package lib.exception;

/**
 * A document that needs a (different) password.
 */
public class LInvalidCredentialsException extends LException {

    public LInvalidCredentialsException(Throwable cause) {
        super(cause);
    }
}
