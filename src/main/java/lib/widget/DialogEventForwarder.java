/*
 * Relays a dialog's cancel, dismiss and show callbacks to one DialogEventListener, and lets the
 * caller detach that listener with clearListener so later callbacks are dropped.
 */
package lib.widget;

import android.content.DialogInterface;

public class DialogEventForwarder implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener,
    DialogInterface.OnShowListener
{
  private DialogEventListener listener;

  public DialogEventForwarder(DialogEventListener listener)
  {
    this.listener = listener;
  }

  public void clearListener()
  {
    // There is no setter, so once cleared this forwarder stays silent for good.
    listener = null;
  }

  @Override
  public void onCancel(DialogInterface dialog)
  {
    // Reads the field once so the null check and the call use the same reference.
    DialogEventListener listener1 = listener;
    if (listener1 != null) listener1.onCancelled();
  }

  @Override
  public void onDismiss(DialogInterface dialog)
  {
    DialogEventListener listener1 = listener;
    if (listener1 != null) listener1.onDismissed();
  }

  @Override
  public void onShow(DialogInterface dialog)
  {
    DialogEventListener listener1 = listener;
    if (listener1 != null) listener1.onShown();
  }

  public interface DialogEventListener
  {
    void onCancelled();

    void onDismissed();

    void onShown();
  }

}
