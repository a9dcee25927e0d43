/*
 * Manages the saved preset records of one category. A picker dialog lists them, lets the user pick
 * one or delete rows in selection mode, and saves a given record under a new name through an edit
 * dialog. The items list is loaded from AppDatabase once in the constructor and shared by
 * reference with each ItemAdapter, so row deletes and the reload after a save change the same list
 * that the duplicate check and the 50-entry cap read. The picker's remove click opens
 * showEditDialog, and a successful save refills items and installs a fresh adapter with the saved
 * record selected.
 */
package app.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.AppDatabase;
import app.storage.Template;

import androidx.core.util.Pair;

import res.DimenIds;
import res.DrawableIds;

import util.ResourceUtils;

import log.Log2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lib.widget.ActionRow;
import lib.widget.CheckableListAdapter;
import lib.widget.ErrorReporter;
import lib.widget.OptionDialogBuilder;
import lib.widget.SelectableAdapter;
import lib.widget.ViewUtils;

public class ItemListDialog {

    private final Context context;
    private final String categoryKey;
    /**
     * This raw List holds AppDatabase.PresetRecord elements. After a save it is cleared and
     * refilled in place rather than replaced, so every adapter keeps the same reference.
     */
    private final List items;

    public ItemListDialog(Context context, String categoryKey) {
        this.context = context;
        this.categoryKey = categoryKey;
        this.items = AppDatabase.getInstance().getPresets(categoryKey);
    }

    /**
     * Two records count as duplicates when their getData strings are equal, whatever their names.
     * The first match shows an error built from string 692 with that match's name filled in and
     * returns true, so the caller stops. An empty list returns false.
     */
    private boolean isDuplicateName(AppDatabase.PresetRecord compareRecord) {
        String compareData = compareRecord.getData();
        Template template;
        for (Object itemObj : items) {
            AppDatabase.PresetRecord itemRecord = (AppDatabase.PresetRecord) itemObj;
            String itemData = itemRecord.getData();
            if (!compareData.equals(itemData)) {
                continue;
            }
            template = new Template(ResourceUtils.getString(context, 692));
            template.putValue("name", itemRecord.name);
            String message = template.render();
            ErrorReporter.showErrorText(context, message);
            return true;
        }
        return false;
    }

