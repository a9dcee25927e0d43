/*
 * Runs a batch image task in two dialogs: an options dialog that collects output settings, and a
 * progress dialog that runs the task and logs each result. start() loads the last saved options
 * for the task's id, builds the option widgets around the task's own views, and checks the inputs.
 * After the user confirms, it calls showDialog(), which hands the images and options to the task.
 * The task reports back through addView, setStatus, setPaused and onProgress. reset() cancels the
 * run and saves its options and error ids, and savedTaskId makes sure only one options dialog is
 * open at a time.
 */
package app.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.activity2.BaseActivity;
import app.activity2.RestoreParam;
import app.color.metadata.DocumentInfo;
import app.color.metadata.ExifHandler;
import app.database.AppDatabase;
import app.dialog.AlertDialogs;
import app.dialog.AppLinks2;
import app.dialog.AppSettings;
import app.dialog.FileChooser;
import app.dialog.FilenameTemplate;
import app.dialog.ImageBackgroundOptionView;
import app.dialog.ImageFormatSpinner;
import app.dialog.StorageFileChecker;
import app.dialog.StorageHelper;
import app.media.DeviceInfo;
import app.media.StorageUtils;
import app.storage.Template;
import res.AttrIds;
import lib.exception.LException;
import lib.image.bitmap.LBitmapCodec;
import lib.widget.BusyDialogController;
import lib.widget.ErrorReporter;
import lib.widget.OptionDialogBuilder;
import lib.widget.ProgressLogView;
import lib.widget.ViewUtils;
import log.Log2;
import res.DrawableIds;
import util.ResourceUtils;

public class BatchWorker extends OptionPanel {

	/**
	 * The running task and the options, history key and preset record it was started with; all
	 * four are set in showDialog and cleared together in reset, so a non-null task means a run is
	 * active.
	 */
	private ImageEffect task;
	private SaveOptions settings;
	private String taskId;
	private AppDatabase.PresetRecord taskRecord;

	private ProgressLogView errorView;
	private OptionDialogBuilder dialog;

	/**
	 * Views the task adds through addView while it is prepared; they are placed first in the
	 * options layout, and getView looks them up by index.
	 */
	private final ArrayList views = new ArrayList();
	/**
	 * Id of the task whose options dialog is open; non-null blocks further start calls until the
	 * confirm dialog is dismissed.
	 */
	private String savedTaskId = null;
	private boolean paused;
	private TextView statusView;
	private int processedCount;
	/**
	 * Ids of progress entries that reported an error; reset passes them to saveErrors, and start
	 * clears them before each new options dialog.
	 */
	private final ArrayList errorIds = new ArrayList();

	private final int accentColor;
	
	/**
	 * The accent colour is resolved once from the activity theme and used to colour headers and
	 * success messages in the progress log.
	 */
	public BatchWorker(BaseActivity activity) {
		super(activity);
		accentColor = ResourceUtils.resolveColor(activity, AttrIds.colorAccent);
	}

