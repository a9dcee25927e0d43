/*
 * Chains several image effects into one batch task, each set up in a TaskHistoryPanel attached to
 * a row of a list. Before running, validate rebuilds taskList from the row tags in row order.
 * runPipeline then loads the source bitmap once, feeds each task's output to the next task's
 * processBitmap and saves the final bitmap. Rows are added one at a time from a picker after a
 * confirmed task dialog, or replaced all at once from a stored record by restoreBatch. That record
 * holds the count under "N", each task name under its index and each task's parameters under an
 * "i." prefix. pendingItem is the panel whose dialog opened last, so activity results are
 * forwarded to it.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;

import java.util.ArrayList;

import app.activity2.BaseActivity;
import app.database.AppDatabase.PresetRecord;
import app.dialog.ItemListDialog;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.widget.ViewUtils;
import log.Log2;
import res.DrawableIds;
import res.ViewIds;
import util.ResourceUtils;

public class MultiTaskInfo extends ImageEffect {

///////////////////////////////////////////////////////////////////////////////

	private final ArrayList<ImageEffect> taskList = new ArrayList<>();

	/**
	 * The panel whose dialog was opened most recently; it receives onActivityResult.
	 */
	private TaskHistoryPanel pendingItem;

///////////////////////////////////////////////////////////////////////////////

	public MultiTaskInfo(Context context, String value, String tag) {
		super(context, value, tag);
	}

///////////////////////////////////////////////////////////////////////////////

	@Override
	protected boolean runPipeline(Context context, ImageRequest request) {

		// Without a source bitmap the pipeline fails at once.
		Bitmap sourceBitmap = loadSourceBitmap(context, request, getSourceOptions());
		if (sourceBitmap == null) return false;

		// The source size is recorded before any task changes the image.
		request.sourceWidth = sourceBitmap.getWidth();
		request.sourceHeight = sourceBitmap.getHeight();

		Bitmap outputBitmap = sourceBitmap;

		for (ImageEffect item : taskList) {
			// Cancellation is checked before each task; breaking out still reaches the save block,
			// which skips saving and recycles the bitmap.
			if (isCancelled()) break;

			// Every task shares this effect's task context.
			item.setTaskContext(getTaskContext());

			Bitmap bitmap = item.processBitmap(context, request, outputBitmap);
			// The previous bitmap is recycled only when a task returns a different one. For
			// example, if task 1 returns a new bitmap, the source is recycled, and if task 2
			// returns that same bitmap, nothing is recycled. A null result also recycles the input
			// before the error return.
			if (bitmap != outputBitmap) {
				BitmapUtils.recycle(outputBitmap);
				outputBitmap = null;
			}
			if (bitmap == null) {
				setError(item.getErrorMessage(), item.getErrorDetail());
				return false;
			} else {
				outputBitmap = bitmap;

				// width and height track the current image so that the next task sees the size of
				// its actual input.
				request.width = bitmap.getWidth();
				request.height = bitmap.getHeight();
			}
		}

		try {

			if (!isCancelled()) {
				String url = request.outputPath;
				SaveOptions saveOptions = request.saveOptions;
				LBitmapCodec.saveBitmap(outputBitmap, url, saveOptions.format, saveOptions.quality, saveOptions.backgroundColor, saveOptions.maxSize);
			}

		} catch (Exception e) {
			// saveBitmap throws its LException undeclared.
			reportError(LException.wrap(e), getString(260));

			return false;
		} finally {
			// The final bitmap is recycled whether saving succeeds, fails or is skipped.
			BitmapUtils.recycle(outputBitmap);
		}

		// Returns false when cancelled at any point, even if the save has already finished.
		return !isCancelled();
	}

////////////////////////////////////////////////

	@Override
	protected String[] getOutputs(OptionPanel panel) {

		// The outputs of the first task that reports any are used; null means no task reports
		// outputs.
		for (ImageEffect item : taskList) {
			String[] outputs = item.getOutputs(panel);
			if (outputs != null) return outputs;
		}

		return null;
	}

////////////////////////////////////////////////

	@Override
	protected Bitmap processBitmap(Context context, ImageRequest request, Bitmap bitmap) {

		// Returns null because the chained work happens in runPipeline instead.
		return null;
	}

