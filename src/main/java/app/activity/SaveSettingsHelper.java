/*
 * Builds the dialogs that choose the gallery save folder and the filename templates for each kind
 * of save, and stores the choices in AppSettings. The gallery dialog has two forms, chosen by API
 * level. Both start from resolveStorageLocation and share a one-element path array with a picker
 * listener whose callback writes the chosen folder back. While a gallery dialog is open,
 * dialogState holds a marker that saveState stores and handleRestore uses to reopen it.
 * showSaveAsDialog edits four other templates, and addPathButtons and createImportButton add
 * preset and reset buttons.
 */
package app.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.util.Objects;

import app.activity2.RestoreParam;
import androidx.core.util.Pair;
import app.dialog.AppSettings;
import app.dialog.FileChooser;
import app.dialog.FilenameTemplate;
import app.dialog.ItemListDialog;
import app.dialog.StorageHelper;
import res.DrawableIds;
import lib.widget.ErrorReporter;
import lib.widget.OptionDialogBuilder;
import lib.widget.ViewUtils;
import media.DefaultFolder;
import app.database.AppDatabase.PresetRecord;
import util.ResourceUtils;

public class SaveSettingsHelper {
    /**
     * Non-null only while a gallery location dialog is showing. saveState writes it to the bundle,
     * and handleRestore reopens the dialog when it equals "SaveGalleryLocation".
     */
    private String dialogState;

    /**
     * Ties an EditText to a FilenameTemplate. The field shows formatName of the current template,
     * while the template itself is kept in formatter. Subclasses supply the default template and
     * how it is rendered.
     */
    public static abstract class FilenameField {
        private final EditText input;
        private FilenameTemplate formatter;

        /**
         * defaultName and formatName are called here, before any subclass constructor body runs,
         * so overrides must not rely on fields the subclass sets in its own constructor.
         */
        public FilenameField(EditText editText) {
            input = editText;
            formatter = new FilenameTemplate(defaultName());
            input.setText(formatName(formatter));
            ViewUtils.moveCursorToEndDeferred(input);
        }

        public abstract String formatName(FilenameTemplate formatter);

        public abstract String defaultName();

        /**
         * Replaces the template and renders it into the field again. The cursor is moved at once
         * here, whereas the constructor defers the move.
         */
        public final void setName(String name) {
            formatter = new FilenameTemplate(name);
            input.setText(formatName(formatter));
            ViewUtils.moveCursorToEnd(input);
        }

        /**
         * Returns the template last given through the constructor or setName, not any text the
         * user has typed into the field since.
         */
        public final String getName() {
            return formatter.getTemplate();
        }

        /**
         * Delegates to FilenameTemplate.hasSerialNumber on the current template.
         */
        public final boolean isAutoNamed() {
            return formatter.hasSerialNumber();
        }
    }

