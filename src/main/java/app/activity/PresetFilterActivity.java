/*
 * Serves as the base for batch effects that apply one stored preset of the kind given by
 * getPresetKind. The choice is kept in selectedBatchPreset and persisted as its uid under
 * "PresetId". loadParams resolves that uid against the database presets, and an unknown uid leaves
 * no choice. buildView shows a button that opens a list dialog, and picking an entry sets the
 * choice and relabels the button. validate blocks a run until a preset is chosen. processBitmap
 * allocates an output of the same size and config as the input and hands both bitmaps to
 * applyPreset.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatButton;

import java.util.ArrayList;
import java.util.List;

import app.database.AppDatabase;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.widget.ErrorReporter;
import lib.widget.OptionDialogBuilder;
import lib.widget.ViewUtils;
import app.storage.Template;
import util.ResourceUtils;

public abstract class PresetFilterActivity extends ImageEffect {
    /**
     * Null means no preset has been chosen yet.
     */
    private AppDatabase.PresetRecord selectedBatchPreset =  null;

    @Override
    public void loadParams(AppDatabase.PresetRecord preset) {
        // Cleared first, so a missing or unmatched id ends with no choice instead of keeping the
        // earlier one.
        selectedBatchPreset = null;

        String pid = preset.getString("PresetId", "");
        if (!pid.isEmpty()) {
            List<AppDatabase.PresetRecord> presetList = AppDatabase.getInstance().getPresets(getPresetKind());

            for (AppDatabase.PresetRecord record : presetList) {
                // Presets are matched by uid, and the first match wins.
                if (record.uid.equals(pid)) {
                    selectedBatchPreset = record;
                    break;
                }
            }
        }
    }

    @Override
    public void saveParams(AppDatabase.PresetRecord preset) {
        // An empty string stands for no choice and is read back as none by loadParams.
        String pid = selectedBatchPreset != null ? selectedBatchPreset.uid : "";
        preset.putString("PresetId", pid);
    }

    protected abstract String getPresetKind();
    protected abstract void applyPreset(Bitmap bitmap, Bitmap outputBitmap, AppDatabase.PresetRecord preset);

    public PresetFilterActivity(Context context, String actionName, String functionPath) {
        super(context, actionName, functionPath);
    }

    private void showPresetList(final OptionPanel panel, final Context context) {
        final List<AppDatabase.PresetRecord> presetList = AppDatabase.getInstance().getPresets(getPresetKind());
        // With no stored presets of this kind, an error naming this function is shown and no
        // dialog opens.
        if (presetList.size() <= 0) {
            Template template = new Template(ResourceUtils.getString(panel.getContext(), 264));
            template.putValue("functionPath", getTitle());

            LException error = new LException();
            error.setErrorCode("batch-preset-error");
            ErrorReporter.showErrorTextWithException(context, template.render(), error, false);
            return;
        }

        OptionDialogBuilder dialog = new OptionDialogBuilder(context);
        dialog.setTitle(getString(686));
        dialog.setButtonText(1, ResourceUtils.getString(context, 51));

        ArrayList<OptionDialogBuilder.ListItem> listItems = new ArrayList<>();
        for (int i = 0; i < presetList.size(); i++) {
            listItems.add(new OptionDialogBuilder.ListItem(presetList.get(i).name));
        }

        dialog.setItems(listItems, -1);
        dialog.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
            @Override
            public void onItemSelected(OptionDialogBuilder dialog, int position) {
                dialog.dismissDialog();
                // Item view 0 is the button added by buildView.
                Button button = (Button) panel.getView(0);
                // The position indexes presetList directly, because the items were added in the
                // same order.
                selectedBatchPreset = presetList.get(position);
                button.setText(selectedBatchPreset.name);
            }
        });
        dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onClick(OptionDialogBuilder dialog, int position2) {
                dialog.dismissDialog();
            }
        });

        dialog.show();
    }

    @Override
    protected Bitmap processBitmap(Context context, ImageRequest param, Bitmap bitmap) {
        // The request's size is overwritten with the actual input size before the output is
        // allocated.
        param.width = bitmap.getWidth();
        param.height = bitmap.getHeight();

        Bitmap outputBitmap;
        try {
            outputBitmap = BitmapUtils.createBitmap(param.width, param.height, bitmap.getConfig());
        } catch (LException e) {
            // An allocation failure is reported, and null is returned with no output.
            reportError(e, null);
            return null;
        }

        // applyPreset receives selectedBatchPreset, which validate requires to be non-null before
        // a run.
        applyPreset(bitmap, outputBitmap, selectedBatchPreset);
        return outputBitmap;
    }

    @Override
    public String validate(OptionPanel panel) {
        // Returns a prompt message when no preset is chosen, and null when the options are valid.
        if (selectedBatchPreset == null) {
            return ResourceUtils.getString(panel.getContext(), 263);
        }
        return null;
    }

    @Override
    public void buildView(final OptionPanel panel, final Context context, boolean defaultValue) {
        AppCompatButton listButton = ViewUtils.createAppCompatWidget(context);
        // Shows the chosen name, or else the same prompt string that validate returns when nothing
        // is chosen.
        listButton.setText(selectedBatchPreset != null ? selectedBatchPreset.name : ResourceUtils.getString(panel.getContext(), 263));
        listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPresetList(panel, context);
            }
        });
        panel.addView(listButton);
    }
}