////////////////////////////////////////////////

	@Override
	protected void onResume() {
		super.onResume();

		// Resume is forwarded to each task in the current list.
		for (ImageEffect item : taskList) {
			item.onResume();
		}
	}

////////////////////////////////////////////////

	@Override
	public void onPrepare(OptionPanel panel) {
		super.onPrepare(panel);

		// The list is found by its id under the panel's first view, and each row's tag holds its
		// TaskHistoryPanel.
		LinearLayout listLayout = (LinearLayout)panel.getView(0).findViewById(ViewIds.task_list);

		int itemCount = listLayout.getChildCount();

		for (int i = 0; i < itemCount; ++i) {
			View itemView = listLayout.getChildAt(i);
			TaskHistoryPanel item = (TaskHistoryPanel)itemView.getTag();
			ImageEffect task = item.getTask();
			// Each task prepares itself from its own row panel, which is then cleared.
			task.onPrepare(item);
			item.clear();
		}
	}

	@Override
	public String validate(OptionPanel panel) {

		// Cleared first, so taskList matches the current rows even when the list is empty and an
		// error is returned.
		taskList.clear();

		LinearLayout listLayout = (LinearLayout)panel.getView(0).findViewById(ViewIds.task_list);

		int count = listLayout.getChildCount();
		// An empty list fails validation with a string resource message.
		if (count <= 0) {
			return getString(266);
		}

		StringBuilder description = new StringBuilder();

		for (int i = 0; i < count; ++i) {
			View itemView = listLayout.getChildAt(i);
			TaskHistoryPanel item = (TaskHistoryPanel)itemView.getTag();
			ImageEffect task = item.getTask();

			taskList.add(task);

			// Task errors are joined line by line with the row number and title. For example,
			// failures in rows 1 and 3 give "#1 Title: msg", a newline, then "#3 Title: msg".
			String desc = task.validate(item);
			if (desc != null) {
				if (description.length() > 0) {
					description.append('\n');
				}
				description.append('#').append(i + 1);
				description.append(' ');
				description.append(task.getTitle());
				description.append(':');
				description.append(' ');

				description.append(desc);
			}
		}

		// null means every task is valid.
		String text = description.length() > 0 ? description.toString() : null;
		return text;
	}

///////////////////////////////////////////////////////////////////////////////

	@Override
	public void buildView(final OptionPanel panel, final Context context, boolean saving) {

		ColorStateList colorList = ResourceUtils.getTintList(context);

		LinearLayout rootLayout = new LinearLayout(context);
		rootLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout listLayout = new LinearLayout(context);
		listLayout.setOrientation(LinearLayout.VERTICAL);
		// Other methods find the list through this id.
		listLayout.setId(ViewIds.task_list);
		rootLayout.addView(listLayout);

		LinearLayout addLayout = new LinearLayout(context);
		addLayout.setOrientation(LinearLayout.HORIZONTAL);
		rootLayout.addView(addLayout);

		AppCompatImageButton addButton = ViewUtils.createSpinner(context);
		addButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_add, colorList));
		addButton.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {

				loadTasks(panel, context);
			}
		});
		addLayout.addView(addButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		AppCompatImageButton runButton = ViewUtils.createSpinner(context);
		runButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_preset, colorList));
		// This button opens the stored batch picker, which can save the current list or load one.
		runButton.setOnClickListener(new RunClickListener(this, panel, context, listLayout));
		addLayout.addView(runButton);

		// The list's tag keeps the add button so updateAddButtonState can reach it from the list
		// alone.
		listLayout.setTag(addButton);

		panel.addView(rootLayout);
	}

