/*
 * Builds the size-preset dialogs. The picker lists saved width/height/unit presets from the
 * database in a grid and hands back the tapped size, rounded for its unit. Its header toggle
 * switches taps from choosing a preset to deleting it. A footer button saves the caller's current
 * size as a new named preset through a second name dialog. SizeAdapter owns the in-memory list and
 * keeps it sorted and in step with the database rows. A separate dialog collects a custom pixel
 * size.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import app.database.AppDatabase;
import units.SizeFormat;
import app.resources.ThemeAttrs;
import app.storage.Template;
import lib.widget.DividerView;
import lib.widget.ErrorReporter;
import lib.widget.LAutoFitGridLayoutManager;
import lib.widget.OptionDialogBuilder;
import lib.widget.SelectableAdapter;
import lib.widget.ViewUtils;
import log.Log2;
import res.ColorRes;
import res.DrawableIds;
import util.ResourceUtils;

public abstract class SizeDialogs {

	/**
	 * Asks for a preset name, then adds the size to the adapter. The anchor is the save button
	 * that opened this dialog, and it is hidden once the preset is stored.
	 */
	private static void showNameInputDialog(final Context context, final SizeAdapter adapter, final float sizeWidth, final float sizeHeight, final int sizeUnit, final Button anchor){
		NameInputView nameInputView=new NameInputView(context);
		OptionDialogBuilder builder=new OptionDialogBuilder(context);
		builder.addButton(1,ResourceUtils.getString(context,51));
		builder.addButton(0,ResourceUtils.getString(context,72));
		builder.setOnItemClickListener(new OptionDialogBuilder.OnItemClickListener(){
			@Override
			public void onItemClick(OptionDialogBuilder dialog, int which){
				// Button 0 confirms and button 1 cancels; cancelling only reaches the default
				// branch and dismisses.
				switch(which){
					case 0:{
						String name=nameInputView.getResultName();
						if(name.length() > 0){
							// A false result, from a duplicate or a failed insert, leaves the
							// anchor visible.
							if(adapter.addSizeIfAbsent(context,sizeWidth,sizeHeight,sizeUnit,name)){
								anchor.setVisibility(View.GONE);
							}
						}else{
							// keep the dialog open until a name is entered
							nameInputView.setError(ResourceUtils.getString(context,691));
							break;
						}
					}
					// Case 0 has no break after a non-empty name, so it falls through here and the
					// dialog closes whether or not the add succeeded.
					default:{
						dialog.dismiss();
						break;
					}
				}
			}
		});
		builder.setContentView(nameInputView);
		builder.show();
	}

	/**
	 * Package-level entry point for the name dialog, called from the picker's save button.
	 */
	static void showSaveSizeDialog(Context context, SizeAdapter adapter, float sizeWidth, float sizeHeight, int sizeUnit, Button anchor){
		showNameInputDialog(context,adapter,sizeWidth,sizeHeight,sizeUnit,anchor);
	}

	public static void showSizePicker(Context context, float sizeWidth, float sizeHeight, int sizeUnit, final OnSizeSelectedListener listener){
		// Restricts the picker to presets stored in the caller's own unit.
		showSizePickerDialog(context,sizeWidth,sizeHeight,sizeUnit,Collections.singleton(sizeUnit),listener);
	}

	/**
	 * Builds a vertical layout: a header row with a title and a delete-mode toggle, a divider, the
	 * preset grid weighted to fill the space, and an optional footer save button. The listener
	 * fires only when a preset is chosen, not on cancel.
	 */
	public static void showSizePickerDialog(final Context context, final float sizeWidth, final float sizeHeight, final int sizeUnit, Set<Integer> allowedUnits, final OnSizeSelectedListener listener){
		final OptionDialogBuilder dialog=new OptionDialogBuilder(context);
		dialog.addButton(1,ResourceUtils.getString(context,51));
		LinearLayout root=new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout headerContainer=new LinearLayout(context);
		headerContainer.setOrientation(LinearLayout.HORIZONTAL);
		root.addView(headerContainer);
		TextView headerText=ViewUtils.createTextView(context,Gravity.CENTER);
		headerText.setSingleLine(true);
		headerText.setEllipsize(TextUtils.TruncateAt.END);
		headerText.setTypeface(Typeface.DEFAULT_BOLD);
		headerText.setText(ResourceUtils.getString(context,686));
		LinearLayout.LayoutParams headerTextParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		headerTextParams.weight=1;
		headerTextParams.gravity=Gravity.CENTER_VERTICAL;
		headerContainer.addView(headerText,headerTextParams);
		final ImageButton toggleButton=ViewUtils.createImageButton(context);
		toggleButton.setImageDrawable(ResourceUtils.getDrawable(context,DrawableIds.ic_delete));
		headerContainer.addView(toggleButton);
		DividerView dividerView=new DividerView(context);
		dividerView.setDividerColor(ResourceUtils.getThemeColor(context,ThemeAttrs.dividerColor));
		dividerView.setPadding(0,ResourceUtils.dpToPx(context,4),0,0);
		root.addView(dividerView);
		// The adapter loads presets from the database right here, so the duplicate check further
		// down sees the saved list.
		final SizeAdapter sizeAdapter=new SizeAdapter(context,allowedUnits);
		sizeAdapter.setItemClickListener(new SizeAdapter.OnSizeClickListener(){
			@Override
			public void onItemClick(int position, SizeAdapter.SizeItem item){
				// while the toggle is selected, a click removes the preset
				if(toggleButton.isSelected()){
					sizeAdapter.removeItem(position);
				}else{
					dialog.dismiss();
					// Values are rounded by the item's own unit, so a preset stored as e.g.
					// 210.004 in one unit is handed back in its rounded form.
					listener.onSizeSelected(
						SizeFormat.roundSize(item.width,item.category),
						SizeFormat.roundSize(item.height,item.category),
						item.category);
				}
			}
		});
		RecyclerView recyclerView=ViewUtils.createRecyclerView(context);
		// A grid with an automatic column count, targeting cells about 140dp wide.
		recyclerView.setLayoutManager(new LAutoFitGridLayoutManager(context,ResourceUtils.dpToPx(context,140)));
		recyclerView.setAdapter(sizeAdapter);
		root.addView(recyclerView,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,1));
		toggleButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// Flips selection on each tap, so delete mode stays on until tapped again.
				v.setSelected(!v.isSelected());
			}
		});
		LinearLayout footer=new LinearLayout(context);
		footer.setOrientation(LinearLayout.HORIZONTAL);
		footer.setGravity(Gravity.END);
		root.addView(footer);
		int buttonMinWidth=ResourceUtils.dpToPx(context,48);
		// The current size is rounded the same way as returned presets. indexOf compares floats
		// exactly, so an unrounded value would almost never match a saved one.
		final float displayWidth=SizeFormat.roundSize(sizeWidth, sizeUnit);
		final float displayHeight=SizeFormat.roundSize(sizeHeight, sizeUnit);
		// The save button appears only for a positive size not already listed. A 0 width or
		// height, or an exact match in the same unit, shows no button.
		if(displayWidth > 0 && displayHeight > 0 && sizeAdapter.indexOf(displayWidth,displayHeight,sizeUnit) < 0){
			final Button saveButton=ViewUtils.createButton(context);
			saveButton.setCompoundDrawablesRelativeWithIntrinsicBounds(ResourceUtils.getDrawable(context,DrawableIds.ic_add),null,null,null);
			saveButton.setCompoundDrawablePadding(ResourceUtils.dpToPx(context,4));
			saveButton.setText(SizeFormat.formatLabel(context,displayWidth,displayHeight,sizeUnit));
			ViewUtils.setTooltip(saveButton,ResourceUtils.getString(context,72));
			saveButton.setMinimumWidth(buttonMinWidth);
			footer.addView(saveButton);
			saveButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View p1){
					// The rounded values are saved, not the raw arguments, so a later picker run
					// finds them with indexOf.
					showSaveSizeDialog(context,sizeAdapter,displayWidth,displayHeight,sizeUnit,saveButton);
				}
			});
		}
		dialog.setContentView(root);
		// The dialog has only the cancel button (1), and it just closes the dialog.
		dialog.setOnItemClickListener(new OptionDialogBuilder.OnItemClickListener(){
			@Override
			public void onItemClick(OptionDialogBuilder dialog,int p2){
				dialog.dismiss();
			}
		});
		dialog.setSizePercent(100,90);
		dialog.show();
	}

	public interface OnSizeSelectedListener{
		void onSizeSelected(float width, float height, int unit);
	}

	public interface OnCustomSizeListener{
		void onCustomSizeSelected(int width, int height);
	}

	/**
	 * Adapter for the preset grid. The items list is kept sorted, and each change to it is
	 * mirrored to the database row named by recordId.
	 */
	private static class SizeAdapter extends SelectableAdapter{
		private final ArrayList<SizeItem> items=new ArrayList<>();

		/**
		 * One preset. The label is the formatted size text, built once here, and the name is the
		 * text the user typed.
		 */
		public static class SizeItem implements Comparable<SizeItem>{
			public String label;
			public String name;
			public int category;
			public long recordId;
			public float width;
			public float height;

			public SizeItem(Context context,long id,float width, float height, int category, String name){
				this.recordId=id;
				this.width=width;
				this.height=height;
				this.category=category;
				this.name=name;
				this.label=SizeFormat.formatLabel(context,width,height,category);
			}

			@Override 
			public int compareTo(SizeItem p1){
				return compareWith(p1);
			}

			/**
			 * Orders by unit category, then width, then height. For example, (0, 100×200) comes
			 * before (0, 100×300), which comes before (1, 50×50). Equal sizes in the same unit
			 * compare as 0.
			 */
			public int compareWith(SizeItem another){
				if(category < another.category)return -1;
				else if(category > another.category)return 1;
				if(width < another.width)return -1;
				else if(width > another.width)return 1;
				if(height < another.height)return -1;
				else if(height > another.height)return 1;
				return 0;
			}
		}

		public interface OnSizeClickListener{
			void onItemClick(int index,SizeItem item);
		}

		private OnSizeClickListener mItemClickListener;

		public static class SizeViewHolder extends SelectableAdapter.SelectableViewHolder{
			public final TextView titleTextView;
			public final TextView subtitleTextView;

			public SizeViewHolder(View itemView,TextView titleTextView, TextView subtitleTextView){
				super(itemView);
				this.titleTextView=titleTextView;
				this.subtitleTextView=subtitleTextView;
			}
		}

		/**
		 * A null set allows every unit. The list is cleared first, so each adapter starts from the
		 * database contents alone.
		 */
		public SizeAdapter(Context context,Set<Integer> allowedCategories){
			this.items.clear();
			SparseIntArray categoryCounts=new SparseIntArray();
			for(AppDatabase.PresetRecord record:AppDatabase.getInstance().getPresets("Size.Image")){
				float width=record.getFloat("w",0.0f);
				float height=record.getFloat("h",0.0f);
				String unitName=record.getString("u","");
				String label=record.getString("n","");
				// Records with a missing or non-positive width or height are skipped. A missing
				// unit parses to category 0.
				if(width > 0.0f && height > 0.0f){
					int category=SizeFormat.parseUnit(unitName,0);
					if(allowedCategories == null || allowedCategories.contains(category)){
						// at most 50 presets per unit
						int categoryCount=categoryCounts.get(category,0);
						// The 50-per-unit cap is applied in the order the database returns
						// records, before sorting. With 60 stored, the first 50 read are kept, not
						// the 50 smallest.
						if(categoryCount < 50){
							categoryCount++;
							categoryCounts.put(category,categoryCount);
							this.items.add(new SizeItem(context,record.id,width,height,category,label));
						}
					}
				}
			}
			// A null comparator sorts by SizeItem's natural order, i.e. compareWith.
			this.items.sort(null);
		}

		@Override
		public int getItemCount(){
			return this.items.size();
		}

		@Override
		public void onItemClick(int index, SelectableAdapter.SelectableViewHolder item){
			notifyItemClicked(index,(SizeViewHolder)item);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder,int position){
			bindItem((SizeViewHolder)holder,position);
		}

		/**
		 * Duplicates are found by exact float equality within the same unit, and they return false
		 * without any message to the user.
		 */
		public boolean addSizeIfAbsent(Context context,float width, float height, int category, String label){
			for(SizeItem existingItem:this.items){
				if(existingItem.width == width && existingItem.height == height && existingItem.category == category){
					return false;
				}
			}
			return addSizeIfRoom(context,width,height,category,label);
		}

		/**
		 * Linear scan with exact float equality. Returns the position in the current sorted list,
		 * or -1.
		 */
		public int indexOf(float width, float height, int category){
			int itemCount=this.items.size();
			for(int index=0;index < itemCount;index++){
				SizeItem item=this.items.get(index);
				if(item.width == width && item.height == height && item.category == category){
					return index;
				}
			}
			return -1;
		}

		/**
		 * Title shows the user's name and subtitle the formatted size.
		 */
		public void bindItem(SizeViewHolder holder, int index){
			SizeItem item=items.get(index);
			holder.titleTextView.setText(item.name);
			holder.subtitleTextView.setText(item.label);
		}

		@Override
		public SizeViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
			Context context=parent.getContext();
			LinearLayout itemView=new LinearLayout(context);
			itemView.setOrientation(LinearLayout.VERTICAL);
			itemView.setGravity(Gravity.CENTER_HORIZONTAL);
			itemView.setBackgroundResource(DrawableIds.item_background);
			int padding=ResourceUtils.dpToPx(context,6);
			itemView.setPadding(padding,padding,padding,padding);
			itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			TextView titleTextView=ViewUtils.createTextView(context,17);
			titleTextView.setSingleLine(true);
			titleTextView.setTextColor(ResourceUtils.getColor(context,ColorRes.title_text));
			titleTextView.setEllipsize(TextUtils.TruncateAt.END);
			ViewUtils.setTextSize(titleTextView,ResourceUtils.getSmallTextSize(context));
			TextView subtitleTextView=ViewUtils.createTextView(context,81);
			subtitleTextView.setMaxLines(2);
			// The subtitle is added first and takes the spare height, so the size text sits above
			// the name in each cell.
			itemView.addView(subtitleTextView,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,1));
			itemView.addView(titleTextView,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			return (SizeViewHolder)attachListeners(new SizeViewHolder(itemView,titleTextView,subtitleTextView),true,false,null);
		}

		/**
		 * Exceptions thrown by the listener are logged and swallowed, so a failing callback does
		 * not crash the grid's click handling.
		 */
		public void notifyItemClicked(int index,SizeViewHolder holder){
			if(this.mItemClickListener != null){
				try{
					this.mItemClickListener.onItemClick(index,items.get(index));
				}catch(Exception ex){
					Log2.logError(ex);
				}
			}
		}

		public void removeItem(int index){
			// The item is removed from the list before its row is deleted. notifyItemRemoved then
			// shifts later positions, so no full rebind is needed.
			SizeItem removedItem=this.items.remove(index);
			AppDatabase.getInstance().deletePreset(removedItem.recordId);
			notifyItemRemoved(index);
		}

		public void setItemClickListener(OnSizeClickListener listener){
			mItemClickListener=listener;
		}


		/**
		 * Counts only the items currently loaded for this unit. With 50 already present, it shows
		 * the templated error (max filled as "50 (unit)") and stores nothing.
		 */
		private boolean addSizeIfRoom(Context context, float width, float height, int category, String label){
			int categoryCount=0;
			for(SizeItem item:this.items){
				if(item.category == category){
					categoryCount++;
				}
			}
			if(categoryCount >= 50){
				Template template=new Template(ResourceUtils.getString(context,693));
				template.putValue("max","50 ("+ SizeFormat.unitToString(category) +")");
				ErrorReporter.showErrorText(context, template.render());
				return false;
			}
			AppDatabase.PresetRecord record=new AppDatabase.PresetRecord();
			// The record name is the current time in milliseconds.
			record.name=""+new Date().getTime();
			record.putFloat("w",width);
			record.putFloat("h",height);
			record.putString("u", SizeFormat.unitToString(category));
			record.putString("n",label);
			// The list changes only when the insert succeeds, and the new item takes record.id as
			// read after the insert. Re-sorting can move any item, so the whole data set is
			// refreshed rather than a single insert.
			if(AppDatabase.getInstance().insertPreset("Size.Image",record)){
				this.items.add(new SizeItem(context,record.id,width,height,category,label));
				this.items.sort(null);
				notifyDataSetChanged();
				return true;
			}
			return false;
		}
	}

	/**
	 * Shows a size editor seeded with the given width and height. Confirming returns its pixel
	 * values.
	 */
	public static void showCustomSizeDialog(final Context context, int fixedRatioWidth, int fixedRatioHeight, final OnCustomSizeListener listener){
		final SizeInputView sizeInputView=new SizeInputView(context);
		sizeInputView.setMode(true);
		sizeInputView.setSizes(fixedRatioWidth,fixedRatioHeight,0);
		sizeInputView.restoreDensity();
		OptionDialogBuilder dialog=new OptionDialogBuilder(context);
		dialog.addButton(1,ResourceUtils.getString(context,51));
		dialog.addButton(0,ResourceUtils.getString(context,48));
		dialog.setOnItemClickListener(new OptionDialogBuilder.OnItemClickListener(){
			@Override
			public void onItemClick(OptionDialogBuilder dialog, int which){
				// The dialog is dismissed before the callback, so a listener that throws still
				// leaves it closed. The throwable is logged.
				dialog.dismiss();
				if(which == 0 && listener != null){
					try{
						listener.onCustomSizeSelected(sizeInputView.getPixelWidth(),sizeInputView.getPixelHeight());
					}catch(Throwable throwable){
						Log2.logError(throwable);
					}
				}
			}
		});
		dialog.setOnDismissListener(new OptionDialogBuilder.OnDismissListener(){
			@Override
			public void onDismiss(OptionDialogBuilder dialog){
				// Resets the editor's last-field action each time the dialog closes, whichever
				// button was used.
				sizeInputView.setLastEditTextActionNext(false);
			}
		});
		dialog.setContentView(sizeInputView);
		dialog.setMaxSize(420,0);
		dialog.show();
	}
}
