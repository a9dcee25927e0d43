/*
 * The app's checked exception, with extra fields for error reporting. wrap turns any throwable
 * into an LException and maps a few platform errors to subclasses. The code, detail lines,
 * reportable flag and ErrnoHandler action are set on the instance afterwards, and getDetail and
 * getMessage(Context) build the report and display text from them. The many similarly named
 * getters and setters are aliases that each delegate to one implementation.
 */
package lib.exception;

import android.content.Context;

import java.io.FileNotFoundException;

import app.errno.ErrnoHandler;

/**
 * The app's checked exception. Besides the message and cause it carries an error code (also the
 * FAQ anchor the error dialog links to), extra detail lines for reports, whether a bug report is
 * offered, and an optional action (ErrnoHandler) the error dialog shows as a button.
 */
public class LException extends Exception {

    private String code;
    /**
     * Defaults to true, so a report is offered unless setReportable(false) is called.
     */
    private boolean reportable = true;
    private ErrnoHandler action;
    /**
     * Detail lines, joined by newlines as they are added.
     */
    private final StringBuilder details = new StringBuilder();

    public LException() {
        super();
    }

    public LException(String message) {
        super(message);
    }

    public LException(Throwable cause) {
        super(cause);
    }

    public LException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Returns an LException as is; known throwables become the matching subclass, anything else
     * is wrapped as the cause of a plain LException.
     */
    public static LException wrap(Throwable throwable) {
        // An existing LException is returned as the same instance, keeping its code and details.
        if (throwable instanceof LException) {
            return (LException) throwable;
        }
        if (throwable instanceof FileNotFoundException) {
            // The FileNotFoundException's message becomes this exception's message, which
            // LFileNotFoundException treats as the path.
            return new LFileNotFoundException(throwable.getMessage(), throwable);
        }
        if (throwable instanceof OutOfMemoryError) {
            return new LOutOfMemoryException(throwable);
        }
        if (throwable instanceof UnsatisfiedLinkError) {
            return new LNativeException(throwable);
        }
        if (throwable instanceof UnsupportedOperationException) {
            return new LUnsupportedOperationException(throwable);
        }
        // Exception(Throwable) sets the message to the cause's toString, so a wrapped throwable
        // always yields a message.
        return new LException(throwable);
    }

    public static LException from(Throwable throwable) {
        return wrap(throwable);
    }

    public static LException fromThrowable(Throwable throwable) {
        return wrap(throwable);
    }

    /**
     * A missing file, reported with the path (or uri) that was asked for.
     */
    public static LException wrapWithPath(FileNotFoundException exception, String path) {
        return new LFileNotFoundException(path, exception);
    }

    public static LException fromFileNotFound(FileNotFoundException exception, String path) {
        return wrapWithPath(exception, path);
    }

    // Error code, also used as the FAQ anchor.

    public void setCode(String code) {
        this.code = code;
    }

    public void setErrorCode(String code) {
        setCode(code);
    }

    public void setErrorKey(String code) {
        setCode(code);
    }

    public void setTag(String code) {
        setCode(code);
    }

    public String getCode() {
        return code;
    }

    public String getFaqAnchor() {
        return code;
    }

    // Report and action

    public void setReportable(boolean reportable) {
        this.reportable = reportable;
    }

    public boolean isReportable() {
        return reportable;
    }

    public void setAction(ErrnoHandler action) {
        this.action = action;
    }

    public ErrnoHandler getErrnoHandler() {
        return action;
    }

    // Details

    public void addDetail(String detail) {
        // There is no separator before the first line, so the details never start with a newline;
        // addDetail("size", "0") adds the line size=0.
        if (details.length() > 0) {
            details.append('\n');
        }
        details.append(detail);
    }

    public void addDetail(String key, String value) {
        addDetail(key + "=" + value);
    }

    public void putDetail(String key, String value) {
        addDetail(key, value);
    }

    public void addInfo(String key, String value) {
        addDetail(key, value);
    }

    /**
     * Replaces the detail lines added so far.
     */
    public void setDetail(String detail) {
        // Clearing first makes this a replacement; null leaves the details empty.
        details.setLength(0);
        if (detail != null) {
            details.append(detail);
        }
    }

    /**
     * The code, the added detail lines and the cause, one a line; null when there is none.
     */
    public String getDetail() {
        // For example, code E1, one detail size=0 and an IOException cause give three lines:
        // code=E1, size=0 and the cause's toString.
        StringBuilder sb = new StringBuilder();
        if (code != null) {
            sb.append("code=").append(code);
        }
        if (details.length() > 0) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(details);
        }
        Throwable cause = getCause();
        if (cause != null) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(cause);
        }
        // Returns null rather than an empty string when there is no code, detail or cause.
        return sb.length() > 0 ? sb.toString() : null;
    }

    public String getErrorDetail() {
        return getDetail();
    }

    public String getDetailText() {
        return getDetail();
    }

    public String getErrorTitle() {
        return getDetail();
    }

    public String getExtraInfo() {
        return getDetail();
    }

    // Text shown to the user

    /**
     * The message, else the cause's message, else the class name.
     */
    public String getMessage(Context context) {
        // An LException created with no arguments and no cause has a null message, so it falls
        // back to its simple class name, for example LOutOfMemoryException.
        String message = getMessage();
        if (message == null || message.isEmpty()) {
            Throwable cause = getCause();
            message = cause != null ? cause.getMessage() : null;
            if (message == null || message.isEmpty()) {
                message = (cause != null ? cause : this).getClass().getSimpleName();
            }
        }
        return message;
    }

    public String getDisplayMessage(Context context) {
        return getMessage(context);
    }

    /**
     * The given message when there is one, else this exception's own text.
     */
    public CharSequence getDisplayMessage(Context context, CharSequence message) {
        // A null message falls back to getMessage(context); an empty one is returned as it is.
        return message != null ? message : getMessage(context);
    }

    public String getTitleText(Context context) {
        return getMessage(context);
    }

    public String getErrorText(Context context) {
        return getMessage(context);
    }

    public String getErrorMessage(Context context) {
        return getMessage(context);
    }
}
