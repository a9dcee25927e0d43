/*
 * Shows confirmation and allow/deny dialogs whose answers can be remembered in one comma-separated
 * list stored under Config.DoNotShowAgain in AppDatabase. Each entry point first scans that list
 * for its key. A match skips the dialog and invokes the callback at once; otherwise an
 * OptionDialogBuilder dialog with a checkbox is built, and the key is appended to the list when
 * the box is ticked on an answer that is remembered. showMenuDialog and showSimpleDialog both pass
 * through showConfirmDialog, and the .Back suffix that showMenuDialog adds is what
 * shouldShowDialog looks up.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.database.AppDatabase;
import app.storage.Template;
import lib.widget.ActionRow;
import lib.widget.OptionDialogBuilder;
import lib.widget.ViewUtils;
import log.Log2;
import res.DrawableIds;
import util.ResourceUtils;

public abstract class AlertDialogs {
  /**
   * onAccept runs when the positive button is pressed or when the key was already remembered;
   * onDismiss runs only when the dialog closes without being accepted.
   */
  public interface ConfirmCallback {
    /**
     * on accept
     */
      void onAccept();

    /**
     * on dismiss
     */
      void onDismiss();
  }

  /**
   * At most one of the two methods runs per request, taken either from the remembered choice or
   * from the pressed button.
   */
  public interface PermissionCallback {
    /**
     * on allow
     */
      void onAllow();
      /**
       * on deny
       */
    void onDeny();
  }

    /**
     * Both the key and each stored entry are trimmed before comparing. Example: with the stored
     * value "x.Back, y.Back", the key "y.Back" matches the second entry after trimming.
     */
    private static boolean isDoNotShowAgain(@NonNull String key) {
        key = key.trim();
        // 检查是否不再显示
        String[] array = AppDatabase.getInstance().getString("Config.DoNotShowAgain", "").trim()
                .split(",");
        for (String a : array) {
            if (a.trim().equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The message comes from one of two templates chosen by deleted, with label filled into the
     * menu placeholder, and the matching positive-button text is picked the same way. The .Back
     * suffix added to key is what shouldShowDialog checks, so callers must pass the same bare key
     * to both methods.
     */
    public static void showMenuDialog(@NonNull Context context, String label, boolean deleted,
                                      @NonNull ConfirmCallback callback, @NonNull String key) {
        Template template = new Template(ResourceUtils.getString(context,
                deleted ? 362 : 361));
        template.putValue("menu", label);

        String message = template.render();
        String positiveButton = ResourceUtils.getString(context,
                deleted ? 364 : 363);
        String negativeButton = ResourceUtils.getString(context, 51);
        String url = null;
        AlertDialogs.showConfirmDialog(context, message, positiveButton, negativeButton, url,
                callback, key + ".Back");
    }

  /**
   * Shows a confirmation dialog with a don't show again option
   *
   * @param context        The context of the dialog
   * @param message        The message to show
   * @param positiveButton The text for the accept button
   * @param negativeButton The text for the reject button
   * @param helpUrl        URL of the help page
   * @param callback       The callback to run when the dialog is completed
   * @param dontShowKey    The key to store the dont show preference
   */
  public static void showConfirmDialog(@NonNull final Context context,
                                       @NonNull final String message,
                                       final String positiveButton,
                                       final String negativeButton,
                                       final String helpUrl,
                                       @NonNull final ConfirmCallback callback,
                                       @NonNull String dontShowKey) {
    // The key is trimmed once here and is stored trimmed below, so matching against saved entries,
    // which are trimmed on read, ignores surrounding spaces.
    final String trimmedKey = dontShowKey.trim();
    // The string read here is also the base that the accept handler appends to, so the stored list
    // is rebuilt from this snapshot rather than read again.
    String savedKeys = AppDatabase.getInstance().getString("Config.DoNotShowAgain", "").trim();
    String[] existingKeys = savedKeys.split(",");
    for (String key : existingKeys) {
      if (key.trim().equals(trimmedKey)) {
        // Callback exceptions are logged, not thrown, so the caller continues as if the dialog had
        // been accepted.
        try {
          callback.onAccept(); // Run the callback anyway
        } catch (Exception e) {
          Log2.error(e);
        }
        // Skip the dialog
        return;
      }
    }

    // 创建消息TextView
    LinearLayout layout = new LinearLayout(context);
    // The layout is at least 280 dp wide, however short the message is.
    layout.setMinimumWidth(ResourceUtils.dpToPx(context, 280));
    layout.setOrientation(LinearLayout.VERTICAL);
    TextView textView = ViewUtils.createStartAlignedTextView(context);
    textView.setText(message);
    textView.setPadding(0, 0, 0, ResourceUtils.dpToPx(context, 8));
    layout.addView(textView);

    String checkboxText = ResourceUtils.getString(context, 366);

    // 添加"不再询问"复选框
    ActionRow row = new ActionRow(context);
    layout.addView(row);
    // The help button is added only when a help address is given; the checkbox always follows it
    // in the same row.
    if (helpUrl != null) {
      row.addTextButton(ResourceUtils.getString(context, 62),
              DrawableIds.ICON_HELP, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  AppLinks2.openUrl(context, helpUrl);
                }
              });
    }
    CheckBox checkBox = row.addCheckBox();
    checkBox.setText(checkboxText);


    // 创建对话框
    final boolean[] accepted = {false};
    OptionDialogBuilder dialogBuilder = new OptionDialogBuilder(context);
    // Index 0 is the positive button and index 1 the negative one; a null negativeButton hides
    // index 1, as showSimpleDialog relies on.
    dialogBuilder.setButtonText(1, negativeButton);
    dialogBuilder.setButtonText(0, positiveButton);
    // 如果没有反对按钮,就隐藏这个按钮
    dialogBuilder.setButtonVisible(1, negativeButton != null);

    dialogBuilder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
      @Override
      public void onItemClick(OptionDialogBuilder dialogBuilder, int index) {
        if (index == 0) {
          // User accepted
          accepted[0] = true;
          // The flag is set before dismissDialog, so a dismiss listener that fires during that
          // call already sees the acceptance and skips onDismiss.
          dialogBuilder.dismissDialog();
          try {
            callback.onAccept();
          } catch (Exception e) {
            Log2.error(e);
          }

          // Only acceptance is remembered; rejecting with the box ticked stores nothing. Example:
          // with "a.Back" saved and key "b.Back", the list becomes "a.Back,b.Back"; with nothing
          // saved it is just "b.Back".
          if (checkBox.isChecked()) {
            String keys = savedKeys.length() > 0 ? savedKeys + "," : "";
            keys += trimmedKey;
            AppDatabase.getInstance().putString("Config.DoNotShowAgain", keys);
          }
        } else {
          // User rejected
          dialogBuilder.dismissDialog();
        }
      }
    });

    // 未接受时回调 onDismiss
    dialogBuilder.setDismissListener(new OptionDialogBuilder.OnDismissListener() {
      @Override
      public void onDismiss(OptionDialogBuilder dialogBuilder) {
        // This branch is reached for the negative button and for any other close that did not go
        // through acceptance.
        if (!accepted[0]) {
          try {
            callback.onDismiss();
          } catch (Exception e) {
            Log2.error(e);
          }
        }
      }
    });
    dialogBuilder.setCustomView(layout);
    dialogBuilder.setMarginMode(2);
    dialogBuilder.show();
  }

  /**
   * Returns false once the stored list holds this key with the .Back suffix that showMenuDialog
   * adds, which happens after the user ticked the box and accepted.
   */
  public static boolean shouldShowDialog(@NonNull String key) {
    return !isDoNotShowAgain(key + ".Back");
  }

    /**
     * Shows the user a simple dialog with a 'remember my choice' function.
     *
     * @param context The context in which the dialog will be shown
     * @param message The message for the dialog
     * @param callback  The action when the dialog is accepted
     * @param key     The key for this dialog
     */
    public static void showSimpleDialog(@NonNull Context context, @NonNull String message,
                                        @NonNull ConfirmCallback callback, @NonNull String key) {
        // With null negative text the second button is hidden, and with a null help address no
        // help button is shown, so the user can only accept or close the dialog; key is stored
        // exactly as given, with no suffix.
        String positiveButton = ResourceUtils.getString(context, 48);
        showConfirmDialog(context, message, positiveButton, null,null, callback, key);
    }

    /**
     * Shows an allow/deny dialog with a 'do not ask again' option.
     *
     * @param context context
     * @param reason  reason
     * @param url     url
     * @param key     key
     */
  public static void showPermissionDialog(final Context context, String reason, final String url,
                                          final PermissionCallback callback, String key) {

    // Allow and deny are remembered under separately suffixed keys, so a stored choice replays the
    // same answer. Example: key "k" stores either "k.Allow" or "k.Deny".
    key = key.trim();
    final String allowKey = key + ".Allow";
    final String denyKey = key + ".Deny";

    // 检查是否不再显示
    String savedKeys = AppDatabase.getInstance().getString("Config.DoNotShowAgain", "").trim();
    String[] existingKeys = savedKeys.split(",");
    // The first matching entry in stored order decides, and its callback runs directly without any
    // dialog being shown.
    for (String savedKey : existingKeys) {
      savedKey = savedKey.trim();
      if (savedKey.equals(allowKey)) {
        callback.onAllow();
        return;
      } else if (savedKey.equals(denyKey)) {
        callback.onDeny();
        return;
      }
    }

    // 创建消息TextView
    LinearLayout layout = new LinearLayout(context);
    layout.setMinimumWidth(ResourceUtils.dpToPx(context, 280));
    layout.setOrientation(LinearLayout.VERTICAL);
    TextView textView = ViewUtils.createStartAlignedTextView(context);
    textView.setText(reason);
    textView.setPadding(0, 0, 0, ResourceUtils.dpToPx(context, 8));
    layout.addView(textView);
    String checkboxText = ResourceUtils.getString(context, 366);

    // 添加"不再询问"复选框
    CheckBox checkBox = ViewUtils.createCenteredWidget(context);
    checkBox.setText(checkboxText);
    layout.addView(checkBox);
    // 添加"帮助"链接按钮
    ActionRow row = new ActionRow(context);
    if (url != null) {
      row.addTextButton(ResourceUtils.getString(context, 62),
              DrawableIds.ICON_HELP, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  AppLinks2.openUrl(context, url);
                }
              });
    }
    // The privacy-policy button is always added after the optional help button and opens a fixed
    // address.
    row.addTextButton(ResourceUtils.getString(context, 754),
            0, new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                AppLinks2.openUrl(context, "https://policies.google.cn/privacy");
              }
            });
    // 创建对话框
    OptionDialogBuilder dialogBuilder = new OptionDialogBuilder(context);
    dialogBuilder.setButtonText(1, ResourceUtils.getString(context, 67));
    dialogBuilder.setButtonText(0, ResourceUtils.getString(context, 66));

    dialogBuilder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
      /**
       * @param dialogBuilder the dialog
       * @param index 0 -> allow, 1 -> deny
       */
      @Override
      public void onItemClick(OptionDialogBuilder dialogBuilder, int index) {
        // Index 0 means allow and any other index means deny. No dismiss listener is set, so
        // closing the dialog without pressing a button calls neither method.
        dialogBuilder.dismissDialog();
        final boolean allow = (index == 0);
        try {

          if (allow) {
            callback.onAllow();
          } else {
            callback.onDeny();
          }
        } catch (Exception e) {
          Log2.error(e);
        }

        // Either answer is remembered when the box is ticked, and it is appended to the list that
        // was read before the dialog opened.
        if (checkBox.isChecked()) {
          String keys = savedKeys.length() > 0 ? savedKeys + "," : "";
          keys += (allow ? allowKey : denyKey);
          AppDatabase.getInstance().putString("Config.DoNotShowAgain", keys);
        }
      }
    });

    // The message and checkbox go into a scroll view whose scrollbars do not fade. The button row
    // is set separately with a divider, so it is not part of the scrolling content.
    final ScrollView scrollView = new ScrollView(context);
    scrollView.setScrollbarFadingEnabled(false);
    scrollView.addView(layout);
    dialogBuilder.setCustomView(scrollView);
    dialogBuilder.setContentViewWithDivider(row, true);
    dialogBuilder.setMarginMode(2);
    dialogBuilder.show();
  }

}
