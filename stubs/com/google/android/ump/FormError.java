// Stand-in for the User Messaging Platform consent SDK (the consent service is not part of this
// build). Form error: getErrorCode() is the error code, getMessage() the message.
package com.google.android.ump;

public final class FormError {
    private final int code;
    private final String message;

    public FormError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getErrorCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
