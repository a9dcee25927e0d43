package clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import log.Log2;

/**
 * The system clipboard as the app uses it.
 */
public abstract class ClipboardHelper {

    /**
     * Puts the text on the clipboard as plain text under the label. A failure (no clipboard
     * service, a refused write) is logged and leaves the clipboard as it was.
     */
    public static void copyText(Context context, String label, String text) {
        try {
            ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (manager != null) {
                manager.setPrimaryClip(ClipData.newPlainText(label, text));
            }
        } catch (Exception e) {
            Log2.error(e);
        }
    }
}