///////////////////////////////////////////////////////////////////////////////

	private void loadTasks(OptionPanel panel, final Context context) {

		LinearLayout listLayout = (LinearLayout)panel.getView(0).findViewById(ViewIds.task_list);

		boolean library = true;
		DividerLayout.showPicker(context, library, new BatchLoadCallback(this, context, listLayout));
	}

	private void updateAddButtonState(LinearLayout listLayout) {
		// the list holds at most 10 tasks
		try {
			View addButton = (View)listLayout.getTag();
			// With 10 rows the button is disabled; a missing or wrongly typed tag is only logged.
			addButton.setEnabled(listLayout.getChildCount() < 10);
		} catch (Exception e) {
			Log2.logException(e);
		}
	}

	private void addTaskRow(final LinearLayout listLayout, TaskHistoryPanel item) {
		Context context = listLayout.getContext();

		final LinearLayout rowLayout = new LinearLayout(context);
		rowLayout.setOrientation(LinearLayout.HORIZONTAL);
		// The row's tag is the panel that onPrepare, validate and collectTasks read back.
		rowLayout.setTag(item);
		listLayout.addView(rowLayout);
		updateAddButtonState(listLayout);

		AppCompatButton itemButton = ViewUtils.createAppCompatWidget(context);
		itemButton.setText(item.getTask().getTitle());
		itemButton.setOnClickListener(new ItemClickListener(this, item, rowLayout, listLayout));
		rowLayout.addView(itemButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		AppCompatImageButton removeButton = ViewUtils.createSpinner(context);
		removeButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_remove));
		removeButton.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				try {
					// The tag is cleared before the row is detached, and the add button is enabled
					// again if the list drops below 10 rows.
					rowLayout.setTag(null);
				} catch (Exception e) {
					Log2.logException(e);
				}

				ViewUtils.removeFromParent(rowLayout);
				updateAddButtonState(listLayout);
			}
		});
		rowLayout.addView(removeButton);
	}

	private void restoreBatch(Context context, LinearLayout listLayout, PresetRecord record) {
		int maxCount = 10;
		// The stored count is capped at 10. A missing or zero count leaves the current list
		// untouched; for example, N = 12 restores only entries 0 to 9.
		int count = record.getInt("N", 0);
		count = Math.min(count, maxCount);
		if (count > 0) {
			int existingCount = listLayout.getChildCount();
			// Existing row tags are cleared before every row is removed, so the restored rows
			// replace the list completely.
			for (int i = 0; i < existingCount; ++i) {
				try {
					View existingItem = listLayout.getChildAt(i);
					existingItem.setTag(null);
				} catch (Exception e) {
					Log2.logException(e);
				}
			}
			listLayout.removeAllViews();

			PresetRecord item = new PresetRecord();

			for (int i = 0; i < count; ++i) {
				String value = record.getString("" + i, "");
				String itemName = value;
				// Names that createTaskByName cannot resolve are skipped, so fewer rows than the
				// count may appear.
				ImageEffect task = BatchTaskInfo.createTaskByName(context, itemName);
				if (task == null) continue;
				TaskHistoryPanel panel = new TaskHistoryPanel(BaseActivity.requireActivity(context));

				// One record is reused: it is reset, then filled with this entry's keys under the
				// "i." prefix that RunClickListener uses when saving.
				item.reset();
				item.mergeFrom(record, i + ".", null);
				panel.bind(task, item);
				addTaskRow(listLayout, panel);
			}
		}
	}

	private void collectTasks(OptionPanel panel) {

		// Does the same as validate but without validation, so a list with invalid settings can
		// still be stored.
		taskList.clear();

		LinearLayout listLayout = (LinearLayout)panel.getView(0).findViewById(ViewIds.task_list);

		int count = listLayout.getChildCount();

		for (int i = 0; i < count; ++i) {
			View itemView = listLayout.getChildAt(i);
			TaskHistoryPanel item = (TaskHistoryPanel)itemView.getTag();

			taskList.add(item.getTask());
		}
	}

	@Override
	public void onActivityResult(OptionPanel panel, int requestCode, int resultCode, Intent data) {
		// Results go only to the last opened panel; its failures are logged and not thrown.
		if (pendingItem != null) {
			try {
				pendingItem.onActivityResult(requestCode, resultCode, data);
			} catch (Exception e) {
				Log2.logException(e);
			}
		}
	}

