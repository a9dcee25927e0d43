/*
 * Builds the full-screen warp editor for a text object and applies its result. A WarpTextView
 * previews the warp. Below it sit a row of page, preset and reset buttons and a two-page container
 * holding PointsPanel and WarpOptionsPanel, both of which change the preview's warp and redraw it.
 * Page selection and warp mode are kept equal (page 0 is mode 0, page 1 is mode 1), and each
 * panel's refresh re-reads the warp after a reset or a loaded preset. On commit the preview's warp
 * is copied into the object, and runWarpAction may turn off the object's path before calling the
 * callback.
 */
package shape;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;

import androidx.appcompat.widget.AppCompatImageButton;
import app.dialog.AlertDialogs;
import app.media.DeviceInfo;
import java.util.List;
import lib.widget.ErrorReporter;
import lib.widget.LabeledSlider;
import lib.widget.OptionDialogBuilder;
import lib.widget.PageContainer;
import lib.widget.QuickActionPopup;
import lib.widget.ViewUtils;
import res.DrawableIds;

abstract class WarpDialogs {
	/**
	 * Entry point for callers that already know whether the warp was off before the change; it
	 * hands both values to runWarpAction unchanged.
	 */
	static void applyWarp(final TextGraphicObject object, final boolean shouldClearPaths, final PathCallback run) {
		runWarpAction(object, shouldClearPaths, run);
	}

	/**
	 * Turns off the object's path only when shouldClearPaths is set and the warp is now enabled
	 * while a path exists and is enabled; warpChanged tells the callback whether that happened.
	 */
	private static void runWarpAction(final TextGraphicObject object, final boolean shouldClearPaths, final PathCallback run) {
		boolean warpChanged = false;
		if(shouldClearPaths) {
			if(object.getWarp().isEnabled() && object.hasPath() && object.isPathEnabled()) {
				object.setPathEnabled(false);
				warpChanged = true;
			}
		}

		// Any Throwable from the callback is logged and swallowed, so it does not propagate to the
		// caller or to the dialog's button handler.
		try {
			run.onPath(object, warpChanged);
		} catch(Throwable tr) {
			log.Log2.logException(tr);
		}
	}

	public static void toggleWarpAndApply(final TextGraphicObject object, final PathCallback run) {
		// Read before toggling, so it is true only when the warp was off and is being turned on.
		// Example: warp off with an enabled path gives true, the toggle enables the warp, and
		// runWarpAction then disables the path and passes true; toggling an enabled warp off
		// leaves the path alone.
		final boolean shouldClearPaths = !object.getWarp().isEnabled();
		object.getWarp().toggleEnabled();
		runWarpAction(object, shouldClearPaths, run);
	}

	/**
	 * Displays a dialog for modifying text warp settings.
	 */
	public static void showWarpDialog(final Context context,final TextGraphicObject object,final PathCallback run) {

		// A locked warp gets an error message and no dialog.
		if(object.isWarpLocked()) {
			ErrorReporter.showError(context, 642);
			return;
		}

		final OptionDialogBuilder d=new OptionDialogBuilder(context);
		// Padding and minimum tap width are given in dp and converted so they scale with screen
		// density.
		final int pad=util.ResourceUtils.dpToPx(context,8);
		final int minTap=util.ResourceUtils.dpToPx(context,42);

		final LinearLayout content=new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);

		// The actual interactive warp view
		final WarpTextView warpView = new WarpTextView(context);
		warpView.setTextObject(object);
		// Weight 1 with MATCH_PARENT height gives the preview all spare height, so the menu row
		// and pager below keep their natural size.
		content.addView(warpView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

		final LinearLayout menuView = new LinearLayout(context);
		menuView.setOrientation(LinearLayout.HORIZONTAL);
		menuView.setPadding(pad, 0, pad, pad);
		// The menu row's children are looked up later by position (0 and 1 page buttons, 2 preset,
		// 3 reset), so the order of the addView calls in this block must stay as it is.
		content.addView(menuView);{

			// weightParams splits the row between the two text buttons; wrapParams keeps the icon
			// buttons at their own width, at least minTap.
			final LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1f);
			final LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT);