    /**
     * Asks before overwriting the field with template. Either button dismisses the dialog, and
     * only button index 0 replaces the text and moves the cursor to its end.
     */
    private void confirmTemplate(Context context, EditText editText, String template) {
        OptionDialogBuilder confirmDialog = new OptionDialogBuilder(context);
        confirmDialog.setMessage(ResourceUtils.getString(context, 58));
        confirmDialog.setButtonText(1, ResourceUtils.getString(context, 51));
        confirmDialog.setButtonText(0, ResourceUtils.getString(context, 57));
        confirmDialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder dialog, int which) {
                dialog.dismissDialog();
                if (which == 0) {
                    editText.setText(template);
                    ViewUtils.moveCursorToEnd(editText);
                }
            }
        });
        confirmDialog.show();
    }

    /**
     * Gallery location dialog for API levels below 29. It always saves mode 1, whatever mode was
     * stored before.
     */
    private void showLegacyDialog(Context context, RestoreParam restoreParam, Runnable resultRunnable) {
        Pair location = resolveStorageLocation(AppSettings.getGalleryLocation());
        // The one-element array lets the folder picker callback replace the path after this method
        // returns, while the save handler below reads the same slot.
        final String[] path = new String[]{(String) location.second};
        // When SAF is off, a stored content URI is dropped and the path starts empty.
        if (!AppSettings.isSafEnabled() && StorageHelper.isContentUri(path[0]))
            path[0] = "";
        // After the activity is re-created, a folder picked while the old dialog was open is
        // recovered with request code 8000, the same code FolderPickListener passes to
        // FileChooser.pickFile. A null result keeps the stored path.
        if (restoreParam != null) {
            String result = FileChooser.resolveFilePath(context, restoreParam, 8000);
            if (result != null) {
                path[0] = result;
            }
        }

        OptionDialogBuilder builder = new OptionDialogBuilder(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setFocusableInTouchMode(true); // remove EditText auto focus
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: each row spans the full width at its own
        // height, with an 8 dp gap below.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.bottomMargin = ResourceUtils.dpToPx(context, 8);

        AppCompatButton pathButton = ViewUtils.createAppCompatWidget(context);
        pathButton.setText(StorageHelper.getDisplayPath(context, path[0]));
        pathButton.setSingleLine(false);
        // The listener shares path with its callback, so a picked folder updates both this array
        // and the button text.
        pathButton.setOnClickListener(new FolderPickListener(this, context, path, pathButton));
        layout.addView(pathButton, layoutParams);

        LinearLayout hLayout = new LinearLayout(context);
        hLayout.setOrientation(LinearLayout.HORIZONTAL);
        hLayout.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(hLayout, layoutParams);

        TextInputLayout textInputLayout = ViewUtils.createTextInputLayout(context);
        textInputLayout.setHint(ResourceUtils.getString(context, 80));
        // Width 0 with weight 1 gives the text field whatever width the three buttons leave.
        hLayout.addView(textInputLayout, new LinearLayout.LayoutParams(0, -2, 1f));

        EditText editText = textInputLayout.getEditText();
        Objects.requireNonNull(editText).setInputType(InputType.TYPE_CLASS_TEXT);
        ViewUtils.setImeAction(editText, EditorInfo.IME_ACTION_DONE);
        editText.setSingleLine(true);

        AppCompatImageButton formatButton = ViewUtils.createSpinner(context);
        formatButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_template));
        hLayout.addView(formatButton);

        // Uses the "Save.Gallery.Filename" preset list, the same one showQDialog uses.
        hLayout.addView(createImportButton(context, "Save.Gallery.Filename", editText));

        AppCompatImageButton resetButton = ViewUtils.createSpinner(context);
        resetButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_reset));
        ViewUtils.setTooltipText(resetButton, ResourceUtils.getString(context, 57));
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Offers to restore the default gallery template IMG_{#date#}_{#time#}.
                confirmTemplate(context, editText, "IMG_{#date#}_{#time#}");
            }
        });
        hLayout.addView(resetButton);

        editText.setText(AppSettings.getGalleryFilename());
        ViewUtils.moveCursorToEndDeferred(editText);

        formatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For gallery saves the template menu offers name, number and size items but no
                // EXIF items. It reads and writes the gallery serial number setting.
                FilenameTemplate.TemplateHost host = new FilenameTemplate.TemplateHost() {
                    @Override
                    public boolean hasExif() {
                        return false;
                    }

                    @Override
                    public boolean hasName() {
                        return true;
                    }

                    @Override
                    public boolean hasNumber() {
                        return true;
                    }

                    @Override
                    public boolean hasSize() {
                        return true;
                    }

                    @Override
                    public void insertText(String text) {
                        // append adds the chosen item at the end of the text, not at the cursor.
                        editText.append(text);
                    }

                    @Override
                    public long getSerialNumber() {
                        return AppSettings.getGallerySerialNumber();
                    }

                    @Override
                    public void setSerialNumber(long value) {
                        AppSettings.setGallerySerialNumber(value);
                    }
                };
                FilenameTemplate.showTemplateMenu(context, host);
            }
        });

        builder.setTitle(ResourceUtils.getString(context, 394));
        builder.setButtonText(1, ResourceUtils.getString(context, 51));
        builder.setButtonText(0, ResourceUtils.getString(context, 53));
        builder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder dialog, int which) {
                // Button 0 saves. A blank name returns early without dismissing, so the dialog
                // stays open for correction; every other path reaches the dismiss below.
                if (which == 0) {
                    String name = editText.getText().toString().trim();
                    if (name.isEmpty()) {
                        return;
                    }
                    // Saves mode 1 with the path as it stands, which is empty if the URI was
                    // dropped above and no folder was picked.
                    AppSettings.setGalleryLocation(1, path[0]);
                    AppSettings.setGalleryFilename(name);
                    if (resultRunnable != null) {
                        resultRunnable.run();
                    }
                }
                dialog.dismissDialog();
            }
        });
        // Set just before show and cleared by the dismiss listener.
        dialogState = "SaveGalleryLocation";
        builder.setDismissListener(new OptionDialogBuilder.OnDismissListener() {
            @Override
            public void onDismiss(OptionDialogBuilder dialog) {
                // The listener runs however the dialog goes away, so a later saveState stores null
                // and nothing is restored.
                dialogState = null;
            }
        });
        builder.setCustomView(layout);
        builder.setSizePercent(420, 0);
        builder.show();
    }

    /**
     * Gallery location dialog for API level 29 and above. The check box selects the default folder
     * (mode 3); otherwise the chosen folder is saved as mode 1.
     */
    private void showQDialog(Context context, RestoreParam restoreParam, Runnable resultRunnable) {
        Pair location = resolveStorageLocation(AppSettings.getGalleryLocation());
        // This mode only sets the starting state of the check box. The save handler works out its
        // own mode from the check box.
        int mode = (Integer) location.first;
        final String[] path = new String[]{(String) location.second};
        if (restoreParam != null) {
            String result = FileChooser.resolveFilePath(context, restoreParam, 8000);
            if (result != null) {
                path[0] = result;
                // A restored pick that isSupportedPath accepts switches to mode 1, so the check
                // box starts unchecked and the picked folder is active.
                if (StorageHelper.isSupportedPath(result)) {
                    mode = 1;
                }
            }
        }

        OptionDialogBuilder builder = new OptionDialogBuilder(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setFocusableInTouchMode(true); // remove EditText auto focus
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.bottomMargin = ResourceUtils.dpToPx(context, 8);

        CheckBox checkBox = ViewUtils.createCenteredWidget(context);
        checkBox.setText(DefaultFolder.displayName);
        layout.addView(checkBox, layoutParams);

        Button pathButton = ViewUtils.createAppCompatWidget(context);
        pathButton.setText(StorageHelper.getDisplayPath(context, path[0]));
        pathButton.setSingleLine(false);
        pathButton.setOnClickListener(new StoragePickListener(this, context, path, pathButton));
        layout.addView(pathButton, layoutParams);

        // The folder button is enabled only while the box is unchecked.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pathButton.setEnabled(!checkBox.isChecked());
            }
        });
        // The box starts checked when the stored mode is 3 or the path is unsupported. The button
        // state is set by hand next, because setChecked does not fire the click listener above.
        checkBox.setChecked(mode == 3 || !StorageHelper.isSupportedPath(path[0]));
        pathButton.setEnabled(!checkBox.isChecked());

        LinearLayout hLayout = new LinearLayout(context);
        hLayout.setOrientation(LinearLayout.HORIZONTAL);
        hLayout.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(hLayout, layoutParams);

        TextInputLayout textInputLayout = ViewUtils.createTextInputLayout(context);
        textInputLayout.setHint(ResourceUtils.getString(context, 80));
        hLayout.addView(textInputLayout, new LinearLayout.LayoutParams(0, -2, 1f));

        EditText editText = textInputLayout.getEditText();
        Objects.requireNonNull(editText).setInputType(InputType.TYPE_CLASS_TEXT);
        ViewUtils.setImeAction(editText, EditorInfo.IME_ACTION_DONE);
        editText.setSingleLine(true);

        AppCompatImageButton formatButton = ViewUtils.createSpinner(context);
        formatButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_template));
        hLayout.addView(formatButton);

        hLayout.addView(createImportButton(context, "Save.Gallery.Filename", editText));

        AppCompatImageButton resetButton = ViewUtils.createSpinner(context);
        resetButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_reset));
        ViewUtils.setTooltipText(resetButton, ResourceUtils.getString(context, 57));
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmTemplate(context, editText, "IMG_{#date#}_{#time#}");
            }
        });
        hLayout.addView(resetButton);

        editText.setText(AppSettings.getGalleryFilename());
        ViewUtils.moveCursorToEndDeferred(editText);

        formatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FilenameTemplate.TemplateHost host = new FilenameTemplate.TemplateHost() {
                    @Override
                    public boolean hasExif() {
                        return false;
                    }

                    @Override
                    public boolean hasName() {
                        return true;
                    }

                    @Override
                    public boolean hasNumber() {
                        return true;
                    }

                    @Override
                    public boolean hasSize() {
                        return true;
                    }

                    @Override
                    public void insertText(String text) {
                        editText.append(text);
                    }

                    @Override
                    public long getSerialNumber() {
                        return AppSettings.getGallerySerialNumber();
                    }

                    @Override
                    public void setSerialNumber(long value) {
                        AppSettings.setGallerySerialNumber(value);
                    }
                };
                FilenameTemplate.showTemplateMenu(context, host);
            }
        });

        builder.setTitle(ResourceUtils.getString(context, 394));
        builder.setButtonText(1, ResourceUtils.getString(context, 51));
        builder.setButtonText(0, ResourceUtils.getString(context, 53));
        builder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder dialog, int which) {
                if (which == 0) {
                    String name = editText.getText().toString().trim();
                    if (name.isEmpty()) {
                        return;
                    }
                    // The mode is read from the check box at click time. The outer mode only
                    // reflected the starting state and cannot be captured here, because it is
                    // reassigned.
                    int mode = 1;
                    if (checkBox.isChecked()) {
                        mode = 3;
                    }
                    // An unchecked box with a folder that isSupportedPath rejects shows an error
                    // and keeps the dialog open.
                    if (mode == 1 && !StorageHelper.isSupportedPath(path[0])) {
                        ErrorReporter.showError(context, 390);
                        return;
                    }
                    // The path is stored with mode 3 too. On the next open resolveStorageLocation
                    // keeps it, so unticking the box brings back the last folder.
                    AppSettings.setGalleryLocation(mode, path[0]);
                    AppSettings.setGalleryFilename(name);
                    if (resultRunnable != null) {
                        resultRunnable.run();
                    }
                }
                // Reached after a successful save or when any other button is pressed.
                dialog.dismissDialog();
            }
        });
        dialogState = "SaveGalleryLocation";
        builder.setDismissListener(new OptionDialogBuilder.OnDismissListener() {
            @Override
            public void onDismiss(OptionDialogBuilder dialog) {
                dialogState = null;
            }
        });
        builder.setCustomView(layout);
        builder.setSizePercent(420, 0);
        builder.show();
    }

    /**
     * Adds a preset button and a reset button to layout for a FilenameField, and type selects the
     * ItemListDialog preset list. Both buttons share one wrap-content LayoutParams that is centred
     * vertically.
     */
    public static void addPathButtons(LinearLayout layout, FilenameField field, String type) {
        Context context = layout.getContext();
        AppCompatImageButton button = ViewUtils.createSpinner(context);
        button.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_preset));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current template goes in under "data". A picked preset's "data", or "" if it
                // is missing, replaces the template through setName.
                PresetRecord record = new PresetRecord();
                record.putString("data", field.getName());
                ItemListDialog filterDialog = new ItemListDialog(context, type);
                filterDialog.showItemPickerDialog(new ItemListDialog.ItemPickListener() {
                    @Override
                    public void onItemPicked(PresetRecord record) {
                        String data = record.getString("data", "");
                        field.setName(data);
                    }
                }, record, false);
            }
        });
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        layout.addView(button, layoutParams);

        button = ViewUtils.createSpinner(context);
        button.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_reset));
        ViewUtils.setTooltipText(button, ResourceUtils.getString(context, 57));
        // Reset asks first and then passes field.defaultName() to setName, so the field is
        // rendered again from the default.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OptionDialogBuilder confirmDialog = new OptionDialogBuilder(context);
                confirmDialog.setMessage(ResourceUtils.getString(context, 58));
                confirmDialog.setButtonText(1, ResourceUtils.getString(context, 51));
                confirmDialog.setButtonText(0, ResourceUtils.getString(context, 57));
                confirmDialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
                    @Override
                    public void onItemClick(OptionDialogBuilder dialog, int which) {
                        dialog.dismissDialog();
                        if (which == 0) {
                            field.setName(field.defaultName());
                        }
                    }
                });
                confirmDialog.show();
            }
        });
        layout.addView(button, layoutParams);
    }

    /**
     * Works like the preset button in addPathButtons, but for a plain EditText. The trimmed text
     * is passed in, and a picked preset's text replaces it with the cursor moved to the end.
     */
    private ImageButton createImportButton(Context context, String type, EditText editText) {
        AppCompatImageButton button = ViewUtils.createSpinner(context);
        button.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_preset));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PresetRecord record = new PresetRecord();
                record.putString("data", editText.getText().toString().trim());
                ItemListDialog filterDialog = new ItemListDialog(context, type);
                filterDialog.showItemPicker(new ItemListDialog.ItemPickListener() {
                    @Override
                    public void onItemPicked(PresetRecord record) {
                        String data = record.getString("data", "");
                        editText.setText(data);
                        ViewUtils.moveCursorToEnd(editText);
                    }
                }, record);
            }
        });
        return button;
    }

    // Mode 0 becomes mode 1 with the default camera folder; mode 2 becomes mode 1 with an empty path.
    public static Pair resolveStorageLocation(Pair location) {
        // The Pair is raw: first must hold an Integer and second a String, or these casts throw
        // ClassCastException.
        int mode = (Integer) location.first;
        String path = (String) location.second;
        // Example: (0, anything) gives (1, DCIM path + "/Camera") on API 28 and (1, "") on API 29.
        // (1, p) and (3, p) come back unchanged.
        if (mode == 0) {
            if (Build.VERSION.SDK_INT >= 29) {
                path = "";
            } else {
                File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                path = file.getAbsolutePath() + "/" + "Camera";
            }
            mode = 1;
        }
        if (mode == 2) {
            path = "";
            mode = 1;
        }
        return Pair.create(mode, path);
    }

    /**
     * handleRestore also comes through here, so a restored dialog uses the same form as the one
     * that was saved on this device.
     */
    private void showSaveDialog(Context context, RestoreParam restoreParam, Runnable resultRunnable) {
        if (Build.VERSION.SDK_INT >= 29) {
            showQDialog(context, restoreParam, resultRunnable);
        } else {
            showLegacyDialog(context, restoreParam, resultRunnable);
        }
    }

    /**
     * Example: a stored (3, p) shows DefaultFolder.displayName on API 29 and above, but
     * getDisplayPath(context, p) below 29, where mode 3 is not treated specially.
     */
    public String getSaveLocationLabel(Context context) {
        Pair location = resolveStorageLocation(AppSettings.getGalleryLocation());
        int mode = (Integer) location.first;
        String path = (String) location.second;
        if (Build.VERSION.SDK_INT >= 29) {
            if (mode == 3 || !StorageHelper.isSupportedPath(path)) {
                path = DefaultFolder.displayName;
            } else {
                path = StorageHelper.getDisplayPath(context, path);
            }
        } else {
            path = StorageHelper.getDisplayPath(context, path);
        }
        return path;
    }

    /**
     * Stores null when no gallery dialog is open, and handleRestore treats that as nothing to
     * restore.
     */
    public void saveState(Bundle outState) {
        outState.putString("SaveSettingsHelper.DialogState", dialogState);
    }

    public boolean handleRestore(Context context, RestoreParam restoreParam, Runnable resultRunnable) {
        // Calling equals on the literal means a missing entry gives false rather than an
        // exception. restoreParam and its bundle must be non-null.
        boolean restored = "SaveGalleryLocation".equals(
                restoreParam.bundle.getString("SaveSettingsHelper.DialogState")) ;
        if (restored) {
            showSaveDialog(context, restoreParam, resultRunnable);
        }
        // True tells the caller the gallery dialog was reopened with restoreParam.
        return restored;
    }

    /**
     * Mode 0 opens the gallery location dialog. Modes 1 to 4 each edit their own filename
     * template, with their own title, stored template, preset list and serial counter. Any other
     * mode returns without showing anything. This dialog never sets dialogState, so handleRestore
     * does not reopen it.
     */
    public void showSaveAsDialog(Context context, int mode, Runnable resultRunnable) {
        if (mode == 0) {
            showSaveDialog(context, null, resultRunnable);
            return;
        }

        String title, filename, id;
        if (mode == 1) {
            title = ResourceUtils.getString(context, 386);
            filename = AppSettings.getExternalFilename();
            id = "Save.As.Filename";
        } else if (mode == 2) {
            title = ResourceUtils.getString(context, 387);
            filename = AppSettings.getStorageFilename();
            id = "Save.Storage.Filename";
        } else if (mode == 3) {
            title = ResourceUtils.getString(context, 213);
            filename = AppSettings.getCameraFilename();
            id = "Save.Camera.Filename";
        } else if (mode == 4) {
            title = ResourceUtils.getString(context, 215);
            filename = AppSettings.getNewFilename();
            id = "Save.New.Filename";
        } else return;

        OptionDialogBuilder builder = new OptionDialogBuilder(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setFocusableInTouchMode(true); // remove EditText auto focus

        TextInputLayout textInputLayout = ViewUtils.createTextInputLayout(context);
        textInputLayout.setHint(ResourceUtils.getString(context, 80));
        layout.addView(textInputLayout, new LinearLayout.LayoutParams(0, -2, 1f));

        EditText editText = textInputLayout.getEditText();
        Objects.requireNonNull(editText).setInputType(InputType.TYPE_CLASS_TEXT);
        ViewUtils.setImeAction(editText, EditorInfo.IME_ACTION_DONE);
        editText.setSingleLine(true);

        AppCompatImageButton formatButton = ViewUtils.createSpinner(context);
        formatButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_template));
        layout.addView(formatButton);

        layout.addView(createImportButton(context, id, editText));

        AppCompatImageButton resetButton = ViewUtils.createSpinner(context);
        resetButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_reset));
        ViewUtils.setTooltipText(resetButton, ResourceUtils.getString(context, 57));
        layout.addView(resetButton);

        editText.setText(filename);
        ViewUtils.moveCursorToEndDeferred(editText);

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Default templates are {#name#} for modes 1 and 2 and IMG_{#date#}_{#time#} for
                // modes 3 and 4.
                if (mode == 1) {
                    confirmTemplate(context, editText, "{#name#}");
                } else if (mode == 2) {
                    confirmTemplate(context, editText, "{#name#}");
                } else if (mode == 3) {
                    confirmTemplate(context, editText, "IMG_{#date#}_{#time#}");
                } else if (mode == 4) {
                    confirmTemplate(context, editText, "IMG_{#date#}_{#time#}");
                }
            }
        });

        formatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FilenameTemplate.TemplateHost host = new FilenameTemplate.TemplateHost() {
                    @Override
                    public boolean hasExif() {
                        return false;
                    }

                    @Override
                    public boolean hasName() {
                        // Name and size items are offered only for modes 1 and 2, and EXIF items
                        // for none.
                        return mode == 1 || mode == 2;
                    }

                    @Override
                    public boolean hasNumber() {
                        return true;
                    }

                    @Override
                    public boolean hasSize() {
                        return mode == 1 || mode == 2;
                    }

                    @Override
                    public void insertText(String text) {
                        editText.append(text);
                    }

                    @Override
                    public long getSerialNumber() {
                        if (mode == 1) {
                            return AppSettings.getExternalSerialNumber();
                        } else if (mode == 2) {
                            return AppSettings.getStorageSerialNumber();
                        } else if (mode == 3) {
                            return AppSettings.getCameraSerialNumber();
                        } else if (mode == 4) {
                            return AppSettings.getNewSerialNumber();
                        }
                        // Modes outside 1 to 4 returned before the dialog was built, so this
                        // fallback is not reached from this dialog.
                        return 0L;
                    }

                    @Override
                    public void setSerialNumber(long value) {
                        if (mode == 1) {
                            AppSettings.setExternalSerialNumber(value);
                        } else if (mode == 2) {
                            AppSettings.setStorageSerialNumber(value);
                        } else if (mode == 3) {
                            AppSettings.setCameraSerialNumber(value);
                        } else if (mode == 4) {
                            AppSettings.setNewSerialNumber(value);
                        }
                    }
                };
                FilenameTemplate.showTemplateMenu(context, host);
            }
        });

        builder.setTitle(title);
        builder.setButtonText(1, ResourceUtils.getString(context, 51));
        builder.setButtonText(0, ResourceUtils.getString(context, 53));
        builder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder dialog, int which) {
                // As in the gallery dialogs, a blank name keeps the dialog open. Otherwise the
                // template is stored for this mode, and resultRunnable runs before the dialog is
                // dismissed.
                if (which == 0) {
                    String name = editText.getText().toString().trim();
                    if (name.isEmpty()) {
                        return;
                    }
                    if (mode == 1) {
                        AppSettings.setExternalFilename(name);
                    } else if (mode == 2) {
                        AppSettings.setStorageFilename(name);
                    } else if (mode == 3) {
                        AppSettings.setCameraFilename(name);
                    } else if (mode == 4) {
                        AppSettings.setNewFilename(name);
                    }
                    if (resultRunnable != null) {
                        resultRunnable.run();
                    }
                }
                dialog.dismissDialog();
            }
        });

        builder.setCustomView(layout);
        builder.setSizePercent(420, 0);
        builder.show();
    }
}
