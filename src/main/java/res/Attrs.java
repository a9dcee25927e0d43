/*
 * Holds one alias for the platform secondary text colour attribute, the same id as
 * AttrIds.textColorSecondary.
 */
package res;

/**
 * Theme attribute ids.
 * The fields are not final, as in the other id holders.
 */
public abstract class Attrs {
    public static int secondaryTextColor = android.R.attr.textColorSecondary;
}
