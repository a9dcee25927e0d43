/*
 * Shows the batch operations as a single-choice dialog and passes the one the user taps to a
 * LoadListener. The titles array is filled in the same order as the task list, so the index the
 * dialog reports is also the index into that list.
 */
package app.activity;

import android.content.Context;

import java.util.ArrayList;

import lib.widget.OptionDialogBuilder;
import util.ResourceUtils;

/**
 * The list the batch operations are picked from.
 */
public class DividerLayout {

    public interface LoadListener {
        void onLoaded(BatchTaskInfo item);
    }

    /**
     * Lists the operations (only those that can be steps of a chain, when chainable) and hands the
     * picked one to the listener.
     */
    public static void showPicker(Context context, boolean chainable, final LoadListener listener) {
        // chainable narrows the list to operations that can be chain steps; the list is final
        // because the selection callback reads it again.
        final ArrayList<BatchTaskInfo> tasks = BatchTaskInfo.getTasks(context, chainable);
        String[] titles = new String[tasks.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = tasks.get(i).getTitle(context);
        }
        OptionDialogBuilder dialog = new OptionDialogBuilder(context);
        dialog.setTitle(ResourceUtils.getString(context, 254));
        dialog.setButtonText(1, ResourceUtils.getString(context, 51));
        dialog.setItemsArray(titles, -1);
        dialog.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
            @Override
            public void onItemSelected(OptionDialogBuilder d, int which) {
                d.dismissDialog();
                // Guards against an index outside the list, so a stray value only closes the
                // dialog.
                if (which >= 0 && which < tasks.size()) {
                    listener.onLoaded(tasks.get(which));
                }
            }
        });
        dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onClick(OptionDialogBuilder d, int which) {
                // Only closes the dialog; the pick itself is handled by the selection callback.
                d.dismissDialog();
            }
        });
        dialog.show();
    }
}