    /**
     * Opens the name-entry dialog that saves a copy of editRecord as a new preset, then calls
     * onSaved after a successful insert. A record without extras is rejected before the dialog
     * opens when its data already exists. A record with extras is checked only at save time, after
     * its unchecked keys have been removed from the copy.
     */
    private void showEditDialog(AppDatabase.PresetRecord editRecord, Runnable onSaved) {
        HashMap extras = editRecord.getExtras();
        if (extras == null && isDuplicateName(editRecord)) {
            return;
        }
        // At most 50 saved entries per category
        if (items.size() >= 50) {
            // The check is items.size() >= 50, so when 50 entries already exist the dialog never
            // opens; the message template receives "50" as its max value.
            Template template = new Template(ResourceUtils.getString(context, 693));
            template.putValue("max", "50");
            ErrorReporter.showErrorText(context, template.render());
            return;
        }
        NameInputView nameInput = new NameInputView(context);
        ActionRow actionRow = null;
        PresetAdapter adapter;
        // With extras present, a vertical section under the name input holds a header and a
        // checkable list of the record's extra keys.
        if (extras != null) {
            LinearLayout contentLayout = new LinearLayout(context);
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            contentLayout.setPadding(0, ResourceUtils.dpToPx(context, 8), 0, 0);
            nameInput.addView(contentLayout);
            TextView headerText = ViewUtils.createStartAlignedTextView(context);
            headerText.setText(ResourceUtils.getString(context, 689));
            contentLayout.addView(headerText);
            adapter = new PresetAdapter(editRecord, extras);
            RecyclerView recyclerView = ViewUtils.createHorizontalRecyclerView(context);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(adapter);
            contentLayout.addView(recyclerView, new LinearLayout.LayoutParams(-1, -1, 1.0f));
            // The check-all action row appears only when there are more than 5 keys; for example,
            // 6 keys get the row and 5 do not.
            if (adapter.getItemCount() > 5) {
                actionRow = new ActionRow(context);
                actionRow.addIconButton(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        // Passes the opposite of hasChecked(), so one button both clears a partial
                        // or full selection and checks everything when nothing is checked.
                        adapter.setAllChecked(!adapter.hasChecked());
                    }
                });
            }
        } else {
            adapter = null;
        }
        OptionDialogBuilder dialog = new OptionDialogBuilder(context);
        dialog.setButtonText(1, ResourceUtils.getString(context, 51));
        dialog.setButtonText(0, ResourceUtils.getString(context, 72));
        dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder builder, int which) {
                // Only button 0 saves; any other index falls through to the dismiss. Each early
                // return below leaves the dialog open so the user can correct the input.
                if (which == 0) {
                    String resultName = nameInput.getResultName();
                    // An empty name puts error text 691 on the input field instead of saving.
                    if (resultName.length() <= 0) {
                        nameInput.setError(ResourceUtils.getString(getContext(ItemListDialog.this), 691));
                        return;
                    }
                    // The save works on a fresh copy filled by setFrom, so editRecord changes only
                    // after a successful insert, and then only in its id and time.
                    AppDatabase.PresetRecord saveRecord = new AppDatabase.PresetRecord();
                    saveRecord.setFrom(editRecord);
                    saveRecord.name = resultName;
                    if (adapter != null) {
                        adapter.applyTo(saveRecord);
                        // If unchecking left nothing, the user gets info 689 and nothing is
                        // stored.
                        if (saveRecord.isEmpty()) {
                            ErrorReporter.showInfo(getContext(ItemListDialog.this), 689);
                            return;
                        }
                        if (checkDuplicate(ItemListDialog.this, saveRecord)) {
                            return;
                        }
                    }
                    // When insertPreset returns false, error 44 is shown and the dialog stays
                    // open.
                    if (!AppDatabase.getInstance().insertPreset(getCategoryKey(ItemListDialog.this), saveRecord)) {
                        ErrorReporter.showError(getContext(ItemListDialog.this), 44);
                        return;
                    }
                    // Copying id and time back lets the caller's record refer to the stored entry;
                    // the picker's reload uses record.id to select and scroll to it.
                    editRecord.id = saveRecord.id;
                    editRecord.time = saveRecord.time;
                    Runnable runnable = onSaved;
                    if (runnable != null) {
                        // Failures inside onSaved are swallowed, so the dialog still dismisses
                        // after a successful insert.
                        try {
                            runnable.run();
                        } catch (Exception unused) {
                        }
                    }
                }
                builder.dismissDialog();
            }
        });
        dialog.setCustomView(nameInput);
        if (adapter != null) {
            // The larger 420 size is applied only when the key list is shown.
            dialog.setSizePercent(420, 0);
        }
        if (actionRow != null) {
            dialog.setContentViewWithDivider(actionRow, true);
        }
        dialog.show();
    }

    /**
     * Shows the picker with its control row visible.
     */
    public void showItemPicker(ItemPickListener listener, AppDatabase.PresetRecord record) {
        showItemPickerDialog(listener, record, true);
    }

    /**
     * Lists the saved presets for picking. Clicking a row passes its record to listener and
     * dismisses the dialog, and showControls shows or hides the control row. The record argument
     * is what the edit dialog saves; when it has no extras, it is also the record whose data match
     * starts out selected.
     */
    public void showItemPickerDialog(final ItemPickListener listener, final AppDatabase.PresetRecord record, boolean showControls) {
        final OptionDialogBuilder dialog = new OptionDialogBuilder(context);
        BackupPickerView pickerView = new BackupPickerView(context);
        pickerView.setControlLayoutEnabled(showControls);
        final RecyclerView recyclerView = pickerView.getRecyclerView();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        ItemAdapter.OnItemClickListener itemClickListener = new ItemAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(AppDatabase.PresetRecord item) {
                if (listener != null) {
                    try {
                        listener.onItemPicked(item);
                    } catch (Exception unused) {
                    }
                }
                dialog.dismissDialog();
            }
        };
        // The adapter wraps the shared items list, not a copy, so row deletes shrink the list the
        // dialog checks.
        ItemAdapter adapter = new ItemAdapter(items);
        adapter.setListener(itemClickListener);
        // Only a record without extras is matched against the existing entries to preselect one.
        if (record.getExtras() == null) {
            adapter.selectByName(record);
        }
        recyclerView.setAdapter(adapter);
        int itemPosition = adapter.findSelectedPosition();
        // Scrolling happens only for a position above 0; -1 (no match) and 0 leave the list at its
        // start.
        if (itemPosition > 0) {
            ViewUtils.scrollToPositionCentered(recyclerView, itemPosition);
        }
        // onSelectionToggled reads the adapter from recyclerView on each call, because a
        // successful save swaps in a new adapter.
        pickerView.setOnEventListener(new BackupPickerView.OnControlEventListener() {
            @Override
            public void onSelectionToggled(boolean selected) {
                ((ItemAdapter) recyclerView.getAdapter()).setSelectable(selected);
            }

            @Override
            public void onRemoveClicked() {
                showEditDialog(record, new Runnable() {
                    @Override
                    public final void run() {
                        // The list is refilled in place, so the dialog's cap and duplicate checks
                        // and the new adapter all see the reloaded data.
                        items.clear();
                        items.addAll(AppDatabase.getInstance().getPresets(categoryKey));
                        // The new adapter starts outside selection mode, which matches the toggle
                        // that the remove handler has already cleared.
                        ItemAdapter newAdapter = new ItemAdapter(items);
                        newAdapter.setListener(itemClickListener);
                        // record.id was set from the insert, so the newly saved entry is
                        // highlighted and scrolled to.
                        newAdapter.setSelectedId(record.id);
                        recyclerView.setAdapter(newAdapter);
                        int savePosition = newAdapter.findSelectedPosition();
                        if (savePosition > 0) {
                            ViewUtils.scrollToPositionCentered(recyclerView, savePosition);
                        }
                    }
                });
            }
        });
        dialog.setTitle(ResourceUtils.getString(context, 686));
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        // Only button 1 is labelled here, and any click just dismisses; picking happens through
        // row clicks.
        dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder builder, int which) {
                builder.dismissDialog();
            }
        });
        dialog.setCustomView(pickerView);
        dialog.setSizePercent(420, 0);
        dialog.show();
    }

    public interface ItemPickListener {
        void onItemPicked(AppDatabase.PresetRecord item);
    }

    /**
     * A checkable list of the extra keys that the record actually holds, each item a Pair of key
     * and display label; applyTo strips the unchecked keys from a record.
     */
    private static class PresetAdapter extends CheckableListAdapter {
        public PresetAdapter(AppDatabase.PresetRecord record, HashMap extras) {
            // Keys whose value in the record is null are left out. A key starts checked only when
            // its value has non-whitespace text, so "  " starts unchecked. The order follows
            // HashMap iteration, which is unspecified.
            for (Map.Entry entry : (Set<Map.Entry>) extras.entrySet()) {
                String key = (String) entry.getKey();
                String str = (String) entry.getValue();
                String str2 = record.getString(key, null);
                if (str2 != null) {
                    addItem(Pair.create(key, str), str2.trim().length() > 0);
                }
            }

        }

        @Override
        protected String getItemText(Context context, Object item) {
            return labelOf(context, (Pair) item);
        }

        /**
         * The shown label is the pair's second element, the value from extras, not the key.
         */
        protected String labelOf(Context context, Pair location) {
            return (String) location.second;
        }

        /**
         * Removes every unchecked key from the record; checked keys and keys that were never
         * listed stay.
         */
        public void applyTo(AppDatabase.PresetRecord record) {
            Iterator iterator = getUncheckedItems().iterator();
            while (iterator.hasNext()) {
                Pair location = (Pair) iterator.next();
                record.remove((String) location.first);
            }

        }
    }

    /**
     * RecyclerView adapter over the list it is given. In normal mode it forwards row clicks to the
     * listener; in selection mode it shows a delete button on each row and ignores row clicks.
     * selectedId marks one record's title as selected.
     */
    public static class ItemAdapter extends lib.widget.SelectableAdapter {

        private final List<AppDatabase.PresetRecord> items;
        private OnItemClickListener listener;
        private boolean selectable = false;
        /**
         * -1 means nothing is selected, and findSelectedPosition searches only for ids of 0 or
         * more.
         */
        private long selectedId = -1L;
        /**
         * Deletes the record from the database first and removes it from the list only when that
         * succeeds, so the list matches the stored rows. A negative position is ignored.
         */
        private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = getItemPosition(view);
                if (position < 0) {
                    return;
                }
                AppDatabase.PresetRecord presetRecord = (AppDatabase.PresetRecord) items.get(position);
                if (AppDatabase.getInstance().deletePreset(presetRecord.id)) {
                    items.remove(position);
                    notifyItemRemoved(position);
                }
            }
        };

        public ItemAdapter(List items) {
            this.items = items;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            bindItem(itemHolder, position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onItemClick(int position, lib.widget.SelectableAdapter.SelectableViewHolder holder) {
            dispatchItemClick(position, (ItemViewHolder) holder);
        }

        /**
         * Linear search by id; it returns -1 when selectedId is negative or when no record has
         * that id.
         */
        public int findSelectedPosition() {
            if (selectedId >= 0) {
                int total = items.size();
                for (int i = 0; i < total; i++) {
                    AppDatabase.PresetRecord record = (AppDatabase.PresetRecord) items.get(i);
                    if (record.id == selectedId) {
                        return i;
                    }
                }
            }
            return -1;
        }

        public void bindItem(ItemViewHolder holder, int position) {
            AppDatabase.PresetRecord record = (AppDatabase.PresetRecord) items.get(position);
            // Delete-button visibility follows the selectable flag at bind time, which is why
            // setSelectable rebinds every row.
            holder.deleteButton.setVisibility(selectable ? View.VISIBLE : View.GONE);
            holder.titleView.setText(record.name);
            // The title's selected state marks the record whose id equals selectedId.
            holder.titleView.setSelected(record.id == selectedId);
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.setBackgroundResource(DrawableIds.tool_list);
            int horizontalPadding = ResourceUtils.getDimensionPixelSize(context, DimenIds.general_dimen_4);
            layout.setPadding(horizontalPadding, 0, horizontalPadding, 0);
            layout.setMinimumHeight(ResourceUtils.getDimensionPixelSize(context, DimenIds.tool_tree_height));
            layout.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            TextView titleView = ViewUtils.createTextViewWithGravity(context, Gravity.CENTER_VERTICAL);
            titleView.setSingleLine(true);
            titleView.setTextColor(ResourceUtils.getTextColor(context));
            layout.addView(titleView, new LinearLayout.LayoutParams(-1, -1, 1.0f));
            AppCompatImageButton deleteButton = ViewUtils.createSpinner(context);
            deleteButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_clear));
            deleteButton.setPadding(0, 0, 0, 0);
            // Zero padding and a background colour of 0 (fully transparent) leave only the icon
            // showing.
            deleteButton.setBackgroundColor(0);
            deleteButton.setOnClickListener(deleteClickListener);
            layout.addView(deleteButton);
            return (ItemViewHolder) attachListeners(new ItemViewHolder(layout, titleView, deleteButton), true, false, null);

        }

        /**
         * Row clicks do nothing in selection mode, and a negative position is ignored; exceptions
         * from the listener are logged.
         */
        public void dispatchItemClick(int position, ItemViewHolder holder) {
            if (selectable) {
                return;
            }
            if (position >= 0) {
                try {
                    AppDatabase.PresetRecord record = (AppDatabase.PresetRecord) items.get(position);
                    listener.onItemClick(record);
                } catch (Exception e) {
                    Log2.error(e);
                }
            }
        }

        public void setSelectedId(long id) {
            selectedId = id;
        }

        /**
         * Matching is on getData equality, not on name. The first match wins, and when nothing
         * matches selectedId is reset to -1.
         */
        public void selectByName(AppDatabase.PresetRecord compareRecord) {
            String compareData = compareRecord.getData();
            int total = items.size();
            for (int i = 0; i < total; i++) {
                AppDatabase.PresetRecord item = (AppDatabase.PresetRecord) items.get(i);
                String itemData = item.getData();
                if (compareData.equals(itemData)) {
                    selectedId = item.id;
                    return;
                }
            }
            selectedId = -1L;
        }

        /**
         * notifyDataSetChanged rebinds all rows so that every delete button appears or vanishes at
         * once.
         */
        public void setSelectable(boolean enable) {
            selectable = enable;
            notifyDataSetChanged();
        }

        public void setListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        public interface OnItemClickListener {
            void onItemClick(AppDatabase.PresetRecord item);
        }

        public static class ItemViewHolder extends lib.widget.SelectableAdapter.SelectableViewHolder {
            public final TextView titleView;
            public final ImageButton deleteButton;

            public ItemViewHolder(View itemView, TextView titleView, ImageButton deleteButton) {
                super(itemView);
                this.titleView = titleView;
                this.deleteButton = deleteButton;
                // The holder is stored as the delete button's tag, so a click on the button can be
                // traced back to its row holder.
                deleteButton.setTag(this);
            }
        }
    }

    /**
     * Static package-level accessors for private members; the save listener above calls
     * checkDuplicate, getContext and getCategoryKey.
     */
    static boolean checkDuplicate(ItemListDialog dialog, AppDatabase.PresetRecord record) {
        return dialog.isDuplicateName(record);
    }

    static void editItem(ItemListDialog dialog, AppDatabase.PresetRecord record, Runnable onSaved) {
        dialog.showEditDialog(record, onSaved);
    }

    static Context getContext(ItemListDialog dialog) {
        return dialog.context;
    }

    static String getCategoryKey(ItemListDialog dialog) {
        return dialog.categoryKey;
    }

    static List getItems(ItemListDialog dialog) {
        return dialog.items;
    }
}
