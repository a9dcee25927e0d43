/*
 * Builds a one-line URI text field inside an OptionDialogBuilder dialog. On the first button it
 * trims the text and, if anything is left, parses it with Uri.parse and passes the result to the
 * callback.
 */
package app.activity;

import android.content.Context;
import android.net.Uri;
import android.text.InputType;
import android.widget.EditText;

import lib.widget.OptionDialogBuilder;
import lib.widget.ViewUtils;
import util.ResourceUtils;

/**
 * Asks for the uri of an image (content://, file://, http://, ...) in a small dialog and hands it
 * on. Empty input is ignored.
 */
public abstract class UriPicker {

    public interface PickCallback {
        void onPicked(Uri uri);
    }

    public static void pick(Context context, final PickCallback callback) {
        final EditText input = ViewUtils.createEditText(context);
        input.setSingleLine(true);
        // The URI input type only asks the keyboard for a URI layout and does not check the text.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

        OptionDialogBuilder dialog = new OptionDialogBuilder(context);
        // main_new, common_ok, common_cancel
        dialog.setTitle(ResourceUtils.getString(context, 215));
        dialog.setCustomView(input);
        dialog.setButtonText(0, ResourceUtils.getString(context, 48));
        dialog.setButtonText(1, ResourceUtils.getString(context, 51));
        dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder sender, int which) {
                sender.dismissDialog();
                // Button 0 is the one labelled with string 48 above; button 1 only closes the
                // dialog.
                if (which == 0) {
                    // Trimming makes input of only spaces count as empty, so the callback never
                    // receives it.
                    String text = input.getText().toString().trim();
                    if (!text.isEmpty()) {
                        callback.onPicked(Uri.parse(text));
                    }
                }
            }
        });
        dialog.show();
    }
}
