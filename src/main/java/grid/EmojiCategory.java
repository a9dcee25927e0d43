/*
 * Plain holder; both fields are final and the array keeps the caller's order.
 */
package grid;

/**
 * A category of the emoji picker: the icon of its button and its emojis.
 */
public class EmojiCategory {
    public final int iconId;
    public final EmojiItem[] items;

    public EmojiCategory(int iconId, EmojiItem[] items) {
        this.iconId = iconId;
        this.items = items;
    }
}
