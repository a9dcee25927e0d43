package app.inputmethod;

import androidx.core.util.Preconditions;

import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;

/**
 * Helper methods for accessing features in {@link EditorInfo}.
 *
 */
public abstract class EditorInfoCompat {

  private static final String CONTENT_SELECTION_HEAD_KEY =
          "androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD";

  private static final String CONTENT_SELECTION_END_KEY =
          "androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END";

  /**
   * Text up to this many chars is stored whole. Longer text is trimmed to this length.
   */
  private static final int MEMORY_EFFICIENT_TEXT_LENGTH = 2048;
  private static final int MAX_SURROUNDING_TEXT_TRIM_SIZE = 1024;

  private static final String CONTENT_SURROUNDING_TEXT_KEY =
          "androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT";

  private static final String[] EMPTY_STRING_ARRAY = new String[0];

  private abstract static class Api30Impl {
    static void setSurroundingSubText(
            EditorInfo editorInfo,
            CharSequence subText,
            int subTextSelStart) {
      editorInfo.setInitialSurroundingSubText(subText, subTextSelStart);
    }
  }

  /**
   * Checks whether the input type is one of the password types.
   */
  private static boolean isPasswordInputType(final int inputType) {
    // Only the class and variation bits are compared, so flags such as multi-line cannot hide a
    // password field.
    final int variation = inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
    return variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
            || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
            || variation == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
  }

  /**
   * Set a generic set of MIME types that are accepted by a given editing target, where
   * mimeTypes[0] is the most preferred type and subsequent type is less preferred.
   */
  public static void setContentMimeTypes(
          EditorInfo editorInfo, String[] mimeTypes) {
    editorInfo.contentMimeTypes = mimeTypes;
  }

  /**
   * Sets initial text in editor's buffer. Upon connection, the input method will receive the
   * current text before the cursor via a method such as
   * InputMethodService#onUpdateSurroundingText(CharSequence, int, int, int, int).
   */
  public static void setInitialSurroundingSubText(
          EditorInfo editorInfo, CharSequence subText, int subTextSelStart) {
    Preconditions.checkNotNull(subText);
    if (Build.VERSION.SDK_INT >= 30) {
      Api30Impl.setSurroundingSubText(editorInfo, subText, subTextSelStart);
      return;
    }
    int initialSelStart = editorInfo.initialSelStart;
    int initialSelEnd = editorInfo.initialSelEnd;
    // A reversed selection is put in order first, then shifted into subText offsets. Selection
    // 110..105 with subTextSelStart 100 gives 5..10.
    int newSelStart =
            initialSelStart > initialSelEnd
                    ? initialSelEnd - subTextSelStart
                    : initialSelStart - subTextSelStart;
    int newSelEnd =
            initialSelStart > initialSelEnd
                    ? initialSelStart - subTextSelStart
                    : initialSelEnd - subTextSelStart;
    int subTextLength = subText.length();
    // Unknown or invalid sub text selection range. Do not set subText.
    if (subTextSelStart < 0 || newSelStart < 0 || newSelEnd > subTextLength) {
      // Null text with 0..0 still overwrites any extras left from an earlier call.
      putSurroundingTextExtras(editorInfo, null, 0, 0);
    } else if (isPasswordInputType(editorInfo.inputType)) {
      // Password fields get no surrounding text.
      putSurroundingTextExtras(editorInfo, null, 0, 0);
    } else if (subTextLength <= MEMORY_EFFICIENT_TEXT_LENGTH) {
      putSurroundingTextExtras(editorInfo, subText, newSelStart, newSelEnd);
    } else {
      // If subText is too long, we try to pick only the relevant part.
      trimSurroundingText(editorInfo, subText, newSelStart, newSelEnd);
    }
  }

  /**
   * Sets initial text in editor's buffer. Upon connection, the input method will receive the
   * current text before the cursor via a method such as
   * InputMethodService#onUpdateSurroundingText(CharSequence, int, int, int, int).
   */
  public static void setInitialSurroundingText(
          EditorInfo editorInfo,
          CharSequence text) {
    if (Build.VERSION.SDK_INT >= 30) {
      Api30Impl.setSurroundingSubText(editorInfo, text, 0);
    } else {
      setInitialSurroundingSubText(editorInfo, text, 0);
    }
  }

