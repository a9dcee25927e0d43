/*
 * Starts one of several image or document pickers for a BaseActivity, then turns the returned
 * Intent back into Uris. Each launcher adds a fixed offset to a base request code, and the offset
 * names the picker: +0 for system GET_CONTENT or a non-photo-picker pick from the photo grid, +1
 * for the Storage Access Framework through StorageHelper, +2 for the API 33 photo picker, +3 for
 * ImageBrowserActivity and +4 for FileBrowserActivity. The result helpers use the same offsets to
 * choose how to read the reply. Callers must therefore keep base through base+4 free, and pass the
 * same base and configGeneric to both sides. showImageSourceMenu lets the user choose a launcher
 * at run time.
 */
package app.activity;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

import app.activity2.BaseActivity;
import clipboard.ClipboardHelper;
import compat.ParcelExtras;
import app.media.DeviceInfo;
import lib.widget.ErrorReporter;
import lib.widget.OptionDialogBuilder;
import lib.widget.QuickActionPopup;
import lib.widget.ViewUtils;
import services.Analytics;
import services.GraphicConfig;
import app.dialog.AlertDialogs;
import app.dialog.StorageHelper;
import app.resources.ThemeAttrs;
import util.ResourceUtils;

/**
 * Holds only static members; being abstract stops it from being instantiated.
 */
public abstract class ImagePicker {

	/**
	 * Language code that cachedPickerName was resolved for; a different language forces a fresh
	 * lookup.
	 */
	private static String cachedLanguage;
	/**
	 * Label of the app that handles ACTION_PICK_IMAGES, or "Media picker" when none resolves; it
	 * is shared by every caller in the process.
	 */
	private static String cachedPickerName;

	// ---- Primary entry points ----

	public static void launchSafImageChooserWithConfig(BaseActivity activity, int requestCode,
			boolean allowMultiple, String configGeneric) {
		// Takes the SAF path, so the reply arrives at requestCode + 1 and must be read with the
		// same configGeneric.
		startSafImagePicker(activity, requestCode, "image/*", allowMultiple, configGeneric);
	}

