/*
 * Imports fonts from a ZIP archive at a URI into the app's font folder on a background task and
 * shows progress in a dialog. startImport builds the dialog, creates the task with a listener
 * bound to its views, reports the start and executes the task. doInBackground walks the archive
 * and hands each file entry to importEntry, which copies .ttf and .otf files and bumps one of
 * three counters. Each log line goes through publishProgress to the listener's onMessage. The
 * finish or cancel callback passes the final counts, which fill in the summary and allow the
 * dialog to close.
 */
package app.activity;

import android.content.Context;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.activity2.BaseActivity;
import res.AttrIds;
import app.errno.Errno;
import app.file.FileUtil;
import app.file.StreamUtil;
import app.media.DeviceInfo;
import app.media.StorageUtils;
import stream.StreamOpener;
import app.storage.BackgroundTask;
import app.storage.Template;
import lib.exception.LErrnoException;
import lib.exception.LException;
import lib.widget.DividerView;
import lib.widget.OptionDialogBuilder;
import lib.widget.ProgressLogView;
import lib.widget.ViewUtils;
import log.Log2;
import shape.FontCache;
import shape.FontInfo;
import util.ResourceUtils;

public class FontImportTask extends BackgroundTask {

	private final Context context;
	private final Uri uri;
	private final ProgressListener listener;
	/**
	 * Entries copied, entries rejected by name or type, and entries that hit an error. The finish
	 * callbacks hand these counts to onProgress.
	 */
	private int importedCount;
	private int skippedCount;
	private int failedCount;
	/**
	 * Theme color used for skipped entry names and error text in the log.
	 */
	private final int textColor;
	/**
	 * Preset message reported when the font folder is missing, read once here.
	 */
	private final String destinationDir;

	public interface ProgressListener {
		void onMessage(int code, CharSequence message);

		void onProgress(int importedCount, int skippedCount, int failedCount, boolean started);
	}

	public FontImportTask(final Context context, final Uri uri, final ProgressListener listener) {
		super("FontImportTask");
		this.context = context;
		this.uri = uri;
		this.listener = listener;
		this.importedCount = 0;
		this.skippedCount = 0;
		this.failedCount = 0;
		this.textColor = ResourceUtils.getColor(context, AttrIds.textColorAttr);
		this.destinationDir = ResourceUtils.getString(context, 28);
	}

	/**
	 * Builds one log line: "name : error" followed by a blank line. Either part may be null, and
	 * the separator appears only when both are present.
	 */
	private void appendFileStatus(final String filename, final String errorMessage) {
		final SpannableStringBuilder log = new SpannableStringBuilder();
		if (filename != null) log.append(filename);
		if (errorMessage != null) {
			if (log.length() > 0) log.append(" : ");
			log.append(ResourceUtils.colorText(errorMessage, textColor));
		}
		log.append("\n\n");
		publishProgress(log);
	}

	/**
	 * Logs a skipped entry as just its name in the theme color, with no reason.
	 */
	private void appendError(final String entryName) {
		final SpannableStringBuilder log = new SpannableStringBuilder();
		log.append(ResourceUtils.colorText(entryName, textColor));
		log.append("\n\n");
		publishProgress(log);
	}

