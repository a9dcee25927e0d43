/*
 * Shows error, info and warning messages, and a bug-report request, through the MessagePresenter
 * of the ActivityHost found for a given context. Each public method resolves a string resource
 * when it is given an id, then calls one of four private post methods. Each post method finds the
 * host and hands it a Runnable through postWhenAttached. That Runnable fetches the presenter and
 * calls it; when the host or the presenter is missing, the message is only logged under the
 * "LError" tag.
 */
package lib.widget;

import android.content.Context;

import app.activity2.ActivityHost;
import app.activity2.MessagePresenter;
import lib.exception.LException;
import log.Log2;
import util.ResourceUtils;

public abstract class ErrorReporter
{

  private static void postBugReport(Context context)
  {
    final ActivityHost host = ActivityHost.findHost(context);
    if (host != null)
      host.postWhenAttached(new Runnable()
      {

        @Override
        public void run()
        {
          // The presenter is read when the Runnable runs, not when it is posted, so a presenter
          // set in between is still used.
          MessagePresenter handler = host.getMessagePresenter();
          if (handler != null) handler.dismiss();
          else Log2.log("LError", "reportBug: errorHandler == null");
        }
      });
    else Log2.log("LError", "reportBug: messageInterface == null");
  }

  /**
   * text, e and canReport are captured by the Runnable; e may be null, as the id-only and
   * text-only overloads pass it that way with canReport false.
   */
  private static void postError(Context context, CharSequence text, LException e, boolean canReport)
  {
    final ActivityHost host = ActivityHost.findHost(context);
    if (host != null)
      host.postWhenAttached(new Runnable()
      {

        @Override
        public void run()
        {
          MessagePresenter handler = host.getMessagePresenter();
          if (handler != null) handler.showError(text, e, canReport);
          else Log2.log("LError",
              "showError: errorHandler == null: text=" + text + ",e=" + e + ",canReport=" + canReport);
        }
      });
    else Log2.log("LError", "showError: messageInterface == null");
  }

  private static void postInfo(Context context, CharSequence text)
  {
    final ActivityHost host = ActivityHost.findHost(context);
    if (host != null)
      host.postWhenAttached(new Runnable()
      {

        @Override
        public void run()
        {
          MessagePresenter handler = host.getMessagePresenter();
          if (handler != null) handler.showMessage(text);
          else Log2.log("LError", "showInfo: errorHandler == null: text=" + text);
        }
      });
    else Log2.log("LError", "showInfo: messageInterface == null");
  }

  private static void postWarning(Context context, CharSequence text)
  {
    final ActivityHost host = ActivityHost.findHost(context);
    if (host != null)
      host.postWhenAttached(new Runnable()
      {

        @Override
        public void run()
        {
          MessagePresenter handler = host.getMessagePresenter();
          if (handler != null) handler.showInfo(text);
          else Log2.log("LError", "showWarning: errorHandler == null: text=" + text);
        }
      });
    else Log2.log("LError", "showWarning: messageInterface == null");
  }

  public static void reportBug(Context context)
  {
    postBugReport(context);
  }

  public static void showError(Context context, int resId)
  {
    // The resource string is looked up here, before the Runnable is posted.
    postError(context, ResourceUtils.getString(context, resId), null, false);
  }

  public static void showErrorWithDetail(Context context, int resId, String data)
  {
    // A null data leaves err null, so the error shows with no exception attached; any non-null
    // value becomes the detail of a new LException.
    LException err = null;
    if (data != null)
    {
      err = new LException();
      err.setDetail(data);
    }
    postError(context, ResourceUtils.getString(context, resId), err, false);
  }

  public static void showErrorWithException(Context context, int resId, LException e, boolean canReport)
  {
    postError(context, ResourceUtils.getString(context, resId), e, canReport);
  }

  /**
   * Same as showError with an id, but the text is used as given with no resource lookup.
   */
  public static void showErrorText(Context context, CharSequence text)
  {
    postError(context, text, null, false);
  }

  public static void showErrorTextWithException(Context context, CharSequence text, LException e, boolean canReport)
  {
    postError(context, text, e, canReport);
  }

  public static void showInfo(Context context, int resId)
  {
    postInfo(context, ResourceUtils.getString(context, resId));
  }

  public static void showInfoText(Context context, CharSequence text)
  {
    postInfo(context, text);
  }

  public static void showWarningText(Context context, CharSequence text)
  {
    postWarning(context, text);
  }

  // The methods above under the other names screens call them by.

  public static void showMessage(Context context, int resId)
  {
    // Behaves exactly like showInfo with the same id.
    showInfo(context, resId);
  }

  public static void showError(Context context, int resId, LException e, boolean canReport)
  {
    // Same behavior as showErrorWithException.
    showErrorWithException(context, resId, e, canReport);
  }
}
