/*
 * Opens the file picker with request code 8000, starting from the directory in paths[0]. The
 * result goes to a DirectoryPickCallback, which updates that slot, the button text and the
 * overwrite checkbox. chooseDirectory handles a result restored under the same code.
 */
package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import app.activity2.BaseActivity;
import app.dialog.FileChooser;

class DirectoryPickListener implements View.OnClickListener {
	final CropPuzzleView outer;
	final Context context;
	final String[] paths;
	final Button button;
	final CheckBox checkBox;

	DirectoryPickListener(CropPuzzleView outer, Context context, String[] paths, Button button, CheckBox checkBox) {
		this.outer = outer;
		this.context = context;
		this.paths = paths;
		this.button = button;
		this.checkBox = checkBox;
	}

	@Override
	public void onClick(final View v) {
		FileChooser.pickFile(BaseActivity.requireActivity(context),
				8000,
				paths[0],
				new DirectoryPickCallback(this));
	}
}
