/*
 * Color control that edits a ColorModel in either solid mode (0) or gradient mode (1). A toggle
 * button swaps between a row of two color swatches and a gradient preview that shares its space
 * with an angle slider, and a CurveView works on the same model. Clicking a swatch or the preview
 * opens a color or gradient popup after dismissing any popup still held. Popup edits write into
 * colorModel, refresh the previews and report through ColorChangeListener, which also hears when
 * popups open and close. setColor copies an external model in and resyncs every child view.
 */
package lib.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.iudesk.android.photo.editos.R;

import graphics.color.ColorModel;
import util.ResourceUtils;

public class LGraphicColorView extends LinearLayout implements PickerPopup {

	private ImageButton gradientButton;
	private ImageButton angleButton;
	private LColorCodeView startColorView;
	private LColorCodeView endColorView;
	private ImageButton sameButton;
	private LinearLayout solidLayout;
	private LinearLayout gradientLayout;
	private FrameLayout modeContainer;
	private GradientPreview gradientView;
	private LSlider hueSlider;
	private CurveView curveView;
	
	private ColorChangeListener eventListener;
	/**
	 * The popup currently held: a newly opened popup dismisses it first, and dismiss() and
	 * setPickerColor act on it.
	 */
	private PickerPopup activePicker;
	
	private String firstLabel;
	private String secondLabel;
	
	/**
	 * Both flags are read only when a popup is built, so changing them affects only the next popup
	 * opened.
	 */
	private boolean pickerEnabled = false;
	private boolean opacityEnabled = true;
	
	public static interface ColorChangeListener {
		void onPickerOpened(LGraphicColorView view);
		void onPickerClosed(LGraphicColorView view);
		void onColorChanged(LGraphicColorView view, ColorModel model);
	}
	
	/**
	 * The same instance is shared with CurveView and passed to every listener call; setColor
	 * copies into it instead of replacing it.
	 */
	private ColorModel colorModel = new ColorModel();
	
	public LGraphicColorView(Context context) {
		super(context);
		initView(context);
	}
	
	public LGraphicColorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		setOrientation(HORIZONTAL);
		
