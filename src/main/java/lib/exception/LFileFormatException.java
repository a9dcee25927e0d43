/*
 * Records the expected format and the file path, and builds the message from both, for example
 * "Invalid PNG file: /a.png".
 */
package lib.exception;

/**
 * A file whose content is not of the expected format.
 */
public class LFileFormatException extends LException {

    private final String format;
    private final String path;

    public LFileFormatException(String format, String path) {
        super("Invalid " + format + " file: " + path);
        this.format = format;
        this.path = path;
    }

    public String getFormat() {
        return format;
    }

    public String getPath() {
        return path;
    }
}
