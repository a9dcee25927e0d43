/*
 * Keeps an ordered list of at most ten SpanText items. Items arrive one at a time through
 * addString or addItem, or all at once from a comma-separated string through parseList. Each of
 * these adding paths refuses or drops entries once ten are held. toCsv writes the item texts back
 * joined by commas, toString joins them with no separator, and setAll replaces the contents with
 * another list's items.
 */
package shape;

import java.util.ArrayList;
import java.util.Iterator;

public class EmojiCodeList {
    private final ArrayList items = new ArrayList();

    public boolean addString(String value) {
        if (this.items.size() < 10) {
            this.items.add(EmojiSplitter.toSegment(value));
            return true;
        }
        return false;
    }

    public boolean addItem(SpanText item) {
        if (this.items.size() < 10) {
            this.items.add(item);
            return true;
        }
        return false;
    }

    public void setAll(EmojiCodeList other) {
        this.items.clear();
        if (other != null) {
            this.items.addAll(other.items);
        }
    }

    /**
     * Hands out the live list, so additions made through it skip the ten-item cap.
     */
    public ArrayList getItems() {
        return this.items;
    }

    public int size() {
        return this.items.size();
    }

    public boolean removeLast() {
        if (this.items.size() > 0) {
            this.items.remove(this.items.size() - 1);
            return true;
        }
        return false;
    }

    public void clear() {
        this.items.clear();
    }

    public void parseList(String value) {
        this.items.clear();
        if (value != null) {
            // An empty part, as in "a,,b", is skipped, giving two items; parts beyond the tenth
            // are dropped.
            for (String part : value.split(",")) {
                if (!part.isEmpty() && this.items.size() < 10) {
                    this.items.add(EmojiSplitter.toSegment(part));
                }
            }
        }
    }

    public String toCsv() {
        StringBuilder sb = new StringBuilder();
        Iterator it = this.items.iterator();
        while (it.hasNext()) {
            SpanText item = (SpanText) it.next();
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(item.text);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        Iterator it = this.items.iterator();
        while (it.hasNext()) {
            SpanText item = (SpanText) it.next();
            sb.append(item.text);
        }
        return sb.toString();
    }
}
