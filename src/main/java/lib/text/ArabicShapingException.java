package lib.text;

/** Exception thrown when a problem with shaping the text happen.
 */
public final class ArabicShapingException extends Exception
{
    /** Constructor
     *  Constructor with a formated message
     *  @param text message describing the exception
     */
    public ArabicShapingException(String text)
    {
        // This is a checked exception, so callers must catch or declare it.
        super(text);
    }
}