	// Returns false only when the task was cancelled while copying the entry.
	private boolean importEntry(final InputStream inputStream, final String fontDir, final String entryName) {
		final String[] pathParts = StorageUtils.splitParentAndName(entryName);
		final String[] fileParts = StorageUtils.splitExtension(StorageUtils.sanitizeFileName(pathParts[1]));
		// The extension is lowercased first, so an entry named "Sans.TTF" passes the ".ttf" check
		// below.
		fileParts[1] = fileParts[1].toLowerCase(Locale.US);
		// Empty names and names starting with a dot count as skipped, not failed.
		if (fileParts[0].isEmpty() || fileParts[0].startsWith(".")) {
			skippedCount++;
			appendError(entryName);
			return true;
		}
		if (!".ttf".equals(fileParts[1]) && !".otf".equals(fileParts[1])) {
			skippedCount++;
			appendError(entryName);
			return true;
		}
		final String outputPath;
		if (pathParts[0].isEmpty()) {
			outputPath = fontDir + "/" + fileParts[0] + fileParts[1];
		} else {
			// Only one folder level is kept. A parent that starts with a dot or still contains a
			// slash causes the entry to be skipped.
			if (pathParts[0].startsWith(".") || pathParts[0].contains("/")) {
				skippedCount++;
				appendError(entryName);
				return true;
			}
			final File dir = new File(fontDir, StorageUtils.sanitizeFileName(pathParts[0]));
			if (!dir.exists()) {
				// A failed mkdir is ignored here. Opening the output file then throws, and the
				// entry counts as failed.
				try {
					FileUtil.mkdir(dir.getAbsolutePath());
				} catch (LException ignored) {
				}
			}
			outputPath = dir.getAbsolutePath() + "/" + fileParts[0] + fileParts[1];
		}
		BufferedOutputStream bos = null;
		String entryError = null;
		boolean cancelledDuringCopy = false;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(outputPath));
			// Copies in 1024-byte chunks and checks for cancellation after each write, so a cancel
			// stops within one chunk and leaves a partial file.
			final byte[] buffer = new byte[1024];
			int bytesRead;
			while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
				bos.write(buffer, 0, bytesRead);
				if (isCancelled()) {
					cancelledDuringCopy = true;
					break;
				}
			}
			// Nulling the stream after close keeps the finally block from closing it a second
			// time.
			bos.close();
			bos = null;
			if (!cancelledDuringCopy) {
				importedCount++;
				appendFileStatus(entryName, null);
			}
			return !cancelledDuringCopy;
		} catch (Exception | OutOfMemoryError e) {
			Log2.error(e);
			failedCount++;
			entryError = LException.from(e).getMessage(context);
			appendFileStatus(entryName, entryError);
			return true;
		} finally {
			if (bos != null) StreamUtil.closeQuietly(bos);
			// A cancelled or failed copy has its partial output deleted, so no truncated font is
			// left in the folder.
			if (cancelledDuringCopy || entryError != null) FileUtil.deleteQuietly(outputPath);
		}
	}

	public static void startImport(final BaseActivity activity, final Uri uri) {
		FontManager.markRefreshPending();
		final OptionDialogBuilder builder = new OptionDialogBuilder(activity);
		final ProgressLogView logView = new ProgressLogView(activity);
		logView.setIndeterminate(true);
		final LinearLayout contentLayout = new LinearLayout(activity);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		// The summary block stays hidden until the finish callback fills it in.
		contentLayout.setVisibility(View.GONE);
		logView.addContent(contentLayout);
		final View dividerView = new DividerView(activity);
		dividerView.setPadding(0, 0, 0, ResourceUtils.dpToPx(activity, 8));
		contentLayout.addView(dividerView);
		final TextView statusText = ViewUtils.createTextViewWithGravity(activity, Gravity.CENTER);
		contentLayout.addView(statusText);
		// One-slot holder that lets the anonymous listeners reach the task and drop it after
		// cancelling.
		final FontImportTask[] taskRef = new FontImportTask[1];
		taskRef[0] = new FontImportTask(activity, uri, new ProgressListener() {
			@Override
			public void onMessage(final int code, final CharSequence message) {
				logView.appendText(message);
			}

			@Override
			public void onProgress(final int importedCount, final int skippedCount, final int failedCount, final boolean started) {
				// This runs on both start and finish; the start call changes nothing. The finish call
				// re-renders the imported and skipped counts, swaps the buttons to allow closing, and
				// clears the font cache.
				if (started) return;
				logView.showErrorState(true);
				final Template template = new Template(ResourceUtils.getString(activity, 716));
				template.putValue("filename", StorageUtils.getDisplayName(activity, uri));
				template.putValue("add", String.valueOf(importedCount));
				template.putValue("skip", String.valueOf(skippedCount));
				statusText.setText(template.render());
				contentLayout.setVisibility(View.VISIBLE);
				// Swaps the buttons: button 1, which cancels, is turned off, and button 0, which
				// closes, is turned on. The dialog also becomes cancelable.
				builder.setButtonEnabled(1, false);
				builder.setButtonEnabled(0, true);
				builder.setCancelable(true);
				// Runs after cancelled runs as well, because onCancelled also reports with started
				// set to false.
				FontCache.getInstance().clear();
			}
		});
		builder.setButtonText(1, ResourceUtils.getString(activity, 51));
		builder.setButtonText(0, ResourceUtils.getString(activity, 48));
		builder.setCancelable(false);
		builder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onItemClick(final OptionDialogBuilder optionDialogBuilder, final int which) {
				// Button 1 cancels the task and clears the reference, so a later dismiss does not
				// cancel it again. Any other button closes the dialog.
				if (which == 1) {
					final FontImportTask task = taskRef[0];
					if (task != null) {
						task.cancel();
						taskRef[0] = null;
					}
				} else {
					optionDialogBuilder.dismissDialog();
				}
			}
		});
		builder.setDismissListener(new OptionDialogBuilder.OnDismissListener() {
			@Override
			public void onDismiss(final OptionDialogBuilder optionDialogBuilder) {
				final FontImportTask task = taskRef[0];
				if (task != null) {
					task.cancel();
					taskRef[0] = null;
				}
				// The keep-screen-on flag set when the import starts is cleared on every dismiss.
				DeviceInfo.setKeepScreenOn(activity, false);
			}
		});
		builder.setButtonEnabled(1, true);
		builder.setButtonEnabled(0, false);
		builder.setCustomView(logView);
		builder.setMaxSize(90, 90);
		builder.show();
		// The dialog is shown before the start notice and execute.
		taskRef[0].notifyStarted();
		taskRef[0].execute();
		DeviceInfo.setKeepScreenOn(activity, true);
	}

	@Override
	protected void doInBackground() {
		String errorMessage = null;
		InputStream is = null;
		ZipInputStream zis = null;
		String fontDir;
		try {
			fontDir = FontInfo.getFontDirectory(context);
			// A null or missing font folder fails the whole import before the archive is opened.
			if (fontDir == null || !new File(fontDir).exists()) {
				// A missing font folder is reported with the preset message.
				errorMessage = destinationDir;
				// The preset errorMessage survives the catch below, which only fills in a message
				// when none is set.
				throw new LErrnoException(Errno.errAccess);
			}
			is = StreamOpener.openInputStream(context, uri);
			zis = new ZipInputStream(is);
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				final String entryName = ze.getName();
				// Directory entries and null names are passed over without being counted. A false
				// result from importEntry means a cancel during the copy, so the loop ends.
				if (entryName != null && !entryName.endsWith("/") && !importEntry(zis, fontDir, entryName)) {
					zis.closeEntry();
					break;
				}
				zis.closeEntry();
				if (isCancelled()) break;
			}
		} catch (Exception | OutOfMemoryError e) {
			Log2.error(e);
			failedCount++;
			if (errorMessage == null) errorMessage = LException.from(e).getMessage(context);
			appendFileStatus(null, errorMessage);
		} finally {
			// The ZIP stream is closed before the raw stream it wraps.
			if (zis != null) StreamUtil.closeQuietly(zis);
			if (is != null) StreamUtil.closeQuietly(is);
		}
	}

	/**
	 * Called by startImport before execute. The dialog's listener ignores this call because
	 * started is true.
	 */
	protected final void notifyStarted() {
		listener.onProgress(importedCount, skippedCount, failedCount, true);
	}

	@Override
	protected final void onPostExecute() {
		super.onPostExecute();
		// Finish and cancel both report the final counts with started set to false, so the summary
		// appears either way.
		listener.onProgress(importedCount, skippedCount, failedCount, false);
	}

	@Override
	protected final void onCancelled() {
		super.onCancelled();
		listener.onProgress(importedCount, skippedCount, failedCount, false);
	}

	@Override
	protected void onProgressUpdate(final Object result) {
		// Every value published in this class is a SpannableStringBuilder, so the cast holds.
		reportMessage((CharSequence) result);
	}

	protected final void reportMessage(final CharSequence message) {
		super.onProgressUpdate(message);
		listener.onMessage(0, message);
	}

}
