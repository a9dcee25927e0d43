/*
 * Builds an anchored popup menu and shows it next to a view. buildContent turns an ActionItem
 * array into a grid of buttons when numCols is above 1, or into a vertical list of buttons,
 * dividers and custom views otherwise, and stores it in a ScrollView as contentView. The content
 * must be set before any show call. A show call then makes a fresh PopupWindow in createWindow,
 * measures the content, turns start/end flags into left/right for the layout direction, finds
 * offsets from the anchor, checks the room above and below through measureSpace, and calls
 * showAsDropDown. The last anchor and placement arguments are saved so reposition can repeat that
 * show once no window is open. Creating a window registers with ActivityResultRouter, and the
 * dismiss handler unregisters.
 */
package lib.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import app.activity2.InsetsHelper;
import app.media.DeviceInfo;
import grid.ColorGrid;
import grid.ColorGrid.ColorGridParams;
import log.Log2;
import res.AnimStyleIds;
import res.DimenIds;
import res.DrawableIds;
import res.IdentifierIds;
import util.ResourceUtils;

public class QuickActionPopup implements ActivityResultListener {
	
	/**
	 * Used to read resources, to build views and as the key for registering and unregistering with
	 * ActivityResultRouter.
	 */
	protected Context context;

	/**
	 * Holds the open window and is null when none is showing: createWindow sets it, and dismiss
	 * and the dismiss handler clear it; reposition only acts while it is null.
	 */
	private PopupWindow popupWindow;
	protected View contentView;
	
	/**
	 * 0 until the first show, 1 after showPositioned and 2 after showQuickPositioned; reposition
	 * picks which method to repeat from it.
	 */
	private int mode;

	/**
	 * Weak so the popup does not keep the anchor alive; reposition does nothing once the anchor
	 * has been collected.
	 */
	private WeakReference anchorRef;
	
	/**
	 * These hold the raw arguments of the last show, saved before start/end are resolved, so a
	 * repeat through reposition resolves them again for the current layout direction.
	 */
	private int anchorSide; 
	private int alignFlags;
	private int xOffset;
	private int yOffset;
	private boolean allowFlip;
	
	/**
	 * Runs whenever the window closes, including through dismiss(). Exceptions from the listener
	 * are swallowed so the router unregistration below still happens.
	 */
	private final OnDismissListener dismissHandler = new OnDismissListener() {
		@Override
		public void onDismiss() {
			// Cleared before the listener runs, so a listener that calls reposition sees no open
			// window and can show again.
			QuickActionPopup.this.popupWindow = null;
			if (QuickActionPopup.this.dismissListener != null) { 
				try {
					QuickActionPopup.this.dismissListener.onDismiss(QuickActionPopup.this);
				} catch (Exception e) {}
			}
			// Pairs with the registerListener call in createWindow.
			ActivityResultRouter.unregisterListener(QuickActionPopup.this.context, QuickActionPopup.this);
		}
	};
	
