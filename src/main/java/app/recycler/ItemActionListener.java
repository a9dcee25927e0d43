/*
 * Receives item gestures from SwipeCallback by adapter position; the result of onItemMove decides
 * whether a move is accepted.
 */
package app.recycler;

public interface ItemActionListener {
    void onItemSwiped(int position);

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemClear(int position);
}
