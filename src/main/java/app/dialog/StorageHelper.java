/*
 * Helper for the Storage Access Framework that builds open, create and tree picker intents,
 * classifies path strings and turns picked URIs into local file URIs or tree document URIs. On API
 * 29 and above, the picker builders seed their initial location from the URI stored under
 * "Storage."+name, which saveDocumentUri, saveTreeUri and collectUris write back after a pick. For
 * external SD cards, a tree URI for the volume root is tried first; if it is not writable, a
 * confirm dialog leads to requestVolumeTree and the result arrives later through the callback. The
 * multi-volume flow runs buildVolumeDialog, then RootOptionListener, requestTreeAccess,
 * UuidSelectedHandler and PickerRetryRunnable, then showVolumeSelection again, shrinking one
 * shared uuid map until it is empty. A static, per-language cache holds provider labels for
 * getDisplayPath.
 */
package app.dialog;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.activity2.BaseActivity;
import app.database.AppDatabase;
import app.errno.Errno;
import app.errno.ErrnoHandler;
import app.file.DocumentUtil;
import app.file.FileUtil;
import log.Log2;
import app.media.DeviceInfo;
import app.media.StorageUtils;
import res.DrawableIds;
import lib.exception.LException;
import lib.widget.ActionRow;
import lib.widget.ErrorReporter;
import lib.widget.OptionDialogBuilder;
import util.ResourceUtils;

/**
 * SAF (Storage Access Framework) の操作を提供するヘルパークラス。
 * パス判定・Intent構築・結果処理・ルートパーミッション管理・
 * 外部SDカード・ヘルプダイアログ・パス表示変換など。
 */
public abstract class StorageHelper {

	/**
	 * The same tag literal is used by UuidSelectedHandler, so the whole picker flow logs under one
	 * name.
	 */
	private static final String TAG = "StorageHelper";

	/**
	 * Every URI result in resolveUriToPath, convertVolumePath and requestVolumeTreeDirect passes
	 * through here, so each delivered value is logged with the label of the branch that produced
	 * it.
	 */
	private static void notifyResult(Uri uri, String trace, UriCallback callback) {
		Log2.log(TAG, trace + ": result=" + uri);
		callback.onUriResult(uri);
	}

	/**
	 * pathがローカルファイルのパスかどうかを判定する
	 */
	public static boolean isFilePath(String path) {

		// Because this is false for every input from API 29 on, isPathWritable and getDisplayPath
		// treat absolute paths as unusable there.
		if (Build.VERSION.SDK_INT >= 29) {
			// Q以降は絶対にpathがローカルファイルでない
			return false;
		}

		// Below API 29 any string starting with '/' qualifies; whether it exists is not checked
		// here.
		return  path.startsWith("/");
	}

	// パスが書き込み可能なディレクトリかどうかを判別する
	public static boolean isPathWritable(Context context,  String path,  boolean create) {
		// Content URIs are checked through the document provider, local paths through
		// java.io.File, and any other string is reported as not writable.
		if (isContentUri(path)) {
			// Downloads-provider documents are rejected by prefix alone, without querying the
			// provider.
			if (path.startsWith("content://com.android.providers.downloads.documents/")) {
				Log2.log(TAG, "isPathWritable: contentPath: " + path + ",downloads provider");
				return false;
			}

			try {
				Uri uri = Uri.parse(path);
				// The string is first resolved to a document URI, and writability is asked of
				// that; any exception from parsing, resolving or checking falls through to the
				// false result below.
				Uri fileUri = DocumentUtil.resolveDocument(context, uri);
				boolean writable = DocumentUtil.isWritable(context, fileUri);
				Log2.log(TAG, "isPathWritable: contentPath: " + path + "," + writable);
				return writable;
			} catch (Throwable e) {
				Log2.logError(e);
			}

			Log2.log(TAG, "isPathWritable: contentPath: " + path + ",error");
			return false;
		}
		else if (isFilePath(path)) {
			File dir = new File(path);
			// With create set, the directory is made first; an already-exists errno is expected
			// and not logged, other failures are logged, and the check below still runs.
			if (create) {
				try {
					FileUtil.mkdirs(dir);
				} catch (LException e) {
					if (Errno.errnoOf(e) != Errno.errExist) {
						Log2.logError(e);
					}
				}
			}

			try {
				Log2.log(TAG, "isPathWritable: localPath: " + path + "," + dir.exists() + "," + dir.isDirectory() + "," + dir.canWrite());
				// All three must hold, so an existing regular file or a read-only directory gives
				// false.
				return dir.exists() && dir.isDirectory() && dir.canWrite();
			} catch (Throwable e) {
				Log2.logError(e);
			}

			Log2.log(TAG, "isPathWritable: localPath: " + path + ",error");
			return false;
		}
		else {
			return false;
		}
	}

	/**
	 * 保存場所として使えるパスかどうかを判定する
	 */
	public static boolean isSupportedPath(String path) {
		if (Build.VERSION.SDK_INT >= 29) {
			// Q以降はサポートするのがcontent:のみ
			return path.startsWith("content://");
		}
		else {
			return path.startsWith("content://") || path.startsWith("/");
		}
	}

	public static LException withSafError(LException e) {
		String message = e.getMessage();
		// The exception counts as reportable unless its message contains one of three known
		// create-file failures; a null message counts as reportable, and createDocument's own "uri
		// == null" failure is therefore not reportable.
		boolean retry = message == null ||
				(!message.contains("Failed to build unique file") &&
				 !message.contains("Failed to create unique file") &&
				 !message.contains("uri == null"));

		// The same instance is tagged and returned, so callers can throw the result directly.
		e.setCode("saf-create-file-error");
		e.setReportable(retry);
		return e;
	}

