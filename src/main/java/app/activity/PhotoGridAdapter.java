/*
 * countItems builds a list of launchable entries. The system photo picker comes first, when the
 * platform has it and it resolves. Then comes one explicit copy of the GET_CONTENT query for each
 * app that answers it. onCreateViewHolder creates bare rows, and onBindViewHolder fills them with
 * the app's icon and label. A tap passes the stored intent, and whether it is the photo picker, to
 * the listener. countItems must run before the list shows anything, and release empties it again.
 */
package app.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import lib.widget.ViewUtils;
import util.ResourceUtils;

/**
 * The apps that can pick images, one row each (icon and name), for the photo grid sheet of
 * ImagePicker: the system photo picker (API 33+) and every app that answers GET_CONTENT for the
 * type. A tap hands the intent for that app to the pick listener.
 */
class PhotoGridAdapter extends RecyclerView.Adapter<PhotoGridAdapter.RowHolder> {

	interface PickListener {
		void onPick(Intent intent, boolean isPhotoPicker);
	}

	/**
	 * One row: the intent to launch, as built in countItems, and the ResolveInfo used for its icon
	 * and label.
	 */
	private static class Entry {
		final Intent intent;
		final boolean photoPicker;
		final ResolveInfo info;

		Entry(Intent intent, boolean photoPicker, ResolveInfo info) {
			this.intent = intent;
			this.photoPicker = photoPicker;
			this.info = info;
		}
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final ImageView icon;
		final TextView label;

		RowHolder(View itemView, ImageView icon, TextView label) {
			super(itemView);
			this.icon = icon;
			this.label = label;
		}
	}

	private final String mimeType;
	private final boolean allowMultiple;
	private final ArrayList<Entry> entries = new ArrayList<>();
	private PickListener listener;

	PhotoGridAdapter(Context context, String mimeType, boolean allowMultiple) {
		// No type means any image.
		this.mimeType = mimeType != null ? mimeType : "image/*";
		this.allowMultiple = allowMultiple;
	}

	/**
	 * Looks the apps up again and returns how many rows there are.
	 */
	int countItems(Context context) {
		entries.clear();
		PackageManager pm = context.getPackageManager();
		// ACTION_PICK_IMAGES exists from API 33; below that, only the GET_CONTENT apps are listed.
		if (android.os.Build.VERSION.SDK_INT >= 33) {
			Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
			intent.setType(mimeType);
			if (allowMultiple) {
				// With multiple selection, the picker may return as many images as the platform
				// allows.
				intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, MediaStore.getPickImagesMaxLimit());
			}
			// The picker row is added only when some activity resolves the action.
			ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (info != null) {
				entries.add(new Entry(intent, true, info));
			}
		}
		Intent query = new Intent(Intent.ACTION_GET_CONTENT);
		query.addCategory(Intent.CATEGORY_OPENABLE);
		query.setType(mimeType);
		List<ResolveInfo> list = pm.queryIntentActivities(query, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo info : list) {
			// An explicit intent needs a package and class name, so results without activityInfo
			// are skipped.
			if (info.activityInfo == null) {
				continue;
			}
			// Each app gets its own copy, so setting the component does not change the shared
			// query.
			Intent intent = new Intent(query);
			intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
			if (allowMultiple) {
				intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			}
			entries.add(new Entry(intent, false, info));
		}
		// The whole list may change on every lookup, so all rows are redrawn.
		notifyDataSetChanged();
		return entries.size();
	}

	void setPickListener(PickListener listener) {
		this.listener = listener;
	}

	/**
	 * The sheet has no extra view under the list.
	 */
	View createHeaderView(Context context) {
		return null;
	}

	/**
	 * Drops the looked-up apps once the sheet is gone.
	 */
	void release() {
		entries.clear();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Context context = parent.getContext();
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		int padding = ResourceUtils.dpToPx(context, 8);
		row.setPadding(padding, padding, padding, padding);
		row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		int iconSize = ResourceUtils.dpToPx(context, 40);
		ImageView icon = new ImageView(context);
		row.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
		TextView label = ViewUtils.createTextViewWithGravity(context, Gravity.START | Gravity.CENTER_VERTICAL);
		label.setPadding(padding, 0, padding, 0);
		row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		return new RowHolder(row, icon, label);
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		final Entry entry = entries.get(position);
		PackageManager pm = holder.itemView.getContext().getPackageManager();
		// Icon and label are loaded from the package manager on each bind, not cached.
		holder.icon.setImageDrawable(entry.info.loadIcon(pm));
		holder.label.setText(entry.info.loadLabel(pm));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set, a tap does nothing.
				if (listener != null) {
					listener.onPick(entry.intent, entry.photoPicker);
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return entries.size();
	}
}
