/*
 * Builds the web addresses the app opens and sends every link, feedback and share action through
 * GpsNavigator and IntentHelper. The email and feedback actions open a store intent with a
 * repository address as the fallback; the detailed variant passes true to getRepoUrl.
 */
package app.dialog;

import android.content.Context;
import android.os.Build;

import app.media.DeviceInfo;
import app.intent.GpsNavigator;
import app.intent.IntentHelper;
import app.storage.Template;
import util.ResourceUtils;

public abstract class AppLinks2 {
    public static boolean isReady() {
        return AppLinks.isFeatureEnabled();
    }
    /**
     * Query parameters are appended in a fixed order: a fixed build tag, the platform SDK level,
     * the store name, the theme name and the screen-size name.
     */
    public static String changelogUrl(Context context) {
        String url = "https://www.vendor.example/photoeditor/changelog";
        url += "?v=2025020300";
        url += "&sv=" + Build.VERSION.SDK_INT;
        url += "&a=" + AppLinks.getStoreName(context);
        url += "&t=" + ResourceUtils.getThemeName(context);
        url += "&s=" + DeviceInfo.getScreenSizeName(context);
        return url;
    }

    public static String faqUrl(String helpId) {
        return "https://www.vendor.example/photoeditor/faq?id=" + helpId;
    }

    public static String aboutUrl(Context context) {
        return "https://search.mod.example/about";
    }

    public static void openUrl(Context context, String url) {
        GpsNavigator.openUrl(context, url);
    }

    public static void sendEmail(Context context) {
        GpsNavigator.openStoreOrUrl(context, AppLinks.createStoreIntent(), AppLinks.getRepoUrl(false));
    }

    /**
     * Feedback follows exactly the same path as sendEmail.
     */
    public static void sendFeedback(Context context) {
        sendEmail(context);
    }

    public static void sendEmailWithDetails(Context context) {
        GpsNavigator.openStoreOrUrl(context, AppLinks.createStoreIntent(), AppLinks.getRepoUrl(true));
    }

    public static void openFaq(Context context, String helpId) {
        openUrl(context, faqUrl(helpId));
    }

    /**
     * The platform SDK level is added as a query parameter so the help page gets it.
     */
    public static void openPermissionHelp(Context context) {
        String url = "https://www.vendor.example/photoeditor/help/runtime-permissions";
        url += "?sv=" + Build.VERSION.SDK_INT;
        openUrl(context, url);
    }

    /**
     * Two templates produce the share subject and body. Both get the app name, and the body also
     * gets the repository address; a newline is appended to the body before sharing.
     */
    public static void shareApp(Context context) {
        Template template = new Template(ResourceUtils.getString(context, 357));
        template.putValue("app_name", ResourceUtils.getString(context, 1));
        String subject = template.render();
        template = new Template(ResourceUtils.getString(context, 358));
        template.putValue("app_name", ResourceUtils.getString(context, 1));
        template.putValue("url", AppLinks.getRepoUrl(false));
        String text = template.render();
        text += "\n";
        IntentHelper.shareText(context, subject, text);
    }

}
