/*
 * Lets the user gather images into an ordered list, sort out groups, rotate and sort the pages,
 * and turn them into one PDF that runs in a background PdfConversionTask. The groups list is
 * shared by the page-options dialogs, the group picker adapter, the item style and the conversion
 * task, and an item's group is known by its index in that list. Saving starts in showSaveDialog.
 * It either writes straight to a file path or, when the storage access framework is on, stores the
 * options in pendingSaveParams, opens a create-document picker and picks up again in
 * onOtherResult. Both paths end in runConversion, which shows a progress dialog, runs the task and
 * cleans up the temp file and, on failure, the output.
 */
package app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import app.color.metadata.DocumentInfo;
import app.database.AppDatabase;
import app.dialog.AppLinks2;
import app.dialog.AppSettings;
import app.dialog.AlertDialogs;
import app.dialog.FileChooser;
import app.dialog.ImageBackgroundOptionView;
import app.dialog.StorageHelper;
import app.errno.Errno;
import app.file.DocumentUtil;
import app.file.FileUtil;
import app.intent.IntentHelper;
import app.media.DeviceInfo;
import app.media.StorageUtils;
import app.pdf.Settings2;
import app.print.PpiPresets;
import units.SizeFormat;
import app.provider.ProviderHelper;
import app.storage.BackgroundTask;
import compat.BundleUtil;
import lib.exception.LException;
import lib.image.bitmap.LBitmapCodec;
import lib.widget.DividerView;
import lib.widget.ErrorReporter;
import lib.widget.OptionDialogBuilder;
import lib.widget.ProgressLogView;
import lib.widget.SelectableAdapter;
import lib.widget.ViewUtils;
import log.Log2;
import res.DimenIds;
import res.DrawableIds;
import ads.InterstitialManager;
import res.AttrIds;
import util.ResourceUtils;

/**
 * Builds on MediaPickerActivity for the item list and selection, and adds toolbar buttons for page
 * options and saving.
 */
public class ToolPdfActivity extends MediaPickerActivity {

	/**
	 * One group entry: a name, plus a colour from GROUP_COLORS chosen by its list index modulo 17,
	 * so index 18 gets the second colour and index 17 wraps back to the first.
	 */
	public static class GroupItem {
		public final String name;
		public final int color;

		public GroupItem(String name, int index) {
			this.name = name;
			color = GROUP_COLORS[index % GROUP_COLORS.length];
		}

		public String getDisplayName() {
			// The unnamed group at index 0 has an empty name, so it is shown as "/".
			return (name.length() > 0) ? name : "/";
		}
	}

	/**
	 * Matches the create-document result in onOtherResult with the options saved before the picker
	 * was opened.
	 */
	private final static int SAVE_REQUEST_CODE = 6070;
	/**
	 * Seventeen ARGB colours given to groups in turn by index; GroupItem wraps past the end.
	 */
	private final static int[] GROUP_COLORS = {
	 0xFF9E9E9E, 0xFFF44336, 0xFF673AB7, 0xFF03A9F4, 0xFFFFEB3B,
	 0xFFFF5722, 0xFF607D8B, 0xFFE91E63, 0xFF3F51B5, 0xFF00BCD4,
	 0xFF8BC34A, 0xFFFFC107, 0xFF795548, 0xFF2196F3, 0xFF009688,
	 0xFFCDDC39, 0xFFFF9800 };
	/**
	 * Start directory when no save path is stored, and also when the stored path is a content URI.
	 */
	private final static String DEFAULT_SAVE_DIR =
	 StorageUtils.getExternalStoragePathWith("output");

	/**
	 * Carries the save options across the document-picker round trip; it is Parcelable so
	 * onSaveState can keep it if the activity is rebuilt meanwhile.
	 */
	static class SaveParams implements Parcelable {
		public int quality;
		public int backgroundColor;
		public Settings2 settings;
		public boolean firstImageSize;
		public int ppi;

		public SaveParams(int quality, int backgroundColor, Settings2 settings,
		 boolean firstImageSize, int ppi) {
			this.quality = quality;
			this.backgroundColor = backgroundColor;
			this.settings = settings;
			this.firstImageSize = firstImageSize;
			this.ppi = ppi;
		}

		/**
		 * Reads fields in exactly the order writeToParcel writes them; changing one order without
		 * the other breaks restore.
		 */
		protected SaveParams(Parcel in) {
			quality = in.readInt();
			backgroundColor = in.readInt();
			settings = new Settings2();
			// Settings2 travels as its serialized string and is rebuilt into a fresh instance
			// here.
			settings.load(in.readString());
			firstImageSize = in.readByte() != 0;
			ppi = in.readInt();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(quality);
			dest.writeInt(backgroundColor);
			dest.writeString(settings.serialize());
			// The boolean is packed as byte 1 or 0 and read back as any non-zero value.
			dest.writeByte((byte) (firstImageSize ? 1 : 0));
			dest.writeInt(ppi);
		}

		public static final Parcelable.Creator<SaveParams> CREATOR = new Parcelable.Creator<SaveParams>() {
			@Override
			public SaveParams createFromParcel(Parcel in) {
				return new SaveParams(in);
			}

			@Override
			public SaveParams[] newArray(int size) {
				return new SaveParams[size];
			}
		};
	}

	/**
	 * Raw list of GroupItem; index 0 is always the unnamed group, because initViews and
	 * onRestoreState both reset the list to it first. The indexes given to applyTagToItems and the
	 * order of names passed to the conversion task both depend on positions in this list.
	 */
	private final ArrayList groups = new ArrayList();
	/**
	 * Passed with metadataOptions into PrintLayoutOption in the save dialog.
	 */
	private final DocumentInfo imageOptions = new DocumentInfo();
	/**
	 * Loaded from and written back to the "Tool.Pdf.MetadataOption" setting each time the save
	 * dialog opens and closes.
	 */
	private final MetadataOptions metadataOptions = new MetadataOptions();
	/**
	 * The running conversion, or null when none runs; cancelConversion cancels it and clears it.
	 */
	private PdfConversionTask currentTask;
	/**
	 * Set just before the document picker starts and taken (then cleared) by onOtherResult, so one
	 * picker result starts at most one conversion.
	 */
	private SaveParams pendingSaveParams = null;

	private ImageButton pageOptionsButton;
	private ImageButton saveButton;