///////////////////////////////////////////////////////////////////////////////

	private static class ItemClickListener implements View.OnClickListener {

		final MultiTaskInfo owner;
		final TaskHistoryPanel panel;
		final LinearLayout row;
		final LinearLayout list;

		ItemClickListener(MultiTaskInfo owner_, TaskHistoryPanel item, LinearLayout rowLayout, LinearLayout listLayout) {
			owner = owner_;

			panel = item;
			row = rowLayout;
			list = listLayout;
		}

		@Override
		public void onClick(View v) {
			// pendingItem is set before the dialog opens, so activity results started from it are
			// forwarded to this panel.
			owner.pendingItem = panel;

			TaskHistoryPanel.OnDismissListener callback = new ItemClickCallback(this);

			panel.showDialog(callback);
		}

		private static class ItemClickCallback implements TaskHistoryPanel.OnDismissListener {

			final ItemClickListener listener;

			ItemClickCallback(ItemClickListener listener_) {
				listener = listener_;
			}

			@Override
			public void onDismiss(boolean confirmed) {
				// Dismissing an existing row's dialog without confirming removes that row from the
				// list.
				if (!confirmed) {
					try {
						listener.row.setTag(null);
					} catch (Exception e) {
						Log2.logException(e);
					}
					ViewUtils.removeFromParent(listener.row);
					listener.owner.updateAddButtonState(listener.list);
				}
			}

		}
	}

///////////////////////////////////////////////////////////////////////////////

	private static class BatchLoadCallback implements DividerLayout.LoadListener {

		final MultiTaskInfo owner;
		final Context context;
		final LinearLayout layout;

		BatchLoadCallback(MultiTaskInfo owner_, Context context_, LinearLayout layout_) {
			owner = owner_;
			context = context_;
			layout = layout_;
		}

		@Override
		public void onLoaded(BatchTaskInfo item) {

			// Nothing is added when the picked entry cannot create a task.
			ImageEffect task = item.createTask(context);
			if (task != null) {
				TaskHistoryPanel panel = new TaskHistoryPanel(BaseActivity.requireActivity(context));
				// A new panel is bound without saved parameters.
				panel.bind(task, null);

				owner.pendingItem = panel;
				TaskHistoryPanel.OnDismissListener callback = new BatchLoadTaskCallback(this, panel);
				panel.showDialog(callback);
			}
		}

		private static class BatchLoadTaskCallback implements TaskHistoryPanel.OnDismissListener {

			final BatchLoadCallback loader;
			final TaskHistoryPanel panel;

			BatchLoadTaskCallback(BatchLoadCallback loader_, TaskHistoryPanel panel_) {
				loader = loader_;
				panel = panel_;
			}

			@Override
			public void onDismiss(boolean confirmed) {

				if (confirmed) {
					// A picked task becomes a row only after its dialog is confirmed.
					loader.owner.addTaskRow(loader.layout, panel);
				}
			}

		}
	}

	private static class RunClickListener implements View.OnClickListener {

		final MultiTaskInfo owner;
		final OptionPanel panel;
		final Context context;
		final LinearLayout layout;

		RunClickListener(MultiTaskInfo owner_, OptionPanel panel_, Context context_, LinearLayout layout_) {
			owner = owner_;
			panel = panel_;
			context = context_;
			layout = layout_;
		}

		@Override
		public void onClick(View v) {
			// The rows are collected without validation before they are written out.
			owner.collectTasks(panel);

			int taskCount = owner.taskList.size();

			PresetRecord batch = new PresetRecord();
			// Layout mirrors restoreBatch: the count under "N", the name under the index, and the
			// parameters merged with an "i." prefix.
			batch.putInt("N", taskCount);

			PresetRecord item = new PresetRecord();
			for (int i = 0; i < taskCount; ++i) {
				ImageEffect task = (ImageEffect)owner.taskList.get(i);

				String value = task.getName();
				String itemName = value;
				batch.putString("" + i, itemName);

				// The shared record is reset for each task, so one task's parameters do not carry
				// into the next entry.
				item.reset();
				task.saveParams(item);
				batch.mergeFrom(item, null, i + ".");
			}

			String name = "Batch.MultiTask";
			final ItemListDialog dialog = new ItemListDialog(context, name);
			ItemListDialog.ItemPickListener callback = new RunResultCallback(this);
			// The picker receives the current batch; picking a stored record replaces the list
			// through restoreBatch.
			dialog.showItemPicker(callback, batch);
		}

		private static class RunResultCallback implements ItemListDialog.ItemPickListener {

			final RunClickListener listener;

			RunResultCallback(RunClickListener listener_) {
				listener = listener_;
			}

			@Override
			public void onItemPicked(PresetRecord record) {
				listener.owner.restoreBatch(listener.context, listener.layout, record);
			}
		}
	}

///////////////////////////////////////////////////////////////////////////////

}
