/*
 * Lets the user save every stored preset to a JSON document and add presets back from one, both
 * through the system document picker. onCreate shows the current preset count and two buttons.
 * Each button starts a create-document or open-document request with a ResultCallback that
 * remembers which direction it serves. The callback passes the picked Uri to exportPresets or
 * importPresets and reports the returned count, or the wrapped error. Both methods are static and
 * go to AppDatabase.getInstance() themselves, so they share no state with the screen.
 */
package app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.database.AppDatabase;
import app.file.StreamUtil;
import app.storage.Template;
import lib.exception.LException;
import lib.widget.ColumnLayout;
import lib.widget.ErrorReporter;
import lib.widget.ViewUtils;
import log.Log2;
import stream.StreamOpener;
import util.ResourceUtils;

/**
 * Backup of the presets that the screens save (the PRESET table of AppDatabase): they are written
 * to a file the user creates, and read back from a file the user opens. A preset that is there
 * already (same category and uid) is not imported twice.
 */
public class BackupActivity extends BaseActivity {

	/**
	 * Request codes handed to startActivityForResultWithCallback together with each picker intent,
	 * one for each direction.
	 */
	private static final int REQUEST_EXPORT = 7101;
	private static final int REQUEST_IMPORT = 7102;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getContentLayout builds the shared app-bar layout, which creates the toolbar, so it has
		// to run before getAppBar().bindTitle writes the title to that toolbar.
		ViewGroup container = getContentLayout();
		getAppBar().bindTitle(ResourceUtils.getString(this, 714));

