/*
 * Opens the file chooser when the path button is clicked, starting at the current path with
 * request code 8000. The StoragePickCallback it passes writes the choice back into the same path
 * array and button.
 */
package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import app.activity2.BaseActivity;
import app.dialog.FileChooser;

class StoragePickListener implements View.OnClickListener{
    StoragePickListener(SaveSettingsHelper owner, Context context, String[] path, Button pathButton) {this.owner=owner;this.context=context;this.path=path;this.pathButton=pathButton;}
    final SaveSettingsHelper owner;
    final Context context;
    final String[] path;
    final Button pathButton;
    @Override
    public void onClick ( View v ) {
        FileChooser.pickFile(BaseActivity.requireActivity(context), 8000, path[0], new StoragePickCallback(this));
    }
}