	@Override
	protected void initViews() {
		// Starts over with only the unnamed group so named groups never pile up across calls.
		groups.clear();
		groups.add(new GroupItem("", 0));

		pageOptionsButton = addButton(ResourceUtils.getDrawable(this,
		 DrawableIds.ic_pages));
		pageOptionsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPageOptionsDialog();
			}
		});

		saveButton = addButton(ResourceUtils.getTintedDrawable(this,
		 DrawableIds.ic_save));
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSaveDialog();
			}
		});

		setSelectAll(true);
		setAllowDuplicates(true);
	}

	@Override
	protected String getTitleText() {
		return ResourceUtils.getString(this, 280);
	}

	@Override
	protected void onSelectionChanged() {
		// Both toolbar actions need at least one item, so an empty list disables them.
		pageOptionsButton.setEnabled(getItemCount() > 0);
		saveButton.setEnabled(getItemCount() > 0);
	}

	@Override
	protected String getTag() {
		return "Tool.Pdf";
	}

	@Override
	protected String getStateKey() {
		return "pdf";
	}

	@Override
	protected void onRestoreState(Bundle state) {
		try {
			// The bundle needs this class loader to rebuild the nested SaveParams class.
			state.setClassLoader(getClass().getClassLoader());
			pendingSaveParams = (SaveParams) BundleUtil.getParcelable(state,
			 "SaveParams", SaveParams.class);
		} catch (Exception e) { pendingSaveParams = null; Log2.logException(e); }
		// Rebuilds groups as the unnamed group followed by the saved names in order, each coloured
		// by its new position: saved ["a","b"] become indexes 1 and 2.
		groups.clear();
		groups.add(new GroupItem("", 0));
		ArrayList<String> groupNames = state.getStringArrayList("GroupNameList");
		if (groupNames != null) {
			for (String groupName : groupNames) {
				int size = groups.size();
				groups.add(new GroupItem(groupName, size));
			}
		}
	}

	@Override
	protected void onSaveState(Bundle state) {
		// Stores null too when no save is pending, which restore then reads back as null.
		state.putParcelable("SaveParams", pendingSaveParams);
		int size = groups.size();
		// Only names from index 1 on are saved, since restore always recreates index 0; with only
		// the unnamed group the list is left out and restore keeps just that group.
		if (size > 1) {
			ArrayList<String> groupNames = new ArrayList<>();
			for (int i = 1; i < size; ++i) {
				groupNames.add(((GroupItem) groups.get(i)).name);
			}
			state.putStringArrayList("GroupNameList", groupNames);
		}
	}

	@Override
	protected void releaseResources() {
		// Stops any running conversion when the activity gives up its resources.
		cancelConversion();
	}

	@Override
	protected void onOtherResult(int requestCode, int resultCode, Intent data) {
		// Only a successful create-document result with data is handled; any other result leaves
		// pendingSaveParams as it was.
		if (requestCode == SAVE_REQUEST_CODE &&
		 resultCode == Activity.RESULT_OK &&
		 data != null) {
			// StorageHelper records the chosen document URI under this activity's tag key and
			// returns it.
			Uri saveUri = StorageHelper.saveDocumentUri(
			 getTag() + ".SaveUri", data);
			SaveParams params = pendingSaveParams;
			if (params != null) {
				// Cleared before the run so a repeated delivery of the same result cannot start a
				// second conversion.
				pendingSaveParams = null;
				runConversion(true, saveUri, params.quality,
				 params.backgroundColor, params.settings,
				 params.firstImageSize, params.ppi);
			}
		}
	}

	//========================================
	// Group picker
	//========================================

	private interface IndexCallback {
		/**
		 * Receives the index in groups of the group the user picked or created.
		 */
		public void onIndexSelected(int index);
	}

	/**
	 * RecyclerView adapter over the activity's own groups list (the same reference, not a copy),
	 * so groups added later show up on the next bind.
	 */
	private static class GroupAdapter extends SelectableAdapter {
		public static class GroupViewHolder extends SelectableAdapter.SelectableViewHolder {
			public final TextView titleView;

			public GroupViewHolder(TextView titleView) {
				super(titleView);
				this.titleView = titleView;
			}
		}

		public interface ItemClickListener {
			public void onItemClick(int index);
		}

		private final ArrayList groups;
		private ItemClickListener itemClickListener;

		public GroupAdapter(ArrayList groups) {
			this.groups = groups;
		}

		/**
		 * Passes a row click to the listener, if one is set; exceptions from the listener are
		 * logged and not thrown further.
		 */
		public void dispatchItemClick(int index, GroupViewHolder holder) {
			if (itemClickListener != null) {
				try { itemClickListener.onItemClick(index); }
				catch (Exception e) { Log2.logException(e); }
			}
		}

		public void setItemClickListener(ItemClickListener listener) {
			itemClickListener = listener;
		}

		@Override
		public void onItemClick(int index, SelectableViewHolder holder) {
			dispatchItemClick(index, (GroupViewHolder) holder);
		}

		/**
		 * Shows the group's display name in the group's own colour.
		 */
		public void bindGroup(final GroupViewHolder holder, int position) {
			GroupItem item = (GroupItem) groups.get(position);
			holder.titleView.setText(item.getDisplayName());
			holder.titleView.setTextColor(item.color);
		}

		@Override
		public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			Context context = parent.getContext();
			TextView titleView = ViewUtils.createTextViewWithGravity(context, Gravity.CENTER_VERTICAL);
			titleView.setSingleLine(true);
			titleView.setEllipsize(TextUtils.TruncateAt.END);
			titleView.setBackgroundResource(DrawableIds.bg_list_item);
			int padWidth = ResourceUtils.getDimensionPixelSize(context,
			 DimenIds.list_item_padding);
			titleView.setPadding(padWidth, 0, padWidth, 0);
			titleView.setMinimumHeight(ResourceUtils.getDimensionPixelSize(context,
			 DimenIds.list_item_min_height));
			titleView.setLayoutParams(new RecyclerView.LayoutParams(
			 ViewGroup.LayoutParams.MATCH_PARENT,
			 ViewGroup.LayoutParams.WRAP_CONTENT));
			return (GroupViewHolder) attachListeners(
			 new GroupViewHolder(titleView), true, false, null);
		}

		@Override
		public int getItemCount() {
			return groups.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindGroup((GroupViewHolder) holder, position);
		}
	}

	/**
	 * Lists every group, the unnamed one included; tapping a row closes the dialog first and then
	 * hands the row index to the callback, logging anything the callback throws. The only button
	 * just closes the dialog.
	 */
	private void showGroupPicker(final IndexCallback callback) {
		final OptionDialogBuilder dialog = new OptionDialogBuilder(this);
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		GroupAdapter adapter = new GroupAdapter(groups);
		adapter.setItemClickListener(new GroupAdapter.ItemClickListener() {
			@Override
			public void onItemClick(int index) {
				dialog.dismissDialog();
				try {
					callback.onIndexSelected(index);
				} catch (Throwable e) { Log2.logException(e); }
			}
		});

		RecyclerView recyclerView = ViewUtils.createHorizontalRecyclerView(this);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(adapter);
		mainLayout.addView(recyclerView, new LinearLayout.LayoutParams(
		 LinearLayout.LayoutParams.MATCH_PARENT,
		 LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

		dialog.setTitle(ResourceUtils.getString(this, 283));
		dialog.setButtonText(1,
		 ResourceUtils.getString(this, 51));
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			public void onClick(OptionDialogBuilder dialog, int which) {
				dialog.dismissDialog();
			}
		});
		dialog.setCustomView(mainLayout);
		dialog.setSizePercent(420, 0);
		dialog.show();
	}

	//========================================
	// New group name dialog
	//========================================

	private void showNewGroupDialog(final IndexCallback callback) {
		// Asks for a new group name; a new group is only made from a non-empty name that is new.
		final OptionDialogBuilder dialog = new OptionDialogBuilder(this);
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		final EditText nameEdit = ViewUtils.createEditText(this);
		nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		ViewUtils.setImeAction(nameEdit, EditorInfo.IME_ACTION_DONE);
		nameEdit.setSingleLine(true);
		nameEdit.setMinimumWidth(ResourceUtils.dpToPx(this, 280));
		mainLayout.addView(nameEdit);

		dialog.setButtonText(1,
		 ResourceUtils.getString(this, 51));
		dialog.setButtonText(0,
		 ResourceUtils.getString(this, 48));
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onClick(OptionDialogBuilder dialog, int which) {
				// Button 0 confirms; any other button closes without change.
				if (which == 0) {
					String strName = nameEdit.getText().toString().trim();
					// A name that is empty after trimming does nothing and leaves the dialog open.
					if (strName.length() > 0) {
						for (Object objGroup : groups) {
							GroupItem group = (GroupItem) objGroup;
							// A name equal to an existing group returns without closing, so the
							// user can edit it.
							if (group.name.equals(strName)) {
								return;
							}
						}

						dialog.dismissDialog();
						try {
							// The new group goes at the end and its index is the old size: with
							// three groups, the new one gets index 3 and GROUP_COLORS[3].
							int index = groups.size();
							groups.add(new GroupItem(strName, index));
							callback.onIndexSelected(index);
						} catch (Throwable e) { Log2.logException(e); }
					}
				} else {
					dialog.dismissDialog();
				}
			}
		});

		dialog.setCustomView(mainLayout);
		dialog.show();
	}

	//========================================
	// Page options dialog
	//========================================

	private void showRotationDialog(final OptionDialogBuilder parentDialog,
	 final boolean selectedOnly) {
		// Offers four rotations; a choice closes this dialog and the page-options dialog, then
		// applies the angle to the selected items or to all of them.
		final OptionDialogBuilder dialog = new OptionDialogBuilder(this);
		dialog.setItemsArray(
		 new String[] { "0\u00B0", "-90\u00B0", "+90\u00B0", "+180\u00B0" }, -1);
		dialog.setItemSelectedListener(
		 new OptionDialogBuilder.OnItemSelectedCallback() {
			 @Override
			 public void onItemSelected(OptionDialogBuilder dialog, int which) {
				 dialog.dismissDialog();
				 parentDialog.dismissDialog();

				 int angle;
				 // List position maps to angle: 0 to 0, 1 to -90, 2 to +90, 3 to +180; the third
				 // argument is true for every non-zero angle.
				 if (which == 0) {
					 angle = 0;
				 } else if (which == 1) {
					 angle = -90;
				 } else if (which == 2) {
					 angle = 90;
				 } else if (which == 3) {
					 angle = 180;
				 } else {
					 // Any other position returns here with both dialogs already closed.
					 return;
				 }

				 applyColorFilter(selectedOnly, angle, angle != 0);
				 // The list is redrawn so new rotation values show at once.
				 refreshAdapter();
			 }
		});
		dialog.setButtonText(1,
		 ResourceUtils.getString(this, 51));
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			public void onClick(OptionDialogBuilder dialog, int which) {
				dialog.dismissDialog();
			}
		});
		dialog.show();
	}

	private void showSortDialog(final OptionDialogBuilder parentDialog) {
		// Offers four sort orders; a choice closes this dialog and the page-options dialog before
		// the order is set.
		final OptionDialogBuilder dialog = new OptionDialogBuilder(this);
		dialog.setItemsArray(new String[] {
			ResourceUtils.getString(this, 241),
			ResourceUtils.getString(this, 242),
			ResourceUtils.getString(this, 243),
			ResourceUtils.getString(this, 244)
		}, -1);
		dialog.setItemSelectedListener(
		 new OptionDialogBuilder.OnItemSelectedCallback() {
			 @Override
			 public void onItemSelected(OptionDialogBuilder dialog, int which) {
				 dialog.dismissDialog();
				 parentDialog.dismissDialog();

				 // Positions 0–3 map to name ascending, name descending, time ascending and time
				 // descending; any other position changes nothing.
				 if (which == 0) {
					 setSortOrder("name:asc");
				 } else if (which == 1) {
					 setSortOrder("name:desc");
				 } else if (which == 2) {
					 setSortOrder("time:asc");
				 } else if (which == 3) {
					 setSortOrder("time:desc");
				 }
			 }
		 });
		dialog.setButtonText(1,
		 ResourceUtils.getString(this, 51));
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			public void onClick(OptionDialogBuilder dialog, int which) {
				dialog.dismissDialog();
			}
		});
		dialog.show();
	}

	private void showPageOptionsDialog() {
		// Builds the page-options dialog: a group section whose buttons act on the selection when
		// there is one and on all items otherwise, then rotate and sort buttons.
		final OptionDialogBuilder dialog = new OptionDialogBuilder(this);

		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);

		int pad = ResourceUtils.dpToPx(this, 8);

		LinearLayout.LayoutParams buttonSectionParams =
		 new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonSectionParams.leftMargin = pad;
		buttonSectionParams.rightMargin = pad;
		buttonSectionParams.topMargin = pad;
		buttonSectionParams.bottomMargin = pad;

		// Read once when the dialog opens; the buttons keep acting on that scope even if the
		// selection changes meanwhile.
		final boolean selectedOnly = hasSelection();
		// Suffix that tells the scope in labels: three selected items give " (3)", no selection
		// gives " (*)".
		final String textSelection = " (" + (selectedOnly ? getSelectedCount() : "*") + ")";
		LinearLayout.LayoutParams buttonLayoutParams =
		 new LinearLayout.LayoutParams(
		  LinearLayout.LayoutParams.MATCH_PARENT,
		  LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.bottomMargin = pad;

		TextView groupSectionTitle = ViewUtils.createStartAlignedTextView(this);
		groupSectionTitle.setText(ResourceUtils.getString(this, 282) + textSelection);
		mainLayout.addView(groupSectionTitle);

		LinearLayout groupSection = new LinearLayout(this);
		groupSection.setOrientation(LinearLayout.VERTICAL);
		mainLayout.addView(groupSection, buttonSectionParams);

		if (selectedOnly) {
			Button grpAddGroupSelBtn = ViewUtils.createAppCompatWidget(this);
			grpAddGroupSelBtn.setText(ResourceUtils.getString(this, 288));
			grpAddGroupSelBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Group index 0 is the unnamed group, so this puts the selected items into it.
					applyTagToItems(true, 0);
					refreshAdapter();
					dialog.dismissDialog();
				}
			});
			groupSection.addView(grpAddGroupSelBtn, buttonLayoutParams);

			// Moving to an existing group is offered only when a named group exists besides index
			// 0.
			if (groups.size() > 1) {
				Button grpMoveGroupSelBtn = ViewUtils.createAppCompatWidget(this);
				grpMoveGroupSelBtn.setText(ResourceUtils.getString(this, 289));
				grpMoveGroupSelBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showGroupPicker(new IndexCallback() {
							@Override
							public void onIndexSelected(int index) {
								applyTagToItems(true, index);
								refreshAdapter();
								dialog.dismissDialog();
							}
						});
					}
				});
				groupSection.addView(grpMoveGroupSelBtn, buttonLayoutParams);
			}

			Button grpMoveToNewGroupSelBtn = ViewUtils.createAppCompatWidget(this);
			grpMoveToNewGroupSelBtn.setText(ResourceUtils.getString(this, 290));
			grpMoveToNewGroupSelBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// showNewGroupDialog adds the group to groups before calling back, so the
					// index it passes is already valid.
					showNewGroupDialog(new IndexCallback() {
						@Override
						public void onIndexSelected(int index) {
							applyTagToItems(true, index);
							refreshAdapter();
							dialog.dismissDialog();
						}
					});
				}
			});
			groupSection.addView(grpMoveToNewGroupSelBtn, buttonLayoutParams);

			Button grpRemoveGroupSelBtn = ViewUtils.createAppCompatWidget(this);
			grpRemoveGroupSelBtn.setText(ResourceUtils.getString(this, 291));
			grpRemoveGroupSelBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Tag -1 takes the selected items out of any group.
					applyTagToItems(true, -1);
					refreshAdapter();
					dialog.dismissDialog();
				}
			});
			groupSection.addView(grpRemoveGroupSelBtn, buttonLayoutParams);
		} else {
			// No selection: the same four actions, applied to every item.
			Button grpAddGroupAllBtn = ViewUtils.createAppCompatWidget(this);
			grpAddGroupAllBtn.setText(ResourceUtils.getString(this, 284));
			grpAddGroupAllBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					applyTagToItems(false, 0);
					refreshAdapter();
					dialog.dismissDialog();
				}
			});
			groupSection.addView(grpAddGroupAllBtn, buttonLayoutParams);

			if (groups.size() > 1) {
				Button grpMoveGroupAllBtn = ViewUtils.createAppCompatWidget(this);
				grpMoveGroupAllBtn.setText(ResourceUtils.getString(this, 285));
				grpMoveGroupAllBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showGroupPicker(new IndexCallback() {
							@Override
							public void onIndexSelected(int index) {
								applyTagToItems(false, index);
								refreshAdapter();
								dialog.dismissDialog();
							}
						});
					}
				});
				groupSection.addView(grpMoveGroupAllBtn, buttonLayoutParams);
			}

			Button grpMoveToNewGroupAllBtn = ViewUtils.createAppCompatWidget(this);
			grpMoveToNewGroupAllBtn.setText(ResourceUtils.getString(this, 286));
			grpMoveToNewGroupAllBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showNewGroupDialog(new IndexCallback() {
						@Override
						public void onIndexSelected(int index) {
							applyTagToItems(false, index);
							refreshAdapter();
							dialog.dismissDialog();
						}
					});
				}
			});
			groupSection.addView(grpMoveToNewGroupAllBtn, buttonLayoutParams);

			Button grpRemoveGroupAllBtn = ViewUtils.createAppCompatWidget(this);
			grpRemoveGroupAllBtn.setText(ResourceUtils.getString(this, 287));
			grpRemoveGroupAllBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Tag -1 takes every item out of any group.
					applyTagToItems(false, -1);
					refreshAdapter();
					dialog.dismissDialog();
				}
			});
			groupSection.addView(grpRemoveGroupAllBtn, buttonLayoutParams);
		}

		DividerView divider = new DividerView(this);
		divider.setPadding(0, 0, 0, pad);
		mainLayout.addView(divider);

		LinearLayout imgBtnSection = new LinearLayout(this);
		imgBtnSection.setOrientation(LinearLayout.HORIZONTAL);
		mainLayout.addView(imgBtnSection);

		// Weight 1 on each button splits the row evenly between rotate and sort.
		LinearLayout.LayoutParams buttonParams =
		 new LinearLayout.LayoutParams(
			 LinearLayout.LayoutParams.WRAP_CONTENT,
			 LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
		Button rotateBtn = ViewUtils.createAppCompatWidget(this);
		// The rotate label shows the same scope suffix as the group section title.
		rotateBtn.setText(ResourceUtils.getString(this, 704) + textSelection);
		rotateBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showRotationDialog(dialog, selectedOnly);
			}
		});
		imgBtnSection.addView(rotateBtn, buttonParams);

		Button sortBtn = ViewUtils.createAppCompatWidget(this);
		sortBtn.setText(ResourceUtils.getString(this, 240));
		sortBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSortDialog(dialog);
			}
		});
		imgBtnSection.addView(sortBtn, buttonParams);

		dialog.setButtonText(1,
		 ResourceUtils.getString(this, 51));
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			public void onClick(OptionDialogBuilder dialog, int which) {
				dialog.dismissDialog();
			}
		});

		// The content is wrapped in a scroll view so every button can still be reached on a short
		// screen.
		ScrollView scroll = new ScrollView(this);
		scroll.setScrollbarFadingEnabled(false);
		scroll.addView(mainLayout);

		dialog.setCustomView(scroll);
		dialog.setSizePercent(360, 0);
		dialog.show();
	}

	//========================================
	// Save dialog
	//========================================

	private void showPpiDialog(final Button ppiBtn, final int[] ppiHolder,
	 final String ppiTypeString) {
		// Lists the PPI presets and preselects the one equal to the current value, or the first
		// preset when none matches.
		final OptionDialogBuilder dialog = new OptionDialogBuilder(this);
		dialog.setTitle(ResourceUtils.getString(this, 93) + " - " +
		 ppiTypeString);
		dialog.setButtonText(1,
		 ResourceUtils.getString(this, 51));
		// The list is filled in PpiPresets.values order, so a list position indexes that array
		// directly.
		ArrayList ppiItemList = new ArrayList();
		int ppiSelected = 0;
		for (int ppiValue : PpiPresets.values) {
			ppiItemList.add(new OptionDialogBuilder.ListItem(
			 ppiValue + ""));
			if (ppiValue == ppiHolder[0]) {
				ppiSelected = ppiItemList.size() - 1;
			}
		}

		dialog.setItems(ppiItemList, ppiSelected);
		dialog.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
			public void onItemSelected(OptionDialogBuilder dialog, int which) {
				dialog.dismissDialog();
				// ppiHolder is the save dialog's one-element array; writing into it lets the save
				// and dismiss handlers see the new value.
				int ppiValue = PpiPresets.values[which];
				// The button text is only rewritten when the value changed.
				if (ppiValue != ppiHolder[0]) {
					ppiHolder[0] = ppiValue;
					ppiBtn.setText(ppiValue + " " + ppiTypeString);
				}
			}
		});

		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			public void onClick(OptionDialogBuilder dialog, int which) {
				dialog.dismissDialog();
			}
		});

		dialog.show();
	}

	/**
	 * Handles the save dialog's buttons; it keeps the dialog's views and reads their values only
	 * when a button is pressed.
	 */
	static class SaveDialogListener implements OptionDialogBuilder.OnItemClickListener {
		final ToolPdfActivity activity;
		final boolean safEnabled;
		final QualityControlView qualityView;
		final ImageBackgroundOptionView backgroundView;
		final Settings2 settings;
		final CheckBox firstImageCheck;
		final int[] ppiHolder;
		final String[] nameParts;
		final EditText filenameEdit;
		final CheckBox overwriteCheck;
		final TextView warningView;

		SaveDialogListener(ToolPdfActivity activity, boolean safEnabled,
		 QualityControlView qualityView, ImageBackgroundOptionView backgroundView,
		 Settings2 settings, CheckBox firstImageCheck, int[] ppiHolder,
		 String[] nameParts, EditText filenameEdit, CheckBox overwriteCheck,
		 TextView warningView) {
			this.activity = activity;
			this.safEnabled = safEnabled;
			this.qualityView = qualityView;
			this.backgroundView = backgroundView;
			this.settings = settings;
			this.firstImageCheck = firstImageCheck;
			this.ppiHolder = ppiHolder;
			this.nameParts = nameParts;
			this.filenameEdit = filenameEdit;
			this.overwriteCheck = overwriteCheck;
			this.warningView = warningView;
		}

		@Override
		public void onClick(OptionDialogBuilder dialog, int which) {
			// Button 0 saves and any other button just closes the dialog.
			if (which == 0) {
				// With the storage access framework the dialog closes at once and a help prompt
				// appears; SafResultListener opens the picker once it is accepted.
				if (safEnabled) {
					dialog.dismissDialog();
					StorageHelper.showCreateDocumentHelp(activity,
					 new SafResultListener(this));
				} else {
					// The typed path gets ".pdf" added and is then cleaned up by StorageUtils
					// before use.
					String outputPath = StorageUtils.getSanitizedPath(
					 filenameEdit.getText().toString().trim() + ".pdf");
					// An existing file is only replaced when overwrite is ticked; otherwise the
					// warning shows and the dialog stays open.
					if (new File(outputPath).exists() &&
					 !overwriteCheck.isChecked()) {
						warningView.setVisibility(View.VISIBLE);
						return;
					}
					dialog.dismissDialog();
					// The direct path is passed on as a file URI with safEnabled false.
					activity.runConversion(false, Uri.fromFile(new File(outputPath)),
					 qualityView.getQuality(), backgroundView.getImageBackgroundColor(),
					 settings, firstImageCheck.isChecked(), ppiHolder[0]);
				}
			} else {
				dialog.dismissDialog();
			}
		}

		/**
		 * Saves the options into pendingSaveParams before starting the create-document picker,
		 * since the result comes back through onOtherResult and may arrive after the activity was
		 * rebuilt. Dismissing the help does nothing.
		 */
		static class SafResultListener implements AlertDialogs.ConfirmCallback {
			final SaveDialogListener dialogListener;

			SafResultListener(SaveDialogListener dialogListener) {
				this.dialogListener = dialogListener;
			}

			@Override
			public void onDismiss() {
			}

			@Override
			public void onAccept() {
				dialogListener.activity.pendingSaveParams = new SaveParams(
				 dialogListener.qualityView.getQuality(),
				 dialogListener.backgroundView.getImageBackgroundColor(),
				 dialogListener.settings,
				 dialogListener.firstImageCheck.isChecked(),
				 dialogListener.ppiHolder[0]);
				Intent intent = StorageHelper.createDocumentIntent(
				 dialogListener.activity.getTag() + ".SaveUri",
				 "application/pdf", dialogListener.nameParts[0] + ".pdf");
				dialogListener.activity.startActivityForResultWithFallback(
				 intent, SAVE_REQUEST_CODE, 20, "saf-activity-error");
			}
		}
	}

	/**
	 * Builds the save dialog from stored settings, with defaults for when none are stored: quality
	 * 95, size mode "", the default directory and filename "a.pdf". Every setting is written back
	 * when the dialog closes.
	 */
	private void showSaveDialog() {
		boolean safEnabled = AppSettings.isSafEnabled();
		final OptionDialogBuilder dialog = new OptionDialogBuilder(this);
		int savedQuality = AppDatabase.getInstance().getInt(
		 "Tool.Pdf.SaveQuality", 95);
		String savedSizeMode = AppDatabase.getInstance().getString(
		 "Tool.Pdf.SaveSizeMode", "");
		String savedPath = AppDatabase.getInstance().getString(
		 "Tool.Pdf.SavePath", DEFAULT_SAVE_DIR);
		// nameParts[0] is used as the base name, and ".pdf" is added wherever it is used.
		String[] nameParts = StorageUtils.splitExtension(
		 AppDatabase.getInstance().getString("Tool.Pdf.SaveFilename", "a.pdf"));

		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		mainLayout.setMinimumWidth(ResourceUtils.dpToPx(this, 280));

		int pad = ResourceUtils.dpToPx(this, 8);
		LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(
		 LinearLayout.LayoutParams.MATCH_PARENT,
		 LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
		 LinearLayout.LayoutParams.MATCH_PARENT,
		 LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		contentParams.topMargin = pad;

		// One Settings2 is shared by the quality, page, background and layout views and then
		// handed to the conversion, so they all read and write the same options.
		final Settings2 settings = new Settings2();

		final QualityControlView qualityView = new QualityControlView(
		 this, LBitmapCodec.ImageFormat.PDF, false, true, settings);
		qualityView.setQuality(savedQuality);
		qualityView.setDefaultQuality(95);
		mainLayout.addView(qualityView, fillParams);

		final CheckBox firstImageCheck = ViewUtils.createCenteredWidget(this);
		firstImageCheck.setText(ResourceUtils.getString(this, 281));
		// Ticked only when the stored size mode is exactly "firstImage".
		firstImageCheck.setChecked("firstImage".equals(savedSizeMode));
		mainLayout.addView(firstImageCheck, contentParams);

		// Label for the PPI button: two unit names joined by "/".
		final String ppiTypeString =
		 SizeFormat.getUnitName(this, 0) + "/" +
		  SizeFormat.getUnitName(this, 1);
		// A one-element array so the anonymous listeners and showPpiDialog can replace the value.
		final int[] ppiHolder = new int[] {
		 AppDatabase.getInstance().getInt(
		  "Tool.Pdf.SavePPI",
		  PpiPresets.defaultPpi) };

		final Button ppiBtn = ViewUtils.createAppCompatWidget(this);
		ppiBtn.setText((ppiHolder[0] + " " + ppiTypeString));
		ppiBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPpiDialog(ppiBtn, ppiHolder, ppiTypeString);
			}
		});

		final PdfOptionsView pageOptions = new PdfOptionsView(
		 this, "Tool.Pdf.PageOption", settings);
		pageOptions.setAltSizeButton(ppiBtn);
		// The page-size button is disabled while first-image size is ticked; the click listener
		// below keeps that in step.
		pageOptions.setSizeButtonEnabled(!firstImageCheck.isChecked());
		mainLayout.addView(pageOptions, contentParams);

		final ImageBackgroundOptionView backgroundView =
		 new ImageBackgroundOptionView(this,
		  LBitmapCodec.ImageFormat.PDF, settings);
		mainLayout.addView(backgroundView, contentParams);

		// Reads the stored metadata options into the shared field before the layout view is built
		// from them.
		metadataOptions.parseSettings(AppDatabase.getInstance().getString(
		 "Tool.Pdf.MetadataOption", ""));
		mainLayout.addView(new PrintLayoutOption(this, metadataOptions,
		 imageOptions, settings), contentParams);

		firstImageCheck.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pageOptions.setSizeButtonEnabled(!firstImageCheck.isChecked());
			}
		});

		LinearLayout outputFileLayout = new LinearLayout(this);
		outputFileLayout.setOrientation(LinearLayout.HORIZONTAL);
		mainLayout.addView(outputFileLayout, contentParams);

		TextInputLayout outputFilenameLayout = ViewUtils.createTextInputLayout(this);
		outputFilenameLayout.setHint(ResourceUtils.getString(this, 397));
		outputFileLayout.addView(outputFilenameLayout, new LinearLayout.LayoutParams(
		 0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		final EditText filenameEdit = outputFilenameLayout.getEditText();
		// Throws if the input layout has no EditText, before any use of it.
		Objects.requireNonNull(filenameEdit);
		filenameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		ViewUtils.setImeAction(filenameEdit, EditorInfo.IME_ACTION_DONE);
		filenameEdit.setSingleLine(true);
		// A stored content URI cannot serve as a directory in a file path, so the default
		// directory is used in its place.
		if (StorageHelper.isContentUri(savedPath)) {
			filenameEdit.setText(DEFAULT_SAVE_DIR + "/" + nameParts[0]);
		} else {
			filenameEdit.setText(savedPath + "/" + nameParts[0]);
		}
		ViewUtils.moveCursorToEndDeferred(filenameEdit);

		TextView ext = ViewUtils.createStartAlignedTextView(this);
		ext.setText(".pdf");
		LinearLayout.LayoutParams extParams = new LinearLayout.LayoutParams(
		 LinearLayout.LayoutParams.WRAP_CONTENT,
		 LinearLayout.LayoutParams.WRAP_CONTENT);
		extParams.setMarginEnd(ResourceUtils.dpToPx(this, 8));
		outputFileLayout.addView(ext, extParams);

		ImageView outputFileBrowseButton = ViewUtils.createSpinner(this);
		outputFileBrowseButton.setImageDrawable(ResourceUtils.getDrawable(
		 this, DrawableIds.ic_folder));
		// Splits the typed path into base name and parent directory and opens a directory chooser
		// there; the chosen directory takes the parent's place and the base name is kept.
		outputFileBrowseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				File path = new File(filenameEdit.getText().toString().trim() + ".pdf");
				final String baseName = StorageUtils.splitExtension(path.getName())[0];
				String basePath = null;
				try {
					// A path with no parent makes getParentFile return null; the exception is
					// swallowed and the chooser gets a null start path.
					basePath = path.getParentFile().getAbsolutePath();
				} catch (Exception e) {
				}
				FileChooser.createFile(
				 ToolPdfActivity.this, basePath, new FileChooser.ResultCallback() {
					 public void onResult(String resultPath) {
						 filenameEdit.setText(resultPath + "/" + baseName);
						 ViewUtils.moveCursorToEndDeferred(filenameEdit);
					 }
				 });
			}
		});
		outputFileLayout.addView(outputFileBrowseButton, new LinearLayout.LayoutParams(
		 LinearLayout.LayoutParams.WRAP_CONTENT,
		 LinearLayout.LayoutParams.MATCH_PARENT));

		LinearLayout overwriteLayout = new LinearLayout(this);
		overwriteLayout.setOrientation(LinearLayout.HORIZONTAL);
		mainLayout.addView(overwriteLayout);

		final CheckBox overwriteCheck =
		 ViewUtils.createCenteredWidget(this);
		overwriteCheck.setText(ResourceUtils.getString(this, 398));
		overwriteLayout.addView(overwriteCheck, new LinearLayout.LayoutParams(
		 LinearLayout.LayoutParams.WRAP_CONTENT,
		 LinearLayout.LayoutParams.WRAP_CONTENT));

		final TextView warningView = ViewUtils.createTextViewWithGravity(
		 this, Gravity.CENTER_HORIZONTAL);
		warningView.setText(ResourceUtils.getString(this, 35));
		warningView.setTextColor(ResourceUtils.getThemeColor(
		 this, AttrIds.colorError));
		warningView.setPadding(pad, pad, pad, pad);
		warningView.setVisibility(View.GONE);
		mainLayout.addView(warningView);

		// With the storage access framework the picker chooses the target, so the path and
		// overwrite rows are hidden.
		if (safEnabled) {
			outputFileLayout.setVisibility(View.GONE);
			overwriteLayout.setVisibility(View.GONE);
		}

		dialog.setButtonText(1,
		 ResourceUtils.getString(this, 51));
		dialog.setButtonText(0,
		 ResourceUtils.getString(this, 382));
		dialog.setItemClickListener(new SaveDialogListener(this, safEnabled,
		 qualityView, backgroundView, settings,
		 firstImageCheck, ppiHolder, nameParts, filenameEdit, overwriteCheck,
		 warningView));
		// Runs on every close, whether saved or cancelled, so the last choices become the next
		// defaults.
		dialog.setDismissListener(new OptionDialogBuilder.OnDismissListener() {
			public void onDismiss(OptionDialogBuilder dialog) {
				AppDatabase.getInstance().putInt("Tool.Pdf.SaveQuality",
				 qualityView.getQuality());
				AppDatabase.getInstance().putString("Tool.Pdf.SaveSizeMode",
				 firstImageCheck.isChecked() ? "firstImage" : "");
				AppDatabase.getInstance().putInt("Tool.Pdf.SavePPI", ppiHolder[0]);
				pageOptions.saveState();
				AppDatabase.getInstance().putString("Tool.Pdf.MetadataOption",
				 metadataOptions.buildSettingsString());
			}
		});

		dialog.setCustomView(mainLayout);
		dialog.setSizePercent(360, 0);
		dialog.show();
	}

	/**
	 * Stores the chosen location as the next default, makes a cache temp file, shows a progress
	 * dialog that cannot be cancelled while the task runs, and starts the conversion.
	 */
	private void runConversion(boolean safEnabled, Uri saveUri, int quality,
	 int backgroundColor, Settings2 settings, boolean firstImageSize,
	 int ppi) {
		if (safEnabled) {
			// The document's display name is stored as the next filename; a missing name becomes
			// "a.pdf" and ".pdf" is added if absent, ignoring case, so "Scan" becomes "Scan.pdf"
			// while "X.PDF" stays as it is.
			String displayName = StorageUtils.getDisplayName(this, saveUri);
			if (displayName == null) displayName = "a.pdf";
			if (!displayName.toLowerCase(Locale.US).endsWith(".pdf")) {
				displayName = displayName + ".pdf";
			}
			AppDatabase.getInstance().putString("Tool.Pdf.SaveFilename",
			 displayName);
		} else {
			// The file path is split at the last '/': "/a/b/c.pdf" gives directory "/a/b" and
			// filename "c.pdf".
			String path = saveUri.getPath();
			int pos = path.lastIndexOf('/');
			String saveDir = null;
			String filename = null;
			if (pos >= 0) {
				saveDir = path.substring(0, pos);
				filename = path.substring(pos + 1);
				try {
					FileUtil.mkdirs(new File(saveDir));
				} catch (LException e) {
					// An already existing directory is fine; any other mkdirs error is shown and
					// stops the save before any dialog opens.
					if (Errno.errnoOf(e) != Errno.errExist) {
						ErrorReporter.showErrorWithException(this,
						 31, e, false);
						return;
					}
				}
			}

			// Path and name are stored only when the path held a '/'.
			if (saveDir != null && filename != null) {
				AppDatabase.getInstance().putString("Tool.Pdf.SavePath", saveDir);
				AppDatabase.getInstance().putString("Tool.Pdf.SaveFilename",
				 filename);
			}
		}

		final String tempPath;
		try {
			// The temp file lives in the cache directory; failing to get it shows an error and
			// nothing starts.
			tempPath = StorageUtils.getCachePath(this, null,
			 "tool-pdf.tmp", true);
		} catch (LException e) {
			ErrorReporter.showErrorWithException(this,
			 44, e, true);
			return;
		}

		final ProgressLogView progressLog = new ProgressLogView(this);
		progressLog.setOnErrorHelpClickListener(new ProgressLogView.HelpClickListener() {
			@Override
			public void onHelpClick(String errorId) {
				AppLinks2.openFaq(ToolPdfActivity.this, errorId);
			}
		});
		final LinearLayout linkLayout = new LinearLayout(this);
		linkLayout.setOrientation(LinearLayout.HORIZONTAL);
		linkLayout.setGravity(Gravity.CENTER_VERTICAL);
		// The row with the file name, open and share stays hidden until a successful finish.
		linkLayout.setVisibility(View.GONE);
		progressLog.addContent(linkLayout);
		final Uri finalSaveUri = saveUri;
		final boolean finalSafEnabled = safEnabled;
		final TextView pathTextView = ViewUtils.createTextViewWithGravity(this, Gravity.CENTER);
		pathTextView.setSingleLine(true);
		pathTextView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		pathTextView.setText(StorageUtils.getDisplayName(this, saveUri));
		pathTextView.setPaddingRelative(0, 0, ResourceUtils.dpToPx(this, 4), 0);
		linkLayout.addView(pathTextView, new LinearLayout.LayoutParams(
		 LinearLayout.LayoutParams.MATCH_PARENT,
		 LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		final ImageView openButton = ViewUtils.createSpinner(this);
		openButton.setImageDrawable(ResourceUtils.getDrawable(
		 this, DrawableIds.ic_open));
		openButton.setMinimumWidth(ResourceUtils.dpToPx(this, 64));
		openButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri uri = finalSaveUri;
				// A file URI is turned into a provider URI before it goes to another app; if none
				// can be made an error shows and nothing opens.
				if ("file".equals(finalSaveUri.getScheme())) {
					uri = ProviderHelper.getInstance().createUri(finalSaveUri.getPath(), null, "application/pdf");
					if (uri == null) {
						ErrorReporter.showError(ToolPdfActivity.this, 44);
						return;
					}
				}
				IntentHelper.openUri(ToolPdfActivity.this, "application/pdf", uri);
			}
		});
		linkLayout.addView(openButton);
		final ImageView shareButton = ViewUtils.createSpinner(this);
		shareButton.setImageDrawable(ResourceUtils.getDrawable(this,
		 DrawableIds.ic_share));
		shareButton.setMinimumWidth(ResourceUtils.dpToPx(this, 64));
		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri uri = finalSaveUri;
				// Same conversion as for opening, followed by a share of that single URI.
				if ("file".equals(finalSaveUri.getScheme())) {
					uri = ProviderHelper.getInstance().createUri(finalSaveUri.getPath(), null, "application/pdf");
					if (uri == null) {
						ErrorReporter.showError(ToolPdfActivity.this, 44);
						return;
					}
				}
				IntentHelper.shareUris(ToolPdfActivity.this, "application/pdf", new ArrayList<>(java.util.Collections.singletonList(uri)));
			}
		});
		linkLayout.addView(shareButton);

		final OptionDialogBuilder dialog = new OptionDialogBuilder(this);
		dialog.setButtonText(1,
		 ResourceUtils.getString(this, 51));
		dialog.setButtonText(0,
		 ResourceUtils.getString(this, 48));
		// Not cancellable while running; button 1 cancels the task, and button 0, which stays
		// disabled until completion, closes the dialog.
		dialog.setCancelable(false);
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			public void onClick(OptionDialogBuilder dialog, int which) {
				if (which == 1) {
					cancelConversion();
				} else {
					dialog.dismissDialog();
				}
			}
		});
		dialog.setDismissListener(new OptionDialogBuilder.OnDismissListener() {
			@Override
			public void onDismiss(OptionDialogBuilder dialog) {
				// Any close of the progress dialog also cancels the task, which does nothing once
				// it has finished.
				cancelConversion();
			}
		});
		dialog.setButtonEnabled(1, true);
		dialog.setButtonEnabled(0, false);
		dialog.setCustomView(progressLog);
		dialog.setMaxSize(90, 90);
		dialog.show();

		// Names are passed in list order so the group indexes on the items line up with them.
		ArrayList groupNames = new ArrayList();
		for (int i = 0; i < groups.size(); ++i) {
			GroupItem group = (GroupItem) groups.get(i);
			groupNames.add(group.name);
		}

		currentTask = new PdfConversionTask(this, getAllItems(),
		 groupNames, saveUri, quality, backgroundColor, settings, firstImageSize,
		 ppi, tempPath, new PdfConversionTask.Callback() {
			 public void onProgress(int progress, CharSequence log) {
				 progressLog.appendText(log);
				 // A negative progress only appends log text and leaves the bar where it is.
				 if (progress >= 0) {
					 progressLog.setProgress(progress);
				 }
			 }

			 public void onComplete(String errorMessage, String errorId, boolean canceled) {
				 // Counts as success only with no error message and no cancel; then cancel turns
				 // off, close turns on and the dialog becomes cancellable.
				 boolean ok = (errorMessage == null && !canceled);
				 progressLog.setErrorId(errorId);
				 progressLog.showErrorState(ok);
				 if (ok) {
					 linkLayout.setVisibility(View.VISIBLE);
				 }
				 dialog.setButtonEnabled(1, false);
				 dialog.setButtonEnabled(0, true);
				 dialog.setCancelable(true);

				 // The temp file is always deleted; on success the output is handed to the media
				 // scanner, and on failure or cancel the partial output is deleted by the method
				 // that fits its URI type.
				 FileUtil.deleteQuietly(tempPath);
				 if (ok) {
					 StorageUtils.scanMediaFile(ToolPdfActivity.this,
					  StorageUtils.getRealPathLegacy(ToolPdfActivity.this, finalSaveUri), null);
				 } else {
					 if (finalSafEnabled) {
						 DocumentUtil.deleteDocument(ToolPdfActivity.this, finalSaveUri);
					 } else {
						 FileUtil.deleteQuietly(finalSaveUri.getPath());
					 }
				 }
				 DeviceInfo.setKeepScreenOn(ToolPdfActivity.this, false);
			 }
		 });
		currentTask.execute();
		// Keeps the screen on for the run; onComplete turns this off again.
		DeviceInfo.setKeepScreenOn(this, true);
	}

	/**
	 * Safe to call repeatedly: it cancels at most once and clears the reference so later calls do
	 * nothing.
	 */
	private void cancelConversion() {
		BackgroundTask task = currentTask;
		if (task != null) {
			task.cancel();
			currentTask = null;
		}
	}

	@Override
	protected MediaPickerActivity.ItemStyle createItemStyle() {
		// Overlay colour and label are looked up in groups by the given position; a position
		// outside the list gives -1 and null.
		return new MediaPickerActivity.ItemStyle() {
			@Override
			public int getMaxCount() {
				return -1;
			}

			@Override
			public int getTextColor(int position) {
				return super.getTextColor(position);
			}

			@Override
			public int getOverlayColor(int position) {
				if (position >= 0 && position < groups.size()) {
					GroupItem group = (GroupItem) groups.get(position);
					return group.color;
				}

				return -1;
			}

			@Override
			public String getLabel(int position) {
				return (position >= 0 && position < groups.size()) ? " B " : null;
			}
		};
	}

	/**
	 * When launched with FROM_TOOL_ACTIVITY set to true, builds its own InterstitialManager titled
	 * like this screen; otherwise the base class supplies the view.
	 */
	@Override
	protected InterstitialManager createStatusView() {
		Intent intent = getIntent();
		if (intent != null &&
		 intent.getBooleanExtra("FROM_TOOL_ACTIVITY", false)) {
			return new InterstitialManager(this,
			 2,
			 ResourceUtils.getString(this, 280), null, true);
		}
		return super.createStatusView();
	}
}
