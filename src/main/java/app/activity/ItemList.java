package app.activity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The items of a MediaPickerActivity list, parcelled into its saved state.
 */
class ItemList implements Parcelable {

	final ArrayList<MediaItem> items;

	ItemList(ArrayList<MediaItem> items) {
		this.items = new ArrayList<>(items);
	}

	private ItemList(Parcel in) {
		items = new ArrayList<>();
		in.readTypedList(items, MediaItem.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(items);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<ItemList> CREATOR = new Creator<ItemList>() {
		@Override
		public ItemList createFromParcel(Parcel in) {
			return new ItemList(in);
		}

		@Override
		public ItemList[] newArray(int size) {
			return new ItemList[size];
		}
	};
}
