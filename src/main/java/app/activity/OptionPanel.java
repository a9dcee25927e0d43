/*
 * Holds one task, the views it added in order and a lazily built container, all kept until
 * onDestroy. The status, pause and progress hooks do nothing here and are for subclasses, while
 * onActivityResult forwards to the bound task. The static saveTask and saveRecord write the task's
 * parameters and save options into one preset record and store it under a key in AppDatabase,
 * independent of any panel instance.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import app.activity2.BaseActivity;
import app.database.AppDatabase;
import log.Log2;

/**
 * The place a batch task (ImageEffect) shows its options and reports its run: the task adds its
 * option views (addView) and reads them back (getView); a run reports each image (onProgress), a
 * status line (setStatus) and its end (setPaused). The panel holds the task it was given.
 */
public abstract class OptionPanel {
    private final BaseActivity activity;
    private final ArrayList<View> views = new ArrayList<>();
    private ImageEffect task;
    private LinearLayout container;

    public OptionPanel(BaseActivity activity) {
        this.activity = activity;
    }

    public BaseActivity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public ImageEffect getTask() {
        return task;
    }

    public void bindTask(ImageEffect task) {
        this.task = task;
    }

    /**
     * The layout the task's views are shown in, for the task to keep.
     */
    public LinearLayout getCallback() {
        // Built on the first call and returned unchanged afterwards, so the task always gets the
        // same container.
        if (container == null) {
            container = new LinearLayout(activity);
            container.setOrientation(LinearLayout.VERTICAL);
        }
        return container;
    }

    public void addView(View view) {
        // getView indexes follow the order of addView calls, starting at 0; adding the same view
        // twice stores it twice.
        views.add(view);
    }

    /**
     * The view added at index, or null.
     */
    public View getView(int index) {
        // An index out of range, such as -1 or size(), returns null rather than throwing.
        if (index < 0 || index >= views.size()) {
            return null;
        }
        return views.get(index);
    }

    public void setStatus(String status, boolean isError) {
    }

    /**
     * Called when the run stops (true) or goes on.
     */
    public void setPaused(boolean paused) {
    }

    /**
     * One image is done, or a header line is shown.
     */
    public void onProgress(ImageRequest request) {
    }

    /**
     * Hands a result for the task's own request (a picker it started) to the task.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (task != null) {
            // Passes this panel, so the task can answer through it.
            task.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    /**
     * Reports the error ids a run ended with, one event each.
     */
    protected void saveErrors(ArrayList ids) {
        for (Object id : ids) {
            // Null entries are skipped; id 7 is logged as batch-error-7.
            if (id != null) {
                services.Analytics.logEvent(activity, "batch-error-" + id);
            }
        }
    }

    public void onDestroy() {
        if (task != null) {
            // After release the task is dropped, so a later getTask gives null and
            // onActivityResult does nothing.
            task.release();
        }
        task = null;
        views.clear();
    }

    /**
     * Keeps the task's parameters and the save options in record, as the newest history entry of
     * key.
     */
    public static void saveTask(ImageEffect task, SaveOptions options, String key, AppDatabase.PresetRecord record) {
        try {
            task.saveParams(record);
            if (options != null) {
                options.writeTo(record);
            }
        } catch (Exception e) {
            Log2.logException(e);
        }
        saveRecord(key, record);
    }

    /**
     * Stores record as the one entry of key: updated when it is stored already, else inserted.
     */
    public static void saveRecord(String key, AppDatabase.PresetRecord record) {
        AppDatabase db = AppDatabase.getInstance();
        List<AppDatabase.PresetRecord> stored = db.getPresets(key);
        // Updates only when an entry of this key already has the same id. An id of 5 among stored
        // ids 1 and 2, or any negative id, falls through to an insert.
        if (record.id >= 0) {
            for (AppDatabase.PresetRecord r : stored) {
                if (r.id == record.id) {
                    db.updatePreset(record);
                    return;
                }
            }
        }
        // A new entry is named after its key.
        record.name = key;
        db.insertPreset(key, record);
    }
}