	/**
	 * Opens the progress dialog and starts the task. The reset() call first cancels and saves any
	 * run still active, so two runs never share the fields. It does nothing except log if
	 * getTask() returns null.
	 */
	private void showDialog(ArrayList images, SaveOptions settings, String taskId, AppDatabase.PresetRecord record) {
		reset();

		ImageEffect task = getTask();
		if (task == null) {
			Log2.error(this, "BatchWorker destroyed: task == null");
			return;
		}

		BaseActivity activity = getActivity();
		errorView = new ProgressLogView(activity);
		errorView.setOnErrorHelpClickListener(new ProgressLogView.HelpClickListener() {
			@Override
			public void onHelpClick(String errorId) {
				AppLinks2.openFaq(activity, errorId);
			}
		});

		dialog = new OptionDialogBuilder(activity);
		// Button 1 stops the run through reset(), and button 0 closes the dialog; button 0 stays
		// disabled until setPaused enables it, and the dialog cannot be cancelled before then.
		dialog.setButtonText(1, ResourceUtils.getString(activity, 51));
		dialog.setButtonText(0, ResourceUtils.getString(activity, 48));
		dialog.setCancelable(false);
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onClick(OptionDialogBuilder builder, int which) {
				if (which == 1) {
					reset();
				} else {
					dialog.dismissDialog();
				}
			}
		});
		// Closing the dialog by any route ends the run and drops the views, so a later onProgress
		// never writes to a dismissed log.
		dialog.setDismissListener(new OptionDialogBuilder.OnDismissListener() {
            @Override
            public void onDismiss(OptionDialogBuilder d) {
				reset();
				dialog = null;
				errorView = null;
            }
        });
		dialog.setButtonEnabled(0, false);
		dialog.setCustomView(errorView);
		dialog.setMaxSize(90, 90);
		dialog.show();

		// The settings are stored before task.begin, so that a reset triggered during or after
		// begin can save them under taskId.
		this.settings = settings;
		this.taskId = taskId;
		this.taskRecord = record;

		this.processedCount = 0;
		this.paused = false;
		this.task = task;

		task.begin(images, settings);

		// The screen is kept on only while a run is active; reset always clears the flag, even
		// when no task is running.
		DeviceInfo.setKeepScreenOn(activity, true);
	}

	/**
	 * Ends the active run: it saves the error ids, cancels the task, then saves the options under
	 * the history key so the next start reloads them. A second call with task already null only
	 * clears keep-screen-on, so the dismiss listener, button 1 and onDestroy can all call it
	 * safely.
	 */
	private void reset() {
		if (task != null) {
			saveErrors(errorIds);
			task.cancel();
			OptionPanel.saveTask(task, settings, taskId, taskRecord);
			task = null;
			settings = null;
			taskId = null;
			taskRecord = null;
		}
		DeviceInfo.setKeepScreenOn(getActivity(), false);
	}

	/**
	 * Only one options dialog at a time. savedTaskId is set here and cleared only when the confirm
	 * dialog's dismiss listener runs.
	 */
	public void start(final ImageEffect task, final ArrayList images) {
		// A repeated call, for example a double tap while the options dialog is open, is logged
		// and ignored.
		if (savedTaskId != null) {
			Log2.warn(this, "startWorker: BatchWorker is in progress. mSaveTaskId=" + savedTaskId);
			return;
		}
		this.savedTaskId = task.getTaskId();

		bindTask(task);
		final BaseActivity activity = getActivity();
		errorIds.clear();
		views.clear();
		
		// Options are kept per task id: the first preset stored under this key is reused, and if
		// none exists a fresh record supplies the defaults.
		final String historyKey = "Batch.TaskHistory." + task.getTaskId();
		List taskHistory = AppDatabase.getInstance().getPresets(historyKey);
		final AppDatabase.PresetRecord temp = taskHistory.size() > 0 ? (AppDatabase.PresetRecord) taskHistory.get(0) : new AppDatabase.PresetRecord();

		final SaveOptions options = new SaveOptions(temp);

		final DocumentInfo metadata = new DocumentInfo();
		metadata.load(options.metadata);

		final ImageMetadataStore metadataStore = new ImageMetadataStore("Batch.MetadataHistory." + task.getTaskId());
		metadataStore.applyStoredMetadata(activity, options.metadata, metadata);

		// The task is attached and prepared before the layout is built, because prepare may call
		// addView and those views must already be in the list when the loop below adds them.
		task.attach(this, getCallback());
		task.setTaskRecord(temp);
		task.prepare(this, activity, true);
		// A task that is not writable makes the options read-only.
		options.readOnly = !task.isWritable();

		ScrollView scrollView = new ScrollView(activity);
		final LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setFocusableInTouchMode(true);
		scrollView.addView(layout);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.bottomMargin = ResourceUtils.dpToPx(activity, 8);
		// The task's views occupy the first views.size() children of the layout; the RenameAction
		// branch below relies on this order when it hides every child after them.
		for (View v : (ArrayList<View>)views) {
			layout.addView(v, layoutParams);
		}

		TextView tv;

		tv = ViewUtils.createPaddedTextView(activity);
		tv.setText(ResourceUtils.getString(activity, 396));
		layout.addView(tv);

		final androidx.appcompat.widget.AppCompatButton pathView = ViewUtils.createAppCompatWidget(activity);
		pathView.setSingleLine(false);
		layout.addView(pathView, layoutParams);

		final LinearLayout rowView = new LinearLayout(activity);
		rowView.setOrientation(LinearLayout.HORIZONTAL);
		rowView.setGravity(Gravity.CENTER_VERTICAL);
		layout.addView(rowView, layoutParams);

		TextInputLayout tilLayout = ViewUtils.createTextInputLayout(activity);
		tilLayout.setHint(ResourceUtils.getString(activity, 397));
		rowView.addView(tilLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		final EditText nameText = tilLayout.getEditText();
		Objects.requireNonNull(nameText);
		nameText.setInputType(InputType.TYPE_CLASS_TEXT);
		ViewUtils.setImeAction(nameText, EditorInfo.IME_ACTION_DONE);
		nameText.setSingleLine(true);
		nameText.setText(options.outputName);
		ViewUtils.moveCursorToEndDeferred(nameText);

		androidx.appcompat.widget.AppCompatImageButton pickerBtn = ViewUtils.createSpinner(activity);
		pickerBtn.setImageDrawable(ResourceUtils.getDrawable(activity, DrawableIds.folder_accent_new));
		pickerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The template menu adds placeholders at the end of the name field and reads and
				// updates the serial number on the same options object, so the number chosen there
				// is saved with the other options.
				FilenameTemplate.showTemplateMenu(activity, new FilenameTemplate.TemplateHost() {
					
					@Override
					public void insertText(String text) {
						nameText.append(text);
					}
					
					@Override
					public boolean hasExif() {
						return true;
					}

					@Override
					public boolean hasName() {
						return true;
					}

					@Override
					public boolean hasNumber() {
						return true;
					}

					@Override
					public boolean hasSize() {
						return false;
					}
					
					@Override
					public long getSerialNumber() {
						return options.serialNumber;
					}
					
					@Override
					public void setSerialNumber(long serial) {
						options.serialNumber = serial;
					}
				});
			}
		});
		rowView.addView(pickerBtn);

		final CheckBox timestampCb = ViewUtils.createCenteredWidget(activity);
		timestampCb.setText(ResourceUtils.getString(activity, 398));
		timestampCb.setChecked(options.addTimestamp);
		layout.addView(timestampCb);

		final ImageFormatSpinner formatSpinner = new ImageFormatSpinner(activity, options.format);
		layout.addView(formatSpinner, layoutParams);

		final QualityControlView qualityView = new QualityControlView(activity, options.format, false, true, options.maxSize);
		qualityView.setQuality(options.quality);
		layout.addView(qualityView, layoutParams);

		final PdfOptionsView pdfOptionsView = new PdfOptionsView(activity, null, options.maxSize);
		layout.addView(pdfOptionsView, layoutParams);

		final ImageBackgroundOptionView backgroundView = new ImageBackgroundOptionView(activity, options.format, options.maxSize);
		layout.addView(backgroundView, layoutParams);

		final ImageFormatView formatSettingsView = new ImageFormatView(activity, 2, true, options.metadata, options, null);
		layout.addView(formatSettingsView, layoutParams);

    	final PrintLayoutOption metadataPanel = new PrintLayoutOption(activity, options, metadata, options.maxSize);
		layout.addView(metadataPanel, layoutParams);

		// With SAF disabled, a content-URI output path left from an earlier session is replaced by
		// the output folder under external storage, because such a path could not be used in this
		// mode.
		if (!AppSettings.isSafEnabled() && StorageHelper.isContentUri(options.outputPath)) {
			options.outputPath = StorageUtils.getExternalStoragePathWith("output");
		}

		pathView.setText(StorageHelper.getDisplayPath(activity, options.outputPath));
		// Without scoped storage, the timestamp option is offered only for plain file paths; the
		// same rule is applied again when a new folder is picked.
		if (!StorageFileChecker.scopedStorageSupported) {
			timestampCb.setVisibility(StorageHelper.isFilePath(options.outputPath) ? View.VISIBLE : View.GONE);
		}

		pathView.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View p1) {
				// Request code 8000 matches the one onResultReceived passes to resolveFilePath, so
				// a result delivered after the activity is recreated is still saved to this task's
				// options.
				FileChooser.pickFile(activity, 8000, options.outputPath, new FileChooser.ResultCallback() {
					@Override
					public void onResult(String path) {
						options.outputPath = path;
						pathView.setText(StorageHelper.getDisplayPath(activity, path));

						if (!StorageFileChecker.scopedStorageSupported) {
							timestampCb.setVisibility(StorageHelper.isFilePath(path) ? View.VISIBLE : View.GONE);
						}
					}
				});
            }
        });

		// Each format change updates the dependent widgets: quality only for formats that support
		// it, metadata settings only for writable formats, and PDF options and the metadata panel
		// only for PDF.
		formatSpinner.setOnFormatChangedListener(new ImageFormatSpinner.OnFormatChangedListener() {
			@Override
			public void onFormatSelected(LBitmapCodec.ImageFormat format) {
				qualityView.setImageFormat(format);
				qualityView.setVisibility(LBitmapCodec.supportsQuality(format) ? View.VISIBLE : View.GONE);

				if (ExifHandler.isWritableFormat(format)) {
					formatSettingsView.setVisibility(View.VISIBLE);
				} else {
					formatSettingsView.setVisibility(View.GONE);
				}

				formatSettingsView.setImageFormat(format);
				backgroundView.setImageFormat(format);
				if (format == LBitmapCodec.ImageFormat.PDF) {
					pdfOptionsView.setVisibility(View.VISIBLE);
					metadataPanel.setVisibility(View.VISIBLE);
				} else {
					pdfOptionsView.setVisibility(View.GONE);
					metadataPanel.setVisibility(View.GONE);
				}
			}
		});

		// This is set after the listener is registered, so any notification from setFormat reaches
		// it and the widgets start out matching the stored format.
		formatSpinner.setFormat(options.format);

		statusView = ViewUtils.createTextViewWithGravity(activity, Gravity.CENTER_HORIZONTAL);
		layout.addView(statusView, layoutParams);

		task.bindWorker(this);

		if (task instanceof RenameAction) {
			// Only the task's own views stay visible
			final int childCount = layout.getChildCount();
			for (int i = views.size(); i < childCount; i++) {
				View v = layout.getChildAt(i);
				if (v != null) {
					v.setVisibility(View.GONE);
				}
			}
		} else if (task instanceof ImageTask) {
			// ImageTask forces JPEG output and hides the format, quality and background controls;
			// MenuActionItem also hides the format settings view.
			formatSpinner.setFormat(LBitmapCodec.ImageFormat.JPEG);
			formatSpinner.setVisibility(View.GONE);
			qualityView.setVisibility(View.GONE);
			backgroundView.setVisibility(View.GONE);
		} else if (task instanceof MenuActionItem) {
			formatSpinner.setFormat(LBitmapCodec.ImageFormat.JPEG);
			formatSpinner.setVisibility(View.GONE);
			qualityView.setVisibility(View.GONE);
			backgroundView.setVisibility(View.GONE);
			formatSettingsView.setVisibility(View.GONE);
		}

		// The flags array lets the anonymous callbacks below share state that they can change.
		final OptionDialogBuilder confirmDialog = new OptionDialogBuilder(activity);
		// [0]: save the options when the dialog closes, [1]: the task has been started
		final boolean[] flags = {true, false};
		// Asks for a final confirmation before running; onAccept is the only place that sets
		// flags[1] and opens the progress dialog.
		final Runnable confirmStart = new Runnable() {
			@Override
			public void run() {
				AlertDialogs.showConfirmDialog(activity, ResourceUtils.getString(activity, 257),
										 ResourceUtils.getString(activity, 60), ResourceUtils.getString(activity, 51), null, new AlertDialogs.ConfirmCallback() {
						@Override
						public void onDismiss() {}
					
						@Override
						public void onAccept() {
							confirmDialog.dismissDialog();
							if (flags[1]) { Log2.warn(BatchWorker.this, "Task already executed #2"); return; }
							// Clearing flags[0] stops the confirm dialog's dismiss listener from
							// saving the options over them. From here on, reset() saves them under
							// historyKey when the run ends.
							flags[0] = false; flags[1] = true;
							showDialog(images, options, historyKey, temp);
						}
				}, "Batch.ConfirmStart");
			}
		};
		confirmDialog.setButtonText(1, ResourceUtils.getString(activity, 51));
		confirmDialog.setButtonText(0, ResourceUtils.getString(activity, 60));
		confirmDialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onClick(OptionDialogBuilder dialog, int which) {
				// Button 0 checks the inputs in this order: the task's own validation, a supported
				// output path, write permission, a staging folder for content URIs, and a
				// non-empty name. The first failure shows an error and leaves the dialog open.
				// Rename tasks skip the path checks and ask for storage access before confirming.
				if (which == 0) {
					if (flags[1]) { Log2.warn(BatchWorker.this, "Task already executed #1"); return; }
					if (task instanceof RenameAction) {
						String errorMessage = task.validate(BatchWorker.this);
						if (errorMessage != null) {
							ErrorReporter.showErrorText(activity, errorMessage);
						} else {
							((RenameAction)task).requestStorageAccess(activity, images, confirmStart);
						}
					} else {
						String errorMessage = task.validate(BatchWorker.this);
						if (errorMessage != null) {
							ErrorReporter.showErrorText(activity, errorMessage);
							return;
						}

						final String outputPath = options.outputPath;
						if (!StorageHelper.isSupportedPath(outputPath)) {
							Template t = new Template(ResourceUtils.getString(activity, 261));
							t.putValue("name", ResourceUtils.getString(activity, 396));
							ErrorReporter.showErrorText(activity, t.render());
							return;
						}
						if (!StorageHelper.isPathWritable(activity, outputPath, true)) {
							StorageHelper.showPermissionError(activity, outputPath, pathView);
							return;
						}
						// Content-URI output is written first to a local batch folder. The app's
						// external files folder is tried first, then its internal files folder,
						// and error 258 is shown if neither can be created.
						if (StorageHelper.isContentUri(outputPath)) {
							options.useExternalPath = true;
							try {
								options.externalPath = StorageUtils.getExternalFilesPath(activity, "batch", null, true);
							} catch (LException exp1) {
								try {
									options.externalPath = StorageUtils.getInternalFilesPath(activity, "batch", null, true);
								} catch (LException e) {
									ErrorReporter.showError(activity, 258);
									return;
								}
							}
						}
						final String outputName = nameText.getText().toString().trim();
						if (outputName.length() > 0) {
							options.outputName = outputName;
						} else {
							Template t = new Template(ResourceUtils.getString(activity, 261));
							t.putValue("name", ResourceUtils.getString(activity, 397));
							ErrorReporter.showErrorText(activity, t.render());
							return;
						}
						options.addTimestamp = timestampCb.isChecked();
						options.format = formatSpinner.getFormat();
						// Formats without quality support store 100; for example, a format where
						// supportsQuality is false saves quality 100 whatever the slider shows.
						options.quality = LBitmapCodec.supportsQuality(options.format) ? qualityView.getQuality() : 100;
						options.backgroundColor = backgroundView.getImageBackgroundColor();

						options.writer.clear();
						// With scoped storage and timestamps on, the writer scans the output path
						// on a background thread. confirmStart runs only from the busy dialog's
						// dismiss callback, once the scan has finished without error. The return
						// stops it from also running straight away below.
						if (StorageFileChecker.scopedStorageSupported && options.addTimestamp) {
							final LException[] es = {null};
							BusyDialogController busyDialog = new BusyDialogController(activity);
							busyDialog.setDismissCallback(new BusyDialogController.DismissCallback() {
								@Override
								public void onDismiss(BusyDialogController bd) {
									if (es[0] != null) {
										StorageFileChecker.reportFindError(activity, 37, es[0]);
									} else {
										confirmStart.run();
									}
								}
							});
							busyDialog.runInBackground(new Runnable() {
								@Override
								public void run() {
									try {
										options.writer.load(activity, outputPath);
									} catch (LException ex) {
										es[0] = ex;
									}
								}
							});
							return;
						}
						confirmStart.run();
					}
				} else {
					confirmDialog.dismissDialog();
				}
			}
		});
		// Runs however the options dialog closes. Metadata history is always saved, and while
		// flags[0] is still true the current widget values are saved too, so a cancelled dialog
		// still keeps the user's edits. Clearing savedTaskId here is what allows the next start
		// call.
		confirmDialog.setDismissListener(new OptionDialogBuilder.OnDismissListener() {
			@Override
            public void onDismiss(OptionDialogBuilder dlg) {
				metadataStore.saveMetadata(activity, options.metadata, metadata);
				if (flags[0]) {
					task.validate(BatchWorker.this);
					final String name = nameText.getText().toString().trim();
					options.outputName = name;
					options.addTimestamp = timestampCb.isChecked();
					options.format = formatSpinner.getFormat();
					options.quality = LBitmapCodec.supportsQuality(options.format) ? qualityView.getQuality() : 100;
					options.backgroundColor = backgroundView.getImageBackgroundColor();
					OptionPanel.saveTask(task, options, historyKey, temp);
				}
				views.clear();
				statusView = null;
				savedTaskId = null;
				pdfOptionsView.release();
            }
        });
		confirmDialog.setCustomView(scrollView);
		confirmDialog.setSizePercent(460, 0);
		confirmDialog.show();
	}
	
	/**
	 * Collects a view supplied by the task; only views added before the layout loop in start are
	 * shown in the options dialog.
	 */
	@Override
	public void addView(View view) {
		views.add(view);
	}

	/**
	 * Returns null for any index outside the list; for example, with 3 views both index 3 and
	 * index -1 give null.
	 */
	@Override
	public View getView(int index) {
		if ((index < 0) || (index >= views.size())) return null;
		return (View)views.get(index);
	}
	
	/**
	 * Any active run is cancelled and its options are saved before the panel is torn down.
	 */
	@Override
	public void onDestroy() {
		reset();
		super.onDestroy();
	}
	
	/**
	 * Does nothing once the options dialog is gone and statusView is null. Error text uses the
	 * accent colour and other text uses the primary text colour.
	 */
	@Override
	public void setStatus(String status, boolean isError) {
		if (statusView != null) {
			statusView.setText(status);
			statusView.setTextColor(ResourceUtils.resolveColor(getContext(), isError ? AttrIds.colorAccent : android.R.attr.textColorPrimary));
		}
	}
	
	/**
	 * Whatever the paused value, an open progress dialog disables button 1, enables button 0 and
	 * becomes cancellable. The log shows its error state only when paused is false.
	 */
	@Override
	public void setPaused(boolean paused) {
		if (dialog != null) {
			dialog.setButtonEnabled(1, false);
			dialog.setButtonEnabled(0, true);
			dialog.setCancelable(true);
		}
		if (errorView != null) {
			errorView.showErrorState(!paused);
		}
		this.paused = paused;
	}

	/**
	 * Appends one entry to the progress log: headers in the accent colour, errors as "title ➔
	 * detail : message" with their id recorded, and successes the same way with the message in
	 * colour. It writes to errorView directly, so it must only be called between showDialog and
	 * the dismissal of the progress dialog.
	 */
	@Override
	public void onProgress(ImageRequest req) {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		if (req.isHeader) {
			builder.append(ResourceUtils.colorize(req.message, accentColor));
		} else if (req.isError) {
			errorIds.add(req.id);
			builder.append(req.title);
			if (req.detail != null) {
				builder.append(" ➔ ");
				builder.append(req.detail);
			}
			builder.append(" : ");
			builder.append(req.message);
		} else {
			builder.append(req.title);
			if (req.detail != null) {
				builder.append(" ➔ ");
				builder.append(req.detail);
			}
			builder.append(" : ");
			builder.append(ResourceUtils.colorize(req.message, accentColor));
		}
		builder.append("\n\n");
		
		errorView.appendText(builder);
		errorView.setErrorId(req.errorId);
		errorView.setProgress(req.progress);
		// Only entries that are not errors are counted, so headers count as processed too.
		if (!req.isError) {
			processedCount++;
		}
	}
	
	/**
	 * Handles a folder picked while the activity was recreated. The task id comes from the bundle
	 * written by saveState, and the chosen path is saved into that task's stored options. The next
	 * options dialog then picks it up, even though the widgets that asked for it no longer exist.
	 */
	public void onResultReceived(Context context, RestoreParam params) {
		String path = FileChooser.resolveFilePath(context, params, 8000);
		if (path != null) {
			String taskId = params.bundle.getString("TaskId");
			if (taskId != null) {
				String historyKey = "Batch.TaskHistory." + taskId;
				AppDatabase.PresetRecord temp;
				List taskHistory = AppDatabase.getInstance().getPresets(historyKey);
				if (taskHistory.size() > 0) {
					temp = (AppDatabase.PresetRecord)taskHistory.get(0);
				} else {
					temp = new AppDatabase.PresetRecord();
				}
				SaveOptions settings = new SaveOptions(temp);
				settings.outputPath = path.trim();
				settings.writeTo(temp);
				OptionPanel.saveRecord(historyKey, temp);
				FileChooser.launchNamedIntent(context, 396);
			}
		}
	}

	/**
	 * Stores the id of the task whose options dialog is open, or null if there is none, which
	 * onResultReceived reads back under the same "TaskId" key.
	 */
	public void saveState(Bundle bundle) {
		bundle.putString("TaskId", savedTaskId);
	}
}
