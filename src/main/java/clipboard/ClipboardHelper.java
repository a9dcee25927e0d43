/*
 * Connects the app to the system clipboard and to drag and drop. Text is written and read
 * directly. Content uris, whether dropped onto a view or found on the clipboard, are collected
 * into an ArrayList of Uri and handed to a MediaPickCallback. Nothing is cached: each call looks
 * up the clipboard service from the context it is given. Write and drop failures are logged
 * through Log2, and only getText throws.
 */
package clipboard;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.view.DragEvent;
import android.view.View;

import java.util.ArrayList;

import lib.exception.LException;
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
            // A missing service is skipped silently, unlike getText, which throws in that case.
            if (manager != null) {
                manager.setPrimaryClip(ClipData.newPlainText(label, text));
            }
        } catch (Exception e) {
            Log2.error(e);
        }
    }

    /**
     * Receives the uris of media handed to a view.
     */
    public interface MediaPickCallback {
        /**
         * The list is raw in the signature, but both callers here fill it only with Uri objects,
         * and after a drop it may be empty.
         */
        void onUrisReceived(ArrayList uris);
    }

    /**
     * Makes the view a drop target for media of the given types (such as "image/*"): the uris of
     * a drop are passed to the callback, after the activity took the permissions to read them.
     */
    public static void register(final Activity activity, View view, final String[] mimeTypes,
            final MediaPickCallback callback) {
        view.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                switch (event.getAction()) {
                    // The answer here decides whether the view keeps receiving events for this
                    // drag: false, for a drag with no description or with none of the wanted
                    // types, means no later drop arrives.
                    case DragEvent.ACTION_DRAG_STARTED: {
                        ClipDescription description = event.getClipDescription();
                        if (description == null) {
                            return false;
                        }
                        for (String type : mimeTypes) {
                            if (description.hasMimeType(type)) {
                                return true;
                            }
                        }
                        return false;
                    }
                    case DragEvent.ACTION_DROP: {
                        ClipData clip = event.getClipData();
                        if (clip == null) {
                            return false;
                        }
                        try {
                            // Permission is requested before the uris are read; if the request
                            // throws, that is logged and the drop is still handled.
                            activity.requestDragAndDropPermissions(event);
                        } catch (Exception e) {
                            Log2.error(e);
                        }
                        ArrayList<Uri> uris = new ArrayList<>();
                        // Items without a uri are skipped, so the list can be empty and the
                        // callback still runs.
                        for (int i = 0; i < clip.getItemCount(); i++) {
                            Uri uri = clip.getItemAt(i).getUri();
                            if (uri != null) {
                                uris.add(uri);
                            }
                        }
                        try {
                            // An exception from the callback is logged, so the drop still reports
                            // true as handled.
                            callback.onUrisReceived(uris);
                        } catch (Exception e) {
                            Log2.error(e);
                        }
                        return true;
                    }
                    default:
                        // Entered, location, exited and ended events are all accepted without
                        // further action.
                        return true;
                }
            }
        });
    }

    /**
     * The clipboard's text, or null when it holds none.
     */
    public static String getText(Context context) throws LException {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager == null) {
            throw new LException("No clipboard");
        }
        ClipData clip = manager.getPrimaryClip();
        // An empty clipboard gives null, not an exception.
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }
        // Only the first item is read; coerceToText also turns a uri or intent item into text.
        CharSequence text = clip.getItemAt(0).coerceToText(context);
        return text == null ? null : text.toString();
    }

    /**
     * Passes the uris on the clipboard whose type matches the mime type (such as "image/*") to
     * the callback; nothing is called when the clipboard holds none.
     */
    public static void pickFromClipboard(Context context, String mimeType, MediaPickCallback callback) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Unlike getText, a missing service here counts as an empty clipboard.
        ClipData clip = manager == null ? null : manager.getPrimaryClip();
        if (clip == null) {
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < clip.getItemCount(); i++) {
            Uri uri = clip.getItemAt(i).getUri();
            if (uri == null) {
                continue;
            }
            String type = context.getContentResolver().getType(uri);
            if (type == null || ClipDescription.compareMimeTypes(type, mimeType)) {
                uris.add(uri);
            }
        }
        if (!uris.isEmpty()) {
            callback.onUrisReceived(uris);
        }
    }
}
