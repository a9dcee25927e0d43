/*
 * Builds a vertical panel: a list fills the space above a control row with a button that opens
 * BackupActivity, a flexible spacer and two icon buttons. The BackupActivity button acts on its
 * own, while the two icon buttons report through the single OnControlEventListener set by
 * setOnEventListener. The toggle button's selected state is the only selection-mode state kept
 * here. The remove handler clears that state and reports false before it reports the remove click,
 * so a listener sees selection mode end first. Callers fill the list through getRecyclerView and
 * can hide removeButton or the whole control row.
 */
package app.dialog;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.recyclerview.widget.RecyclerView;

import app.activity.BackupActivity;

import res.DrawableIds;

import util.ResourceUtils;

import lib.widget.ViewUtils;

import log.Log2;

public class BackupPickerView extends LinearLayout {

    private final RecyclerView recyclerView;
    private final LinearLayout controlLayout;
    private final ImageButton removeButton;
    private final ImageButton toggleButton;
    private OnControlEventListener listener;

    public BackupPickerView(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);

        recyclerView = ViewUtils.createHorizontalRecyclerView(context);
        // Width and height of -1 (match parent) with weight 1 let the list take all the height
        // left over after the control row.
        addView(recyclerView, new LinearLayout.LayoutParams(-1, -1, 1.0f));

        controlLayout = new LinearLayout(context);
        controlLayout.setOrientation(LinearLayout.HORIZONTAL);
        controlLayout.setPadding(0, ResourceUtils.dpToPx(context, 8), 0, 0);
        addView(controlLayout);

        androidx.appcompat.widget.AppCompatButton backupButton = ViewUtils.createAppCompatWidget(context);
        backupButton.setText(ResourceUtils.getString(context, 714));
        controlLayout.addView(backupButton, new LinearLayout.LayoutParams(-2, -2));

        Space spacer = new Space(context);
        // This zero-width spacer has weight 1, so it absorbs the free width and pushes the two
        // icon buttons to the end of the row.
        controlLayout.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1.0f));

        // The 48 dp value sets the minimum width of both icon buttons; it is not used as padding.
        int padding = ResourceUtils.dpToPx(context, 48);
        // Both icon buttons share this one LayoutParams instance, which wraps their width and
        // matches the row's height.
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(-2, -1);

        removeButton = ViewUtils.createSpinner(context);
        removeButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_add));
        ViewUtils.setTooltipText(removeButton, ResourceUtils.getString(context, 72));
        removeButton.setMinimumWidth(padding);
        controlLayout.addView(removeButton, btnParams);

        toggleButton = ViewUtils.createSpinner(context);
        toggleButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_check));
        ViewUtils.setTooltipText(toggleButton, ResourceUtils.getString(context, 73));
        toggleButton.setMinimumWidth(padding);
        controlLayout.addView(toggleButton, btnParams);

        backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BackupActivity.class);
                context.startActivity(intent);
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leave selection mode before opening the editor
                if (toggleButton.isSelected()) {
                    toggleButton.setSelected(false);
                    OnControlEventListener l = listener;
                    if (l != null) {
                        try {
                            // Exceptions from the listener are logged rather than rethrown, so a
                            // failing callback does not escape the click handler.
                            l.onSelectionToggled(false);
                        } catch (Exception e) {
                            Log2.error(e);
                        }
                    }
                }
                OnControlEventListener l = listener;
                if (l != null) {
                    try {
                        l.onRemoveClicked();
                    } catch (Exception e) {
                        Log2.error(e);
                    }
                }
            }
        });

        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the toggle; a selected toggle means selection mode is on, and the new
                // state is passed to the listener.
                boolean selectable = !toggleButton.isSelected();
                toggleButton.setSelected(selectable);
                OnControlEventListener l = listener;
                if (l != null) {
                    try {
                        l.onSelectionToggled(selectable);
                    } catch (Exception e) {
                        Log2.error(e);
                    }
                }
            }
        });
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setAddButtonEnabled(boolean enabled) {
        // Shows or hides removeButton, the button that fires onRemoveClicked; with GONE it leaves
        // the layout, and the spacer takes its width.
        removeButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setControlLayoutEnabled(boolean enabled) {
        controlLayout.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setOnEventListener(OnControlEventListener l) {
        listener = l;
    }

    public interface OnControlEventListener {
        void onRemoveClicked();
        void onSelectionToggled(boolean enabled);
    }

    /**
     * These are static package-level accessors for the private toggle button and the current
     * listener.
     */
    static ImageButton getToggleButton(BackupPickerView dialog) {
        return dialog.toggleButton;
    }

    static OnControlEventListener getListener(BackupPickerView dialog) {
        return dialog.listener;
    }
}
