/*
 * Provides a picker page that keeps a saved list of preset colors, shows them in a grid, and
 * reports a tapped color to the picker through notifyAction. The list is read at construction from
 * the first "ColorPicker" database preset named "PRESET", where it is stored as comma-separated
 * integers. New colors go to the front, and repeats are moved there instead of being added again.
 * The list is written back after every third change, on save(), or when a dialog commits. The edit
 * and pick dialogs each work on a copy of the adapter, and only their OK button copies the result
 * back through copyFrom.
 */
package lib.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.database.AppDatabase;
import log.Log2;
import app.storage.Template;
import app.resources.ThemeAttrs;
import util.ResourceUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

class PresetPage extends PickerTool
{
	/**
	 * RecyclerView adapter over the color list; the page's main adapter owns the database record,
	 * and copies made for dialogs are scratch lists.
	 */
	private static class PresetAdapter extends SelectableAdapter
	{
		/**
		 * Chooses the view built in onCreateViewHolder: true wraps the swatch in a layout with a
		 * remove button, false uses the swatch alone.
		 */
		private final boolean readOnly;
		/**
		 * Boxed Integer ARGB colors with the newest at index 0; positions match adapter positions.
		 */
		private final List colors = new LinkedList();

		/**
		 * Counts changes not yet written; savePresets does nothing while it is zero and resets it
		 * after writing.
		 */
		private int changeCount;

		/**
		 * Record that was loaded or last inserted; it stays null until a matching record is found
		 * or the first save inserts one.
		 */
		AppDatabase.PresetRecord presetEntry;

		///////////////////////////////////////////////////////////////////////

		public interface OnColorClickListener
		{
			public void onColorClick(int index, int color);
		}

		public static class ColorViewHolder extends SelectableViewHolder
		{
			public final ColorLabelView swatch;

			/**
			 * itemView is either the swatch itself or the layout holding it, depending on
			 * readOnly.
			 */
			public ColorViewHolder(View itemView, ColorLabelView swatch)
			{
				super(itemView);

				this.swatch = swatch;
			}

			@Override
			public void onDragStart()
			{
				itemView.setBackgroundResource(res.DrawableIds.itemBackground);
			}

			@Override
			public void onDragEnd()
			{
				// Restores the theme item color after a drag, replacing the drawable set in
				// onDragStart.
				int backgroundColor = ResourceUtils.getThemeColor(itemView.getContext(), ThemeAttrs.itemBackgroundColor);

				itemView.setBackgroundColor(backgroundColor);
			}
		}

		///////////////////////////////////////////////////////////////////////

		private OnColorClickListener clickListener4;

		///////////////////////////////////////////////////////////////////////

		public PresetAdapter()
		{
			// Loads colors from the stored preset; with no matching record the list starts empty
			// and presetEntry stays null.
			readOnly = false;

			/////////////////////////////////////////////////////////////////

			List<AppDatabase.PresetRecord> list = AppDatabase.getInstance().getPresets("ColorPicker");

			for (AppDatabase.PresetRecord entry : list)
			{
				// Only the first record with this name is used, since the loop breaks after it.
				if (entry.name.equals("PRESET"))
				{
					presetEntry = entry;

					String colorRepr = entry.getString("colors", "");

					// String.split drops trailing empty strings, so "10,20," gives ["10","20"]; a
					// token that fails to parse is skipped, and an empty stored value yields no
					// colors.
					String[] colorTokens = colorRepr.split(",");

					for (String token : colorTokens)
					{
						try
						{
							int color = Integer.parseInt(token);

							colors.add(Integer.valueOf(color));
						}
						catch (Throwable e)
						{
							// Ignore parse failure
						}
					}

					break;
				}
			}
		}

		/**
		 * Copies only the colors; presetEntry and changeCount stay at their defaults, so this copy
		 * is not tied to the stored record.
		 */
		public PresetAdapter(PresetAdapter other, boolean readOnly)
		{
			this.readOnly = readOnly;

			colors.addAll(other.colors);
		}

		private void onChanged()
		{
			changeCount++;

			// Saves on the third unsaved change, e.g. three addColor calls in a row; savePresets
			// then resets the count to zero.
			if (changeCount >= 3)
			{
				savePresets();
			}
		}

		@Override
		public void onItemClick(int position, SelectableViewHolder viewHolder)
		{
			notifyItemClick(position, (ColorViewHolder) viewHolder);
		}

