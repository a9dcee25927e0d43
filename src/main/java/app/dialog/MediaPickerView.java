/*
 * Shows the device's images as a grid of albums backed by MediaStore, lets the user open an album
 * and pick one image or several, and reports every step to an OnEventListener. Loading runs
 * through a BusyDialogController: loadMedia queries and groups rows into allItems in the
 * background, rebuildVisibleItems filters them into visibleItems, and the shared dismiss callback
 * then rebuilds the grid and restores the stored folder, selection and scroll position. The
 * listener supplies the sort order, the filter state and the stored folder, and it receives
 * changes to them. The loading flag, selectionMode and backEnabledFlags decide when a reload may
 * start and when back presses are intercepted.
 */
package app.dialog;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;

import log.Log2;
import app.media.MediaStorePermissions;
import app.media.DeviceInfo;
import app.media.StorageUtils;
import app.intent.GpsNavigator;
import res.DrawableIds;
import res.AttrIds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import lib.widget.ActionModeController;
import lib.widget.ActionRow;
import lib.widget.BusyDialogController;
import lib.widget.CheckableItemView;
import lib.widget.LAutoFitGridLayoutManager;
import lib.widget.OptionDialogBuilder;
import lib.widget.ViewUtils;
import util.ResourceUtils;

/**
 * A FrameLayout with three layers: the grid, a bottom bar with the filter and sort buttons, and on
 * API 29 or later a permission view that replaces both while access is missing.
 */
public class MediaPickerView extends FrameLayout {
	
	/**
	 * Set by showBottomSheet so that updateContent does not start a second load; only a forced
	 * update or a new sort order clears it.
	 */
	private boolean loading = false;
	
	private MediaGridAdapter adapter;
	private final LAutoFitGridLayoutManager layoutManager;

	private String mimeType = null;
	/**
	 * Adapter position to scroll to after the next load opens the stored folder; reset to -1 once
	 * used, and values of 0 or less cause no scroll.
	 */
	private int topItemPosition = -1;

	/**
	 * Calls into the listener are wrapped in try/catch almost everywhere, so an exception from the
	 * host is logged and does not break the view.
	 */
	public interface OnEventListener {
		void onItemSelected(Uri uri);
		void onSelectionCommitted(ArrayList uris);
		void onSelectionModeChanged(boolean v);
		void onSelectionCountChanged(int v);
		void onMimeFilterChanged(String v);
		String getSortOrder();
		void setCurrentFolder(String path);
		String getCurrentFolder();
		void onSortOrderChanged(String newOrder);
		void onFolderChanged(String title,int count);
		String getFilterState();
	}

	/**
	 * One of the keys from showSortDialog's sortTypes; any other value, including this empty
	 * default, makes loadMedia sort by modification time, newest first.
	 */
	private String sortOrder = "";
	
	/**
	 * Scroll state of the album list, saved when an album is opened and applied once by
	 * handleBack, then cleared.
	 */
	private Parcelable savedState;

	private boolean selectionMode = false;
	
	/**
	 * Every Album built by the last loadMedia, sorted by Album.AlbumComparator; each holds all its
	 * matching entries whatever the filter is.
	 */
	private final ArrayList allItems = new ArrayList<>();
	/**
	 * What the album list shows: either allItems itself or filtered copies of its albums, rebuilt
	 * by rebuildVisibleItems.
	 */
	private final ArrayList visibleItems = new ArrayList<>();

	private final ActionModeController actionBar;
	
	/**
	 * Created disabled; updateBackCallback turns it on only when backEnabledFlags and the current
	 * state allow it, so otherwise back presses go to the next handler.
	 */
	private final androidx.activity.OnBackPressedCallback backCallback = new androidx.activity.OnBackPressedCallback(false){
		@Override
		public void handleOnBackPressed() {
			handleBack();
		}	
	};
	
	/**
	 * Bit 1 lets back close an open album, bit 2 lets back leave selection mode; see
	 * updateBackCallback.
	 */
	private int backEnabledFlags = 0;
	
	private final RecyclerView recyclerView;
	private final CodecFilter filter;
	private final PermissionView permissionView;
	private final ImageButton filterButton;
	private final ImageButton sortButton;
	private final LinearLayout bottomBar;

