/*
 * Provides the straighten step of a crop screen: a slider and ±0.1° buttons request a rotation
 * angle from the photo view, and horizontal and vertical flips are toggled from a popup or a
 * button grid. Controls only send requests to the photo view, which reports back through onEvent.
 * onEvent then updates angle, the crop size shown as info text and the modified flag via
 * refreshRotation. Event type 1 sets rotation limits and mode and may restore saved state, type 4
 * resets to zero, and type 18 carries the new angle and crop rectangle.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;

import app.curve.CurveHostView;
import app.curve.EditEvent;
import lib.widget.LabeledSlider;
import lib.widget.ViewGrid;
import lib.widget.ViewUtils;
import res.DimenIds;
import res.DrawableIds;
import app.activity2.RestoreParam;

import java.util.ArrayList;
import java.util.List;

public class AngleStraightenTool extends BaseCropFragment implements CurveHostView.ColorPanelCallback {
	/**
	 * Last angle reported by the photo view, in degrees within (-180, 180]; it is assigned only in
	 * onEvent, not when a control is used.
	 */
	private float angle;
	/**
	 * Size of the crop area as last reported, shown by refreshRotation as info text; for type 18
	 * events it is truncated to int from the rectangle.
	 */
	private int cropWidth=0,cropHeight=0;
	private LinearLayout angleRow;
	private Button decrementButton,incrementButton;
	private LabeledSlider angleSlider;
	private ImageButton optionsButton;
	private ImageButton flipHorizontalButton,flipVerticalButton;

	public AngleStraightenTool(TabbedContentLayout host) {
		super(host);
		initViews(getContext());
	}

	// Maps any angle into the range (-180, 180].
	private float normalizeAngle(float v) {
		// Negative values first get enough whole turns added to become non-negative, because
		// Java's % keeps the sign of the dividend. For example, -370 gets 2×360 added to give 350,
		// stays 350 after % 360, then becomes -10. An input of 180 stays 180, and -180 becomes
		// 180.
		if (v < 0) {
			v += (Math.abs((int) (v / 360)) + 1) * 360;
		}
		v %= 360.0f;
		if (v > 180.0f) v = v - 360;
		return v;
	}

	/**
	 * Grid of alternate controls, added to the content layout below angleRow; onLayoutChanged sets
	 * its visibility and distribution.
	 */
	private ViewGrid toolGrid;

	/**
	 * Builds every control once, from the constructor. The slider and flip buttons created here
	 * are later used by showFlipPanel, refreshRotation and onEvent, so they must exist before any
	 * event arrives.
	 */
	private void initViews(Context context) {
		addActionButton(DrawableIds.ic_apply, util.ResourceUtils.getString(context, 53), new Runnable() {
				@Override
				public void run() {
					apply(null);
				}
			});
		final int pad=util.ResourceUtils.getDimension(context,DimenIds.options_button_margin);
		ColorStateList icc=util.ResourceUtils.getIconTintList(context);
		FrameLayout flipWrap= new FrameLayout(context);
		// The overlay frame fills the overlay layout so the options button can sit in its
		// bottom-end corner.
		getOverlayLayout().addView(flipWrap,new LinearLayout.LayoutParams(-1,-1));
		optionsButton =ViewUtils.createSpinner(context);
		optionsButton.setImageDrawable(util.ResourceUtils.getTintedDrawable(context, DrawableIds.ic_options,icc));
		optionsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showFlipPanel();
				}
			});
		FrameLayout.LayoutParams fp= new FrameLayout.LayoutParams(-2, -2);
		fp.gravity = Gravity.END | Gravity.BOTTOM;
		fp.topMargin = pad;
		flipWrap.addView(optionsButton, fp);
		LinearLayout.LayoutParams lp= new LinearLayout.LayoutParams(-1, -2);

		// Step handlers shared by the row buttons and the grid buttons; they request the last
		// reported angle ± 0.1. For example, a reported 3.2 is requested as 3.3 on increment, and
		// angle itself changes only when the view reports back.
		View.OnClickListener decClick=new View.OnClickListener() {
			public void onClick(View v) {
				getPhotoView().setRotationAngle(normalizeAngle(angle - 0.1f));
			}
		};
		View.OnClickListener incClick=new View.OnClickListener() {
			public void onClick(View v) {
				getPhotoView().setRotationAngle(normalizeAngle(angle + 0.1f));
			}
		};

		angleRow = new LinearLayout(context);
		angleRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		angleRow.setOrientation(LinearLayout.HORIZONTAL);
		angleRow.setGravity(Gravity.CENTER_VERTICAL);
		getContentLayout().addView(angleRow, lp);

		decrementButton = ViewUtils.createAppCompatWidget(context);
		decrementButton.setText("-0.1°");
		decrementButton.setOnClickListener(decClick);
		angleRow.addView(decrementButton);

		angleSlider = new LabeledSlider(context);
		// Slider units are tenths of a degree, so -150..150 spans -15.0° to 15.0°, the same limits
		// set on the photo view for event type 1.
		angleSlider.setRange(-150,150);
		angleSlider.setProgress(0);
		angleSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
				@Override
				public void onValueChanged(LabeledSlider layout, int value, boolean fromTouch) {
					// Only touch-driven values are forwarded, so a value of 73 requests 7.3°.
					// Progress set from code in refreshRotation is not sent back to the view as a
					// new rotation when the slider reports it as not from touch.
					if (fromTouch) {
						getPhotoView().setRotationAngle(normalizeAngle((float)value / 10.0f));
					}
				}

				@Override
				public void onTrackingStarted(LabeledSlider layout) {
					// Dragging is bracketed by a preview that starts here and ends in
					// onTrackingStopped.
					getPhotoView().beginPreview(null);
				}

				@Override
				public void onTrackingStopped(LabeledSlider layout) {
					getPhotoView().endPreview();
				}

				@Override
				public String formatValue(int value) {
					return ((float)value / 10.0f) + "°";
				}
			});
		angleRow.addView(angleSlider, new LinearLayout.LayoutParams(-1, -2, 1));

		incrementButton = ViewUtils.createAppCompatWidget(context);
		incrementButton.setText("+0.1°");
		incrementButton.setOnClickListener(incClick);
		angleRow.addView(incrementButton);

		// These duplicate ±0.1° buttons plus the flip buttons form a grid. It replaces the row
		// buttons when onLayoutChanged(false) is called.
		List<View> views=new ArrayList<>();
		AppCompatButton decButton=ViewUtils.createAppCompatWidget(context);
		decButton.setText("-0.1°");
		decButton.setOnClickListener(decClick);
		views.add(decButton);
		AppCompatButton incButton=ViewUtils.createAppCompatWidget(context);
		incButton.setText("+0.1°");
		incButton.setOnClickListener(incClick);
		views.add(incButton);
		flipHorizontalButton=ViewUtils.createSpinner(context);
		flipHorizontalButton.setImageDrawable(util.ResourceUtils.getTintedDrawable(context, DrawableIds.ic_flip_horizontal, icc));
		flipHorizontalButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Toggles the flip on the view, then marks this button selected to mirror the
					// resulting state.
					getPhotoView().setRotationFlipX(!getPhotoView().getRotationFlipX());
					view.setSelected(getPhotoView().getRotationFlipX());
				}
			});
		views.add(flipHorizontalButton);
		flipVerticalButton=ViewUtils.createSpinner(context);
		flipVerticalButton.setImageDrawable(util.ResourceUtils.getTintedDrawable(context, DrawableIds.ic_flip_vertical, icc));
		flipVerticalButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					getPhotoView().setRotationFlipY(!getPhotoView().getRotationFlipY());
					view.setSelected(getPhotoView().getRotationFlipY());
				}
			});
		views.add(flipVerticalButton);
		toolGrid = new ViewGrid(context, views, 1, 2);
		getContentLayout().addView(toolGrid, lp);

		// Subscribes this tool to event types 1, 4 and 18 under its name and id; these are the
		// types handled in onEvent.
		getPhotoView().addEventListener(getToolName(), getToolId(), 1, this);
		getPhotoView().addEventListener(getToolName(), getToolId(), 4, this);
		getPhotoView().addEventListener(getToolName(), getToolId(), 18, this);
	}

	/**
	 * Shows a popup anchored to the options button with two 80dp-wide flip toggles that start
	 * selected according to the current flips. Each click closes the popup, toggles the flip and
	 * updates the matching grid button so both control sets agree.
	 */
	private void showFlipPanel() {
		Context c=getContext();
		final lib.widget.QuickActionPopup p=new lib.widget.QuickActionPopup(c);
		LinearLayout l=new LinearLayout(c);
		l.setOrientation(LinearLayout.HORIZONTAL);
		int size=util.ResourceUtils.dpToPx(c, 80);
		ColorStateList icc=util.ResourceUtils.getIconTintList(c);
		AppCompatImageButton flipHor=ViewUtils.createSpinner(c);
		flipHor.setMinimumWidth(size);
		flipHor.setImageDrawable(util.ResourceUtils.getTintedDrawable(c, DrawableIds.ic_flip_horizontal, icc));
		flipHor.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					p.dismiss();
					getPhotoView().setRotationFlipX(!getPhotoView().getRotationFlipX());
					flipHorizontalButton.setSelected(getPhotoView().getRotationFlipX());
				}
			});
		l.addView(flipHor);
		flipHor.setSelected(getPhotoView().getRotationFlipX());
		AppCompatImageButton flipVer=ViewUtils.createSpinner(c);
		flipVer.setMinimumWidth(size);
		flipVer.setImageDrawable(util.ResourceUtils.getTintedDrawable(c, DrawableIds.ic_flip_vertical, icc));
		flipVer.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					p.dismiss();
					getPhotoView().setRotationFlipY(!getPhotoView().getRotationFlipY());
					flipVerticalButton.setSelected(getPhotoView().getRotationFlipY());
				}
			});
		l.addView(flipVer);
		flipVer.setSelected(getPhotoView().getRotationFlipY());
		p.setContentView(l);
		p.showQuick(optionsButton);
	}

	/**
	 * Syncs the slider, info text and modified flag with the reported state. The angle is scaled
	 * to tenths and truncated, so 7.38° sets progress 73.
	 */
	private void refreshRotation(boolean hadChanged) {
		angleSlider.setProgress((int) (angle * 10));
		setInfoText(formatSize(cropWidth, cropHeight, true));
		setModified(hadChanged);
	}

	@Override
	public void saveState(Bundle outState) {
		super.saveState(outState);
		// Tool state is saved only while the tool is active, keyed by the tool name that
		// restoreToolState uses in event type 1.
		if(isActive()){
			getPhotoView().saveToolState(getToolName(),outState);
		}
	}

	@Override
	public void onLayoutChanged(boolean visible) {
		super.onLayoutChanged(visible);
		// When visible is true, the options and row buttons show and the grid hides; when false,
		// the grid replaces them and the slider row gets vertical padding.
		if (visible) {
			optionsButton.setVisibility(View.VISIBLE);
			decrementButton.setVisibility(View.VISIBLE);
			incrementButton.setVisibility(View.VISIBLE);
			toolGrid.setVisibility(View.GONE);
		} else {
			optionsButton.setVisibility(View.GONE);
			decrementButton.setVisibility(View.GONE);
			incrementButton.setVisibility(View.GONE);
			toolGrid.setVisibility(View.VISIBLE);
		}
		int separation=util.ResourceUtils.getDimension(getContext(),DimenIds.control_row_padding);
		angleRow.setPadding(0, visible ? 0 : separation, 0, visible ? 0 : separation);
		toolGrid.distribute(visible);
	}

	@Override
	public void onEvent(EditEvent event) {
		super.onEvent(event);
		switch (event.type) {
			case 1:
				setViewOptions(false, false);
				setTitle(util.ResourceUtils.getString(getContext(), 705), getPhotoView().getImageInfo().getDescription());
				getPhotoView().setRotationLimits(-15f, 15f);
				getPhotoView().setRotationMode(2);
				// The restore is posted, so it runs after the fall-through below has reset the
				// angle and flip buttons; the flip buttons are then synced again to the restored
				// state.
				if(event.argObject instanceof RestoreParam){
					final RestoreParam param=(RestoreParam)event.argObject;
					getPhotoView().post(new Runnable(){public void run(){
								getPhotoView().restoreToolState(getToolName(), param.state);
								flipHorizontalButton.setSelected(getPhotoView().getRotationFlipX());
								flipVerticalButton.setSelected(getPhotoView().getRotationFlipY());
							}});
				}
				// falls through
			case 4:
				// Type 4, and type 1 after its setup, resets to an unmodified zero angle with the
				// event's crop size.
				angle = 0;
				cropWidth = event.width;
				cropHeight = event.height;
				refreshRotation(false);
				flipHorizontalButton.setSelected(getPhotoView().getRotationFlipX());
				flipVerticalButton.setSelected(getPhotoView().getRotationFlipY());
				break;
			case 18:
				angle = normalizeAngle(event.argFloat);
				RectF s=(RectF)event.argObject;
				cropWidth = (int) s.width();
				cropHeight = (int) s.height();
				// Any non-zero angle, either flip, or a non-zero argInt counts as a change; for
				// example, angle 0 with a horizontal flip is modified.
				boolean hasChanged=(angle != 0 || getPhotoView().getRotationFlipX() || getPhotoView().getRotationFlipY() || event.argInt != 0);
				refreshRotation(hasChanged);
				break;
		}
	}

	@Override
	public boolean canClose() {
		// Closing is allowed only while the last reported state is unmodified.
		return !isModified();
	}

	@Override
	public String getToolName() {
		return "Straighten";
	}

	@Override
	public int getToolId() {
		return 256;
	}
}
