/*
 * Exposes the platform's popup window style attribute id through a static field.
 */
package res;

/**
 * Theme attribute ids.
 * The fields are not final, as in the other id holders.
 */
public abstract class IdentifierIds {
    public static int popupWindowStyle = android.R.attr.popupWindowStyle;
}
