/*
 * An LException whose message is built from the errno's description, with the number kept for
 * getErrno.
 */
package lib.exception;

import app.errno.Errno;

/**
 * A failure with a POSIX errno (see app.errno.Errno), optionally naming the operation.
 */
public class LErrnoException extends LException {

    private final int errno;

    public LErrnoException(int errno) {
        super(Errno.describeErrno(errno));
        this.errno = errno;
    }

    public LErrnoException(int errno, String detail) {
        // The message is the description followed by ": detail", or the description alone when
        // detail is null.
        super(detail != null ? Errno.describeErrno(errno) + ": " + detail : Errno.describeErrno(errno));
        this.errno = errno;
    }

    public LErrnoException(int errno, Throwable cause) {
        super(Errno.describeErrno(errno), cause);
        this.errno = errno;
    }

    public LErrnoException(String operation, int errno, String detail) {
        // For example, operation "open" and detail "x.jpg" give "open failed: <description>:
        // x.jpg".
        super(operation + " failed: " + Errno.describeErrno(errno) +
                (detail != null ? ": " + detail : ""));
        this.errno = errno;
    }

    public int getErrno() {
        return errno;
    }
}
