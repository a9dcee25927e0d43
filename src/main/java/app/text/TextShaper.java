package app.text;

import lib.text.ArabicShapingException;

public abstract class TextShaper {
    /**
     * One shaper, with its options fixed at construction, serves every call.
     */
    private static final ArabicShaper shaper = new ArabicShaper(9);
    public static String shape(String s) throws ArabicShapingException {
        return shaper.shape(s);
    }
}
