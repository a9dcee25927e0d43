/*
 * Shows a picked PDF one page at a time and saves a chosen page range as image files. Opening goes
 * through openPdf to the PdfDocumentRenderer, which reports back through onOpenFailed or
 * onPageRendered; both end in updateButtons, which sets the arrow, save and counter state from the
 * renderer's readiness and current page. A locked file loops through the password dialog back into
 * openPdf. The output dialog reads the stored format and quality under the PATH prefix, checks the
 * 1-based range, stores the choices and hands a 0-based range to the save task. pageHolder is the
 * one bitmap shared by renderer and view, and it is released last in onDestroy.
 */
package app.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Objects;

import app.database.AppDatabase;
import app.dialog.ImageBackgroundOptionView;
import app.dialog.ImageFormatSpinner;
import app.dialog.StorageFileChecker;
import app.pdf.Settings2;
import app.storage.BackgroundTask;
import lib.exception.LException;
import lib.exception.LInvalidCredentialsException;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.LBitmapCodec;
import lib.image.bitmap.PdfDocumentRenderer;
import lib.widget.ErrorReporter;
import lib.widget.OptionDialogBuilder;
import lib.widget.ViewUtils;
import res.DrawableIds;
import util.ResourceUtils;

/**
 * The PDF capture of the Tools screen: a picked PDF is shown page by page (PdfDocumentRenderer),
 * and a range of its pages is saved as images of the chosen format into a folder, named from a
 * template with the page number as suffix (PdfCaptureSaveTask). A locked PDF asks for its
 * password.
 */
public class ToolPdfCaptureActivity extends ToolOutputActivity implements PdfDocumentRenderer.RenderListener {
    /**
     * Prefix of the stored settings keys, giving Tool.PdfCapture.Format and
     * Tool.PdfCapture.Quality; it is also passed to the base class.
     */
    private static final String PATH = "Tool.PdfCapture";
    private static final int REQUEST_OPEN = 5070;

    /**
     * Owns the open PDF and the current page index; every page is rendered into pageHolder.
     */
    private PdfDocumentRenderer document;
    /**
     * The single page bitmap, filled by the renderer and shown by pageView; it is detached from
     * the view before it is released.
     */
    private BitmapHolder pageHolder;
    private ImageView pageView;
    private TextView pageText;
    private ImageButton prevButton;
    private ImageButton nextButton;

    public ToolPdfCaptureActivity() {
        // Passes the key prefix, the request code REQUEST_OPEN and the PDF MIME type to
        // ToolOutputActivity.
        super(PATH, REQUEST_OPEN, "application/pdf", 305);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate because it reads document, the arrow buttons and saveButton,
        // which must already exist; it brings the controls in line with the renderer before any
        // PDF is opened.
        updateButtons();
    }

