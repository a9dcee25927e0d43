/*
 * Decides whether an emoji can be drawn. When an EmojiCompat instance is supplied, the decision
 * comes from it. Otherwise a private TextPaint's hasGlyph is asked, and a few listed sequences get
 * a second try with the U+FE0F variation selector removed.
 */
package app.grid;

import android.graphics.Paint;
import android.text.TextPaint;

import androidx.emoji2.text.EmojiCompat;

import java.util.HashSet;

public class EmojiGlyphChecker {
  private final Paint paint = new TextPaint();
  /**
   * Static set shared by all instances, filled once at class load; only strings in it get the
   * retry without the selector.
   */
  private static final HashSet variationSelectorEmojis = new HashSet();
  
  static {
    variationSelectorEmojis.add("\u2695\uFE0F");
    variationSelectorEmojis.add("\u2640\uFE0F");
    variationSelectorEmojis.add("\u2642\uFE0F");
    variationSelectorEmojis.add("\u265F\uFE0F");
    variationSelectorEmojis.add("\u267E\uFE0F");
  }
  
  /**
   * Returns the input itself when the paint reports a glyph and null otherwise; any exception from
   * hasGlyph also counts as no glyph.
   */
  private String hasGlyph (String string) {
    try {
      return paint.hasGlyph(string)? string: null;
    } catch (Exception err) {
      return null;
    }
  }

  /**
   * Uses null rather than false as the failure value, so a retry can return the stripped string
   * that succeeded.
   */
  private String isGlyphAvailable (String string) {
    String result = hasGlyph(string);
    if (result != null) return result;

    if (variationSelectorEmojis.contains(string)) {
      // Retry without the variation selector.
      return hasGlyph(string.replace("\uFE0F", ""));
    }

    return null;
  }
  
  public boolean isYawningFaceSupported (EmojiCompat emojiCompat) {
    return isEmojiSupported("🥱", emojiCompat);
  }
  
  /**
   * A null emojiCompat selects the Paint path instead of EmojiCompat.
   */
  public boolean isEmojiSupported (String emoji, EmojiCompat emojiCompat) {
    boolean result = false;

    if (emojiCompat != null) {
      result = emojiCompat.hasEmojiGlyph(emoji, Integer.MAX_VALUE);
    } else {
      String glyph = isGlyphAvailable(emoji);
      result = glyph != null;
    }

    return result;
  }
}
