/*
 * Runs an editing tool that places text, image, shape, emoji, mask, bitmap and video objects on a
 * photo, all held by the ToolCanvasView that the constructor builds and that every handler reaches
 * through getImageView(). buildToolbar wires the toolbar buttons, the layer panel and the layer
 * backup helper, then registers the panel for canvas events 1, 2, 4, 5, 17 and 21, which onEvent
 * dispatches to attach, detach, zoom, selection-state and picker-color handling. The image, mask
 * and text editors work on a copy of the object and only add it, or copy it back, when the
 * positive button is pressed; then they notify the canvas and the object manager. Editor defaults
 * persist in AppDatabase under keys prefixed by getToolName(), and colorPicker holds whichever
 * picker is open so dismissPopup and detach can close it and event 21 can feed it colors.
 */
package app.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageButton;

import com.google.android.material.textfield.TextInputLayout;

import app.activity2.BaseActivity;
import app.activity2.RestoreParam;
import services.GraphicConfig;
import app.color.metadata.ExifHandler;
import app.curve.CurveHostView;
import app.curve.EditEvent;
import app.database.AppDatabase;
import app.media.DeviceInfo;
import app.dialog.AlertDialogs;
import lib.exception.LException;
import lib.widget.ActionRow;
import lib.widget.BusyDialogController;
import lib.widget.ColorPickerView;
import lib.widget.ErrorReporter;
import lib.widget.ExpandableTextView;
import lib.widget.LabeledSlider;
import lib.widget.OptionDialogBuilder;
import lib.widget.PickerDialog;
import lib.widget.QuickActionPopup;
import lib.widget.ViewGrid;
import lib.widget.ViewUtils;
import log.Log2;
import clipboard.ClipboardHelper;
import app.pdf.PageRenderer;
import res.ColorIds;
import res.DimenIds;
import res.DrawableIds;
import shape.Alignment;
import shape.BackgroundFill;
import shape.BitmapObject;
import shape.GraphicBitmapObject;
import shape.GraphicEmojiObject;
import shape.GraphicSettings;
import shape.ImageFilter;
import shape.LayerManager;
import shape.MaskShapeObject;
import shape.PathCallback;
import shape.PathTextStyle;
import shape.PerspectiveEditor;
import shape.SelectableItem;
import shape.ShapeInfo;
import shape.ShapeListener;
import shape.ShapeObject;
import shape.ShapeSettings;
import shape.TextGraphicObject;
import shape.VideoItem;
import app.storage.Formats;
import app.storage.MainThread;
import app.storage.Template;
import util.ResourceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The panel passes itself to registerEventListener, so canvas events come back through onEvent;
 * getToolName() ("Object") and getToolId() (128) supply the prefix and id used for that
 * registration and for every stored preference key.
 */
public class ObjectToolPanel extends BaseCropFragment implements CurveHostView.ColorPanelCallback {
	/**
	 * Shown only while the layout is docked (onLayoutChanged); it opens the same handles dialog as
	 * optionsButton.
	 */
	private ImageButton expandButton;
	/**
	 * Bottom row of the overlay holding the backup and reorder buttons; its gravity follows the
	 * side reported by the layer panel through onSideChanged.
	 */
	private LinearLayout layerRow;
	/**
	 * Starts hidden, is handed to layerSaver.runAutoBackup when the tool starts, and is hidden
	 * again on event 2.
	 */
	private ImageButton layerButton;
	private ImageButton forwardButton;
	private ImageButton backwardButton;
	/**
	 * The picker currently open, or null; set by the transform panel, the mask fill picker, the
	 * shape dialog and the text editor, and cleared by dismissPopup, by event 2 and by the
	 * pickers' own close paths.
	 */
	private PickerDialog colorPicker;
	/**
	 * One FilterGroupProvider shared as the object manager's link listener, the crop view's
	 * filter, each edited image's style spec and the transform panel's callback.
	 */
	private ImageFilter bitmapFilter;
	/**
	 * Lists and selects layers; its commit() is called before apply and on detach so pending layer
	 * changes are not lost.
	 */
	private LayerPanel layerSwitcher;
	/**
	 * Built after layerSwitcher because its constructor takes it; also receives every activity
	 * result through onActivityResult.
	 */
	private LayersBackup layerSaver;
	/**
	 * Created lazily the first time handleMenuAction opens a property panel, then reused for later
	 * panels.
	 */
	private PanelFactory.PanelController transformTool;
	/**
	 * Starts empty; onLayoutChanged fills it with a different button set for each of its three
	 * layout modes.
	 */
	private ViewGrid toolStrip;
	/**
	 * Icons of the four add-object buttons; an index into this array is the code that
	 * runMenuAction expects (0 text, 1 image, 2 shape dialog, 3 emoji).
	 */
	private int[] buttonIds;
	private View menuButton;
	/**
	 * One button per buttonIds entry, listed in the strip only in layout modes 1 and 2; mode 0
	 * reaches them through the menuButton popup.
	 */
	private View[] menuButtons;
	/**
	 * Disabled button with no icon that fills an odd slot of the two-column grid in layout mode 2.
	 */
	private ImageButton placeholderButton;
	private ImageButton editButton;
	private ImageButton deleteButton;
	private ImageButton contextMenuButton;
	/**
	 * Listed only in layout mode 2; in the docked modes expandButton opens the same dialog.
	 */
	private ImageButton optionsButton;
	private ImageButton moreButton;

	/**
	 * Passed to the object manager as its store and to every ShapeDialog, so shape settings chosen
	 * in one dialog are seen by the next.
	 */
	private final ShapeSettings selectionListener = new ShapeSettings();

	/**
	 * Confirms before applying; the dialog key getToolName() + ".Apply" is passed to
	 * showConfirmDialog along with the texts.
	 */
	private final Runnable applyAction = new Runnable() {
		@Override
		public void run() {
			Context context = getContext();

			AlertDialogs.showConfirmDialog(getContext(), ResourceUtils.getString(context, 680), ResourceUtils.getString(context, 53), ResourceUtils.getString(context, 51), null, new AlertDialogs.ConfirmCallback() {
				@Override
				public void onDismiss() {}


				@Override
				public void onAccept() {
					// Commits the layer panel first so that its pending changes are part of what
					// apply(null) writes.
					layerSwitcher.commit();

					apply(null);
				}
			}, getToolName() + ".Apply");
		}
	};

	/**
	 * Keeps the toolbar in step with the layer panel: the layers button shows as selected while
	 * the panel is visible, and the reorder row moves to the panel's side.
	 */
	private final LayerPanel.Listener layerPanelListener = new LayerPanel.Listener() {
		@Override
		public void onVisibilityChanged(boolean visible) {
			moreButton.setSelected(visible);
		}


		@Override
		public void onSideChanged(boolean rightSide) {
			layerRow.setGravity(rightSide ? Gravity.END : Gravity.START);
		}


		// Builds a nine-entry menu whose enabled state is read from the object manager at the time
		// it opens; the position of each entry is the `which` value handled in onItemSelected, so
		// entries must not be reordered without changing that switch.
		@Override
		public void onMenuRequested(LayerPanel panel) {
			dismissPopup();

			Context context = panel.getContext();
			OptionDialogBuilder dialog = new OptionDialogBuilder(context);
			LayerManager objectManager = getImageView().getObjectManager();
			// Selection count drives three entries: duplicate needs at least one selected object,
			// rename needs exactly one.
			int selectedCount = objectManager.getSelectedCount();
			boolean hasSelected = (selectedCount > 0);
			ArrayList items = new ArrayList<>();

			items.add(new OptionDialogBuilder.ListItem(ResourceUtils.getString(context, 629), null, hasSelected));
			items.add(new OptionDialogBuilder.ListItem(ResourceUtils.getString(context, 665), null, (selectedCount == 1)));
			items.add(new OptionDialogBuilder.ListItem(ResourceUtils.getString(context, 666) + " *", null, objectManager.canExtractSelected()));
			items.add(new OptionDialogBuilder.ListItem(ResourceUtils.getString(context, 667), null, objectManager.canDeleteAllObjects()));
			// Entries 4 and 5 are enabled from getObjectCount(true) and getObjectCount(false)
			// respectively, each needing a count above zero.
			items.add(new OptionDialogBuilder.ListItem(ResourceUtils.getString(context, 669) + " *", null, (objectManager.getObjectCount(true) > 0)));
			items.add(new OptionDialogBuilder.ListItem(ResourceUtils.getString(context, 670) + " *", null, (objectManager.getObjectCount(false) > 0)));
			items.add(new OptionDialogBuilder.ListItem(ResourceUtils.getString(context, 674), null, true));
			items.add(new OptionDialogBuilder.ListItem(ResourceUtils.getString(context, 120), null, true));
			items.add(new OptionDialogBuilder.ListItem(ResourceUtils.getString(context, 70), null, true));
			dialog.setItemType(1);
			dialog.setItemFlag(1L << 3, true);
			dialog.setItems(items, -1);
			// Position 8 opens the embed dialog before dismissDialog is reached, so this menu
			// stays open behind it; every other position closes the menu first and then acts.
			dialog.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
				@Override
				public void onItemSelected(final OptionDialogBuilder dialog, int which) {
					if (which == 8) {
						showEmbedDialog();
						return;
					}
					dialog.dismissDialog();

					if (which == 0) {
						try {
							getImageView().duplicateSelected();
						} catch (LException e) {
							ErrorReporter.showErrorWithException(getContext(), 44, e, true);
						}
					} else if (which == 1) {
						showNameDialog();
					} else if (which == 2) {
						getImageView().groupSelected();
					} else if (which == 3) {
						getImageView().ungroupSelected();
					} else if (which == 4 || which == 5) {
						// Positions 4 and 5 share one call: useFile is true only for 4, and
						// includeFont comes from the ".Embed" string that showEmbedDialog stores
						// as "font," when its box is checked.
						boolean useFile = false;
						boolean includeFont = AppDatabase.getInstance().getString(getToolName() + ".Embed", "").contains("font");

						if (which == 4) {
							useFile = true;
						}
						layerSaver.setFlags(useFile, includeFont);
					} else if (which == 6) {
						// Position 6 hands off to layerSaver.setLayersFilter and position 7 opens
						// the canvas size dialog; none of these steps touch the selection.
						layerSaver.setLayersFilter();
					} else if (which == 7) {
						showCanvasSizeDialog();
					}
				}
			});
			// The footnote view sits under the list, separated by a divider, and explains the " *"
			// marks.
			TextView messageView = ViewUtils.createStartAlignedTextView(context);

