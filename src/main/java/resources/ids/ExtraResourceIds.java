/*
 * Holds one public, non-final static integer value that any code can read or reassign.
 */
package resources.ids;

public abstract class ExtraResourceIds {

    public static int resIdExtra = 2131230855;
}
