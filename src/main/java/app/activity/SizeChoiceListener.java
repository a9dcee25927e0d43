/*
 * Opens a unit picker for the density dialog and holds the state it shares with its two callbacks:
 * the working ImageEdit, the number input, the unit button and the frame of preset grids. The
 * three labels are built in the order of kinds 1, 2 and 3, and the current kind is preselected.
 */
package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.ArrayList;

import lib.widget.OptionDialogBuilder;
import app.color.metadata.ImageEdit;
import units.SizeFormat;
import util.ResourceUtils;

class SizeChoiceListener implements View.OnClickListener {
	final ImageFormatView outer;
	final Context context;
	final ImageEdit size;
	final EditText input;
	final Button button;
	final FrameLayout layout;

	SizeChoiceListener (final ImageFormatView outer, final Context context, final ImageEdit size, final EditText input, final Button button, final FrameLayout frame) {
		this.outer = outer; this.context = context; this.size = size; this.input = input; this.button = button; this.layout = frame;
	}

	@Override public void onClick (final View view) {
		final OptionDialogBuilder dialog = new OptionDialogBuilder(context);
		dialog.setButtonText(1, ResourceUtils.getString(context, 51));

		final ArrayList<OptionDialogBuilder.ListItem> labels = new ArrayList<>();
		final String base = SizeFormat.getUnitName(context, 0);
		labels.add(new OptionDialogBuilder.ListItem(base + "/" + SizeFormat.getUnitName(context, 1)));
		labels.add(new OptionDialogBuilder.ListItem(base + "/" + SizeFormat.getUnitName(context, 4)));
		labels.add(new OptionDialogBuilder.ListItem(base + "/" + SizeFormat.getUnitName(context, 5)));
		// Kind 2 maps to row 1, kind 3 to row 2, and any other kind to row 0.
		final int checked = (size.getKind() == 2 ? 1 : (size.getKind() == 3 ? 2 : 0));
		dialog.setItems(labels, checked);
		// Selecting a row applies the new kind; clicking an item only closes the dialog.
		dialog.setItemSelectedListener(new SizeChoiceCallback(this));
		dialog.setItemClickListener(new SizeDismissCallback(this));
		dialog.show();
	}
}
