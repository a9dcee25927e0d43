/*
 * Builds a MediaPickerView from the request's extras and persists the browser's folder, sort order
 * and format filter under keys derived from the caller's config. Every listener callback either
 * reads or writes those keys, updates the title, or ends the activity through finishWithUris.
 * Resume, pause and destroy are forwarded to the browser, and the back callback is registered
 * after it is added.
 */
package app.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.database.AppDatabase;
import app.dialog.MediaPickerView;
import util.ResourceUtils;

/**
 * The app's own image browser for a GET_CONTENT request (ImagePicker starts it): the photos of
 * the device by album, in the grid of MediaPickerView. A tap returns that image as the data of
 * the result; with EXTRA_ALLOW_MULTIPLE a long press starts a selection, which returns the
 * images as ClipData. The album, filter and sort order are kept per caller config.
 */
public class ImageBrowserActivity extends BaseActivity {

	private static final String EXTRA_CONFIG = "ImageBrowserActivity.extra.CONFIG";

	private MediaPickerView browser;
	private String configName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String config = intent.getStringExtra(EXTRA_CONFIG);
		// For example, config "Crop" gives "ImageBrowser.Crop", and keys such as
		// "ImageBrowser.Crop.Folder"; a missing or empty config gives "ImageBrowser.Default".
		configName = "ImageBrowser." + (config != null && !config.isEmpty() ? config : "Default");

		ViewGroup container = getContentLayout();
		getAppBar().bindTitle(ResourceUtils.getString(this, 228));

		browser = new MediaPickerView(this);
		browser.setMultiSelectionEnabled(intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
		browser.setMimeType(intent.getType());
		browser.setOnEventListener(new MediaPickerView.OnEventListener() {
			@Override
			public void onItemSelected(Uri uri) {
				finishWithUris(singleList(uri));
			}

			@Override
			public void onSelectionCommitted(ArrayList uris) {
				finishWithUris(uris);
			}

			@Override
			public void onSelectionModeChanged(boolean v) {
			}

			@Override
			public void onSelectionCountChanged(int v) {
			}

			@Override
			public void onMimeFilterChanged(String v) {
				AppDatabase.getInstance().putString(configName + ".ImageFormat", v);
			}

			@Override
			public String getSortOrder() {
				return AppDatabase.getInstance().getString(configName + ".Sort", "");
			}

			@Override
			public void setCurrentFolder(String path) {
				// A null folder is stored as "", which is also what getCurrentFolder returns when
				// nothing is stored.
				AppDatabase.getInstance().putString(configName + ".Folder", path != null ? path : "");
			}

			@Override
			public String getCurrentFolder() {
				return AppDatabase.getInstance().getString(configName + ".Folder", "");
			}

			@Override
			public void onSortOrderChanged(String newOrder) {
				AppDatabase.getInstance().putString(configName + ".Sort", newOrder);
			}

			@Override
			public void onFolderChanged(String title, int count) {
				// With a title of "Camera" and a count of 12, the bar shows "Camera (12)"; a null
				// title falls back to string 47.
				getAppBar().bindTitle(title != null ? title + " (" + count + ")"
						: ResourceUtils.getString(ImageBrowserActivity.this, 47));
			}

			@Override
			public String getFilterState() {
				return AppDatabase.getInstance().getString(configName + ".ImageFormat", "");
			}
		});
		container.addView(browser, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		// Back presses go to the browser's callback, registered with this activity as its
		// lifecycle owner.
		getOnBackPressedDispatcher().addCallback(this, browser.getOnBackPressedCallback());
	}

	private static ArrayList singleList(Uri uri) {
		ArrayList list = new ArrayList();
		list.add(uri);
		return list;
	}

	private void finishWithUris(ArrayList uris) {
		// A null or empty list returns without setting a result, so the activity stays open.
		if (uris == null || uris.isEmpty()) {
			return;
		}
		Intent result = new Intent();
		result.setData((Uri) uris.get(0));
		// The first uri is always the data. ClipData is only added for two or more, and it repeats
		// the first uri as its first item; three uris give data = first and a clip holding all
		// three.
		if (uris.size() > 1) {
			ClipData clip = ClipData.newRawUri(null, (Uri) uris.get(0));
			for (int i = 1; i < uris.size(); i++) {
				clip.addItem(new ClipData.Item((Uri) uris.get(i)));
			}
			result.setClipData(clip);
		}
		// Lets the caller read the returned uris.
		result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		setResult(Activity.RESULT_OK, result);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		browser.updateColumns();
		browser.updateContent(false);
		browser.clearAdapterState();
	}

	@Override
	protected void onPause() {
		browser.refreshAdapter();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The browser is released before the activity's own teardown.
		browser.release();
		super.onDestroy();
	}
}