	public MediaPickerView(Context context){
		super(context);
		
		// The value is a pixel width, which the layout manager uses as a column width to fit as
		// many columns as the screen allows.
		final int columnCount = calculateColumnCount(context);
		
		// min height + margin
		final int bottomBarHeight = ViewUtils.getMinHeight(context)
			+ ResourceUtils.dpToPx(context,8);

		final int minButtonWidth = ResourceUtils.dpToPx(context,48);
		
		filter = new CodecFilter(context);
		
		actionBar = new ActionModeController(context,new Callback2());
		
		layoutManager = new LAutoFitGridLayoutManager(context,columnCount);
		
		recyclerView = ViewUtils.createVerticalRecyclerView(context);
		
		// Bottom padding as tall as the bar, with clipping off, lets the last row scroll above the
		// buttons while the grid still draws behind them.
		recyclerView.setPadding(0,0,0,bottomBarHeight);
		recyclerView.setClipToPadding(false);
		recyclerView.setLayoutManager(layoutManager);
		
		addView(recyclerView,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		
		bottomBar = new LinearLayout(context);
		bottomBar.setOrientation(LinearLayout.HORIZONTAL);
		bottomBar.setGravity(Gravity.BOTTOM);
		
		addView(bottomBar,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,bottomBarHeight,Gravity.BOTTOM | GravityCompat.START));
		
		// add filter button
		filterButton = ViewUtils.createSpinner(context);
		filterButton.setMinimumWidth(minButtonWidth);
		filterButton.setImageDrawable(filter.createIcon(getContext()));
		filterButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// change filter
				filter.showDialog(context,new Runnable(){
					@Override
					public void run() {
						openFolderPicker();
					}
				});
			}
		});
		bottomBar.addView(filterButton);
		
		// add sort button
		sortButton = ViewUtils.createSpinner(context);
		sortButton.setMinimumWidth(minButtonWidth);
		sortButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.SORT_ICON));
		sortButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				// change sort order
				showSortDialog();	
			}
		});
		bottomBar.addView(sortButton);
		
		adapter = new MediaGridAdapter(context,columnCount);
		adapter.setItemListener(new MediaGridAdapter.ItemListener(){
			@Override
			public void onItemClick(final int position,Object o,final CheckableItemView item){
				if(o instanceof Album){
					// enter album
					final Album album = (Album)o;
					
					// store scroll state of the album list
					savedState = layoutManager.onSaveInstanceState();
					
					adapter.setEntries(album.items);
					// reset scroll
					layoutManager.scrollToPositionWithOffset(0,0);
					notifyFolderChanged(album.title,album.items.size());
					// remember the opened folder
					notifyCurrentFolder(album.path);
				}
				else if(o instanceof FileEntry){
					handleItemClick((FileEntry)o,position,item);
				}
			}
			@Override
			public boolean onItemLongClick(final int position,Object o,final CheckableItemView item){
				// Long-press starts selection only on a file entry and only when multi-selection
				// was enabled by the host.
				return multiSelectionEnabled && o instanceof FileEntry ? enterSelectionMode(position,item) : false;
			}
		});

		// Runtime media permission is checked only from API 29; below that no permission view is
		// made and updateContent loads at once.
		if(Build.VERSION.SDK_INT >= 29){
			final OnClickListener clickListener = new OnClickListener(){
				@Override
				public void onClick(View v){
					MediaStorePermissions.requestMediaPermission(context,0,new MediaStorePermissions.PermissionCallback(){
						@Override
						public void onResult(boolean granted){
							// On a grant the permission view is hidden and the load starts; on a
							// refusal it stays and the extra hint line is shown.
							if(permissionView != null){
								if(updatePermissionState()){
									showBottomSheet();
								}
								else{
									permissionView.setHintVisible(true);
								}
							}
						}
					});
				}
			};
		
			permissionView = new PermissionView(context,clickListener);
			permissionView.setVisibility(View.GONE);
			addView(permissionView,new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
			updatePermissionState();
		}
		else{
			permissionView = null;
		}
		
		recyclerView.setAdapter(adapter);
	}
	
	/**
	 * Centered prompt with a message, a hidden hint and three buttons: request access, open
	 * GpsNavigator, or open permission help.
	 */
	private static class PermissionView extends LinearLayout{
		
		private final TextView hintText;
		
		public PermissionView(final Context context,final View.OnClickListener listener){
			super(context);

			setOrientation(LinearLayout.VERTICAL);
			setGravity(Gravity.CENTER_HORIZONTAL);
			
			// Shared by the two Space views; with weight 1 each they take equal parts of the free
			// height and center the text and buttons vertically.
			final LayoutParams springParam = new LinearLayout.LayoutParams(1,0,1);
			
			addView(new Space(context),springParam);
			
			final TextView textView = ViewUtils.createTextViewWithGravity(context,1);
			textView.setText(ResourceUtils.getString(context,47));
			addView(textView);
			
			hintText = ViewUtils.createTextViewWithGravity(context,1);
			hintText.setText(ResourceUtils.getString(context,27));
			hintText.setTextColor(ResourceUtils.getColor(context,AttrIds.HINT_TEXT_COLOR));
			hintText.setVisibility(View.GONE);
			addView(hintText);
			
			final ActionRow group = new ActionRow(context);
			group.setGravity(Gravity.CENTER);
			
			group.addTextButton(ResourceUtils.getString(context,66),0,listener);
			group.addTextButton(ResourceUtils.getString(context,16),0,new View.OnClickListener(){
				@Override
				public void onClick(View v){
					GpsNavigator.open(context,true);
				}
			});
			group.addTextButton(ResourceUtils.getString(context,62),0,new View.OnClickListener(){
				@Override
				public void onClick(View v){
					AppLinks2.openPermissionHelp(context);
				}
			});
			
			addView(group);
			
			addView(new Space(context),springParam);
		}
		
		public void setHintVisible(boolean v){
			hintText.setVisibility(v ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Starts a full reload: loadMedia runs in the background, and pickerCallback rebuilds the grid
	 * when the busy dialog is dismissed.
	 */
	private void showBottomSheet(){
		loading = true;
		
		final BusyDialogController c = new BusyDialogController(getContext());
		c.setDismissCallback(pickerCallback);
		
		adapter.setClicksDisabled(false);
		c.runInBackground(new Runnable(){
			@Override
			public void run(){
				loadMedia();
			}
		});
	}
	
	/**
	 * Uses a third of the smallest screen width, capped at 160 dp, then converts it to pixels; for
	 * example a 360 dp screen gives min(112.5, 160) = 112 dp.
	 */
	private int calculateColumnCount(Context context){
		final float displayWidth = DeviceInfo.getSmallestScreenWidthDp(context);
		final int cellWidth = ResourceUtils.dpToPx(context,(int)Math.min(displayWidth / 3.2f,160));
		return cellWidth;
	}

	/**
	 * Synchronized, so two background loads cannot fill allItems at the same time. Sort orders
	 * that map to SQL are passed to the query. The name sorts leave the query order unsorted and
	 * sort each album in memory afterwards.
	 */
	private synchronized void loadMedia(){
		System.currentTimeMillis();
		
		if(listener != null){
			try{
				sortOrder = listener.getSortOrder();
			}
			catch(Exception e){
				Log2.logError(e);
			}
		}
		
		// 0 means ascending and 1 descending name order, both sorted in memory; -1 leaves the
		// order from the SQL sort clause.
		int compareMode = -1;
		String sort = null;
		
		if("name:asc".equals(sortOrder)){
			compareMode = 0;
		}
		else if("name:desc".equals(sortOrder)){
			compareMode = 1;
		}
		else if("time:asc".equals(sortOrder)){
			sort = "date_modified ASC";
		}
		else if("time:desc".equals(sortOrder)){
			sort = "date_modified DESC";
		}
		else if("time-taken:asc".equals(sortOrder)){
			// datetaken is in milliseconds, date_modified in seconds
			sort = "CASE WHEN IFNULL(datetaken,0) <= 0 THEN date_modified*1000 ELSE datetaken END ASC";
		}
		else if("time-taken:desc".equals(sortOrder)){
			sort = "CASE WHEN IFNULL(datetaken,0) <= 0 THEN date_modified*1000 ELSE datetaken END DESC";
		}
		else if("size:asc".equals(sortOrder)){
			sort = MediaStore.Images.Media.SIZE + " ASC";
		}
		else if("size:desc".equals(sortOrder)){
			sort = MediaStore.Images.Media.SIZE + " DESC";
		}
		else{
			sort = MediaStore.Images.Media.DATE_MODIFIED + " DESC";
		}
		
		// Rebuilt from scratch on every load; albums are found again through albumList, which maps
		// each album key to its index here.
		allItems.clear();
		
		final boolean api29 = Build.VERSION.SDK_INT >= 29;
		
		final Locale locale = ResourceUtils.getLocale(getContext());
		
		final VolumeResolver volumeInfo = new VolumeResolver();

		final HashMap albumList = new HashMap<>(); 
		
		final Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		
		// From API 29 the volume name is read instead of the file path column; both arrays put
		// that column at index 6, which the index lookups below depend on.
		final String[] projection = api29 ? new String[]{
			MediaStore.Images.ImageColumns._ID,
			MediaStore.Images.ImageColumns.DISPLAY_NAME,
			MediaStore.Images.ImageColumns.TITLE,
			MediaStore.Images.ImageColumns.BUCKET_ID,
			MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
			MediaStore.Images.ImageColumns.MIME_TYPE,
			MediaStore.Images.ImageColumns.VOLUME_NAME,
		} : new String[]{
			MediaStore.Images.ImageColumns._ID,
			MediaStore.Images.ImageColumns.DISPLAY_NAME,
			MediaStore.Images.ImageColumns.TITLE,
			MediaStore.Images.ImageColumns.BUCKET_ID,
			MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
			MediaStore.Images.ImageColumns.MIME_TYPE,
			MediaStore.Images.ImageColumns.DATA,
		};
		
		Cursor cursor = null;
		
		try{
			cursor = getContext().getContentResolver().query(contentUri,projection,null,null,sort);
			
			if(cursor != null){
				final int idIndex = cursor.getColumnIndexOrThrow(projection[0]);
				final int nameIndex = cursor.getColumnIndexOrThrow(projection[1]);
				final int titleIndex = cursor.getColumnIndexOrThrow(projection[2]);
				final int albumIdIndex = cursor.getColumnIndexOrThrow(projection[3]);
				final int albumNameIndex = cursor.getColumnIndexOrThrow(projection[4]);
				final int mimetypeIndex = cursor.getColumnIndexOrThrow(projection[5]);
				final int dataColumnIndex = api29 ? -1 : cursor.getColumnIndexOrThrow(projection[6]);
				final int volumeNameIndex = api29 ? cursor.getColumnIndexOrThrow(projection[6]) : -1;
				
				while(cursor.moveToNext()){
					final String mediaId = cursor.getString(idIndex);
					if(mediaId == null){
						continue;
					}
					
					final Uri rowUri;
					final String coverPath;
					final String volumeName;
					
					// Both branches build the same content URI from the row id; they differ only
					// in whether a file path or a volume name is kept for the album.
					if(api29){
						rowUri = Uri.withAppendedPath(contentUri,mediaId);
						coverPath = null;
						volumeName = cursor.getString(volumeNameIndex);
					}
					else{
						rowUri = Uri.withAppendedPath(contentUri,mediaId);
						coverPath = cursor.getString(dataColumnIndex);
						volumeName = null;
					}
					
					// The display name without its extension is preferred, the title column is the
					// fallback, and if both are null the entry is shown as "???".
					String title = cursor.getString(nameIndex);
					if(title != null){
						title = StorageUtils.removeExtension(title);
					}
					else{
						title = cursor.getString(titleIndex);
					}
					
					final String mimeType = cursor.getString(mimetypeIndex);
					
					// A specific type set through setMimeType keeps only rows whose MIME type
					// matches it exactly; wildcards were turned into null there.
					if(this.mimeType != null && !this.mimeType.equals(mimeType)){
						continue;
					}
					
					final String albumId = cursor.getString(albumIdIndex);
					final String albumTitle = cursor.getString(albumNameIndex);
					
					// bucket id and bucket name together identify the album
					final String albumUniqueKey = (albumId != null ? albumId : "") + ":" + (albumTitle != null ? albumTitle : "");
					
					Album album;
					
					// For example bucket id "123" with no bucket name gives the key "123:", and a
					// row with neither gives ":", so all such rows share one album.
					Integer listIndex = (Integer)albumList.get(albumUniqueKey);
					
					if(listIndex == null){
						// The volume is resolved from the first row of each album only; if the
						// bucket name is null, its display name becomes the album title and the
						// sort key is empty.
						final VolumeInfo v2 = volumeInfo.getVolume(volumeName,coverPath);
						final String sortKey;
						final String displayName;
						if(albumTitle != null){
							sortKey = albumTitle.toLowerCase(locale);
							displayName = albumTitle;
						}
						else{
							sortKey = "";
							displayName = v2.displayName;
						}
						album = new Album(displayName,sortKey,albumUniqueKey,v2,rowUri,coverPath);
						allItems.add(album);
						albumList.put(albumUniqueKey,allItems.size() - 1);
					}
					else{
						album = (Album)allItems.get(listIndex);
					}
					
					final String entryTitle;
					final String titleKey;
					
					if(title != null){
						entryTitle = title;
						titleKey = title.toLowerCase(locale);
					}
					else{
						entryTitle = "???";
						titleKey = "";
					}
					
					final int mimeIndex = filter.idFor(mimeType);
					album.items.add(new FileEntry(entryTitle,titleKey,rowUri,coverPath,mimeIndex));
					// Each entry's filter index sets one bit, so the album's position field ends
					// up as the union of the types it contains; rebuildVisibleItems uses it to
					// skip albums quickly.
					album.position |= (1 << mimeIndex);
				}
			}
		}
		catch(Exception e){
			Log2.logError(e);
		}
		finally{
			if(cursor != null){
				cursor.close();
			}
		}
		
		// After an in-memory name sort, each album's cover is reset to its new first entry, or to
		// null for an empty album.
		Comparator c = null;
		if(compareMode == 0){
			c = new FileEntry.TitleComparator();
		}
		else if(compareMode == 1){
			c = new FileEntry.DescendingTitleComparator();
		}
		if(c != null){
			for(Album a : (ArrayList<Album>)allItems){
				a.items.sort(c);
				if(!a.items.isEmpty()){
					FileEntry f = (FileEntry)a.items.get(0);
					a.coverUri = f.uri;
					a.coverPath = f.mimeType;
				}
				else{
					a.coverUri = null;
					a.coverPath = null;
				}
			}
		}
		
		// Albums are always ordered by Album.AlbumComparator, whatever the order of the entries
		// inside them.
		allItems.sort(new Album.AlbumComparator());
		
		rebuildVisibleItems();
	}
	
	private void notifyFolderChanged(String album,int count){
		updateBackCallback();
		if(listener != null){
			try{
				listener.onFolderChanged(album,count);
			}
			catch(Exception e){
				Log2.logError(e);
			}
		}
	}
	
	/**
	 * Acts only when the adapter reports it is not showing photos. Selection mode is left first,
	 * so one back press ends the selection and a second returns to the album list.
	 */
	private void handleBack(){
		if(!adapter.isShowingPhotos()){
			if(exitSelectionMode(true)){
				return;
			}
			adapter.setPhotos(visibleItems);
			if(savedState != null){
				layoutManager.onRestoreInstanceState(savedState);
				savedState = null;
			}
			
			notifyFolderChanged(null,0);
			notifyCurrentFolder("");
		}
	}
	
	private void handleItemClick(final FileEntry mediaItem,final int position,final CheckableItemView item){
		if(position <= 0){
			// item is the first back button placeholder
			handleBack();
		}
		else if(selectionMode){
			// Toggles the tapped entry; unselecting the last one leaves selection mode, so an
			// empty selection never stays open.
			final boolean checked = !adapter.isSelected(position);
			adapter.setItemSelected(position,checked);
			item.setChecked(checked);
			updateSelectionCount();
			if(adapter.getSelectionCount() <= 0){
				MediaPickerView.this.exitSelectionMode(true);
			}
		}
		else{
			notifyItemSelected(mediaItem);
		}
	}
	
	private boolean enterSelectionMode(final int position,final CheckableItemView item){
		// Position 0 is the back placeholder and cannot start a selection; the previous selection
		// is cleared before the pressed item is marked.
		if(position > 0 && !selectionMode){
			selectionMode = true;
			adapter.clearSelection();
			notifySelectionModeChanged();
			adapter.setItemSelected(position,true);
			// also sets item as checked
			item.setChecked(true);
			updateSelectionCount();
			return true;
		}
		return false;
	}
	
	private void notifyItemSelected(FileEntry item){
		if(listener != null){
			try{
				listener.onItemSelected(item.uri);
			}
			catch(Exception e){
				Log2.logError(e);
			}
		}
	}
	
	/**
	 * Shows the count as the action bar title and passes it to the listener.
	 */
	private void updateSelectionCount(){
		final int count = adapter.getSelectionCount();
		actionBar.setTitle(count + "");
		
		try{
			listener.onSelectionCountChanged(count);
		}
		catch(Exception e){
			Log2.logError(e);
		}
	}
	
	private void notifySelectionModeChanged(){
		actionBar.setActive(selectionMode);
		updateBackCallback();
		try{
			listener.onSelectionModeChanged(selectionMode);
		}
		catch(Exception e){
			Log2.logError(e);
		}
	}
	
	/**
	 * Matches the folder stored by the listener against each visible album's path and returns its
	 * index, or -1 when there is no listener, no stored folder or no match.
	 */
	private int findCurrentFolderIndex(){
		if(listener == null){
			return -1;
		}
		String currentAlbum = null;
		try{
			currentAlbum = listener.getCurrentFolder();
		}
		catch(Exception e){
			Log2.logError(e);
			return -1;
		}
		if(currentAlbum == null || currentAlbum.length() <= 0){
			return -1;
		}
		final int size = visibleItems.size();
		for(int i=0;i<size;++i){
			final Album item = (Album)visibleItems.get(i);
			if(currentAlbum.equals(item.path)){
				return i;
			}
		}
		// A stored folder that is no longer visible, for example because the filter hides it, is
		// cleared so later loads do not look for it again.
		notifyCurrentFolder("");
		return -1;
	}
	
	private void notifyCurrentFolder(String folder){
		if(listener == null){
			return;
		}
		try{
			listener.setCurrentFolder(folder);
		}
		catch(Exception e){
			Log2.logError(e);
		}
	}
	
	private void showSortDialog(){
		final Context context = getContext();
		
		final int[] stringIds = new int[]{
			241,
			242,
			243,
			244,
			245,
			246,
			247,
			248,
		};
		final String[] sortTypes = new String[]{
			"name:asc",
			"name:desc",
			"time:asc",
			"time:desc",
			"time-taken:asc",
			"time-taken:desc",
			"size:asc",
			"size:desc",
		};
		
		final ArrayList list = new ArrayList();
		// Index 3 is "time:desc"; it stays checked when sortOrder matches no key, which fits the
		// modified-time default used by loadMedia.
		int checkedIndex = 3;
		
		for(int i=0;i<stringIds.length;++i){
			final OptionDialogBuilder.ListItem item = new OptionDialogBuilder.ListItem(ResourceUtils.getString(context,stringIds[i]));
			list.add(item);
			if(sortTypes[i].equals(sortOrder)){
				checkedIndex = i;
			}
		}
		
		final OptionDialogBuilder dialog = new OptionDialogBuilder(context);
		dialog.setTitle(ResourceUtils.getString(context,240));
		dialog.setButtonText(1,ResourceUtils.getString(context,51));
		dialog.setItems(list,checkedIndex);
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener(){
			@Override
			public void onClick(OptionDialogBuilder sender,int which){
				sender.dismissDialog();
			}
		});
		dialog.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback(){
			@Override
			public void onItemSelected(OptionDialogBuilder sender,int which){
				sender.dismissDialog();
				final String newSortOrder = sortTypes[which];
				// Choosing the current order only closes the dialog; a new order is reported to
				// the listener and loaded.
				if(!newSortOrder.equals(sortOrder)){
					sortOrder = newSortOrder;
					if(listener != null){
						try{
							listener.onSortOrderChanged(sortOrder);
						}
						catch(Exception e){
							Log2.logError(e);
						}
					}
					// Cleared so that updateContent is not blocked by a load still marked as
					// running.
					loading = false;
					updateContent(false);
				}
			}
		});
		
		dialog.show();
	}
	
	/**
	 * With a specific MIME type set, the filter's stored selection is cleared with null; otherwise
	 * the listener's saved filter state is applied.
	 */
	private void rebuildVisibleItems(){
		if(mimeType != null){
			filter.parseSelection(null);
		}
		else if(listener != null){
			try{
				filter.parseSelection(listener.getFilterState());
			}
			catch(Exception e){
				Log2.logError(e);
			}
		}
		visibleItems.clear();
		// The mask has a bit set for each enabled type. When no type is disabled it equals -1, and
		// allItems are shown as they are without copying.
		final int mask = ~filter.getDisabledMask();
		// For example a disabled mask of binary 10 gives a mask with only bit 1 cleared: albums
		// whose position is exactly binary 10 are skipped, and entries with flags 1 are dropped
		// from the others.
		if(mask != -1){
			for(Album src : (ArrayList<Album>)allItems){
				if((mask & src.position) == 0){
					continue;
				}
				final Album album = new Album(src);
				for(FileEntry item : (ArrayList<FileEntry>)src.items){
					final int pos = 1 << item.flags;
					if((mask & pos) != 0){
						album.items.add(item);
					}
				}
				if(!album.items.isEmpty()){
					FileEntry item = (FileEntry)album.items.get(0);
					album.coverUri = item.uri;
					album.coverPath = item.mimeType;
				}
				else{
					album.coverUri = null;
					album.coverPath = null;
				}
				visibleItems.add(album);
			}
		}
		else{
			// The same Album objects as allItems are shared here, so their covers and entries are
			// not copied.
			visibleItems.addAll(allItems);
		}
	}
	
	public void release(){
		if(adapter != null){
			adapter.releaseLoader();
			adapter = null;
		}
	}

	/**
	 * Enabled inside an opened album if bit 1 is set, or in selection mode if bit 2 is set;
	 * otherwise back presses pass through.
	 */
	private void updateBackCallback(){
		boolean v = (backEnabledFlags&1) != 0 && !adapter.isShowingPhotos();
		if(!v && (backEnabledFlags&2) != 0 && selectionMode){
			v = true;
		}
		backCallback.setEnabled(v);
	}

	/**
	 * Returns whether selection mode was active. The unload argument only controls the full
	 * adapter refresh that redraws the cleared checkmarks; the selection is cleared in both cases.
	 */
	public boolean exitSelectionMode(boolean unload){
		if(selectionMode){
			selectionMode = false;
			adapter.clearSelection();
			notifySelectionModeChanged();
			if(unload){
				adapter.notifyDataSetChanged();
			}
			return true;
		}
		return false;
	}

	// shows the permission view instead of the grid while media access is missing
	private boolean updatePermissionState(){
		final Context context = getContext();
		if(MediaStorePermissions.hasMediaStorePermission(context,0)){
			permissionView.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
			bottomBar.setVisibility(View.VISIBLE);
			return true;
		}
		else{
			recyclerView.setVisibility(View.GONE);
			bottomBar.setVisibility(View.GONE);
			permissionView.setVisibility(View.VISIBLE);
			return false;
		}
	}

	private boolean multiSelectionEnabled = false;

	public void setMultiSelectionEnabled(boolean v){
		multiSelectionEnabled = v;
	}
	
	public void commitSelection(){
		final ArrayList items = adapter.getSelectedUris();
		// The URIs are read before exitSelectionMode clears the selection; without redrawing, the
		// check marks stay until the listener reacts.
		exitSelectionMode(false);
		if(listener != null){
			try{
				listener.onSelectionCommitted(items);
			}
			catch(Exception e){
				Log2.logError(e);
			}
		}
	}
	
	private final BusyDialogController.DismissCallback pickerCallback = new BusyDialogController.DismissCallback(){
		@Override
		public void onDismiss(BusyDialogController sender){
			// Runs after each background load or filter rebuild. It shows the stored folder if it
			// still exists, and otherwise falls back to the album list.
			final int currentAlbumIndex = findCurrentFolderIndex();
			
			if(currentAlbumIndex < 0){
				// fallback to displaying all medias
				if(!adapter.isShowingPhotos()){
					exitSelectionMode(true);
				}
				adapter.setPhotos(visibleItems);
				notifyFolderChanged(null,0);
			}
			else{
				ArrayList checked = null;
				// The URIs are collected before setEntries replaces the list; if none can be
				// selected again in the rebuilt album, selection mode ends.
				if(selectionMode){
					checked = adapter.getSelectedUris();
				}
				
				final Album album = (Album)visibleItems.get(currentAlbumIndex);
				adapter.setEntries(album.items);
				notifyFolderChanged(album.title,album.items.size());
				
				if(checked != null && checked.size() > 0){
					if(adapter.selectUris(checked) <= 0){
						exitSelectionMode(true);
					}
					else{
						updateSelectionCount();
					}
				}

				// restore top item position
				if(topItemPosition > 0){
					layoutManager.scrollToPositionWithOffset(topItemPosition,0);
				}
				// Used once: later loads keep whatever position the grid has.
				topItemPosition = -1;
			}

			// The icon is refreshed because the load may have changed the filter's selection.
			filterButton.setImageDrawable(filter.createIcon(getContext()));
		}
	};
	
	/**
	 * Maps the action bar to selection mode: finishing leaves it and redraws, and committing
	 * passes the selected URIs to the listener.
	 */
	private class Callback2 implements ActionModeController.ActionModeCallback{
		
		@Override
		public void finish(){
			MediaPickerView.this.exitSelectionMode(true);
		}
		
		@Override
		public int getIconRes(){
			return DrawableIds.CLOSE_ICON;
		}
		
		@Override
		public void commit(){
			commitSelection();
		}
	};
	
	/**
	 * Stores the filter through the listener before rebuilding, but only when no fixed MIME type
	 * is set, since rebuildVisibleItems then reads that state back. The rebuild reuses allItems
	 * without querying MediaStore again.
	 */
	public void openFolderPicker(){
		if(mimeType == null && listener != null){
			try{
				listener.onMimeFilterChanged(filter.serialize());
			}
			catch(Exception e){
				Log2.logError(e);
			}
		}
		final BusyDialogController c = new BusyDialogController(getContext());
		c.setDismissCallback(pickerCallback);
		adapter.setClicksDisabled(false);
		c.runInBackground(new Runnable(){
			@Override
			public void run(){
				rebuildVisibleItems();
			}
		});
	}
	
	public void refreshAdapter(){
		if(adapter != null){
			adapter.pauseLoader();
		}
	}
	
	public void refresh(){
		updateContent(true);
	}

	/**
	 * A forced update clears the loading flag and resets the adapter's loader first; without force
	 * the call is ignored while a load is marked as running.
	 */
	public void updateContent(boolean force){
		if(force){
			loading = false;
			if(adapter != null){
				adapter.unbindLoader();
				adapter.updateScaleType(false);
			}
		}

		// On API 29 or later nothing loads until permission is granted; the permission view's
		// button starts the load later.
		if(loading){
			return;
		}

		if(permissionView != null){
			if(updatePermissionState()){
				showBottomSheet();
			}
		}
		else{
			showBottomSheet();
		}
	}

	/**
	 * Recomputes the column width, for example after a configuration change, and reattaches the
	 * adapter when its column count changed so the items are laid out again.
	 */
	public void updateColumns(){
		final Context context = getContext();
		final int colCount = calculateColumnCount(context);

		layoutManager.setColumnWidth(colCount);
		layoutManager.requestLayout();
		
		if(adapter != null){
			adapter.bindLoader(context);
			if(adapter.setColumnCount(colCount)){
				recyclerView.setAdapter(adapter);
			}
		}
	}

	public void clearAdapterState(){
		if(adapter != null){
			adapter.resumeLoader();
		}
	}

	public int getFirstVisibleItemPosition(){
		return layoutManager.findFirstVisibleItemPosition();
	}

	public androidx.activity.OnBackPressedCallback getOnBackPressedCallback(){
		return backCallback;
	}

	/**
	 * The value is stored only when it changes, and the callback is then re-evaluated for the
	 * current state at once.
	 */
	public void setBackEnabled(int v){
		if(backEnabledFlags != v){
			backEnabledFlags = v;
			updateBackCallback();
		}
	}

	public void setMimeType(String v){
		mimeType = v;
		if(mimeType != null && (mimeType.equals("*/*") || mimeType.equals("image/*"))){
			mimeType = null;
		}
		filterButton.setVisibility(mimeType == null ? View.VISIBLE : View.GONE);
	}

	public void setOnEventListener(OnEventListener v){
		listener = v;
	}

	private OnEventListener listener;

	public void setTopItemPositionOnStart(int position){
		topItemPosition = position;
	}
}