		/**
		 * Returns true when the color ends up first, and false only when the color is new and 200
		 * colors are already stored.
		 */
		public boolean addColor(int color)
		{
			int n = colors.size();

			for (int i = 0; i < n; i++)
			{
				int e = (Integer) colors.get(i);

				if (e == color)
				{
					// Already first: nothing moves and the change count is left alone.
					if (i == 0)
					{
						return true;
					}

					// Moves a repeat to the front, e.g. [A,B,C] plus C becomes [C,A,B], reported
					// as a single move from 2 to 0.
					colors.remove(i);

					colors.add(0, Integer.valueOf(color));

					notifyItemMoved(i, 0);

					onChanged();

					return true;
				}
			}

			// The cap applies only to new colors; moving an existing one to the front is always
			// allowed.
			if (colors.size() >= 200)
			{
				return false;
			}

			Integer colorObject = Integer.valueOf(color);

			colors.add(0, colorObject);

			notifyItemInserted(0);

			onChanged();

			return true;
		}

		public void bindColor(ColorViewHolder viewHolder, int position)
		{
			int color = (Integer) colors.get(position);

			viewHolder.swatch.setColor(color);
		}

		@Override
		public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			Context context = parent.getContext();

			// This layout stacks the swatch over a full-width remove button with 2 dp side and
			// bottom margins, and adds an 8 dp gap below each item.
			if (readOnly)
			{
				LinearLayout layout = new LinearLayout(context);

				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setBackgroundResource(res.DrawableIds.itemBackground);

				ViewGroup.MarginLayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

				layoutParams.bottomMargin = ResourceUtils.dpToPx(context, 8);

				layout.setLayoutParams(layoutParams);

				ColorLabelView swatch = new ColorLabelView(context);

				swatch.setText("");

				int minHeight = ResourceUtils.dpToPx(context, 48);

				swatch.setMinimumHeight(minHeight);

				layout.addView(swatch);

				androidx.appcompat.widget.AppCompatImageView removeButton = ViewUtils.createRadioButton(context);

				removeButton.setScaleType(ImageView.ScaleType.CENTER);
				removeButton.setBackgroundColor(ResourceUtils.getColor(context, res.ColorRes.removeBackground));
				removeButton.setImageDrawable(ResourceUtils.getDrawable(context, res.DrawableIds.remove));

				LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.getMinHeight(context));

				int twoDp = ViewUtils.getTwoDp(context);

				buttonParams.leftMargin = twoDp;
				buttonParams.rightMargin = twoDp;
				buttonParams.bottomMargin = twoDp;

				layout.addView(removeButton, buttonParams);

				ColorViewHolder viewHolder = new ColorViewHolder(layout, swatch);

