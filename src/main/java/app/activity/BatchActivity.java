package app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import ads.InterstitialManager;
import app.activity2.RestoreParam;
import res.DrawableIds;
import util.ResourceUtils;

/**
 * The batch screen of the main screen: images are collected in the list, an operation is picked
 * (DividerLayout), and BatchWorker shows its options and the save options, then runs it on every
 * image of the list, each result saved.
 */
public class BatchActivity extends MediaPickerActivity {
    private ImageButton runButton;
    private BatchWorker worker;

    @Override
    protected void initViews() {
        worker = new BatchWorker(this);
        runButton = addButton(ResourceUtils.getDrawable(this, ResourceUtils.getIconId(this, DrawableIds.ic_check_bold)));
        runButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTaskPicker();
            }
        });
        setSelectAll(true);
    }

    private void showTaskPicker() {
        DividerLayout.showPicker(this, false, new DividerLayout.LoadListener() {
            @Override
            public void onLoaded(BatchTaskInfo item) {
                ImageEffect task = item.createTask(BatchActivity.this);
                if (task != null) {
                    worker.start(task, getAllItems());
                }
            }
        });
    }

    @Override
    protected String getTitleText() {
        return ResourceUtils.getString(this, 217);
    }

    @Override
    protected String getTag() {
        return "Batch";
    }

    @Override
    protected String getStateKey() {
        return "batch";
    }

    @Override
    protected void onSelectionChanged() {
        runButton.setEnabled(getItemCount() > 0);
    }

    @Override
    protected void onOtherResult(int requestCode, int resultCode, Intent data) {
        // Results of pickers the running task's options started.
        worker.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreParams(RestoreParam params) {
        worker.onResultReceived(this, params);
    }

    @Override
    protected void onSaveState(Bundle outState) {
        worker.saveState(outState);
    }

    @Override
    protected void releaseResources() {
        worker.onDestroy();
    }

    @Override
    protected InterstitialManager createStatusView() {
        Intent intent = getIntent();
        if (intent != null && intent.getBooleanExtra("FROM_MAIN_ACTIVITY", false)) {
            return new InterstitialManager(this, 2, ResourceUtils.getString(this, 217), null, true);
        }
        return super.createStatusView();
    }
}
