package lib.widget;

import android.content.Intent;

/** 
 * Listener for activity result callbacks.
 */
public interface ActivityResultListener 
{
    /**
     * Called when a started activity finishes, so that the result can be processed.
     *
     * @param requestCode The request code that started the activity.
     * @param resultCode The result code returned by the activity.
     * @param data The data returned by the activity.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Indicates whether this listener stays registered when inactive listeners are dismissed.
     *
     * @return {@code false} if the listener is removed by {@link ActivityResultRouter#dismissInactive()}, otherwise {@code true}.
     */
    public boolean isDismissable();

    /**
     * Called after this listener has been removed from its router.
     */
    public void onRemoved();
}