	/**
	 * treeパスとfilePathからdocument uriを生成する。
	 * treeパスは external SDのuuidとルートパスの2つのフィールドからなる
	 */
	public static Uri buildTreeUri(String uuid, String path) {
		// The tree always starts at the volume root "uuid:" and the document id appends the
		// relative path; for example, uuid "1234-ABCD" and path "DCIM/x" give tree id "1234-ABCD:"
		// and document id "1234-ABCD:DCIM/x", while a null path gives the root document itself.
		Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", uuid + ":");
		return DocumentsContract.buildDocumentUriUsingTree(tree, uuid + ":" + (path == null ? "" : path));
	}

	// CREATE_DOCUMENT Intentを作る
	public static Intent createDocumentIntent(String name, String mime, String title) {
		// The title only pre-fills the file name; the mime type is set whatever its value.
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(mime);

		if (title != null) {
			// 初期ファイル名を指定する
			intent.putExtra(Intent.EXTRA_TITLE, title);
		}

		// The initial directory is the URI last stored under "Storage."+name, used only on API 29
		// and above and only when a non-empty value was saved; a value that fails to parse is
		// logged and the intent is still returned.
		if (Build.VERSION.SDK_INT >= 29 && name != null && ! name.isEmpty()) {
			// 初期ディレクトリを指定する
			String value = AppDatabase.getInstance().getString("Storage." + name, "");
			if (value != null && !value.isEmpty()) {
				try {
					Uri uri = Uri.parse(value);
					intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
				} catch (Throwable e) {
					Log2.logError(e);
				}
			}
		}

		return intent;
	}

	// OPEN_DOCUMENT Intentを作る
	public static Intent createOpenIntent(String name, String mime) {
		return  buildOpenDocumentIntent(name, mime, null);
	}

	// OPEN_DOCUMENT_TREE Intentを作る
	public static Intent createOpenTreeIntent(String name) {

		Log2.log(TAG, "ACTION_OPEN_DOCUMENT_TREE");

		// Here name is not a storage key but a tree URI string itself, and the picker starts at
		// that tree's root document.
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

		// Any failure to read the tree id is logged, and the intent goes out without an initial
		// location.
		if (Build.VERSION.SDK_INT >=  29 && name != null && name.startsWith("content://")) {
			try {
				Uri uri1 = Uri.parse(name);
				String docId = DocumentsContract.getTreeDocumentId(uri1);
				Uri uri2 = DocumentsContract.buildDocumentUriUsingTree(uri1, docId);
				if (uri2 != null) {
					intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri2);
				}
			} catch (Throwable e) {
				Log2.logError(e);
			}
		}

