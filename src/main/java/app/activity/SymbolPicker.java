/*
 * Every picker is a static method that shows a dialog and passes the chosen string to the
 * SymbolCallback with replaceSelection set. The symbol and placeholder pickers both build lists of
 * labels and values and hand them to showGrid, which puts one button per value in a scrolling
 * grid. The character picker instead reads a hexadecimal code point from a text field.
 */
package app.activity;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

import lib.widget.OptionDialogBuilder;
import lib.widget.ViewUtils;
import shape.DatePlaceholders;
import util.ResourceUtils;

/**
 * The text editor's pickers of things to insert into the text: symbols, a character by its code
 * point, and the placeholders (name, date, time, ...) that the text object fills in when drawn.
 */
public abstract class SymbolPicker {

    public interface SymbolCallback {
        /** Inserts text at the cursor (replacing the selection), or sets the whole text. */
        void insertText(String text, boolean replaceSelection);
    }

    /**
     * The symbol picker shows each string as its own label and inserts it unchanged.
     */
    private static final String[] SYMBOLS = {
            "\u00a9", "\u00ae", "\u2122", "\u00b0", "\u00b1", "\u00d7", "\u00f7", "\u20ac",
            "\u00a3", "\u00a5", "\u00a2", "\u2022", "\u2026", "\u2190", "\u2192", "\u2191",
            "\u2193", "\u2194", "\u2605", "\u2606", "\u2665", "\u2666", "\u2663", "\u2660",
            "\u2713", "\u2717", "\u221e", "\u2248", "\u2260", "\u2264", "\u2265", "\u00a7",
            "\u00b6", "\u2020", "\u2021", "\u2030", "\u00b5", "\u03a9", "\u03c0", "\u2211",
            "\u221a", "\u2206", "\u00bd", "\u00bc", "\u00be", "\u00ab", "\u00bb", "\u201c",
            "\u201d", "\u2018", "\u2019", "\u2014", "\u2013", "\u266a", "\u266b", "\u263a"};

    public static void showSymbolPicker(Context context, SymbolCallback callback, String keyPrefix) {
        ArrayList<String> values = new ArrayList<>();
        for (String s : SYMBOLS) {
            values.add(s);
        }
        // Labels and values are the same list; 8 columns give a compact grid.
        showGrid(context, callback, values, values, 8);
    }

    public static void showSnippetPicker(Context context, SymbolCallback callback, String keyPrefix) {
        ArrayList placeholders = new ArrayList();
        ArrayList names = new ArrayList();
        // Fills the two lists side by side: the placeholder at index i and its name at the same
        // index.
        DatePlaceholders.addPlaceholders(context, placeholders, names);
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        for (int i = 0; i < placeholders.size(); i++) {
            values.add(String.valueOf(placeholders.get(i)));
            // The label is "name  placeholder" when a name exists for the index, otherwise just
            // the placeholder; the inserted value is always the placeholder alone.
            labels.add(i < names.size() ? names.get(i) + "  " + placeholders.get(i) : String.valueOf(placeholders.get(i)));
        }
        // One column is used because these labels are long.
        showGrid(context, callback, labels, values, 1);
    }

    /**
     * labels and values must have the same length and order: button i shows labels.get(i) and
     * inserts values.get(i).
     */
    private static void showGrid(Context context, final SymbolCallback callback, ArrayList<String> labels,
            final ArrayList<String> values, int columns) {
        final OptionDialogBuilder dialog = new OptionDialogBuilder(context);
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(columns);
        int size = ResourceUtils.dpToPx(context, 48);
        for (int i = 0; i < values.size(); i++) {
            final String value = values.get(i);
            Button button = ViewUtils.createAppCompatWidget(context);
            button.setText(labels.get(i));
            button.setAllCaps(false);
            // In a multi-column grid each button is at least 48 dp wide; in one column it is
            // left-aligned and, below, stretched across the row.
            if (columns > 1) {
                button.setMinWidth(size);
                button.setMinimumWidth(size);
            } else {
                button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before the callback runs.
                    dialog.dismissDialog();
                    callback.insertText(value, true);
                }
            });
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            if (columns == 1) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            grid.addView(button, lp);
        }
        // The scroll view lets a long list fit inside the dialog.
        ScrollView scroll = new ScrollView(context);
        scroll.addView(grid);
        // The dialog's only button closes it, whatever its index.
        dialog.setButtonText(1, ResourceUtils.getString(context, 51));
        dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder builder, int which) {
                builder.dismissDialog();
            }
        });
        dialog.setCustomView(scroll);
        dialog.show();
    }

    /** Asks for a code point in hexadecimal (e.g. 263A) and inserts that character. */
    public static void showCharacterPicker(Context context, final SymbolCallback callback) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText field = ViewUtils.createEditText(context);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT);
        field.setHint("U+");
        layout.addView(field);
        OptionDialogBuilder dialog = new OptionDialogBuilder(context);
        dialog.setButtonText(1, ResourceUtils.getString(context, 51));
        dialog.setButtonText(0, ResourceUtils.getString(context, 48));
        dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder builder, int which) {
                // Button 0 parses the field; any other button only closes the dialog.
                if (which == 0) {
                    String text = field.getText().toString().trim();
                    // An optional U+ prefix, in either case, is dropped: "U+263A" becomes "263A",
                    // which parses to 9786.
                    if (text.startsWith("U+") || text.startsWith("u+")) {
                        text = text.substring(2);
                    }
                    try {
                        // Empty or non-hex text throws here and marks the field, and the dialog
                        // stays open.
                        int codePoint = Integer.parseInt(text, 16);
                        // A parsed value outside the valid range, such as 110000 hex or a negative
                        // number, leaves the dialog open with no mark on the field.
                        if (Character.isValidCodePoint(codePoint)) {
                            builder.dismissDialog();
                            // toChars returns two chars for a code point above FFFF hex, so the
                            // inserted string can be a surrogate pair.
                            callback.insertText(new String(Character.toChars(codePoint)), true);
                        }
                    } catch (NumberFormatException e) {
                        field.setError("?");
                    }
                    // Returning here keeps the dialog open unless a character was inserted.
                    return;
                }
                builder.dismissDialog();
            }
        });
        dialog.setCustomView(layout);
        dialog.show();
    }
}
