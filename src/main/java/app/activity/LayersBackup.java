/*
 * Lets the user export the canvas's layers to a chosen document, import layers from a picked
 * document, restore an auto-save, and browse, trim or delete stored backups. Each of these runs
 * the slow ToolCanvasView or store call in a BusyDialogController background runnable, which
 * writes its outcome into a one-element array or list. The dismiss callback then reads that holder
 * to show a message, refresh the layers or update a view. The flagLayers and flagBackups fields
 * are set by setFlags or setFlagsFromBits and read by the save callback. The hosting screen
 * forwards onActivityResult here, and it hands each result to both pickers.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.activity2.BaseActivity;
import app.database.AppDatabase;
import app.dialog.DocumentPicker;
import app.dialog.FileSavePicker;
import lib.exception.LException;
import lib.widget.BusyDialogController;
import lib.widget.ErrorResValues;
import lib.widget.ExpandableTextView;
import lib.widget.OptionDialogBuilder;
import lib.widget.SelectableAdapter;
import lib.widget.SelectableAdapter.SelectableViewHolder;
import lib.widget.ViewUtils;
import log.Log2;
import app.media.StorageUtils;
import res.Attrs;
import res.Dimens;
import res.Drawables;
import shape.LayerStore;
import app.storage.Template;
import stream.StreamOpener;
import util.ResourceUtils;

import java.io.File;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;

public class LayersBackup {
	private final Context context;
	private final ToolCanvasView objectManager;
	private final String prefix;
	private final LayersOwner owner;
	private final DocumentPicker layersLoader;
	private final FileSavePicker layersSaver;
	/**
	 * Starting folder for both pickers until a folder is remembered under prefix+".LayersPath". It
	 * is static, so it is computed once per class load.
	 */
	private static final String defaultLayersPath = StorageUtils.getExternalStoragePathWith(null);

	/**
	 * Export options shared with the save callback: flagLayers becomes bit 0 of the long flags
	 * given to saveLayers, and flagBackups is passed to saveLayers as is. getFlags packs both.
	 */
	private boolean flagLayers;
	private boolean flagBackups;

	public LayersBackup(Context context, final String prefix, final ToolCanvasView objectManager, LayersOwner owner) {
		this.context = context;
		this.prefix = prefix;
		this.objectManager = objectManager;
		this.owner = owner;

		// Save picker for exports. Its prefix-based preference keys remember the last folder, file
		// name and URI, with the default folder and layers.ppl as fallbacks.
		layersSaver = new FileSavePicker(context, 6040, null,
				prefix+".LayersPath", defaultLayersPath,
				prefix+".LayersFilename", "layers.ppl",
				prefix+".LayersUri", "application/octet-stream", ".ppl", new FileSavePicker.UriCallback() {
					@Override
					public void onFileChosen(final Uri uri, final String filename) {
						// One-element array so the background runnable can hand the finished text
						// to the dismiss callback, since anonymous classes may only capture
						// effectively final locals. It stays null on failure, so showMessage then
						// shows nothing and only the error dialog appears.
						final String[] message = {null};
						final BusyDialogController dialog = new BusyDialogController(context);
						dialog.setDismissCallback(new BusyDialogController.DismissCallback() {
							@Override
							public void onDismissed(BusyDialogController dialog) {
								showMessage(message[0]);
							}
						});
						// Starts the export after a 500 ms delay; once the busy dialog closes, the
						// dismiss callback shows message[0].
						dialog.runInBackgroundAfter(new Runnable() {
							@Override
							public void run() {
								try {
									// Only bit 0 is ever set here, and only from flagLayers.
									final long flags = (flagLayers ? 1L : 0L);
									OutputStream out;
									// Open failures, OutOfMemoryError included, are wrapped into
									// LException so the single catch below reports them with the
									// file name.
									try {
										out = StreamOpener.openOutputStream(context, uri);
									} catch(Exception | OutOfMemoryError e) {
										throw LException.wrap(e);
									}
									// saveLayers fills this list. The loop below counts null
									// entries toward the total but not as failures.
									final ArrayList<String> errors = new ArrayList<>();
									final int nSaved = objectManager.saveLayers(context, flagBackups, out, flags, errors);
									// String 671 is the success text; its filename and n
									// placeholders get the document's display name and the saved
									// count.
									final Template template = new Template(ResourceUtils.getString(context, 671));
									template.putValue("filename", StorageUtils.getDisplayName(context, uri));
									template.putValue("n", ""+nSaved);
									message[0] = template.render();
									final int countErrors = errors.size();
									// Counts non-null entries and keeps the first one. Example:
									// errors [null, "a", "b"] gives error_n 2, total 3 and
									// firstError "a", and that text is appended to the success
									// message after a blank line.
									int error_n = 0;
									String firstError = null;
									for(String error : errors) {
										if(error == null) {
											continue;
										}
										if(error_n == 0) {
											firstError = error;
										}
										error_n += 1;
									}
									if(error_n > 0) {
										final Template t2 = new Template(ResourceUtils.getString(context, 673));
										t2.putValue("n", ""+error_n);
										t2.putValue("total", ""+countErrors);
										t2.putValue("error", firstError);
										message[0] += "\n\n"+t2.render();
									}
									// Registers the written file with the media scanner through
									// its legacy filesystem path, after the message is already
									// built.
									StorageUtils.scanMediaFile(context, StorageUtils.getRealPathLegacy(context, uri), null);
								} catch(LException e) {
									Log2.logException(e);
									// On failure string 672 names the file, and the error is shown
									// with its exception in place of a result message.
									final Template template = new Template(ResourceUtils.getString(context, 672));
									template.putValue("filename", StorageUtils.getDisplayName(context, uri));
									ErrorResValues.showErrorTextWithException(context, template.render(), e, false);
								}
							}
						}, 500L);
					}
				});

		// Loader

		layersLoader = new DocumentPicker(BaseActivity.requireActivity(context),
				6050, "application/*",
				prefix+".LayersUri",
				new DocumentPicker.SingleUriCallback() {
					@Override
					public void onUriPicked(final Uri uri) {
						String displayName;
						// For file: URIs the parent folder is stored as the next starting folder,
						// falling back to "/" when there is no parent. Other URIs only supply a
						// display name.
						if("file".equals(uri.getScheme())) {
							File file = new File(uri.getPath());
							displayName = file.getName();
							File parent = file.getParentFile();
							AppDatabase.getInstance().putString(prefix+".LayersPath",
									(parent != null) ? parent.getAbsolutePath() : "/");
						} else {
							displayName = StorageUtils.getDisplayName(context, uri);
						}
						final String[] message = {null};
						final BusyDialogController dialog = new BusyDialogController(context);
						dialog.setDismissCallback(new BusyDialogController.DismissCallback() {
							@Override
							public void onDismissed(BusyDialogController dialog) {
								// Layers are refreshed even after a failed load. onLayersLoaded
								// runs only when message[0] was set, which happens only when
								// loadLayers returned without throwing.
								objectManager.refreshLayers();
								showMessage(message[0]);
								if(message[0] != null) {
									owner.onLayersLoaded();
								}
							}
						});
						// Effectively final copy of displayName so the runnable can capture it.
						final String filename = displayName;
						dialog.runInBackground(new Runnable() {
							@Override
							public void run() {
								try {
									final int nLoad = objectManager.loadLayers(context, uri);
									final Template template = new Template(ResourceUtils.getString(context, 675));
									template.putValue("filename", filename);
									template.putValue("n", ""+nLoad);
									message[0] = template.render();
								} catch(LException e) {
									Log2.logException(e);
									final Template template = new Template(ResourceUtils.getString(context, 676));
									template.putValue("filename", filename);
									ErrorResValues.showErrorTextWithException(context, template.render(), e, false);
								}
							}
						});
					}
				});
	}

	/**
	 * Shows message in a dialog with one button that closes it. A null message means there is
	 * nothing to report, which is the case after failures or when a caller wanted no feedback.
	 */
	private void showMessage(String message) {
		if(message != null) {
			OptionDialogBuilder builder = new OptionDialogBuilder(context);
			builder.setMessage(message);
			builder.setButtonText(0, ResourceUtils.getString(context, 48));
			builder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
				@Override
				public void onItemClick(OptionDialogBuilder dialog, int which) {
					dialog.dismissDialog();
				}
			});
			builder.show();
		}
	}

	/**
	 * Decides what to do with an auto-save whose last-modified time is timestamp. With no
	 * auto-save (0 or less), a silent call still runs onDone, but a non-silent call returns
	 * without calling it. When the canvas is empty or the call is silent, the auto-save is
	 * restored at once without a result message. Otherwise the user is asked first.
	 */
	private void checkBackupDate(long timestamp, final boolean silent, final Runnable onDone) {
		if(timestamp <= 0L) {
			// No backup information
			if(silent) {
				if(onDone != null) {
					try {
						onDone.run();
					} catch(Exception e) {
						Log2.logException(e);
					}
				}
			}
			return;
		}
		if(objectManager.isEmpty() || silent) {
			performBackupTask(null, silent, onDone);
		} else {
			// Bracketed label of string 682 plus the medium date and time. It fills the confirm
			// text and later serves as the filename in the restore message.
			String datetime = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, ResourceUtils.getLocale(context)).format(timestamp);
			final String name = "["+ResourceUtils.getString(context, 682)+" "+datetime+"]";
			// Confirm dialog
			OptionDialogBuilder dialog = new OptionDialogBuilder(context);
			// Not cancelable, so the user must choose: button 0 restores, and the other button
			// discards the auto-save.
			dialog.setCancelable(false);
			final Template template = new Template(ResourceUtils.getString(context, 683));
			template.putValue("name", name);
			dialog.setMessage(template.render());
			dialog.setButtonText(1, ResourceUtils.getString(context, 74));
			dialog.setButtonText(0, ResourceUtils.getString(context, 684));
			dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
				@Override
				public void onItemClick(OptionDialogBuilder dialog, int which) {
					dialog.dismissDialog();
					if(which == 0) {
						// A confirmed restore passes false as the auto-save flag and has no onDone
						// to run.
						performBackupTask(name, false, null);
					} else {
						objectManager.discardAutoSave();
					}
				}
			});
			dialog.show();
		}
	}

	/**
	 * Restores the auto-save through loadAutoSave in the background, then on dismiss refreshes the
	 * layers and runs onDone. message_name also switches feedback: when null, the success text is
	 * built but not shown and the start waits 100 ms; when set, the text is shown and the start is
	 * immediate. Exceptions from onDone are logged and swallowed.
	 */
	private void performBackupTask(final String message_name, final boolean flagAutoSave, final Runnable onDone) {
		final String[] message = {null};
		final BusyDialogController dialog = new BusyDialogController(context);
		dialog.setDismissCallback(new BusyDialogController.DismissCallback() {
			@Override
			public void onDismissed(BusyDialogController dialog) {
				if(message_name != null) {
					showMessage(message[0]);
				}
				objectManager.refreshLayers();
				if(onDone != null) {
					try {
						onDone.run();
					} catch(Exception e) {
						Log2.logException(e);
					}
				}
			}
		});
		dialog.runInBackgroundAfter(new Runnable() {
			@Override
			public void run() {
				try {
					final int nSaved = objectManager.loadAutoSave(context, flagAutoSave);
					final Template template = new Template(ResourceUtils.getString(context, 675));
					template.putValue("filename", message_name);
					template.putValue("n", ""+nSaved);
					message[0] = template.render();
				} catch(LException e) {
					Log2.logException(e);
					final Template template = new Template(ResourceUtils.getString(context, 676));
					template.putValue("filename", message_name);
					ErrorResValues.showErrorTextWithException(context, template.render(), e, false);
				}
			}
		}, (message_name == null) ? 100L : 0L);
	}

	/**
	 * Runs loadBackup with index, which comes from the selected row's backup id rather than its
	 * list position. It reports the resulting count with an empty filename.
	 */
	private void removeLayers(final int index) {
		final String[] message = {null};
		final BusyDialogController dialog = new BusyDialogController(context);
		dialog.setDismissCallback(new BusyDialogController.DismissCallback() {
			@Override
			public void onDismissed(BusyDialogController dialog) {
				showMessage(message[0]);
				objectManager.refreshLayers();
			}
		});
		// No delay; the dismiss callback shows the result and then refreshes the layers.
		dialog.runInBackgroundAfter(new Runnable() {
			@Override
			public void run() {
				try {
					final int nRemoved = objectManager.loadBackup(context, index);
					final Template template = new Template(ResourceUtils.getString(context, 675));
					template.putValue("filename", "");
					template.putValue("n", ""+nRemoved);
					message[0] = template.render();
				} catch(LException e) {
					Log2.logException(e);
					final Template template = new Template(ResourceUtils.getString(context, 676));
					template.putValue("filename", "");
					ErrorResValues.showErrorTextWithException(context, template.render(), e, false);
				}
			}
		}, 0L);
	}

	/**
	 * Trims the stored backups to max in the background and collects the ones that remain. Only on
	 * success is max saved under prefix+".Backup.Max" and the adapter refilled. On failure the
	 * error is shown and the stored setting is left as it was, so applyBackupMax keeps the old
	 * limit.
	 */
	private void loadBackups(final int max, final BackupListAdapter adapter) {
		final ArrayList<LayerStore.BackupInfo> result = new ArrayList<LayerStore.BackupInfo>();
		final LException[] errors = {null};
		final BusyDialogController dialog = new BusyDialogController(context);
		dialog.setDismissCallback(new BusyDialogController.DismissCallback() {
			@Override
			public void onDismissed(BusyDialogController dialog) {
				if(errors[0] != null) {
					ErrorResValues.showErrorWithException(context, 44, errors[0], true);
				} else {
					AppDatabase.getInstance().putInt(prefix+".Backup.Max", max);
					adapter.setItems(result);
				}
			}
		});
		dialog.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					result.addAll(objectManager.getObjectManager().trimBackups(context, max));
				} catch(LException e) {
					errors[0] = e;
					Log2.logException(e);
				}
			}
		});
	}

	/**
	 * Builds the backup list dialog: a list of infoList above a bar holding a limit button and a
	 * select-mode toggle. Tapping a row outside selection mode closes the dialog and asks to
	 * confirm with that row's id. In selection mode each row shows a delete button instead.
	 */
	private void showBackupList(ArrayList<LayerStore.BackupInfo> infoList, final ImageButton button) {
		final OptionDialogBuilder builder = new OptionDialogBuilder(context);
		builder.setTitle(ResourceUtils.getString(context, 59));
		RecyclerView list = ViewUtils.createHorizontalRecyclerView(context);
		// Replaces the layout manager from createHorizontalRecyclerView with a
		// LinearLayoutManager, which is vertical by default.
		list.setLayoutManager(new LinearLayoutManager(context));
		final BackupListAdapter adapter = new BackupListAdapter(context, infoList, new BackupListAdapter.OnBackupDeleteListener() {
			@Override
			public void onItemDelete(LayerStore.BackupInfo info) {
				// Called from deleteItem's background runnable. When the last backup is gone,
				// hiding the button is posted to its view rather than done directly. Failures are
				// only logged, and the row is still removed from the list on dismiss.
				try {
					objectManager.getObjectManager().deleteBackup(context, info.getId());
					if(!objectManager.getObjectManager().hasBackups(context)) {
						button.post(new Runnable() {
							@Override
							public void run() {
								button.setVisibility(View.GONE);
							}
						});
					}
				} catch(LException e) {
					Log2.logException(e);
				}
			}
		});
		adapter.setSelectionListener(new BackupListAdapter.OnBackupSelectedListener() {
			@Override
			public void onItemSelected(final int index) {
				builder.dismissDialog();
				confirmDelete(index);
			}
		});
		list.setAdapter(adapter);
		// Create button bar
		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		// A zero-width space with weight 1 pushes both buttons to the end of the bar.
		buttons.addView(new Space(context), new LinearLayout.LayoutParams(0, 1, 1f));
		int minWidth = ResourceUtils.dpToPx(context, 48);
		AppCompatImageButton spinner = ViewUtils.createSpinner(context);
		spinner.setImageDrawable(ResourceUtils.getDrawable(context, Drawables.backupLimit));
		spinner.setMinimumWidth(minWidth);
		buttons.addView(spinner);
		final ImageButton selectButton = ViewUtils.createSpinner(context);
		selectButton.setImageDrawable(ResourceUtils.getDrawable(context, Drawables.selectMode));
		ViewUtils.setTooltipText(selectButton, ResourceUtils.getString(context, 73));
		selectButton.setMinimumWidth(minWidth);
		buttons.addView(selectButton);
		// Leaves selection mode before opening the limit dialog, so the delete buttons hide.
		spinner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leave the selection mode
				selectButton.setSelected(false);
				adapter.setSelectionMode(false);
				// Show dialog to set the maximum number of backups
				showBackupLimitDialog(adapter);
			}
		});
		selectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the button's selected state and mirrors it into the adapter, which shows
				// or hides the delete button on every row.
				boolean next = !selectButton.isSelected();
				selectButton.setSelected(next);
				// Enter/leave selection mode
				adapter.setSelectionMode(next);
			}
		});
		// Set buttons
		builder.setButtonText(1, ResourceUtils.getString(context, 51));
		builder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onItemClick(OptionDialogBuilder dialog, int which) {
				dialog.dismissDialog();
			}
		});
		builder.setCustomView(list);
		builder.setContentViewWithDivider(buttons, true);
		builder.setSizePercent(420, 0);
		builder.show();
	}

	/**
	 * Offers limits 1 to 10 and preselects the current maximum, or nothing when it is outside that
	 * range; the entry for 3 carries an extra label. Picking an item only records it, and button 0
	 * applies it through loadBackups only if it differs from current. Example: with current 3,
	 * picking the fifth entry sets chosen[0] to 5 and selects the explanation, and confirming
	 * trims the backups to 5.
	 */
	private void showBackupLimitDialog(final BackupListAdapter adapter) {
		OptionDialogBuilder builder = new OptionDialogBuilder(context);
		builder.setTitle(ResourceUtils.getString(context, 678));
		builder.setButtonText(1, ResourceUtils.getString(context, 51));
		builder.setButtonText(0, ResourceUtils.getString(context, 53));
		final int current = objectManager.getObjectManager().getMaxBackups();
		ArrayList<OptionDialogBuilder.ListItem> list = new ArrayList<OptionDialogBuilder.ListItem>();
		int selected = -1;
		for(int i = 0; i < 10; i++) {
			int n = i + 1;
			if(n == 3) {
				list.add(new OptionDialogBuilder.ListItem(""+n, ResourceUtils.getString(context, 56)));
			} else {
				list.add(new OptionDialogBuilder.ListItem(""+n));
			}
			if(n == current) {
				selected = i;
			}
		}
		builder.setItems(list, selected);
		final ExpandableTextView explain = new ExpandableTextView(context);
		explain.setText(ResourceUtils.getString(context, 679));
		// The explanation is in its selected state whenever the limit is above 3.
		explain.setSelected((current > 3));
		final int[] chosen = {current};
		builder.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
			@Override
			public void onItemSelected(OptionDialogBuilder dialog, int which) {
				chosen[0] = which + 1;
				explain.setSelected((chosen[0] > 3));
			}
		});
		builder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onItemClick(OptionDialogBuilder dialog, int which) {
				dialog.dismissDialog();
				if(which == 0) {
					if(chosen[0] != current) {
						// Changed
						loadBackups(chosen[0], adapter);
					}
				}
			}
		});
		builder.setContentViewWithDivider(explain, true);
		builder.show();
	}

	/**
	 * Asks for confirmation; only button 0 goes on to removeLayers with the same index.
	 */
	private void confirmDelete(final int index) {
		OptionDialogBuilder builder = new OptionDialogBuilder(context);
		builder.setMessage(ResourceUtils.getString(context, 681));
		builder.setButtonText(1, ResourceUtils.getString(context, 51));
		builder.setButtonText(0, ResourceUtils.getString(context, 59));
		builder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onItemClick(OptionDialogBuilder dialog, int which) {
				dialog.dismissDialog();
				if(which == 0) {
					removeLayers(index);
				}
			}
		});
		builder.show();
	}

	/**
	 * Stores the export options first, then opens the save picker, so the save callback reads
	 * these values once a file is chosen.
	 */
	public void setFlags(boolean backups, boolean withLayers) {
		flagLayers = withLayers;
		flagBackups = backups;
		layersSaver.showPicker(null);
	}

	/**
	 * Inverse of getFlags: bit 0 sets flagLayers and bit 1 sets flagBackups. For example, 3 sets
	 * both and 2 sets only flagBackups. Unlike setFlags, it does not open the picker.
	 */
	public void setFlagsFromBits(int bits) {
		flagLayers = ((bits & 0x00000001) != 0);
		flagBackups = ((bits & 0x00000002) != 0);
	}

	/**
	 * Loads the backup list in the background. If the list is empty, including after a logged load
	 * failure, the button is hidden. Otherwise the list dialog opens and keeps the button so that
	 * later deletions can hide it.
	 */
	public void refreshBackupButton(final ImageButton button) {
		final ArrayList<LayerStore.BackupInfo> backups = new ArrayList<LayerStore.BackupInfo>();
		final BusyDialogController busyDialog = new BusyDialogController(context);
		busyDialog.setDismissCallback(new BusyDialogController.DismissCallback() {
			@Override
			public void onDismissed(BusyDialogController dialog) {
				if(backups.isEmpty()) {
					button.setVisibility(View.GONE);
				} else {
					showBackupList(backups, button);
				}
			}
		});
		busyDialog.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					backups.addAll(objectManager.getObjectManager().getBackups(context));
				} catch(LException e) {
					Log2.logException(e);
				}
			}
		});
	}

	/**
	 * Reads the auto-save time and whether backups exist in the background. On dismiss it hands
	 * the time to checkBackupDate and shows the button only when backups exist.
	 */
	public void runAutoBackup(final boolean silent, final Runnable onDone, final ImageButton button) {
		// values[0] holds the auto-save last-modified time; values[1] is 1 when backups exist,
		// otherwise 0.
		final long[] values = {0L, 0L};
		final BusyDialogController busyDialog = new BusyDialogController(context);
		busyDialog.setDismissCallback(new BusyDialogController.DismissCallback() {
			@Override
			public void onDismissed(BusyDialogController dialog) {
				long timestamp = values[0];
				checkBackupDate(timestamp, silent, onDone);
				button.setVisibility((values[1] > 0L) ? View.VISIBLE : View.GONE);
			}
		});
		busyDialog.runInBackground(new Runnable() {
			@Override
			public void run() {
				values[0] = objectManager.getAutoSaveLastModified();
				values[1] = (objectManager.getObjectManager().hasBackups(context) ? 1L : 0L);
			}
		});
	}

	/**
	 * Returns the last setting
	 * @return flags
	 */
	public int getFlags() {
		// Packs the flags the way setFlagsFromBits reads them, layers in bit 0 and backups in bit
		// 1; with both set the result is 3.
		int flags = 0;
		if(flagLayers) {
			flags |= 0x00000001;
		}
		if(flagBackups) {
			flags |= 0x00000002;
		}
		return flags;
	}

	/**
	 * Restore the layers
	 */
	public void setLayersFilter() {
		// Opens the picker in the remembered folder. The filter accepts names with no dot, or
		// names ending in .pel or .ppl optionally followed by space-separated suffixes, such as
		// "a.ppl" or "a.ppl (2)".
		String initialPath = AppDatabase.getInstance().getString(prefix+".LayersPath", defaultLayersPath);
		layersLoader.pickDocument(initialPath, "(^[^\\.]+$)|(\\.pel( .+)*$)|(\\.ppl( .+)*$)");
	}

	/**
	 * Apply the maximum number of backups setting
	 */
	public void applyBackupMax() {
		// Falls back to 3 when loadBackups has never saved a limit.
		int max = AppDatabase.getInstance().getInt(prefix+".Backup.Max", 3);
		objectManager.getObjectManager().setMaxBackups(max);
	}

	/**
	 * Every result goes to both pickers, which were created with request codes 6040 and 6050.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		layersSaver.onActivityResult(requestCode, resultCode, data);
		layersLoader.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Adapter for the backup list. It keeps its own copy of the BackupInfo items and shows each
	 * row's delete button only in selection mode. Outside selection mode it reports a tap to the
	 * selection listener as the backup's id.
	 */
	private static final class BackupListAdapter extends SelectableAdapter {
		public interface OnBackupDeleteListener {
			public void onItemDelete(LayerStore.BackupInfo info);
		}
		public interface OnBackupSelectedListener {
			public void onItemSelected(int index);
		}
		public static class BackupViewHolder extends SelectableViewHolder {
			public final TextView dateView;
			public final TextView nameView;
			public final ImageButton deleteButton;
			public BackupViewHolder(View v, TextView dateView, TextView nameView, ImageButton deleteButton) {
				super(v);
				this.dateView = dateView;
				this.nameView = nameView;
				this.deleteButton = deleteButton;
				// Tags the delete button with its holder; the shared deleteClickListener derives
				// the row position from the clicked view.
				deleteButton.setTag(this);
			}
		}
		private final ArrayList<LayerStore.BackupInfo> items = new ArrayList<LayerStore.BackupInfo>();
		private final DateFormat dateFormat;
		private final int primaryColor;
		private final int secondaryColor;

		private boolean selectionMode = false;

		private OnBackupSelectedListener selectionListener;
		private final OnBackupDeleteListener actionListener;

		public BackupListAdapter(Context context, ArrayList<LayerStore.BackupInfo> infoList, OnBackupDeleteListener listener) {
			super();
			this.items.addAll(infoList);
			this.actionListener = listener;
			this.dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ResourceUtils.getLocale(context));
			this.primaryColor = ResourceUtils.getSmallTextSize(context);
			this.secondaryColor = ResourceUtils.getAttrColor(context, Attrs.secondaryTextColor);
		}

		private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A negative position means the row could not be located, and the tap is ignored.
				int pos = getItemPosition(v);
				if(pos >= 0) {
					deleteItem(v.getContext(), pos);
				}
			}
		};

		/**
		 * Runs the delete listener in the background and removes the row only when the busy dialog
		 * is dismissed. pos is the position captured at tap time.
		 */
		private void deleteItem(Context context, final int pos) {
			BusyDialogController busyDialog = new BusyDialogController(context);
			busyDialog.setDismissCallback(new BusyDialogController.DismissCallback() {
				@Override
				public void onDismissed(BusyDialogController dialog) {
					items.remove(pos);
					BackupListAdapter.this.notifyItemRemoved(pos);
				}
			});
			busyDialog.runInBackground(new Runnable() {
				@Override
				public void run() {
					actionListener.onItemDelete(items.get(pos));
				}
			});
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
			bindItem((BackupViewHolder)holder, pos);
		}

		/**
		 * Example: a backup with count 4 shows its short date followed by " - #4". A count of 0 or
		 * less shows only the date, and a null name shows "noname".
		 */
		public void bindItem(BackupViewHolder holder, int position) {
			LayerStore.BackupInfo info = items.get(position);
			String s = dateFormat.format(info.getTimestamp());
			int count = info.getCount();
			if(count > 0) {
				s = s+" - #"+count;
			}
			holder.dateView.setText(s);
			s = info.getName();
			holder.nameView.setText(((s == null) ? "noname" : s));
			holder.deleteButton.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
		}

		@Override
		public BackupViewHolder onCreateViewHolder(android.view.ViewGroup parent, int ignored) {
			Context context = parent.getContext();
			LinearLayout root = new LinearLayout(context);
			root.setOrientation(LinearLayout.HORIZONTAL);
			root.setGravity(Gravity.CENTER_VERTICAL);
			root.setBackgroundResource(Drawables.listItemBackground);
			int padding = ResourceUtils.dpToPx(context, 4);
			root.setPadding(padding, padding, padding, padding);
			int minH = ResourceUtils.getDimensionPixelSize(context, Dimens.listItemMinHeight);
			root.setMinimumHeight(minH);
			root.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
			LinearLayout dateView = new LinearLayout(context);
			dateView.setOrientation(LinearLayout.VERTICAL);
			root.addView(dateView, new LinearLayout.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT, 1.0f));
			TextView textView1 = ViewUtils.createStartAlignedTextView(context);
			textView1.setSingleLine(true);
			dateView.addView(textView1, new LinearLayout.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
			TextView textView2 = ViewUtils.createStartAlignedTextView(context);
			textView2.setSingleLine(true);
			textView2.setTextColor(secondaryColor);
			ViewUtils.setTextSizePx(textView2, primaryColor);
			dateView.addView(textView2, new LinearLayout.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
			AppCompatImageButton imageButton = ViewUtils.createSpinner(context);
			imageButton.setImageDrawable(ResourceUtils.getDrawable(context, Drawables.deleteItem));
			imageButton.setPadding(0, 0, 0, 0);
			imageButton.setBackgroundColor(Color.TRANSPARENT);
			imageButton.setOnClickListener(deleteClickListener);
			root.addView(imageButton, new LinearLayout.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT));
			BackupViewHolder holder = new BackupViewHolder(root, textView1, textView2, imageButton);
			holder = (BackupViewHolder)attachListeners(holder, true, false, null);
			return holder;
		}

		/**
		 * Ignored in selection mode. Otherwise passes the backup's id, not pos, to the listener.
		 * Any exception, including one from a listener that was never set, is logged.
		 */
		public void onItemClick(final int pos, BackupViewHolder holder) {
			if(selectionMode) {
				return;
			}
			try {
				selectionListener.onItemSelected(items.get(pos).getId());
			} catch(Exception e) {
				Log2.logException(e);
			}
		}

		@Override
		public void onItemClick(int pos, SelectableViewHolder holder) {
			onItemClick(pos, (BackupViewHolder)holder);
		}

		/**
		 * Replaces the copied list wholesale; called after trimming.
		 */
		public void setItems(ArrayList<LayerStore.BackupInfo> infoList) {
			items.clear();
			items.addAll(infoList);
			notifyDataSetChanged();
		}

		/**
		 * Rebinds every row so each delete button's visibility follows the new mode.
		 */
		public void setSelectionMode(boolean yes) {
			selectionMode = yes;
			notifyDataSetChanged();
		}

		public void setSelectionListener(OnBackupSelectedListener listener) {
			selectionListener = listener;
		}
	}
}