	/**
	 * Shows a popup of picker choices anchored to a view. The items depend on the API level and on
	 * whether a clipboard listener was given, and every choice starts its launcher with single
	 * selection.
	 */
	public static void showImageSourceMenu(final BaseActivity activity, final int requestCode,
			final ClipboardHelper.MediaPickCallback clipboardPickListener,
			View anchor, boolean preferTop, boolean preferJump) {
		QuickActionPopup popup = new QuickActionPopup(activity);
		// From Android 10 the menu offers SAF and the photo grid, and may add the in-app browser
		// and the system photo picker; older versions offer GET_CONTENT, the in-app browser and
		// the in-app file browser.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
			ArrayList<QuickActionPopup.ActionItem> list = new ArrayList<>();
			list.add(new QuickActionPopup.ActionItem(0, ResourceUtils.getString(activity, 211)));
			list.add(new QuickActionPopup.ActionItem(1, ResourceUtils.getString(activity, 212)));
			// The in-app browser entry stays while SDK is below the larger of 33 and the
			// configured level. For example, a config of 34 keeps it on API 33 and drops it on 34,
			// while a config of 0 leaves 33 as the limit, so it shows only on API 29 to 32.
			if (android.os.Build.VERSION.SDK_INT < Math.max(33L, GraphicConfig.getLong("api_level_off_builtin_picker_overflow"))) {
				list.add(new QuickActionPopup.ActionItem(2, ResourceUtils.getString(activity, 228)));
			}
			// ACTION_PICK_IMAGES exists from API 33, so the system photo picker is offered only
			// there.
			if (android.os.Build.VERSION.SDK_INT >= 33) {
				list.add(new QuickActionPopup.ActionItem(3, getPhotoPickerName(activity)));
			}
			// Clipboard gets id 5 in both branches, so its handler does not depend on which
			// optional items were added.
			if (clipboardPickListener != null) {
				list.add(new QuickActionPopup.ActionItem(5, ResourceUtils.getString(activity, 329)));
			}
			popup.showList(list.toArray(new QuickActionPopup.ActionItem[list.size()]),
				new QuickActionPopup.ItemClickListener() {
					@Override
					public void onItemClick(QuickActionPopup popup, int which) {
						// Each branch matches one of the ids given to the items above.
						if (which == 0) {
							startSafImagePickerDefault(activity, requestCode, false);
						} else if (which == 1) {
							showPhotoGrid(activity, requestCode, false);
						} else if (which == 2) {
							launchImageBrowser(activity, requestCode, false);
						} else if (which == 3) {
							launchPhotoPickerDefault(activity, requestCode, false);
						} else if (which == 5) {
							ClipboardHelper.pickFromClipboard(activity, "image/*", clipboardPickListener);
						}
					}
				});
		} else {
			ArrayList<QuickActionPopup.ActionItem> list = new ArrayList<>();
			list.add(new QuickActionPopup.ActionItem(0, ResourceUtils.getString(activity, 211)));
			list.add(new QuickActionPopup.ActionItem(1, ResourceUtils.getString(activity, 228)));
			list.add(new QuickActionPopup.ActionItem(2, ResourceUtils.getString(activity, 214)));
			if (clipboardPickListener != null) {
				list.add(new QuickActionPopup.ActionItem(5, ResourceUtils.getString(activity, 329)));
			}
			popup.showList(list.toArray(new QuickActionPopup.ActionItem[list.size()]),
				new QuickActionPopup.ItemClickListener() {
					@Override
					public void onItemClick(QuickActionPopup popup, int which) {
						if (which == 0) {
							launchGetContentDefault(activity, requestCode, false);
						} else if (which == 1) {
							launchImageBrowser(activity, requestCode, false);
						} else if (which == 2) {
							launchFileBrowser(activity, requestCode, false);
						} else if (which == 5) {
							ClipboardHelper.pickFromClipboard(activity, "image/*", clipboardPickListener);
						}
					}
				});
		}
		// preferTop and preferJump choose among four placement calls on the popup.
		if (preferTop) {
			if (preferJump) {
				popup.showQuickAt(anchor, 2, 10);
			} else {
				popup.showQuick(anchor);
			}
		} else {
			if (preferJump) {
				popup.showPositioned(anchor, 2, 34, 0, 0, true);
			} else {
				popup.show(anchor);
			}
		}
	}

	/**
	 * Uses the same cutoff as showImageSourceMenu. For SDK 33 and up, SDK < config is the same
	 * test as SDK < max(33, config), so the title names the browser exactly when the menu shows
	 * that entry.
	 */
	public static String getPickerTitle(Context context) {
		if (android.os.Build.VERSION.SDK_INT >= 33) {
			if (android.os.Build.VERSION.SDK_INT < GraphicConfig.getLong("api_level_off_builtin_picker_overflow")) {
				String safLabel = ResourceUtils.getString(context, 228);
				String photoName = getPhotoPickerName(context);
				return safLabel + ", " + photoName;
			} else {
				return getPhotoPickerName(context);
			}
		} else {
			return ResourceUtils.getString(context, 228);
		}
	}

	/**
	 * Resolves the display name of the ACTION_PICK_IMAGES handler through DeviceInfo and caches it
	 * per language. The lookup reruns only on first use or after the language changes. Below API
	 * 33 it returns the fixed fallback and leaves the cache untouched.
	 */
	public static String getPhotoPickerName(Context context) {
		if (android.os.Build.VERSION.SDK_INT >= 33) {
			String language;
			Locale locale = ResourceUtils.getLocale(context.getResources().getConfiguration());
			if (locale != null) {
				language = locale.getLanguage();
			} else {
				language = null;
			}
			// A null locale or an empty language is treated as "en", so the cache key is never
			// null after this point.
			if (language == null || language.isEmpty()) {
				language = "en";
			}
			if (cachedLanguage == null || !cachedLanguage.equals(language)) {
				cachedLanguage = language;
				Intent intent = new Intent();
				intent.setAction(MediaStore.ACTION_PICK_IMAGES);
				intent.setType("image/*");
				cachedPickerName = DeviceInfo.getAppLabelForIntent(context, intent);
				if (cachedPickerName == null) {
					cachedPickerName = "Media picker";
				}
			}
			return cachedPickerName;
		} else {
			return "Media picker";
		}
	}

	// Returns the offset (0-4) of the request code from the base code, or -1
	public static int getRequestOffset(int base, int requestCode) {
		// Example: with base 100, requestCode 103 gives 3, while 99 or 105 gives -1.
		if (requestCode == base) {
			return 0;
		}
		if (requestCode == base + 1) {
			return 1;
		}
		if (requestCode == base + 2) {
			return 2;
		}
		if (requestCode == base + 3) {
			return 3;
		}
		return requestCode == base + 4 ? 4 : -1;
	}

	/**
	 * Reads a single-Uri reply under the default tag "ImagePicker", the tag the default launchers
	 * also use.
	 */
	public static Uri pickUriResult(int base, int requestCode, int resultCode, Intent intent) {
		return pickUriResultWithTag(base, requestCode, resultCode, intent, "ImagePicker");
	}

	public static Uri pickUriResultWithTag(int base, int requestCode, int resultCode, Intent intent, String configGeneric) {
		// Offsets 0, 2, 3 and 4 hand the chosen Uri back as the Intent data.
		if (requestCode == base || requestCode == base + 2 || requestCode == base + 3 || requestCode == base + 4) {
			// -1 is Activity.RESULT_OK; a cancel or a missing Intent yields null.
			if (resultCode == -1 && intent != null) {
				return intent.getData();
			}
			return null;
		}
		// Every other case yields null, including request codes outside base..base+4, except a
		// successful SAF reply at +1.
		if (requestCode != base + 1 || resultCode != -1 || intent == null) {
			return null;
		}
		// The SAF reply is passed to StorageHelper under configGeneric + ".OpenUri", the same tag
		// the SAF launchers build, so both sides must get the same configGeneric. A null or empty
		// configGeneric passes a null tag.
		String nc = null;
		if (configGeneric != null && !configGeneric.isEmpty()) {
			nc = configGeneric + ".OpenUri";
		}
		return StorageHelper.saveTreeUri(nc, intent);
	}

	/**
	 * Multi-Uri counterpart of pickUriResult with the default "ImagePicker" tag.
	 */
	public static ArrayList pickUrisResult(int base, int requestCode, int resultCode, Intent intent) {
		return pickUrisResultWithTag(base, requestCode, resultCode, intent, "ImagePicker");
	}

	/**
	 * Returns null on cancel, on a missing Intent or on a code outside base..base+4; otherwise it
	 * returns a list whose source depends on the offset.
	 */
	public static ArrayList pickUrisResultWithTag(int base, int requestCode, int resultCode, Intent intent, String configGeneric) {
		if (requestCode == base || requestCode == base + 2 || requestCode == base + 3) {
			if (resultCode == -1 && intent != null) {
				ArrayList uris = new ArrayList<>();
				ClipData clipData = intent.getClipData();
				// With no ClipData the list holds just the data Uri; ClipData items that carry no
				// Uri are skipped.
				if (clipData == null) {
					uris.add(intent.getData());
				} else {
					int count = clipData.getItemCount();
					for (int i = 0; i < count; i++) {
						Uri uri = clipData.getItemAt(i).getUri();
						if (uri != null) {
							uris.add(uri);
						}
					}
				}
				return uris;
			}
			return null;
		}
		if (requestCode == base + 4) {
			if (resultCode == -1 && intent != null) {
				ArrayList uris = new ArrayList<>();
				// Offset +4 replies are read from EXTRA_STREAM as a Uri list; when that extra is
				// absent, the data Uri is used instead.
				ArrayList streams = ParcelExtras.getParcelableArrayList(intent, "android.intent.extra.STREAM", Uri.class);
				if (streams == null) {
					uris.add(intent.getData());
				} else {
					uris.addAll(streams);
				}
				return uris;
			}
			return null;
		} else if (requestCode == base + 1) {
			if (resultCode == -1 && intent != null) {
				String nc = null;
				if (configGeneric != null && !configGeneric.isEmpty()) {
					nc = configGeneric + ".OpenUri";
				}
				// StorageHelper gathers the SAF selection under the same ".OpenUri" tag that the
				// launchers used.
				return StorageHelper.collectUris(nc, intent);
			}
			return null;
		} else {
			return null;
		}
	}

	// ---- FileBrowser launches ----

	public static void launchFileBrowserWithType(BaseActivity activity, int requestCode, String type, boolean allowMultiple, String configGeneric) {
		// An empty config becomes null before it is put in the extra.
		String nc = configGeneric;
		if (configGeneric == null || configGeneric.isEmpty()) {
			nc = null;
		}
		Intent intent = new Intent(activity, FileBrowserActivity.class);
		intent.setAction("android.intent.action.GET_CONTENT");
		if (allowMultiple) {
			intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
		}
		intent.setType(type);
		intent.putExtra("FileBrowserActivity.extra.CONFIG", nc);
		// Offset +4 sends the reply to the EXTRA_STREAM branch of pickUrisResultWithTag.
		activity.startActivityWithFallback(intent, requestCode + 4, 0);
	}

	public static void launchFileBrowser(BaseActivity activity, int requestCode, boolean allowMultiple) {
		launchFileBrowserWithType(activity, requestCode, "image/*", allowMultiple, "ImagePicker");
	}

	public static void launchFileBrowserWithConfig(BaseActivity activity, int requestCode, boolean allowMultiple, String configGeneric) {
		launchFileBrowserWithType(activity, requestCode, "image/*", allowMultiple, configGeneric);
	}

	/**
	 * Always multi-select, and also sets MULTI_SELECTION_ON for FileBrowserActivity; the reply
	 * arrives at +4.
	 */
	public static void launchMultiFileBrowser(BaseActivity activity, int requestCode, String type, String configGeneric) {
		String nc = (configGeneric == null || configGeneric.isEmpty()) ? null : configGeneric;
		Intent intent = new Intent(activity, FileBrowserActivity.class);
		intent.setAction("android.intent.action.GET_CONTENT");
		intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
		intent.setType(type);
		intent.putExtra("FileBrowserActivity.extra.CONFIG", nc);
		intent.putExtra("FileBrowserActivity.extra.MULTI_SELECTION_ON", true);
		activity.startActivityWithFallback(intent, requestCode + 4, 0);
	}

	// ---- Document pickers ----

	public static void launchOpenableDocument(BaseActivity activity, int requestCode, String type, boolean allowMultiple, String configGeneric) {
		// Uses the base request code, so the result helpers read the reply as an offset 0 reply.
		Intent intent = new Intent();
		intent.setAction("android.intent.action.GET_CONTENT");
		intent.addCategory("android.intent.category.OPENABLE");
		if (allowMultiple) {
			intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
		}
		intent.setType(type);
		activity.startActivityWithFallback(intent, requestCode, 20);
	}

	/**
	 * Shows a help dialog before the SAF picker and starts the picker only from onAccept.
	 * Dismissing the help leaves nothing running and delivers no result. The launch uses
	 * requestCode + 1 and the ".OpenUri" tag, which the result helpers rebuild from the same
	 * configGeneric.
	 */
	public static void startSafDocumentPicker(final BaseActivity activity, final int requestCode,
			final String type, boolean allowMultiple, String configGeneric) {
		final String nc = (configGeneric == null || configGeneric.isEmpty()) ? null : configGeneric + ".OpenUri";
		if (allowMultiple) {
			StorageHelper.showOpenDocumentsHelp(activity, new AlertDialogs.ConfirmCallback() {
				@Override public void onDismiss() {}
				@Override public void onAccept() {
					Intent intent = StorageHelper.createOpenMultipleIntent(nc, type);
					activity.startActivityForResultWithFallback(intent, requestCode + 1, 20, "saf-activity-error");
				}
			});
		} else {
			StorageHelper.showOpenDocumentHelp(activity, new AlertDialogs.ConfirmCallback() {
				@Override public void onDismiss() {}
				@Override public void onAccept() {
					Intent intent = StorageHelper.createOpenIntent(nc, type);
					activity.startActivityForResultWithFallback(intent, requestCode + 1, 20, "saf-activity-error");
				}
			});
		}
	}

	// ---- Photo grid dialog ----

	public static void showPhotoGridSheet(final BaseActivity activity, final int requestCode,
			String mimeTypeFilter, boolean allowMultiple, String configGeneric) {
		// The adapter is built first so that an empty media set shows an error instead of an empty
		// sheet.
		final PhotoGridAdapter adapter = new PhotoGridAdapter(activity, mimeTypeFilter, allowMultiple);
		if (adapter.countItems(activity) <= 0) {
			ErrorReporter.showError(activity, 20);
			return;
		}
		final OptionDialogBuilder dialog = new OptionDialogBuilder(activity);

		LinearLayout container = new LinearLayout(activity);
		container.setOrientation(LinearLayout.VERTICAL);

		RecyclerView recyclerView = ViewUtils.createHorizontalRecyclerView(activity);
		recyclerView.setLayoutManager(new LinearLayoutManager(activity));
		recyclerView.setAdapter(adapter);
		// The sheet closes before the chosen picker starts. The photo picker path uses +2 and logs
		// an analytics event, and any other pick uses the base code.
		adapter.setPickListener(new PhotoGridAdapter.PickListener() {
			@Override
			public void onPick(Intent intent, boolean isPhotoPicker) {
				dialog.dismissDialog();
				if (isPhotoPicker) {
					activity.startActivityWithFallback(intent, requestCode + 2, 20);
					Analytics.logEvent(activity, "call-photo-picker");
				} else {
					activity.startActivityWithFallback(intent, requestCode, 20);
				}
			}
		});
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT; weight 1 lets the list take the spare
		// height.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2, 1.0f);
		container.addView(recyclerView, lp);

		// The adapter's extra view is added with a divider only when the adapter provides one.
		View footer = adapter.createHeaderView(activity);
		dialog.setButtonText(1, ResourceUtils.getString(activity, 51));
		// Any button press just closes the sheet, with no launch.
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onClick(OptionDialogBuilder dialogBuilder, int which) {
				dialogBuilder.dismissDialog();
			}
		});
		// Cleanup is tied to dismissal rather than to a pick, so it also covers closing the sheet
		// without choosing.
		dialog.setDismissListener(new OptionDialogBuilder.OnDismissListener() {
			@Override
			public void onDismiss(OptionDialogBuilder dialogBuilder) {
				adapter.release();
			}
		});
		dialog.setCustomView(container);
		if (footer != null) {
			dialog.setContentViewWithDivider(footer, true);
		}
		dialog.setSizePercent(420, 0);
		dialog.show();
	}

	/**
	 * Image-only grid under the default "ImagePicker" tag; the reply comes at the base code or at
	 * +2.
	 */
	public static void showPhotoGrid(BaseActivity activity, int requestCode, boolean allowMultiple) {
		showPhotoGridSheet(activity, requestCode, "image/*", allowMultiple, "ImagePicker");
	}

	public static void showPhotoGridWithConfig(BaseActivity activity, int requestCode, boolean allowMultiple, String configGeneric) {
		showPhotoGridSheet(activity, requestCode, "image/*", allowMultiple, configGeneric);
	}

	// ---- Own image browser ----

	public static void launchImageBrowserWithType(BaseActivity activity, int requestCode, String type, boolean allowMultiple, String configGeneric) {
		// CALLER_ID passes the activity's persistent id alongside the config; the reply arrives at
		// +3 and is read from the data or the ClipData.
		String nc = configGeneric;
		if (configGeneric == null || configGeneric.isEmpty()) {
			nc = null;
		}
		Intent intent = new Intent(activity, ImageBrowserActivity.class);
		intent.setAction("android.intent.action.GET_CONTENT");
		if (allowMultiple) {
			intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
		}
		intent.setType(type);
		intent.putExtra("ImageBrowserActivity.extra.CONFIG", nc);
		intent.putExtra("ImageBrowserActivity.extra.CALLER_ID", activity.getPersistentId());
		activity.startActivityWithFallback(intent, requestCode + 3, 0);
	}

	/**
	 * Default image browser launch under the "ImagePicker" tag, used from both menu branches.
	 */
	public static void launchImageBrowser(BaseActivity activity, int requestCode, boolean allowMultiple) {
		launchImageBrowserWithType(activity, requestCode, "image/*", allowMultiple, "ImagePicker");
	}

	public static void launchImageBrowserWithConfig(BaseActivity activity, int requestCode, boolean allowMultiple, String configGeneric) {
		launchImageBrowserWithType(activity, requestCode, "image/*", allowMultiple, configGeneric);
	}

	// ---- Photo picker (API 33+) ----

	public static void launchPhotoPicker(BaseActivity activity, int requestCode, String mimeFilter, boolean allowMultiple, String configGeneric) {
		// ACTION_PICK_IMAGES does not exist below API 33, so an error is shown instead.
		if (android.os.Build.VERSION.SDK_INT < 33) {
			ErrorReporter.showError(activity, 20);
			return;
		}
		Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
		// Both branches set the same extras: the theme accent colour widened to long, and
		// selection kept in pick order.
		if (android.os.Build.VERSION.SDK_INT >= 35) {
			intent.putExtra("android.provider.extra.PICK_IMAGES_ACCENT_COLOR",
					(long) ResourceUtils.getColor(activity, ThemeAttrs.colorAccent));
			intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_IN_ORDER, true);
		} else {
			intent.putExtra("android.provider.extra.PICK_IMAGES_ACCENT_COLOR",
					(long) ResourceUtils.getColor(activity, ThemeAttrs.colorAccent));
			intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_IN_ORDER, true);
		}
		// Without allowMultiple no max extra is set, so the picker stays single-select; with it,
		// the platform's upper limit applies.
		if (allowMultiple) {
			intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, MediaStore.getPickImagesMaxLimit());
		}
		intent.setType(mimeFilter);
		// The result helpers read +2 replies from the data or the ClipData.
		activity.startActivityWithFallback(intent, requestCode + 2, 20);
	}

	public static void launchPhotoPickerDefault(BaseActivity activity, int requestCode, boolean allowMultiple) {
		launchPhotoPicker(activity, requestCode, "image/*", allowMultiple, "ImagePicker");
	}

	// ---- GET_CONTENT (system picker) ----

	public static void launchGetContent(BaseActivity activity, int requestCode, String type, boolean allowMultiple, String configGeneric) {
		// OPENABLE restricts results to Uris that can be opened as streams; the reply comes on the
		// base code.
		Intent intent = new Intent();
		intent.setAction("android.intent.action.GET_CONTENT");
		intent.addCategory("android.intent.category.OPENABLE");
		if (allowMultiple) {
			intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
		}
		intent.setType(type);
		activity.startActivityWithFallback(intent, requestCode, 20);
	}

	/**
	 * Default GET_CONTENT entry for images, used by the pre-Android 10 menu.
	 */
	public static void launchGetContentDefault(BaseActivity activity, int requestCode, boolean allowMultiple) {
		launchGetContent(activity, requestCode, "image/*", allowMultiple, "ImagePicker");
	}

	public static void launchGetContentWithConfig(BaseActivity activity, int requestCode, boolean allowMultiple, String configGeneric) {
		launchGetContent(activity, requestCode, "image/*", allowMultiple, configGeneric);
	}

	// ---- SAF image picker ----

	public static void startSafImagePicker(final BaseActivity activity, final int requestCode,
			final String type, boolean allowMultiple, String configGeneric) {
		final String nc = (configGeneric == null || configGeneric.isEmpty()) ? null : configGeneric + ".OpenUri";
		if (allowMultiple) {
			StorageHelper.showOpenDocumentsHelp(activity, new AlertDialogs.ConfirmCallback() {
				@Override public void onDismiss() {}
				@Override public void onAccept() {
					Intent intent = StorageHelper.createOpenMultipleIntent(nc, type);
					activity.startActivityForResultWithFallback(intent, requestCode + 1, 20, "saf-activity-error");
				}
			});
		} else {
			StorageHelper.showOpenDocumentHelp(activity, new AlertDialogs.ConfirmCallback() {
				@Override public void onDismiss() {}
				@Override public void onAccept() {
					Intent intent = StorageHelper.createOpenIntent(nc, type);
					activity.startActivityForResultWithFallback(intent, requestCode + 1, 20, "saf-activity-error");
				}
			});
		}
	}

	/**
	 * Default SAF entry for images under the "ImagePicker" tag, used by the Android 10 and later
	 * menu.
	 */
	public static void startSafImagePickerDefault(BaseActivity activity, int requestCode, boolean allowMultiple) {
		startSafImagePicker(activity, requestCode, "image/*", allowMultiple, "ImagePicker");
	}
}