			Button buttonView;
			buttonView=ViewUtils.createAppCompatWidget(context);
			buttonView.setSingleLine(true);
			buttonView.setText(util.ResourceUtils.getString(context,639));
			menuView.addView(buttonView, weightParams);

			buttonView=ViewUtils.createAppCompatWidget(context);
			buttonView.setSingleLine(true);
			buttonView.setText(util.ResourceUtils.getString(context,619));
			menuView.addView(buttonView, weightParams);

			AppCompatImageButton imageView;
			imageView=ViewUtils.createImageButton(context);
			imageView.setImageDrawable(util.ResourceUtils.getDrawable(context,DrawableIds.ic_preset));
			imageView.setMinimumWidth(minTap);
			ViewUtils.setTooltipText(imageView, util.ResourceUtils.getString(context, 686));
			menuView.addView(imageView, wrapParams);

			imageView=ViewUtils.createImageButton(context);
			imageView.setImageDrawable(util.ResourceUtils.getDrawable(context,DrawableIds.ic_reset));
			imageView.setMinimumWidth(minTap);
			ViewUtils.setTooltipText(imageView, util.ResourceUtils.getString(context, 57));
			menuView.addView(imageView, wrapParams);
		}

		// The pager which displays built-in warp options and specific warp options
		final PageContainer container = new PageContainer(context);
		final LinearLayout.LayoutParams containerLandscape = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		containerLandscape.leftMargin=pad;
		containerLandscape.rightMargin=pad;
		content.addView(container, containerLandscape);

		// Page 0 is the points panel and page 1 the options panel; this order matches the mode
		// numbers written in onPageSelected.
		final PointsPanel panelA = new PointsPanel(context,warpView);
		final WarpOptionsPanel panelB = new WarpOptionsPanel(context,warpView);
		container.addView(panelA);
		container.addView(panelB);

		// The casts rely on children 0 and 1 being the Buttons created above.
		final Button btnA = (Button)menuView.getChildAt(0);
		final Button btnB = (Button)menuView.getChildAt(1);
		btnA.setOnClickListener(v -> container.setCurrentItem(0,false));
		btnB.setOnClickListener(v -> container.setCurrentItem(1,false));

		// The initial page and button highlight follow the warp mode; this runs before the page
		// listener is attached, so it does not write the mode back.
		if(object.getWarp().getMode() == 1) {
			btnA.setSelected(false);
			btnB.setSelected(true);
			container.setCurrentItem(1,false);
		} else {
			btnA.setSelected(true);
			btnB.setSelected(false);
			container.setCurrentItem(0,false);
		}

		final View reloadButton = menuView.getChildAt(2);
		// The listener receives the preview, pager and both panels because it must resync all of
		// them after a preset is loaded.
		reloadButton.setOnClickListener(new SaveWarpClickListener(warpView,context,container,panelA,panelB));

		final View resetButton = menuView.getChildAt(3);
		// Reset takes effect only after confirmation; both panels are refreshed afterwards because
		// their icons and slider states change only when refresh reads the warp again.
		resetButton.setOnClickListener(v -> AlertDialogs.showConfirmDialog(context,
				util.ResourceUtils.getString(context,58),
				util.ResourceUtils.getString(context,57),
				util.ResourceUtils.getString(context,51),
				null,
				new AlertDialogs.ConfirmCallback() {
					@Override
					public void onAccept() {
						warpView.resetWarp();
						panelA.refresh();
						panelB.refresh();
					}
					@Override
					public void onDismiss() {
					}
				},"Reset.Object.Text.Warp"));

		// Each page change sets the warp mode to match the visible page (0 for page 0, 1 for any
		// other), redraws the preview and moves the highlight between the two page buttons.
		container.addOnPageChangeListener(new PageContainer.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position,float positionOffset,int positionOffsetPixels) {

			}
			@Override
			public void onPageScrollStateChanged(int state) {

			}
			@Override
			public void onPageSelected(int position) {
				if(position == 0) {
					warpView.getWarp().setMode(0);
					warpView.postInvalidate();
					btnA.setSelected(true);
					btnB.setSelected(false);
				} else {
					warpView.getWarp().setMode(1);
					warpView.postInvalidate();
					btnA.setSelected(false);
					btnB.setSelected(true);
				}
			}
		});

		// Index 1 only closes the dialog; index 0 commits the edit to the object.
		d.addButton(1, util.ResourceUtils.getString(context,51));
		d.addButton(0,util.ResourceUtils.getString(context,53));
		d.setOnItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onItemClick(final OptionDialogBuilder dialog,final int index) {
				switch(index) {
					case 0:
						dialog.dismiss();
						// Read before copyFrom, so it reflects whether the object's warp was off
						// before this edit. Example: object warp off, preview warp on, path
						// enabled gives true; the copy enables the warp, so applyWarp switches the
						// path off.
						final boolean shouldClearPaths = !object.getWarp().isEnabled();
						object.getWarp().copyFrom(warpView.getWarp());
						applyWarp(object, shouldClearPaths, run);
						break;
					case 1:
						dialog.dismiss();
						break;
				}
			}
		});
		// Zero content padding and a 100 by 100 percent size give the preview and controls the
		// whole dialog area.
		d.setView(content);
		d.setContentPadding(0);
		d.setSizePercent(100, 100);
		d.show();
	}

	/**
	 * First page: sets the number of warp points, the points style and the inverted flag on the
	 * preview's warp, redrawing the preview after each change; refresh re-reads the warp to update
	 * the two icon buttons.
	 */
	static class PointsPanel extends LinearLayout {
		private final WarpTextView warpView;
		private final ImageButton typeButton;
		private final ImageButton modeButton;

		public PointsPanel(final Context context,final WarpTextView warpView) {
			super(context);

			setOrientation(LinearLayout.VERTICAL);

			this.warpView = warpView;

			final LinearLayout optionsRow;
			addView(optionsRow = new LinearLayout(context));
			optionsRow.setOrientation(LinearLayout.HORIZONTAL);
			final LinearLayout.LayoutParams scaleParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT, 1f);

			Button view;
			// Makes three buttons, for 3, 5 and 7 points; count copies the loop value so each
			// listener keeps the number it was created with.
			for(int a = 3; a <= 7; a += 2) {
				optionsRow.addView(view=ViewUtils.createAppCompatWidget(context), scaleParams);

				final int count = a;
				view.setText(""+a);
				view.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						getWarpView().setNumberOfPoints(count);
					}
				});
			}


			final LinearLayout buttonsRow;
			addView(buttonsRow = new LinearLayout(context));
			buttonsRow.setOrientation(LinearLayout.HORIZONTAL);

			// typeButton, modeButton and the trailing Space share scaleParams, so each takes a
			// third of the row.
			buttonsRow.addView(typeButton=ViewUtils.createImageButton(context),scaleParams);
			typeButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					showShapeMenu();
				}
			});

			buttonsRow.addView(modeButton=ViewUtils.createImageButton(context),scaleParams);
			modeButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// The icon is chosen from the old value so it shows the new state: if inverted
					// was true it becomes false and the off icon appears, which matches what
					// refresh draws.
					final boolean invert = getWarpView().getWarp().isInverted();
					modeButton.setImageDrawable(util.ResourceUtils.getDrawable(context,
						invert ? DrawableIds.ic_option_off : DrawableIds.ic_option_on));
					getWarpView().getWarp().setInverted(!invert);
					getWarpView().postInvalidate();
				}
			});

			// Spacers
			buttonsRow.addView(new Space(context),scaleParams);

			// Sets the initial icons; it must come last because refresh reads typeButton and
			// modeButton.
			refresh();
		}

		WarpTextView getWarpView() {
			return warpView;
		}

		/**
		 * Offers three point styles in a popup whose selection follows the warp's current style; a
		 * pick stores the reported pos as the new style, redraws the preview and refreshes the
		 * type icon.
		 */
		private void showShapeMenu() {
			final Context context = getContext();
			final QuickActionPopup popup = new QuickActionPopup(context);
			final QuickActionPopup.ActionItem[] shape = {
					new QuickActionPopup.ActionItem(1,
							util.ResourceUtils.getString(context, 641), util.ResourceUtils.wrapIcon(util.ResourceUtils.loadDrawable(context, DrawableIds.ic_warp_style_basic))),
					new QuickActionPopup.ActionItem(2,
							util.ResourceUtils.getString(context, 638), util.ResourceUtils.wrapIcon(util.ResourceUtils.loadDrawable(context, DrawableIds.ic_warp_style_adjustable))),
					new QuickActionPopup.ActionItem(0,
							util.ResourceUtils.getString(context, 640), util.ResourceUtils.wrapIcon(util.ResourceUtils.loadDrawable(context, DrawableIds.ic_warp_style_default)))};

			QuickActionPopup.setItemSelected(shape, warpView.getWarp().getPointsStyle(), true);

			popup.setItems(shape, new QuickActionPopup.ItemClickListener() {
				@Override
				public void onItemClick(final QuickActionPopup source, final int pos) {
					getWarpView().getWarp().setPointsStyle(pos);
					getWarpView().postInvalidate();
					refresh();
				}
			});

			popup.show(typeButton);
		}

		/**
		 * Styles 1 and 2 have their own icons; any other value falls back to the default icon.
		 */
		private void updateTypeIcon(final Context context) {
			final int type = getWarpView().getWarp().getPointsStyle();
			if(type == 1)
				typeButton.setImageDrawable(util.ResourceUtils.getDrawable(context, DrawableIds.ic_warp_style_basic));
			else if(type == 2)
				typeButton.setImageDrawable(util.ResourceUtils.getDrawable(context, DrawableIds.ic_warp_style_adjustable));
			else
				typeButton.setImageDrawable(util.ResourceUtils.getDrawable(context, DrawableIds.ic_warp_style_default));
		}

		/**
		 * Called from the constructor, after a style pick, after a reset and after a preset is
		 * loaded, so the icons follow the warp.
		 */
		public void refresh() {
			final Context context = getContext();

			updateTypeIcon(context);

			final boolean invert = getWarpView().getWarp().isInverted();
			modeButton.setImageDrawable(util.ResourceUtils.getDrawable(context,
					invert ? DrawableIds.ic_option_on : DrawableIds.ic_option_off));
		}
	}

	/**
	 * Second page: picks a named outline preset, edits three numeric params through slider popups,
	 * and sets the shape style and the two flip flags, all on the preview's warp; selection
	 * highlights and icons are derived from the warp by refresh and selectPreset.
	 */
	static class WarpOptionsPanel extends LinearLayout {
		private final WarpTextView warpView;
		/**
		 * Outlines from GraphicShapeFactory; the first four get fixed buttons and the rest are
		 * reached through morePresetsButton.
		 */
		private final List presets;
		private final ImageButton[] presetButtons;
		private final ImageButton morePresetsButton;
		private final Button firstSliderButton;
		private final Button secondSliderButton;
		private final Button thirdSliderButton;
		private final ImageButton shapeButton;
		private final ImageButton flipHorizontalButton;
		private final ImageButton flipVerticalButton;

		public WarpOptionsPanel(final Context context,final WarpTextView warpView) {
			super(context);

			setOrientation(LinearLayout.VERTICAL);

			this.warpView = warpView;

			final LinearLayout defaultIconsRow;
			addView(defaultIconsRow=new LinearLayout(context));
			defaultIconsRow.setOrientation(HORIZONTAL);
			final LinearLayout.LayoutParams weightLayout = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);

			final ColorStateList colors=util.ResourceUtils.getTintList(context);

			// The loop below reads indexes 0 to 3 unconditionally, so this list is expected to
			// hold at least four outlines.
			presets=GraphicShapeFactory.getInstance(context).getOutlines(context);

			ImageButton button;
			presetButtons=new ImageButton[4];
			// Each click highlights the matching button first, then stores the name on the warp
			// and redraws.
			for(int a=0;a<4;a++) {
				final GraphicShapeFactory.ShapeOutline item=(GraphicShapeFactory.ShapeOutline)presets.get(a);
				final String name=item.name;

				defaultIconsRow.addView(button=ViewUtils.createImageButton(context),weightLayout);
				button.setImageDrawable(util.ResourceUtils.tintDrawable(item.toDrawable(context),colors));
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						selectPreset(name);
						getWarpView().getWarp().setPresetName(name);
						getWarpView().postInvalidate();
					}
				});

				presetButtons[a]=button;
			}
			defaultIconsRow.addView(button=morePresetsButton=ViewUtils.createImageButton(context), weightLayout);
			button.setImageDrawable(util.ResourceUtils.getTintedDrawable(context,DrawableIds.ic_more,colors));
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					buildPresetList();
				}
			});

			// Sliders for changing options
			final LinearLayout sliderRow;
			// Each slider button opens a popup anchored to the whole row, and its index tells
			// showSliderDialog which param and range to use.
			addView(sliderRow=new LinearLayout(context));
			sliderRow.setOrientation(HORIZONTAL);

			Button btn;
			sliderRow.addView(btn=firstSliderButton=ViewUtils.createAppCompatWidget(context),weightLayout);
			btn.setText(util.ResourceUtils.getString(context,167));
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showSliderDialog(context, sliderRow, 0);
				}
			});

			sliderRow.addView(btn=secondSliderButton=ViewUtils.createAppCompatWidget(context),weightLayout);
			btn.setText(util.ResourceUtils.getString(context,168));
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showSliderDialog(context, sliderRow, 1);
				}
			});

			sliderRow.addView(btn=thirdSliderButton=ViewUtils.createAppCompatWidget(context),weightLayout);
			btn.setText(util.ResourceUtils.getString(context, 169));
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showSliderDialog(context, sliderRow, 2);
				}
			});

			final LinearLayout bottomRow;
			addView(bottomRow=new LinearLayout(context));
			bottomRow.setOrientation(HORIZONTAL);

			// Basic options
			bottomRow.addView(button=shapeButton=ViewUtils.createImageButton(context),weightLayout);
			button.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					WarpOptionsPanel.this.showShapeDialog();
				}
			});

			bottomRow.addView(flipHorizontalButton=ViewUtils.createImageButton(context),weightLayout);
			flipHorizontalButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// As with the invert toggle, the icon comes from the old value so it already
					// shows the flipped state.
					final boolean invert = getWarpView().getWarp().isFlippedHorizontally();
					flipHorizontalButton.setImageDrawable(util.ResourceUtils.getTintedDrawable(context,
							invert ? DrawableIds.ic_option_off : DrawableIds.ic_option_on,
							colors));
					getWarpView().getWarp().setFlippedHorizontally(!invert);
					getWarpView().postInvalidate();
				}
			});

			bottomRow.addView(flipVerticalButton=ViewUtils.createImageButton(context),weightLayout);
			flipVerticalButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final boolean invert = getWarpView().getWarp().isFlippedVertically();
					flipVerticalButton.setImageDrawable(util.ResourceUtils.getTintedDrawable(context,
							invert ? DrawableIds.ic_flip_off : DrawableIds.ic_flip_on,
							colors));
					getWarpView().getWarp().setFlippedVertically(!invert);
					getWarpView().postInvalidate();
				}
			});

			refresh();
		}

		WarpTextView getWarpView() {
			return warpView;
		}

		/**
		 * Builds a slider popup for one of three warp params; its minimum width is the popup's
		 * computed content width for targetView, here the slider row.
		 */
		private void showSliderDialog(final Context context,final View targetView,final int pos) {
			final int Max,Min,progress;

			final QuickActionPopup popup=new QuickActionPopup(context);
			final int pad=util.ResourceUtils.dpToPx(context,8);
			final LinearLayout layout=new LinearLayout(context);
			layout.setPadding(pad, pad, pad, pad);
			layout.setGravity(Gravity.CENTER_VERTICAL);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setMinimumWidth(popup.computeContentWidth(targetView.getWidth()));
			final String key;
			// Ranges by index: 0 edits the first param in 0 to 100, 1 the second in 25 to 100, and
			// any other index the third in 100 to 300. Example: pos 2 with a stored third param of
			// 150 opens the slider at 150 within 100 to 300.
			if(pos == 0) {
				Min = 0;
				Max = 100;
				key = util.ResourceUtils.getString(context, 167);
				progress = getWarpView().getWarp().getFirstParam();
			} else if(pos == 1) {
				Min = 25;
				Max = 100;
				key = util.ResourceUtils.getString(context, 168);
				progress = getWarpView().getWarp().getSecondParam();
			} else {
				Min = 100;
				Max = 300;
				key = util.ResourceUtils.getString(context, 169);
				progress = getWarpView().getWarp().getThirdParam();
			}


			final LabeledSlider bar = new LabeledSlider(context);
			bar.setRange(Min,Max);
			bar.setProgress(progress);
			// Values are written to the warp on every change, touch or not, and the preview
			// redraws at once; the popup has no apply step.
			bar.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
				@Override
				public void onProgressChanged(LabeledSlider object,int value,boolean isTouchEvent) {
					if(pos == 0) {
						getWarpView().getWarp().setFirstParam(value);
					} else if(pos == 1) {
						getWarpView().getWarp().setSecondParam(value);
					} else {
						getWarpView().getWarp().setThirdParam(value);
					}
					getWarpView().postInvalidate();
				}

				@Override public void onStartTrackingTouch(LabeledSlider object) {}
				@Override public void onStopTrackingTouch(LabeledSlider object) {}

				@Override
				public String formatValue(int value) {
					return app.storage.Formats.formatPercentHundredthsLong(value);
				}
			});

			bar.addLabelView(null);
			layout.addView(bar,new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

			popup.setContentView(layout);
			popup.showAlignedWith(targetView);
		}

		/**
		 * Lists presets from index 4 on, four per row inside a scroll view shown under
		 * morePresetsButton. A new row starts whenever index is a multiple of 4: with ten presets,
		 * indexes 4 to 9 give six buttons in rows of four and two.
		 */
		private void buildPresetList() {
			final Context context=getContext();
			final QuickActionPopup popup=new QuickActionPopup(context);
			final LinearLayout layout=new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);

			final int minWidth=util.ResourceUtils.dpToPx(context, DeviceInfo.getDeviceClass(context) < 2 ? 70 : 80);
			final ColorStateList colors=util.ResourceUtils.getTintList(context);

			final String current=warpView.getWarp().getPresetName();
			LinearLayout currentRow=null;
			final int count=presets.size();
			int index=0;

			ImageButton button;
			LinearLayout row;
			for(int a=4;a<count;a++) {
				if(currentRow==null || index%4==0) {
					currentRow=row=new LinearLayout(context);
					row.setOrientation(LinearLayout.HORIZONTAL);
					layout.addView(currentRow);
				}
				final GraphicShapeFactory.ShapeOutline item=(GraphicShapeFactory.ShapeOutline)presets.get(a);
				final String name=item.name;
				// isSelected is fixed when the popup is built; tapping the preset that was current
				// then only closes the popup and leaves the warp untouched.
				final boolean isSelected=name.equals(current);
				currentRow.addView(button=ViewUtils.createImageButton(context));
				button.setImageDrawable(util.ResourceUtils.tintDrawable(item.toDrawable(context),colors));
				button.setMinimumWidth(minWidth);
				button.setSelected(isSelected);
				button.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popup.dismiss();
						if(!isSelected) {
							selectPreset(name);
							getWarpView().getWarp().setPresetName(name);
							getWarpView().postInvalidate();
						}
					}
				});
				index++;
			}
			final ScrollView scroll=new ScrollView(context);
			scroll.setScrollbarFadingEnabled(false);
			scroll.addView(layout);
			popup.setContentView(scroll);
			popup.show(morePresetsButton);
		}

		private void showShapeDialog() {
			final Context context = getContext();
			final QuickActionPopup popup = new QuickActionPopup(context);
			final QuickActionPopup.ActionItem[] shape = {
					new QuickActionPopup.ActionItem(1,
							util.ResourceUtils.getString(context, 641), util.ResourceUtils.wrapIcon(util.ResourceUtils.loadDrawable(context, DrawableIds.ic_warp_style_basic))),
					new QuickActionPopup.ActionItem(2,
							util.ResourceUtils.getString(context, 638), util.ResourceUtils.wrapIcon(util.ResourceUtils.loadDrawable(context, DrawableIds.ic_warp_style_adjustable))),
					new QuickActionPopup.ActionItem(0,
							util.ResourceUtils.getString(context, 640), util.ResourceUtils.wrapIcon(util.ResourceUtils.loadDrawable(context, DrawableIds.ic_warp_style_default)))};

			QuickActionPopup.setItemSelected(shape, warpView.getWarp().getShapeStyle(), true);

			popup.setItems(shape, new QuickActionPopup.ItemClickListener() {
				@Override
				public void onItemClick(final QuickActionPopup source, final int pos) {
					getWarpView().getWarp().setShapeStyle(pos);
					getWarpView().postInvalidate();
					refresh();
				}
			});

			popup.show(shapeButton);
		}

		/**
		 * Finds the first preset with this name and highlights the button that shows it: index 0
		 * to 3 selects that fixed button, 4 or more selects morePresetsButton, and no match (-1)
		 * clears all five. Example: a match at index 6 clears the four fixed buttons and selects
		 * the more button.
		 */
		private void selectPreset(final String name) {
			final int size = presets.size();
			int overflow = -1;
			for(int a = 0; a < size; a++) {
				if(((GraphicShapeFactory.ShapeOutline)presets.get(a)).name.equals(name)) {
					overflow = a;
					break;
				}
			}

			for(int a = 0; a < 4; a++)
				presetButtons[a].setSelected(a == overflow);
			morePresetsButton.setSelected(overflow >= 4);
		}

		/**
		 * Same icon mapping as the points style: 1 and 2 have their own icons, and anything else
		 * gets the default.
		 */
		private void updateShapeIcon(final Context context, final int type) {
			if(type == 1) {
				shapeButton.setImageDrawable(util.ResourceUtils.getDrawable(context, DrawableIds.ic_warp_style_basic));
			} else if(type == 2) {
				shapeButton.setImageDrawable(util.ResourceUtils.getDrawable(context, DrawableIds.ic_warp_style_adjustable));
			} else {
				shapeButton.setImageDrawable(util.ResourceUtils.getDrawable(context, DrawableIds.ic_warp_style_default));
			}
		}

		/**
		 * Re-derives everything this panel shows from the warp. Shape style 2 disables the first
		 * and third slider buttons, any other style enables them, and the second slider button is
		 * never changed here.
		 */
		public void refresh() {
			final Context context = getContext();
			selectPreset(getWarpView().getWarp().getPresetName());

			final int shape = getWarpView().getWarp().getShapeStyle();
			updateShapeIcon(context, shape);
			if(shape == 1) {
				firstSliderButton.setEnabled(true);
				thirdSliderButton.setEnabled(true);
			} else if(shape == 2) {
				firstSliderButton.setEnabled(false);
				thirdSliderButton.setEnabled(false);
			} else {
				firstSliderButton.setEnabled(true);
				thirdSliderButton.setEnabled(true);
			}

			// Here the flip icons show the current value, which is also what the click handlers
			// show after toggling.
			final ColorStateList colors = util.ResourceUtils.getTintList(context);
			flipHorizontalButton.setImageDrawable(util.ResourceUtils.getTintedDrawable(context,
					getWarpView().getWarp().isFlippedHorizontally() ? DrawableIds.ic_option_on : DrawableIds.ic_option_off,
					colors));
			flipVerticalButton.setImageDrawable(util.ResourceUtils.getTintedDrawable(context,
					getWarpView().getWarp().isFlippedVertically() ? DrawableIds.ic_flip_on : DrawableIds.ic_flip_off,
					colors));
		}
	}
}
