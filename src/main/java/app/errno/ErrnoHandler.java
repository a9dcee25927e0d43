/*
 * Abstract handler that is attached to a Context and reports an int code and level.
 */
package app.errno;

import android.content.Context;

public abstract class ErrnoHandler {
  public abstract void attach (Context context);

  public abstract int getCode ();

  public abstract int getLevel ();
}