    @Override
    void addContent(ViewGroup layout) {
        pageHolder = new BitmapHolder(this);
        // The renderer is bounded by MemoryUtil.getMaxPixels and reports to this activity through
        // RenderListener.
        document = new PdfDocumentRenderer(this, MemoryUtil.getMaxPixels(this), this);

        pageView = new ImageView(this);
        pageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Zero height with weight 1 gives the page all the height the counter text leaves over.
        layout.addView(pageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        pageText = ViewUtils.createTextViewWithGravity(this, Gravity.CENTER_HORIZONTAL);
        layout.addView(pageText);
    }

    @Override
    void addButtons(LinearLayout buttonRow, LinearLayout.LayoutParams rowLp) {
        prevButton = ViewUtils.createImageButton(this);
        prevButton.setImageDrawable(ResourceUtils.getDrawable(this, DrawableIds.ic_arrow_left));
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An out-of-range index such as -1 is dropped by showPage, and updateButtons also
                // keeps the arrows disabled at the ends.
                showPage(document.getPageIndex() - 1);
            }
        });
        buttonRow.addView(prevButton, rowLp);

        nextButton = ViewUtils.createImageButton(this);
        nextButton.setImageDrawable(ResourceUtils.getDrawable(this, DrawableIds.ic_arrow_right));
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(document.getPageIndex() + 1);
            }
        });
        buttonRow.addView(nextButton, rowLp);
    }

    @Override
    void open(Uri uri) {
        openPdf(uri, null);
    }

    @Override
    Uri getOpenUri() {
        return document.getUri();
    }

    /**
     * Opens the PDF at uri (password null for an unlocked one) and shows its first page.
     */
    void openPdf(Uri uri, String password) {
        // When Lifecycle reports the uri as blocked, nothing is cancelled or cleared and the
        // current document stays.
        if (Lifecycle.isBlocked(this, uri)) {
            return;
        }
        // A save still running over the previous document is cancelled before the renderer
        // switches files.
        cancelSave();
        // Detaches the old bitmap from the view before the renderer reuses pageHolder for the new
        // file.
        pageView.setImageBitmap(null);
        document.open(uri, pageHolder, password);
    }

    private void showPage(int index) {
        // Ignores indexes outside the document, so the arrows cannot step past the first or last
        // page.
        if (document.isValidPage(index)) {
            // The callback clears pageView; the new bitmap is set in onPageRendered.
            document.renderPage(index, pageHolder, new Runnable() {
                @Override
                public void run() {
                    pageView.setImageBitmap(null);
                }
            });
        }
    }

    @Override
    public void onOpenFailed(final Uri uri, Throwable err) {
        // A null error ends here, with no message and no button update.
        if (err == null) {
            return;
        }
        // A wrong or missing password opens the password dialog, which calls openPdf again, so the
        // user can retry until they cancel.
        if (err instanceof LInvalidCredentialsException) {
            showPasswordDialog(uri);
            return;
        }
        ErrorReporter.showErrorWithException(this, 44, LException.wrap(err), true);
        updateButtons();
    }

    @Override
    public void onPageRendered(PdfDocumentRenderer.PageInfo pageInfo, LException err) {
        if (err != null) {
            ErrorReporter.showErrorWithException(this, 44, err, true);
        }
        // The holder's bitmap is shown even after a render error, and the buttons are refreshed
        // either way.
        pageView.setImageBitmap(pageHolder.getBitmap());
        updateButtons();
    }

    private void updateButtons() {
        boolean ready = document.isReady();
        int index = document.getPageIndex();
        prevButton.setEnabled(ready && index > 0);
        // Example: with 5 pages at index 4, 4 + 1 < 5 is false, so next is disabled and the
        // counter reads 5 / 5; at index 0 prev is disabled instead.
        nextButton.setEnabled(ready && index + 1 < document.getPageCount());
        saveButton.setEnabled(ready);
        // The counter is 1-based while the renderer index is 0-based, and it is empty while no
        // document is ready.
        pageText.setText(ready ? (index + 1) + " / " + document.getPageCount() : "");
    }

    private void showPasswordDialog(final Uri uri) {
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        TextView message = ViewUtils.createPaddedTextView(this);
        message.setText(ResourceUtils.getString(this, 308));
        container.addView(message);
        TextInputLayout passwordLayout = ViewUtils.createTextInputLayout(this);
        passwordLayout.setHint(ResourceUtils.getString(this, 83));
        container.addView(passwordLayout);
        final EditText passwordText = passwordLayout.getEditText();
        // Fails at once if the TextInputLayout has no EditText, since the password is read from
        // it.
        Objects.requireNonNull(passwordText);
        passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordText.setSingleLine(true);

        OptionDialogBuilder dialog = new OptionDialogBuilder(this);
        dialog.setButtonText(1, ResourceUtils.getString(this, 51));
        dialog.setButtonText(0, ResourceUtils.getString(this, 48));
        dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onClick(OptionDialogBuilder d, int which) {
                d.dismissDialog();
                // Only button 0 reopens the file with the typed text, which is an empty string
                // rather than null when nothing was typed; button 1 only closes the dialog.
                if (which == 0) {
                    openPdf(uri, passwordText.getText().toString());
                }
            }
        });
        dialog.setCustomView(container);
        dialog.show();
    }

    /**
     * The output dialog: the page range, folder, file name template with the page number as
     * suffix, overwrite, image format, quality and background, starting from the stored values.
     */
    @Override
    void showOutputDialog() {
        // Without a ready document there is no page count for the range, so no dialog is shown.
        if (!document.isReady()) {
            return;
        }
        final Context context = this;
        // The stored format name, defaulting to JPEG, and the stored quality, defaulting to 95,
        // seed the controls.
        final LBitmapCodec.ImageFormat format = LBitmapCodec.formatFromName(AppDatabase.getInstance().getString(
                PATH + ".Format", LBitmapCodec.constantName(LBitmapCodec.ImageFormat.JPEG)));
        int quality = AppDatabase.getInstance().getInt(PATH + ".Quality", 95);
        final OutputOptions options = new OutputOptions();
        LinearLayout container = options.container;
        LinearLayout.LayoutParams lp = options.lp;

        // Page range, 1-based as shown.
        LinearLayout rangeRow = new LinearLayout(context);
        rangeRow.setOrientation(LinearLayout.HORIZONTAL);
        rangeRow.setGravity(Gravity.CENTER_VERTICAL);
        container.addView(rangeRow, lp);
        // The range defaults to the whole document, 1 to the page count, and both fields use hint
        // 165.
        final EditText firstText = addNumberField(rangeRow, ResourceUtils.getString(context, 165), 1);
        TextView dash = ViewUtils.createStartAlignedTextView(context);
        dash.setText(" - ");
        rangeRow.addView(dash);
        final EditText lastText = addNumberField(rangeRow, ResourceUtils.getString(context, 165), document.getPageCount());

        options.addRows(1);

        final ImageFormatSpinner formatSpinner = new ImageFormatSpinner(context, format);
        container.addView(formatSpinner, lp);
        // One Settings2 instance is handed to the quality view, the background view and later the
        // save task.
        final Settings2 settings = new Settings2();
        final QualityControlView qualityView = new QualityControlView(context, format, false, true, settings);
        qualityView.setQuality(quality);
        container.addView(qualityView, lp);
        final ImageBackgroundOptionView backgroundView = new ImageBackgroundOptionView(context, format, settings);
        container.addView(backgroundView, lp);
        // A format change updates both views and hides the quality control for formats without a
        // quality setting.
        formatSpinner.setOnFormatChangedListener(new ImageFormatSpinner.OnFormatChangedListener() {
            @Override
            public void onFormatSelected(LBitmapCodec.ImageFormat f) {
                qualityView.setImageFormat(f);
                qualityView.setVisibility(LBitmapCodec.supportsQuality(f) ? View.VISIBLE : View.GONE);
                backgroundView.setImageFormat(f);
            }
        });
        // Set after the listener is attached, so any change notification for the starting format
        // reaches both views.
        formatSpinner.setFormat(format);

        options.show(new OutputListener() {
            @Override
            boolean check() {
                int count = document.getPageCount();
                int first = ViewUtils.getIntOrDefault(firstText, 0);
                int last = ViewUtils.getIntOrDefault(lastText, 0);
                // Example: with 10 pages, 3 to 12 fails on last > count, 5 to 4 fails on last <
                // first, and blank or non-numeric text reads as 0 and fails first < 1.
                if (first < 1 || last < first || last > count) {
                    showInvalid(165);
                    return false;
                }
                return true;
            }

            @Override
            void store() {
                AppDatabase.getInstance().putString(PATH + ".Format", LBitmapCodec.constantName(formatSpinner.getFormat()));
                // Quality is stored only for formats that have it, so choosing a format without
                // quality keeps the earlier stored value.
                if (LBitmapCodec.supportsQuality(formatSpinner.getFormat())) {
                    AppDatabase.getInstance().putInt(PATH + ".Quality", qualityView.getQuality());
                }
            }

            @Override
            BackgroundTask createSaveTask(OutputOptions options, StorageFileChecker checker, final SaveProgress log) {
                LBitmapCodec.ImageFormat f = formatSpinner.getFormat();
                // Formats without a quality setting get 100.
                int q = LBitmapCodec.supportsQuality(f) ? qualityView.getQuality() : 100;
                // The 1-based fields become 0-based page indexes here; for example, pages 1 to 3
                // become 0 to 2.
                return new PdfCaptureSaveTask(ToolPdfCaptureActivity.this, document,
                        ViewUtils.getIntOrDefault(firstText, 0) - 1, ViewUtils.getIntOrDefault(lastText, 0) - 1,
                        options.getDirectory(), options.getFileTemplate(), options.suffixItem, options.isOverwrite(),
                        checker, f, q, backgroundView.getImageBackgroundColor(), settings,
                        new PdfCaptureSaveTask.ProgressListener() {
                            @Override
                            public void onProgress(int percent, CharSequence message) {
                                log.onProgress(percent, message);
                            }

                            @Override
                            public void onStateChanged(boolean hasErrors, String firstErrorTitle, boolean finished) {
                                // The log counts the run as successful only when it finished with
                                // no errors; the first error title is passed either way.
                                log.onEnd(firstErrorTitle, !hasErrors && finished);
                            }
                        });
            }
        });
    }

    private EditText addNumberField(LinearLayout row, String hint, int value) {
        TextInputLayout layout = ViewUtils.createTextInputLayout(this);
        layout.setHint(hint);
        // Zero width with weight 1 makes the two range fields split the row equally around the
        // dash.
        row.addView(layout, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        EditText text = layout.getEditText();
        Objects.requireNonNull(text);
        text.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The keyboard action moves on to the next field instead of closing the keyboard.
        ViewUtils.setImeAction(text, EditorInfo.IME_ACTION_NEXT);
        text.setSingleLine(true);
        text.setText(String.valueOf(value));
        return text;
    }

    @Override
    protected void onDestroy() {
        // The save is cancelled before the document closes, since the task reads from it, and the
        // bitmap is detached from the view before pageHolder is released.
        cancelSave();
        document.close();
        pageView.setImageBitmap(null);
        pageHolder.release();
        super.onDestroy();
    }
}
