/*
 * A horizontal row that shows whether document metadata is on, lets the user turn it on or off and
 * edit it, and opens an options dialog for choosing an ICC profile. The summary button opens a
 * two-choice popup. The settings button opens ToolDialogs.showOptionsDialog, which is backed by
 * the shared MetadataOptions. Each change ends in writeMetadata, which stores the metadata state
 * and the ICC profile index in the Settings2 writer. A callback registered on MetadataOptions
 * makes profile changes write through the same path.
 */
package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.color.metadata.DocumentInfo;
import app.pdf.Settings2;
import lib.widget.QuickActionPopup;
import lib.widget.ViewUtils;
import util.ResourceUtils;

public class PrintLayoutOption extends LinearLayout {
    private final Button summaryButton;
    /**
     * Destination that writeMetadata stores into.
     */
    private final Settings2 writer;
    /**
     * Holds the enabled flag and the state saved under "Pdf:Metadata".
     */
    private final DocumentInfo metadata;
    /**
     * Supplies iccProfile. Changes to it reach this view through its callbacks.
     */
    private final MetadataOptions settings;

    public PrintLayoutOption(Context context, MetadataOptions settings, DocumentInfo metadataOptions, Settings2 writer) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
        this.settings = settings;
        this.metadata = metadataOptions;
        this.writer = writer;
        // Zero width with weight 1 lets the summary button take all remaining width. The settings
        // button wraps its width and fills the row height.
        LinearLayout.LayoutParams WEIGHT_WRAP_PARAMS = new LinearLayout.LayoutParams(0, -2, 1.0f);
        LinearLayout.LayoutParams WRAP_FILL_PARAMS = new LinearLayout.LayoutParams(-2, -1);
        Button createAppCompatWidget = ViewUtils.createAppCompatWidget(context);
        this.summaryButton = createAppCompatWidget;
        createAppCompatWidget.setSingleLine(true);
        createAppCompatWidget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View onClick) {
                showMenu();
            }
        });
        addView(createAppCompatWidget, WEIGHT_WRAP_PARAMS);
        androidx.appcompat.widget.AppCompatImageButton createSpinner = ViewUtils.createSpinner(context);
        createSpinner.setImageDrawable(ResourceUtils.getDrawable(context, res.DrawableIds.ic_settings));
        createSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View onClick) {
                ToolDialogs.showOptionsDialog(context, new ToolDialogs.IccOptions() {
                    @Override
                    public boolean isIccChecked() {
                        // The checkbox is hidden, so its checked state always reads false and
                        // setIccChecked does nothing.
                        return false;
                    }

                    @Override
                    public void setIccChecked(boolean z) {
                    }

                    @Override
                    public boolean isIccOptionVisible() {
                        return true;
                    }

                    @Override
                    public void setIccProfileIndex(int i) {
                        // Only a real change updates the index and runs the callbacks. Re-picking
                        // the current profile therefore causes no rewrite. Through the callback
                        // registered below, runCallbacks leads to writeMetadata storing the new
                        // index.
                        if (settings.iccProfile != i) {
                            settings.iccProfile = i;
                            settings.runCallbacks();
                        }
                    }

                    @Override
                    public int getIccProfileIndex() {
                        return settings.iccProfile;
                    }

                    @Override
                    public boolean isCheckboxVisible() {
                        return false;
                    }
                });
            }
        });
        addView(createSpinner, WRAP_FILL_PARAMS);
        // Any runCallbacks on this MetadataOptions, including ones from elsewhere, triggers a
        // write.
        settings.addCallback(new MetadataOptions.Callback() {
            @Override
            public void onChanged() {
                writeMetadata();
            }
        });
        // The summary is set and values are written at once, so the writer holds the current state
        // before any user action.
        refreshSummary();
        writeMetadata();
    }

    private void writeMetadata() {
        Settings2.putString(this.writer, "Pdf:Metadata", this.metadata.saveState());
        Settings2.putInt(this.writer, "Pdf:IccProfileId", this.settings.iccProfile);
    }

    private void refreshSummary() {
        Context context = getContext();
        // The label is string 91 followed by ": " and then one of two strings chosen by the
        // enabled state. The same two strings label the popup choices.
        String str = ResourceUtils.getString(context, 91) + ": ";
        if (this.metadata.isEnabled()) {
            str = str + ResourceUtils.getString(context, 419);
        } else {
            str = str + ResourceUtils.getString(context, 418);
        }
        this.summaryButton.setText(str);
    }

    /**
     * Builds a popup with two buttons, each at least 160dp wide. The button matching the current
     * enabled state is marked selected.
     */
    private void showMenu() {
        boolean selected;
        String str;
        final Context context = getContext();
        final QuickActionPopup quickActionPopup = new QuickActionPopup(context);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(1);
        int i = ResourceUtils.dpToPx(context, 160);
        androidx.appcompat.widget.AppCompatButton createAppCompatWidget = ViewUtils.createAppCompatWidget(context);
        createAppCompatWidget.setText(ResourceUtils.getString(context, 418));
        createAppCompatWidget.setMinimumWidth(i);
        selected = !this.metadata.isEnabled();
        createAppCompatWidget.setSelected(selected);
        createAppCompatWidget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View onClick) {
                // Disabling dismisses the popup, refreshes the summary, and stores the new state
                // at once.
                quickActionPopup.dismiss();
                metadata.setEnabled(false);
                refreshSummary();
                writeMetadata();
            }
        });
        linearLayout.addView(createAppCompatWidget);
        androidx.appcompat.widget.AppCompatButton createAppCompatWidget2 = ViewUtils.createAppCompatWidget(context);
        StringBuilder sb = new StringBuilder();
        sb.append(ResourceUtils.getString(context, 419));
        // The enable choice gets a parenthesized suffix only when metadata is already enabled.
        if (!this.metadata.isEnabled()) {
            str = "";
        } else {
            str = " (" + ResourceUtils.getString(context, 73) + ")";
        }
        sb.append(str);
        createAppCompatWidget2.setText(sb.toString());
        createAppCompatWidget2.setMinimumWidth(i);
        selected = this.metadata.isEnabled();
        createAppCompatWidget2.setSelected(selected);
        createAppCompatWidget2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View onClick) {
                quickActionPopup.dismiss();
                metadata.setEnabled(true);
                refreshSummary();
                writeMetadata();
                // After enabling, the editor panel opens. The Runnable it receives calls
                // writeMetadata, so edits reach the writer once the panel invokes it.
                new MetadataEditorPanel(context).showMetadataPanel(metadata, new Runnable() {
                    @Override
                    public void run() {
                        writeMetadata();
                    }
                });
            }
        });
        linearLayout.addView(createAppCompatWidget2);
        quickActionPopup.setContentView(linearLayout);
        // The popup content is made at least as wide as getAvailableWidth allows for the summary
        // button's width. The popup is then shown anchored to that button.
        linearLayout.setMinimumWidth(quickActionPopup.getAvailableWidth(summaryButton.getWidth()));
        quickActionPopup.show(this.summaryButton);
    }
}