	// Consumes touches that arrive while the window is being dismissed.
	private final OnTouchListener touchHandler = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Log2.log(QuickActionPopup.this, "PopupWindow.PopupDecorView.dispatchTouchEvent() called: ActionMasked=" + event.getActionMasked());
			// Returning true consumes the event, so it is not passed on to the popup content.
			return true;
		}
	};
	
	/**
	 * Set through setDismissListener and may be null; it is called from the dismiss handler.
	 */
	protected DismissListener dismissListener;
	
	/**
	 * Screens implement this callback under two names; the default passes the call on, so
	 * whichever one a listener overrides receives it.
	 */
	public interface DismissListener {
		default void onDismiss(QuickActionPopup widget) { onDismiss3(widget); }
		default void onDismiss3(QuickActionPopup widget) { }
	}
	
	/**
	 * Called only after showAsDropDown returns without throwing.
	 */
	protected ShowListener showListener;
	
	public interface ShowListener {
		void onShow(QuickActionPopup widget);
	}
	
	/**
	 * A menu entry. An id of 0 or more becomes a clickable button. In list mode an item with a
	 * custom view is added as it is, and a negative id with no custom view becomes a divider. In
	 * grid mode any negative-id item, custom views included, leaves an empty cell.
	 */
	public static class ActionItem {
		
		private int itemId;
		private String title;
		private Drawable icon;
		private boolean enabled;
		private boolean selected;
		private View customView;
		
		/**
		 * Id -1, disabled and with no custom view, so list mode renders it as a divider.
		 */
		public ActionItem() {
			this.itemId = -1;
			this.title = "";
			this.icon = null;
			this.enabled = false;
			this.selected = false;
			this.customView = null;
		}
		
		public ActionItem(int itemId, String title) {
			this.itemId = itemId;
			this.title = title;
			this.icon = null;
			this.enabled = true;
			this.selected = false;
			this.customView = null;
		}
		
		public ActionItem(int itemId, String title, Drawable icon) {
			this.itemId = itemId;
			this.title = title;
			this.icon = icon;
			this.enabled = true;
			this.selected = false;
			this.customView = null;
		}
		
		/**
		 * The id is -1, so in grid mode the custom view is never added and the item only takes up
		 * a cell.
		 */
		public ActionItem(View customView) {
			this.itemId = -1;
			this.title = "";
			this.icon = null;
			this.enabled = true;
			this.selected = false;
			this.customView = customView;
		}

		/**
		 * These accessors are static and package-private. buildContent copies their values into
		 * each button when it builds them, so later changes to an item only show after the content
		 * is built again.
		 */
		static View getCustomView(ActionItem item) {
			return item.customView;
		}
		
		static Drawable getIcon(ActionItem item) {
			return item.icon;
		}
		
		static boolean isEnabled(ActionItem item) {
			return item.enabled;
		}
		
		static int getItemId(ActionItem item) {
			return item.itemId;
		}
		
		static String getTitle(ActionItem item) {
			return item.title;
		}
		
		static boolean isSelected(ActionItem item) {
			return item.selected;
		}
		
		static void setTitle(ActionItem item, String title) {
			item.title = title;
		}
		
		/**
		 * Has no effect without an icon. buildContent uses non-empty bounds as they are and falls
		 * back to the icon's intrinsic bounds otherwise.
		 */
		public void setIconBounds(int left, int top, int right, int bottom) {
			if (icon != null) {
				icon.setBounds(left, top, right, bottom);
			}
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}
		
	}
	
	/**
	 * Searches in order and changes only the first item with the matching id, so duplicates after
	 * it keep their old state; an empty array does nothing. The change reaches the screen only on
	 * the next buildContent.
	 */
	public static void setItemEnabled(ActionItem[] items, int itemId, boolean value) {
		for (int i = 0, j = items.length; i < j; i++) {
			if (ActionItem.getItemId(items[i]) == itemId) {
				items[i].setEnabled(value);
				break;
			}
		}
	}
	
	/**
	 * Same search as setItemEnabled: only the first match changes.
	 */
	public static void setItemSelected(ActionItem[] items, int itemId, boolean value) {
		for (int i = 0, j = items.length; i < j; i++) {
			if (ActionItem.getItemId(items[i]) == itemId) {
				items[i].setSelected(value);
				break;
			}
		}
	}

	/**
	 * Same search as setItemEnabled: only the first match gets the new title.
	 */
	public static void setItemTitle(ActionItem[] items, int itemId, String value) {
		for (int i = 0, j = items.length; i < j; i++) {
			if (ActionItem.getItemId(items[i]) == itemId) {
				ActionItem.setTitle(items[i], value);
				break;
			}
		}
	}
	
	public interface ItemClickListener {
		/**
		 * Receives the id taken from the tapped button's tag, after the popup has already been
		 * dismissed.
		 */
		void onItemClick(QuickActionPopup widget, int itemId);
	}
	
	public QuickActionPopup(Context context) {
		this.context = context;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	@Override
	public boolean isDismissable() {
		// Always false for this popup.
		return false;
	}
	
	/**
	 * The touch interceptor is set before the window closes so touches that arrive during
	 * dismissal are swallowed. Each step has its own try block, so a failure in the first step
	 * still lets the window close. The field is cleared even if dismiss threw.
	 */
	public void dismiss() {
		if (popupWindow != null) {
			try {
				popupWindow.setTouchInterceptor(touchHandler);
			} catch (Throwable th) {
				Log2.logError(th);
			}
			try {
				popupWindow.dismiss();
			} catch (Throwable th) {
				Log2.logError(th);
			}
			popupWindow = null;
		}
	}

	@Override
	public void onRemoved() {
		// Closing the window through dismiss also runs the dismiss handler, which unregisters from
		// the router.
		dismiss();
	}
	
	public int getAvailableWidth(int maxWidth) {
		// Takes 4dp from the given width, with 1 as the floor. Example at density 2: maxWidth 100
		// gives 100 - 8 = 92, and maxWidth 5 gives max(-3, 1) = 1.
		return Math.max(maxWidth - ResourceUtils.dpToPx(context, 4), 1);
	}
	
	/**
	 * ellipsize 1 keeps titles to one line, a larger value caps the line count, and 0 or less
	 * leaves titles unlimited. Only builds and stores the content; a show call is still needed.
	 */
	public void buildContent(ActionItem[] items, int numCols, int ellipsize, final ItemClickListener listener) {
		ViewGroup content;
		ScrollView view;
		
		// One state list for every button, so the text colour follows each button's enabled and
		// selected state.
		final ColorStateList colorStateList = ResourceUtils.getColorStateList(context);
		
		final int itemMinHeight = ResourceUtils.getDimensionPx(context, DimenIds.itemMinHeight);
		final int thinHInset = ResourceUtils.getDimensionPx(context, DimenIds.thinInset);
		final int thickHInset = ResourceUtils.getDimensionPx(context, DimenIds.thickInset);
		final int condensedHInset = ResourceUtils.dpToPx(context, 8);
		final int popupMinWidth = ResourceUtils.dpToPx(context, 196);
		
		// Dismisses first, then reports the id from the tag. Exceptions from the listener are
		// logged so one bad handler cannot crash the click.
		OnClickListener buttonListener = new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				dismiss();
				Object tag = v.getTag();
				if (tag instanceof Integer) {
					try {
						listener.onItemClick(QuickActionPopup.this, (Integer) tag);
					} catch (Exception e) {
						Log2.logError(e);
					}
				}
			}
		};
		
		if (numCols > 1) {
			ColorGridParams[] gridParams;
			TextView[] buttons;
			TextView button;
			int col, row;
			int count;
			int cellWidth;
			
			// Arrange the item buttons in rows and columns; items without an id leave their cell empty.
			buttons = new TextView[items.length];
			gridParams = new ColorGridParams[items.length];
			
			count = 0;
			col = 0;
			row = 0;
			for (ActionItem item : items) {
			
				// The column counter moves forward for skipped items too, so the grid keeps their
				// positions as gaps.
				if (ActionItem.getItemId(item) >= 0) {
					button = ViewUtils.createTextViewWithGravity(context, Gravity.CENTER_VERTICAL);
					button.setTextColor(colorStateList);
					if (ellipsize == 1) {
						button.setSingleLine(true);
					} else if (ellipsize > 1) {
						button.setMaxLines(ellipsize);
					}
					button.setText(ActionItem.getTitle(item));
					if (ActionItem.getIcon(item) != null) {
						// The same rule as in the list branch: bounds set earlier, for example
						// through setIconBounds, are kept; empty bounds take the icon's intrinsic
						// size.
						if (!ActionItem.getIcon(item).getBounds().isEmpty()) {
							button.setCompoundDrawablesRelative(ActionItem.getIcon(item), null, null, null);
						} else {
							button.setCompoundDrawablesRelativeWithIntrinsicBounds(ActionItem.getIcon(item), null, null, null);
						}
						button.setCompoundDrawablePadding(condensedHInset);
					}
					button.setEnabled(ActionItem.isEnabled(item));
					button.setSelected(ActionItem.isSelected(item));
					button.setMinimumHeight(itemMinHeight);
					button.setBackgroundResource(DrawableIds.itemBackground);
					button.setPadding(thickHInset, 0, thickHInset, 0);
					button.setTag(Integer.valueOf(ActionItem.getItemId(item)));
					button.setOnClickListener(buttonListener);
					
					// Buttons are packed at index count while their grid specs keep the real row
					// and column. Example with numCols 3 and ids [5, 6, -1, 7]: 5 goes to (0,0), 6
					// to (0,1), 7 to (1,0), and count ends at 3.
					buttons[count] = button;

					gridParams[count] = new ColorGridParams(
							ColorGrid.rowSpec(row, ColorGrid.DEFAULT_SPAN), 
							ColorGrid.colSpec(col));
					
					count++;
				}
				
				col += 1;
				if (col >= numCols) {
					col = 0;
					row += 1;
				}
			}
			
			// The total width is 320dp on screens at least 480dp wide and 290dp otherwise, split
			// evenly. Example at density 2 with numCols 2: 640 / 2 = 320px per cell.
			if (DeviceInfo.getScreenWidthDp(context) >= 480) {
				cellWidth = (ResourceUtils.dpToPx(context, 320) / numCols);
			} else {
				cellWidth = (ResourceUtils.dpToPx(context, 290) / numCols);
			}
			
			content = new ColorGrid(context);
	
			// Only the first count entries are filled, so the loop stops there instead of at
			// items.length.
			for (int i = 0; i < count; i++) {
				gridParams[i].width = cellWidth;
				content.addView(buttons[i], gridParams[i]);
			}

		} else {
			content = new LinearLayout(context);
			((LinearLayout) content).setOrientation(LinearLayout.VERTICAL);
			// Sets a 196dp floor so short titles still give a usable list width.
			content.setMinimumWidth(popupMinWidth);
			
			// A single params object is shared by every button row, since they all fill the width
			// and wrap their height.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT);
			
			for (ActionItem item : items) {
				// Custom views are checked before the id, and get thin side margins with half that
				// above and below.
				if (ActionItem.getCustomView(item) != null) {
					LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, 
							ViewGroup.LayoutParams.WRAP_CONTENT);
					params1.leftMargin = thinHInset;
					params1.rightMargin = thinHInset;
					params1.topMargin = thinHInset / 2;
					params1.bottomMargin = thinHInset / 2;
					content.addView(ActionItem.getCustomView(item), params1);
				
				} else if (ActionItem.getItemId(item) < 0) {
					DividerView divider = new DividerView(context);
					divider.setPadding(thinHInset / 2, 0, thinHInset / 2, 0);
					content.addView(divider, new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, 
							ViewGroup.LayoutParams.WRAP_CONTENT));
				
				} else {
					TextView button = ViewUtils.createTextViewWithGravity(context, Gravity.CENTER_VERTICAL);
					button.setTextColor(colorStateList);
					if (ellipsize == 1) {
						button.setSingleLine(true);
					} else if (ellipsize > 1) {
						button.setMaxLines(ellipsize);
					}
					button.setText(ActionItem.getTitle(item));
					if (ActionItem.getIcon(item) != null) {
						if (ActionItem.getIcon(item).getBounds().isEmpty()) {
							button.setCompoundDrawablesRelativeWithIntrinsicBounds(ActionItem.getIcon(item), null, null, null);
						} else {
							button.setCompoundDrawablesRelative(ActionItem.getIcon(item), null, null, null);
						}
						button.setCompoundDrawablePadding(condensedHInset);
					}
					button.setEnabled(ActionItem.isEnabled(item));
					button.setSelected(ActionItem.isSelected(item));
					button.setMinimumHeight(itemMinHeight);
					button.setBackgroundResource(DrawableIds.itemBackground);
					// List buttons use the thin inset, while grid buttons use the thick one.
					button.setPadding(thinHInset, 0, thinHInset, 0);
					button.setTag(Integer.valueOf(ActionItem.getItemId(item)));
					button.setOnClickListener(buttonListener);
					
					content.addView(button, params);
				}
			}
		}
		
		view = new ScrollView(context);
		// The ScrollView lets a long list scroll when the window is shorter than its content, and
		// the scrollbar stays visible instead of fading.
		view.setScrollbarFadingEnabled(false);
		view.addView(content);
		
		// Only stores the view. An already open window keeps its old content until the next show
		// builds a new window.
		setContentView(view);
	}
	
	public void showList(ActionItem[] items, final ItemClickListener listener) {
		// A single column with one-line titles.
		buildContent(items, 1, 1, listener);
	}
	
	public void setDismissListener(DismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}
	
	public void setShowListener(ShowListener showListener) {
		this.showListener = showListener;
	}
	
	public void setContentView(View contentView) {
		// The stored view is detached from any old parent in createWindow at the next show.
		this.contentView = contentView;
	}
	
	public void reposition() {
		// Repeats the last show only when no window is open. It does nothing in mode 0 or once the
		// anchor is gone.
		if (this.popupWindow != null) {
			return;
		}
		View anchor;
		if (this.mode == 1) {
			anchor = (anchorRef != null) ? (View) anchorRef.get() : null;
			if (anchor != null) {
				showPositioned(anchor, anchorSide, alignFlags, xOffset, yOffset, allowFlip);
			}
		} else if (this.mode == 2) {
			anchor = (anchorRef != null) ? (View) anchorRef.get() : null;
			if (anchor != null) {
				showQuickPositioned(anchor, anchorSide, alignFlags, xOffset, yOffset);
			}
		}
	}
	
	public void show(View view) {
		// Side 2 picks the centre animations. Gravity 33 includes the start flag 0x01, so with LTR
		// the left edges line up and with RTL the right edges do. The popup drops below the anchor
		// and may flip above it.
		showPositioned(view, 2, 33, 0, 0, true);
	}
	
	public void showAt(View view, int xOffset, int yOffset) {
		showPositioned(view, 2, 33, xOffset, yOffset, true);
	}
	
	/*
	 * Alignment flags: 0x01 start, 0x04 end, 0x02 horizontal center, 0x40 left, 0x80 right;
	 * 0x10 and 0x08 move the popup up by half or all of the anchor height.
	 * Side: 1 start and 3 end are resolved to 4 left and 5 right for the layout direction.
	 */
	@SuppressWarnings("deprecation")
	public void showPositioned(View view, int side, int gravity, int xOffset, int yOffset, boolean allowFlip) {
		// Offsets are relative to the anchor's bottom-left corner, because showAsDropDown is
		// called with TOP|LEFT at the end. That is why start and end are resolved to left and
		// right first.
		Rect padding;
		int contentWidth, contentHeight;
		int viewWidth, viewHeight;
		int x, y;
		boolean flipped;
		int visibleFrameBefore, visibleFrameAfter;
		
		// The raw side, gravity and offsets are saved here, before the resolution below changes
		// the local copies.
		this.mode = 1;
		
		this.anchorRef = new WeakReference(view);
		this.anchorSide = side; 
		this.alignFlags = gravity;
		this.xOffset = xOffset;
		this.yOffset = yOffset;
		this.allowFlip = allowFlip;

		// Every show makes a new window from the current contentView.
		createWindow();

		// The background's padding is added to the measured size so the sums below cover the whole
		// window frame.
		padding = new Rect();
		if (popupWindow.getBackground() != null) {
			popupWindow.getBackground().getPadding(padding);
		}
		
		// Measuring UNSPECIFIED gives the content's natural size, with no limit from the screen.
		contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		contentWidth = contentView.getMeasuredWidth() + padding.left + padding.right;
		contentHeight = contentView.getMeasuredHeight() + padding.top + padding.bottom;

		viewWidth = view.getWidth();
		viewHeight = view.getHeight();
		
		// Example in RTL: gravity 0x01 with xOffset 10 becomes 0x80 with xOffset -10, so a
		// positive offset still moves toward the end. Gravity with none of 0x80, 0x40 or 0x02 gets
		// left alignment.
		if (ResourceUtils.isRtl(context)) {
			if ((gravity & 0x01) != 0) {
				gravity = (gravity & ~0x01) | 0x80;
				xOffset = -xOffset;
			} else if ((gravity & 0x04) != 0) {
				gravity = (gravity & ~0x04) | 0x40;
				xOffset = -xOffset;
			} else if ((gravity & 0xc2) == 0) {
				gravity |= 0x40;
			}
			if (side == 1) {
				side = 5;
			} else if (side == 3) {
				side = 4;
			}
		} else {
			if ((gravity & 0x01) != 0) {
				gravity = (gravity & ~0x01) | 0x40;
			} else if ((gravity & 0x04) != 0) {
				gravity = (gravity & ~0x04) | 0x80;
			} else if ((gravity & 0xc2) == 0) {
				gravity |= 0x40;
			}
			if (side == 1) {
				side = 4;
			} else if (side == 3) {
				side = 5;
			}
		}
		
		// Example: an anchor 200 wide with content 100 wide and the centre flag gives x = 50; with
		// the right flag it gives x = 100.
		if ((gravity & 0x02) != 0) {
			x = xOffset + ((viewWidth - contentWidth) / 2);
		} else if ((gravity & 0x80) != 0) {
			x = xOffset + (viewWidth - contentWidth);
		} else {
			x = xOffset;
		}
		// y = 0 puts the popup's top at the anchor's bottom. 0x10 raises it by half the anchor's
		// height, and 0x08 raises it to the anchor's top.
		if ((gravity & 0x10) != 0) {
			y = yOffset - (viewHeight / 2);
		} else if ((gravity & 0x08) != 0) {
			y = yOffset - viewHeight;
		} else {
			y = yOffset;
		}

		// Null means the room could not be measured, so the popup keeps its computed y and is
		// never flipped.
		int[] space = measureSpace(view);
		
		if (space != null) {
			
			visibleFrameBefore = space[0];
			// y is taken away because any upward shift already gives the popup more room below.
			visibleFrameAfter = space[1] - y;

			// Example: 300 below, 800 above, content 500 high: the popup flips so its bottom meets
			// the anchor's top. If only 400 were free above, y would rise by 100 so the top stays
			// inside the frame.
			if (contentHeight > visibleFrameAfter) {
				if (allowFlip && visibleFrameBefore > visibleFrameAfter) {
					// Not enough room below: show above the anchor instead.
					y = -(viewHeight + contentHeight);
					if (contentHeight > visibleFrameBefore) {
						y += contentHeight - visibleFrameBefore;
					}
					flipped = true;
				} else {
					// The popup moves up by the shortfall. The clamp keeps its top from going
					// above the frame's top, because visibleFrameBefore + viewHeight + y is the
					// popup's top measured from there. Example: 100 below and content 300 means y
					// drops by 200.
					y -= contentHeight - visibleFrameAfter;
					if (visibleFrameBefore + viewHeight + y < 0) {
						y = -visibleFrameBefore - viewHeight;
					}
					flipped = false;
				}
			} else {
				flipped = false;
			}
			
		} else {
			flipped = false;
		}
		
		// Any side other than 2, 4 or 5 keeps the style's default animation.
		if (side == 4) {
			popupWindow.setAnimationStyle(flipped ? 
					AnimStyleIds.dropUpLeft : AnimStyleIds.dropDownLeft);
		} else if (side == 2) {
			popupWindow.setAnimationStyle(flipped ? 
					AnimStyleIds.dropUpCenter : AnimStyleIds.dropDownCenter);
		} else if (side == 5) {
			popupWindow.setAnimationStyle(flipped ? 
					AnimStyleIds.dropUpRight : AnimStyleIds.dropDownRight);
		}
		
		try {
			popupWindow.showAsDropDown(view, x, y, Gravity.TOP | Gravity.LEFT);
			if (showListener != null) {
				showListener.onShow(this);
			}
		} catch (Exception e) {
			Log2.logError(e);
		}
	}
	
	public void showQuick(View view) {
		// Gravity 9 is 0x08 plus the start flag, so the popup is start-aligned and its bottom sits
		// on the anchor's top.
		showQuickPositioned(view, 2, 9, 0, 0);
	}
	
	public void showQuickAt(View view, int side, int gravity) {
		showQuickPositioned(view, side, gravity, 0, 0);
	}
	
	// Like showPositioned, but the popup is always placed above the anchor.
	@SuppressWarnings("deprecation")
	public void showQuickPositioned(View view, int side, int gravity, int xOffset, int yOffset) {
		// Uses the same resolution and x rules as showPositioned, with no flip logic.
		Rect padding;
		int contentWidth, contentHeight;
		int viewWidth, viewHeight;
		int x, y;
		int visibleFrameBefore;
		
		// allowFlip is saved as false so the stored state matches what this method does when
		// reposition repeats it.
		this.mode = 2;

		this.anchorRef = new WeakReference(view);
		this.anchorSide = side; 
		this.alignFlags = gravity;
		this.xOffset = xOffset;
		this.yOffset = yOffset;
		this.allowFlip = false;

		createWindow();

		padding = new Rect();
		if (popupWindow.getBackground() != null) {
			popupWindow.getBackground().getPadding(padding);
		}
		
		contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		contentWidth = contentView.getMeasuredWidth() + padding.left + padding.right;
		contentHeight = contentView.getMeasuredHeight() + padding.top + padding.bottom;

		viewWidth = view.getWidth();
		viewHeight = view.getHeight();
		
		if (ResourceUtils.isRtl(context)) {
			if ((gravity & 0x01) != 0) {
				gravity = (gravity & ~0x01) | 0x80;
				xOffset = -xOffset;
			} else if ((gravity & 0x04) != 0) {
				gravity = (gravity & ~0x04) | 0x40;
				xOffset = -xOffset;
			} else if ((gravity & 0xc2) == 0) {
				gravity |= 0x40;
			}
			if (side == 1) {
				side = 5;
			} else if (side == 3) {
				side = 4;
			}
		} else {
			if ((gravity & 0x01) != 0) {
				gravity = (gravity & ~0x01) | 0x40;
			} else if ((gravity & 0x04) != 0) {
				gravity = (gravity & ~0x04) | 0x80;
			} else if ((gravity & 0xc2) == 0) {
				gravity |= 0x40;
			}
			if (side == 1) {
				side = 4;
			} else if (side == 3) {
				side = 5;
			}
		}
		
		if ((gravity & 0x02) != 0) {
			x = xOffset + ((viewWidth - contentWidth) / 2);
		} else if ((gravity & 0x80) != 0) {
			x = xOffset + (viewWidth - contentWidth);
		} else {
			x = xOffset;
		}
		if ((gravity & 0x10) != 0) {
			y = yOffset - (viewHeight / 2);
		} else if ((gravity & 0x08) != 0) {
			y = yOffset - viewHeight;
		} else {
			y = yOffset;
		}
		
		int[] space = measureSpace(view);
		
		if (space != null) {
			
			visibleFrameBefore = space[0];

			// Example: gravity 0x08, anchor 48 high, content 200 high gives y = -48 - 200 = -248.
			// With only 100 free above, 100 + 48 - 248 < 0, so y becomes -148 and the popup
			// overlaps the anchor. When space is null this shift is skipped.
			y -= contentHeight;
			if (visibleFrameBefore + viewHeight + y < 0) {
				y = -visibleFrameBefore - viewHeight;
			}
			
		}
		
		// Always uses the drop-up animations, matching the upward placement.
		if (side == 4) {
			popupWindow.setAnimationStyle(AnimStyleIds.dropUpLeft);
		} else if (side == 2) {
			popupWindow.setAnimationStyle(AnimStyleIds.dropUpCenter);
		} else if (side == 5) {
			popupWindow.setAnimationStyle(AnimStyleIds.dropUpRight);
		}
		
		try {
			popupWindow.showAsDropDown(view, x, y, Gravity.TOP | Gravity.LEFT);
			if (showListener != null) {
				showListener.onShow(this);
			}
		} catch (Exception e) {
			Log2.logError(e);
		}
	}
	
	/**
	 * @param view An anchor view. 
	 * @return {space above, space below}
	 */
	private int [] measureSpace(View view) {
		// The values can be negative when the anchor extends past the visible frame.
		int [] xy;
		int visibleFrameBefore, visibleFrameAfter;
		
		if (!InsetsHelper.insetsApiAvailable) {
			Rect windowVisibleDisplayFrame = new Rect();
			// Without the insets API, room is measured against the window's visible display frame
			// in screen coordinates, less the bottom gesture inset.
			view.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
			windowVisibleDisplayFrame.bottom -= 
					ViewUtils.getGestureInsetHeight(context);
			xy = new int[2];
			view.getLocationOnScreen(xy);
			visibleFrameBefore = xy[1] - windowVisibleDisplayFrame.top;
			visibleFrameAfter = windowVisibleDisplayFrame.bottom - 
					(xy[1] + view.getHeight());
			// The location array is reused for the result, so its coordinates are overwritten.
			xy[0] = visibleFrameBefore;
			xy[1] = visibleFrameAfter;
			
		} else {
			xy = new int[2];
			Rect rect = new Rect();
			// Returns null when the offset cannot be computed, and the show methods then skip
			// their room checks.
			if (!ViewUtils.computeOffsetInMainView(view, xy, rect)) {
				return null;
			}
			visibleFrameBefore = xy[1];
			// The gesture inset is taken from the room below so the popup does not cover the
			// bottom gesture area.
			visibleFrameAfter = rect.height() - 
					(xy[1] + view.getHeight()) - 
					ViewUtils.getGestureInsetHeight(context);
			xy[0] = visibleFrameBefore;
			xy[1] = visibleFrameAfter;
		}
		
		return xy;
	}

	@SuppressWarnings("deprecation")
	private void createWindow() {
		
		PopupWindow popupWindow;
		
		// A view can have only one parent, and the content may still be attached to a window shown
		// earlier.
		ViewUtils.removeFromParent(contentView);
		
		popupWindow = new PopupWindow(context, null, IdentifierIds.popupWindowStyle);
		
		popupWindow.setTouchable(true);
		// Being focusable and outside-touchable lets a tap outside the popup or the back key close
		// it.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		
		popupWindow.setOnDismissListener(dismissHandler);
		
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.
				SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		try {
			// The catch covers platform versions that lack this method.
			popupWindow.setAttachedInDecor(false);
		} catch (NoSuchMethodError e) {
			Log2.logError(e);
		}
		popupWindow.setContentView(contentView);
		
		this.popupWindow = popupWindow;
		
		// Pairs with the unregisterListener call in the dismiss handler.
		ActivityResultRouter.registerListener(
				context, this, false);
	}
	

	// The methods above under the other names screens call them by.

	public int computeContentWidth(int maxWidth) {
		return getAvailableWidth(maxWidth);
	}

	public int computeWidth(int maxWidth) {
		return getAvailableWidth(maxWidth);
	}

	public void setItems(ActionItem[] items, final ItemClickListener listener) {
		// Builds the single-column list only; it does not show it.
		showList(items, listener);
	}

	public void setContent(View contentView) {
		setContentView(contentView);
	}

	public void showAbove(View view) {
		// Places the popup above the anchor, start-aligned, with no flip.
		showQuick(view);
	}

	public void showBelow(View view) {
		// Drops the popup below the anchor, but it may flip above when there is not enough room.
		show(view);
	}

	public void showAlignedWith(View view) {
		// The same placement as showBelow.
		show(view);
	}

}