		int size = ResourceUtils.dp(context, 42);
		gradientButton = ViewUtils.createImageButton(context);
		gradientButton.setImageDrawable(ResourceUtils.drawable(context, R.drawable.ic_gradient_mode));
		gradientButton.setMinimumWidth(size);
		gradientButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mode 1 is gradient and mode 0 is solid; the button flips between them and shows
				// the matching layout.
				if (colorModel.getMode() == 1) {
					colorModel.setMode(0);
					setMode(false);
				} else {
					colorModel.setMode(1);
					setMode(true);
				}
				if (eventListener != null) {
					eventListener.onColorChanged(LGraphicColorView.this, colorModel);
				}
			}
		});
		addView(gradientButton);
		
		// Zero width with weight 1 lets the container take whatever space the fixed-width buttons
		// leave. The same params object is reused for both swatches and the preview frame.
		LayoutParams lp = new LayoutParams(0, -1, 1);
		modeContainer = new FrameLayout(context);
		addView(modeContainer, lp);
		
		solidLayout = new LinearLayout(context);
		solidLayout.setOrientation(HORIZONTAL);
		modeContainer.addView(solidLayout);
		
		startColorView = new LColorCodeView(context);
		startColorView.setSmallFontEnabled(false);
		startColorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSolidPicker(true);
			}
		});
		solidLayout.addView(startColorView, lp);
		
		endColorView = new LColorCodeView(context);
		endColorView.setSmallFontEnabled(false);
		endColorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSolidPicker(false);
			}
		});
		solidLayout.addView(endColorView, lp);
		
		sameButton = ViewUtils.createImageButton(context);
		sameButton.setImageDrawable(ResourceUtils.drawable(context, R.drawable.ic_same));
		sameButton.setMinimumWidth(size);
		sameButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final int color = startColorView.getColor();
				endColorView.setColor(color);
				colorModel.setEndColor(color);
				if (eventListener != null) {
					eventListener.onColorChanged(LGraphicColorView.this, colorModel);
				}
			}
		});
		solidLayout.addView(sameButton);
		
		gradientLayout = new LinearLayout(context);
		gradientLayout.setOrientation(HORIZONTAL);
		modeContainer.addView(gradientLayout);
		
		FrameLayout fl = new FrameLayout(context);
		gradientLayout.addView(fl, lp);
		
		gradientView = new GradientPreview(context);
		gradientView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showGradientPicker();
			}
		});
		fl.addView(gradientView);
		
		hueSlider = new LSlider(context);
		// The slider holds the angle shifted by 180, so slider value 0 means angle 180, and slider
		// value 270 means (270 + 180) % 360 = 90.
		hueSlider.setRange(0, 359);
		hueSlider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
			@Override
			public void onStartTracking(LSlider sliderView) {
			}

			@Override
			public void onStopTracking(LSlider sliderView) {
			}

			@Override
			public String formatValue(int value) {
				return value + "°";
			}

			@Override
			public void onValueChanged(LSlider sliderView, int value, boolean fromUser) {
				// Only user drags write the angle into the model.
				if (fromUser) {
					// The slider value is the angle offset by 180 degrees
					int angle = (value + 180) % 360;
					colorModel.setAngle(angle);
					if (eventListener != null) {
						eventListener.onColorChanged(LGraphicColorView.this, colorModel);
					}
				}
			}
		});
		hueSlider.setVisibility(View.INVISIBLE);
		fl.addView(hueSlider);
		
		angleButton = ViewUtils.createImageButton(context);
		angleButton.setImageDrawable(ResourceUtils.drawable(context, R.drawable.ic_angle));
		angleButton.setMinimumWidth(size);
		angleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The angle button swaps the preview for the slider in the same frame; this is
				// view state only and leaves the model untouched.
				boolean selected = !angleButton.isSelected();
				angleButton.setSelected(selected);
				gradientView.setVisibility(selected? View.INVISIBLE : View.VISIBLE);
				hueSlider.setVisibility(selected? View.VISIBLE : View.INVISIBLE);
			}
		});
		gradientLayout.addView(angleButton);
		
		curveView = new CurveView(context);
		curveView.setMinimumWidth(size);
		curveView.setOnCurveChangedListener(new CurveView.CurveChangeListener() {
			@Override
			public void onCurveChanged() {
				// Mirrors the shared model's angle onto the slider, shifted by 180, before
				// reporting the change.
				hueSlider.setProgress((colorModel.getAngle() + 180) % 360);
				if (eventListener != null) {
					eventListener.onColorChanged(LGraphicColorView.this, colorModel);
				}
			}
		});
		curveView.setColor(colorModel);
		addView(curveView);
		
		// setText(null) builds the default labels and setMode(false) starts in solid mode; both
		// calls need every child view created above.
		setText(null);
		setMode(false);
	}
	
	/**
	 * When solidPicker is true the popup edits the start color, and when false it edits the end
	 * color; solid and gradient editing use separate popups.
	 */
	private void showSolidPicker(final boolean solidPicker) {
		if (activePicker != null) {
			activePicker.dismiss();
			activePicker = null;
		}
		
		ColorPickerPopup popup = new ColorPickerPopup() {
			@Override
			public void onDismiss() {
				notifyPickerClosed();
				super.onDismiss();
			}
			
			@Override
			public void onShow() {
				super.onShow();
				notifyPickerOpened();
			}
			
			@Override
			public int getCurrentColor() {
				return solidPicker? startColorView.getColor() : endColorView.getColor();
			}
			
			@Override
			public void onColorChanged(int color) {
				if (solidPicker) {
					colorModel.setStartColor(color);
					startColorView.setColor(color);
				} else {
					colorModel.setEndColor(color);
					endColorView.setColor(color);
				}
				// Every swatch edit regenerates the gradient preview from the model's colors and
				// positions, so the preview follows both swatches.
				gradientView.setGradient(colorModel.getColors(), colorModel.getPositions());
				if (eventListener != null) {
					eventListener.onColorChanged(LGraphicColorView.this, colorModel);
				}
			}
		};
		popup.setTitle(solidPicker? firstLabel : secondLabel);
		popup.setPickerEnabled(pickerEnabled);
		popup.setOpacityEnabled(opacityEnabled);
		popup.show(getContext());
		activePicker = popup;
	}
	
	private void showGradientPicker() {
		if (activePicker != null) {
			activePicker.dismiss();
			activePicker = null;
		}
		
		GradientPickerPopup popup = new GradientPickerPopup(getContext()) {
			@Override
			public void onDismiss() {
				// Clearing activePicker on dismissal keeps dismiss() and setPickerColor from
				// reaching a closed popup.
				activePicker = null;
				notifyPickerClosed();
				super.onDismiss();
			}
			
			@Override
			public void onShow() {
				super.onShow();
				notifyPickerOpened();
				activePicker = this;
			}
			
			@Override
			public void onGradientChanged(int[] colors, float[] positions) {
				colorModel.setGradient(colors, positions);
				gradientView.setGradient(colors, positions);
				if (eventListener != null) {
					eventListener.onColorChanged(LGraphicColorView.this, colorModel);
				}
			}
		};
		popup.setPickerEnabled(pickerEnabled);
		popup.setOpacityEnabled(opacityEnabled);
		// The popup starts from the model's current gradient stops.
		popup.setColors(colorModel.getColors(), colorModel.getPositions());
		popup.show(getContext());
	}

	private void setMode(boolean gradient) {
		if (gradient) {
			gradientButton.setSelected(true);
			solidLayout.setVisibility(View.INVISIBLE);
			gradientLayout.setVisibility(View.VISIBLE);
		} else {
			gradientButton.setSelected(false);
			solidLayout.setVisibility(View.VISIBLE);
			gradientLayout.setVisibility(View.INVISIBLE);
			// Leaving gradient mode also resets the angle toggle, so the preview rather than the
			// slider shows when gradient mode returns.
			angleButton.setSelected(false);
			gradientView.setVisibility(View.VISIBLE);
			hueSlider.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void dismiss() {
		if (activePicker != null) {
			activePicker.dismiss();
			activePicker = null;
		}
	}

	public int getInitialColor() {
		return 0;
	}
	
	public void notifyPickerOpened() {
		if (eventListener != null) {
			eventListener.onPickerOpened(this);
		}
	}

	public void notifyPickerClosed() {
		if (eventListener != null) {
			eventListener.onPickerClosed(this);
		}
	}
	
	public void setColor(ColorModel color) {
		// Copies the values in rather than keeping the caller's model, then pushes the start
		// color, end color, gradient, angle and mode to the child views before notifying the
		// listener.
		colorModel.copyFrom(color);
		startColorView.setColor(colorModel.getStartColor());
		endColorView.setColor(colorModel.getEndColor());
		curveView.postInvalidate();
		gradientView.setGradient(colorModel.getColors(), colorModel.getPositions());
		// E.g. an angle of 90 shows on the slider as 270.
		hueSlider.setProgress((colorModel.getAngle() + 180) % 360);
		setMode(colorModel.getMode() == 1);
		if (eventListener != null) {
			eventListener.onColorChanged(this, colorModel);
		}
	}

	public void setFinalColor(int color) {}

	public void setOnEventListener(ColorChangeListener listener) {
		eventListener = listener;
	}
	
	public void setOpacityEnabled(boolean enabled) {
		opacityEnabled = enabled;
	}

	@Override
	public void setPickerColor(int color) {
		if (activePicker != null) {
			activePicker.setPickerColor(color);
		}
	}
	
	public void setPickerEnabled(boolean enabled) {
		pickerEnabled = enabled;
	}

	/**
	 * Each label is the caption followed by a spaced dash, then a string resource looked up by the
	 * number shown; a null caption leaves only the resource string. Both swatches then show these
	 * labels in place of hex codes.
	 */
	public void setText(String caption) {
		final Context context = getContext();
		if (caption != null) {
			firstLabel = caption + " - ";
			secondLabel = caption + " - ";
		} else {
			firstLabel = secondLabel = "";
		}
		firstLabel = firstLabel + ResourceUtils.string(context, 106);
		secondLabel = secondLabel + ResourceUtils.string(context, 108);
		startColorView.setText(firstLabel);
		endColorView.setText(secondLabel);
	}
}
