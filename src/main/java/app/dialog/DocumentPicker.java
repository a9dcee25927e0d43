/*
 * Lets the user pick a single document and hands its Uri to a SingleUriCallback. On Android 10 and
 * later, pickDocument shows a help confirmation and then starts an open-document intent through
 * the activity. The owner must forward onActivityResult, which saves a result with a matching
 * requestCode through StorageHelper and delivers it. Below Android 10 a SafRequest is tried first,
 * and cancelling it falls back to the same open-document flow.
 */
package app.dialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import app.activity2.BaseActivity;
import log.Log2;
import saf.SafRequest;

/**
 * 系统文档选择器。
 * <p>
 * 在 Android 10（Q）及以上版本启动系统文档选择器，
 * 并在用户选择文档后返回其 Uri。如果设备版本低于 Android 10，则先使用
 * {@link SafRequest}，取消时再启动系统文档选择器。
 */
public class DocumentPicker {

    private final BaseActivity activity;          // 当前 Activity（用于启动 Intent 和结果回调）
    private final String mimeType;                // 要过滤的 MIME 类型（例如 "image/jpeg"）
    private final int requestCode;                // 请求码（区分不同的请求）
    private final String prefKey;                 // 键（可为 null 或空）
    private final SingleUriCallback callback;     // 用户选择文档后的回调

    public DocumentPicker(BaseActivity activity, int requestCode, String mimeType,
                          String prefKey, SingleUriCallback callback) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.mimeType = mimeType;
        this.prefKey = prefKey;
        this.callback = callback;
    }

    private void launchDocumentPicker() {
        String key;
        // An empty prefKey is treated the same as null, so StorageHelper receives either a real
        // key or null.
        if (prefKey != null && !prefKey.isEmpty()) {
            key = prefKey;
        } else {
            key = null;
        }

        StorageHelper.showOpenDocumentHelp(activity, new AlertDialogs.ConfirmCallback() {
            @Override
            public void onDismiss() {
                // 用户取消对话框，无操作
            }

            @Override
            public void onAccept() {
                Intent intent = StorageHelper.createOpenIntent(key, mimeType);
                // The result comes back through the owner's onActivityResult, which must call this
                // class's method for the pick to be delivered.
                activity.startActivityForResultWithFallback(intent, requestCode, 20, "saf-activity-error");
            }
        });
    }

    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, cancellations and null data are ignored, so one
        // activity can forward every result to several pickers.
        if (requestCode != this.requestCode || resultCode != Activity.RESULT_OK || data == null
        ) {
            return;
        }

        String key;
        if (prefKey != null && !prefKey.isEmpty()) {
            key = prefKey;
        } else {
            key = null;
        }

        // When saveTreeUri returns null, nothing is delivered. Callback exceptions are logged
        // rather than rethrown.
        Uri uri = StorageHelper.saveTreeUri(key, data);
        if (uri != null) {
            try {
                callback.onUriPicked(uri);
            } catch (Exception e) {
                Log2.error(e);
            }
        }
    }


    /**
     * 启动文档选择器。
     *
     * @param title    文档选择器的标题
     * @param mimeType 要过滤的 MIME 类型字符串（例如 "image/*"）
     */
    public void pickDocument(String title, String mimeType) {
        // The mimeType argument here is used only by SafRequest; the intent path uses the field
        // set in the constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            launchDocumentPicker();
        } else {
            // 使用 SafRequest 处理低版本 Android
            new SafRequest(activity).request(title, mimeType, AppSettings.isSafEnabled(), new SafRequest.Listener() {
                @Override
                public void onSuccess(Uri uri) {
                    try {
                        callback.onUriPicked(uri);
                    } catch (Exception e) {
                        Log2.error(e);
                    }
                }

                @Override
                public void onCancel() {
                    // Cancelling the SafRequest falls back to the system picker instead of ending
                    // the request.
                    launchDocumentPicker();
                }
            });
        }
    }


    /**
     * 文档选择结果回调接口。
     */
    public interface SingleUriCallback {
        /**
         * 当用户成功选择文档后调用。
         *
         * @param uri 已选文档的 Uri
         */
        void onUriPicked(Uri uri);
    }
}
