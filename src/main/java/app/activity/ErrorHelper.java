/*
 * Turns error codes into explanatory dialogs. Both public handlers first normalize the raw code
 * through RestoreParam.getErrorType and then compare it with fixed values. On a match they show a
 * dialog built with OptionDialogBuilder, log an analytics event and return true, which tells the
 * caller the error was handled. Otherwise they return false. Code 3000 is matched by both
 * handlers, so which dialog appears depends on which handler the caller invokes.
 */
package app.activity;

import android.content.Context;
import android.provider.Settings;
import android.view.View;

import app.dialog.AppLinks2;
import services.Analytics;
import lib.widget.ActionRow;
import lib.widget.OptionDialogBuilder;
import log.Log2;
import app.activity2.RestoreParam;
import system.SystemSettings;
import app.storage.Template;
import util.ResourceUtils;

/**
 * Holds only static helpers, and being abstract it cannot be instantiated directly.
 */
public abstract class ErrorHelper {
    // Shows a dialog when the developer option "always_finish_activities" is enabled
    private static boolean showAlwaysFinishActivitiesDialog(final Context context) {
        int v;
        // A failure to read the global setting is logged and treated as 0, so no dialog is shown.
        try {
            v = Settings.Global.getInt(context.getContentResolver(), "always_finish_activities", 0);
        } catch (Throwable e) {
            Log2.logException(e);
            v = 0;
        }
        // Any positive value counts as the option being enabled.
        if (v > 0) {
            final OptionDialogBuilder builder = new OptionDialogBuilder(context);
            final ActionRow row = new ActionRow(context);
            // The help action opens the FAQ entry and leaves the dialog open, while the settings
            // action below dismisses the dialog before opening developer options.
            row.addAction(ResourceUtils.getString(context, 62), res.DrawableIds.ic_help, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLinks2.openFaq(context, "developer-options-afa");
                }
            });
            row.addAction(ResourceUtils.getString(context, 39), res.DrawableIds.ic_settings, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    builder.dismiss();
                    SystemSettings.openDeveloperOptions(context);
                }
            });
            builder.setTitle(ResourceUtils.getString(context, 18));
            builder.setMessage(ResourceUtils.getString(context, 40));
            builder.setContent(row, false);
            builder.setButtonText(0, ResourceUtils.getString(context, 48));
            builder.setOnItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
                @Override
                public void onItemClick(final OptionDialogBuilder dialog, final int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
            Analytics.logEvent(context, "dev-opt-afa");
            // The single button only dismisses, so true reports that the dialog was shown, not
            // what the user chose.
            return true;
        }
        return false;
    }

    public static boolean handleErrorCode(final Context context, int code) {
        // The raw code is reduced to its error type first, so codes that map to the same type are
        // handled alike.
        code = RestoreParam.getErrorType(code);
        if (code == 7000 || code == 7020 || code == 3000) {
            return showAlwaysFinishActivitiesDialog(context);
        }
        return false;
    }

    /**
     * Returns true only when the normalized code is 3000.
     */
    public static boolean handleImagePickerError(final Context context, int errorCode) {
        errorCode = RestoreParam.getErrorType(errorCode);
        if (errorCode == 3000) {
            final String imagePickerName = ImagePicker.getPhotoPickerName(context);
            showImagePickerRestartDialog(context, imagePickerName);
            return true;
        }
        return false;
    }

    private static void showImagePickerRestartDialog(final Context context, final String imagePickerName) {
        final OptionDialogBuilder builder = new OptionDialogBuilder(context);
        // The message is a template whose app_name and image_picker_builtin placeholders are
        // filled with the app name string and the picker name before rendering.
        final Template template = new Template(ResourceUtils.getString(context, 229));
        template.putValue("app_name", ResourceUtils.getString(context, 1));
        template.putValue("image_picker_builtin", imagePickerName);
        builder.setTitle(ResourceUtils.getString(context, 18));
        builder.setMessage(template.render());
        builder.setButtonText(0, ResourceUtils.getString(context, 48));
        builder.setOnItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(final OptionDialogBuilder dialog, final int which) {
                dialog.dismiss();
            }
        });
        builder.show();
        Analytics.logEvent(context, "image-picker-restart");
    }
}
