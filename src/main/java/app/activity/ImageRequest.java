package app.activity;

/**
 * One image of a batch run: the source item, where the result goes, the sizes seen along the way,
 * and, once done, the line the progress log shows for it (a header, a result or an error).
 */
public class ImageRequest {
    /** The source image. */
    public MediaItem source;
    /** The source's name, shown in the log. */
    public String title;
    /** The file written, and for a rename the path the source moves to. */
    public String outputPath;
    public String targetPath;
    /** The output's file name, shown after the source's name. */
    public String name;
    public SaveOptions saveOptions;

    /** The size of the decoded source, then of each step's output. */
    public int sourceWidth;
    public int sourceHeight;
    public int width;
    public int height;

    /** The log line: a header (message alone) or a result, an error when isError. */
    public boolean isHeader;
    public boolean isError;
    public String message;
    public String detail;
    /** The error's key for the help page, and the error ids the run collects. */
    public String errorId;
    public String id;
    /** Percent of the run done. */
    public int progress;

    public ImageRequest(MediaItem source, SaveOptions saveOptions) {
        this.source = source;
        this.saveOptions = saveOptions;
        this.title = source != null ? source.displayName : null;
    }
}
