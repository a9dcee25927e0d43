/*
 * Asks the user where to save a file and reports the chosen Uri and file name to a UriCallback.
 * When SAF is enabled, showPicker confirms a help dialog and starts a create-document intent; the
 * owner must forward onActivityResult, which saves the returned Uri, forces the required extension
 * onto the name and reports both. Otherwise an in-app dialog lets the user type a directory and
 * base name, browse for a folder and allow overwriting. Saving there creates the directory, stores
 * the directory and name under dirKey and nameKey, and reports a file Uri.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.util.Locale;
import java.util.Objects;

import app.activity2.BaseActivity;
import res.AttrIds;
import app.database.AppDatabase;
import app.errno.Errno;
import app.file.FileUtil;
import app.media.StorageUtils;
import lib.exception.LException;
import lib.widget.ErrorReporter;
import lib.widget.OptionDialogBuilder;
import lib.widget.ViewUtils;
import res.DrawableIds;
import util.ResourceUtils;

public class FileSavePicker {

    private final Context context;              // 上下文（用于显示对话框和访问资源）
    private final String title;                  // 对话框标题文本
    private final String dirKey;                 // 设置键：保存目录
    private final String defaultDir;             // 默认保存目录路径
    private final String nameKey;                // 设置键：保存文件名（可为 null）
    private final String defaultName;            // 默认文件名（当无键或键为 null 时使用）
    private final String mimeType;               // MIME 类型
    /**
     * Used only as the starting location of the create-document intent; the in-app dialog starts
     * from dirKey and defaultDir instead.
     */
    private final String initialDir;
    /**
     * Includes the leading dot, since it is concatenated directly. It is compared against a
     * lowercased name, so it must be lower case to match, for example ".png".
     */
    private final String extension;              // 文件扩展名（例如 ".png"）
    private final UriCallback callback;          // 结果回调接口
    private final int requestCode;


    public FileSavePicker(Context context, int requestCode, String title, String dirKey,
                          String defaultDir, String nameKey, String defaultName, String mimeType,
                          String initialDir, String extension, UriCallback callback) {
        this.context = context;
        this.requestCode = requestCode;
        this.title = title;
        this.dirKey = dirKey;
        this.defaultDir = defaultDir;
        this.nameKey = nameKey;
        this.defaultName = defaultName;
        this.mimeType = mimeType;
        this.initialDir = initialDir;
        this.extension = extension;
        this.callback = callback;
    }


    /**
     * 当 Activity 的 onActivityResult 回调被系统调用时，应将结果转发给此方法。
     *
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        返回的 Intent（可能为 null）
     */
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other requests, cancellations and null data are ignored, so the owner can forward every
        // activity result here.
        if (requestCode != this.requestCode || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        // 通过 StorageHelper 解析返回的 Uri
        Uri uri = StorageHelper.saveDocumentUri(mimeType, data);
        if (uri == null) return;

        // 尝试获取 Uri 的显示名称
        String displayName = StorageUtils.getDisplayName(context, uri);
        // When the provider reports no display name, defaultName is used as the starting point.
        if (displayName == null) {
            displayName = defaultName;
        }

        // 确保文件名以指定扩展名结尾
        String lowerName = displayName.toLowerCase(Locale.US);
        if (!lowerName.endsWith(extension)) {
            int lastDot = displayName.lastIndexOf('.');
            if (lastDot >= 0) {
                displayName = displayName.substring(0, lastDot) + extension;
            } else {
                displayName += extension;
            }
        }

        // 如果 nameKey 不为空，将文件名存入设置
        if (nameKey != null) {
            AppDatabase.getInstance().putString(nameKey, displayName);
        }

        callback.onFileChosen(uri, displayName);
    }


    /**
     * 显示保存文件选择器。
     * <p>
     * 根据 SAF 设置，要么启动系统文档创建器，要么显示一个包含路径输入框的对话框。
     *
     * @param initialName 建议的初始文件名（可为 null，将使用默认文件名）
     */
    public final void showPicker(@Nullable String initialName) {
        // When nameKey is set, the stored name wins and initialName is ignored; initialName
        // applies only when there is no key, with defaultName as the fallback in both cases.
        boolean safEnabled = AppSettings.isSafEnabled();
        // 确定最终使用的文件名
        String name;
        if (nameKey != null) {
            name = AppDatabase.getInstance().getString(nameKey, defaultName);
        } else {
            name = (initialName != null) ? initialName : defaultName;
        }
        // Both paths re-add the configured extension to ne[0], so any extension on the stored or
        // suggested name is replaced.
        String[] ne = StorageUtils.splitExtension(name); // ne[0] = 文件名主体

        if (safEnabled) {
            // 使用系统文档创建器
            StorageHelper.showCreateDocumentHelp(context, new AlertDialogs.ConfirmCallback() {
                @Override
                public void onDismiss() {
                    // 用户取消，无操作
                }

                @Override
                public void onAccept() {
                    Intent intent = StorageHelper.createDocumentIntent(mimeType, initialDir,
                            ne[0] + extension);
                    // requireActivity gets the BaseActivity behind the stored Context. The result
                    // comes back through onActivityResult with this requestCode.
                    BaseActivity activity = BaseActivity.requireActivity(context);
                    activity.startActivityForResultWithFallback(intent, requestCode, 20, "saf-activity-error");
                }
            });
        } else {
            // 显示自定义对话框，让用户输入路径和文件名
            String prevDir = AppDatabase.getInstance().getString(dirKey, defaultDir);

            OptionDialogBuilder dialogBuilder = new OptionDialogBuilder(context);
            dialogBuilder.setTitle(title);

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER_HORIZONTAL);
            final int pad = ResourceUtils.dpToPx(context, 8);

            // 路径输入行
            LinearLayout pathRow = new LinearLayout(context);
            pathRow.setOrientation(LinearLayout.HORIZONTAL);
            layout.addView(pathRow);

            final TextInputLayout textInputLayout = ViewUtils.createTextInputLayout(context);
            textInputLayout.setHint(ResourceUtils.getString(context, 397));
            // Width 0 with weight 1 lets the text field take all the space left after the
            // extension label and the browse button.
            pathRow.addView(textInputLayout, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            final EditText editText = textInputLayout.getEditText();
            Objects.requireNonNull(editText);
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            ViewUtils.setImeAction(editText, EditorInfo.IME_ACTION_DONE);
            editText.setSingleLine(true);

            // 设置初始路径
            if (StorageHelper.isContentUri(prevDir)) {
                prevDir = defaultDir;
            }
            // The field holds the directory and base name without an extension, which is shown in
            // its own label and appended on save. Example: directory /sdcard/Pictures and name
            // photo.png give /sdcard/Pictures/photo.
            editText.setText(prevDir + "/" + ne[0]);
            ViewUtils.moveCursorToEndDeferred(editText);

            TextView extensionText = ViewUtils.createStartAlignedTextView(context);
            extensionText.setText(extension);
            LinearLayout.LayoutParams vl =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
            vl.setMarginEnd(ResourceUtils.dpToPx(context, 8));
            pathRow.addView(extensionText, vl);

            // “浏览”按钮（使用应用内部文件选择器）
            final androidx.appcompat.widget.AppCompatImageButton browseButton = ViewUtils.createSpinner(context);
            browseButton.setImageDrawable(ResourceUtils.getDrawable(context,
                    DrawableIds.ICON_FOLDER));
            browseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The typed text plus the extension is parsed as a file: its parent becomes
                    // the folder the browser starts in, and its base name is kept. A path with no
                    // parent makes getParentFile return null, and the caught exception leaves path
                    // null.
                    File file = new File(editText.getText().toString().trim() + extension);
                    final String[] ne = StorageUtils.splitExtension(file.getName());

                    String path = null;
                    try {
                        path = file.getParentFile().getAbsolutePath();
                    } catch (Exception ignored) {
                    }

                    FileChooser.createFile(context, path, new FileChooser.ResultCallback() {
                        @Override
                        public void onResult(String result) {
                            // The chosen folder replaces the directory part while the typed base
                            // name is kept.
                            editText.setText(result + "/" + ne[0]);
                            ViewUtils.moveCursorToEndDeferred(editText);
                        }
                    });
                }
            });
            pathRow.addView(browseButton, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

            // “不询问”复选框行
            LinearLayout noAskRow = new LinearLayout(context);
            noAskRow.setOrientation(LinearLayout.HORIZONTAL);
            layout.addView(noAskRow);

            final CheckBox checkBox = ViewUtils.createCenteredWidget(context);
            checkBox.setText(ResourceUtils.getString(context, 398));
            noAskRow.addView(checkBox, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // 错误提示 TextView
            final TextView errorView =
                    ViewUtils.createTextViewWithGravity(context, Gravity.CENTER_HORIZONTAL);
            errorView.setText(ResourceUtils.getString(context, 35));
            errorView.setTextColor(ResourceUtils.getColor(context, AttrIds.colorError));
            errorView.setPadding(pad, pad, pad, pad);
            // The error text starts hidden, appears only when the target exists and overwriting is
            // not ticked, and stays visible after that.
            errorView.setVisibility(View.GONE);
            layout.addView(errorView);

            dialogBuilder.setButtonText(1, ResourceUtils.getString(context, 51));
            dialogBuilder.setButtonText(0, ResourceUtils.getString(context, 382));
            dialogBuilder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
                @Override
                public void onItemClick(OptionDialogBuilder dialog, int index) {
                    if (index == 0) {  // 保存
                        String filePath = editText.getText().toString().trim();
                        // The extension is appended before sanitizing, so the sanitized path is
                        // what gets checked, created and reported.
                        filePath = StorageUtils.getSanitizedPath(filePath + extension);
                        // 检查是否存在
                        File destFile = new File(filePath);
                        // An existing target is rejected unless the checkbox is ticked; the dialog
                        // stays open so the user can change the path or tick the box.
                        if (destFile.exists() && !checkBox.isChecked()) {
                            // 显示错误提示
                            errorView.setVisibility(View.VISIBLE);
                            return;
                        }
                        dialog.dismissDialog();

                        // 分割路径各部分
                        String dirPath = null, fileName = null;
                        // The path is split at its last slash. Without a slash, dirPath and
                        // fileName stay null: no directory is created, nothing is stored, and the
                        // callback receives a null file name.
                        int slash = filePath.lastIndexOf('/');
                        if (slash >= 0) {
                            dirPath = filePath.substring(0, slash);
                            fileName = filePath.substring(slash + 1);
                            // 确保目录存在
                            try {
                                // 使 catch LException 可编译
                                if (false) {
                                    throw (LException) null;
                                }
                                FileUtil.mkdirs(new File(dirPath));
                            } catch (LException e) {
                                // An already-exists error is tolerated. Any other mkdirs failure
                                // shows an error and returns without calling the callback, after
                                // the dialog has already been dismissed.
                                if (Errno.errnoOf(e) != Errno.errExist) {
                                    ErrorReporter.showErrorWithException(context, 31, e, false);
                                    return;
                                }
                            }
                        }

                        // 保存路径和文件名到设置
                        if (dirPath != null && fileName != null) {
                            // Directory and name are stored separately, so the next showPicker
                            // call fills the field from them.
                            AppDatabase.getInstance().putString(dirKey, dirPath);
                            if (nameKey != null) {
                                AppDatabase.getInstance().putString(nameKey, fileName);
                            }
                        }
                        // 回调文件路径
                        callback.onFileChosen(Uri.fromFile(new File(filePath)), fileName);
                    } else {  // 取消
                        dialog.dismissDialog();
                    }
                }
            });

            dialogBuilder.setCustomView(layout);
            dialogBuilder.setSizePercent(360, 0);
            dialogBuilder.show();
        }
    }


    /**
     * 文件选择结果回调接口
     */
    public interface UriCallback {
        /**
         * 当用户选定目标文件时调用。
         *
         * @param uri      所选文件的 Uri（可能来自系统选择器或本地文件系统）
         * @param fileName 所选文件的显示名称（包含扩展名）
         */
        void onFileChosen(Uri uri, String fileName);
    }
}
