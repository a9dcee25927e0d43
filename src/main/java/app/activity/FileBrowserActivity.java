/*
 * Lists the folders and supported image files of one directory under external storage as a list or
 * a grid. A picked file or set of files is either returned to the caller as URIs or opened in
 * PhotoViewActivity, and a long press offers delete and share. Every navigation goes through
 * navigateTo, which hands loadDirectoryContents to a busy-dialog controller; that step fills and
 * sorts the shared fileItems list, and the dismiss callback copies the list into a FileGridAdapter
 * and updates the path bar. Sort order, sort target, layout, last folder and a per-caller scroll
 * position live in AppDatabase under keys that initPrefKeys must build before anything reads them.
 * Multi-selection state is held by the adapter, and each folder load or mode change clears it.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import ads.AdBannerView;
import app.adapter.ScrollMemory;
import app.adapter.ThumbnailAdapter;
import app.color.metadata.ExifHandler;
import metadata.TagTable;
import app.database.AppDatabase;
import app.dialog.AlertDialogs;
import app.dialog.AppSettings;
import app.file.FileUtil;
import image.ImageLoader;
import app.intent.IntentHelper;
import app.media.DeviceInfo;
import app.media.StorageUtils;
import app.pdf.ScaleModes;
import app.provider.ProviderHelper;
import app.storage.Formats;
import app.storage.NaturalOrder;
import app.storage.Template;
import lib.exception.LException;
import lib.image.bitmap.LBitmapCodec;
import lib.widget.BusyDialogController;
import lib.widget.CheckableLayout;
import lib.widget.DividerView;
import lib.widget.ErrorReporter;
import lib.widget.OptionDialogBuilder;
import lib.widget.QuickActionPopup;
import lib.widget.ToastHelper;
import lib.widget.ViewFactory;
import lib.widget.ViewUtils;
import log.Log2;
import res.ColorRes;
import res.DimenIds;
import res.DrawableIds;
import res.ViewIds;
import util.ResourceUtils;

/**
 * The activity is its own click and long-click listener for the grid, so both handlers must look
 * up the item by position in the adapter that is current at that moment.
 */
