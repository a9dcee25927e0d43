/*
 * Shows a rotate-and-flip panel for the photo view: a slider, four fine-step overlay buttons,
 * preset offset buttons, a typed angle with saved history, and a settings dialog for auto-crop and
 * background color. The angle controls never store the angle themselves. They call
 * setRotationAngle on the photo view, and currentAngle changes only inside onEvent, which also
 * updates the slider, the size text and the modified flag. onLayoutChanged picks how many preset
 * buttons fit for the screen width. A color picker opened in eyedropper mode is kept in
 * colorPicker so that events 2 and 21 can reach it.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import app.curve.CurveHostView;
import app.curve.EditEvent;
import app.database.AppDatabase;
import lib.widget.ColorLabelView;
import lib.widget.ColorPickerBase;
import lib.widget.LabeledSlider;
import lib.widget.OptionDialogBuilder;
import lib.widget.PickerDialog;
import lib.widget.ViewGrid;
import lib.widget.ViewUtils;
import app.media.DeviceInfo;
import res.DimenIds;
import res.DrawableIds;
import app.activity2.RestoreParam;
import util.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class RotationPanel extends BaseCropFragment implements CurveHostView.ColorPanelCallback {
	/**
	 * Offsets added to the current angle, not absolute angles. The index arrays below choose which
	 * of them show: NARROW shows only index 3 (+90), MEDIUM shows -90, +90 and 180, and WIDE shows
	 * all five.
	 */
	private static final int[] PRESET_ANGLES = {-45, 45, -90, 90, 180};
	private static final int[] NARROW_INDEXES = {3};
	private static final int[] MEDIUM_INDEXES = {2, 3, 4};
	private static final int[] WIDE_INDEXES = {0, 1, 2, 3, 4};

	private LinearLayout panelLayout;
	private LinearLayout rowLayout;
	/**
	 * Overlay holding the -0.1°, -1°, +0.1° and +1° buttons pinned to its corners.
	 */
	private FrameLayout fineAdjustLayout;
	/**
	 * Refilled by onLayoutChanged whenever the layout mode changes; it starts empty.
	 */
	private ViewGrid buttonGroup;

	private LabeledSlider angleSlider;
	private Button zeroButton;
	private Button[] presetButtons;
	private ImageButton flipHButton;
	private ImageButton flipVButton;
	private ImageButton settingsButton;

	private int imageWidth = 0;
	private int imageHeight = 0;

	private PickerDialog colorPicker;
	/**
	 * Last angle taken from an event, already normalized into (-180, 180]; the relative buttons
	 * add their step to it.
	 */
	private float currentAngle;
	/**
	 * Starts at -1, which matches no mode, so the first onLayoutChanged always fills the button
	 * grid.
	 */
	private int layoutMode = -1;

	public RotationPanel(TabbedContentLayout tabLayout) {
		super(tabLayout);
		buildUi(getContext());
	}

	@Override
	public void saveState(Bundle outState) {
		super.saveState(outState);
		// Photo view tool state is written only while this panel is active.
		if (isActive()) {
			getPhotoView().saveToolState(getToolName(), outState);
		}
	}

	@Override
	public void onLayoutChanged(boolean isLandscape) {
		super.onLayoutChanged(isLandscape);

		// Mode 2 (wide) is used in portrait and in landscape from 600dp up. Mode 0 is used below
		// 480dp and mode 1 from 480 to 599dp, so a 520dp landscape screen shows three presets.
		int mode = 2;
		if (isLandscape) {
			int widthDp = DeviceInfo.getScreenWidthDp(getContext());
			if (widthDp < 480) {
				mode = 0;
			} else if (widthDp < 600) {
				mode = 1;
			}
		}

		// The button grid is rebuilt only when the mode bucket changes, not on every layout call.
		if (layoutMode != mode) {
			layoutMode = mode;
			List<View> views = new ArrayList<>();
			int[] indexes;

			if (layoutMode == 0) {
				indexes = NARROW_INDEXES;
			} else if (layoutMode == 1) {
				indexes = MEDIUM_INDEXES;
			} else {
				indexes = WIDE_INDEXES;
			}

			for (int index : indexes) {
				views.add(presetButtons[index]);
			}

			// The zero, flip and settings buttons always follow the presets, whatever the mode.
			views.add(zeroButton);
			views.add(flipHButton);
			views.add(flipVButton);
			views.add(settingsButton);

			buttonGroup.setViewsFromList(views);
		}

		rowLayout.setOrientation(!isLandscape ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

		int marginSmall = ResourceUtils.getDimensionPixelSize(getContext(), DimenIds.margin_small);
		// The slider gets vertical padding only in portrait, where the row is stacked vertically.
		angleSlider.setPadding(0, isLandscape ? 0 : marginSmall, 0,
				isLandscape ? 0 : marginSmall);

		// Runs on every call, even when the button list was not rebuilt, because the orientation
		// may have changed.
		buttonGroup.distribute(isLandscape);
	}

	@Override
	public void onEvent(EditEvent event) {
		super.onEvent(event);

		switch (event.type) {
			case 18:
				// Sizes are truncated to int. The panel counts as modified when the angle is
				// nonzero, either flip is on, or argInt is nonzero, and this flag also drives
				// canClose.
				currentAngle = normalizeAngle(event.argFloat);
				RectF bounds = (RectF) event.argObject;
				imageWidth = (int) bounds.width();
				imageHeight = (int) bounds.height();
				boolean needsAutoCrop = currentAngle != 0F
						|| getPhotoView().getRotationFlipX()
						|| getPhotoView().getRotationFlipY()
						|| event.argInt != 0;
				refreshImage(needsAutoCrop);
				break;

			// Resets to an unrotated, unmodified state and resyncs both flip buttons with the
			// view.
			case 4:
				currentAngle = 0F;
				imageWidth = event.width;
				imageHeight = event.height;
				refreshImage(false);
				flipHButton.setSelected(getPhotoView().getRotationFlipX());
				flipVButton.setSelected(getPhotoView().getRotationFlipY());
				break;

			case 1:
				setViewOptions(false, false);
				setTitle(ResourceUtils.getString(getContext(), 704), getPhotoView().getImageInfo().getDescription());
				// Without saved values, auto-crop defaults to true and the background color to 0.
				// These keys are the same ones buildCropDialog writes.
				getPhotoView().setRotationAutoCropEnabled(
						AppDatabase.getInstance().getBoolean(getToolName() + ".AutoCrop", true));
				getPhotoView().setRotationBackgroundColor(
						AppDatabase.getInstance().getInt(getToolName() + ".BackgroundColor", 0));
				getPhotoView().setRotationMode(1);

				Object param = event.argObject;
				if (param instanceof RestoreParam) {
					RestoreParam restoreParam = (RestoreParam) param;
					// Posted rather than run inline, so the reset to zero below takes effect first
					// and the saved state is applied afterwards.
					getPhotoView().post(new Runnable() {
						@Override
						public void run() {
							getPhotoView().restoreToolState(getToolName(), restoreParam.bundle);
							flipHButton.setSelected(getPhotoView().getRotationFlipX());
							flipVButton.setSelected(getPhotoView().getRotationFlipY());
						}
					});
				}

				currentAngle = 0F;
				imageWidth = event.width;
				imageHeight = event.height;
				refreshImage(false);
				flipHButton.setSelected(getPhotoView().getRotationFlipX());
				flipVButton.setSelected(getPhotoView().getRotationFlipY());
				break;

			// Drops any picker still open in eyedropper mode.
			case 2:
				if (colorPicker != null) {
					colorPicker.dismiss();
					colorPicker = null;
				}
				break;

			// Forwards argInt as the picked color; the event is ignored when no picker is active.
			case 21:
				if (colorPicker != null) {
					colorPicker.setPickerColor(event.argInt);
				}
				break;
		}
	}

	@Override
	public boolean canClose() {
		// Closing is refused while the panel is marked modified.
		return !isModified();
	}

	@Override
	public String getToolName() {
		return "Rotation";
	}

	@Override
	public int getToolId() {
		return 256;
	}

	// Maps any angle into the range (-180, 180].
	private float normalizeAngle(float angle) {
		// Negative angles first get enough whole turns added to become positive, then the
		// remainder above 180 wraps down. For example, -190 becomes 170, -720 becomes 1080 and
		// then 0, 270 becomes -90, and -180 becomes 180.
		float result = angle < 0F ? angle + (360 * (1 + Math.abs((int) (angle / 360F)))) : angle;
		result %= 360F;
		return result > 180F ? result - 360F : result;
	}

	private void refreshImage(boolean autoCrop) {
		// The slider takes the truncated integer, so 12.7° shows as 12 and -0.5° as 0.
		angleSlider.setProgress((int) currentAngle);
		setInfoText(formatSize(imageWidth, imageHeight, true));
		setModified(autoCrop);
	}

	/**
	 * The history list and chips are cleared only when button 0 is pressed and the database
	 * reports success. Both are emptied in place, including the clear chip itself, so the
	 * still-open angle dialog reflects the change.
	 */
	private void showClearDialog(final String key, final List<AppDatabase.HistoryEntry> history, final ChipGroup chipGroup) {
		Context ctx = getContext();
		OptionDialogBuilder dialog = new OptionDialogBuilder(ctx);

		dialog.setMessage(ResourceUtils.getString(ctx, 77));
		dialog.setButtonText(0, ResourceUtils.getString(ctx, 71));
		dialog.setButtonText(1, ResourceUtils.getString(ctx, 51));

		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onItemClick(OptionDialogBuilder d, int index) {
				d.dismissDialog();
				if (index == 0 && AppDatabase.getInstance().clearHistory(key)) {
					history.clear();
					chipGroup.removeAllViews();
				}
			}
		});

		dialog.show();
	}

	private Button createTextButton(Context ctx, String label) {
		AppCompatButton button = ViewUtils.createButton(ctx);
		button.setText(label);
		button.setSingleLine(true);

		int vertical = button.getPaddingTop();
		// Horizontal padding is removed while the button's own top and bottom padding is kept.
		button.setPadding(0, vertical, 0, button.getPaddingBottom());

		return button;
	}

	private ImageButton createIconButton(Context ctx, int drawableId, ColorStateList colorList) {
		AppCompatImageButton button = ViewUtils.createImageButton(ctx);
		Drawable icon = ResourceUtils.getTintedDrawable(ctx, drawableId, colorList);
		button.setImageDrawable(icon);

		int vertical = button.getPaddingTop();
		button.setPadding(0, vertical, 0, button.getPaddingBottom());

		return button;
	}

	/**
	 * Called before every angle, flip and dialog action so that an eyedropper session never stays
	 * active while the rotation changes.
	 */
	private void hidePicker() {
		if (colorPicker != null) {
			colorPicker.dismiss();
			colorPicker = null;
		}
		getPhotoView().setPickerActive(false, false);
	}

	private void buildUi(Context ctx) {
		addActionButton(DrawableIds.ic_apply, ResourceUtils.getString(ctx, 53), new Runnable() {
			@Override
			public void run() {
				apply(null);
			}
		});

		LinearLayout.LayoutParams paramsMatchWrapH = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int marginSmall = ResourceUtils.getDimensionPixelSize(ctx, DimenIds.margin_normal);
		ColorStateList colorList = ResourceUtils.getIconTintList(ctx);

		// Minus buttons sit on the left and plus buttons on the right, with 0.1° steps at the top
		// and 1° steps at the bottom.
		fineAdjustLayout = new FrameLayout(ctx);
		getOverlayLayout().addView(fineAdjustLayout, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		AppCompatButton minusTenth = ViewUtils.createButton(ctx);
		minusTenth.setText("-0.1°");
		minusTenth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hidePicker();
				// Each step is relative to the last reported angle and is wrapped again, so
				// -179.95 minus 0.1 gives -180.05, which becomes 179.95.
				getPhotoView().setRotationAngle(normalizeAngle(currentAngle - 0.1F));
			}
		});
		FrameLayout.LayoutParams flp1 = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		flp1.gravity = Gravity.TOP | Gravity.LEFT;
		flp1.topMargin = marginSmall;
		fineAdjustLayout.addView(minusTenth, flp1);

		AppCompatButton minusOne = ViewUtils.createButton(ctx);
		minusOne.setText("-1°");
		minusOne.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hidePicker();
				getPhotoView().setRotationAngle(normalizeAngle(currentAngle - 1.0F));
			}
		});
		FrameLayout.LayoutParams flp2 = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		flp2.gravity = Gravity.BOTTOM | Gravity.LEFT;
		flp2.bottomMargin = marginSmall;
		fineAdjustLayout.addView(minusOne, flp2);

		AppCompatButton plusTenth = ViewUtils.createButton(ctx);
		plusTenth.setText("+0.1°");
		plusTenth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hidePicker();
				getPhotoView().setRotationAngle(normalizeAngle(currentAngle + 0.1F));
			}
		});
		FrameLayout.LayoutParams flp3 = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		flp3.gravity = Gravity.TOP | Gravity.RIGHT;
		flp3.topMargin = marginSmall;
		fineAdjustLayout.addView(plusTenth, flp3);

		AppCompatButton plusOne = ViewUtils.createButton(ctx);
		plusOne.setText("+1°");
		plusOne.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hidePicker();
				getPhotoView().setRotationAngle(normalizeAngle(currentAngle + 1.0F));
			}
		});
		FrameLayout.LayoutParams flp4 = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		flp4.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		flp4.bottomMargin = marginSmall;
		fineAdjustLayout.addView(plusOne, flp4);

		panelLayout = new LinearLayout(ctx);
		panelLayout.setOrientation(LinearLayout.VERTICAL);
		getContentLayout().addView(panelLayout, paramsMatchWrapH);

		rowLayout = new LinearLayout(ctx);
		rowLayout.setOrientation(LinearLayout.HORIZONTAL);
		rowLayout.setGravity(Gravity.CENTER_VERTICAL);
		rowLayout.setPadding(0, 0, 0, marginSmall);
		panelLayout.addView(rowLayout, paramsMatchWrapH);

		AppCompatImageButton adjustAngleButton = ViewUtils.createImageButton(ctx);
		adjustAngleButton.setMinimumWidth(ResourceUtils.dpToPx(ctx, 48));
		adjustAngleButton.setImageDrawable(ResourceUtils.getTintedDrawable(ctx, DrawableIds.ic_angle, colorList));
		adjustAngleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showManualAngleDialog();
			}
		});
		rowLayout.addView(adjustAngleButton);

		angleSlider = new LabeledSlider(ctx);
		angleSlider.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		// The range -179 to 180 matches the integers normalizeAngle can produce.
		angleSlider.setRange(-179, 180);
		angleSlider.setProgress(0);
		angleSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
			@Override
			public void onProgressChanged(LabeledSlider slider, int value, boolean fromUser) {
				// The fromUser check keeps refreshImage's own setProgress call from sending the
				// angle back to the view.
				if (fromUser) {
					getPhotoView().setRotationAngle(normalizeAngle(value));
				}
			}

			@Override
			public void onStartTrackingTouch(LabeledSlider slider) {
				// A drag is bracketed by beginPreview and endPreview on the photo view.
				getPhotoView().beginPreview(null);
			}

			@Override
			public void onStopTrackingTouch(LabeledSlider slider) {
				getPhotoView().endPreview();
			}

			@Override
			public String formatValue(int value) {
				return value + "°";
			}
		});

		LinearLayout.LayoutParams sliderParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		sliderParams.weight = 1.0F;
		rowLayout.addView(angleSlider, sliderParams);

		zeroButton = createTextButton(ctx, "0");
		zeroButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hidePicker();
				getPhotoView().setRotationAngle(0F);
			}
		});

		presetButtons = new Button[PRESET_ANGLES.length];
		for (int i = 0; i < PRESET_ANGLES.length; i++) {
			final int angle = PRESET_ANGLES[i];
			// Positive offsets get an explicit "+", while negative ones already carry their minus
			// sign.
			String label = (angle > 0 ? "+" : "") + angle;
			Button presetButton = createTextButton(ctx, label);
			presetButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hidePicker();
					// Presets add to the current angle, so at 30° the 180 button gives 210, which
					// wraps to -150.
					getPhotoView().setRotationAngle(normalizeAngle(currentAngle + angle));
				}
			});
			presetButtons[i] = presetButton;
		}

		flipHButton = createIconButton(ctx, DrawableIds.ic_flip_horizontal, colorList);
		flipHButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hidePicker();
				getPhotoView().setRotationFlipX(!getPhotoView().getRotationFlipX());
				// The selected state is read back from the view after toggling instead of being
				// flipped locally.
				v.setSelected(getPhotoView().getRotationFlipX());
			}
		});

		flipVButton = createIconButton(ctx, DrawableIds.ic_flip_vertical, colorList);
		flipVButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hidePicker();
				getPhotoView().setRotationFlipY(!getPhotoView().getRotationFlipY());
				v.setSelected(getPhotoView().getRotationFlipY());
			}
		});

		settingsButton = createIconButton(ctx, DrawableIds.ic_settings, colorList);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buildCropDialog();
			}
		});

		// Created with no children; the first onLayoutChanged fills it.
		buttonGroup = new ViewGrid(ctx, new View[0], 1, 2);
		panelLayout.addView(buttonGroup, paramsMatchWrapH);

		// Registers for exactly the five event types handled in onEvent.
		getPhotoView().addEventListener(getToolName(), getToolId(), 1, this);
		getPhotoView().addEventListener(getToolName(), getToolId(), 2, this);
		getPhotoView().addEventListener(getToolName(), getToolId(), 4, this);
		getPhotoView().addEventListener(getToolName(), getToolId(), 18, this);
		getPhotoView().addEventListener(getToolName(), getToolId(), 21, this);
	}

	private void showManualAngleDialog() {
		hidePicker();
		final OptionDialogBuilder dialog = new OptionDialogBuilder(getContext());
		Context ctx = dialog.getWrapperContext();

		LinearLayout content = new LinearLayout(ctx);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER_HORIZONTAL);

		int padding = ResourceUtils.dpToPx(ctx, 8);
		LinearLayout.LayoutParams paramsFlex = new LinearLayout.LayoutParams(
				ResourceUtils.dpToPx(ctx, 160), ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
		LinearLayout.LayoutParams paramsMargin = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		paramsMargin.topMargin = padding;
		paramsMargin.leftMargin = padding;
		paramsMargin.rightMargin = padding;

		LinearLayout editRow = new LinearLayout(ctx);
		editRow.setOrientation(LinearLayout.HORIZONTAL);
		editRow.setGravity(Gravity.CENTER_VERTICAL);
		content.addView(editRow);

		final EditText angleEdit = ViewUtils.createEditText(ctx);
		angleEdit.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
				| android.text.InputType.TYPE_NUMBER_FLAG_SIGNED
				| android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
		ViewUtils.setImeAction(angleEdit, EditorInfo.IME_ACTION_DONE);
		// Input is limited to six characters of a signed decimal.
		angleEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
		angleEdit.setText("");
		editRow.addView(angleEdit, paramsFlex);

		TextView degreeLabel = ViewUtils.createTextView(ctx);
		degreeLabel.setText("°");
		editRow.addView(degreeLabel);

		final ChipGroup historyGroup = ViewUtils.createChipGroup(ctx);
		content.addView(historyGroup, paramsMargin);

		// Each saved entry becomes a chip that copies its text into the field.
		final List<AppDatabase.HistoryEntry> history =
				AppDatabase.getInstance().getHistory("Rotation.ManualAngle");
		for (final AppDatabase.HistoryEntry entry : history) {
			Chip chip = ViewUtils.createChip(ctx);
			chip.setText(entry.data);
			chip.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					angleEdit.setText(entry.data);
					ViewUtils.moveCursorToEnd(angleEdit);
				}
			});
			historyGroup.addView(chip);
		}

		// The clear chip is added only when at least one history chip exists.
		if (historyGroup.getChildCount() > 0) {
			Chip clearChip = ViewUtils.createChip(ctx);
			clearChip.setText(ResourceUtils.getString(ctx, 71));
			clearChip.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showClearDialog("Rotation.ManualAngle", history, historyGroup);
				}
			});
			historyGroup.addView(clearChip);
		}

		dialog.setTitle(ResourceUtils.getString(ctx, 135));
		dialog.setButtonText(1, ResourceUtils.getString(ctx, 51));
		dialog.setButtonText(0, ResourceUtils.getString(ctx, 53));
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onItemClick(OptionDialogBuilder d, int button) {
				if (button == 0) {
					// Uses 0 as the default value when reading the field. The history stores the
					// typed angle before normalizing, so 400 is saved as "400.0" while the view
					// receives 40.
					float angle = ViewUtils.getFloat(angleEdit, 0.0F);
					getPhotoView().setRotationAngle(normalizeAngle(angle));
					AppDatabase.getInstance().addHistory("Rotation.ManualAngle", history, "" + angle, 5);
				}
				d.dismissDialog();
			}
		});

		ScrollView scrollView = new ScrollView(ctx);
		scrollView.setScrollbarFadingEnabled(false);
		scrollView.addView(content);
		dialog.setCustomView(scrollView);
		dialog.show();
	}

	private void buildCropDialog() {
		hidePicker();
		Context ctx = getContext();
		final OptionDialogBuilder dialog = new OptionDialogBuilder(ctx);
		dialog.setButtonText(1, ResourceUtils.getString(ctx, 51));
		dialog.setButtonText(0, ResourceUtils.getString(ctx, 53));

		int padding = ResourceUtils.dpToPx(ctx, 8);
		LinearLayout content = new LinearLayout(ctx);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(0, padding, 0, padding);

		final CheckBox cropCheckbox = ViewUtils.createCheckBox(ctx);
		cropCheckbox.setText(ResourceUtils.getString(ctx, 701));
		cropCheckbox.setChecked(getPhotoView().getRotationAutoCropEnabled());
		content.addView(cropCheckbox);

		LinearLayout bgLayout = new LinearLayout(ctx);
		bgLayout.setOrientation(LinearLayout.HORIZONTAL);
		bgLayout.setPadding(0, padding, 0, 0);
		content.addView(bgLayout);

		TextView label = ViewUtils.createLabel(ctx, Gravity.CENTER_VERTICAL);
		label.setText(ResourceUtils.getString(ctx, 142));
		ViewGroup.MarginLayoutParams paramsWeight = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F);
		paramsWeight.setMarginEnd(ResourceUtils.dpToPx(ctx, 8));
		bgLayout.addView(label, paramsWeight);

		final ColorLabelView colorButton = new ColorLabelView(ctx);
		colorButton.setColor(getPhotoView().getRotationBackgroundColor());
		colorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showColorPicker(colorButton, dialog);
			}
		});
		bgLayout.addView(colorButton);

		// The auto-crop and background settings are applied, redrawn and saved only for button 0.
		// The saved keys are the ones event 1 reads back.
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onItemClick(OptionDialogBuilder d, int button) {
				d.dismissDialog();
				if (button == 0) {
					boolean autoCrop = cropCheckbox.isChecked();
					int bgColor = colorButton.getColor();
					getPhotoView().setRotationAutoCropEnabled(autoCrop);
					getPhotoView().setRotationBackgroundColor(bgColor);
					getPhotoView().postInvalidate();
					AppDatabase.getInstance().putBoolean(getToolName() + ".AutoCrop", autoCrop);
					AppDatabase.getInstance().putInt(getToolName() + ".BackgroundColor", bgColor);
				}
			}
		});

		dialog.setCustomView(content);
		dialog.show();
	}

	private void showColorPicker(final ColorLabelView colorButton, final OptionDialogBuilder dialog) {
		hidePicker();
		// Dismissing the picker also closes the settings dialog. In eyedropper mode the dialog is
		// hidden, picker mode is turned on in the view, and the picker is stored in colorPicker so
		// that events 21 and 2 reach it. Leaving eyedropper mode clears that field and shows the
		// dialog again.
		ColorPickerBase picker = new ColorPickerBase() {
			@Override
			public void dismiss() {
				super.dismiss();
				dialog.dismissDialog();
			}

			@Override
			public int getInitialColor() {
				return colorButton.getColor();
			}

			@Override
			public void enterEyedropper() {
				super.enterEyedropper();
				dialog.setShown(false);
				RotationPanel.this.getPhotoView().setPickerActive(true, true);
				colorPicker = this;
			}

			@Override
			public void exitEyedropper() {
				colorPicker = null;
				dialog.setShown(true);
				super.exitEyedropper();
			}

			@Override
			public void onColorSelected(int color) {
				colorButton.setColor(color);
			}
		};
		picker.setEyedropperEnabled(true);
		picker.buildView(getContext());
	}
}
