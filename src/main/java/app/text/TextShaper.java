/*
 * Shapes Arabic text with one shared ICU ArabicShaping instance, turning the platform's checked
 * shaping exception into the library exception with the same message.
 */
package app.text;

import android.icu.text.ArabicShaping;

import lib.text.ArabicShapingException;

public abstract class TextShaper {
    private static final ArabicShaping shaper = new ArabicShaping(9);
    public static String shape(String s) throws ArabicShapingException {
        try {
            return shaper.shape(s);
        } catch (android.icu.text.ArabicShapingException e) {
            throw new ArabicShapingException(e.getMessage());
        }
    }
}
