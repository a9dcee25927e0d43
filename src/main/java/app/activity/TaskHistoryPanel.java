/*
 * Holds the options panel for a batch task: it keeps the task's settings history in AppDatabase
 * and edits those settings in a dialog. bind loads or creates the history record for the task and
 * lets the ImageEffect set itself up against this panel; rows passed to addView are only
 * collected. showDialog then puts those rows in a scrolling dialog and, when the dialog closes,
 * saves the history and reports whether the user confirmed. clear drops the rows and unbinds the
 * task.
 */
package app.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.activity2.BaseActivity;
import app.database.AppDatabase;
import lib.widget.ErrorReporter;
import lib.widget.OptionDialogBuilder;
import lib.widget.ViewUtils;
import res.AttrIds;
import util.ResourceUtils;

public class TaskHistoryPanel extends OptionPanel {

    public interface OnDismissListener {
        void onDismiss(boolean saved);
    }

    /**
     * Wraps taskHistory; both are passed to OptionPanel.saveTask when the dialog closes.
     */
    private SaveOptions history;

    private String historyKey;

    private AppDatabase.PresetRecord taskHistory;

    private TextView titleView;

    /**
     * Row views in the order addView received them; getView indexes into this list.
     */
    private final ArrayList rowViews = new ArrayList();

    public TaskHistoryPanel(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void addView(View row) {
        this.rowViews.add(row);
    }

    @Override
    public View getView(int rowIndex) {
        // Returns null for any index outside the collected rows.
        if (rowIndex < 0 || rowIndex >= this.rowViews.size()) {
            return null;
        }
        return (View) this.rowViews.get(rowIndex);
    }

    /**
     * Does nothing while titleView is null; highlight picks the theme's highlight color, otherwise
     * the primary text color is used.
     */
    public void setTitle(String title, boolean highlight) {
        if (this.titleView != null) {
            this.titleView.setText(title);
            int colorAttr;
            if (highlight) {
                colorAttr = AttrIds.highlightColor;
            } else {
                colorAttr = android.R.attr.textColorPrimary;
            }
            this.titleView.setTextColor(ResourceUtils.getColorFromAttr(getContext(), colorAttr));
        }
    }

    public void clear() {
        this.rowViews.clear();
        this.titleView = null;
        super.bindTask(null);
    }

    public void bind(final ImageEffect listener, final AppDatabase.PresetRecord record) {
        // Rows are cleared first so that a second bind does not keep rows from the previous task.
        this.rowViews.clear();
        // The key depends on the task id, so task id 7 gives "Batch.TaskHistory.7"; only the first
        // stored record is used, and a new empty record is created when none exists.
        this.historyKey = "Batch.TaskHistory." + listener.getTaskId();
        List records = AppDatabase.getInstance().getPresets(this.historyKey);
        if (records.size() > 0) {
            this.taskHistory = (AppDatabase.PresetRecord) records.get(0);
        } else {
            this.taskHistory = new AppDatabase.PresetRecord();
        }
        this.history = new SaveOptions(this.taskHistory);
        // The task is attached and given the history record before any saved params are loaded,
        // and prepare runs last.
        listener.attach(this, getCallback());
        listener.setTaskRecord(this.taskHistory);
        if (record != null) {
            listener.loadParams(record);
        }
        listener.prepare(this, getActivity(), false);
    }

    public void showDialog(final OnDismissListener onDismiss) {
        final BaseActivity activity = getActivity();
        final ImageEffect listener = getTask();

        ScrollView pickButtonArea = new ScrollView(activity);
        LinearLayout rowsContainer = new LinearLayout(activity);
        rowsContainer.setOrientation(LinearLayout.VERTICAL);
        rowsContainer.setFocusableInTouchMode(true);
        pickButtonArea.addView(rowsContainer);

        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Leaves an 8dp gap below each row.
        rowParams.bottomMargin = ResourceUtils.dpToPx(activity, 8);

        ArrayList rows = this.rowViews;
        for (int i = 0; i < rows.size(); i++) {
            View row = (View) rows.get(i);
            // A row may still sit in an earlier dialog's container, and a view with a parent
            // cannot be added elsewhere, so each row is detached first.
            ViewUtils.removeFromParent(row);
            rowsContainer.addView(row, rowParams);
        }

        // A one-element array lets the anonymous listeners set and read the confirm flag.
        final boolean[] confirmed = new boolean[]{false};
        OptionDialogBuilder dialogBuilder = new OptionDialogBuilder(activity);
        dialogBuilder.setTitle(listener.getTitle());
        dialogBuilder.setButtonText(1, ResourceUtils.getString(activity, 74));
        dialogBuilder.setButtonText(0, ResourceUtils.getString(activity, 48));
        dialogBuilder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onClick(OptionDialogBuilder dialog, int which) {
                // Button 0 confirms. A validation error is shown and keeps the dialog open; the
                // dialog closes only when validate returns null.
                if (which == 0) {
                    String error = listener.validate(TaskHistoryPanel.this);
                    if (error != null) {
                        ErrorReporter.showErrorText(activity, error);
                    } else {
                        confirmed[0] = true;
                        dialog.dismissDialog();
                    }
                } else {
                    dialog.dismissDialog();
                }
            }
        });
        dialogBuilder.setDismissListener(new OptionDialogBuilder.OnDismissListener() {
            @Override
            public void onDismiss(OptionDialogBuilder dialog) {
                // validate runs again only if the confirm button did not already run it.
                // History is saved either way, and the callback is told whether the user
                // confirmed.
                if (!confirmed[0]) {
                    listener.validate(TaskHistoryPanel.this);
                }
                OptionPanel.saveTask(listener, history, historyKey, taskHistory);
                onDismiss.onDismiss(confirmed[0]);
            }
        });
        dialogBuilder.setCustomView(pickButtonArea);
        dialogBuilder.setSizePercent(460, 0);
        dialogBuilder.show();
    }
}
