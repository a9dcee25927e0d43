/*
 * Receives the result of the image source menu opened by ImagePickClickListener and passes only
 * the first returned uri to the owning ObjectEditor, with allowDuplicate false.
 */
package app.activity;

import android.net.Uri;

import java.util.ArrayList;

import clipboard.ClipboardHelper;

class ImagePickCallback implements ClipboardHelper.MediaPickCallback {
    final ImagePickClickListener listener;

    ImagePickCallback(ImagePickClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onUrisReceived(ArrayList uris) {
        ObjectEditor.loadImageFrom(listener.editor, listener.context, (Uri) uris.get(0), false);
    }
}
