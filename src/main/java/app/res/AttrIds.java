/*
 * Exposes app attribute resource ids from the generated R class as static fields.
 */
package app.res;

import com.iudesk.android.photo.editos.R;

public abstract class AttrIds {
  public static int attrA = R.attr.attrA;
  public static int attrB = R.attr.attrB;
  public static int attrC = R.attr.attrC;
}
