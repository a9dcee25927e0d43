/*
 * Sets up a log view above a disabled close button. Only on first creation with the import action
 * does it open the system document picker, which allows several files of any type. The picked URIs
 * are routed three ways: none cancels and finishes, a single .zip goes to FontImportTask, and
 * anything else goes to FontCopyTask, whose progress and messages feed the log view. When the copy
 * completes, the font cache is cleared, FontManager is told to refresh, RESULT_OK with the "dir"
 * extra is set and the close button is enabled; onDestroy cancels a copy still running.
 */
package app.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Locale;

import app.media.StorageUtils;
import lib.widget.ProgressLogView;
import lib.widget.ViewUtils;
import shape.FontCache;
import shape.FontInfo;
import util.ResourceUtils;

/**
 * Imports fonts into the font directory: with the action "Import" it lets the user pick font
 * files (.ttf, .otf, or .zip archives of them) and copies them into the folder named by the extra
 * "dir" (a subfolder of the font directory, "" for the directory itself), showing the copy log;
 * a zip archive picked alone goes to FontImportTask, with its own progress dialog.
 * The result is RESULT_OK with an intent once something was copied.
 */
public class FontActivity extends BaseActivity {

    public static final String ACTION_IMPORT = "Import";
    /**
     * Request code for the picker; its result comes back through the callback object rather than
     * onActivityResult.
     */
    private static final int REQUEST_PICK = 7001;

    private ProgressLogView logView;
    private Button closeButton;
    /**
     * Non-null only while a copy runs. It is cleared on completion, so onDestroy cancels only a
     * live task.
     */
    private FontCopyTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup container = getContentLayout();
        getAppBar().bindTitle(ResourceUtils.getString(this, 319));

        LinearLayout vertical = new LinearLayout(this);
        vertical.setOrientation(LinearLayout.VERTICAL);
        int padding = ResourceUtils.dpToPx(this, 8);
        vertical.setPadding(padding, padding, padding, padding);
        container.addView(vertical, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        logView = new ProgressLogView(this);
        vertical.addView(logView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        closeButton = ViewUtils.createAppCompatWidget(this);
        closeButton.setText(ResourceUtils.getString(this, 48));
        // Enabled only once the import has settled: in the zip branch, when the copy completes, or
        // when the font directory is missing.
        closeButton.setEnabled(false);
        closeButton.setOnClickListener(v -> finish());
        vertical.addView(closeButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The saved-state check keeps a recreated activity from opening the picker a second time.
        if (savedInstanceState == null && ACTION_IMPORT.equals(getIntent().getAction())) {
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            // Any type is accepted. Only the display name decides below whether a single pick is
            // handled as a zip.
            pick.setType("*/*");
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResultWithCallback(pick, REQUEST_PICK, new ActivityResultCallback() {
                @Override
                public void onResult(int resultCode, Intent data) {
                    ArrayList<Uri> uris = new ArrayList<>();
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        // With multiple selection, the picks arrive in the ClipData, while a
                        // single pick may come only through getData. Both are read, and items
                        // without a URI are skipped.
                        ClipData clip = data.getClipData();
                        if (clip != null) {
                            for (int i = 0; i < clip.getItemCount(); i++) {
                                if (clip.getItemAt(i).getUri() != null) {
                                    uris.add(clip.getItemAt(i).getUri());
                                }
                            }
                        } else if (data.getData() != null) {
                            uris.add(data.getData());
                        }
                    }
                    // The list is also empty when the picker was cancelled or returned no data, so
                    // both cases end with RESULT_CANCELED.
                    if (uris.isEmpty()) {
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    } else if (uris.size() == 1 && StorageUtils.getDisplayName(FontActivity.this, uris.get(0)).toLowerCase(Locale.US).endsWith(".zip")) {
                        // A zip archive: its .ttf and .otf entries, with the import's own progress dialog.
                        FontImportTask.startImport(FontActivity.this, uris.get(0));
                        // The result is set here without waiting for any completion callback, and
                        // the close button is enabled at once. Several zips picked together, or a
                        // zip picked with other files, take the copy path instead.
                        setResult(Activity.RESULT_OK, new Intent().putExtra("dir", getIntent().getStringExtra("dir")));
                        closeButton.setEnabled(true);
                    } else {
                        importFonts(uris);
                    }
                }

                @Override
                public void onError(Exception exception) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });
        }
    }

    private void importFonts(ArrayList<Uri> uris) {
        String fontDir = FontInfo.getFontDirectory(this);
        // With no font directory, the log shows the message and the error state and the close
        // button is enabled. No result is set, so the activity's default result stays in place.
        if (fontDir == null) {
            logView.appendText(ResourceUtils.getString(this, 28));
            logView.showErrorState(false);
            closeButton.setEnabled(true);
            return;
        }
        String subDir = getIntent().getStringExtra("dir");
        logView.setIndeterminate(false);
        // A missing "dir" extra becomes "", the font directory itself.
        task = new FontCopyTask(this, uris, fontDir, subDir != null ? subDir : "", new FontCopyTask.Callback() {
            @Override
            public void onProgress(int progress, CharSequence message) {
                logView.setProgress(progress);
                logView.appendText(message);
            }

            @Override
            public void onComplete(boolean hasErrors, String errorMessage, boolean isStarting) {
                // Calls with isStarting set are ignored; only the final call clears the task and
                // sets the result.
                if (isStarting) {
                    return;
                }
                task = null;
                // The cache is cleared and a refresh is marked so that newly copied fonts are read
                // again. RESULT_OK is set even when hasErrors is true.
                FontCache.getInstance().clear();
                FontManager.markRefreshPending();
                if (hasErrors) {
                    logView.showErrorState(false);
                }
                setResult(Activity.RESULT_OK, new Intent().putExtra("dir", getIntent().getStringExtra("dir")));
                closeButton.setEnabled(true);
            }
        });
        task.onPreExecute();
        task.execute();
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops a running copy from reporting into the log view of a destroyed
        // activity.
        if (task != null) {
            task.cancel();
            task = null;
        }
        super.onDestroy();
    }
}