  private static void putSurroundingTextExtras(
          EditorInfo editorInfo, CharSequence subText, int selStart,
          int selEnd) {
    // Existing extras are kept. Only the three keys below are replaced.
    if (editorInfo.extras == null) {
      editorInfo.extras = new Bundle();
    }
    // A SpannableStringBuilder copy keeps the spans and is detached from later edits to the
    // caller's text.
    CharSequence content =
        subText != null
            ? new SpannableStringBuilder(subText)
            : null;
    editorInfo.extras.putCharSequence(CONTENT_SURROUNDING_TEXT_KEY, content);
    editorInfo.extras.putInt(CONTENT_SELECTION_HEAD_KEY, selStart);
    editorInfo.extras.putInt(CONTENT_SELECTION_END_KEY, selEnd);
  }

  /**
   * construction 1 tests for a high surrogate and 0 for a low one. Any other value gives false.
   */
  private static boolean isSurrogateAt(CharSequence s, int offset, int construction) {
    switch (construction) {
      case 1: /* high */
        return Character.isHighSurrogate(s.charAt(offset));
      case 0: /* low */
        return Character.isLowSurrogate(s.charAt(offset));
      default:
        return false;
    }
  }

  private static void trimSurroundingText(
      EditorInfo editorInfo,
          CharSequence subText,
          int subTextSelStart,
          int subTextSelEnd) {
    // Example: 5000 chars with selection 3000..3010 gives remaining 2038, afterLen 408, beforeLen
    // 1630 and start 1370. The result is 2048 chars with selection 1630..1640.
    int selLen = subTextSelEnd - subTextSelStart;
    // A selection longer than the trim size is left out of the trimmed text.
    int keptSelLen = selLen > MAX_SURROUNDING_TEXT_TRIM_SIZE ? 0 : selLen;

    int charsAfterSel = subText.length() - subTextSelEnd;
    int remainingChars = MEMORY_EFFICIENT_TEXT_LENGTH - keptSelLen;

    // Up to 80% of the remaining space is kept for the text before the selection.
    int afterLen =
            Math.min(charsAfterSel,
                    remainingChars - Math.min(subTextSelStart, (int) (remainingChars * 0.8)));

    // The text before the selection takes what the text after it left over.
    int beforeLen = Math.min(subTextSelStart, remainingChars - afterLen);

    int startIndexOfSubText = subTextSelStart - beforeLen;

    // Do not cut surrogate pairs at the edges.
    if (isSurrogateAt(subText, startIndexOfSubText, 0 /* low */)) {
      // A low surrogate here means its high half was cut off, so the start moves past it.
      startIndexOfSubText++;
      beforeLen--;
    }
    if (isSurrogateAt(subText, subTextSelEnd + afterLen - 1, 1 /* high */)) {
      // A trailing high surrogate would lose its low half, so it is dropped.
      afterLen--;
    }
    int trimmedLength = beforeLen + keptSelLen + afterLen;
    final CharSequence trimmed;
    // When the selection was left out, the text on either side is joined, and the selection
    // becomes an empty range at beforeLen.
    if (keptSelLen != selLen) {
      trimmed =
              TextUtils.concat(
                  // Use concat here instead of append to keep the span information.
                      subText.subSequence(startIndexOfSubText, startIndexOfSubText + beforeLen),
                      subText.subSequence(subTextSelEnd, subTextSelEnd + afterLen));
    } else {
      trimmed =
          subText.subSequence(
              startIndexOfSubText,
              startIndexOfSubText + trimmedLength);
    }

    // Offsets are now relative to the trimmed text.
    putSurroundingTextExtras(
            editorInfo, trimmed /* subText */, beforeLen /* subTextSelStart */,
        beforeLen + keptSelLen /* subTextSelEnd */);
  }
}