				return (ColorViewHolder) attachListeners(viewHolder, false, false, removeButton);
			}
			else
			{
				ColorLabelView swatch = new ColorLabelView(context);

				swatch.setText("");

				int minHeight = ResourceUtils.dpToPx(context, 48);

				swatch.setMinimumHeight(minHeight);

				ColorViewHolder viewHolder = new ColorViewHolder(swatch, swatch);

				return (ColorViewHolder) attachListeners(viewHolder, true, false, null);
			}
		}

		public void notifyItemClick(int position, ColorViewHolder viewHolder)
		{
			// While selection mode is on, taps are left to the selection handling and no color is
			// reported.
			if (isSelectionEnabled())
			{
				return;
			}

			//////////////////////////////////////////////////////////////////

			if (clickListener4 != null)
			{
				// Any exception thrown by the listener or the lookup is logged, so a failing tap
				// does not break the list.
				try
				{
					int color = (Integer) colors.get(position);

					clickListener4.onColorClick(position, color);
				}
				catch (Exception e)
				{
					Log2.logException(e);
				}
			}
		}

		/**
		 * With notify false the removal is not counted toward saving, which is how the edit dialog
		 * changes its scratch copy.
		 */
		public void removeAt(int index, boolean notify)
		{
			colors.remove(index);

			notifyItemRemoved(index);

			if (notify)
			{
				onChanged();
			}
		}

		public void savePresets()
		{
			// Writes each color followed by a comma, e.g. [-1, -16777216] becomes "-1,-16777216,",
			// which the loading split reads back.
			if (changeCount > 0)
			{
				StringBuilder builder = new StringBuilder();

				for (Object e : colors)
				{
					builder.append(((Integer) e).intValue() + ",");
				}

				// Inserts a new "PRESET" record the first time and keeps it in presetEntry, so
				// later saves update it instead of inserting again.
				if (presetEntry == null)
				{
					presetEntry = new AppDatabase.PresetRecord();

					presetEntry.name = "PRESET";

					presetEntry.putString("colors", builder.toString());

					AppDatabase.getInstance().insertPreset("ColorPicker", presetEntry);
				}
				else
				{
					presetEntry.putString("colors", builder.toString());

					AppDatabase.getInstance().updatePreset(presetEntry);
				}

				changeCount = 0;
			}
		}

		/**
		 * Replaces this list with the dialog's copy and bumps changeCount so the following
		 * savePresets always writes.
		 */
		public void copyFrom(PresetAdapter other)
		{
			colors.clear();
			colors.addAll(other.colors);

			notifyDataSetChanged();

			changeCount++;

			savePresets();
		}

		public void setClickListener(OnColorClickListener clickListener4)
		{
			this.clickListener4 = clickListener4;
		}

		@Override
		public boolean onItemMove(int fromPos, int toPos)
		{
			// Shifts by adjacent swaps so the items in between keep their order, e.g. [a,b,c]
			// moved 0 to 2 becomes [b,c,a].
			if (fromPos < toPos)
			{
				for (int i = fromPos; i < toPos; i++)
				{
					Collections.swap(colors, i, i + 1);
				}
			}
			else
			{
				for (int i = fromPos; i > toPos; i--)
				{
					Collections.swap(colors, i, i - 1);
				}
			}

			notifyItemMoved(fromPos, toPos);

			return true;
		}

		@Override
		public int getItemCount()
		{
			return colors.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
		{
			bindColor((ColorViewHolder) viewHolder, position);
		}
	}

	/**
	 * Holds the list and its button row; createView returns it.
	 */
	private final LinearLayout rootLayout;
	private final PresetAdapter presetAdapter;
	private final RecyclerView recyclerView;
	private final LAutoFitGridLayoutManager layoutManager;

	public PresetPage(final Context context)
	{
		super(context);

		rootLayout = new LinearLayout(context);

		rootLayout.setOrientation(LinearLayout.VERTICAL);

		/////////////////////////////////////////////////////////////////////////

		presetAdapter = new PresetAdapter();

		// On the main page a tap forwards the color to the picker through notifyAction.
		presetAdapter.setClickListener(new PresetAdapter.OnColorClickListener()
		{
			@Override
			public void onColorClick(int position, int color)
			{
				notifyAction(color);
			}
		});

		recyclerView = ViewUtils.createHorizontalRecyclerView(context);

		int maxColumnWidth = ResourceUtils.dpToPx(context, 64);

		// The grid layout manager gets a 64 dp column width limit; the same value is used in both
		// dialogs.
		layoutManager = new LAutoFitGridLayoutManager(context, maxColumnWidth);

		recyclerView.setLayoutManager(layoutManager);

		recyclerView.setAdapter(presetAdapter);

		rootLayout.addView(recyclerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

		/////////////////////////////////////////////////////////////////////////

		LinearLayout buttonLayout = new LinearLayout(context);

		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonLayout.setPadding(0, ResourceUtils.dpToPx(context, 4), 0, 0);

		rootLayout.addView(buttonLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		Space space = new Space(context);

		// The weighted space takes the free width, which pushes the pick and edit buttons to the
		// end of the row.
		buttonLayout.addView(space, new LinearLayout.LayoutParams(0, 1, 1.0f));

		/////////////////////////////////////////////////////////////////////////

		int minWidth = ResourceUtils.dpToPx(context, 64);

		androidx.appcompat.widget.AppCompatImageButton pickButton = ViewUtils.createSpinner(context);

		Drawable pickIcon = ResourceUtils.getDrawable(context, res.DrawableIds.pick);

		pickButton.setImageDrawable(pickIcon);

		pickButton.setMinimumWidth(minWidth);

		pickButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View button)
			{
				openPicker(context, layoutManager, presetAdapter);
			}
		});

		buttonLayout.addView(pickButton);

		androidx.appcompat.widget.AppCompatImageButton editButton = ViewUtils.createSpinner(context);

		Drawable editIcon = ResourceUtils.getDrawable(context, res.DrawableIds.edit);

		editButton.setImageDrawable(editIcon);

		editButton.setMinimumWidth(minWidth);

		editButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View button)
			{
				openEditor(context, layoutManager, presetAdapter);
			}
		});

		buttonLayout.addView(editButton);
	}

	static private void openEditor(final Context context, final LAutoFitGridLayoutManager layoutManager, final PresetAdapter presetAdapter)
	{
		showEditDialog(context, layoutManager, presetAdapter);
	}

	static private void openPicker(final Context context, final LAutoFitGridLayoutManager layoutManager, final PresetAdapter presetAdapter)
	{
		showPickDialog(context, layoutManager, presetAdapter);
	}

	private static void showEditDialog(final Context context, final LAutoFitGridLayoutManager layoutManager, final PresetAdapter presetAdapter)
	{
		// The dialog edits a copy, so Cancel leaves the stored list unchanged.
		final PresetAdapter copy = new PresetAdapter(presetAdapter, false);

		copy.setClickListener(new PresetAdapter.OnColorClickListener()
		{
			@Override
			public void onColorClick(int position, int color)
			{
				// Tapping a color in this dialog removes it from the copy only.
				copy.removeAt(position, false);
			}
		});

		RecyclerView recyclerView = ViewUtils.createHorizontalRecyclerView(context);

		int maxColumnWidth = ResourceUtils.dpToPx(context, 64);

		LAutoFitGridLayoutManager gridLayoutManager = new LAutoFitGridLayoutManager(context, maxColumnWidth);

		recyclerView.setLayoutManager(gridLayoutManager);

		recyclerView.setAdapter(copy);

		final OptionDialogBuilder dialog = new OptionDialogBuilder(context);

		String title = ResourceUtils.getString(context, 74);

		dialog.setTitle(title);

		String cancelString = ResourceUtils.getString(context, 51);
		String okString = ResourceUtils.getString(context, 53);

		dialog.setButtonText(1, cancelString);
		dialog.setButtonText(0, okString);

		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener()
		{
			@Override
			public void onClick(OptionDialogBuilder optionDialog, int which)
			{
				// Button 0 is the one labelled with string 53 above; only it commits the copy and
				// scrolls the main list back to the first item.
				if (which == 0)
				{
					presetAdapter.copyFrom(copy);

					layoutManager.scrollToPositionWithOffset(0, 0);
				}

				optionDialog.dismissDialog();
			}
		});

		dialog.setCustomView(recyclerView);

		dialog.setMaxSize(100, 0);

		dialog.show();
	}

	private static void showPickDialog(final Context context, final LAutoFitGridLayoutManager layoutManager, final PresetAdapter presetAdapter)
	{
		LinearLayout layout = new LinearLayout(context);
		//-------------------------------------------
		layout.setOrientation(LinearLayout.VERTICAL);
		//-------------------------------------------
		TextView titleText =  ViewUtils.createStartAlignedTextView(context);

		String title = ResourceUtils.getString(context, 178);

		titleText.setText(title);

		int bottomPadding = ResourceUtils.dpToPx(context, 8);

		titleText.setPadding(0, 0, 0, bottomPadding);

		layout.addView(titleText);

		// This copy uses the readOnly layout with remove buttons and has selection turned on, so
		// taps are not reported as colors.
		final PresetAdapter copy = new PresetAdapter(presetAdapter, true);

		copy.setSelectionEnabled(true);

		RecyclerView recyclerView = ViewUtils.createHorizontalRecyclerView(context);

		int maxColumnWidth = ResourceUtils.dpToPx(context, 64);

		LAutoFitGridLayoutManager gridLayoutManager = new LAutoFitGridLayoutManager(context, maxColumnWidth);

		recyclerView.setLayoutManager(gridLayoutManager);

		recyclerView.setAdapter(copy);

		// Attaches the copy to its RecyclerView after the adapter is set; the edit dialog does not
		// make this call.
		copy.attachToRecyclerView(recyclerView);

		layout.addView(recyclerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

		//-------------------------------------------

		final OptionDialogBuilder dialog = new OptionDialogBuilder(context);

		String cancelString = ResourceUtils.getString(context, 51);
		String okString = ResourceUtils.getString(context, 53);

		dialog.setButtonText(1, cancelString);
		dialog.setButtonText(0, okString);

		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener()
		{
			@Override
			public void onClick(OptionDialogBuilder optionDialog, int which)
			{
				if (which == 0)
				{
					// Commits whatever the copy holds when the dialog closed, replacing the main
					// list and saving it.
					presetAdapter.copyFrom(copy);

					layoutManager.scrollToPositionWithOffset(0, 0);
				}

				optionDialog.dismissDialog();
			}
		});

		dialog.setCustomView(layout);

		dialog.setMaxSize(100, 0);

		dialog.show();
	}

	///////////////////////////////////////////////////////////////////////////

	@Override
	public Drawable getIcon()
	{
		return null;
	}

	@Override
	public String getTitle()
	{
		return "Preset";
	}

	@Override
	public String getSubtitle()
	{
		return "Preset";
	}

	@Override
	public void performAction(int color)
	{

	}

	@Override
	public void activate()
	{

	}

	///////////////////////////////////////////////////////////////////////////

	public boolean addColor(int color)
	{
		Context context = getContext();

		if (presetAdapter.addColor(color))
		{
			layoutManager.scrollToPositionWithOffset(0, 0);

			return true;
		}
		else
		{
			Template template = new Template(ResourceUtils.getString(context, 696));

			// Fills the "max" value with 200, the same cap that PresetAdapter.addColor enforces.
			template.putValue("max", "200");

			String message = template.render();

			ErrorReporter.showErrorText(context, message);

			return false;
		}
	}

	@Override
	public LinearLayout createView()
	{
		return rootLayout;
	}

	/**
	 * Writes pending changes, if there are any, without waiting for the third change.
	 */
	public void save()
	{
		presetAdapter.savePresets();
	}
}
