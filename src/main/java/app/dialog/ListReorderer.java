/*
 * Reorders an array to follow a comma-separated list of labels, which subclasses derive from each
 * item, matching the labels case-insensitively.
 */
package app.dialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public abstract class ListReorderer {

    abstract public String labelOf(Object object);

    /**
     * Passing a limit equal to the length anchors every unlisted item after its original
     * predecessor.
     */
    public void apply(String order, Object[] src, Object[] dest) {
        reorder(order, src, dest, src.length);
    }

    public void reorder(String order, Object[] src, Object[] dest, int limit) {
        final int count = src.length;
        // Lowercasing with Locale.US keeps matching independent of the device locale. If two items
        // share a label, the later position wins.
        final HashMap<String, Integer> index = new HashMap<>();
        for (int pos = 0; pos < count; pos++) {
            dest[pos] = src[pos];
            index.put(labelOf(src[pos]).toLowerCase(Locale.US), pos);
        }
        if (order == null)
            return;
        // 이름에 따른 순서 대로 나열
        final List<Object> list = new ArrayList<>();
        for (String label : order.split(",")) {
            Integer pos = index.get(label.toLowerCase(Locale.US));
            // The null check skips labels repeated in order, so each item is taken only once.
            if (pos != null && dest[pos] != null) {
                list.add(dest[pos]);
                dest[pos] = null;
            }
        }
        // 나머지 항목은 원래 앞 항목의 뒤에 삽입
        for (int pos = 0; pos < count; pos++) {
            if (dest[pos] == null)
                continue;
            if (pos < limit) {
                // An unlisted item below limit goes right after the item that preceded it in src,
                // or to the front if it is first. For src A,B,C with order "c,a", the list becomes
                // C,A and B lands after A, giving C,A,B.
                int oldIndex = (pos > 0 ? list.indexOf(src[pos - 1]) : -1) + 1;
                list.add(Math.min(Math.max(0, oldIndex), list.size()), dest[pos]);
            } else {
                // Items at or past limit are appended at the end.
                list.add(dest[pos]);
            }
        }
        // 결과 반영
        for (int pos = 0; pos < count; pos++)
            dest[pos] = list.get(pos);
    }

}