			messageView.setText("* " + ResourceUtils.getString(context, 668));
			dialog.setContentViewWithDivider(messageView, true);
			dialog.setButtonText(1, ResourceUtils.getString(context, 51));
			dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
				@Override
				public void onButtonClick(OptionDialogBuilder dialog, int which) {
					dialog.dismissDialog();
				}
			});
			dialog.show();
		}
	};

	/**
	 * Cache of context-menu item arrays keyed by object type 0 to 6; each array is built once by
	 * createMenuItems and reused, which is why showContextMenu resets every enabled and selected
	 * flag on each open.
	 */
	private final SparseArray menuCache = new SparseArray<>();
	/**
	 * Reads the selection again at click time, so a click that lands after the selection was
	 * cleared does nothing.
	 */
	private final QuickActionPopup.ItemClickListener menuItemListener = new QuickActionPopup.ItemClickListener() {
		@Override
		public void onItemClick(QuickActionPopup action, int position) {
			SelectableItem object = getImageView().getSelectedObject();

			if (object != null) {
				handleMenuAction(object, position);
			}
		}
	};
	/**
	 * Redraws the canvas and reports the changed object; passed to blend-mode pickers, the
	 * perspective editor and the path-text dialog so their live edits show at once.
	 */
	private final ShapeListener invalidateListener = new ShapeListener() {
		@Override
		public void onShapeChanged(SelectableItem object) {
			getImageView().postInvalidate();
			getImageView().notifyObjectChanged(object);
		}
	};
	/**
	 * Receives callbacks from the property panel built in handleMenuAction; onSelected puts the
	 * canvas into picker mode and stores the popup so colors from event 21 reach it.
	 */
	private final PanelFactory.PanelListener transformListener = new PanelFactory.PanelListener() {
		@Override
		public void onValueChanged(SelectableItem object, int what) {
			getImageView().onPropertyChanged();
		}


		@Override
		public void onClosed() {
			colorPicker = null;
		}


		@Override
		public void onSelected(PickerDialog popup) {
			getImageView().setPickerMode(true, false);
			colorPicker = popup;
		}


		@Override
		public void onUpdated(SelectableItem object) {
			getImageView().notifyObjectChanged(object);
		}
	};
	/**
	 * Starts at -1, a value onLayoutChanged never computes (it yields 0, 1 or 2), so the first
	 * layout call always fills the tool strip.
	 */
	private int layoutMode = -1;
	/**
	 * The single canvas view for this panel; getCanvasView and getImageView both return it.
	 */
	private final ToolCanvasView canvasView;

	public ObjectToolPanel(TabbedContentLayout host) {
		super(host);

		// The canvas must exist before buildToolbar runs, because buildToolbar installs listeners
		// on its object manager and registers events on it.
		canvasView = new ToolCanvasView(getContext(), getPhotoView(), ToolCanvasView.MODE_OBJECT);
		canvasView.setPanel(getToolName(), this);
		buildToolbar(getContext());
	}


	/**
	 * The surface the objects are placed on while the tool runs.
	 */
	ToolCanvasView getCanvasView() {
		return canvasView;
	}


	/**
	 * Private alias of getCanvasView used by every handler below.
	 */
	private ToolCanvasView getImageView() {
		return canvasView;
	}


	/**
	 * Creates an icon button with its left and right padding removed so the strip can pack buttons
	 * tightly; drawableId 0 is passed only for the placeholder button.
	 */
	private ImageButton createToolButton(Context context, int drawableId, ColorStateList tint) {
		AppCompatImageButton button = ViewUtils.createSpinner(context);

		button.setImageDrawable(ResourceUtils.getTintedDrawable(context, drawableId, tint));
		button.setPadding(0, button.getPaddingTop(), 0, button.getPaddingBottom());
		return button;
	}


	/*
	 * type: 0: Text; 1: Image; 2: Shape; 3: Emoji Shape; 4: Mask Shape; 5: Bitmap/Drawing; 6: Video.
	*/
	private QuickActionPopup.ActionItem[] createMenuItems(Context context, int type) {
		// Entries with ids 0 to 7 are common to every type; the ids, not the positions, are what
		// handleMenuAction and showContextMenu use.
		ArrayList items = new ArrayList<>();

		items.add(new QuickActionPopup.ActionItem(0, ResourceUtils.getString(context, 334)));
		items.add(new QuickActionPopup.ActionItem(1, ResourceUtils.getString(context, 629)));
		items.add(new QuickActionPopup.ActionItem(2, ResourceUtils.getString(context, 139)));
		items.add(new QuickActionPopup.ActionItem(3, ResourceUtils.getString(context, 620)));
		items.add(new QuickActionPopup.ActionItem(4, ResourceUtils.getString(context, 125) + " / " + ResourceUtils.getString(context, 152)));
		items.add(new QuickActionPopup.ActionItem(5, ResourceUtils.getString(context, 172)));
		items.add(new QuickActionPopup.ActionItem(6, ResourceUtils.getString(context, 135)));
		items.add(new QuickActionPopup.ActionItem(7, ResourceUtils.getString(context, 103)));
		// Type 0 adds several ids that only text objects use, including 17, the path-text dialog
		// in handleMenuAction.
		if (type == 0) {
			items.add(new QuickActionPopup.ActionItem(8, ResourceUtils.getString(context, 141)));
			items.add(new QuickActionPopup.ActionItem(10, ResourceUtils.getString(context, 150)));
			items.add(new QuickActionPopup.ActionItem(11, ResourceUtils.getString(context, 317)));
			items.add(new QuickActionPopup.ActionItem(12, ResourceUtils.getString(context, 650)));
			items.add(new QuickActionPopup.ActionItem(14, ResourceUtils.getString(context, 631)));
			items.add(new QuickActionPopup.ActionItem(15, ResourceUtils.getString(context, 634)));
			items.add(new QuickActionPopup.ActionItem(16, ResourceUtils.getString(context, 635)));
			items.add(new QuickActionPopup.ActionItem(17, ResourceUtils.getString(context, 638)));
			items.add(new QuickActionPopup.ActionItem(18, ResourceUtils.getString(context, 636)));
			items.add(new QuickActionPopup.ActionItem(19, ResourceUtils.getString(context, 637)));
		} else if (type == 1) {
			items.add(new QuickActionPopup.ActionItem(8, ResourceUtils.getString(context, 141)));
			items.add(new QuickActionPopup.ActionItem(9, ResourceUtils.getString(context, 644)));
			items.add(new QuickActionPopup.ActionItem(15, ResourceUtils.getString(context, 634)));
			items.add(new QuickActionPopup.ActionItem(10, ResourceUtils.getString(context, 150)));
			items.add(new QuickActionPopup.ActionItem(22, ResourceUtils.getString(context, 152) + " - " + Formats.formatPercentHundredthsLong(25L)));
			items.add(new QuickActionPopup.ActionItem(23, ResourceUtils.getString(context, 152) + " - " + Formats.formatPercentHundredthsLong(50L)));
			items.add(new QuickActionPopup.ActionItem(24, ResourceUtils.getString(context, 152) + " - " + Formats.formatPercentHundredthsLong(100L)));
			items.add(new QuickActionPopup.ActionItem(25, ResourceUtils.getString(context, 152) + " - " + Formats.formatPercentHundredthsLong(200L)));
			items.add(new QuickActionPopup.ActionItem(18, ResourceUtils.getString(context, 636)));
			// Entries built with no arguments act as separators between the type-specific part and
			// the flip entries that follow.
			items.add(new QuickActionPopup.ActionItem());// Separator
		} else if (type == 2) {
			items.add(new QuickActionPopup.ActionItem(8, ResourceUtils.getString(context, 141)));
			items.add(new QuickActionPopup.ActionItem(10, ResourceUtils.getString(context, 150)));
			items.add(new QuickActionPopup.ActionItem(13, ResourceUtils.getString(context, 632)));
			items.add(new QuickActionPopup.ActionItem(14, ResourceUtils.getString(context, 631)));
			items.add(new QuickActionPopup.ActionItem(18, ResourceUtils.getString(context, 636)));
			items.add(new QuickActionPopup.ActionItem());// Separator
		} else if (type == 3) {
			items.add(new QuickActionPopup.ActionItem(18, ResourceUtils.getString(context, 636)));
			items.add(new QuickActionPopup.ActionItem());// Separator
		} else if (type == 4) {
			items.add(new QuickActionPopup.ActionItem(8, ResourceUtils.getString(context, 141)));
			items.add(new QuickActionPopup.ActionItem(10, ResourceUtils.getString(context, 150)));
			items.add(new QuickActionPopup.ActionItem(18, ResourceUtils.getString(context, 636)));
			items.add(new QuickActionPopup.ActionItem());// Separator
		} else if (type == 5) {
			items.add(new QuickActionPopup.ActionItem(18, ResourceUtils.getString(context, 636)));
			items.add(new QuickActionPopup.ActionItem());// Separator
		} else if (type != 6) {
			return (QuickActionPopup.ActionItem[]) items.toArray(new QuickActionPopup.ActionItem[items.size()]);
		}

		items.add(new QuickActionPopup.ActionItem(20, ResourceUtils.getString(context, 126) + " (" + ResourceUtils.getString(context, 127) + ")"));
		items.add(new QuickActionPopup.ActionItem(21, ResourceUtils.getString(context, 126) + " (" + ResourceUtils.getString(context, 128) + ")"));
		return (QuickActionPopup.ActionItem[]) items.toArray(new QuickActionPopup.ActionItem[items.size()]);
	}


	/**
	 * Closes any open picker, clears the field and leaves picker mode; the mode is reset even when
	 * no picker was open, so it is safe to call before opening any other dialog.
	 */
	private void dismissPopup() {
		PickerDialog picker = colorPicker;
		if (picker != null) {
			picker.dismiss();
			colorPicker = null;
		}
		getImageView().setPickerMode(false, false);
	}


	/**
	 * Runs once from the constructor; it wires listeners, creates every button and lays out the
	 * overlay, leaving the order of the tool strip to onLayoutChanged.
	 */
	private void buildToolbar(final Context context) {
		addActionButton(DrawableIds.ic_apply, ResourceUtils.getString(context, 53), applyAction);
		// ObjectMenuHelper receives invalidateListener so its changes redraw and notify like the
		// other edit paths.
		getImageView().getObjectManager().setObjectListener(new ObjectMenuHelper(context, getImageView(), invalidateListener));
		getImageView().getObjectManager().setStore(selectionListener);
		// The filter group is created here once and then shared with the crop view, the edited
		// images and the transform panel.
		bitmapFilter = new FilterGroupProvider(context);
		getImageView().getObjectManager().setLinkListener(bitmapFilter);
		ColorStateList tint = ResourceUtils.getIconTint(context);
		ColorStateList controlTint = ResourceUtils.getColorStateList(context, ColorIds.tool_icon);

		// The order matters: runMenuAction and showColorPalette both use the index into this array
		// as the action code.
		buttonIds = new int[]{
			DrawableIds.ic_add_text,
			DrawableIds.ic_add_image,
			DrawableIds.ic_add_shape,
			DrawableIds.ic_add_emoji};

		// In layout mode 0 this single button stands for the four add buttons and opens them in a
		// popup.
		menuButton = createToolButton(context, DrawableIds.ic_add, tint);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				showColorPalette();
			}
		});
		menuButtons = new View[buttonIds.length];

		for (int i = 0; i < buttonIds.length; i++) {
			// Each listener captures its own copy of the index, so button i always runs action i.
			final int tag = i;

			menuButtons[i] = createToolButton(context, buttonIds[i], tint);
			menuButtons[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					runMenuAction(tag);
				}
			});
		}
		// Disabled and given no icon, it only fills space in the grid.
		placeholderButton = createToolButton(context, 0, tint);
		placeholderButton.setEnabled(false);
		editButton = createToolButton(context, DrawableIds.ic_edit, tint);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				editSelected();
			}
		});
		deleteButton = createToolButton(context, DrawableIds.ic_delete, tint);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				confirmDelete();
			}
		});
		contextMenuButton = createToolButton(context, DrawableIds.ic_context_menu, tint);
		contextMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				showContextMenu();
			}
		});
		optionsButton = createToolButton(context, DrawableIds.ic_options, tint);
		optionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				showHandlesDialog();
			}
		});
		moreButton = createToolButton(context, DrawableIds.ic_layers, tint);
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View closeButton) {
				layerSwitcher.toggle();
			}
		});
		// An empty grid; onLayoutChanged supplies the views once the layout is known.
		toolStrip = new ViewGrid(context, new View[0], 1, 2);

		// The overlay is a vertical column: expandButton at the top, a weighted Space that takes
		// all free height, and layerRow pushed to the bottom.
		LinearLayout main = getOverlayLayout();

		main.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams tools = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int width = ResourceUtils.dpToPx(context, 42);

		expandButton = ViewUtils.createSpinner(context);
		expandButton.setMinimumWidth(width);
		expandButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_options, controlTint));
		expandButton.setBackgroundResource(DrawableIds.bg_tool_button);
		expandButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View listener) {
				showHandlesDialog();
			}
		});
		main.addView(expandButton, tools);
		// Width 1 and height 0 with weight 1 let the Space absorb the free height instead of any
		// button.
		main.addView(new Space(context), new LinearLayout.LayoutParams(1, 0, 1f));
		layerRow = new LinearLayout(context);
		layerRow.setOrientation(LinearLayout.HORIZONTAL);
		// Defaults to the end side until the layer panel reports which side it is on.
		layerRow.setGravity(Gravity.END);
		main.addView(layerRow);
		layerButton = ViewUtils.createSpinner(context);
		layerButton.setMinimumWidth(width);
		layerButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_backup, controlTint));
		layerButton.setBackgroundResource(DrawableIds.bg_tool_button);
		layerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View backup) {
				layerSaver.refreshBackupButton(layerButton);
			}
		});
		// Hidden until the backup helper decides otherwise; runAutoBackup receives this button
		// when the tool starts.
		layerButton.setVisibility(View.GONE);
		layerRow.addView(layerButton, tools);
		// Moves the selection one step up; it is enabled from the above-count packed into event
		// 17.
		forwardButton = ViewUtils.createSpinner(context);
		forwardButton.setMinimumWidth(width);
		forwardButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_bring_forward, controlTint));
		forwardButton.setBackgroundResource(DrawableIds.bg_tool_button);
		forwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View listener) {
				getImageView().moveSelected(true);
			}
		});
		layerRow.addView(forwardButton, tools);
		// Moves the selection one step down; it is enabled from the below-count packed into event
		// 17.
		backwardButton = ViewUtils.createSpinner(context);
		backwardButton.setMinimumWidth(width);
		backwardButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_send_backward, controlTint));
		backwardButton.setBackgroundResource(DrawableIds.bg_tool_button);
		backwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View listener) {
				getImageView().moveSelected(false);
			}
		});
		layerRow.addView(backwardButton, tools);
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the grid spans the toolbar's width.
		getToolbarLayout().addView(toolStrip, new LinearLayout.LayoutParams(-1, -2));
		// The layer panel must be created before layerSaver, whose constructor takes it.
		layerSwitcher = new LayerPanel(context, this, layerPanelListener);
		layerSaver = new LayersBackup(context, getToolName(), getImageView(), layerSwitcher);
		// Registers for the six event types that onEvent handles; an event type not listed here
		// never reaches this panel.
		getImageView().registerEventListener(getToolName(), getToolId(), 1, this);
		getImageView().registerEventListener(getToolName(), getToolId(), 2, this);
		getImageView().registerEventListener(getToolName(), getToolId(), 4, this);
		getImageView().registerEventListener(getToolName(), getToolId(), 5, this);
		getImageView().registerEventListener(getToolName(), getToolId(), 17, this);
		getImageView().registerEventListener(getToolName(), getToolId(), 21, this);
	}


	/**
	 * Loads a picture into the editing copy in the background and then shows it in the crop view;
	 * it does nothing when uri is null and reload is false.
	 */
	private void addImageFromUri(final GraphicBitmapObject image, final BitmapCropView croppingPanel, final Uri uri, final long maxPixels, final boolean reload) {
		if (uri != null || reload) {
			// With a uri the new source is loaded; with reload and no uri only the pixel limit is
			// changed, which showScaleDialog uses to reload the current source at a new size.
			final Context context = getContext();

			(new BusyDialogController(context)).runInBackground(new Runnable() {
				@Override
				public void run() {
					try {
						if (uri != null) {
							image.setImageUri(uri, maxPixels);
						} else {
							image.setMaxPixels(maxPixels);
						}
						// The load runs off the UI thread, so updating the crop view is posted
						// back to that view.
						croppingPanel.post(new Runnable() {
							@Override
							public void run() {
								croppingPanel.setBitmap(image.getBitmap());
							}
						});
					} catch (LException e) {
						Log2.logError(e);
						ErrorReporter.showErrorWithException(context, 44, e, true);
					}
				}
			});
		}
	}


	/**
	 * Builds one new image object per URI, each with the keep-ratio flag and blend mode of the
	 * dialog's editing copy, and adds them all to the canvas once the busy dialog closes.
	 */
	private void addImagesFromList(final OptionDialogBuilder dialog, final GraphicBitmapObject initialImage, final Alignment initialPosition, final int fitMode, final ArrayList<Uri> imageList, final long maxPixels) {
		// An empty list returns at once without opening a busy dialog.
		if (imageList.size() > 0) {
			final Context context = getContext();
			final boolean keepAspectRatio = initialImage.isKeepAspectRatio();
			// The blend mode is passed as its storage string and parsed into each new image, so
			// the images do not share one blend-mode object.
			final String blendMode = initialImage.getBlendMode().toStorageString();
			final ArrayList createdImages = new ArrayList<>();
			BusyDialogController controller = new BusyDialogController(getContext());

			// Runs after the background work ends; the image dialog is closed and the objects
			// added only when at least one image was built.
			controller.setDismissCallback(new BusyDialogController.DismissCallback() {
				@Override
				public void onDismissed(BusyDialogController busyDialog) {
					if (createdImages.size() > 0) {
						dialog.dismissDialog();
						getImageView().addObjects(createdImages);
					}
				}
			});
			controller.runInBackground(new Runnable() {
				@Override
				public void run() {
					GraphicBitmapObject image = null;

					try {
						// A failure stops the loop, so the images built before it are still added.
						// With three URIs where the second fails, the first is added, the second
						// is released and the third is never loaded.
						for (Uri uri : imageList) {
							image = new GraphicBitmapObject(context);
							image.setKeepAspectRatio(keepAspectRatio);
							image.getBlendMode().setFromString(blendMode);
							image.setPendingLayout(initialPosition, fitMode);
							image.setImageUri(uri, maxPixels);
							image.onDragEnd();
							createdImages.add(image);
							image = null;
						}
					} catch (LException e) {
						Log2.logError(e);
						ErrorReporter.showErrorWithException(getContext(), 44, e, true);
					} finally {
						// only the image that failed while being built is released
						if (image != null) {
							image.release();
						}
					}
				}
			});
		}
	}


	/**
	 * Action codes match the buttonIds index; any other value only closes the open popup.
	 */
	private void runMenuAction(int which) {
		dismissPopup();

		if (which == 0) {
			showTextEditor(null);
		} else if (which == 1) {
			showImageDialog(null, null);
		} else if (which == 2) {
			showTextDialog(null);
		} else if (which == 3) {
			editShape(null);
		}
	}


	/**
	 * Shows the four add-object buttons in a quick popup under menuButton, for the layout that has
	 * no room for them in the strip.
	 */
	private void showColorPalette() {
		dismissPopup();

		final Context context = getContext();
		final QuickActionPopup popup = new QuickActionPopup(context);
		LinearLayout panel = new LinearLayout(context);

		panel.setOrientation(LinearLayout.HORIZONTAL);
		// Each entry is at least one fifth of the toolbar width, so four entries fit across it.
		int itemMinimumWidth = getToolbarLayout().getWidth() / 5;
		ColorStateList iconTint = ResourceUtils.getIconTint(context);
		LinearLayout.LayoutParams panelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

		for (int i = 0; i < buttonIds.length; i++) {
			final int pos = i;
			AppCompatImageButton item = ViewUtils.createSpinner(context);
			item.setImageDrawable(ResourceUtils.getTintedDrawable(context, buttonIds[i], iconTint));
			item.setMinimumWidth(itemMinimumWidth);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View widget) {
					// The popup is dismissed before the action runs, so the dialog the action
					// opens is not covered by it.
					popup.dismiss();
					runMenuAction(pos);
				}
			});
			panel.addView(item, panelLayoutParams);
		}
		popup.setContentView(panel);
		popup.showQuick(menuButton);
	}


	/**
	 * Shown by closeTool when committing the objects fails; it shows the rendered template text
	 * followed by the exception's message.
	 */
	private void showError(LException e) {
		final Context context = getContext();
		final OptionDialogBuilder dialog = new OptionDialogBuilder(context);
		dialog.setButtonText(1, ResourceUtils.getString(context, 51));
		dialog.setButtonText(0, ResourceUtils.getString(context, 364));
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onButtonClick(OptionDialogBuilder dialog, int which) {
				dialog.dismissDialog();
				if (which == 0) {
					// Button 0 closes the tool through the superclass without retrying the commit,
					// while button 1 only dismisses and leaves the tool open.
					ObjectToolPanel.super.closeTool();
				}
			}
		});
		Template template = new Template(ResourceUtils.getString(context, 672));

		dialog.setTitle(ResourceUtils.getString(context, 18));
		dialog.setMessage(template.render() + "\n\n" + e.getMessage(context));
		dialog.show();
	}


	/**
	 * Edits only the keep-ratio flag of a plain BitmapObject, writing it straight to the object on
	 * the positive button without working on a copy.
	 */
	private void showFlagDialog(final BitmapObject object) {
		final Context context = getContext();
		final OptionDialogBuilder dialog = new OptionDialogBuilder(context);
		// Selecting the object first keeps the canvas selection on what the dialog edits.
		getImageView().getObjectManager().setSelectedObject(object);

		LinearLayout panel = new LinearLayout(context);

		panel.setOrientation(LinearLayout.VERTICAL);
		final CheckBox keepAspectRatio = ViewUtils.createCenteredWidget(context);

		keepAspectRatio.setText(ResourceUtils.getString(context, 170));
		keepAspectRatio.setChecked(object.isKeepAspectRatio());
		panel.addView(keepAspectRatio);
		dialog.setButtonText(1, ResourceUtils.getString(context, 51));
		dialog.setButtonText(0, ResourceUtils.getString(context, 53));
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onButtonClick(OptionDialogBuilder dialog, int which) {
				if (which == 0) {
					object.setKeepAspectRatio(keepAspectRatio.isChecked());
					getImageView().postInvalidate();
					getImageView().notifyObjectChanged(object);
				}
				dialog.dismissDialog();
			}
		});
		dialog.setCustomView(panel);
		dialog.show();
	}
	
	
	/**
	 * Adds a new picture (existingImage null) or edits an existing one, always through the copy
	 * `image`; params, when it holds a result, replays a picker result that arrived while the
	 * activity was being recreated.
	 */
	private void showImageDialog(final GraphicBitmapObject existingImage, final RestoreParam params) {
		final OptionDialogBuilder dialog = new OptionDialogBuilder(getContext());
		final Context context = dialog.getWrapperContext();
		// Passing null for a new image leaves no object selected while the dialog is open.
		getImageView().getObjectManager().setSelectedObject(existingImage);
		
		final boolean isNew = (existingImage == null);
		final GraphicBitmapObject image = new GraphicBitmapObject(context);
		
		// A new image takes its alpha, shadow angle, shadow color and keep-ratio flag from the
		// values stored for earlier additions.
		if (existingImage != null) {
			image.copyFrom(existingImage);
		} else {
			image.setAlpha(AppDatabase.getInstance().getInt(getToolName() + ".AddImage.Alpha", image.getAlpha()));
			image.setShadowAngle(AppDatabase.getInstance().getInt(getToolName() + ".AddImage.ShadowAngle", image.getShadowAngle()));
			image.setShadowColor(AppDatabase.getInstance().getInt(getToolName() + ".AddImage.ShadowColor", image.getShadowColor()));
			image.setKeepAspectRatio(AppDatabase.getInstance().getBoolean(getToolName() + ".AddImage.KeepAspectRatio", image.isKeepAspectRatio()));
		}
		
		// Placement and fit mode are read fresh on each open and are used only when a new object
		// is added.
		final Alignment align = new Alignment(true);
		
		align.parseFrom(AppDatabase.getInstance().getString(getToolName() + ".AddImage.InitialPosition", ""));
		
		// fitToMain and picScaling are one-element arrays so the option popup and the scale dialog
		// can change values the button listeners read later.
		final int[] fitToMain = {
			AppDatabase.getInstance().getInt(getToolName() + ".AddImage.FitToMainSize", 0)};
		
		image.setStyleSpec(bitmapFilter);
		// The pixel limit of the copy; 0 means the default limit from GraphicSettings.
		final long[] picScaling = {image.getMaxPixels()};
		
		int margin = ResourceUtils.dpToPx(context, 8);

		LinearLayout panel = new LinearLayout(context);
		
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setPadding(margin, margin, margin, 0);
		
		// The crop view is the dialog's main editor; its settings are copied back onto `image`
		// only when the positive button is pressed.
		final BitmapCropView croppingPanel = new BitmapCropView(context, getToolName(), getToolName() + ".AddImage");
		
		croppingPanel.setDrawingLockObject(image);
		croppingPanel.setGraphicBitmapFilter(bitmapFilter);
		croppingPanel.setFilterObject(image);
		croppingPanel.setBitmap(image.getBitmap());

		// Image crop mode maps to view mode: 1 (shape) becomes 2, 2 (brush strokes) becomes 3,
		// anything else becomes 1 (rectangle). The positive button maps them back the other way.
		if (image.getCropMode() == 1) {
			croppingPanel.setMode(2);
			croppingPanel.setShapeObject(image.getShape());
		} else if (image.getCropMode() == 2) {
			croppingPanel.setMode(3);
			croppingPanel.setPathItemList(image.getBrushStrokes());
		} else {
			croppingPanel.setMode(1);
			croppingPanel.setRect(image.getCropRect());
		}
		// Alpha, flips and inversion are seeded into the view, which owns them until they are read
		// back on save.
		croppingPanel.setBitmapAlpha(image.getAlpha());
		croppingPanel.setFlipX(image.isFlipX());
		croppingPanel.setFlipY(image.isFlipY());
		croppingPanel.setInverted(image.isInverted());
		// Opens the placement popup that edits keep-ratio, fit mode, alignment and blend mode.
		croppingPanel.setOptionButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showPictureOptions(context, view, image, align, fitToMain);
			}
		});
		panel.addView(croppingPanel, new LinearLayout.LayoutParams(-1, -1, 1f));

		final LinearLayout optionButton = new LinearLayout(context);
		optionButton.setOrientation(LinearLayout.HORIZONTAL);
		optionButton.setGravity(Gravity.CENTER_VERTICAL);
		croppingPanel.addToolbar(optionButton);
		
		// The picker buttons share the free width, while the paste and scale buttons keep their
		// own width.
		final LinearLayout.LayoutParams expandItem = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		final LinearLayout.LayoutParams collapseItem = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, -1);
		ColorStateList iconColor = ResourceUtils.getIconTint(context);

		AppCompatImageButton cameraButton = ViewUtils.createSpinner(context);

		cameraButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_camera, iconColor));
		ViewUtils.setTooltipText(cameraButton, ResourceUtils.getString(context, 211));
		cameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				// Every picker here launches with request code 2020, the same code onEvent checks
				// when it restores this dialog; isNew is passed along with each launch.
				if (Build.VERSION.SDK_INT >= 29) {
					ImagePicker.startSafImagePickerDefault(BaseActivity.requireActivity(context), 2020, isNew);
				} else {
					ImagePicker.launchGetContentDefault(BaseActivity.requireActivity(context), 2020, isNew);
				}
			}
		});
		optionButton.addView(cameraButton, expandItem);
		
		int sdkVersion = Build.VERSION.SDK_INT;
		// From SDK 29 a document button is added and the file-browser button below is not, so
		// exactly one of the two appears.
		if (sdkVersion >= 29) {
			AppCompatImageButton saveButton = ViewUtils.createSpinner(context);

			saveButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_document, iconColor));
			ViewUtils.setTooltipText(saveButton, ResourceUtils.getString(context, 212));
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View listener) {
					ImagePicker.showPhotoGrid(BaseActivity.requireActivity(context), 2020, isNew);
				}
			});
			optionButton.addView(saveButton, expandItem);
		}
		
		String photoPickerMenuText;
		// The system photo picker is used only when the SDK level reaches both 33 and the
		// configured level; with a configured 34 a device on 33 falls back to the image browser.
		final boolean uriPhotoPicker = ((long) sdkVersion >= Math.max(33L, GraphicConfig.getLong("api_level_off_builtin_picker_object")));

		photoPickerMenuText = uriPhotoPicker ? ImagePicker.getPhotoPickerName(context) : ResourceUtils.getString(context, 228);
		
		AppCompatImageButton photoPickerButton = ViewUtils.createSpinner(context);

		photoPickerButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_gallery, iconColor));
		ViewUtils.setTooltipText(photoPickerButton, photoPickerMenuText);
		photoPickerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				if (uriPhotoPicker) {
					ImagePicker.launchPhotoPickerDefault(BaseActivity.requireActivity(context), 2020, isNew);
				} else {
					ImagePicker.launchImageBrowser(BaseActivity.requireActivity(context), 2020, isNew);
				}
			}
		});
		optionButton.addView(photoPickerButton, expandItem);
		
		if (sdkVersion < 29) {
			AppCompatImageButton filePickerButton = ViewUtils.createSpinner(context);

			filePickerButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_folder, iconColor));
			ViewUtils.setTooltipText(filePickerButton, ResourceUtils.getString(context, 214));
			filePickerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View listener) {
					ImagePicker.launchFileBrowser(BaseActivity.requireActivity(context), 2020, isNew);
				}
			});
			optionButton.addView(filePickerButton, expandItem);
		}
		final AppCompatImageButton clipboardButton = ViewUtils.createSpinner(context);

		clipboardButton.setMinimumWidth(ResourceUtils.dpToPx(context, 48));
		clipboardButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_paste, iconColor));
		ViewUtils.setTooltipText(clipboardButton, ResourceUtils.getString(context, 332));
		clipboardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				// Gathers every URI in the primary clip; items without a URI are skipped, and a
				// missing clipboard or clip returns without change.
				ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = (clipboard != null) ? clipboard.getPrimaryClip() : null;
				if (clip == null) {
					return;
				}
				ArrayList<Uri> uriList = new ArrayList<>();
				for (int i = 0; i < clip.getItemCount(); i++) {
					Uri uri = clip.getItemAt(i).getUri();
					if (uri != null) {
						uriList.add(uri);
					}
				}
				// Several URIs become several new objects only when adding; when editing, or with
				// one URI, only the first loads into the copy.
				if (uriList.size() > 1 && isNew) {
					addImagesFromList(dialog, image, align, fitToMain[0], uriList, picScaling[0]);
				} else if (uriList.size() > 0) {
					addImageFromUri(image, croppingPanel, uriList.get(0), picScaling[0], false);
				}
			}
		});
		optionButton.addView(clipboardButton, collapseItem);
		final ImageButton scaleButton = ViewUtils.createSpinner(context);

		scaleButton.setMinimumWidth(ResourceUtils.dpToPx(context, 48));
		scaleButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_scale, iconColor));
		ViewUtils.setTooltipText(scaleButton, ResourceUtils.getString(context, 658));
		scaleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				showScaleDialog(image, croppingPanel, picScaling, scaleButton);
			}
		});
		// The scale button shows as selected whenever a non-default pixel limit is set.
		scaleButton.setSelected(picScaling[0] > 0L);
		optionButton.addView(scaleButton, collapseItem);
		BaseActivity activity = BaseActivity.findActivity(context);
		String[] clipboardMimeTypes = new String[]{"image/*"};
		ClipboardHelper.MediaPickCallback imageListener = new ClipboardHelper.MediaPickCallback() {
			@Override
			public void onUrisReceived(ArrayList uriList) {
				if (uriList.size() > 0) {
					if (uriList.size() > 1 && isNew) {
						addImagesFromList(dialog, image, align, fitToMain[0], uriList, picScaling[0]);
					} else {
						addImageFromUri(image, croppingPanel, ((Uri) uriList.get(0)), picScaling[0], false);
					}
				}
			}
		};

		ClipboardHelper.register(activity, croppingPanel, clipboardMimeTypes, imageListener);
		String titleCancel = ResourceUtils.getString(context, 51);

		dialog.setButtonText(1, titleCancel);
		dialog.setButtonText(0, ResourceUtils.getString(context, 53));
		// Cancelling lets the crop view drop its unfinished edit before the dialog closes.
		dialog.setCancelListener(new OptionDialogBuilder.OnCancelListener() {
			@Override
			public void onCancel() {
				croppingPanel.cancelEditing();
			}
		});
		dialog.setActivityResultListener(new OptionDialogBuilder.OnActivityResultListener() {
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				// The pickers of this dialog are launched on 2020 and ImagePicker's offsets from
				// it. Any other code, a cancelled result or missing data is ignored.
				ArrayList<Uri> uriList = ImagePicker.pickUrisResult(2020, requestCode, resultCode, data);
				if (uriList == null) {
					return;
				}
				if (uriList.size() > 1 && isNew) {
					addImagesFromList(dialog, image, align, fitToMain[0], uriList, picScaling[0]);
				} else if (uriList.size() > 0) {
					addImageFromUri(image, croppingPanel, uriList.get(0), picScaling[0], false);
				}
			}
		});
		// Button 0 saves; without a loaded bitmap it shows an info message and returns, so the
		// dialog stays open.
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onButtonClick(OptionDialogBuilder builder, int which) {
				if (which == 0) {
					if (!image.hasBitmap()) {
						ErrorReporter.showInfo(context, 654);
						return;
					}
					// Reads the crop back using the reverse of the mapping applied when the dialog
					// opened.
					if (croppingPanel.getMode() == 2) {
						image.setCropMode(1);
						image.setShape(croppingPanel.getShapeObject(true));
					} else if (croppingPanel.getMode() == 3) {
						image.setCropMode(2);
						image.setBrushStrokes(croppingPanel.getPathItemList());
					} else {
						image.setCropMode(0);
						image.applyCropRect(croppingPanel.getRect());
					}
					image.setAlpha(croppingPanel.getBitmapAlpha());
					image.setFlipX2(croppingPanel.getFlipX());
					image.setFlipY2(croppingPanel.getFlipY());
					image.setInverted(croppingPanel.getInverted());

					// A new object is built as a separate copy because the dismiss listener
					// releases `image`; adding `image` itself would leave a released object on the
					// canvas.
					if (isNew) {
						GraphicBitmapObject imageObject = new GraphicBitmapObject(context);

						imageObject.copyFrom(image);
						imageObject.onDragEnd();
						imageObject.setPendingLayout(align, fitToMain[0]);
						getImageView().addObject(imageObject);
					} else {
						// Editing copies every setting back onto the existing object, refreshes
						// its shadow and size, then informs the canvas and the object manager.
						existingImage.copyFrom(image);
						existingImage.updateShadow();
						existingImage.onDragEnd();
						getImageView().postInvalidate();
						getImageView().notifyObjectChanged(existingImage);
						getImageView().getObjectManager().notifyObjectEdited(existingImage);
					}
				}
				builder.dismissDialog();
			}
		});
		// Runs on every close, save or cancel alike: the crop view's alpha is stored as the
		// default for the next image, then the copy and the crop view are released.
		dialog.setDismissListener(new OptionDialogBuilder.OnDismissListener() {
			@Override
			public void onDismiss(OptionDialogBuilder dialog) {
				AppDatabase.getInstance().putInt(getToolName() + ".AddImage.Alpha", croppingPanel.getBitmapAlpha());
				
				image.release();
				
				croppingPanel.release();
			}
		});
		
		// When the dialog is rebuilt to receive a pending result, the stored result is replayed
		// 500 ms after the dialog shows.
		if (params != null && params.hasResult) {
			dialog.setShowListener(new OptionDialogBuilder.OnShowListener() {
				@Override
				public void onShow(final OptionDialogBuilder builder) {
					MainThread.postDelayed2(new Runnable() {
						@Override
						public void run() {
							builder.onActivityResult(params.requestCode, params.resultCode, params.data);
						}
					}, 500L);
				}
			});
		}
		dialog.setCustomView(panel);
		dialog.setMarginMode(0);
		dialog.setMaxSize(100, -1);
		dialog.show();
	}


	/**
	 * Chooses the pixel limit used when the picture is loaded; maxPixels is the dialog's shared
	 * one-element array and is updated only when the choice changes.
	 */
	private void showScaleDialog(final GraphicBitmapObject image, final BitmapCropView croppingPanel, final long[] maxPixels, final ImageButton scaleButton) {
		final Context context = getContext();
		final OptionDialogBuilder dialog = new OptionDialogBuilder(context);

		dialog.setTitle(ResourceUtils.getString(context, 658));
		dialog.setButtonText(1, ResourceUtils.getString(context, 51));
		dialog.setButtonText(0, ResourceUtils.getString(context, 53));
		// Option sizes are percentages of this default limit; index 0 stores size 0, meaning the
		// default itself.
		long originalPixels = GraphicSettings.getMaxPixels();
		final ArrayList sizes = new ArrayList<>();
		ScaleOption dsDef = new ScaleOption();

		dsDef.size = 0L;
		dsDef.label = ResourceUtils.getString(context, 56);
		dsDef.hint = Formats.formatMegapixelCount(originalPixels);
		sizes.add(dsDef);
		// Adds 150, 200, 250 and 300 percent. With a default of 12,000,000 pixels they are 18, 24,
		// 30 and 36 million.
		for (int scale = 150; scale <= 300; scale += 50) {
			ScaleOption option = new ScaleOption();
			long percent = scale;

			option.size = originalPixels * percent / 100L;
			option.label = Formats.formatPercentHundredths(percent);
			option.hint = Formats.formatMegapixelCount(option.size);
			sizes.add(option);
		}
		int sizesCount = sizes.size();
		final int[] which = new int[]{0};

		// A current limit above the default selects the largest option not above it: with options
		// of 18, 24, 30 and 36 million and a limit of 25 million the loop stops at 30 million and
		// index 2 (24 million) stays selected. A limit at or below the default, including 0,
		// selects index 0.
		if (maxPixels[0] > originalPixels) {
			for (int i = 1; i < sizesCount; i++) {
				ScaleOption option = (ScaleOption) sizes.get(i);

				if (option.size > maxPixels[0]) {
					break;
				}
				which[0] = i;
			}
		}
		// The expandable text is shown expanded whenever a non-default size is chosen.
		final ExpandableTextView advanced = new ExpandableTextView(context);

		advanced.setText(ResourceUtils.getString(context, 659));
		advanced.setSelected((which[0] != 0));
		ArrayList items = new ArrayList<>();
		for (int i = 0; i < sizesCount; i++) {
			ScaleOption option = (ScaleOption) sizes.get(i);

			items.add(new OptionDialogBuilder.ListItem(option.label, option.hint));
		}
		dialog.setItems(items, which[0]);
		// Records the choice and changes the expanded state only when it crosses between the
		// default and the other options.
		dialog.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
			@Override
			public void onItemSelected(OptionDialogBuilder dialog, int which1) {
				boolean wasDefault = (which[0] == 0);
				boolean isDefault = (which1 == 0);

				which[0] = which1;
				if (wasDefault != isDefault) {
					advanced.setSelected(!isDefault);
				}
			}
		});
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onButtonClick(OptionDialogBuilder sizeDialog, int whichValue) {
				sizeDialog.dismissDialog();

				// Button 0 applies; the current picture is reloaded at the new limit only if the
				// limit changed and the image still has a source to reload from.
				if (whichValue == 0) {
					long newMaxPixels = ((ScaleOption) sizes.get(which[0])).size;

					if (newMaxPixels != maxPixels[0]) {
						maxPixels[0] = newMaxPixels;
						
						scaleButton.setSelected(newMaxPixels != 0L);
						if (image.hasSource()) {
							addImageFromUri(image, croppingPanel, null, maxPixels[0], true);
						}
					}
				}
			}
		});
		dialog.setContentViewWithDivider(advanced, true);
		dialog.show();
	}


	/**
	 * Edits the placement options of the image being added: keep-ratio, fit mode (0 none, 1 fit, 2
	 * fill), alignment and blend mode.
	 */
	private void showPictureOptions(final Context context, View anchor, final GraphicBitmapObject image, final Alignment align, final int[] fitToMain) {
		final QuickActionPopup popup = new QuickActionPopup(context);
		int margin = ResourceUtils.dpToPx(context, 8);
		int padding = ResourceUtils.dpToPx(context, 8);

		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setPadding(margin, margin, margin, 0);
		LinearLayout.LayoutParams noMarginItem = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		noMarginItem.bottomMargin = margin;
		// The label takes the space left of its button, with a margin at its end.
		final LinearLayout.LayoutParams marginItem = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		marginItem.setMarginEnd(padding);
		final LinearLayout.LayoutParams expandItem = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		final CheckBox keepAspectRatio = ViewUtils.createCenteredWidget(context);

		keepAspectRatio.setText(ResourceUtils.getString(context, 170));
		keepAspectRatio.setChecked(image.isKeepAspectRatio());
		panel.addView(keepAspectRatio, noMarginItem);
		final CheckBox fitToMainSize = ViewUtils.createCenteredWidget(context);

		fitToMainSize.setText(ResourceUtils.getString(context, 655));
		// Fit and fill start from fitToMain, which holds at most one of the two.
		fitToMainSize.setChecked((fitToMain[0] == 1));
		panel.addView(fitToMainSize, noMarginItem);
		final CheckBox fillToMainSize = ViewUtils.createCenteredWidget(context);

		fillToMainSize.setText(ResourceUtils.getString(context, 656));
		fillToMainSize.setChecked((fitToMain[0] == 2));
		panel.addView(fillToMainSize, noMarginItem);
		// Checking fit clears fill and checking fill clears fit, so at most one is on; both may be
		// off.
		fitToMainSize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (fitToMainSize.isChecked()) {
					fillToMainSize.setChecked(false);
				}
			}
		});
		fillToMainSize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (fillToMainSize.isChecked()) {
					fitToMainSize.setChecked(false);
				}
			}
		});
		LinearLayout positionOption = new LinearLayout(context);

		positionOption.setOrientation(LinearLayout.HORIZONTAL);
		positionOption.setGravity(Gravity.CENTER_VERTICAL);
		positionOption.setPadding(0, 0, 0, margin);
		panel.addView(positionOption);
		TextView alignText = ViewUtils.createStartAlignedTextView(context);

		alignText.setText(ResourceUtils.getString(context, 664));
		positionOption.addView(alignText, marginItem);
		final Button alignButton = ViewUtils.createAppCompatWidget(context);

		alignButton.setText(align.getCurrentLabel(context));
		alignButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				align.showPicker(context, ResourceUtils.getString(context, 664), alignButton);
			}
		});
		positionOption.addView(alignButton, expandItem);
		LinearLayout backgroundOption = new LinearLayout(context);

		backgroundOption.setOrientation(LinearLayout.HORIZONTAL);
		backgroundOption.setGravity(Gravity.CENTER_VERTICAL);
		backgroundOption.setPadding(0, 0, 0, margin);
		panel.addView(backgroundOption);
		TextView backgroundText = ViewUtils.createStartAlignedTextView(context);

		backgroundText.setText(ResourceUtils.getString(context, 334));
		backgroundOption.addView(backgroundText, marginItem);
		final Button backgroundButton = ViewUtils.createAppCompatWidget(context);

		// The blend-mode button edits the image's blend mode object directly, so the change is not
		// deferred until dismiss.
		image.getBlendMode().updateLabel(backgroundButton);
		backgroundButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				image.getBlendMode().showPicker(context, backgroundButton, null, null);
			}
		});
		backgroundOption.addView(backgroundButton, expandItem);

		// The other options take effect and are stored only when the popup is dismissed; fit wins
		// if both boxes were somehow checked.
		popup.setDismissListener(new QuickActionPopup.DismissListener() {
			@Override
			public void onDismiss3(QuickActionPopup view) {
				image.setKeepAspectRatio(keepAspectRatio.isChecked());
				if (fitToMainSize.isChecked()) {
					fitToMain[0] = 1;
				} else if (fillToMainSize.isChecked()) {
					fitToMain[0] = 2;
				} else {
					fitToMain[0] = 0;
				}
				// These stored values become the defaults the next time the image dialog opens.
				AppDatabase.getInstance().putBoolean(getToolName() + ".AddImage.KeepAspectRatio", keepAspectRatio.isChecked());
				AppDatabase.getInstance().putString(getToolName() + ".AddImage.InitialPosition", align.toPrefString());
				AppDatabase.getInstance().putInt(getToolName() + ".AddImage.FitToMainSize", fitToMain[0]);
			}
		});
		popup.setContentView(panel);
		popup.showQuickAt(anchor, 2, 12);
	}


	/**
	 * Edits the object canvas size with an optional locked aspect ratio; sizes holds width, height
	 * and the lock flag (1 locked, 0 free).
	 */
	private void showCanvasSizeDialog() {
		final Context context = getContext();
		final OptionDialogBuilder dialog = new OptionDialogBuilder(context);
		final int[] sizes = new int[3];
		final int originalWidth = getImageView().getObjectCanvasWidth();
		sizes[0] = originalWidth;
		final int originalHeight = getImageView().getObjectCanvasHeight();
		sizes[1] = originalHeight;
		sizes[2] = 1;
		int margin = ResourceUtils.dpToPx(context, 8);
		// Each field is at least 90 dp wide and the two share the row.
		final LinearLayout.LayoutParams editItem = new LinearLayout.LayoutParams(ResourceUtils.dpToPx(context, 90), -2, 1f);
		final LinearLayout.LayoutParams marginItem = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		marginItem.topMargin = margin;
		final LinearLayout.LayoutParams expandItem = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		expandItem.gravity = Gravity.CENTER_VERTICAL;
		LinearLayout panel = new LinearLayout(context);

		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setGravity(Gravity.CENTER_HORIZONTAL);
		LinearLayout editPanel = new LinearLayout(context);

		editPanel.setOrientation(LinearLayout.HORIZONTAL);
		panel.addView(editPanel);
		TextInputLayout widthLabel = ViewUtils.createTextInputLayout(context);

		widthLabel.setHint(ResourceUtils.getString(context, 104));
		editPanel.addView(widthLabel, editItem);
		final EditText widthText = widthLabel.getEditText();
		Objects.requireNonNull(widthText);

		// Numeric input only; text that does not parse, such as an empty field, is read as 0 by
		// getIntOrDefault.
		widthText.setInputType(InputType.TYPE_CLASS_NUMBER);
		ViewUtils.setImeAction(widthText, EditorInfo.IME_ACTION_NEXT);
		widthText.setText("" + sizes[0]);
		ViewUtils.moveCursorToEndDeferred(widthText);
		TextView separator = ViewUtils.createStartAlignedTextView(context);

		separator.setText(" \u00d7 ");
		editPanel.addView(separator);
		TextInputLayout heightLabel = ViewUtils.createTextInputLayout(context);

		heightLabel.setHint(ResourceUtils.getString(context, 105));
		editPanel.addView(heightLabel, editItem);
		final EditText heightText = heightLabel.getEditText();
		Objects.requireNonNull(heightText);

		heightText.setInputType(InputType.TYPE_CLASS_NUMBER);
		ViewUtils.setImeAction(heightText, EditorInfo.IME_ACTION_DONE);
		heightText.setText("" + sizes[1]);
		ViewUtils.moveCursorToEndDeferred(heightText);
		final AppCompatImageButton swapButton = ViewUtils.createSpinner(context);

		swapButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_swap));
		editPanel.addView(swapButton, expandItem);
		final AppCompatImageButton resetButton = ViewUtils.createSpinner(context);

		resetButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_add));
		editPanel.addView(resetButton, expandItem);
		final CheckBox lockAspectRatio = ViewUtils.createCenteredWidget(context);

		lockAspectRatio.setText(ResourceUtils.getString(context, 170));
		lockAspectRatio.setChecked(true);
		panel.addView(lockAspectRatio, marginItem);
		widthText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable text) {}


			@Override
			public void beforeTextChanged(CharSequence text, int start, int previous, int count) {}


			@Override
			public void onTextChanged(CharSequence text, int start, int previous, int count) {
				// Acts only when the parsed value differs from sizes[0]; setting the height text
				// below triggers the height watcher, which then finds its value already equal to
				// sizes[1] and stops, so the fields do not loop.
				int value = ViewUtils.getIntOrDefault(widthText, 0);

				if (value != sizes[0]) {
					sizes[0] = value;
					if (sizes[2] != 0) {
						// Keeps the original ratio: for an original of 4000 by 3000, typing width
						// 2000 gives round(3000 × 2000 / 4000) = 1500. An original width of 0
						// gives height 0.
						sizes[1] = ((originalWidth != 0) ? Math.max(Math.round((float) originalHeight * value / originalWidth), 0) : 0);
						heightText.setText("" + sizes[1]);
					}
				}
			}
		});
		heightText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable text) {}


			@Override
			public void beforeTextChanged(CharSequence text, int start, int previous, int count) {}


			@Override
			public void onTextChanged(CharSequence text, int start, int previous, int count) {
				int value = ViewUtils.getIntOrDefault(heightText, 0);

				// Mirror of the width watcher: a new height recomputes the width from the original
				// ratio while the lock is on.
				if (value != sizes[1]) {
					sizes[1] = value;
					if (sizes[2] != 0) {
						// For the same 4000 by 3000 original, typing height 600 gives round(4000 ×
						// 600 / 3000) = 800.
						sizes[0] = ((originalHeight != 0) ? Math.max(Math.round((float) originalWidth * value / originalHeight), 0) : 0);
						widthText.setText("" + sizes[0]);
					}
				}
			}
		});
		swapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View widget) {
				int width = sizes[0];

				// sizes are updated first so the text watchers do not recompute the ratio
				sizes[0] = sizes[1];
				sizes[1] = width;
				widthText.setText("" + sizes[0]);
				widthText.selectAll();
				heightText.setText("" + sizes[1]);
				heightText.selectAll();
			}
		});
		// Restores the original size and turns the lock back on.
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View widget) {
				sizes[0] = originalWidth;
				sizes[1] = originalHeight;
				widthText.setText("" + originalWidth);
				widthText.selectAll();
				heightText.setText("" + originalHeight);
				heightText.selectAll();
				lockAspectRatio.setChecked(true);
				sizes[2] = 1;
			}
		});
		// Turning the lock back on recomputes the height from the current width, so the pair
		// matches the original ratio again.
		lockAspectRatio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View listener) {
				sizes[2] = lockAspectRatio.isChecked() ? 1 : 0;
				if (sizes[2] != 0) {
					sizes[1] = (originalWidth != 0) ? Math.max(Math.round((float) originalHeight * sizes[0] / originalWidth), 0) : 0;
					heightText.setText("" + sizes[1]);
					ViewUtils.moveCursorToEnd(heightText);
				}
			}
		});
		dialog.setButtonText(1, ResourceUtils.getString(context, 51));
		dialog.setButtonText(0, ResourceUtils.getString(context, 53));
		// Save acts on the sizes array, not on the field text.
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onButtonClick(OptionDialogBuilder builder, int which) {
				if (which == 0) {
					int width = sizes[0];
					int height = sizes[1];
					// A zero or negative size returns without dismissing, so the dialog stays open
					// for a correction.
					if (width <= 0 || height <= 0) {
						return;
					}
					// An unchanged size closes the dialog without touching the canvas; a failed
					// resize reports the error and keeps the dialog open.
					if (originalWidth != width || originalHeight != height) {
						try {
							getImageView().setObjectCanvasSize(width, height);
						} catch (LException e) {
							ErrorReporter.showErrorWithException(getContext(), 44, e, true);
							return;
						}
					}
				}
				builder.dismissDialog();
			}
		});
		dialog.setCustomView(panel);
		dialog.show();
	}


	/**
	 * Asks before deleting the selection; only onAccept deletes.
	 */
	private void confirmDelete() {
		dismissPopup();
		Context context = getContext();
		AlertDialogs.showConfirmDialog(context, ResourceUtils.getString(context, 75), ResourceUtils.getString(context, 74), ResourceUtils.getString(context, 51), null, new AlertDialogs.ConfirmCallback() {
			@Override
			public void onDismiss() {}


			@Override
			public void onAccept() {
				getImageView().deleteSelected();
			}
		}, getToolName() + ".Delete");
	}


	/**
	 * Opens the editor that matches the selected object's class; the first matching instanceof
	 * check wins, so an object that matches several types goes to the earlier editor.
	 */
	private void editSelected() {
		dismissPopup();
		SelectableItem selected = getImageView().getSelectedObject();
		// With nothing selected the button only closes any open picker.
		if (selected == null) {
			return;
		}
		if (selected instanceof TextGraphicObject) {
			showTextEditor((TextGraphicObject) selected);
		} else if (selected instanceof GraphicBitmapObject) {
			showImageDialog((GraphicBitmapObject) selected, null);
		} else if (selected instanceof ShapeObject) {
			showTextDialog((ShapeObject) selected);
		} else if (selected instanceof GraphicEmojiObject) {
			editShape((GraphicEmojiObject) selected);
		} else if (selected instanceof MaskShapeObject) {
			showMaskDialog((MaskShapeObject) selected, null);
		} else if (selected instanceof BitmapObject) {
			showFlagDialog((BitmapObject) selected);
		}
	}


	/**
	 * Opens the emoji dialog; null creates a new object that is added through onCreateNew,
	 * otherwise the edited object is redrawn and reported.
	 */
	private void editShape(final GraphicEmojiObject existingShape) {
		getImageView().getObjectManager().setSelectedObject(existingShape);
		EmojiDialogs.showEmojiDialog(getContext(), getToolName(), existingShape, new EmojiDialogs.EmojiCallback() {
			@Override
			public void onCancel() {}


			@Override
			public void onEditExisting(GraphicEmojiObject object) {
				getImageView().postInvalidate();
				getImageView().notifyObjectChanged(object);
				getImageView().getObjectManager().notifyObjectEdited(object);
			}


			@Override
			public void onCreateNew(GraphicEmojiObject object) {
				getImageView().addObject(object);
			}
		});
	}


	/**
	 * Stores whether layer exports include fonts; the value is "font," or an empty string, and
	 * readers only test whether it contains "font".
	 */
	private void showEmbedDialog() {
		final Context context = getContext();
		boolean embedFont = AppDatabase.getInstance().getString(getToolName() + ".Embed", "").contains("font");
		final OptionDialogBuilder dialog = new OptionDialogBuilder(context);

		dialog.setButtonText(1, ResourceUtils.getString(context, 51));
		dialog.setButtonText(0, ResourceUtils.getString(context, 53));
		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		final CheckBox fontCheckBox = ViewUtils.createCenteredWidget(context);

		fontCheckBox.setText(ResourceUtils.getString(context, 677));
		fontCheckBox.setChecked(embedFont);
		panel.addView(fontCheckBox);
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onButtonClick(OptionDialogBuilder dialog, int which) {
				dialog.dismissDialog();
				if (which == 0) {
					// The string is rebuilt from scratch, so unchecking the box stores an empty
					// string.
					String flags = "";
					if (fontCheckBox.isChecked()) {
						flags += "font,";
					}
					AppDatabase.getInstance().putString(getToolName() + ".Embed", flags);
				}
			}
		});
		dialog.setCustomView(panel);
		dialog.setSizePercent(360, 0);
		dialog.show();
	}


	/**
	 * Adds a mask built from defaultMask (existingMask null) or edits an existing mask; edits are
	 * made on the MaskPreviewView and copied to the object only on save.
	 */
	private void showMaskDialog(final MaskShapeObject existingMask, ShapeInfo defaultMask) {
		final Context ctx = getContext();
		final OptionDialogBuilder dialog = new OptionDialogBuilder(ctx);
		getImageView().getObjectManager().setSelectedObject(existingMask);

		// A new mask starts from the given shape info plus the defaults stored by earlier mask
		// dialogs.
		final boolean isNew = (existingMask == null);
		final MaskShapeObject copy = new MaskShapeObject(ctx);
		
		if (existingMask != null) {
			copy.copyFrom(existingMask);
		} else {
			copy.setSource(defaultMask);
			copy.setAlpha(AppDatabase.getInstance().getInt(getToolName() + ".AddMask.Alpha", copy.getAlpha()));
			copy.setShadowAngle(AppDatabase.getInstance().getInt(getToolName() + ".AddMask.ShadowAngle", copy.getShadowAngle()));
			copy.setShadowColor(AppDatabase.getInstance().getInt(getToolName() + ".AddMask.ShadowColor", copy.getShadowColor()));
			copy.setOutlineSize(AppDatabase.getInstance().getInt(getToolName() + ".AddMask.OutlineSize", copy.getOutlineSize()));
			copy.getFill().parse(AppDatabase.getInstance().getString(getToolName() + ".AddMask.FillColor", copy.getFill().serialize()));
			copy.setKeepAspectRatio(AppDatabase.getInstance().getBoolean(getToolName() + ".AddMask.KeepAspectRatio", copy.isKeepAspectRatio()));
			copy.setInverted(AppDatabase.getInstance().getBoolean(getToolName() + ".AddMask.Inverted", copy.isInverted()));
		}
		int margin = ResourceUtils.dpToPx(ctx, 8);
		int margin2 = ResourceUtils.dpToPx(ctx, 4);
		ColorStateList tint = ResourceUtils.getIconTint(ctx);
		LinearLayout panel = new LinearLayout(ctx);
		
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setPadding(margin, margin, margin, margin2);
		// The preview holds every edit; the mask object is not touched until the positive button.
		final MaskPreviewView editor = new MaskPreviewView(ctx);
		
		editor.setShape(copy.getChildren());
		editor.setOutlineSize(copy.getOutlineSize());
		editor.setMaskAlpha(copy.getAlpha());
		editor.setFill(copy.getFill());
		editor.setKeepAspectRatio(copy.isKeepAspectRatio());
		editor.setInverted(copy.isInverted());
		panel.addView(editor, new LinearLayout.LayoutParams(-1, -1, 1f));

		TextView fillColorText = ViewUtils.createStartAlignedTextView(ctx);
		
		fillColorText.setText(ResourceUtils.getString(ctx, 663));
		fillColorText.setPadding(0, 0, 0, margin);
		panel.addView(fillColorText);
		
		ColorPickerView fillPicker = new ColorPickerView(ctx);
		
		fillPicker.setColor(editor.getFill());
		fillPicker.setPickerEnabled(true);
		// While the picker view is open colorPicker is cleared; when it closes the canvas enters
		// picker mode and the view becomes colorPicker, so colors from event 21 reach it.
		fillPicker.setOnEventListener(new ColorPickerView.Listener() {
			@Override
			public void onOpen(ColorPickerView picker) {
				colorPicker = null;
				dialog.setShown(true);
			}


			@Override
			public void onClose(ColorPickerView picker) {
				dialog.setShown(false);
				getImageView().setPickerMode(true, false);
				colorPicker = picker;
			}


			// Each color change goes straight to the preview fill.
			@Override
			public void onColorChanged(ColorPickerView picker, BackgroundFill value) {
				editor.setFill(value);
			}
		});
		panel.addView(fillPicker, new LinearLayout.LayoutParams(-1, -2));
		final LinearLayout colorPanel = new LinearLayout(ctx);
		
		colorPanel.setOrientation(LinearLayout.HORIZONTAL);
		colorPanel.setGravity(Gravity.CENTER_VERTICAL);
		colorPanel.setPadding(0, margin, 0, 0);
		panel.addView(colorPanel);
		LinearLayout.LayoutParams expandItem = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		
		AppCompatButton shadowButton = ViewUtils.createAppCompatWidget(ctx);
		
		shadowButton.setText(ResourceUtils.getString(ctx, 631));
		shadowButton.setSingleLine(true);
		shadowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The first button opens buildShadowSlider, which edits the preview's outline
				// size; the second opens buildAlphaSlider for its alpha.
				buildShadowSlider(ctx, editor, colorPanel);
			}
		});
		colorPanel.addView(shadowButton, expandItem);
		
		AppCompatButton alphaButton = ViewUtils.createAppCompatWidget(ctx);
		
		alphaButton.setText(ResourceUtils.getString(ctx, 103));
		alphaButton.setSingleLine(true);
		alphaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				buildAlphaSlider(ctx, editor, colorPanel);
			}
		});
		colorPanel.addView(alphaButton, expandItem);
		
		AppCompatImageButton lockButton = ViewUtils.createSpinner(ctx);
		
		lockButton.setImageDrawable(ResourceUtils.getTintedDrawable(ctx, DrawableIds.ic_keep_ratio, tint));
		lockButton.setSelected(editor.isKeepAspectRatio());
		// The button's selected state and the preview's keep-ratio flag are flipped together so
		// they stay in step.
		lockButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean flag = !view.isSelected();

				view.setSelected(flag);
				editor.setKeepAspectRatio(flag);
			}
		});
		colorPanel.addView(lockButton);
		
		final ImageButton invertMaskButton = ViewUtils.createSpinner(ctx);
		
		invertMaskButton.setImageDrawable(ResourceUtils.getTintedDrawable(ctx, DrawableIds.ic_invert, tint));
		invertMaskButton.setSelected(editor.isInverted());
		// Flips the preview's inversion and then reads it back for the button state.
		invertMaskButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				editor.setInverted(!editor.isInverted());
				invertMaskButton.setSelected(editor.isInverted());
			}
		});
		colorPanel.addView(invertMaskButton);
		
		dialog.setButtonText(1, ResourceUtils.getString(ctx, 51));
		dialog.setButtonText(0, ResourceUtils.getString(ctx, 53));
		
		// Button 0 saves; other buttons only dismiss.
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onButtonClick(OptionDialogBuilder dialog, int which) {
				if (which == 0) {
					// A new mask takes the preview's values and must rebuild its bitmap before it
					// is added; if the rebuild fails, the error is shown and the dialog stays
					// open.
					if (isNew) {
						copy.setOutlineSize(editor.getOutlineSize());
						copy.setAlpha(editor.getMaskAlpha());
						copy.setFill(editor.getFill());
						copy.setKeepAspectRatio(editor.isKeepAspectRatio());
						copy.setInverted(editor.isInverted());
						try {
							copy.rebuildBitmap();
						} catch (LException e) {
							Log2.logError(e);
							ErrorReporter.showErrorWithException(getContext(), 44, e, true);
							return;
						}
						getImageView().addObject(copy);
					} else {
						// An existing mask takes the same values, is marked dirty and resized,
						// then rebuilt; a rebuild failure is only logged and the object is still
						// redrawn and reported.
						existingMask.setOutlineSize(editor.getOutlineSize());
						existingMask.setAlpha(editor.getMaskAlpha());
						existingMask.setFill(editor.getFill());
						existingMask.setKeepAspectRatio(editor.isKeepAspectRatio());
						existingMask.setInverted(editor.isInverted());
						existingMask.markDirty();
						existingMask.onDragEnd();
						try {
							existingMask.rebuildBitmap();
						} catch (LException e) {
							Log2.logError(e);
						}
						getImageView().postInvalidate();
						getImageView().notifyObjectChanged(existingMask);
						getImageView().getObjectManager().notifyObjectEdited(existingMask);
					}
				}
				dialog.dismissDialog();
			}
		});
		// Runs on every close, save or cancel, storing the preview's values as the defaults for
		// the next new mask.
		dialog.setDismissListener(new OptionDialogBuilder.OnDismissListener() {
			@Override
			public void onDismiss(OptionDialogBuilder dialog) {
				AppDatabase.getInstance().putInt(getToolName() + ".AddMask.OutlineSize", editor.getOutlineSize());
				AppDatabase.getInstance().putInt(getToolName() + ".AddMask.Alpha", editor.getMaskAlpha());
				AppDatabase.getInstance().putString(getToolName() + ".AddMask.FillColor", editor.getFill().serialize());
				AppDatabase.getInstance().putBoolean(getToolName() + ".AddMask.KeepAspectRatio", editor.isKeepAspectRatio());
				AppDatabase.getInstance().putBoolean(getToolName() + ".AddMask.Inverted", editor.isInverted());
			}
		});
		dialog.setCustomView(panel);
		dialog.setMarginMode(0);
		dialog.setMaxSize(100, 0);
		dialog.show();
	}


	/**
	 * Shows a popup slider from 0 to 255 that sets the preview's alpha live as it moves.
	 */
	private static void buildAlphaSlider(Context context, final MaskPreviewView editor, View anchor) {
		QuickActionPopup popup = new QuickActionPopup(context);
		int pad = ResourceUtils.dpToPx(context, 6);
		LinearLayout panel = new LinearLayout(context);

		panel.setPadding(pad, pad, pad, pad);
		panel.setGravity(Gravity.CENTER_VERTICAL);
		panel.setOrientation(LinearLayout.HORIZONTAL);
		// The popup is sized from the anchor's width, so it lines up with the button row.
		panel.setMinimumWidth(popup.computeWidth(anchor.getWidth()));
		LabeledSlider slider = new LabeledSlider(context);
		slider.setRange(0, 255);
		slider.setProgress(editor.getMaskAlpha());
		slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
			@Override
			public void onProgressChanged(LabeledSlider slider, int progress, boolean fromUser) {
				editor.setMaskAlpha(progress);
			}


			@Override
			public void onStartTrackingTouch(LabeledSlider slider) {}


			@Override
			public void onStopTrackingTouch(LabeledSlider slider) {}


			// Returning null leaves the label text to the slider.
			@Override
			public String getLabelText(int value) {
				return null;
			}
		});
		slider.addLabelView(null);
		panel.addView(slider, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1F));
		popup.setContentView(panel);
		popup.showQuick(anchor);
	}


	/**
	 * Shows a popup slider from 0 to 100 that sets the preview's outline size live, with each
	 * value formatted by formatPercentHundredthsLong.
	 */
	private static void buildShadowSlider(Context context, final MaskPreviewView editor, View anchor) {
		QuickActionPopup popup = new QuickActionPopup(context);
		int pad = ResourceUtils.dpToPx(context, 6);
		LinearLayout panel = new LinearLayout(context);

		panel.setPadding(pad, pad, pad, pad);
		panel.setGravity(Gravity.CENTER_VERTICAL);
		panel.setOrientation(LinearLayout.HORIZONTAL);
		panel.setMinimumWidth(popup.computeWidth(anchor.getWidth()));
		LabeledSlider slider = new LabeledSlider(context);
		slider.setRange(0, 100);
		slider.setProgress(editor.getOutlineSize());
		slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
			@Override
			public void onProgressChanged(LabeledSlider slider, int progress, boolean fromUser) {
				editor.setOutlineSize(progress);
			}


			@Override
			public void onStartTrackingTouch(LabeledSlider slider) {}


			@Override
			public void onStopTrackingTouch(LabeledSlider slider) {}


			@Override
			public String getLabelText(int value) {
				return Formats.formatPercentHundredthsLong(value);
			}
		});
		slider.addLabelView(null);
		panel.addView(slider, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1F));
		popup.setContentView(panel);
		popup.showQuick(anchor);
	}


	/**
	 * Runs a context-menu item id on the object: a few ids are handled directly, ids 22 to 25 only
	 * for images and 17 only for text, and any other id opens the shared property panel with the
	 * id as the property to edit.
	 */
	private void handleMenuAction(final SelectableItem object, final int item) {
		final Context context = getContext();

		// Blend mode (0) and duplicate (1) apply to every object type and return before the type
		// checks.
		if (item == 0) {
			object.getBlendMode().showPicker(context, null, invalidateListener, object);
			return;
		}
		if (item == 1) {
			try {
				getImageView().duplicateObject(object);
			} catch (LException e) {
				ErrorReporter.showErrorWithException(getContext(), 44, e, true);
			}
			return;
		}
		// Text and image objects fall through the checks below for ids they do not claim, just as
		// the other listed types do.
		float scale = 1.0F;
		if (object instanceof TextGraphicObject) {
			if (item == 17) {
				PathTextStyle.showDialog(context, (TextGraphicObject) object, new PathCallback() {
					@Override
					public void onPath(TextGraphicObject textObject, boolean finished) {
						if (finished) {
							textObject.onDragEnd();
						}
						invalidateListener.onShapeChanged(textObject);
					}
				});
				return;
			}
		} else if (object instanceof GraphicBitmapObject) {
			// Ids 22 to 25 rescale an image: 22 gives 0.25, 23 gives 0.5, 25 gives 2.0, and 24
			// keeps the initial 1.0.
			if (item >= 22 && item <= 25) {
				if (item == 22) {
					scale = 0.25F;
				} else if (item == 23) {
					scale = 0.5F;
				} else if (item != 24) {
					scale = 2F;
				}
				((GraphicBitmapObject) object).scaleSize(scale);
				getImageView().postInvalidate();
				getImageView().notifyObjectChanged(object);
				return;
			}
		} else if (!(object instanceof ShapeObject
				|| object instanceof GraphicEmojiObject
				|| object instanceof MaskShapeObject
				|| object instanceof BitmapObject
				|| object instanceof VideoItem)) {
			// An object of none of the listed types is ignored.
			return;
		}
		// The perspective editor gets the object's renderer from the canvas and redraws through
		// invalidateListener.
		if (item == 2) {
			PerspectiveEditor.showPerspectiveDialog(context, object, null, getImageView().getRenderer(object), invalidateListener);
			return;
		}
		// Creates a new mask from the object's child shape info; objects without one do nothing.
		if (item == 3) {
			ShapeInfo defaultMask = object.getChildren();

			if (defaultMask != null) {
				showMaskDialog(null, defaultMask);
			}
			return;
		}
		// Toggles the keep-ratio or size lock; a change is reported as a value change, and also as
		// an update when it leaves the object locked.
		if (item == 5) {
			ToggleHelper.toggle(context, object, new ToggleHelper.ToggleListener() {
				@Override
				public void onChanged(boolean locked) {
					transformListener.onValueChanged(object, item);
					if (locked) {
						transformListener.onUpdated(object);
					}
				}


				@Override
				public void onReset() {
					transformListener.onValueChanged(object, item);
				}
			});
			return;
		}
		// Flips toggle the object's current state and notify both the canvas and the object
		// manager so the edit is recorded.
		if (item == 20) {
			object.setFlipX(!object.isFlippedX());
			getImageView().postInvalidate();
			getImageView().notifyChanged();
			getImageView().getObjectManager().notifyObjectEdited(object);
			return;
		}
		if (item == 21) {
			object.setFlipY(!object.isFlippedY());
			getImageView().postInvalidate();
			getImageView().notifyChanged();
			getImageView().getObjectManager().notifyObjectEdited(object);
			return;
		}
		// The panel width comes from the toolbar in the wide layout and from the content area
		// otherwise.
		View panelWidth = isWideLayout() ? getToolbarLayout() : getContentLayout();
		// One screen dp expressed in canvas units: at a canvas scale of 2, 0.5 dp converted to
		// pixels.
		float unitSize = ResourceUtils.dpToPxFloat(context, 1.0F / getImageView().getScale());
		// The controller and its visibility listener are created once; building the next panel
		// reuses them.
		if (transformTool == null) {
			transformTool = new PanelFactory.PanelController(getFloatingPanel());
			transformTool.setCallback(bitmapFilter);
			// Hiding the floating panel drops the item listener and commits the edited property
			// through onPropertyPanelClosed(false).
			getFloatingPanel().addVisibilityListener(new FloatingPanel.PanelListener() {
				@Override
				public void onVisibilityChanged(boolean show) {
					if (!show) {
						transformTool.setItemListener(null);
						onPropertyPanelClosed(false);
					}
				}
			});
		}
		// Rebuilds the floating panel for this object and property, then shows it.
		PanelFactory.buildPropertyPanel(context, transformTool, panelWidth.getWidth(), true, object, unitSize, item, transformListener, true);
		getFloatingPanel().show();
	}


	/**
	 * Shows the cached context menu for the selected object after setting each entry's enabled,
	 * selected and title state for that object.
	 */
	private void showContextMenu() {
		dismissPopup();

		SelectableItem object = getImageView().getSelectedObject();
		if (object == null) {
			return;
		}
		Context context = getContext();
		int type;

		// The type checks follow the same order as editSelected, with video objects added as type
		// 6.
		if (object instanceof TextGraphicObject) {
			type = 0;
		} else if (object instanceof GraphicBitmapObject) {
			type = 1;
		} else if (object instanceof ShapeObject) {
			type = 2;
		} else if (object instanceof GraphicEmojiObject) {
			type = 3;
		} else if (object instanceof MaskShapeObject) {
			type = 4;
		} else if (object instanceof BitmapObject) {
			type = 5;
		} else if (object instanceof VideoItem) {
			type = 6;
		} else {
			return;
		}
		// Arrays come from menuCache, so the flags below are set on every open rather than only
		// when the array is built.
		QuickActionPopup.ActionItem[] items = (QuickActionPopup.ActionItem[]) menuCache.get(type);

		if (items == null) {
			items = createMenuItems(context, type);
			menuCache.put(type, items);
		}
		// The new-mask entry (id 3) is enabled only for text and shape objects.
		QuickActionPopup.setItemEnabled(items, 3, (type == 0 || type == 2));
		// For an image without a loaded bitmap, ids 8 and 9 are disabled.
		if (object instanceof GraphicBitmapObject) {
			boolean hasImage = ((GraphicBitmapObject) object).hasBitmap();

			QuickActionPopup.setItemEnabled(items, 8, hasImage);
			QuickActionPopup.setItemEnabled(items, 9, hasImage);
		}
		// Entry 5 is disabled with its plain title when the object supports neither lock;
		// otherwise it is selected when either lock is on, and its title comes from
		// ToggleHelper.getLabel for the keep-ratio state.
		boolean ratioSupported = object.canKeepAspectRatio();
		boolean ratioKept = ratioSupported && object.isKeepAspectRatio();
		boolean sizeSupported = object.canLockSize();
		boolean sizeLocked = sizeSupported && object.isSizeLocked();

		if (!ratioSupported && !sizeSupported) {
			QuickActionPopup.setItemEnabled(items, 5, false);
			QuickActionPopup.setItemSelected(items, 5, false);
			QuickActionPopup.setItemTitle(items, 5, ResourceUtils.getString(context, 172));
		} else {
			QuickActionPopup.setItemEnabled(items, 5, true);
			QuickActionPopup.setItemSelected(items, 5, (ratioKept || sizeLocked));
			QuickActionPopup.setItemTitle(items, 5, ToggleHelper.getLabel(context, 172, ratioKept));
		}
		// Entry 6 follows canRasterize, and entry 13 is set only for shape objects, the one type
		// whose menu contains it.
		QuickActionPopup.setItemEnabled(items, 6, object.canRasterize());

		if (object instanceof ShapeObject) {
			QuickActionPopup.setItemEnabled(items, 13, ((ShapeObject) object).hasColors());
		}
		boolean flippable = object.canFlip();

		QuickActionPopup.setItemEnabled(items, 20, flippable);
		QuickActionPopup.setItemSelected(items, 20, object.isFlippedX());
		QuickActionPopup.setItemEnabled(items, 21, flippable);
		QuickActionPopup.setItemSelected(items, 21, object.isFlippedY());
		// Video objects get the blend-mode and new-mask entries disabled.
		if (type == 6) {
			QuickActionPopup.setItemEnabled(items, 0, false);
			QuickActionPopup.setItemEnabled(items, 3, false);
		}
		QuickActionPopup popup = new QuickActionPopup(context);

		// The popup items route clicks to menuItemListener, which re-reads the selection before
		// acting.
		popup.buildContent(items, 2, 2, menuItemListener);
		// In the wide layout the popup opens under the button; otherwise it opens offset right by
		// the button's width and up by four of its heights.
		if (isWideLayout()) {
			popup.showQuick(contextMenuButton);
		} else {
			View anchor = contextMenuButton;

			popup.showAt(anchor, anchor.getWidth(), -contextMenuButton.getHeight() * 4);
		}
	}


	/**
	 * Renames the selected object through the object manager; with nothing selected it returns
	 * without a dialog.
	 */
	private void showNameDialog() {
		final SelectableItem object = getImageView().getSelectedObject();
		if (object == null) {
			return;
		}
		final Context context = getContext();
		final OptionDialogBuilder dialog = new OptionDialogBuilder(context);
		LinearLayout panel = new LinearLayout(context);

		panel.setOrientation(LinearLayout.VERTICAL);
		TextInputLayout nameLabel = ViewUtils.createTextInputLayout(context);

		nameLabel.setHint(ResourceUtils.getString(context, 665));
		panel.addView(nameLabel);
		final EditText field = nameLabel.getEditText();
		Objects.requireNonNull(field);

		field.setInputType(InputType.TYPE_CLASS_TEXT);
		ViewUtils.setImeAction(field, EditorInfo.IME_ACTION_DONE);
		field.setSingleLine(true);
		field.setText(object.getName());
		ViewUtils.moveCursorToEndDeferred(field);
		dialog.setButtonText(1, ResourceUtils.getString(context, 51));
		dialog.setButtonText(0, ResourceUtils.getString(context, 53));
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onButtonClick(OptionDialogBuilder dialog, int which) {
				// The text is applied as typed, so an empty name is passed on unchanged.
				if (which == 0) {
					getImageView().getObjectManager().applyTextEdit(object, field.getText().toString());
				}
				dialog.dismissDialog();
			}
		});
		dialog.setCustomView(panel);
		dialog.setSizePercent(280, 0);
		dialog.show();
	}


	/**
	 * Edits the canvas's selection options through nine checkboxes and a handle selector, writing
	 * each group back and storing it only when it changed.
	 */
	private void showHandlesDialog() {
		final Context context = getContext();
		final OptionDialogBuilder dialog = new OptionDialogBuilder(context);
		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);

		int margin = ResourceUtils.getDimensionPixelSize(context, DimenIds.dialog_padding);
		panel.setPadding(margin, 0, margin, 0);
		// Box meanings by index: 0 to 3 are the handles "rotate", "rotate90", "resize" and
		// "snapAngle" (checked means not disabled); 4 and 7 are options stored when unchecked; 5
		// and 6 are the "edge" and "center" guides; 8 is keep auto-save.
		int[] boxLabels = {621, 622, 623, 624, 625, 626, 627, 628, 685};
		boolean[] defaultLabels = {
			true,
			true,
			true,
			true,
			true,
			false,
			false,
			true,
			true};
		// The values the reset button applies; index 1, "rotate90", starts unchecked here.
		final boolean[] defaultAnchors1 = {
			true,
			false,
			true,
			true,
			true,
			false,
			false,
			true,
			true};
		final CheckBox[] boxes = new CheckBox[9];

		for (int i = 0; i < 9; i++) {
			AppCompatCheckBox box = ViewUtils.createCenteredWidget(context);
			box.setText(ResourceUtils.getString(context, boxLabels[i]));
			box.setChecked(defaultLabels[i]);
			panel.addView(box);
			boxes[i] = box;
		}
		final HandleSelectorView points = new HandleSelectorView(context);

		int toolMargin = ResourceUtils.dpToPx(context, 32);
		int labelPadding = ResourceUtils.dpToPx(context, 8);
		points.setPaddingRelative(toolMargin, labelPadding, 0, labelPadding);
		// Inserted at child index 3, right after the first three boxes, so it sits under the
		// resize box that enables it.
		panel.addView(points, 3);
		boxes[2].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton view, boolean checked1) {
				points.setEnabled(checked1);
			}
		});
		// Saved strings are comma lists; an empty string splits into one empty token, which
		// matches no name and leaves the boxes at their initial values.
		final String disablePointsSaved = getImageView().getObjectDisabledHandles();
		String[] disabledPoints = disablePointsSaved.split(",");
		points.setDisabledHandles(disabledPoints);
		for (int i = 0; i < disabledPoints.length; i++) {
			if (disabledPoints[i].equals("rotate")) {
				boxes[0].setChecked(false);
			} else if (disabledPoints[i].equals("rotate90")) {
				boxes[1].setChecked(false);
			} else if (disabledPoints[i].equals("resize")) {
				boxes[2].setChecked(false);
			} else if (disabledPoints[i].equals("snapAngle")) {
				boxes[3].setChecked(false);
			}
		}
		// An option string that contains a name unchecks its box, so an unchecked box means the
		// option is active.
		final String optionsSaved = getImageView().getObjectOptions();
		String[] options = optionsSaved.split(",");
		for (int i = 0; i < options.length; i++) {
			if (options[i].equals("NoSimultaneousSelectMove")) {
				boxes[4].setChecked(false);
			}
			if (options[i].equals("NoBitmapResizeOnCommit")) {
				boxes[7].setChecked(false);
			}
		}
		// Guide names turn boxes on, the reverse of the handle and option lists.
		final String objectAlignGuidesSaved = getImageView().getObjectAlignGuide();
		String[] alignGuides = objectAlignGuidesSaved.split(",");
		for (int i = 0; i < alignGuides.length; i++) {
			if (alignGuides[i].equals("edge")) {
				boxes[5].setChecked(true);
			} else if (alignGuides[i].equals("center")) {
				boxes[6].setChecked(true);
			}
		}
		boxes[8].setChecked(getImageView().getKeepAutoSave());
		ActionRow actionRow = new ActionRow(context);
		// Toggle-all button: if any box is checked, all are cleared; if none is, all are checked.
		actionRow.addIconButton(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				boolean checked2 = false;

				for (int i = 0; i < boxes.length; i++) {
					if (boxes[i].isChecked()) {
						checked2 = true;
						break;
					}
				}
				for (int i = 0; i < boxes.length; i++) {
					boxes[i].setChecked(!checked2);
				}
			}
		});
		// Reset applies defaultAnchors1 and clears the handle selector's disabled handles.
		actionRow.addTextButton(ResourceUtils.getString(context, 57), DrawableIds.ic_reset, new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				for (int i = 0; i < boxes.length; i++) {
					boxes[i].setChecked(defaultAnchors1[i]);
				}
				points.setDisabledHandles(new String[0]);
			}
		});
		dialog.setButtonText(1, ResourceUtils.getString(context, 51));
		dialog.setButtonText(0, ResourceUtils.getString(context, 53));
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onButtonClick(OptionDialogBuilder dialog1, int which) {
				// Button 0 saves; other buttons only dismiss.
				if (which == 0) {
					String disableAnchors = "";
					if (!boxes[0].isChecked()) {
						disableAnchors += "rotate,";
					}
					if (!boxes[1].isChecked()) {
						disableAnchors += "rotate90,";
					}
					if (!boxes[2].isChecked()) {
						disableAnchors += "resize,";
					}
					// The selector's config is added between "resize," and "snapAngle,", so the
					// built string has a fixed order; with every box checked and no handle
					// disabled it is empty.
					disableAnchors += points.getConfig();

					if (!boxes[3].isChecked()) {
						disableAnchors += "snapAngle,";
					}
					// The string is compared as text to the saved one, so the same names in
					// another order count as a change and are rewritten.
					if (!disableAnchors.equals(disablePointsSaved)) {
						getImageView().setObjectDisabledHandles(disableAnchors);
						PreferenceHelper.putString(getToolName() + ".HandleOff", disableAnchors);
					}
					// Only unchecked boxes add a name, each followed by a comma.
					String options = "";
					if (!boxes[4].isChecked()) {
						options += "NoSimultaneousSelectMove,";
					}
					if (!boxes[7].isChecked()) {
						options += "NoBitmapResizeOnCommit,";
					}

					if (!options.equals(optionsSaved)) {
						getImageView().setObjectOptions(options);
						AppDatabase.getInstance().putString(getToolName() + ".SelectionOption", options);
					}
					// Only checked boxes add a guide name.
					String alignGuides = "";
					if (boxes[5].isChecked()) {
						alignGuides += "edge,";
					}
					if (boxes[6].isChecked()) {
						alignGuides += "center,";
					}

					if (!alignGuides.equals(objectAlignGuidesSaved)) {
						getImageView().setObjectAlignGuide(alignGuides);
						AppDatabase.getInstance().putString(getToolName() + ".AlignmentGuides", alignGuides);
					}
					// Keep auto-save is written to the canvas and stored each time, changed or
					// not.
					boolean saveAfterEdit = boxes[8].isChecked();
					getImageView().setKeepAutoSave(saveAfterEdit);
					AppDatabase.getInstance().putBoolean(getToolName() + ".KeepAutoSave", saveAfterEdit);
				}
				dialog1.dismissDialog();
			}
		});
		ScrollView scrollView = new ScrollView(context);
		scrollView.setScrollbarFadingEnabled(false);
		scrollView.addView(panel);
		dialog.setCustomView(scrollView);
		dialog.setContentViewWithDivider(actionRow, true);
		dialog.show();
	}


	/**
	 * Opens the ShapeDialog for a shape object, or for a new one when object is null, and adds or
	 * replaces the object through the result callback.
	 */
	private void showTextDialog(ShapeObject object) {
		getImageView().getObjectManager().setSelectedObject(object);
		// While the dialog's picker is in use the canvas is in picker mode and the dialog itself
		// is colorPicker; enablePanelDrag clears the field before the superclass runs.
		ShapeDialog dialogRef = new ShapeDialog() {
			@Override
			public void disablePanelDrag() {
				super.disablePanelDrag();
				ObjectToolPanel.this.getImageView().setPickerMode(true, false);
				ObjectToolPanel.this.colorPicker = this;
			}


			@Override
			public void enablePanelDrag() {
				ObjectToolPanel.this.colorPicker = null;
				super.enablePanelDrag();
			}
		};
		dialogRef.setPickerEnabled(true);

		// The dialog gets the canvas scale and the shared selectionListener; -1 and null are
		// passed for its remaining options.
		dialogRef.buildContent(getContext(), getToolName(), getImageView().getScale(), object, -1, null, selectionListener, new ShapeDialog.ResultCallback() {
			@Override
			public void onCancel() {}


			@Override
			public void onSaveNew(ShapeObject newObject) {
				getImageView().addObject(newObject);
			}


			// The edited copy replaces the target, and differsFrom tells the canvas whether
			// anything changed.
			@Override
			public void onUpdate(ShapeObject target, ShapeObject tempObject) {
				getImageView().replaceObject(target, tempObject, tempObject.differsFrom(target));
			}
		});
	}

	/**
	 * Adds a text object (existingObject null) or edits one through a copy held by TextEditPanel,
	 * then records the text in the input history.
	 */
	private void showTextEditor(final TextGraphicObject existingObject) {
		final Context context = getContext();
		final OptionDialogBuilder dialog = new OptionDialogBuilder(context);
		getImageView().getObjectManager().setSelectedObject(existingObject);

		// A new text object also loads the editor's history, and is added as the copy itself.
		final boolean newFlag = (existingObject == null);
		final TextGraphicObject copy = new TextGraphicObject(context);
		
		if (existingObject != null) {
			copy.copyFrom(existingObject);
		}
		// The host supplies the key prefix, the existing object's renderer for styles and the
		// photo's Exif map, and enables advanced mode and the picker.
		final TextEditPanel editor = new TextEditPanel(context, copy, newFlag, new TextEditPanel.TextPanelHost() {
			@Override
			public String getKeyPrefix() {
				return ObjectToolPanel.this.getToolName();
			}


			@Override
			public PageRenderer getStyleProvider() {
				// A new object has no renderer yet, so styles come from the editor's own state.
				return (newFlag ? null : getImageView().getRenderer(existingObject));
			}


			@Override
			public Map getSettingsMap() {
				// Returns null when the photo has no Exif data.
				ExifHandler exif = getImageView().getImageInfo().getExif();
				return exif != null ? exif.getExifMap() : null;
			}


			@Override
			public boolean isAdvancedMode() {
				return true;
			}


			@Override
			public boolean isPickerEnabled() {
				return true;
			}
		}) {
			// Opening the picker hides the dialog, enters picker mode and makes the editor
			// colorPicker; closing reverses this before the superclass runs.
			@Override
			public void onPickerOpen() {
				super.onPickerOpen();
				dialog.setShown(false);
				ObjectToolPanel.this.getImageView().setPickerMode(true, false);
				ObjectToolPanel.this.colorPicker = this;
			}


			@Override
			public void onPickerClose() {
				ObjectToolPanel.this.colorPicker = null;
				dialog.setShown(true);
				super.onPickerClose();
			}


			// Dismissing the editor also closes the dialog that hosts it.
			@Override
			public void dismiss() {
				super.dismiss();
				dialog.dismissDialog();
			}
		};
		if (newFlag) {
			editor.loadHistory(null);
		}
		dialog.setButtonText(1, ResourceUtils.getString(context, 51));
		dialog.setButtonText(0, ResourceUtils.getString(context, 53));
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onButtonClick(OptionDialogBuilder builder, int which) {
				if (which == 0) {
					// Text that fails validation shows an info message and keeps the dialog open.
					if (!editor.validateText()) {
						ErrorReporter.showInfo(context, 653);
						return;
					}
					if (newFlag) {
						getImageView().addObject(copy);
					} else {
						// A text size of zero or less in the copy falls back to the existing
						// object's size.
						if (copy.getTextSize() <= 0.0F) {
							copy.setTextSize(existingObject.getTextSize());
						}
						// A changed content (the saved state differs) refits the bounds and relays out the object.
						// Otherwise the bounds are refitted only when the aspect ratio is kept or
						// the size is locked.
						boolean visibleChanged = !existingObject.createSnapshot().toText().equals(copy.createSnapshot().toText());

						existingObject.copyFrom(copy);
						if (visibleChanged) {
							existingObject.onDragEnd();
							getImageView().relayoutObject(existingObject);
						} else {
							if (existingObject.canKeepAspectRatio() && existingObject.isKeepAspectRatio()) {
								existingObject.onDragEnd();
							} else if (existingObject.canLockSize() && existingObject.isSizeLocked()) {
								existingObject.refreshAspectRatio();
							}
							getImageView().postInvalidate();
						}
						getImageView().notifyObjectChanged(existingObject);
						getImageView().getObjectManager().notifyObjectEdited(existingObject);
					}
					// Adds the saved text to the "Object.Text.Text" history, passing 50 with the
					// list.
					List list = AppDatabase.getInstance().getHistory("Object.Text.Text");

					AppDatabase.getInstance().addHistory("Object.Text.Text", list, copy.getText(), 50);
				}
				builder.dismissDialog();
			}
		});
		// Runs on every close, so the editor saves its own history even after a cancel.
		dialog.setDismissListener(new OptionDialogBuilder.OnDismissListener() {
			@Override
			public void onDismiss(OptionDialogBuilder builder) {
				editor.saveHistory();
			}
		});
		// The editor itself is the cancel listener.
		dialog.setCancelListener(editor);
		dialog.setCustomView(editor.getPanel());
		dialog.setMarginMode(0);
		dialog.setMaxSize(100, 0);
		dialog.show();
	}


	/**
	 * The property panel was hidden; the property it edited is kept (or, cancelled, reverted).
	 */
	private void onPropertyPanelClosed(boolean cancelled) {
		// Without a controller, or without an item in it, there is nothing to commit.
		PanelFactory.PanelController controller = transformTool;
		if (controller == null) {
			return;
		}
		// The kind is the property id that handleMenuAction passed when it built the panel.
		int propertyId = controller.getKind();
		SelectableItem object = transformTool.getItem();
		if (object == null) {
			return;
		}
		// A cancel reverts the object to its value before the panel opened and skips all
		// notifications.
		if (cancelled) {
			getImageView().revertProperty(object);
			return;
		}
		// The edit is committed first; the remaining steps store defaults and notify.
		getImageView().commitProperty();
		// For property 4 nothing is stored; every other id stores defaults according to the
		// object's class and the id.
		if (propertyId != 4) {
			if (object instanceof TextGraphicObject) {
				TextEditPanel.saveTextBoxHistory(getToolName(), (TextGraphicObject) object);
			} else if (object instanceof GraphicBitmapObject) {
				if (propertyId == 7) {
					AppDatabase.getInstance().putInt(getToolName() + ".AddImage.Alpha", object.getAlpha());
				} else if (propertyId == 18) {
					AppDatabase.getInstance().putInt(getToolName() + ".AddImage.ShadowAngle", object.getShadowAngle());
					AppDatabase.getInstance().putInt(getToolName() + ".AddImage.ShadowColor", object.getShadowColor());
				} else if (propertyId == 9) {
					((GraphicBitmapObject) object).updateShadow();
				}
			} else if (object instanceof ShapeObject) {
				ShapeObject shapeObject = (ShapeObject) object;
				// For shapes, property 13 calls onRelease and every other property is persisted by
				// ShapeDialog.persistShape.
				if (propertyId == 13) {
					shapeObject.onRelease();
				} else {
					ShapeDialog.persistShape(getToolName(), shapeObject, propertyId);
				}
			} else if (object instanceof MaskShapeObject) {
				if (propertyId == 7) {
					AppDatabase.getInstance().putInt(getToolName() + ".AddMask.Alpha", object.getAlpha());
				} else if (propertyId == 8 || propertyId == 10) {
					AppDatabase.getInstance().putString(getToolName() + ".AddMask.FillColor", ((MaskShapeObject) object).getFill().serialize());
				} else if (propertyId == 18) {
					AppDatabase.getInstance().putInt(getToolName() + ".AddMask.ShadowAngle", object.getShadowAngle());
					AppDatabase.getInstance().putInt(getToolName() + ".AddMask.ShadowColor", object.getShadowColor());
				}
			}
		}
		// Every non-cancelled close reports a change to the canvas; only the listed ids are also
		// reported to the object manager as edits.
		getImageView().notifyObjectChanged(object);
		if (propertyId == 7 || propertyId == 8 || propertyId == 9 || propertyId == 10 || propertyId == 11 || propertyId == 12 || propertyId == 13 || propertyId == 14 || propertyId == 15
				|| propertyId == 16 || propertyId == 17 || propertyId == 20 || propertyId == 21) {
			getImageView().getObjectManager().notifyObjectEdited(object);
		}
	}


	/**
	 * Commits the objects in the background before closing; a failure shows showError instead of
	 * closing.
	 */
	@Override
	protected void closeTool() {
		// A one-element array carries the exception from the background task to the dismiss
		// callback.
		final LException[] error = {null};
		BusyDialogController controller = new BusyDialogController(getContext());
		// Runs after the background task ends, so error[0] is final when read.
		controller.setDismissCallback(new BusyDialogController.DismissCallback() {
			@Override
			public void onDismissed(BusyDialogController busyDialog) {
				LException e = error[0];
				if (e != null) {
					showError(e);
				} else {
					ObjectToolPanel.super.closeTool();
				}
			}
		});
		controller.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					getImageView().commitObjects();
				} catch (LException e) {
					error[0] = e;
				}
			}
		});
	}


	/**
	 * Only an active tool stores the layer-saver flags and writes the auto-save; onEvent reads the
	 * flags back from the restored bundle for request codes 6040 and 6050.
	 */
	@Override
	public void saveState(Bundle bundle) {
		super.saveState(bundle);
		if (isActive()) {
			bundle.putInt(getToolName() + ".LayerSaverOptions", layerSaver.getFlags());
			getImageView().writeAutoSave();
		}
	}


	/**
	 * Picks a layout mode (docked and under 600 dp wide: 0, docked and wider: 1, undocked: 2) and
	 * refills the tool strip only when that mode changes.
	 */
	@Override
	public void onLayoutChanged(boolean docked) {
		super.onLayoutChanged(docked);
		int mode;
		if (docked) {
			mode = (DeviceInfo.getScreenWidthDp(getContext()) < 600) ? 0 : 1;
		} else {
			mode = 2;
		}
		// The strip is rebuilt only on a mode change; compact mode and the expand button are
		// updated on every call.
		if (layoutMode != mode) {
			layoutMode = mode;
			ArrayList views = new ArrayList<>();
			// Mode 0 shows the single add button that opens the popup, followed by edit, delete,
			// context menu and layers.
			if (layoutMode == 0) {
				views.add(menuButton);
				views.add(editButton);
				views.add(deleteButton);
				views.add(contextMenuButton);
				views.add(moreButton);
			} else if (layoutMode == 1) {
				// Mode 1 lists the four add buttons directly, then the same four tools.
				for (View view : menuButtons) {
					views.add(view);
				}
				views.add(editButton);
				views.add(deleteButton);
				views.add(contextMenuButton);
				views.add(moreButton);
			} else {
				// Mode 2 also adds the options button; with four add buttons the count is even, so
				// the placeholder is not needed.
				for (View view : menuButtons) {
					views.add(view);
				}
				// keeps the grid of two columns aligned
				if (views.size() % 2 != 0) {
					views.add(placeholderButton);
				}
				views.add(deleteButton);
				views.add(editButton);
				views.add(moreButton);
				views.add(contextMenuButton);
				views.add(optionsButton);
			}
			toolStrip.setViewsFromList(views);
		}
		// expandButton gives docked layouts access to the handles dialog.
		toolStrip.setCompactMode(docked);
		expandButton.setVisibility(docked ? View.VISIBLE : View.GONE);
	}


	/**
	 * Handles the events registered in buildToolbar; types 1 and 4 both end in the reset at the
	 * bottom, while the other handled types return earlier.
	 */
	@Override
	public void onEvent(EditEvent event) {
		super.onEvent(event);
		int type = event.type;
		Runnable restoreAction = null;
		// Stays true whenever a RestoreParam arrives, even one with an unmatched request code,
		// which then leaves restoreAction null.
		boolean restoring = true;
		// Type 1 attaches and starts the canvas, then applies the stored guides, disabled handles,
		// options and keep-auto-save before any backup is restored.
		if (type == 1) {
			setViewOptions(true, true);
			getImageView().attach(getOverlayLayout());
			getImageView().start();
			setTitle(ResourceUtils.getString(getContext(), 616), getImageView().getImageInfo().getDisplayName());
			// The handles string is read through PreferenceHelper, while the other options come
			// from AppDatabase.
			getImageView().setObjectAlignGuide(AppDatabase.getInstance().getString(getToolName() + ".AlignmentGuides", ""));
			getImageView().setObjectDisabledHandles(PreferenceHelper.getString(getToolName() + ".HandleOff"));
			getImageView().setObjectOptions(AppDatabase.getInstance().getString(getToolName() + ".SelectionOption", ""));
			getImageView().setKeepAutoSave(AppDatabase.getInstance().getBoolean(getToolName() + ".KeepAutoSave", true));
			Object data = event.argObject;
			// A RestoreParam carries an activity result that arrived while the activity was being
			// recreated; code 2020 reopens the image dialog with it.
			if (data instanceof RestoreParam) {
				final RestoreParam param = (RestoreParam) data;
				// The object kept by the canvas is reopened if it is an image; otherwise the
				// dialog opens as a new image.
				if (param.isRequest(2020)) {
					restoreAction = new Runnable() {
						@Override
						public void run() {
							SelectableItem object = getImageView().getRestoreObject();
							showImageDialog(object instanceof GraphicBitmapObject ? (GraphicBitmapObject) object : null, param);
						}
					};
				} else if (param.isRequest(6040) || param.isRequest(6050)) {
					// Layer-saver results need the flags that saveState stored, so they are
					// reapplied before the result is forwarded.
					final int options = param.state.getInt(getToolName() + ".LayerSaverOptions", 0);
					restoreAction = new Runnable() {
						@Override
						public void run() {
							layerSaver.setFlagsFromBits(options);
							layerSaver.onActivityResult(param.requestCode, param.resultCode, param.data);
						}
					};
				}
			} else {
				// Without a RestoreParam the backup runs as a normal start.
				restoring = false;
			}
			// The backup limit is applied before runAutoBackup, which runs restoreAction when one
			// was chosen.
			layerSaver.applyBackupMax();
			layerSaver.runAutoBackup(restoring, restoreAction, layerButton);
		} else if (type == 2) {
			// Type 2 keeps or discards the auto-save according to the keep flag, then detaches and
			// closes any open picker.
			if (shouldDeleteAutoSave()) {
				getImageView().discardAutoSave();
			} else {
				getImageView().writeAutoSave();
			}
			getImageView().detach();
			layerButton.setVisibility(View.GONE);
			// Pending layer changes are committed before the tool goes away.
			layerSwitcher.commit();
			PickerDialog picker = colorPicker;
			if (picker != null) {
				picker.dismiss();
				colorPicker = null;
			}
			return;
		} else if (type == 5) {
			// Type 5 passes the zoom value straight on.
			setZoom(event.argInt);
			return;
		} else if (type == 17) {
			// For type 17 the object is always an Integer; argInt 0 means it is the selection
			// count, and any other argInt means it holds packed layer counts.
			int value = (Integer) event.argObject;
			// Editing and the context menu need exactly one selected object; delete needs at least
			// one.
			if (event.argInt == 0) {
				setModified(true);
				editButton.setEnabled(value == 1);
				deleteButton.setEnabled(value >= 1);
				contextMenuButton.setEnabled(value == 1);
				layerSwitcher.setSelectedCount(value);
				if (transformTool != null) {
					transformTool.setItem(getImageView().getSelectedObject());
				}
				return;
			}
			// upper bits: objects above the selection, lower 8 bits: objects below it
			forwardButton.setEnabled(value >> 8 > 0);
			// 0x0302 means 3 objects above and 2 below, so both buttons are enabled; 0x0002 leaves
			// only backward enabled.
			backwardButton.setEnabled((value & 0xff) > 0);
			return;
		} else if (type == 21) {
			// Type 21 forwards a color to the open picker, if there is one.
			PickerDialog picker = colorPicker;
			if (picker != null) {
				picker.setPickerColor(event.argInt);
			}
			return;
		} else if (type != 4) {
			// Any other type stops here, before the reset below.
			return;
		}
		// Reached for types 1 and 4: the modified flag and every selection button are cleared, so
		// a freshly started tool shows no selection actions.
		setModified(false);
		editButton.setEnabled(false);
		deleteButton.setEnabled(false);
		contextMenuButton.setEnabled(false);
		forwardButton.setEnabled(false);
		backwardButton.setEnabled(false);
	}


	/**
	 * The tool cannot close while the canvas reports itself busy.
	 */
	@Override
	public boolean canClose() {
		return !getImageView().isBusy();
	}


	@Override
	public String getToolName() {
		return "Object";
	}


	@Override
	public int getToolId() {
		return 128;
	}


	/**
	 * The auto-save is discarded on detach only when keep auto-save is off.
	 */
	protected boolean shouldDeleteAutoSave() {
		return !getImageView().getKeepAutoSave();
	}


	/**
	 * Every result goes to the layer saver; image-picker results reach the image dialog through
	 * its own activity-result listener.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		layerSaver.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * One entry of the scale dialog: the pixel limit plus the label and hint shown in the list.
	 */
	private static class ScaleOption {
		/**
		 * Pixel limit; 0 stands for the default from GraphicSettings.
		 */
		public long size;
		public String label;
		public String hint;
	}
}
