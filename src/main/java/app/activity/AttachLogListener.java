/*
 * Handles the choice made in the attach-log dialog. Choosing item 0 runs LogFileCreatorTask behind
 * a busy dialog, and that task writes the log into files[0]. Any other choice unticks the report
 * form's checkbox. The fields carry the report data through to that task.
 */
package app.activity;

import android.widget.CheckBox;

import java.io.File;

import lib.widget.BusyDialogController;
import lib.widget.OptionDialogBuilder;

class AttachLogListener implements OptionDialogBuilder.OnItemClickListener {
    final CheckBox checkBox;
    final String deviceInfo;
    final String actionInfo;
    final String extraInfo;
    final File[] files;
    final ErrorPresenter presenter;

    AttachLogListener(ErrorPresenter presenter, File[] files, String deviceInfo, String actionInfo, String extraInfo, CheckBox checkBox) {
        this.presenter = presenter;
        this.files = files;
        this.deviceInfo = deviceInfo;
        this.actionInfo = actionInfo;
        this.extraInfo = extraInfo;
        this.checkBox = checkBox;
    }

    @Override
    public void onItemClick(OptionDialogBuilder alert, int which) {
        // The dialog is dismissed first in both cases.
        alert.dismissDialog();
        if (which == 0) {
            new BusyDialogController(this.presenter.getActivity()).runInBackground(new LogFileCreatorTask(this));
        } else {
            this.checkBox.setChecked(false);
        }
    }

}
