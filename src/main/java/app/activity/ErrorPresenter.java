/*
 * Shows error, message and info dialogs for an activity, and lets the user send a bug report by
 * email. For each exception type, showError picks the message text, optional detail text, a FAQ
 * anchor, an errno action and whether to offer a report button, then builds a single dialog. The
 * report path runs showBugReportForm, optionally the attach-log dialog, then a background
 * LogFileCreatorTask that calls writeLogFile (a logcat dump followed by trimFile), and finally
 * composeBugEmail. The form, its checkbox listener, AttachLogListener and the task all share a
 * one-slot File array. The task fills that slot, and the send button reads it only while the
 * checkbox is ticked.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputLayout;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import app.provider.ProviderHelper;
import res.AttrIds;
import app.activity2.BaseActivity;
import app.activity2.MessagePresenter;
import app.errno.Errno;
import app.errno.ErrnoHandler;
import app.file.FileUtil;
import app.file.StreamUtil;
import app.intent.IntentHelper;
import app.dialog.AppLinks;
import app.dialog.AppLinks2;
import log.Log2;
import app.media.DeviceInfo;
import app.media.StorageUtils;
import res.DrawableIds;
import services.Analytics;
import services.CrashReporter;
import util.ResourceUtils;
import lib.exception.LException;
import lib.exception.LExternalStorageAccessException;
import lib.exception.LExternalStorageNoneException;
import lib.exception.LExternalStorageReadOnlyException;
import lib.exception.LFileFormatException;
import lib.exception.LFileNotFoundException;
import lib.exception.LImageDecodeException;
import lib.exception.LNativeException;
import lib.exception.LOutOfMemoryException;
import lib.widget.ActionRow;
import lib.widget.OptionDialogBuilder;
import lib.widget.ViewUtils;

public class ErrorPresenter extends MessagePresenter {
    /**
     * The activity the messages are shown in (the log attachment is written for it).
     */
    BaseActivity getActivity() {
        return activity;
    }

    public ErrorPresenter(BaseActivity activity) {
        super(activity);
    }


    /**
     * Asks whether to collect the log. AttachLogListener receives pathRef so that the background
     * task can store the written file where the report form will read it later. Item 0 starts the
     * collection; any other choice unticks the checkbox again.
     */
    private void showAttachLogDialog(CheckBox checkBox, String deviceInfo, String actionInfo, String extraInfo, File[] pathRef) {
        OptionDialogBuilder alert = new OptionDialogBuilder(this.activity);
        alert.setMessage(ResourceUtils.getString(this.activity, 784));
        alert.setButtonText(1, ResourceUtils.getString(this.activity, 51));
        alert.setButtonText(0, ResourceUtils.getString(this.activity, 53));
        alert.setItemClickListener(new AttachLogListener(this, pathRef, deviceInfo, actionInfo, extraInfo, checkBox));
        alert.show();
    }

    // Keeps the first preservedBytes bytes and about the last 1 MiB, starting at a line boundary.
    private static void trimFile(File logFile, int preservedBytes) {
        long maxTail = 1048576L;
        // Files no longer than the tail plus the header are left as they are. For example, with
        // preservedBytes 200 a file of 1048776 bytes is not touched.
        if (logFile.length() <= maxTail + preservedBytes) {
            return;
        }
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(logFile, "rw");
            FileChannel channel = raf.getChannel();
            // Example: with preservedBytes 200, a 3145728-byte file gives readPos 2097152. After
            // skipping to the next newline, everything from there is copied down to offset 200 and
            // the file is cut, so the header survives and the tail is at most 1 MiB.
            long readPos = logFile.length() - maxTail;
            long writePos = preservedBytes;
            raf.seek(readPos);
            // Skip the partial line at the cut point.
            while (true) {
                int ch = raf.read();
                if (ch == -1) {
                    break;
                }
                // readPos counts every consumed byte including the newline, so the copy starts at
                // the first full line. If no newline follows, readPos reaches the end and nothing
                // is copied.
                readPos++;
                if (ch == 10) {
                    break;
                }
            }
            // Reads and writes use explicit channel positions. writePos starts below readPos
            // because the file is longer than tail plus header, and both advance by the same
            // amount, so a write never overwrites bytes not yet read.
            ByteBuffer buf = ByteBuffer.allocate(1024);
            while (true) {
                ((Buffer) buf).clear();
                int readSize = channel.read(buf, readPos);
                if (readSize <= 0) {
                    break;
                }
                readPos += readSize;
                ((Buffer) buf).flip();
                int writtenSize = channel.write(buf, writePos);
                // A short write ends the copy, and the file is then cut at the bytes actually
                // written.
                if (writtenSize != readSize) {
                    break;
                }
                writePos += writtenSize;
            }
            // Drops the stale bytes left after the copied tail.
            channel.truncate(writePos);
            raf.close();
        } catch (Exception e) {
            Log2.logError(e);
            if (raf != null) {
                StreamUtil.closeQuietly(raf);
            }
        } catch (Throwable th) {
            if (raf != null) {
                StreamUtil.closeQuietly(raf);
            }
            throw th;
        }
    }

    /**
     * Writes the report log to the cache directory: a BOM, each non-null info string followed by a
     * newline, then the full logcat dump, trimmed by trimFile. Returns null when the cache path
     * fails, on an I/O error, or when logcat added nothing after the header.
     */
    static File writeLogFile(Context context, String deviceInfo, String actionInfo, String extraInfo) {
        String filePath;
        try {
            filePath = StorageUtils.getCachePath(context, null, "PhotoEditorLog.txt", true);
        } catch (LException e) {
            Log2.logError(e);
            return null;
        }
        File logFile = new File(filePath);
        try {
            // A failed delete is only logged; opening the FileOutputStream below truncates any
            // existing file anyway.
            FileUtil.delete(logFile);
        } catch (LException e2) {
            Log2.logError(e2);
        }
        // cursor counts the header bytes so trimFile can keep them. For example, a 10-byte
        // deviceInfo with the other two strings null gives 3 + 11 = 14.
        int cursor;
        BufferedReader ladbReader = null;
        BufferedOutputStream logWriter = null;
        try {
            // The -d option dumps the current log buffer and exits, so readLine eventually returns
            // null. The threadtime format adds date, time and thread ids to each line.
            Process process = Runtime.getRuntime().exec("/system/bin/logcat -v threadtime -d");
            ladbReader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            logWriter = new BufferedOutputStream(new FileOutputStream(logFile));
            // UTF-8 byte order mark
            byte[] buffer = new byte[]{-17, -69, -65};
            logWriter.write(buffer);
            cursor = buffer.length;
            if (deviceInfo != null) {
                buffer = deviceInfo.getBytes(StandardCharsets.UTF_8);
                logWriter.write(buffer);
                logWriter.write(10);
                cursor += buffer.length + 1;
            }
            if (actionInfo != null) {
                buffer = actionInfo.getBytes(StandardCharsets.UTF_8);
                logWriter.write(buffer);
                logWriter.write(10);
                cursor += buffer.length + 1;
            }
            if (extraInfo != null) {
                buffer = extraInfo.getBytes(StandardCharsets.UTF_8);
                logWriter.write(buffer);
                logWriter.write(10);
                cursor += buffer.length + 1;
            }
            while (true) {
                String line = ladbReader.readLine();
                if (line == null) {
                    break;
                }
                // readLine strips line endings, so every line is written back with a single \n.
                logWriter.write(line.getBytes(StandardCharsets.UTF_8));
                logWriter.write("\n".getBytes(StandardCharsets.UTF_8));
            }
            // Closing flushes the buffered bytes before the length check and the trim. Clearing
            // the variable keeps the catch blocks from closing it a second time.
            logWriter.close();
            logWriter = null;
            // Only the header was written, so there is nothing worth attaching; the header-only
            // file stays on disk.
            if (logFile.length() <= cursor) {
                StreamUtil.closeQuietly(ladbReader);
                return null;
            }
            trimFile(logFile, cursor);
            StreamUtil.closeQuietly(ladbReader);
            return logFile;
        } catch (IOException ie) {
            Log2.logError(ie);
            if (ladbReader != null) {
                StreamUtil.closeQuietly(ladbReader);
            }
            if (logWriter != null) {
                StreamUtil.closeQuietly(logWriter);
            }
            return null;
        } catch (Throwable th) {
            if (ladbReader != null) {
                StreamUtil.closeQuietly(ladbReader);
            }
            if (logWriter != null) {
                StreamUtil.closeQuietly(logWriter);
            }
            throw th;
        }
    }

    /**
     * Builds the report form: a multi-line description field, an attach-log checkbox and a row
     * with a link button. deviceInfo is built once and used for both the log header and the email
     * body.
     */
    private void showBugReportForm(LException exception) {
        OptionDialogBuilder alert = new OptionDialogBuilder(this.activity);
        LinearLayout container = new LinearLayout(this.activity);
        container.setOrientation(1);
        TextInputLayout inputLayout = ViewUtils.createTextInputLayout(this.activity);
        inputLayout.setHint(ResourceUtils.getString(this.activity, 782));
        container.addView(inputLayout, new LinearLayout.LayoutParams(-1, -2, 1.0f));
        final EditText descriptionEdit = inputLayout.getEditText();
        Objects.requireNonNull(descriptionEdit);
        descriptionEdit.setInputType(131073);
        ViewUtils.setImeAction(descriptionEdit, 6);
        descriptionEdit.setGravity(48);
        descriptionEdit.setLines(10);
        final String deviceInfo = DeviceInfo.buildReport(this.activity);
        // A mutable single-slot holder is needed because the anonymous listeners can capture only
        // final locals. It is shared with AttachLogListener and the background task.
        final File[] pathRef = {null};
        final CheckBox checkBox = ViewUtils.createCenteredWidget(this.activity);
        checkBox.setText(ResourceUtils.getString(this.activity, 783));
        container.addView(checkBox, new LinearLayout.LayoutParams(-2, -2));
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ticking the box asks to collect the log only if none has been written yet.
                // Unticking does nothing, and ticking again after a log exists reuses the earlier
                // file.
                if (checkBox.isChecked() && pathRef[0] == null) {
                    ErrorPresenter errorPresenter = ErrorPresenter.this;
                    CheckBox checkBox2 = checkBox;
                    String str = deviceInfo;
                    String actionInfo = log.Log2.getActionInfo();
                    LException lException = exception;
                    // extraInfo comes from the exception, or is null when the form was opened
                    // without one.
                    errorPresenter.showAttachLogDialog(checkBox2, str, actionInfo, lException != null ? lException.getExtraInfo() : null, pathRef);
                }
            }
        });
        ActionRow actionRow = new ActionRow(this.activity);
        actionRow.addTextButton(ResourceUtils.getString(this.activity, 754), 0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLinks2.openUrl(ErrorPresenter.this.activity, "https://support.google.com/googleplay/android-developer/answer/6048248");
            }
        });
        alert.setContentViewWithDivider(actionRow, true);
        alert.setButtonText(1, ResourceUtils.getString(this.activity, 51));
        alert.setButtonText(0, ResourceUtils.getString(this.activity, 781));
        alert.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder alert2, int which) {
                alert2.dismissDialog();
                // Only button 0 sends the report. The description is trimmed, and the log is
                // attached only if the box is still ticked, so a log written earlier is left out
                // once the user unticks it.
                if (which == 0) {
                    String description = descriptionEdit.getText().toString().trim();
                    ErrorPresenter.this.composeBugEmail(description, deviceInfo, exception, checkBox.isChecked() ? pathRef[0] : null);
                }
            }
        });
        alert.setCustomView(container);
        alert.setSizePercent(420, 0);
        alert.show();
    }

    /**
     * Builds the email. The subject comes from the version label. The body holds a description
     * section, the device info if present, and the action info, extra info and stack trace only
     * when an exception is given. A log file, if any, is shared through a content Uri from
     * ProviderHelper.
     */
    private void composeBugEmail(String description, String deviceInfo, LException exception, File logFile) {
        String subject = AppLinks.formatVersionLabel("Bug Report");
        StringBuilder body = new StringBuilder();
        body.append("[Description]\n");
        body.append(description).append('\n');
        if (deviceInfo != null) {
            body.append("\n[Device Information]\n");
            body.append(deviceInfo);
        }
        if (exception != null) {
            body.append("\n[ActionInfo]\n");
            // Action info is read again at send time rather than taken from the copy written into
            // the log header.
            body.append(log.Log2.getActionInfo()).append('\n');
            body.append("[ExtraInfo]\n");
            body.append(exception.getExtraInfo()).append('\n');
            body.append("[StackTrace]\n");
            body.append(log.Log2.getStackTrace(exception)).append('\n');
        }
        body.append("\n\n");
        String bodyText = body.toString();
        Uri attachmentUri = null;
        if (logFile != null) {
            String mime = StorageUtils.getMimeType(this.activity, Uri.fromFile(logFile));
            // An unknown type falls back to a generic binary MIME type, so the provider always
            // gets one.
            if (mime == null) {
                mime = "application/octet-stream";
            }
            attachmentUri = ProviderHelper.getInstance().createUri(logFile.getPath(), null, mime);
        }
        IntentHelper.sendEmail(this.activity, "support@app.example", subject, bodyText, attachmentUri);
    }

    @Override
    public void dismiss() {
        showBugReportForm(null);
    }

    @Override
    public void showError(CharSequence message, final LException exception, boolean isFatal) {
        CharSequence detailedText;
        int titleColor;
        final String faqAnchorText;
        final ErrnoHandler errnoHandler;
        boolean needReportBugButton;
        if (exception == null) {
            faqAnchorText = null;
            errnoHandler = null;
            needReportBugButton = false;
            detailedText = null;
        } else if (exception instanceof LExternalStorageNoneException) {
            message = exception.getDisplayMessage(this.activity, message);
            titleColor = ResourceUtils.getAttrColor(this.activity, AttrIds.errorColor);
            detailedText = ResourceUtils.colorText(ResourceUtils.getString(this.activity, 32) + "\n\n" + exception.getMessage(), titleColor);
            faqAnchorText = exception.getFaqAnchor();
            errnoHandler = exception.getErrnoHandler();
            needReportBugButton = false;
        } else if (exception instanceof LExternalStorageReadOnlyException) {
            message = exception.getDisplayMessage(this.activity, message);
            titleColor = ResourceUtils.getAttrColor(this.activity, AttrIds.errorColor);
            detailedText = ResourceUtils.colorText(ResourceUtils.getString(this.activity, 33), titleColor);
            faqAnchorText = exception.getFaqAnchor();
            errnoHandler = exception.getErrnoHandler();
            needReportBugButton = false;
        } else if (exception instanceof LExternalStorageAccessException) {
            message = exception.getDisplayMessage(this.activity, message);
            titleColor = ResourceUtils.getAttrColor(this.activity, AttrIds.errorColor);
            detailedText = ResourceUtils.colorText(ResourceUtils.getString(this.activity, 34), titleColor);
            faqAnchorText = exception.getFaqAnchor();
            errnoHandler = exception.getErrnoHandler();
            needReportBugButton = false;
        } else if (exception instanceof LOutOfMemoryException) {
            message = exception.getDisplayMessage(this.activity, message);
            faqAnchorText = exception.getFaqAnchor();
            errnoHandler = exception.getErrnoHandler();
            // Buckets the memory limit for analytics. For example, maxMem 300 fails the <128 and
            // <256 tests but passes <384, giving "oom-383"; 1024 and above log plain "oom".
            int maxMem = MemoryUtil.getMaxMemoryMb(this.activity);
            String eventCategory = maxMem < 128 ? "oom-127" : maxMem < 256 ? "oom-255" : maxMem < 384 ? "oom-383" : maxMem < 512 ? "oom-511" : maxMem < 768 ? "oom-767" : maxMem < 1024 ? "oom-1023" : "oom";
            Analytics.logEvent(this.activity, eventCategory);
            log.Log2.logError(exception);
            detailedText = null;
            needReportBugButton = false;
        } else if (exception instanceof LNativeException) {
            message = exception.getDisplayMessage(this.activity, message);
            faqAnchorText = exception.getFaqAnchor();
            errnoHandler = exception.getErrnoHandler();
            // Native failures are counted and sent to the crash reporter before the dialog is
            // built.
            Analytics.logEvent(this.activity, "native-exception");
            CrashReporter.report(exception);
            needReportBugButton = true;
            detailedText = null;
        } else if (exception instanceof LFileNotFoundException) {
            message = exception.getDisplayMessage(this.activity, message);
            detailedText = exception.getMessage();
            faqAnchorText = exception.getFaqAnchor();
            errnoHandler = exception.getErrnoHandler();
            needReportBugButton = false;
        } else if (exception instanceof LFileFormatException) {
            message = exception.getDisplayMessage(this.activity, message);
            faqAnchorText = exception.getFaqAnchor();
            errnoHandler = exception.getErrnoHandler();
            detailedText = null;
            needReportBugButton = false;
        } else if (exception instanceof LImageDecodeException) {
            message = exception.getDisplayMessage(this.activity, message);
            detailedText = exception.getMessage();
            faqAnchorText = exception.getFaqAnchor();
            errnoHandler = exception.getErrnoHandler();
            needReportBugButton = false;
        } else {
            message = exception.getDisplayMessage(this.activity, message);
            // For errNospc, the detail text and the report button are suppressed, but the FAQ link
            // and the handler are kept.
            if (Errno.errnoOf(exception) != Errno.errNospc) {
                detailedText = exception.getMessage();
                faqAnchorText = exception.getFaqAnchor();
                errnoHandler = exception.getErrnoHandler();
                // A report is offered only for fatal errors that the exception marks as
                // reportable.
                needReportBugButton = isFatal && exception.isReportable();
            } else {
                faqAnchorText = exception.getFaqAnchor();
                errnoHandler = exception.getErrnoHandler();
                detailedText = null;
                needReportBugButton = false;
            }
        }
        // Buttons go into one row, which is created on first use, in a fixed order: FAQ, restart
        // (out-of-memory only), errno action, then report. When none applies, no row is shown.
        final OptionDialogBuilder dialog = new OptionDialogBuilder(this.activity);
        ActionRow buttonBar = null;
        if (faqAnchorText != null) {
            buttonBar = new ActionRow(this.activity);
            buttonBar.addTextButton(ResourceUtils.getString(this.activity, 62), DrawableIds.ic_help, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppLinks2.openFaq(ErrorPresenter.this.activity, faqAnchorText);
                }
            });
        }
        if (exception instanceof LOutOfMemoryException) {
            if (buttonBar == null) {
                buttonBar = new ActionRow(this.activity);
            }
            buttonBar.addTextButton(ResourceUtils.getString(this.activity, 359), DrawableIds.ic_restart, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The error dialog is closed before RestartActivity starts.
                    dialog.dismissDialog();
                    Intent intent = new Intent(ErrorPresenter.this.activity, RestartActivity.class);
                    ErrorPresenter.this.activity.startActivity(intent);
                }
            });
        }
        if (errnoHandler != null) {
            if (buttonBar == null) {
                buttonBar = new ActionRow(this.activity);
            }
            final ErrnoHandler errnoHandlerFinal = errnoHandler;
            // The handler supplies both the label's string id (getLevel) and the icon (getCode).
            buttonBar.addTextButton(ResourceUtils.getString(this.activity, errnoHandler.getLevel()), errnoHandler.getCode(), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismissDialog();
                    errnoHandlerFinal.attach(ErrorPresenter.this.activity);
                }
            });
        }
        if (needReportBugButton) {
            if (buttonBar == null) {
                buttonBar = new ActionRow(this.activity);
            }
            buttonBar.addTextButton(ResourceUtils.getString(this.activity, 781), DrawableIds.ic_bug_report, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closes this dialog before opening the form, so only one of them is up.
                    dialog.dismissDialog();
                    ErrorPresenter.this.showBugReportForm(exception);
                }
            });
        }
        // Button 0 only closes the dialog.
        dialog.setButtonText(0, ResourceUtils.getString(this.activity, 48));
        dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder alert, int which) {
                alert.dismissDialog();
            }
        });
        // Detail text is appended below the message after a blank line. A null or empty detail
        // leaves the message as it is.
        if (detailedText != null && detailedText.length() > 0) {
            // A SpannableStringBuilder keeps the spans from colorText or from a styled message;
            // plain text uses a StringBuilder. For example, message "A" with detail "B" gives
            // "A\n\nB", while a null message gives just "B".
            if ((message instanceof Spanned) || (detailedText instanceof Spanned)) {
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                if (message != null) {
                    ssb.append(message);
                    ssb.append("\n\n");
                }
                ssb.append(detailedText);
                message = ssb;
            } else {
                StringBuilder sb = new StringBuilder();
                if (message != null) {
                    sb.append(message);
                    sb.append("\n\n");
                }
                sb.append(detailedText);
                message = sb;
            }
        }
        dialog.setTitle(ResourceUtils.getString(this.activity, 18));
        dialog.setMessage(message);
        // The row is added under a divider only if at least one button was created.
        if (buttonBar != null) {
            dialog.setContentViewWithDivider(buttonBar, false);
        }
        dialog.show();
    }

    @Override
    public void showMessage(CharSequence msg) {
        OptionDialogBuilder alert = new OptionDialogBuilder(this.activity);
        alert.setButtonText(0, ResourceUtils.getString(this.activity, 48));
        alert.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder alert2, int which) {
                alert2.dismissDialog();
            }
        });
        alert.setMessage(msg);
        alert.setIcon(ResourceUtils.getDrawable(this.activity, DrawableIds.ic_message));
        alert.show();
    }

    @Override
    public void showInfo(CharSequence msg) {
        OptionDialogBuilder alert = new OptionDialogBuilder(this.activity);
        alert.setButtonText(0, ResourceUtils.getString(this.activity, 48));
        alert.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder alert2, int which) {
                alert2.dismissDialog();
            }
        });
        alert.setMessage(msg);
        alert.setIcon(ResourceUtils.getDrawable(this.activity, DrawableIds.ic_info));
        alert.show();
    }
}
