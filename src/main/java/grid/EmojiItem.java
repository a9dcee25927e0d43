/*
 * Pairs an emoji's text with its variant texts, both held in final public fields that the
 * constructor sets once.
 */
package grid;

/**
 * One emoji of the picker grid: its text and, for emojis that have them, its variants (skin
 * tones), or null.
 */
public class EmojiItem {
    public final String name;
    public final String[] variants;

    public EmojiItem(String name, String[] variants) {
        this.name = name;
        this.variants = variants;
    }
}
