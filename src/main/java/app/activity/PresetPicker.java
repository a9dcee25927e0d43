/*
 * Builds a checkbox for each folder, then for each font whose file resolves, keeping each file and
 * its box at the same index in two parallel lists. Button 0 deletes every checked file, with
 * folders removed recursively. Only if something was deleted are the font cache cleared and
 * refreshAction run. Any button closes the dialog first.
 */
package app.activity;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;
import java.util.ArrayList;

import app.file.FileUtil;
import lib.widget.OptionDialogBuilder;
import log.Log2;
import shape.FontCache;
import shape.FontInfo;
import util.ResourceUtils;

/**
 * Removes fonts and folders from the font directory: lists the folders and fonts of the folder
 * shown, and deletes the checked ones when confirmed; refreshAction then shows the folder again.
 */
public abstract class PresetPicker {

    public static void show(Context context, ArrayList fonts, ArrayList folders, final Runnable refreshAction) {
        final ArrayList<File> files = new ArrayList<>();
        final ArrayList<CheckBox> boxes = new ArrayList<>();
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        for (Object o : folders) {
            if (o instanceof File) {
                // Folders are labelled with a trailing separator, which sets them apart from
                // fonts.
                addRow(context, list, files, boxes, (File) o, ((File) o).getName() + File.separator);
            }
        }
        for (Object o : fonts) {
            if (o instanceof FontInfo) {
                String path = FontInfo.resolveFontFile(context, ((FontInfo) o).getKey());
                // A font whose key resolves to no file gets no row, so it cannot be chosen for
                // deletion.
                if (path != null) {
                    addRow(context, list, files, boxes, new File(path), ((FontInfo) o).getDisplayName());
                }
            }
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);

        OptionDialogBuilder dialog = new OptionDialogBuilder(context);
        dialog.setTitle(ResourceUtils.getString(context, 319));
        dialog.setButtonText(1, ResourceUtils.getString(context, 51));
        dialog.setButtonText(0, ResourceUtils.getString(context, 48));
        dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder builder, int which) {
                builder.dismissDialog();
                if (which != 0) {
                    return;
                }
                boolean deleted = false;
                // Index i of files matches index i of boxes, because addRow appends to both
                // together.
                for (int i = 0; i < files.size(); i++) {
                    if (boxes.get(i).isChecked()) {
                        delete(files.get(i));
                        deleted = true;
                    }
                }
                if (deleted) {
                    FontCache.getInstance().clear();
                    // A failure while refreshing is logged and kept inside the click handler.
                    try {
                        refreshAction.run();
                    } catch (Exception e) {
                        Log2.error(e);
                    }
                }
            }
        });
        dialog.setCustomView(scroll);
        dialog.show();
    }

    private static void addRow(Context context, LinearLayout list, ArrayList<File> files, ArrayList<CheckBox> boxes, File file, String label) {
        CheckBox box = new CheckBox(context);
        box.setText(label);
        list.addView(box, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        files.add(file);
        boxes.add(box);
    }

    private static void delete(File file) {
        // Children go first because a directory must be empty before it can be removed; listFiles
        // gives null for a plain file, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        FileUtil.deleteQuietly(file);
    }
}
