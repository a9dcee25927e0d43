/*
 * Handles clicks on the image source button in ObjectEditor's dialog. It opens ImagePicker's
 * source menu, and the ImagePickCallback handling the result reads the editor and context back
 * from this listener.
 */
package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import app.activity2.BaseActivity;

class ImagePickClickListener implements View.OnClickListener {
    final ObjectEditor editor;       // parent reference
    final Button button;
    final Context context;

    ImagePickClickListener(ObjectEditor editor, Button button, Context context) {
        this.editor = editor;
        this.button = button;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // This runs before the menu opens, so the name of the image loaded afterwards lands on
        // this button.
        ObjectEditor.setTextButton(editor, button);
        ImagePicker.showImageSourceMenu(
                BaseActivity.requireActivity(context),
                3000,
                new ImagePickCallback(this),
                button,
                false,
                true);
    }
}