		LinearLayout vertical = new LinearLayout(this);
		vertical.setOrientation(LinearLayout.VERTICAL);
		vertical.setGravity(Gravity.CENTER_HORIZONTAL);
		int padding = ResourceUtils.dpToPx(this, 16);
		vertical.setPadding(padding, padding, padding, padding);
		// A height of 0 with weight 1 lets this column take all the space below the app bar.
		container.addView(vertical, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		TextView countText = ViewUtils.createTextViewWithGravity(this, Gravity.CENTER_HORIZONTAL);
		// The count is read once, when the screen is built. It uses the same queryPresets(null,
		// false) call that exportPresets writes out, so it equals what an export would write at
		// that moment.
		countText.setText("" + AppDatabase.getInstance().queryPresets(null, false).size());
		vertical.addView(countText);

		ColumnLayout columnLayout = new ColumnLayout(this);
		columnLayout.setColumnCount(2);
		columnLayout.setPadding(0, padding, 0, 0);
		vertical.addView(columnLayout);

		androidx.appcompat.widget.AppCompatButton exportButton = ViewUtils.createAppCompatWidget(this);
		exportButton.setText(ResourceUtils.getString(this, 714));
		exportButton.setSingleLine();
		exportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				// The new document is created as JSON, with a suggested file name the user can
				// change in the picker.
				intent.setType("application/json");
				intent.putExtra(Intent.EXTRA_TITLE, "presets.json");
				startActivityForResultWithCallback(intent, REQUEST_EXPORT, new ResultCallback(true));
			}
		});
		columnLayout.addView(exportButton);

		androidx.appcompat.widget.AppCompatButton importButton = ViewUtils.createAppCompatWidget(this);
		importButton.setText(ResourceUtils.getString(this, 59));
		importButton.setSingleLine();
		importButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				// Any MIME type can be picked. A file that is not in the export format fails when
				// importPresets parses it, and is shown as an error.
				intent.setType("*/*");
				startActivityForResultWithCallback(intent, REQUEST_IMPORT, new ResultCallback(false));
			}
		});
		columnLayout.addView(importButton);
	}

	/**
	 * Receives the picker result for one button; export chooses whether the picked Uri is written
	 * to or read from. A cancelled picker, or a result that carries no Uri, does nothing.
	 */
	private class ResultCallback implements ActivityResultCallback {
		private final boolean export;

		ResultCallback(boolean export) {
			this.export = export;
		}

		@Override
		public void onResult(int resultCode, Intent data) {
			if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
				return;
			}
			Context context = BackupActivity.this;
			try {
				// The count is the method's return value: for example 3 when three presets were
				// written, or 0 for an import in which every preset was already present.
				int count = export ? exportPresets(context, data.getData()) : importPresets(context, data.getData());
				// Export and import use different message strings; both take the number under the
				// key "count".
				Template template = new Template(ResourceUtils.getString(context, export ? 715 : 716));
				template.putValue("count", "" + count);
				ErrorReporter.showInfoText(context, template.render());
			} catch (LException e) {
				// Any failure of either method arrives wrapped as an LException. It is logged and
				// shown as an error instead of the info message.
				Log2.logException(e);
				ErrorReporter.showErrorWithException(context, 45, e, false);
			}
		}

		@Override
		public void onError(Exception exception) {
			// Reached when the request fails rather than returning a result. A fixed error with a
			// detail text is shown, with no exception attached.
			ErrorReporter.showErrorWithDetail(BackupActivity.this, 20, "saf-activity-error");
		}
	}

	/**
	 * Writes every preset to uri as JSON and returns how many were written.
	 */
	public static int exportPresets(Context context, Uri uri) throws LException {
		// Same query as the count shown on the screen, so every stored preset is exported.
		List presets = AppDatabase.getInstance().queryPresets(null, false);
		OutputStream out = null;
		try {
			JSONArray array = new JSONArray();
			// Each record becomes an object with category, name, data (from getData) and uid. Two
			// presets give {"version":1,"presets":[{…},{…}]} and a return value of 2.
			for (Object o : presets) {
				AppDatabase.PresetRecord preset = (AppDatabase.PresetRecord) o;
				JSONObject item = new JSONObject();
				item.put("category", preset.category);
				item.put("name", preset.name);
				item.put("data", preset.getData());
				item.put("uid", preset.uid);
				array.put(item);
			}
			JSONObject root = new JSONObject();
			root.put("version", 1);
			root.put("presets", array);
			// The stream is opened only after the whole JSON text is built, so a failure while
			// reading presets writes nothing.
			out = StreamOpener.openOutputStream(context, uri);
			out.write(root.toString().getBytes(StandardCharsets.UTF_8));
			// Closing inside the try lets a failing close throw and be reported like any other
			// error. out is then set to null so the finally block does not close it a second time.
			out.close();
			out = null;
			return array.length();
		} catch (Exception e) {
			// JSONException, IOException and any other exception all leave as a single LException
			// type.
			throw LException.wrap(e);
		} finally {
			StreamUtil.closeQuietly(out);
		}
	}

	/**
	 * Adds the presets of a file written by exportPresets and returns how many were added.
	 */
	public static int importPresets(Context context, Uri uri) throws LException {
		// Reading is done apart from parsing, so the input stream is already closed before any
		// database work begins.
		InputStream in = null;
		String text;
		try {
			in = StreamOpener.openInputStream(context, uri);
			text = StreamUtil.readStreamToString(in);
		} catch (Exception e) {
			throw LException.wrap(e);
		} finally {
			StreamUtil.closeQuietly(in);
		}
		try {
			// The file must hold a JSON object with a "presets" array; the "version" field is not
			// read.
			JSONArray array = new JSONObject(text).getJSONArray("presets");
			AppDatabase db = AppDatabase.getInstance();
			Set<String> known = new HashSet<>();
			for (Object o : db.queryPresets(null, false)) {
				AppDatabase.PresetRecord preset = (AppDatabase.PresetRecord) o;
				// Keys join category and uid with a newline: category "c" with uid "u1" gives
				// "c\nu1".
				known.add(preset.category + "\n" + preset.uid);
			}
			int count = 0;
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				// getString throws for a missing category, name or data, which ends the import
				// with an error. Presets inserted before that item stay in the database.
				String category = item.getString("category");
				// A missing uid becomes "". Such an item is never looked up in known, so it is
				// always inserted.
				String uid = item.optString("uid", "");
				if (!uid.isEmpty() && known.contains(category + "\n" + uid)) {
					continue;
				}
				AppDatabase.PresetRecord preset = new AppDatabase.PresetRecord();
				preset.name = item.getString("name");
				preset.setData(item.getString("data"));
				preset.uid = uid;
				// Only an insert that insertPreset reports as done is counted and added to known.
				// A later item in the same file with the same category and uid is then skipped as
				// well.
				if (db.insertPreset(category, preset)) {
					known.add(category + "\n" + uid);
					count++;
				}
			}
			return count;
		} catch (Exception e) {
			throw LException.wrap(e);
		}
	}
}
