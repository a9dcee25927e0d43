/*
 * Picks a GIF through the shared tool screen and runs an extraction task that streams each decoded
 * frame back; every frame is appended both to the frames list and to a thumbnail grid. The save
 * dialog's task gets a copy of that list. The list, the grid and extractTask are shared state:
 * opening a new GIF cancels running work and empties the list and the grid before the next
 * extraction starts. The save button stays off while extraction runs or no frame exists. The
 * thumbnail loader follows the activity's resume, pause and destroy calls.
 */
package app.activity;

import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import app.dialog.StorageFileChecker;
import app.media.DeviceInfo;
import app.media.StorageUtils;
import app.storage.BackgroundTask;
import image.ImageLoader;
import lib.widget.BusyDialogController;
import lib.widget.ErrorReporter;
import lib.widget.ViewUtils;
import util.ResourceUtils;

/**
 * The GIF frame extractor of the Tools screen: a picked GIF is split into its frames
 * (GifFrameExtractTask), which are shown in a grid and saved as images into a chosen folder, named
 * from a template with a numbered suffix (GifFrameSaveTask).
 */
public class ToolGifFrameActivity extends ToolOutputActivity {
    private static final String PATH = "Tool.GifFrame";
    private static final int REQUEST_OPEN = 5060;

    /**
     * Kept in the same order as the grid cells; its size gives each new cell's shown number, so it
     * only grows through addFrame.
     */
    private final ArrayList<MediaItem> frames = new ArrayList<>();
    private Uri sourceUri;
    private String sourceName;
    private GridLayout frameGrid;
    private ImageLoader thumbLoader;
    /**
     * Set while an extraction runs and cleared when the task finishes or is cancelled;
     * updateButtons reads it to keep saving off until all frames are in.
     */
    private GifFrameExtractTask extractTask;

    public ToolGifFrameActivity() {
        // Passes the tool path, the open request code and the GIF mime type, which the base uses
        // for the picker and as the prefix of the stored dialog values.
        super(PATH, REQUEST_OPEN, "image/gif", 296);
    }

    @Override
    void addContent(ViewGroup layout) {
        int thumbSize = ResourceUtils.dpToPx(this, 96);
        thumbLoader = new ImageLoader(this, thumbSize, thumbSize);

        ScrollView scrollView = new ScrollView(this);
        frameGrid = new GridLayout(this);
        // Columns fit whole cells across the screen, each cell being the thumbnail plus 8 dp of
        // margin (4 dp on each side, from addFrame); e.g. a 1080 px screen at 3x density gives 288
        // + 24 = 312 px per cell and 1080 / 312 = 3 columns, and max keeps one column on narrow
        // screens.
        frameGrid.setColumnCount(Math.max(1, DeviceInfo.getScreenWidthPx(this) / (thumbSize + ResourceUtils.dpToPx(this, 8))));
        scrollView.addView(frameGrid);
        // Height 0 with weight 1 lets the grid fill the space left above the button row, which the
        // base class adds after this.
        layout.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    }

    @Override
    void open(Uri uri) {
        openGif(uri);
    }

    @Override
    Uri getOpenUri() {
        return sourceUri;
    }

    /**
     * Extracts the frames of the GIF at uri, replacing the frames shown.
     */
    void openGif(final Uri uri) {
        if (Lifecycle.isBlocked(this, uri)) {
            return;
        }
        // Stops any save and extraction before the shared list and grid are reset for the new GIF.
        cancelTasks();
        sourceUri = uri;
        sourceName = StorageUtils.getDisplayName(this, uri);
        frames.clear();
        frameGrid.removeAllViews();
        // The list is now empty, so saving is turned off until a frame arrives.
        updateButtons();

        final BusyDialogController busy = new BusyDialogController(this);
        busy.show();
        extractTask = new GifFrameExtractTask(this, new MediaItem(uri.toString(), uri, 0),
                new GifFrameExtractTask.GifFrameListener() {
                    @Override
                    public void onFinished(String title, String message, boolean cancelled) {
                        busy.dismiss();
                        extractTask = null;
                        updateButtons();
                        // A null title means no error; errors are shown only when the task was not
                        // cancelled, with any message below the title after a blank line.
                        if (title != null && !cancelled) {
                            ErrorReporter.showErrorText(ToolGifFrameActivity.this,
                                    message != null ? title + "\n\n" + message : title);
                        }
                    }

                    @Override
                    public void onFrameReady(int frameIndex, MediaItem frame) {
                        // A null frame comes with an error, reported when the task ends.
                        if (frame != null) {
                            addFrame(frame);
                        }
                    }
                });
        extractTask.execute();
    }

    private void addFrame(MediaItem frame) {
        frames.add(frame);
        int thumbSize = ResourceUtils.dpToPx(this, 96);
        int margin = ResourceUtils.dpToPx(this, 4);
        LinearLayout cell = new LinearLayout(this);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        cell.addView(image, new LinearLayout.LayoutParams(thumbSize, thumbSize));
        TextView label = ViewUtils.createTextViewWithGravity(this, Gravity.CENTER);
        // Frame files are named by their index; the shown number starts at 1.
        label.setText("#" + frames.size());
        cell.addView(label);
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        lp.setMargins(margin, margin, margin, margin);
        frameGrid.addView(cell, lp);
        // The thumbnail is loaded from the frame's path into the cell that is already in the grid.
        thumbLoader.load(frame.path, image);
        updateButtons();
    }

    private void updateButtons() {
        // Enabled only with at least one frame and no extraction running; called after every
        // change to either.
        saveButton.setEnabled(!frames.isEmpty() && extractTask == null);
    }

    /**
     * The output dialog: folder, file name template with a numbered suffix, and overwrite; every
     * frame is then saved with a progress log.
     */
    @Override
    void showOutputDialog() {
        OutputOptions options = new OutputOptions();
        // Suffix numbering starts at 0, so file numbers run one below the numbers shown in the
        // grid.
        options.addRows(0);
        options.show(new OutputListener() {
            @Override
            BackgroundTask createSaveTask(OutputOptions options, StorageFileChecker checker, final SaveProgress log) {
                // The task gets its own copy of the list, so opening another GIF while saving does
                // not change what is saved; without a display name the base name is frame.
                return new GifFrameSaveTask(ToolGifFrameActivity.this, sourceName != null ? sourceName : "frame",
                        new ArrayList<>(frames), options.getDirectory(), options.getFileTemplate(), options.suffixItem,
                        options.isOverwrite(), checker, new GifFrameSaveTask.FrameSaveCallback() {
                            @Override
                            public void onProgress(int progress, CharSequence status) {
                                log.onProgress(progress, status);
                            }

                            @Override
                            public void onRunStateChanged(boolean hasError, String firstOutput, boolean cancelled) {
                                // The log is marked ok only when the run had neither an error nor
                                // a cancel; firstOutput is passed on as the log's error id.
                                log.onEnd(firstOutput, !hasError && !cancelled);
                            }
                        });
            }
        });
    }

    /**
     * Called before a new GIF is opened and on destroy.
     */
    private void cancelTasks() {
        cancelSave();
        if (extractTask != null) {
            extractTask.cancel();
            extractTask = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        thumbLoader.resume();
    }

    @Override
    protected void onPause() {
        thumbLoader.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        cancelTasks();
        // Tasks are cancelled before the loader is released.
        thumbLoader.release();
        super.onDestroy();
    }
}
