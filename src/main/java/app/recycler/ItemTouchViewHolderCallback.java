/*
 * A pair of notifications for a view holder: one when a drag or swipe begins on it, one when it
 * ends.
 */
package app.recycler;

/**
 * A view holder told when SwipeCallback picks it up for a drag or swipe and when it lets go.
 */
public interface ItemTouchViewHolderCallback {
    void onDragStart();

    void onDragEnd();
}
