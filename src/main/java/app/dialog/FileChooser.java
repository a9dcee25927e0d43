/*
 * Lets an activity obtain a document path from the user, either through SafPicker or through the
 * open-tree intent flow in StorageHelper. pickFile decides between the two from the platform
 * version and AppSettings. On the intent route it first shows a help dialog and only launches the
 * intent once the user accepts. The chosen path reaches the caller through ResultCallback, and any
 * exception the callback throws is logged rather than propagated. resolveFilePath turns a restored
 * activity result into a path for requests whose callback did not survive.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.activity2.BaseActivity;
import app.activity2.RestoreParam;
import app.storage.Template;
import lib.widget.ErrorReporter;
import log.Log2;
import picker.SafPicker;
import util.ResourceUtils;

public abstract class FileChooser {

    public interface ResultCallback {
        void onResult(String path);
    }

    /**
     * Returns a path only when the restored result belongs to requestCode, was RESULT_OK and
     * carries data; otherwise it returns null. Unlike the live flow in pickFile, it passes null
     * instead of a runnable as the third argument to handleTreeResult.
     */
    public static String resolveFilePath(Context context, RestoreParam param, int requestCode) {
        if (param.matches(requestCode) && param.resultCode == Activity.RESULT_OK
            && param.data != null) {
            return StorageHelper.handleTreeResult(context, param.data, null);
        }
        return null;
    }

    public static void pickFile(BaseActivity activity, int requestCode, String mimeType,
                                ResultCallback callback) {
        // When SAF is disabled this is always true; when enabled it depends on getFolderPicker()
        // returning 1.
        boolean to_use_picker = AppSettings.isSafEnabled() ? AppSettings.getFolderPicker() == 1 : true;
        // From Android Q upward the intent route is always taken. For example, on API 28 with SAF
        // enabled and getFolderPicker() returning 2, to_use_picker is false, so the help dialog
        // and intent are used.
        boolean use_picker = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && to_use_picker;
        if (use_picker) {
            new SafPicker(activity).pick(mimeType, null, new SafPicker.Callback() {
                @Override
                public void onPicked(String path) {
                    try {
                        callback.onResult(path);
                    } catch (Exception e) {
                        Log2.logException(e);
                    }
                }
            });
        } else {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Intent intent = StorageHelper.createOpenTreeIntent(mimeType);
                    // Captures this runnable so handleTreeResult receives the same launch logic
                    // that produced the result.
                    final Runnable self = this;
                    activity.startActivityForResultWithCallback(intent, requestCode, new BaseActivity.ActivityResultCallback() {
                        @Override
                        public void onResult(int resultCode, Intent data) {
                            if (resultCode == Activity.RESULT_OK
                                && data != null) {
                                String path = StorageHelper.handleTreeResult(activity, data, self);
                                // A null path from handleTreeResult means the callback is never
                                // invoked for this pick.
                                if (path != null) {
                                    try {
                                        callback.onResult(path);
                                    } catch (Exception e) {
                                        Log2.logException(e);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            ErrorReporter.showErrorWithDetail(activity, 20, "saf-activity-error");
                        }
                    });
                }
            };
            // The intent is launched only from onAccept; dismissing the help dialog leaves the
            // callback uncalled.
            StorageHelper.showPickerHelp(activity, new AlertDialogs.ConfirmCallback() {
                @Override
                public void onDismiss() {
                }

                @Override
                public void onAccept() {
                    runnable.run();
                }
            });
        }
    }

    /**
     * Always goes through SafPicker regardless of platform version or settings, with exceptions
     * from the callback logged.
     */
    public static void createFile(Context context, String mimeType, ResultCallback callback) {
        new SafPicker(context).pick(mimeType, null, new SafPicker.Callback() {
            @Override
            public void onPicked(String path) {
                try {
                    callback.onResult(path);
                } catch (Exception e) {
                    Log2.logException(e);
                }
            }
        });
    }

    /**
     * Fills the template's "name" placeholder with the string for key_resid and shows the rendered
     * text as an info message.
     */
    public static void launchNamedIntent(Context context, int key_resid) {
        Template template = new Template(ResourceUtils.getViewString(context, 403));
        template.putValue("name", ResourceUtils.getViewString(context, key_resid));
        ErrorReporter.showInfoText(context, template.render());
    }
}