public class FileBrowserActivity extends BaseActivity 
	implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Replaced by a new instance whenever navigateTo rebuilds, and set to null in onDestroy, which
	 * is why lifecycle methods test it before use.
	 */
	private FileGridAdapter adapter;
	private GridView gridView;

	private ImageButton refreshButton;
	private ImageButton layoutButton;
	private ImageButton sortButton;
	private ImageButton selectButton;
	private Button shareButton;
	private ImageButton parentButton;
	private TextView pathText;

	private LinearLayout selectionActions;
	private Button selectAllButton;
	private Button clearSelectionButton;

	private AdBannerView bannerView;

	/**
	 * AppDatabase keys built by initPrefKeys from the optional CONFIG extra, so differently
	 * configured launches keep separate folder, position, sort and layout settings.
	 */
	private String lastDirKey;
	private String lastPosKey;
	private String sortKey;
	private String sortModeKey;
	private String layoutKey;
	/**
	 * Taken from the CALLER_ID extra; when non-null, the scroll position is saved as
	 * "callerId|position" and is restored only for the same caller.
	 */
	private String callerId;

	/**
	 * Cell size in pixels from computeColumnWidth, used both as the grid column width and as the
	 * square target size for thumbnails.
	 */
	private int columnWidth;
	/**
	 * True only when the select toggle may be shown: a launch with no action, or GET_CONTENT with
	 * EXTRA_ALLOW_MULTIPLE set.
	 */
	private boolean allowMultiple = false;
	private boolean multiSelectionOn = false;
	/**
	 * setLayoutMode acts only on a change, so the starting value decides whether onResume's
	 * restored mode does any work.
	 */
	private int layoutMode = 0; // 0=list, 1=grid

	/**
	 * Written only by loadDirectoryContents; while it is null, the first load falls back to the
	 * saved last folder.
	 */
	private File currentDir = null;
	/**
	 * onPause saves this under lastDirKey and then sets it to null, so a second pause with no load
	 * in between writes nothing.
	 */
	private String currentDirPath = null;
	/**
	 * One of the SORT_* specs plus "dir" or "file"; both are reread from AppDatabase on each
	 * resume and passed to FileComparator.
	 */
	private String sortSpec = "";
	private String sortTarget = "";
	/**
	 * Position from a matching caller record; the first load that does not restore scroll memory
	 * applies it when above 0, and navigateTo then sets it to -1.
	 */
	private int lastPosition = 0;
	/**
	 * Filled by loadDirectoryContents and re-sorted in place by keywordLoader; the adapter
	 * receives a copy of its contents through setItems.
	 */
	private final ArrayList fileItems = new ArrayList();
	/**
	 * Keeps the scroll position of a folder, keyed by its path, when a subfolder is opened, so the
	 * parent button can return to it.
	 */
	private final ScrollMemory scrollMemory = new ScrollMemory();
	/**
	 * Extensions, each with a leading dot, that a file needs in order to be listed. They are
	 * matched against the lowercased result of getFileExtension.
	 */
	private final HashMap supportedTypes = new HashMap();
	private final ExifHandler metadataReader = new ExifHandler();
	/**
	 * Read once; loadDirectoryContents pulls any folder outside this path back to it, and
	 * navigateTo disables the parent button when it is reached.
	 */
	private final String rootPath = StorageUtils.getExternalStoragePathWith(null);

	private static final int LAYOUT_LIST = 0;
	private static final int LAYOUT_GRID = 1;

	/**
	 * Stored as an int: 2 shows hidden entries, and any other value, 0 included, hides them.
	 */
	private static final String PREF_SHOW_HIDDEN = "Options.ShowHiddenFiles";

	/**
	 * Specs take the form "field:direction"; keywordLoader tests the "keyword:" prefix, and
	 * FileComparator maps each spec to a mode and a direction.
	 */
	private static final String SORT_NAME_ASC = "name:asc";
	private static final String SORT_NAME_DESC = "name:desc";
	private static final String SORT_TIME_ASC = "time:asc";
	private static final String SORT_TIME_DESC = "time:desc";
	private static final String SORT_SIZE_ASC = "size:asc";
	private static final String SORT_SIZE_DESC = "size:desc";
	private static final String SORT_KEYWORD_ASC = "keyword:asc";
	private static final String SORT_KEYWORD_DESC = "keyword:desc";

	private static final String LAYOUT_NAME_LIST = "list";
	private static final String LAYOUT_NAME_GRID = "grid";

	/**
	 * Base of every per-browser key. A CONFIG name adds a segment: the name "Pick" turns the sort
	 * key into "FileBrowser.Pick.Sort".
	 */
	private static final String DB_FILEBROWSER_PREFIX = "FileBrowser.";

	/**
	 * Registered as enabled, so it handles every back press. With checked files in multi-selection
	 * mode it asks through a menu dialog before finishing; in every other case it finishes at
	 * once.
	 */
	private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
		@Override
		public void handleOnBackPressed() {
			if (multiSelectionOn && (adapter.getCheckedCount() > 0)) {
				AlertDialogs.showMenuDialog(FileBrowserActivity.this, 
						ResourceUtils.getString(FileBrowserActivity.this, 214), false, 
						new AlertDialogs.ConfirmCallback() {
							@Override
							public void onDismiss() { }
							@Override
							public void onAccept() { finish(); }
						}, "FileBrowser");
			}
			else {
				finish();
			}
		}
	};

	@Override
	public boolean isSupportedRequest(int errorCode) {
		return ActivityHelper.isSupportedRequest(this, errorCode);
	}

	@Override
	public List getRequiredPermissions() {
		return ActivityHelper.getRequiredPermissions(this);
	}

	/**
	 * Recomputes the cell size after a screen change. The grid's column width always follows the
	 * new size, but the adapter is reattached only when updateColumnWidth reports a real change.
	 * Reattaching drops recycled cells, so the cells are rebuilt with the new row height.
	 */
	@Override
	public void onScreenMetricChanged() {
		super.onScreenMetricChanged();
		int size = columnWidth = computeColumnWidth();
		gridView.setColumnWidth(size);
		FileGridAdapter fileAdapter = adapter;
		if (fileAdapter != null) {
			fileAdapter.updateContext(this);
			if (adapter.updateColumnWidth(this, columnWidth)) {
				gridView.setAdapter(adapter);
			}
		}
	}

	@Override
	public View getContentView() {
		return bannerView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Default filter of common still-image types; a concrete image MIME type in the intent can
		// replace it below.
		supportedTypes.put(".jpg", Boolean.TRUE);
		supportedTypes.put(".jpeg", Boolean.TRUE);
		supportedTypes.put(".png", Boolean.TRUE);
		supportedTypes.put(".gif", Boolean.TRUE);
		supportedTypes.put(".bmp", Boolean.TRUE);
		supportedTypes.put(".webp", Boolean.TRUE);

		Intent intent = getIntent();
		String action = intent.getAction();

		// A GET_CONTENT intent takes multi-select from its extras, and any other action turns
		// multi-select off. A launch without an action allows the toggle, but selection still
		// starts off.
		if (action != null) {
			if (Intent.ACTION_GET_CONTENT.equals(action)) {
				allowMultiple = intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
				if (allowMultiple) {
					multiSelectionOn = intent.getBooleanExtra(
							"FileBrowserActivity.extra.MULTI_SELECTION_ON", false);
				}
				else {
					multiSelectionOn = false;
				}
			}
			else {
				allowMultiple = false;
			}
		} else {
			allowMultiple = true;
		}

		String type = intent.getType();
		if ((type != null) && type.startsWith("image/")) {
			String subtype = type.substring(6);
			if (!subtype.equals("*")) {
				LBitmapCodec.ImageFormat ft = LBitmapCodec.formatFromMimeType(type);
				if (ft != LBitmapCodec.ImageFormat.UNKNOWN) {
					String ext = LBitmapCodec.extension(ft);
					supportedTypes.clear();
					supportedTypes.put(ext, Boolean.TRUE);
				}
			}
		}

		String prefName = intent.getStringExtra("FileBrowserActivity.extra.CONFIG");
		// Must come before the caller record is read below and before onResume reads the sort and
		// layout keys.
		initPrefKeys(prefName);

		String cid = intent.getStringExtra("FileBrowserActivity.extra.CALLER_ID");
		callerId = cid;
		// The record is used only when it starts with this caller id followed by '|'. With id "A",
		// the record "A|12" gives position 12, while "AB|12" is ignored. A number that fails to
		// parse is logged, and the position stays 0.
		if (cid != null) {
			int nc = cid.length();
			String posRecord = AppDatabase.getInstance().getString(lastPosKey, null);
			if ((posRecord != null) && (posRecord.length() > nc) 
					&& posRecord.startsWith(cid) && (posRecord.charAt(nc) == '|')) {
				try {
					lastPosition = Integer.parseInt(posRecord.substring(nc + 1));
				}
				catch (Exception ex) {
					Log2.logError(ex);
				}
			}
		}

		ViewGroup parentView = getContentLayout();
		getAppBar().bindTitle(ResourceUtils.getString(this, 214));

		int padding = ResourceUtils.dpToPx(this, 2);
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

		// Three stacked rows sit above the grid: control buttons, selection actions and the path
		// bar. The grid and the banner are added to the parent directly below them.
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		parentView.addView(mainLayout);

		// controlLayout
		LinearLayout controlLayout = new LinearLayout(this);
		controlLayout.setOrientation(LinearLayout.HORIZONTAL);
		controlLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		mainLayout.addView(controlLayout);

		// selectionActions (shown only in multi-select mode)
		selectionActions = new LinearLayout(this);
		selectionActions.setOrientation(LinearLayout.HORIZONTAL);
		selectionActions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		mainLayout.addView(selectionActions);

		// pathLayout
		LinearLayout pathLayout = new LinearLayout(this);
		pathLayout.setOrientation(LinearLayout.HORIZONTAL);
		pathLayout.setGravity(Gravity.CENTER_VERTICAL);
		pathLayout.setPadding(0, padding, 0, 0);
		mainLayout.addView(pathLayout);

		// refreshButton
		int minBtnWidth = ResourceUtils.dpToPx(this, DeviceInfo.getScreenSizeClass(this) <= 2 ? 48 : 64);
		ColorStateList iconColor = ResourceUtils.getIconTintList(this);

		refreshButton = ViewUtils.createImageButton(this);
		refreshButton.setMinimumWidth(minBtnWidth);
		refreshButton.setImageDrawable(ResourceUtils.getTintedDrawable(this, DrawableIds.ic_refresh, iconColor));
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Null reloads the current folder with a new adapter and does not restore scroll
				// memory.
				navigateTo(null, true, false);
			}
		});
		controlLayout.addView(refreshButton, rowParams);

		// layoutButton
		layoutButton = ViewUtils.createImageButton(this);
		layoutButton.setMinimumWidth(minBtnWidth);
		layoutButton.setImageDrawable(ResourceUtils.getTintedDrawable(this, 
				(layoutMode == LAYOUT_LIST) ? DrawableIds.ic_list : DrawableIds.ic_grid, iconColor));
		layoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips between the two modes; setLayoutMode also stores the choice.
				setLayoutMode((layoutMode == LAYOUT_LIST) ? LAYOUT_GRID : LAYOUT_LIST);
			}
		});
		controlLayout.addView(layoutButton, rowParams);

		// sortButton
		sortButton = ViewUtils.createImageButton(this);
		sortButton.setMinimumWidth(minBtnWidth);
		sortButton.setImageDrawable(ResourceUtils.getTintedDrawable(this, DrawableIds.ic_sort, iconColor));
		sortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSortOptions();
			}
		});
		controlLayout.addView(sortButton, rowParams);

		// selectButton (toggles multi-selection behavior)
		selectButton = ViewUtils.createImageButton(this);
		selectButton.setMinimumWidth(minBtnWidth);
		selectButton.setImageDrawable(ResourceUtils.getToggleDrawable(this, DrawableIds.ic_select));
		selectButton.setSelected(false);
		selectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggling the mode always clears any checked files.
				applySelectionMode(!multiSelectionOn);
			}
		});
		controlLayout.addView(selectButton, rowParams);
		selectButton.setVisibility(allowMultiple ? View.VISIBLE : View.GONE);

		// shareButton (Done button in multi-selection mode)
		shareButton = ViewUtils.createButton(this);
		shareButton.setSingleLine(true);
		shareButton.setEllipsize(TextUtils.TruncateAt.END);
		shareButton.setText(ResourceUtils.getString(this, 84));
		shareButton.setSelected(false);
		// Done in multi-selection mode: it returns a file URI for each checked file, in the order
		// the adapter's checked list holds them.
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList checkedList = adapter.getCheckedItems();
				ArrayList uriList = new ArrayList();
				for (File f : (ArrayList<File>) checkedList) {
					uriList.add(Uri.fromFile(f));
				}
				finishWithFiles(uriList);
			}
		});
		controlLayout.addView(shareButton, rowParams);
		// Stays hidden and disabled until applySelectionMode shows it; handlers enable it only
		// while at least one file is checked.
		shareButton.setVisibility(View.GONE);
		shareButton.setEnabled(false);

		// selectAllButton (multi-selection mode only, inside selectionActions)
		selectAllButton = ViewUtils.createButton(this);
		selectAllButton.setText(ResourceUtils.getString(this, 233));
		selectAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectAll();
			}
		});
		selectionActions.addView(selectAllButton, rowParams);

		// clearSelectionButton (multi-selection mode only, inside selectionActions)
		clearSelectionButton = ViewUtils.createButton(this);
		clearSelectionButton.setText(ResourceUtils.getString(this, 234));
		clearSelectionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearSelection();
			}
		});
		selectionActions.addView(clearSelectionButton, rowParams);

		// parentButton
		parentButton = ViewUtils.createImageButton(this);
		parentButton.setMinimumWidth(minBtnWidth);
		parentButton.setImageDrawable(ResourceUtils.getDrawable(this, DrawableIds.ic_folder_up));
		parentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Navigation clears the selection, so leaving the folder with files checked is
				// refused with an info message.
				if (multiSelectionOn && (adapter.getCheckedCount() > 0)) {
					ErrorReporter.showInfo(FileBrowserActivity.this, 235);
				}
				else {
					// getParentFile is null at the filesystem root; loadDirectoryContents then
					// stays on the current folder. Passing true restores the scroll position saved
					// when this folder was entered.
					File parentDir = currentDir.getParentFile();
					navigateTo(parentDir, true, true);
				}
			}
		});
		pathLayout.addView(parentButton);

		// pathText
		pathText = ViewUtils.createTextView(this);
		pathText.setSingleLine(true);
		pathText.setEllipsize(TextUtils.TruncateAt.START);
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		textParams.leftMargin = padding;
		textParams.rightMargin = padding;
		pathLayout.addView(pathText, textParams);

		// homeButton
		androidx.appcompat.widget.AppCompatImageButton homeButton = ViewUtils.createImageButton(this);
		homeButton.setMinimumWidth(minBtnWidth);
		homeButton.setImageDrawable(ResourceUtils.getDrawable(this, DrawableIds.ic_home));
		homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (multiSelectionOn && (adapter.getCheckedCount() > 0)) {
					ErrorReporter.showInfo(FileBrowserActivity.this, 235);
				}
				else {
					// Jumps to the external storage root without restoring scroll memory.
					File topDir = new File(StorageUtils.getExternalStoragePathWith(null));
					navigateTo(topDir, true, false);
				}
			}
		});
		pathLayout.addView(homeButton);

		// gridView
		columnWidth = computeColumnWidth();
		gridView = ViewFactory.createGridView(this);
		gridView.setColumnWidth(columnWidth);
		gridView.setNumColumns(1);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setHorizontalSpacing(0);
		gridView.setVerticalSpacing(0);
		gridView.setFastScrollEnabled(true);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);
		// The first load from onResume fills this adapter without replacing it, because that call
		// does not ask for a rebuild.
		adapter = new FileGridAdapter(this, columnWidth);
		gridView.setAdapter(adapter);
		
		// A zero height with weight 1 lets the grid take the space left above the banner.
		parentView.addView(gridView, new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, 
								0, 1f));

		// Create AdBannerView
		bannerView = new AdBannerView(this);
		parentView.addView(bannerView, 
							new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT, 
									LinearLayout.LayoutParams.WRAP_CONTENT));
		
		attachBanner(bannerView);

		// Runs after every view exists, because it touches the buttons, the selection row, the
		// adapter and the grid.
		applySelectionMode(multiSelectionOn);

		// register onBackPressed callback
		getOnBackPressedDispatcher().addCallback(this, backCallback);
	}

	/**
	 * Roughly a third of the screen width, capped at 160dp. A 360dp screen gives 360 / 3.2 =
	 * 112.5, which truncates to 112dp. An 800dp screen gives 250, which is capped to 160dp.
	 */
	private int computeColumnWidth() {
		float screenWidthDp = DeviceInfo.getScreenWidthDp(this);
		int preferredWidthDp = (int) Math.min(screenWidthDp / 3.2f, 160);
		return ResourceUtils.dpToPx(this, preferredWidthDp);
	}

	@Override
	protected void onDestroy() {
		// After this, adapter is null, and later callbacks that test it skip their adapter work.
		if (adapter != null) {
			adapter.destroy();
			adapter = null;
		}
		bannerView.destroyBanner();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (currentDirPath != null) {
			AppDatabase.getInstance().putString(lastDirKey, currentDirPath);
			currentDirPath = null;
		}
		if (callerId != null) {
			AppDatabase.getInstance().putString(lastPosKey, callerId + "|" + gridView.getFirstVisiblePosition());
		}
		if (adapter != null) {
			adapter.pauseImages();
		}
		bannerView.pauseBanner();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sort and layout are read back on every resume. The load that follows keeps the adapter
		// and skips scroll memory, so a pending lastPosition from onCreate gets applied.
		sortSpec = AppDatabase.getInstance().getString(sortKey, SORT_NAME_ASC);
		sortTarget = AppDatabase.getInstance().getString(sortModeKey, "dir");
		setLayoutMode(AppDatabase.getInstance().getString(layoutKey, LAYOUT_NAME_LIST).equals(LAYOUT_NAME_GRID) 
				? LAYOUT_GRID : LAYOUT_LIST);
		if (adapter != null) {
			adapter.resumeImages();
		}
		navigateTo(null, false, false);
		bannerView.resumeBanner();
	}

	@Override
	protected void onStop() {
		// Stops the image loader; the next onResume calls resumeImages on the same adapter.
		if (adapter != null) {
			adapter.destroyImages();
		}
		super.onStop();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		CheckableLayout checkableView = (CheckableLayout) view;

		// In multi-selection mode, files toggle their check, and folders open only while nothing
		// is checked. In single selection, folders open and a file ends the browse through
		// finishWithUri.
		if (multiSelectionOn) {
			// multi selection mode on
			if (!adapter.isFileAt(position)) {
				// a folder is tapped
				if (adapter.getCheckedCount() > 0) {
					// A folder can never stay checked, so its check is undone and the user is told
					// that navigation is blocked while files are checked.
					adapter.setCheckedAt(position, false);
					checkableView.setChecked(false);
					ErrorReporter.showInfo(this, 235);
				}
				else {
					FileItem fi = (FileItem) parent.getAdapter().getItem(position);
					File folder = fi.file;
					if (folder.canRead()) {
						// Saves the scroll position of the folder being left, so going back up can
						// restore it.
						scrollMemory.save(gridView, currentDirPath);
						navigateTo(folder, true, false);
					}
					else {
						ErrorReporter.showError(this, 28);
					}
				}
			}
			else {
				// a file is tapped
				if (adapter.isCheckedAt(position)) {
					adapter.setCheckedAt(position, false);
					checkableView.setChecked(false);
				}
				else {
					adapter.setCheckedAt(position, true);
					checkableView.setChecked(true);
				}
				// Done is enabled only while at least one file is checked.
				boolean enableShareButton = adapter.getCheckedCount() > 0;
				shareButton.setEnabled(enableShareButton);
			}
		}
		else {
			// single selection mode
			FileItem fi = (FileItem) parent.getAdapter().getItem(position);
			File file = fi.file;
			if (file.isDirectory()) {
				if (file.canRead()) {
					scrollMemory.save(gridView, currentDirPath);
					navigateTo(file, true, false);
				}
				else {
					ErrorReporter.showError(this, 28);
				}
			}
			else {
				finishWithUri(Uri.fromFile(file));
			}
		}
	}

	@Override
	public boolean onItemLongClick(final AdapterView parent, View view, 
											int position, long id) {
		// Collects the files the popup will act on. Folders get no popup, but the method still
		// returns true so the long press counts as handled.
		CheckableLayout checkableView = (CheckableLayout) view;
		final ArrayList files = new ArrayList();

		if (multiSelectionOn) {
			if (!adapter.isFileAt(position)) {
				// The tapped one is a folder, do nothing
				return true;
			}
			else {
				if (!adapter.isCheckedAt(position)) {
					adapter.setCheckedAt(position, true);
					checkableView.setChecked(true);
				}
				boolean enableShareButton = adapter.getCheckedCount() > 0;
				shareButton.setEnabled(enableShareButton);
				// Copies the checked files at this moment, so later selection changes don't alter
				// what the popup acts on.
				files.addAll(adapter.getCheckedItems());
			}
		}
		else {
			FileItem fi = (FileItem) parent.getAdapter().getItem(position);
			File file = fi.file;
			if (file.isDirectory()) {
				return true;
			}
			files.add(file);
		}


		// Item id 0 leads to confirmDelete and id 1 to openImages, as the listener below checks.
		final QuickActionPopup.ActionItem[] menuItems = {
				new QuickActionPopup.ActionItem(0, 
						ResourceUtils.getString(this, 74)), 
				new QuickActionPopup.ActionItem(1, 
						ResourceUtils.getString(this, 78)), 
		};

		QuickActionPopup popupMenu = new QuickActionPopup(this);
		popupMenu.showList(menuItems, new QuickActionPopup.ItemClickListener() {
			@Override
			public void onItemClick(QuickActionPopup popupMenu, int result0) {
				if (result0 == 0) {
					confirmDelete(files);
				}
				else if (result0 == 1) {
					openImages(files);
				}
			}
		});
		// Anchored at the horizontal centre of the pressed cell.
		popupMenu.showAt(view, view.getWidth() / 2, 0);
		return true;
	}

	/**
	 * The only place the mode is switched. It always disables Done and clears every check, then
	 * invalidates the grid so visible cells redraw as unchecked.
	 */
	private void applySelectionMode(boolean enabled) {
		multiSelectionOn = enabled;

		selectButton.setSelected(enabled);

		// Done button only appears in multi-selection mode
		shareButton.setVisibility(multiSelectionOn ? View.VISIBLE : View.GONE);
		shareButton.setEnabled(false);

		selectionActions.setVisibility(multiSelectionOn ? View.VISIBLE : View.GONE);

		// Always clear selection when mode changes
		adapter.clearChecked();
		gridView.invalidateViews();
	}

	private void clearSelection() {
		// Clears the checks in the adapter, redraws the visible cells and disables Done.
		adapter.clearChecked();
		gridView.invalidateViews();
		shareButton.setEnabled(false);
	}

	private void selectAll() {
		// Select only files (not folders)
		adapter.selectAllFiles();
		// Done is enabled only if the folder held at least one file.
		gridView.invalidateViews();
		shareButton.setEnabled(adapter.getCheckedCount() > 0);
	}

	private void confirmDelete(final ArrayList files) {
		// An empty list shows nothing. One file puts its name in the message, and several files
		// put their count. Only button 0 starts deleteSelected.
		if (files.size() <= 0) {
			return;
		}
		Template p;
		if (files.size() == 1) {
			p = new Template(ResourceUtils.getString(this, 237));
			p.putValue("filename", "" + ((File)files.get(0)).getName());
		}
		else {
			p = new Template(ResourceUtils.getString(this, 238));
			p.putValue("n", "" + files.size());
		}
		final OptionDialogBuilder alertDialog = new OptionDialogBuilder(this);
		alertDialog.setTitle(ResourceUtils.getString(this, 74));
		alertDialog.setMessage(p.render());
		alertDialog.setButtonText(1, ResourceUtils.getString(this, 51));
		alertDialog.setButtonText(0, ResourceUtils.getString(this, 74));
		alertDialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onItemClick(OptionDialogBuilder alertDialog, int result0) {
				alertDialog.dismissDialog();
				if (result0 == 0) {      // DELETE
					deleteSelected(files);
				}
			}
		});
		alertDialog.show();
	}

	/**
	 * Deletes in the background, counting successes in counts[0] and failures in counts[1]. If
	 * nothing failed, the dismiss callback reloads at once. Otherwise it shows a summary: five
	 * files with two failures give n=5, nsuccess=3, nerror=2. After any failure, the folder
	 * reloads only when the summary is dismissed and at least one delete succeeded.
	 */
	private void deleteSelected(final ArrayList list) {
		final int[] counts = new int[2];	// 0:success, 1:error
		final BusyDialogController x = new BusyDialogController(this);
		x.setDismissCallback(new BusyDialogController.DismissCallback() {
			@Override
			public void onDismissed(BusyDialogController vx) {
				final int nSuccess = counts[0];
				final int nError = counts[1];
				if (nError == 0) {
					// All successful
					navigateTo(null, true, false);
				}
				else {
					final Template p = new Template(ResourceUtils.getString(FileBrowserActivity.this, 239));
					p.putValue("n", "" + list.size());
					p.putValue("nsuccess", "" + nSuccess);
					p.putValue("nerror", "" + nError);

					final OptionDialogBuilder dialog = new OptionDialogBuilder(FileBrowserActivity.this);
					dialog.setMessage(p.render());
					dialog.setButtonText(0, ResourceUtils.getString(FileBrowserActivity.this, 48));
					dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
						@Override
						public void onItemClick(OptionDialogBuilder alertDialog, int result0) {
							alertDialog.dismissDialog();
						}
					});
					if (nSuccess > 0) {
						dialog.setDismissListener(new OptionDialogBuilder.OnDismissListener() {
							@Override
							public void onDismiss(OptionDialogBuilder alertDialog) {
								// At least one file was successfully deleted
								navigateTo(null, true, false);
							}
						});
					}
					dialog.show();
				}
			}
		});
		x.runInBackground(new Runnable() {
			@Override
			public void run() {
				for (File f : (ArrayList<File>) list) {
					try {
						// A failed delete is logged and counted, and continue skips both the
						// success count and the media-store update.
						FileUtil.delete(f);
					}
					catch (LException ex) {
						Log2.logError(ex);
						counts[1] += 1;
						continue;
					}
					counts[0] += 1;
					// A deleted file is also removed from the media store by its absolute path.
					StorageUtils.deleteImageFromMediaStore(FileBrowserActivity.this, f.getAbsolutePath());
				}
			}
		});
	}

	private void openImages(ArrayList files) {
		if (files.size() <= 0) {
			return;
		}

		if (files.size() == 1) {
			File file = (File)files.get(0);
			String mimeType = StorageUtils.getMimeType(this, Uri.fromFile(file));
			if (mimeType == null) {
				mimeType = "image/unknown";
			}
			Uri uri = ProviderHelper.getInstance().createUri(file.getPath(), null, mimeType);
			if (uri != null) {
				IntentHelper.shareUri(this, mimeType, uri);
			}
			else {
				ErrorReporter.showError(this, 404);
			}
		}
		else {
			ArrayList shareItems = new ArrayList();
			for (File file : (ArrayList<File>)files) {
				String mimeType = StorageUtils.getMimeType(this, Uri.fromFile(file));
				if (mimeType == null) {
					mimeType = "image/unknown";
				}
				shareItems.add(new ProviderHelper.ShareItem(file.getPath(), mimeType));
			}
			// createUris fills each item's uri field, and the fields are read back only after it
			// reports success.
			if (ProviderHelper.getInstance().createUris(shareItems)) {
				ArrayList uris = new ArrayList();
				for (ProviderHelper.ShareItem item : (ArrayList<ProviderHelper.ShareItem>) shareItems) {
					uris.add(item.uri);
				}
				IntentHelper.shareUris(this, "image/*", uris);
			} else {
				ErrorReporter.showError(this, 404);
			}
		}
	}

	private void finishWithUri(Uri uri) {
		// Pauses thumbnails first. A GET_CONTENT caller gets RESULT_OK with the URI as data, and
		// any other action gets RESULT_CANCELED; both then finish. With no action, the browser
		// stays open and PhotoViewActivity shows the file.
		if (adapter != null) {
			adapter.pauseImages();
		}
		String action = getIntent().getAction();

		if (action != null) {
			if (Intent.ACTION_GET_CONTENT.equals(action)) {
				Intent callbackIntent = new Intent();
				callbackIntent.setData(uri);
				setResult(RESULT_OK, callbackIntent);
			}
			else {
				setResult(RESULT_CANCELED, new Intent());
			}
			finish();
		}
		else {
			Intent intent = new Intent(this, PhotoViewActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(uri);
			intent.putExtra("FROM_MAIN_ACTIVITY", true);
			startActivity(intent);
		}
	}

	/**
	 * Same routing as finishWithUri for several files. One URI goes in the data field and more
	 * than one in EXTRA_STREAM; an empty list still returns RESULT_OK with no data. With no
	 * action, PhotoViewActivity is opened with its OPEN_MULTIPLE action.
	 */
	private void finishWithFiles(ArrayList uris) {
		if (adapter != null) {
			adapter.pauseImages();
		}
		String action = getIntent().getAction();

		if (action != null) {
			if (Intent.ACTION_GET_CONTENT.equals(action)) {
				Intent callbackIntent = new Intent();
				int nUris = uris.size();
				if (nUris == 1) {
					callbackIntent.setData((Uri)uris.get(0));
				}
				else if (nUris > 1) {
					callbackIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
				}
				setResult(RESULT_OK, callbackIntent);
			}
			else {
				setResult(RESULT_CANCELED, new Intent());
			}
			finish();
		}
		else {
			Intent intent = new Intent(this, PhotoViewActivity.class);
			intent.setAction("PhotoViewActivity.OPEN_MULTIPLE");
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			intent.putExtra("FROM_MAIN_ACTIVITY", true);
			startActivity(intent);
		}
	}

	private void initPrefKeys(String prefName) {
		// A null or empty name uses the plain prefix. The name "Pick" gives keys such as
		// "FileBrowser.Pick.LastDir".
		String prefix = (prefName == null || prefName.isEmpty()) ? DB_FILEBROWSER_PREFIX : 
				DB_FILEBROWSER_PREFIX + prefName + ".";
		lastDirKey = prefix + "LastDir";
		lastPosKey = prefix + "LastPos";
		sortKey = prefix + "Sort";
		sortModeKey = prefix + "SortMode";
		layoutKey = prefix + "Layout";
	}

	private void setLayoutMode(int mode) {
		// Does nothing when the mode is unchanged. Otherwise it updates the icon and the adapter's
		// view type, and uses one column for the list or AUTO_FIT columns of columnWidth for the
		// grid. The choice is stored as "list" or "grid".
		if (layoutMode != mode) {
			layoutMode = mode;
			int drawableId = (mode == LAYOUT_LIST) ? DrawableIds.ic_list : DrawableIds.ic_grid;
			layoutButton.setImageDrawable(ResourceUtils.getDrawable(this, drawableId));

			adapter.setViewType(layoutMode);

			if (layoutMode == LAYOUT_LIST) {
				gridView.setNumColumns(1);
			}
			else {
				gridView.setNumColumns(GridView.AUTO_FIT);
			}
			AppDatabase.getInstance().putString(layoutKey, (layoutMode == LAYOUT_LIST) ? LAYOUT_NAME_LIST : LAYOUT_NAME_GRID);
		}
	}

	/**
	 * A null dir reloads the current folder. rebuildAdapter swaps in a new adapter before the
	 * items are set. restorePosition restores the scroll memory saved for the loaded path; without
	 * it, a pending lastPosition above 0 is applied once.
	 */
	private void navigateTo(final File dir, final boolean rebuildAdapter, final boolean restorePosition) {
		BusyDialogController x = new BusyDialogController(this);
		x.setDismissCallback(new BusyDialogController.DismissCallback() {
			@Override
			public void onDismissed(BusyDialogController vx) {
				shareButton.setEnabled(false);
				// Every load drops the selection, both checks and Done, whether or not the adapter
				// is rebuilt.
				adapter.clearChecked();
				if (rebuildAdapter) {
					ThumbnailAdapter oldAdapter = adapter;
					adapter = new FileGridAdapter(FileBrowserActivity.this, columnWidth);
					adapter.setViewType(layoutMode);
					gridView.setAdapter(adapter);
					// The old adapter is destroyed only after the grid holds the new one.
					if (oldAdapter != null) oldAdapter.destroy();
				}
				adapter.setItems(fileItems);
				if (restorePosition) {
					scrollMemory.restore(gridView, currentDirPath);
				}
				else if (lastPosition > 0) {
					ViewFactory.scrollToPosition(gridView, lastPosition);
				}
				lastPosition = -1;

				// determine whether to enable the parent button
				String absPath = currentDir.getAbsolutePath();
				// With no storage root, the filesystem root counts as the top. At the top, the
				// parent button is disabled.
				String topPath = (rootPath != null) ? rootPath : "/";
				if (absPath.equals(topPath)) {
					parentButton.setEnabled(false);
				}
				else {
					parentButton.setEnabled(true);
				}
				pathText.setText(currentDir.getPath());
			}
		});
		x.runInBackground(new Runnable() {
			@Override
			public void run() {
				loadDirectoryContents(dir);
			}
		});
	}

	public static boolean isShowHiddenFiles() {
		// Only the stored value 2 means that hidden entries are shown.
		return AppDatabase.getInstance().getInt(PREF_SHOW_HIDDEN, 0) == 2;
	}

	public static void setShowHiddenFiles(Context context, boolean show) {
		AppDatabase.getInstance().putInt(PREF_SHOW_HIDDEN, show ? 2 : 0);
	}

	/**
	 * Synchronized on the activity, as is the re-sort in showSortOptions, so the two never touch
	 * fileItems at once. The folder is chosen in this order: the given dir, then the current dir,
	 * then the saved last dir, then the storage root. When hidden files are off, a hidden folder
	 * or one holding .nomedia is replaced by the root.
	 */
	private synchronized void loadDirectoryContents(File dir) {
		boolean showHidden = isShowHiddenFiles();
		if (dir == null) dir = currentDir;
		currentDir = dir;
		if (currentDir == null) {
			String lastDir = AppDatabase.getInstance().getString(lastDirKey, 
										StorageUtils.getExternalStoragePathWith(null));
			currentDir = new File(lastDir);
		}
		if (!showHidden && (StorageUtils.isHiddenPath(currentDir.getAbsolutePath()) 
					|| (new File(currentDir, ".nomedia")).exists())) {
			currentDir = new File(StorageUtils.getExternalStoragePathWith(null));
		}
		if (rootPath != null) {
			String currentPath = currentDir.getAbsolutePath();
			// Path prefixes alone are not enough. With root "/storage/emulated/0", the path
			// "/storage/emulated/0x" fails both tests and is reset to the root, while
			// "/storage/emulated/0/DCIM" passes.
			if (!currentPath.equals(rootPath)
					&& !currentPath.startsWith(rootPath + "/")) {
				currentDir = new File(rootPath);
			}
		}
		currentDirPath = currentDir.getAbsolutePath();
		Locale loc = ResourceUtils.getLocale(this);
		DateFormat dtFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, loc);

		fileItems.clear();

		// listFiles returns null for an unreadable folder or a path that is not a folder, which
		// leaves the list empty.
		File[] children = currentDir.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				File f = children[i];
				String name = f.getName();
				if (name.equals(".") || name.equals("..")) {
					continue;
				}
				if (!showHidden && name.startsWith(".")) { continue; }

				if (f.isDirectory()) {
					// Unless hidden files are shown, a subfolder holding .nomedia is left out.
					if (showHidden || !(new File(f, ".nomedia")).exists()) {
						String info = dtFormat.format(Long.valueOf(f.lastModified())) + "  " + Formats.formatSize(f.length());
						fileItems.add(new FileItem(f, name, name.toLowerCase(loc), info));
					}
				} else {
					// Locale.US keeps extension matching independent of the device language, such
					// as Turkish dotted and dotless i.
					String ext = StorageUtils.getFileExtension(f.getPath()).toLowerCase(Locale.US);
					if (supportedTypes.containsKey(ext)) {
						String info = dtFormat.format(Long.valueOf(f.lastModified())) + "  " + Formats.formatSize(f.length());
						fileItems.add(new FileItem(f, name, name.toLowerCase(loc), info));
					}
				}
			}
		}

		// Sorting runs here inside the lock, before the dismiss callback copies the list.
		keywordLoader.run();
	}

	/**
	 * Keywords are read only for keyword sorts, and only for items not yet tried, so re-sorting
	 * the same items never repeats metadata reads. fileItems is then sorted in place with the
	 * current sortSpec and sortTarget.
	 */
	private final Runnable keywordLoader = new Runnable() {
		@Override
		public void run() {
			boolean hint = !sortSpec.startsWith("keyword:");
			if (!hint) {
				Locale locale = ResourceUtils.getLocale(FileBrowserActivity.this);
				for (FileItem item : (ArrayList<FileItem>)fileItems) {
					if (!item.keywordLoaded) {
						item.keywordLoaded = true;
						item.keyword = extractKeyword(item.file, locale);
					}
				}
			}
			fileItems.sort(new FileComparator(sortSpec, sortTarget));
		}
	};

	/**
	 * Returns null for anything that is not a file, for files without a Keywords tag, for a blank
	 * first line and for any read error, which is logged. Otherwise it returns the first line of
	 * the value, trimmed and lowercased: " Beach \nSunset" gives "beach". The search stops at the
	 * first Keywords tag.
	 */
	private String extractKeyword(File file, Locale locale) {
		if (!file.isFile()) {
			return null;
		}
		try {
			metadataReader.load(this, Uri.fromFile(file));
			TagTable tagTable = metadataReader.getTagTable();
			for (TagTable.TagEntry tag : (List<TagTable.TagEntry>)(tagTable.getEntries())) {
				String name = tag.getName();
				if ("Keywords".equals(name)) {
					String value = tag.getValue();
					String first = value.split("\n")[0];
					first = first.trim();
					if (first.length() > 0) {
						return first.toLowerCase(locale);
					}
					break;
				}
			}
		}
		catch (Throwable t) {
			Log2.logError(t);
		}
		return null;
	}

	/**
	 * Builds two radio groups from parallel label and value arrays and tags each button with its
	 * value. On button 0, the tags are read back and saved, and fileItems is re-sorted in the
	 * background under the activity lock. The result is then pushed to the adapter without
	 * reloading the folder.
	 */
	private void showSortOptions() {
		ScrollView sv = new ScrollView(this);
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setMinimumWidth(ResourceUtils.dpToPx(this, 280));
		sv.addView(linearLayout);

		final int radioTypeWH = RadioGroup.LayoutParams.WRAP_CONTENT;
		final int verticalSpacingDp = 4;
		RadioGroup.LayoutParams radioParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, radioTypeWH, 1f);

		// Ordering
		final RadioGroup orderGroup = new RadioGroup(FileBrowserActivity.this);
		orderGroup.setOrientation(LinearLayout.VERTICAL);
		linearLayout.addView(orderGroup);

		String labels1[] = {
			ResourceUtils.getString(this, 241), 
			ResourceUtils.getString(this, 242), 
			ResourceUtils.getString(this, 243), 
			ResourceUtils.getString(this, 244), 
			ResourceUtils.getString(this, 247), 
			ResourceUtils.getString(this, 248), 
			ResourceUtils.getString(this, 249), 
			ResourceUtils.getString(this, 250), 
		};

		final String values1[] = {
			SORT_NAME_ASC, 
			SORT_NAME_DESC, 
			SORT_TIME_ASC, 
			SORT_TIME_DESC, 
			SORT_SIZE_ASC, 
			SORT_SIZE_DESC, 
			SORT_KEYWORD_ASC,
			SORT_KEYWORD_DESC,
		};
		int selected1 = 0;
		for (int i = 0; i < labels1.length; i ++) {
			int orderId = View.generateViewId();
			// The first button is always preselected, and the one matching sortSpec takes over, so
			// an unknown stored spec leaves name ascending checked.
			if ((i == 0) || values1[i].equals(sortSpec)) {selected1 = orderId;}

			androidx.appcompat.widget.AppCompatRadioButton radioButton = ViewUtils.createCenteredCompoundView(this);
			radioButton.setId(orderId);
			radioButton.setText(labels1[i]);
			radioButton.setTag(values1[i]);
			orderGroup.addView(radioButton, radioParams);
		}
		orderGroup.check(selected1);

		// separator
		View divider = new DividerView(FileBrowserActivity.this);
		int separatorPadding = ResourceUtils.dpToPx(FileBrowserActivity.this, verticalSpacingDp);
		divider.setPadding(0, separatorPadding, 0, separatorPadding);
		linearLayout.addView(divider);

		// Group order
		final RadioGroup modeGroup = new RadioGroup(FileBrowserActivity.this);
		modeGroup.setOrientation(LinearLayout.VERTICAL);
		linearLayout.addView(modeGroup);

		String labels2[] = {
			ResourceUtils.getString(this, 252), 
			ResourceUtils.getString(this, 253), 
		};
		final String values2[] = {
			"dir", 
			"file", 
		};
		int selected2 = 0;
		for (int i = 0; i < labels2.length; i ++) {
			int orderId = View.generateViewId();
			// Same preselection rule for the grouping: "dir" is checked unless sortTarget is
			// "file".
			if ((i == 0) || values2[i].equals(sortTarget)) {
				selected2 = orderId;
			}

			androidx.appcompat.widget.AppCompatRadioButton radioButton = ViewUtils.createCenteredCompoundView(this);
			radioButton.setId(orderId);
			radioButton.setText(labels2[i]);
			radioButton.setTag(values2[i]);
			modeGroup.addView(radioButton, radioParams);
		}
		modeGroup.check(selected2);

		// show dialog
		final OptionDialogBuilder dialog = new OptionDialogBuilder(this);
		dialog.setTitle(ResourceUtils.getString(this, 240));
		dialog.setButtonText(1, ResourceUtils.getString(this, 51));
		dialog.setButtonText(0, ResourceUtils.getString(this, 53));

		final FileBrowserActivity owner = this;
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onItemClick(OptionDialogBuilder alertDialog, int result0) {
				alertDialog.dismissDialog();
				if (result0 != 0) {
					return;
				}

				sortSpec = readRadioTag(orderGroup, SORT_NAME_ASC);
				sortTarget = readRadioTag(modeGroup, "dir");
				AppDatabase.getInstance().putString(sortKey, sortSpec);
				AppDatabase.getInstance().putString(sortModeKey, sortTarget);
				if (adapter != null) {
					// Keyword sorts show a notice before the re-sort, which may read file
					// metadata.
					if (sortSpec.startsWith("keyword:")) {
						ToastHelper.show(FileBrowserActivity.this, 251, 3500);
					}
					BusyDialogController x = new BusyDialogController(owner);
					x.setDismissCallback(new BusyDialogController.DismissCallback() {
						@Override
						public void onDismissed(BusyDialogController x) {
							adapter.setItems(fileItems);
							// The order changed, so positions saved in scroll memory are cleared.
							scrollMemory.reset();
						}
					});
					x.runInBackground(new Runnable() {
						@Override
						public void run() {
							synchronized (FileBrowserActivity.this) {
								keywordLoader.run();
							}
						}
					});
				}
			}
		});
		dialog.setCustomView(sv);

		dialog.show();
	}

	// Returns the tag of the checked RadioButton, or defaultValue if there is none.
	private String readRadioTag(RadioGroup radioGroup, String defaultValue) {
		int checkedId = radioGroup.getCheckedRadioButtonId();
		// With nothing checked the id is -1, findViewById finds no RadioButton, and the default is
		// returned.
		View view = radioGroup.findViewById(checkedId);
		if (view instanceof RadioButton) {
			Object tag = view.getTag();
			if (tag instanceof String) return (String)tag;
		}
		return defaultValue;	
	}



	/**
	 * Maps a spec to mode 0 for name, 1 for time, 2 for size or 3 for keyword, plus a descending
	 * flag; unknown specs become name ascending. Folders and files always form separate blocks,
	 * with folders first unless the target is "file".
	 */
	private static class FileComparator implements Comparator {

		final int sortMode;
		final int descending;
		final boolean foldersFirst;

		public FileComparator(String sortSpec, String sortTarget) {
			if (SORT_NAME_ASC.equals(sortSpec)) {
				sortMode = 0;
				descending = 0;
			}
			else if (SORT_NAME_DESC.equals(sortSpec)) {
				sortMode = 0;
				descending = 1;
			}
			else if (SORT_TIME_ASC.equals(sortSpec)) {
				sortMode = 1;
				descending = 0;
			}
			else if (SORT_TIME_DESC.equals(sortSpec)) {
				sortMode = 1;
				descending = 1;
			}
			else if (SORT_SIZE_ASC.equals(sortSpec)) {
				sortMode = 2;
				descending = 0;
			}
			else if (SORT_SIZE_DESC.equals(sortSpec)) {
				sortMode = 2;
				descending = 1;
			}
			else if (SORT_KEYWORD_ASC.equals(sortSpec)) {
				sortMode = 3;
				descending = 0;
			}
			else if (SORT_KEYWORD_DESC.equals(sortSpec)) {
				sortMode = 3;
				descending = 1;
			}
			else {
				// default sort
				sortMode = 0;
				descending = 0;
			}

			if ("file".equals(sortTarget)) {
				foldersFirst = false;
			}
			else {
				foldersFirst = true;
			}
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareItems((FileItem)o1, (FileItem)o2);
		}

		/**
		 * Direction applies only to the main key. Ties in time, size or keyword fall back to
		 * ascending natural name order. Items without a keyword go after keyworded ones in both
		 * directions: a descending keyword sort gives "zoo", "ant", then the unkeyworded items by
		 * name.
		 */
		public int compareItems(FileItem fi1, FileItem fi2) {
			boolean isDir1 = fi1.file.isDirectory();
			if (isDir1) {
				if (!fi2.file.isDirectory()) {
					return (!foldersFirst) ? 1 : -1;
				}
			}
			else {
				if (fi2.file.isDirectory()) {
					return (foldersFirst) ? 1 : -1;
				}
			}
			long r;
			switch (sortMode) {
			case 1:  // time:asc//time:desc
				// Differences stay as long values and are reduced to -1, 0 or 1 below, so large
				// gaps between timestamps are not cut down by an int cast.
				r = fi1.file.lastModified() - fi2.file.lastModified();
				if (descending == 1) {
					r = -r;
				}
				break;
			case 2:  // file size:asc//file size:desc
				r = fi1.file.length() - fi2.file.length();
				if (descending == 1) {
					r = -r;
				}
				break;
			case 3:  // keyword:asc//keyword:desc
				if (fi1.keyword == null) {
					r = (fi2.keyword != null) ? 1 : 0;
				}
				else if (fi2.keyword == null) {
					r = -1;
				}
				else {
					r = fi1.keyword.compareTo(fi2.keyword);
					if (descending == 1) {
						r = -r;
					}
				}
				break;
			default:  // name:asc//name:desc
				r = NaturalOrder.compare(fi1.lowerName, fi2.lowerName);
				if (descending == 1) {
					r = -r;
				}
				break;
			}
			if (r > 0) {
				return 1;
			}
			else if (r < 0) {
				return -1;
			}
			else {
				if (sortMode == 0) {
					return 0;
				}
				return NaturalOrder.compare(fi1.lowerName, fi2.lowerName);
			}
		}
	}

	/**
	 * lowerName is lowercased with the display locale for name sorting. keyword is filled lazily,
	 * and keywordLoaded records that a read was tried, even one that found nothing. checked
	 * mirrors the adapter's selection.
	 */
	private static class FileItem {

		public final File file;
		public final String name;
		public final String lowerName;
		public final String info;
		public String keyword;
		public boolean keywordLoaded;
		public boolean checked;

		public FileItem(File file, String name, String lowerName, String info) {
			this.file = file;
			this.name = name;
			this.lowerName = lowerName;
			this.info = info;
		}
	}






	/**
	 * Keeps its own copy of the items and, beside it, a list of checked File objects kept in step
	 * with each FileItem's checked flag. A cell is built either as a list row with icon, name and
	 * info line, or as a grid cell whose height is columnWidth.
	 */
	private static class FileGridAdapter extends ThumbnailAdapter {

		private final ArrayList items;
		/**
		 * Files in check order; setCheckedAt removes a file before adding it, so no file appears
		 * twice.
		 */
		private final ArrayList checkedItems = new ArrayList();
		private final ImageLoader imageLoader;
		private int columnWidth;
		private ImageView.ScaleType scaleType;
		private final int padding;
		private final int textMargin;
		private final LinearLayout.LayoutParams rowParams;
		private final LinearLayout.LayoutParams iconParams;
		private final LinearLayout.LayoutParams fillParams;
		private final LinearLayout.LayoutParams wrapParams;
		private final LinearLayout.LayoutParams weightParams;
		private final LinearLayout.LayoutParams infoWeightParams;
		private final LinearLayout.LayoutParams textParams;
		private final ColorStateList titleColor;
		private final int infoTextSize;
		private final int infoColor;
		private int viewType = LAYOUT_LIST;

		public FileGridAdapter(Context context, int cellWidth) {
			super();
			columnWidth = cellWidth;
			scaleType = ScaleModes.getScaleTypeFromName(AppSettings.getThumbnailScaleMode());
			// Thumbnails are requested as squares of the cell size; updateColumnWidth resizes them
			// later.
			imageLoader = new ImageLoader(context, columnWidth, columnWidth);
			items = new ArrayList();
			padding = ResourceUtils.dpToPx(context, 2);
			textMargin = ResourceUtils.dpToPx(context, 6);
			rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, columnWidth);
			int iconWidth = ResourceUtils.getDimensionPixelSize(context, DimenIds.thumbnail_width);
			int iconHeight = ResourceUtils.getDimensionPixelSize(context, DimenIds.thumbnail_height);
			iconParams = new LinearLayout.LayoutParams(iconWidth, iconHeight);
			fillParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
			wrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			weightParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
			infoWeightParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			titleColor = ResourceUtils.getTextColorList(context);
			infoTextSize = ResourceUtils.getSmallTextSize(context);
			infoColor = ResourceUtils.getColor(context, res.AttrIds.infoTextColor);
		}

		/**
		 * Caches the parts of a cell in its tag, so recycled cells are rebound without a search.
		 * infoView is null in grid cells.
		 */
		private static class ViewHolder {

			public CheckableLayout row;
			public ImageView thumbnail;
			public androidx.appcompat.widget.AppCompatCheckedTextView nameView;
			public TextView infoView;
		}

		public void updateContext(Context context) {
			imageLoader.setContext(context);
		}

		@Override
		protected void releaseResources() {
			imageLoader.release();
		}

		public void clearChecked() {
			// Resets each item's flag as well as the checked list, so redrawn cells show as
			// unchecked.
			for (FileItem f : (ArrayList<FileItem>)items) {
				f.checked = false;
			}
			checkedItems.clear();
		}

		public int getCheckedCount() {
			return checkedItems.size();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return (long)position;
		}

		@Override
		public int getItemViewType(int position) {
			// Every position reports the current layout, so a recycled cell always matches it, and
			// getViewTypeCount gives the grid room for both kinds.
			return viewType;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = parent.getContext();
			int viewType = getItemViewType(position);
			ViewHolder holder;

			// A cell is built only when no recycled view is given; its structure depends on the
			// view type at build time.
			if (convertView == null) {
				CheckableLayout layout = new CheckableLayout(context);
				convertView = layout;
				layout.setOrientation(LinearLayout.HORIZONTAL);
				convertView.setBackgroundResource(DrawableIds.bg_item);
				convertView.setPadding(padding, padding, padding, padding);
				// Links the row to the name view, which carries the same id, as its checkable
				// child.
				layout.setCheckableId(ViewIds.checkable);

				// create convertView
				CheckableLayout itemLayout = new CheckableLayout(context);
				itemLayout.setOrientation(LinearLayout.HORIZONTAL);
				itemLayout.setDuplicateParentStateEnabled(true);

				androidx.appcompat.widget.AppCompatImageView thumbnail = ViewUtils.createImageView(context);
				addImageView(thumbnail);

				androidx.appcompat.widget.AppCompatCheckedTextView nameView = new androidx.appcompat.widget.AppCompatCheckedTextView(context);
				nameView.setId(ViewIds.checkable);
				nameView.setSingleLine(true);
				nameView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
				nameView.setClickable(false);
				nameView.setFocusable(false);
				nameView.setTextColor(titleColor);
				nameView.setDuplicateParentStateEnabled(true);

				// Created only for list cells; grid code paths never touch it.
				TextView infoView = null;

				if (viewType == LAYOUT_LIST) {
					layout.addView(itemLayout);

					itemLayout.setOrientation(LinearLayout.HORIZONTAL);
					itemLayout.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
					itemLayout.setBackgroundColor(Color.TRANSPARENT);

					itemLayout.addView(thumbnail, iconParams);

					LinearLayout textLayout = new LinearLayout(context);
					textLayout.setOrientation(LinearLayout.VERTICAL);
					textLayout.setPaddingRelative(textMargin, 0, 0, 0);
					itemLayout.addView(textLayout, weightParams);

					ViewUtils.setTextSize(nameView, ResourceUtils.getTextSize(context));
					nameView.setGravity(Gravity.CENTER_VERTICAL);
					textLayout.addView(nameView, infoWeightParams);

					infoView = ViewUtils.createTextView(context);
					infoView.setSingleLine(true);
					infoView.setTextColor(infoColor);
					ViewUtils.setTextSize(infoView, infoTextSize);
					textLayout.addView(infoView, textParams);
				}
				else {
					layout.addView(itemLayout, rowParams);

					itemLayout.setOrientation(LinearLayout.VERTICAL);
					itemLayout.setGravity(Gravity.CENTER);
					itemLayout.addView(thumbnail, fillParams);

					ViewUtils.setTextSize(nameView, ResourceUtils.getSmallTextSize(context));
					nameView.setPadding(0, 0, 0, 0);
					itemLayout.addView(nameView, wrapParams);
				}

				holder = new ViewHolder();
				holder.row = itemLayout;
				holder.thumbnail = thumbnail;
				holder.nameView = nameView;
				holder.infoView = infoView;

				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}



			CheckableLayout layout = (CheckableLayout) convertView;
			FileItem f = (FileItem) getItem(position);

			// Checked state comes from the item, because a recycled cell may still show another
			// item's state.
			layout.setChecked(f.checked);

			boolean isDir = f.file.isDirectory();
			// In the list, a folder shows a folder icon and hides the info line. In the grid, its
			// image is cleared and the thumbnail hidden below, leaving the name on a
			// folder-coloured background.
			if (isDir) {
				if (viewType == LAYOUT_LIST) {
					imageLoader.setDrawable(holder.thumbnail, 
							ResourceUtils.getDrawable(context, DrawableIds.ic_folder));
					holder.thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
					holder.infoView.setVisibility(View.GONE);
				}
				else {
					imageLoader.setDrawable(holder.thumbnail, null);
					holder.thumbnail.setScaleType(scaleType);
				}
			}
			else {
				// Files load their thumbnail from the absolute path; in the list, the info line
				// shows the date and size text built during loading.
				imageLoader.load(f.file.getAbsolutePath(), holder.thumbnail);
				holder.thumbnail.setScaleType(scaleType);
				if (viewType == LAYOUT_LIST) {
					holder.infoView.setVisibility(View.VISIBLE);
					holder.infoView.setText(f.info);
				}
			}

			holder.nameView.setText(f.name);
			if (viewType != LAYOUT_LIST) {
				holder.row.setBackgroundColor(
						ResourceUtils.getColor(context, isDir ? ColorRes.folder_background : ColorRes.file_background));
				holder.thumbnail.setVisibility(isDir ? View.GONE : View.VISIBLE);
			}
			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			return 2;  // LIST, GRID
		}

		public ArrayList getCheckedItems() {
			return checkedItems;
		}

		public boolean isFileAt(int position) {
			return !((FileItem)items.get(position)).file.isDirectory();
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		public boolean isCheckedAt(int position) {
			return ((FileItem)items.get(position)).checked;
		}

		public void pauseImages() {
			imageLoader.pause();
		}

		/**
		 * Restarts loading and picks up a thumbnail scale mode changed in settings; cells drawn
		 * afterwards use it.
		 */
		public void resumeImages() {
			imageLoader.resume();
			// re-read thumbnail scaling
			ImageView.ScaleType scaleType0 = 
					ScaleModes.getScaleTypeFromName(AppSettings.getThumbnailScaleMode());
			if (scaleType0 != scaleType) {
				scaleType = scaleType0;
			}
		}

		public void destroyImages() {
			imageLoader.stop();
		}

		public void selectAllFiles() {
			// Rebuilds the checked list from scratch: every file is checked and every folder
			// unchecked.
			checkedItems.clear();
			for (FileItem f : (ArrayList<FileItem>)items) {
				if (!f.file.isDirectory()) {
					f.checked = true;
					checkedItems.add(f.file);
				}
				else {
					f.checked = false;
				}
			}
		}

		/**
		 * Returns true only when the width changes, after resizing the shared row height and the
		 * loader's target size. Cells built earlier keep their old size until the caller
		 * reattaches the adapter.
		 */
		public boolean updateColumnWidth(Context context, int newWidth) {
			if (newWidth != columnWidth) {
				columnWidth = newWidth;
				rowParams.height = newWidth;
				int iconWidth = ResourceUtils.getDimensionPixelSize(context, DimenIds.thumbnail_width);
				int iconHeight = ResourceUtils.getDimensionPixelSize(context, DimenIds.thumbnail_height);
				iconParams.width = iconWidth;
				iconParams.height = iconHeight;
				imageLoader.setSize(columnWidth, columnWidth);
				return true;
			}
			return false;
		}

		public void setItems(ArrayList items) {
			// Copies the given list, so later changes to the caller's list do not reach the
			// adapter until the next call.
			this.items.clear();
			this.items.addAll(items);
			notifyDataSetChanged();
		}

		public void setViewType(int viewType) {
			this.viewType = viewType;
			notifyDataSetChanged();
		}

		/**
		 * Keeps the flag and the checked list in step; removing first means checking a file twice
		 * leaves a single entry, now at the end.
		 */
		public void setCheckedAt(int position, boolean checked) {
			FileItem f = (FileItem)(items.get(position));
			f.checked = checked;
			checkedItems.remove(f.file);
			if (checked) {
				checkedItems.add(f.file);
			}
		}

	}
}
