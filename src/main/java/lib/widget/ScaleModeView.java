/*
 * Button labeled with the current scale mode. A click builds an option dialog listing modes 0 and
 * 1, plus 2 while stretch is enabled, with a help row opening the scale-mode FAQ. Picking a
 * different row stores the new mode, updates the label and notifies the listener. Setters
 * normalize the mode and fall back to the default when 2 is not allowed, and they never notify the
 * listener.
 */
package lib.widget;

import android.content.Context;
import android.view.View;

import app.dialog.AppLinks2;
import app.pdf.ScaleModes;
import java.util.ArrayList;
import util.ResourceUtils;
import log.Log2;
import res.DrawableIds;

public class ScaleModeView extends androidx.appcompat.widget.AppCompatButton {
    public interface ScaleModeListener {
        void onScaleModeChanged(int newValue);
    }

    /**
     * Fallback for names that fail to parse and for mode 2 while stretch is off.
     */
    private int defaultScaleMode = 1;
    private ScaleModeListener scaleModeListener;
    private boolean stretchEnabled = true;
    private int scaleMode = 1;

    public ScaleModeView(Context context) {
        super(context);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context mainContext = v.getContext();
                ArrayList<OptionDialogBuilder.ListItem> itemList = new ArrayList<>();
                itemList.add(new OptionDialogBuilder.ListItem(ScaleModes.getLabel(mainContext, 0)));
                itemList.add(new OptionDialogBuilder.ListItem(ScaleModes.getLabel(mainContext, 1)));
                // Rows are added in mode order, so a row index equals its mode value.
                if (stretchEnabled) {
                    itemList.add(new OptionDialogBuilder.ListItem(ScaleModes.getLabel(mainContext, 2)));
                }
                int selectedValue;
                // Mode 2 preselects its row only while stretch is enabled; any mode other than 0
                // otherwise preselects row 1.
                if (scaleMode == 0) {
                    selectedValue = 0;
                } else if (!stretchEnabled || scaleMode != 2) {
                    selectedValue = 1;
                } else {
                    selectedValue = 2;
                }
                OptionDialogBuilder dialog = new OptionDialogBuilder(mainContext);
                dialog.setButtonText(
                        1,
                        ResourceUtils.getString(mainContext, 51));
                dialog.setItems(itemList, selectedValue);
                // A final copy so the selection callback can compare against the row that was
                // preselected.
                final int initialSelected = selectedValue;
                dialog.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
                    @Override
                    public void onItemSelected(OptionDialogBuilder dialog, int index) {
                        dialog.dismissDialog();
                        // Picking the preselected row only closes the dialog.
                        if (index != initialSelected) {
                            if (index == 0) {
                                scaleMode = 0;
                            } else if (index == 2) {
                                scaleMode = 2;
                            } else {
                                scaleMode = 1;
                            }
                            // Only this user path notifies the listener; setScaleMode updates the
                            // label silently.
                            setText(ScaleModes.getLabel(mainContext, scaleMode));
                            if (scaleModeListener != null) {
                                try {
                                    scaleModeListener.onScaleModeChanged(scaleMode);
                                } catch (Throwable ex) {
                                    Log2.logError(ex);
                                }
                            }
                        }
                    }
                });
                // Help
                ActionRow row = new ActionRow(mainContext);
                row.addTextButton(
                        ResourceUtils.getString(mainContext, 131),
                        DrawableIds.helpIcon,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View iv) {
                                AppLinks2.openFaq(mainContext, "scale-mode");
                            }
                        });
                dialog.setContentViewWithDivider(row, true);
                // A plain row click also closes the dialog.
                dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
                    @Override
                    public void onItemClick(OptionDialogBuilder dialog, int index) {
                        dialog.dismissDialog();
                    }
                });
                dialog.show();
            }
        });
    }

    public void setScaleModeByName(String modeName) {
        // Names that fail to parse resolve to defaultScaleMode.
        setScaleMode(ScaleModes.parseModeOrDefault(modeName, defaultScaleMode));
    }

    public String getScaleModeName() {
        return ScaleModes.modeName(scaleMode);
    }

    public int getScaleMode() {
        return scaleMode;
    }

    /**
     * Sets the view's default page layout mode
     * @param defaultScaleMode as one of the valid ones.
     */
    public void setDefaultScaleMode(int defaultScaleMode) {
        this.defaultScaleMode = ScaleModes.normalize(defaultScaleMode);
    }

    public void setOnScaleModeChangedListener(ScaleModeListener l) {
        scaleModeListener = l;
    }

    public void setScaleMode(int mode) {
        scaleMode = ScaleModes.normalize(mode);
        // With stretch disabled, a request for mode 2 becomes the default mode instead.
        if (!stretchEnabled && scaleMode == 2) {
            scaleMode = defaultScaleMode; // use the default mode that has been assigned
        }
        setText(ScaleModes.getLabel(getContext(), scaleMode));
    }

    public void setStretchEnabled(boolean enable) {
        if (stretchEnabled != enable) {
            stretchEnabled = enable;
            if (!enable) {
                // Disabling stretch re-runs the check on the current mode, so a mode of 2 falls
                // back to the default; enabling it changes nothing.
                setScaleMode(scaleMode); // triggers the validation check
            }
        }
    }

    // The methods above under the other names screens call them by.

    public void setScaleModeName(String modeName) {
        setScaleModeByName(modeName);
    }
}