		return intent;
	}

	// 複数ファイルをOPEN_DOCUMENT Intentで選択出来る様にする
	public static Intent createOpenMultipleIntent(String name,  String mime) {
		return  buildOpenMultipleIntent(name, mime, null);
	}

	// 複数種類の複数ファイルをOPEN_DOCUMENT Intentで選択出来る様にする
	public static Intent createOpenIntentForTypes(String name,  String[] typeArray) {
		if (typeArray.length <= 0) {
			return buildOpenMultipleIntent(name, "*/*", null);
		}

		if (typeArray.length == 1) {
			return buildOpenMultipleIntent(name, typeArray[0], null);
		}

		return buildOpenMultipleIntent(name, null, typeArray);
	}

	// 永続的パーミッションを全て解除する
	public static void releaseAllPermissions(Context context) {
		// getPersistedPermissions returns an empty list on failure, in which case nothing is
		// released.
		List<UriPermission> list = getPersistedPermissions(context);
		releasePermissions(context, list);
	}

	public static void releasePermissions(Context context, List<UriPermission> list) {
		if (list != null && list.size() > 0) {
			ContentResolver resolver = context.getContentResolver();
			for (UriPermission permission : list) {
				Log2.log(TAG, "release " + permission.toString());
				try {
					// Each grant is released with exactly the modes it holds, and each release
					// sits in its own try block, so one failing URI does not stop the rest.
					int flags = 0;
					if (permission.isReadPermission()) flags |= Intent.FLAG_GRANT_READ_URI_PERMISSION;
					if (permission.isWritePermission()) flags |= Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
					resolver.releasePersistableUriPermission(permission.getUri(), flags);
				} catch (Throwable e) {
					Log2.logError(e);
				}
			}
			Log2.log(TAG, "released " + list.size() + " permissions");
		}
	}

	/**
	 * SAFのディレクトリ選択画面を出してuuidを返す
	 */
	public static void requestTreeAccess(BaseActivity activity, final UuidCallback callback) {
		// Only the root folder of a non-primary volume on the external storage provider is
		// accepted; every other pick shows the same error and the callback is not called.
		Log2.log(TAG, "ACTION_OPEN_DOCUMENT_TREE");

		final BaseActivity context = activity;
		final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		context.startActivityForResultWithCallback(intent, 7020, new BaseActivity.ActivityResultCallback() {
			@Override
			public void onResult(int resultCode, Intent data) {
				// A cancelled picker returns silently, with neither an error nor a callback.
				if (resultCode != Activity.RESULT_OK) {
					return;
				}

				Uri treeUri = data.getData();
				Log2.log(TAG, "treeUri=" + treeUri);

				if (treeUri == null || ! isExternalStorageUri(treeUri)) {
					Log2.log(TAG, "error: the external SD was not selected");
					ErrorReporter.showError(context, 38);
					return;
				}

				try {
					String docId = DocumentsContract.getTreeDocumentId(treeUri);
					// The first part of the tree id is taken as the volume uuid and the second as
					// the folder inside it, which must be empty for the root.
					String[] values = StorageUtils.splitDocumentId(docId);
					String uuid = values[0];
					if ("primary".equalsIgnoreCase(uuid)) {
						Log2.log(TAG, "error: the primary SD was selected");
						ErrorReporter.showError(context, 38);
						return;
					}

					if (values[1].length() > 0) {
						Log2.log(TAG, "error: non-root folder was selected");
						ErrorReporter.showError(context, 38);
						return;
					}

					// Persistable grants are taken before the callback runs, and exceptions from
					// the callback are logged here instead of reaching the outer error dialog.
					takePermissions(context, treeUri);

					try {
						callback.onUuidSelected(uuid);
					} catch (Throwable e) {
						Log2.logError(e);
					}
				} catch (Throwable e) {
					Log2.logError(e);
					Log2.log(TAG, "error: exception");
					ErrorReporter.showErrorWithException(context, 38, LException.wrap(e), true);
					return;
				}
			}

			@Override
			public void onError(Exception e) {
				// Failure to start the picker activity shows a generic error with a fixed detail
				// code.
				ErrorReporter.showErrorWithDetail(context, 20, "saf-activity-error");
			}
		});
	}

	/**
	 * ボリュームの一覧を示してアクセス許可を求めるダイアログを出す
	 */
	public static void showVolumePicker(BaseActivity activity, ArrayList list, Runnable callback) {
		// The list of VolumeInfo objects becomes a fresh uuid-to-description map; that map is
		// later shrunk in place by UuidSelectedHandler, and duplicate uuids collapse to one entry.
		final HashMap hashMap = new HashMap();
		for (Object object : list) {
			VolumeInfo info = (VolumeInfo) object;
			hashMap.put(info.uuid, info.description);
		}

		buildVolumeDialog(activity, hashMap, callback);
	}

	public static void showPermissionError(Context context,  String error_name,  Button button) {
		// For content URIs, the error carries an action whose attach clicks the given button;
		// local paths get the plain error without an action.
		if (isContentUri(error_name)) {
			LException e1 = new LException();
			e1.setCode("save-path-permission-error");

			e1.setAction(new ErrnoHandler() {
				@Override
				public int getCode() {
					return DrawableIds.actionIcon;
				}

				@Override
				public int getLevel() {
					return 396;
				}

				@Override
				public void attach(Context context) {
					button.callOnClick();
				}
			});

			ErrorReporter.showErrorWithException(context, 406, e1, false);
		}
		else {
			ErrorReporter.showError(context, 406);
		}
	}

	/**
	 * Read and write are taken in separate calls, so a grant lacking one mode still keeps the
	 * other; the logged binary flags show which succeeded, for example "1" for read only and "11"
	 * for both.
	 */
	public static void takePermissions(Context context, Uri uri) {
		int flags = 0;

		try {
			ContentResolver resolver = context.getContentResolver();
			resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			flags |= 1;
		} catch (Throwable e) {
			Log2.logError(e);
		}

		try {
			ContentResolver resolver = context.getContentResolver();
			resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			flags |= 2;
		} catch (Throwable e) {
			Log2.logError(e);
		}

		Log2.log(TAG, "takePersistableUriPermission: uri=" + uri + ",modeFlags=" + Integer.toBinaryString(flags));
	}

	static void deliverResult(Uri uri,  String trace,  UriCallback callback) {
		notifyResult(uri, trace, callback);
	}

	static void requestVolumeTree(BaseActivity activity,  String uuid,  String path,  UriCallback callback) {
		requestVolumeTreeDirect(activity, uuid, path, callback);
	}

	/**
	 * This is the re-entry point PickerRetryRunnable uses to show the dialog again with the
	 * already reduced map.
	 */
	static void showVolumeSelection(BaseActivity activity,  HashMap hashMap,  Runnable callback) {
		buildVolumeDialog(activity, hashMap, callback);
	}

	static boolean isExternalStorageUri(Uri uri) {
		// Determine whether the Uri authority is ExternalStorageProvider
		return isExternalStorageAuthority(uri);
	}

	/**
	 * Maps an absolute path under /storage/<uuid> of a mounted non-primary volume to a tree
	 * document URI; for example, "/storage/1234-ABCD/DCIM" gives uuid 1234-ABCD and relative
	 * "DCIM". It returns false only when no volume matches; true means a URI was delivered or a
	 * confirm dialog took over.
	 */
	private static boolean convertVolumePath(BaseActivity activity, Uri uri, String path, UriCallback callback) {
		Log2.log(TAG, "converter for Oreo");

		// pathを含むマウント済みの外部ボリュームのuuidと相対パスを探す
		String uuid = null;
		String relative = null;
		StorageManager manager = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
		if (manager != null) {
			try {
				List volumeList = manager.getStorageVolumes();
				Iterator iterator = volumeList.iterator();
				while (iterator.hasNext()) {
					StorageVolume volume = (StorageVolume) iterator.next();
					if (! volume.isPrimary() && "mounted".equals(volume.getState())) {
						String volumeUuid = volume.getUuid();
						if (volumeUuid != null) {
							String path2 = "/storage/" + volumeUuid;
							// After any trailing slash is stripped, the prefix test below requires
							// a '/' boundary, so "/storage/AB" does not match "/storage/ABC/x".
							if (path2.endsWith("/")) path2 = path2.substring(0, path2.length() - 1);
							if (path.equals(path2)) {
								uuid = volumeUuid;
								// An exact match means the volume root itself, so the relative
								// path is empty.
								relative = "";
								break;
							}
							else if (path.startsWith(path2 + "/")) {
								uuid = volumeUuid;
								relative = path.substring(path2.length() + 1);
								break;
							}
						}
					}
				}
			} catch (Throwable e) {
				Log2.logError(e);
			}
		}

		if (uuid == null) {
			return false;
		}

		Log2.log(TAG, "uuid=" + uuid + ",path=" + relative);
		try {
			Uri localtree = buildTreeUri(uuid, relative);
			// If a grant already covers the path, the URI is delivered at once; otherwise the
			// dialog below asks for root access, and the callback runs only if the user accepts
			// and the later tree pick succeeds.
			if (DocumentUtil.isWritable(activity, localtree)) {
				notifyResult(localtree, "converted to tree document uri #O", callback);
				return true;
			}
		} catch (Throwable e) {
			Log2.logError(e);
		}

		final BaseActivity context = activity;
		final String capturedUuid = uuid;
		final String capturedRelative = relative;
		final UriCallback capturedCallback = callback;

		AlertDialogs.showConfirmDialog(
			context,
			ResourceUtils.getString(context, 368),
			ResourceUtils.getString(context, 63),
			ResourceUtils.getString(context, 51),
			"https://www.vendor.example/photoeditor/help/lollipop-storage-root-access",
			new AlertDialogs.ConfirmCallback() {
				@Override
				public void onDismiss() {
				}

				@Override
				public void onAccept() {
					requestVolumeTree(context, capturedUuid, capturedRelative, capturedCallback);
				}
			},
			"StorageHelper.PickerRootOption");

		return true;
	}

	// 指定したuuidのボリュームのツリーアクセスを要求する
	private static void requestVolumeTreeDirect(BaseActivity activity, String uuid, String path, UriCallback callback) {
		// Unlike requestTreeAccess, any folder on the volume may be picked, but its volume must
		// equal requestedUuid; picking a different SD card shows the error and delivers nothing.
		Log2.log(TAG, "ACTION_OPEN_DOCUMENT_TREE for uuid=" + uuid);

		final BaseActivity context = activity;
		final String requestedUuid = uuid;
		final String requestedPath = path;

		final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		context.startActivityForResultWithCallback(intent, 7020, new BaseActivity.ActivityResultCallback() {
			@Override
			public void onResult(int resultCode, Intent data) {
				if (resultCode != -1) {
					return; // RESULT_OK
				}

				Uri treeUri = data.getData();
				Log2.log(TAG, "treeUri=" + treeUri);
				if (treeUri == null  ||  ! isExternalStorageUri(treeUri)) {
					Log2.log(TAG, "error: the external SD was not selected");
					ErrorReporter.showError(context, 38);
					return;
				}

				try {
					String docId = DocumentsContract.getTreeDocumentId(treeUri);
					String[] values = StorageUtils.splitDocumentId(docId);
					String uuid = values[0];
					if ("primary".equalsIgnoreCase(uuid)) {
						Log2.log(TAG, "error: the primary SD was selected");
						ErrorReporter.showError(context, 38);
						return;
					}

					if (! requestedUuid.equals(uuid)) {
						Log2.log(TAG, "error: the external SD was not selected: requestedUuid(" + requestedUuid + ") != uuid(" + uuid + ")");
						ErrorReporter.showError(context, 38);
						return;
					}

					// The delivered URI is built from the originally requested path, not from the
					// picked folder, and grants are persisted only when that URI proves writable.
					Uri localtree = buildTreeUri(uuid, requestedPath);
					if (DocumentUtil.isWritable(context, localtree)) {
						takePermissions(context, treeUri);

						deliverResult(localtree, "converted to tree document uri", callback);
					}
					else {
						Log2.log(TAG, "error: not writable");
						ErrorReporter.showError(context, 38);
					}
				} catch (Throwable e) {
					Log2.logError(e);
					Log2.log(TAG, "error: exception");
					ErrorReporter.showErrorWithException(context, 38, LException.wrap(e), true);
					return;
				}
			}

			@Override
			public void onError(Exception e) {
				ErrorReporter.showErrorWithDetail(context, 20, "saf-activity-error");
			}
		});
	}

	/**
	 * OPEN_DOCUMENT Intentを構築する（単一MIME or MIME_TYPES配列対応）
	 */
	private static Intent buildOpenDocumentIntent(String name, String mime, String[] typeArray) {
		// A single mime takes precedence over the type array, and with neither any type is
		// allowed; the initial location uses the same "Storage."+name lookup as
		// createDocumentIntent.
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		if (mime != null) {
			intent.setType(mime);
		} else if (typeArray != null) {
			intent.setType("*/*");
			intent.putExtra(Intent.EXTRA_MIME_TYPES, typeArray);
		} else {
			intent.setType("*/*");
		}

		if (Build.VERSION.SDK_INT >= 29 && name != null && ! name.isEmpty()) {
			String value = AppDatabase.getInstance().getString("Storage." + name, "");
			if (value != null && !value.isEmpty()) {
				try {
					Uri uri = Uri.parse(value);
					intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
				} catch (Throwable e) {
					Log2.logError(e);
				}
			}
		}

		return intent;
	}

	/**
	 * OPEN_DOCUMENT Intentを構築する（ALLOW_MULTIPLE + 単一MIME or MIME_TYPES配列対応）
	 */
	private static Intent buildOpenMultipleIntent(String name,  String mime,  String[] typeArray) {
		// This is the same as buildOpenDocumentIntent but allows several picks; collectUris reads
		// them back from ClipData or getData.
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

		if (mime != null) {
			intent.setType(mime);
		} else if (typeArray != null) {
			intent.setType("*/*");
			intent.putExtra(Intent.EXTRA_MIME_TYPES, typeArray);
		} else {
			intent.setType("*/*");
		}

		if (Build.VERSION.SDK_INT >= 29 && name != null && ! name.isEmpty()) {
			String value = AppDatabase.getInstance().getString("Storage." + name, "");
			if (value != null && !value.isEmpty()) {
				try {
					Uri uri = Uri.parse(value);
					intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
				} catch (Throwable e) {
					Log2.logError(e);
				}
			}
		}

		return intent;
	}

	/**
	 * The message lists one line per volume as "uuid (description)", leaving out the parentheses
	 * when the description is null. Lines follow HashMap iteration order, and the listener
	 * receives this same map instance, which UuidSelectedHandler shrinks as grants succeed.
	 */
	private static void buildVolumeDialog(BaseActivity activity, HashMap hashMap, Runnable runnable) {
		final BaseActivity context = activity;
		final HashMap finalArrayList = hashMap;
		final Runnable finalCallback = runnable;
		final OptionDialogBuilder builder = new OptionDialogBuilder(context);

		String message = ResourceUtils.getString(context, 368);
		message += "\n\n";

		for (Object object : hashMap.entrySet()) {
			Map.Entry entry = (Map.Entry) object;
			message += (String) entry.getKey();
			if (entry.getValue() != null) {
				message += " (" + (String) entry.getValue() + ")";
			}
			message += "\n";
		}

		builder.setMessage(message);

		builder.setButtonText(1, ResourceUtils.getString(context, 51));
		// RootOptionListener acts only on position 0; the other button just closes the dialog.
		builder.setButtonText(0, ResourceUtils.getString(context, 48));

		builder.setItemClickListener(new RootOptionListener(context,  finalArrayList,  finalCallback));

		builder.show();
	}

	/**
	 * On API 30 and above, no help is shown and onAccept runs immediately, with its exceptions
	 * logged; below that, the help page chosen depends on whether the level is 29.
	 */
	public static void showCreateDocumentHelp(Context context, final AlertDialogs.ConfirmCallback callback) {
		if (Build.VERSION.SDK_INT >= 30) {
			try {
				callback.onAccept();
			} catch (Exception e) {
				Log2.logError(e);
			}
			return;
		}

		String title = ResourceUtils.getString(context, 367);
		String urlString = Build.VERSION.SDK_INT >= 29 ? "https://www.vendor.example/photoeditor/help/q-saf-create-document" : "https://www.vendor.example/photoeditor/help/l-saf-create-document";

		AlertDialogs.showConfirmDialog(
				context,
				title,
				ResourceUtils.getString(context, 63),
				ResourceUtils.getString(context, 51),
				urlString,
				callback,
				"StorageHelper.CreateDocumentOption");
	}

	/**
	 * This follows the same API 30 shortcut and API 29 page choice as showCreateDocumentHelp,
	 * under its own dialog key.
	 */
	public static void showOpenDocumentHelp(Context context, final AlertDialogs.ConfirmCallback callback) {
		if (Build.VERSION.SDK_INT >= 30) {
			try {
				callback.onAccept();
			} catch (Exception e) {
				Log2.logError(e);
			}
			return;
		}

		String title = ResourceUtils.getString(context, 367);
		String urlString = Build.VERSION.SDK_INT >= 29 ? "https://www.vendor.example/photoeditor/help/q-saf-open-document" : "https://www.vendor.example/photoeditor/help/l-saf-open-document";

		AlertDialogs.showConfirmDialog(
				context,
				title,
				ResourceUtils.getString(context, 63),
				ResourceUtils.getString(context, 51),
				urlString,
				callback,
				"StorageHelper.OpenDocumentOption");
	}

	/**
	 * This follows the same API 30 shortcut and API 29 page choice as showCreateDocumentHelp, for
	 * the tree picker.
	 */
	public static void showPickerHelp(Context context, final AlertDialogs.ConfirmCallback callback) {
		if (Build.VERSION.SDK_INT >= 30) {
			try {
				callback.onAccept();
			} catch (Exception e) {
				Log2.logError(e);
			}
			return;
		}

		String title = ResourceUtils.getString(context, 367);
		String urlString = Build.VERSION.SDK_INT >= 29 ? "https://www.vendor.example/photoeditor/help/q-saf-open-document-tree" : "https://www.vendor.example/photoeditor/help/l-saf-open-document-tree";

		AlertDialogs.showConfirmDialog(
				context,
				title,
				ResourceUtils.getString(context, 63),
				ResourceUtils.getString(context, 51),
				urlString,
				callback,
				"StorageHelper.PickerOption");
	}

	/**
	 * SAFの選択のヘルプページを表示する。
	 */
	public static void showOpenDocumentsHelp(final Context context,
											 final AlertDialogs.ConfirmCallback callback) {
		// Same pattern as showOpenDocumentHelp, with an extra line of explanation added to the
		// title.
		if (Build.VERSION.SDK_INT >= 30) {
			try {
				callback.onAccept();
			} catch (Exception e) {
				Log2.logError(e);
			}
			return;
		}

		String title = ResourceUtils.getString(context, 367) + "\n\n" + ResourceUtils.getString(context, 369);
		String urlString = Build.VERSION.SDK_INT >= 29 ? "https://www.vendor.example/photoeditor/help/q-saf-open-document" : "https://www.vendor.example/photoeditor/help/l-saf-open-document";

		AlertDialogs.showConfirmDialog(
				context,
				title,
				ResourceUtils.getString(context, 63),
				ResourceUtils.getString(context, 51),
				urlString,
				callback,
				"StorageHelper.OpenDocumentsOption");
	}

	/**
	 * SAFで選択したURIをlocal pathまたはtree document uriに変換する。
	 */
	public static void resolveUriToPath(final BaseActivity activity, final Uri uri, final UriCallback callback) {
		// Each branch ends in exactly one notifyResult, except the external SD branch, which may
		// hand off to a dialog and call back later.
		Log2.log(TAG, "uri=" + uri);

		// With SAF disabled, or on API 29 and above, the URI is returned unchanged.
		if (!AppSettings.isSafEnabled()) {
			notifyResult(uri, "SAF disabled", callback);
			return;
		}
		else if(Build.VERSION.SDK_INT >= 29) {
			// Q以降は直接File APIでアクセスする為のpathへの変換をサポートしない
			notifyResult(uri, "Direct SDCard access disabled" , callback);
			return;
		}
		else if (isExternalStorageAuthority(uri)) {
			// ExternalStorageProvider

			try {
				final String docId = DocumentsContract.getDocumentId(uri);
				final String[] values = StorageUtils.splitDocumentId(docId);
				final String uuid = values[0];

				// Primary storage becomes a file URI under the external storage directory; for
				// example, relative part "DCIM/a.jpg" gives "<external dir>/DCIM/a.jpg", and an
				// empty part gives the directory itself.
				if ("primary".equalsIgnoreCase(uuid)) {
					String file_path;
					if (values[1].length() <= 0) {
						file_path = Environment.getExternalStorageDirectory().getAbsolutePath();
					}
					else {
						file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + values[1];
					}

					notifyResult(Uri.fromFile(new File(file_path)), "converted to local path", callback);
				}
				else {
					// External SD card

					try {
						// For another volume, an already writable tree URI is delivered directly;
						// otherwise the user is asked for root access and the URI arrives later
						// through requestVolumeTree.
						Uri treeUri = buildTreeUri(uuid, values[1]);
						if (DocumentUtil.isWritable(activity, treeUri)) {
							notifyResult(treeUri, "converted to tree document uri ##", callback);
							return;
						}
					} catch (Throwable e) {
						Log2.logError(e);
					}

					final BaseActivity context = activity;
					final UriCallback capturedCallback = callback;

					AlertDialogs.showConfirmDialog(
						context,
						ResourceUtils.getString(context, 368),
						ResourceUtils.getString(context, 63),
						ResourceUtils.getString(context, 51),
						"https://www.vendor.example/photoeditor/help/lollipop-storage-root-access",
						new AlertDialogs.ConfirmCallback() {
							@Override
							public void onDismiss() {
							}

							@Override
							public void onAccept() {
								requestVolumeTree(context, uuid, values[1], capturedCallback);
							}
						},
						"StorageHelper.PickerRootOption");
				}
			} catch (Throwable e) {
				// Any failure in this branch falls back to delivering the original URI.
				Log2.logError(e);

				notifyResult(uri, "error", callback);
			}
		}
		else {
			// not ExternalStorageProvider

			final String mPath = StorageUtils.getRealPathLegacy(activity, uri);

			if (mPath == null  ||  ! mPath.startsWith("/")) {
				notifyResult(uri, "uri is not local path", callback);
				return;
			}

			File capturedFile = null;
			String canonicalPath = null;
			try {
				capturedFile = new File(mPath);
				// getCanonicalPath resolves symbolic links and "..", so a path that reaches
				// primary storage through a link still matches below.
				canonicalPath = capturedFile.getCanonicalPath();
			} catch (Throwable e) {
				Log2.logError(e);
			}

			// canonical pathが元のpathと異なる場合だけ保持する
			String mCanonicalPath = null;
			if (canonicalPath == null || canonicalPath.equals(mPath)) {
			}
			else {
				mCanonicalPath = canonicalPath;
			}

			Log2.log(TAG, "local path=" + mPath + ",canonical path=" + mCanonicalPath);

			String externalDir = Environment.getExternalStorageDirectory().getAbsolutePath();

			// This matches the directory itself or anything below it at a '/' boundary; the file
			// URI always uses the original path, even when only the canonical form matched.
			if (mPath.equals(externalDir) || mPath.startsWith(externalDir + "/")) {
				notifyResult(Uri.fromFile(new File(mPath)), "uri is primary sd", callback);
			}
			else if (mCanonicalPath != null && (mCanonicalPath.equals(externalDir) || mCanonicalPath.startsWith(externalDir + "/"))) {
				notifyResult(Uri.fromFile(new File(mPath)), "uri is primary sd", callback);
			}
			else {
				// The canonical form, when it differs, is tried against mounted SD volumes; if no
				// volume matches, the original URI is delivered.
				if (!convertVolumePath(activity, uri, mCanonicalPath == null ? mPath : mCanonicalPath, callback)) {
					notifyResult(uri, "uri is not external sd path", callback);
				}
				return;
			}
		}
	}

	// ディレクトリのpathの中にドキュメントを作成してそのUriを返す
	public static Uri createDocument(Context context, String path, String mime, String displayName) throws LException {
		// The directory string is resolved to a document URI first; if that gives null, creation
		// is skipped and the null-uri error below is thrown. Both failure paths add the path and
		// name and pass through withSafError.
		Uri uri = null;

		try {
			Uri pathUri = Uri.parse(path);
			Uri directoryUri = DocumentUtil.resolveDocument(context, pathUri);
			if (directoryUri != null) {
				uri = DocumentsContract.createDocument(context.getContentResolver(), directoryUri, mime, displayName);
			}
		} catch (Throwable e) {
			Log2.logError(e);
			LException e2 = LException.wrap(e);
			e2.addDetail("path=" + path + ",displayName=" + displayName);
			throw withSafError(e2);
		}

		if (uri == null) {
			LException e = new LException("DocumentsContract.createDocument() failed: uri == null");
			e.addDetail("path=" + path + ",displayName=" + displayName);
			Log2.logError(e);
			throw withSafError(e);
		}

		return uri;
	}

	/**
	 * An empty list is returned instead of throwing when the resolver query fails.
	 */
	public static List getPersistedPermissions(Context context) {
		try {
			ContentResolver resolver = context.getContentResolver();
			return resolver.getPersistedUriPermissions();
		} catch (Exception e) {
			Log2.logError(e);
		}
		return new ArrayList();
	}

	/**
	 * On API 29 and above, the picked URI is recorded as the next initial location for name; on
	 * every level it is returned, and it is null if the intent carried none.
	 */
	public static Uri saveDocumentUri(String name, Intent intent) {
		Uri uri = intent.getData();

		if (Build.VERSION.SDK_INT >= 29 && name != null && ! name.isEmpty()) {
			if (uri != null) {
				AppDatabase.getInstance().putString("Storage." + name, uri.toString());
			}
		}

		return uri;
	}

	// pathを表示用の文字列に変換する
	public static String getDisplayPath(Context context, String path) {
		// Content URIs render as "<provider app label>:<tree document id>", with "***" when no
		// label is found; if parsing or lookup throws, the raw string is returned.
		if (isContentUri(path)) {
			try {
				Uri uri = Uri.parse(path);
				String volume_name = resolveVolumeName(context, uri);
				String docId = DocumentsContract.getTreeDocumentId(uri);
				return (volume_name != null ? volume_name : "***") + ":" + docId;

			} catch (Throwable e) {
				Log2.logError(e);
				return path;
			}
		}
		else if (isFilePath(path)) {
			return path;
		}
		else {
			// invalid path
			return ResourceUtils.getString(context, 390);
		}
	}

	/**
	 * 接続されているstorage volumeを一覧化する
	 */
	public static ArrayList listVolumes(Context context) {
		// Only mounted, non-primary volumes that have a uuid are listed, each with path
		// /storage/<uuid>, using the same rule as convertVolumePath; after an exception, the
		// volumes found so far are returned.
		final ArrayList list = new ArrayList();

		final StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		if (manager != null) {
			try {
				List volumeList = manager.getStorageVolumes();
				for (Object object : volumeList) {
					StorageVolume volume = (StorageVolume) object;
					if (! volume.isPrimary() && "mounted".equals(volume.getState())) {
						String uuid = volume.getUuid();
						if (uuid != null) {
							String path = "/storage/" + uuid;
							if (path.endsWith("/")) {
								path = path.substring(0, path.length() - 1);
							}

							list.add(new VolumeInfo(uuid, path, volume.getDescription(context)));
						}
					}
				}
			} catch (Throwable e) {
				Log2.logError(e);
			}
		}

		return list;
	}

	/**
	 * The label cache below is valid only for this language, and it starts as "en".
	 */
	private static String currentLanguage = "en";
	/**
	 * This static cache maps provider authority to app label; a null label is cached too, so a
	 * failed lookup is not repeated until the language changes.
	 */
	private static final HashMap volumeNameCache = new HashMap();

	// authorityのアプリ名を言語ごとにキャッシュして返す
	private static String resolveVolumeName(Context context, Uri uri) {
		if (uri == null) return null;

		String authority = uri.getAuthority();
		if (authority == null) {
			return null;
		}

		String lang = null;
		Locale locale = ResourceUtils.getLocale(context.getResources().getConfiguration());
		if (locale != null)  lang = locale.getLanguage();
		// A missing or empty language falls back to "en", and any change clears the whole cache so
		// labels reload in the new language.
		if (lang == null || lang.isEmpty()) {
			lang = "en";
		}

		if (! currentLanguage.equals(lang)) {
			currentLanguage = lang;
			volumeNameCache.clear();
		}

		if (volumeNameCache.containsKey(authority)) {
			return (String) volumeNameCache.get(authority);
		}

		String applicationLabel = DeviceInfo.getAppLabel(context, authority);
		volumeNameCache.put(authority, applicationLabel);
		return applicationLabel;
	}

	/**
	 * This is the tree-picker counterpart of saveDocumentUri, with the same key and the same API
	 * 29 condition.
	 */
	public static Uri saveTreeUri(String name,  Intent intent) {
		Uri uri = intent.getData();

		if (Build.VERSION.SDK_INT >= 29 && name != null && ! name.isEmpty()) {
			if (uri != null) {
				AppDatabase.getInstance().putString("Storage." + name, uri.toString());
			}
		}

		return uri;
	}

	/**
	 * Returns the string to keep as a save location: a local path for primary storage below API
	 * 29, otherwise the tree URI with grants taken. It returns null when there is no URI, or when
	 * a Downloads tree was picked below API 30, in which case a dialog is shown instead.
	 */
	public static String handleTreeResult(Context context, Intent intent, Runnable onNothingToDo) {
		Uri mUri = intent.getData();
		Log2.log(TAG, "treeUri=" + mUri);
		if (mUri == null) {
			return null;
		}

		String uriString = mUri.toString();

		// For example, a primary tree with relative part "Pictures" becomes "<external
		// dir>/Pictures"; SD card trees stay content URIs, and a parse failure keeps the URI
		// string.
		if (Build.VERSION.SDK_INT < 29 && isExternalStorageUri(mUri)) {
			// Q未満はプライマリストレージをローカルファイルパスに変換する
			try {
				String docId = DocumentsContract.getTreeDocumentId(mUri);
				String[] values = StorageUtils.splitDocumentId(docId);

				String uuid = values[0];
				Log2.log(TAG, "treeUri=" + mUri + ",docId=" + docId);

				if ("primary".equalsIgnoreCase(uuid)) {
					String path;
					if (values[1].length() <= 0) {
						path = Environment.getExternalStorageDirectory().getAbsolutePath();
					}
					else {
						path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + values[1];
					}

					uriString = path;
				}
			} catch (Throwable e) {
				Log2.logError(e);
			}
		}

		if (isContentUri(uriString)) {
			if (Build.VERSION.SDK_INT < 30  &&  mUri.toString().startsWith("content://com.android.providers.downloads.documents/")) {
				// Construct dialog
				final OptionDialogBuilder builder = new OptionDialogBuilder(context);
				builder.setMessage(ResourceUtils.getString(context, 370));
				builder.setButtonText(0, ResourceUtils.getString(context, 48));

				// Construct custom content view
				final ActionRow solutionRow = new ActionRow(context);
				solutionRow.addTextButton(
					ResourceUtils.getString(context, 62),
					DrawableIds.helpIcon,
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							final String urlString = "https://www.vendor.example/photoeditor/help/q-saf-open-document-tree-downloads";
							AppLinks2.openUrl(context, urlString);
						}
					});

				// The proceed button appears only when onNothingToDo is given, and it closes the
				// dialog before running it.
				if (onNothingToDo != null) {
					solutionRow.addTextButton(
						ResourceUtils.getString(context, 63),
						DrawableIds.proceedIcon,
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								builder.dismissDialog();
								try {
									onNothingToDo.run();
								} catch (Exception e) {
									Log2.logError(e);
								}
							}
						});
				}

				builder.setContentViewWithDivider(solutionRow, false);

				builder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
					@Override
					public void onItemClick(OptionDialogBuilder dialog, int position) {
						dialog.dismissDialog();
					}
				});

				builder.show();

				return null;
			}

			// Grants are taken only for content results; a converted local path skips this step.
			takePermissions(context, mUri);
		}

		return uriString;
	}

	/**
	 * OPEN_DOCUMENT Intentの戻り値から選択されたUriを集める（複数選択）
	 */
	public static ArrayList collectUris(String name,  Intent intent) {
		ArrayList list = new ArrayList();


		// A single pick arrives in getData and is added even when null; multiple picks come in
		// ClipData, where items without a URI are skipped.
		ClipData clipData = intent.getClipData();
		if (clipData == null) {
			list.add(intent.getData());
		}
		else {
			for (int i = 0, n = clipData.getItemCount(); i < n; ++i) {
				ClipData.Item item = clipData.getItemAt(i);
				Uri uri = item.getUri();
				if (uri != null) {
					list.add(uri);
				}
			}
		}

		// Only the first URI is remembered as the next initial location for name.
		if (Build.VERSION.SDK_INT >= 29 && name != null && ! name.isEmpty() && list.size() > 0) {
			Uri uri = (Uri) list.get(0);
			if (uri != null) {
				AppDatabase.getInstance().putString("Storage." + name, uri.toString());
			}
		}

		return list;
	}

	/**
	 * This is a plain prefix test on the string; nothing is parsed.
	 */
	public static boolean isContentUri(String path) {
		if (Build.VERSION.SDK_INT >= 29) {
			// Q以降はcontent://をチェックする
			return path.startsWith("content://");
		}
		else {
			return path.startsWith("content://");
		}
	}

	private static boolean isExternalStorageAuthority(Uri uri) {
		return "com.android.externalstorage.documents".equals(uri.getAuthority());
	}

	/**
	 * UUID コールバック
	 */
	public interface UuidCallback {
		/**
		 * UUIDが選択された
		 */
		void onUuidSelected(String uuid);
	}

	/**
	 * URI コールバック
	 */
	public interface UriCallback {
		/**
		 * URIが解決された
		 */
		void onUriResult(Uri uri);
	}

	/**
	 * ボリューム情報
	 */
	public static class VolumeInfo {
		/**
		 * For volumes from listVolumes, this is the uuid that appears as the first part of the
		 * volume's tree document ids.
		 */
		public final String uuid;
		public final String path;
		public final String description;

		public VolumeInfo(String uuid, String path, String description) {
			this.uuid = uuid;
			this.path = path;
			// Empty descriptions are stored as null, so the volume dialog leaves out the
			// parenthesized part.
			this.description = description == null || description.isEmpty() ? null : description;
		}

		public boolean isPathInVolume(String checkPath) {
			// A '/' boundary is required and only strict descendants match; for example, path
			// "/storage/AB" matches "/storage/AB/x" but not "/storage/AB" or "/storage/ABC".
			if (checkPath == null) return false;
			final String relative = path + "/";
			if (checkPath.startsWith(relative)) return true;
			return false;
		}

		@Override
		public String toString() {
			return "uuid=" + uuid + ",path=" + path + ",name=" + description;
		}
	}
}
