/*
 * Provides a picker page that edits an opaque color with red, green and blue sliders, each ranging
 * from 0 to 255 and paired with a step button. A user drag or a step recomputes the color from the
 * three sliders, stores it in color, and reports it to the picker through notifyAction. Going the
 * other way, performAction takes a color from outside and activate copies its channels back onto
 * the sliders without reporting anything. The constructor ends by calling activate, so the sliders
 * start from the stored color.
 */
package lib.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import util.ResourceUtils;

class RgbPage extends PickerTool
{
	private final ScrollView scrollView;
	private final LabeledSlider redSlider;
	private final LabeledSlider greenSlider;
	private final LabeledSlider blueSlider;

	/**
	 * Last opaque ARGB color, set by applyColor or performAction and read back by activate.
	 */
	private int color;

	public RgbPage(Context context)
	{
		super(context);

		scrollView = new ScrollView(context);

		scrollView.setScrollbarFadingEnabled(false);

		LinearLayout layout = new LinearLayout(context);

		layout.setOrientation(LinearLayout.VERTICAL);

		scrollView.addView(layout);

		// These LayoutParams objects are shared by all three rows, so changing one of them changes
		// every row.
		LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		int bottomMargin = ResourceUtils.dpToPx(context, 8);

		layoutParams1.bottomMargin = bottomMargin;

		LinearLayout.LayoutParams buttonLayoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

		LinearLayout.LayoutParams sliderLayoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);

		/////////////////////////////////////////////////////////////////////////

		LinearLayout layout1 = new LinearLayout(context);

		layout1.setOrientation(LinearLayout.HORIZONTAL);
		//----------------------------------------------

		layout.addView(layout1, layoutParams1);

		/////////////////////////////////////////////////////////////////////////

		IncDecView redButton = new IncDecView(context);

		redButton.setText("R");
		//----------------------------------------------
		redButton.setOnEventListener(new IncDecView.IncDecListener()
		{
			@Override
			public void onStep(int step)
			{
				// Moves the slider by the step amount, then reports the color itself, without
				// relying on the slider's change listener.
				redSlider.setProgress(redSlider.getProgress() + step);

				notifyColorChanged(RgbPage.this);
			}

			@Override
			public void onControlsVisibilityChanged(boolean visible)
			{
				if (visible)
				{
					// Shows the slider's value label only while the step controls are visible.
					redSlider.showLabel();
				}
				else
				{
					redSlider.hideLabel();
				}
			}
		});
		//----------------------------------------------
		layout1.addView(redButton, buttonLayoutParams1);

		redSlider = new LabeledSlider(context);

		redSlider.setRange(0, 255);
		//----------------------------------------------
		redSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener()
		{
			@Override
			public void onProgressChanged(LabeledSlider slider, int progress, boolean fromUser)
			{
				// Reports only changes the slider flags as coming from the user; the step buttons
				// report on their own after calling setProgress.
				if (fromUser)
				{
					notifyColorChanged(RgbPage.this);
				}
			}

			@Override
			public void onStartTrackingTouch(LabeledSlider slider)
			{

			}

			@Override
			public void onStopTrackingTouch(LabeledSlider slider)
			{

			}

			@Override
			public String formatLabel(int progress)
			{
				// Returns null for every value, leaving the label format to the slider.
				return null;
			}
		});
		//----------------------------------------------
		layout1.addView(redSlider, sliderLayoutParams1);

		/////////////////////////////////////////////////////////////////////////

		LinearLayout layout2 = new LinearLayout(context);

		layout2.setOrientation(LinearLayout.HORIZONTAL);
		//----------------------------------------------

		layout.addView(layout2, layoutParams1);

		/////////////////////////////////////////////////////////////////////////

		IncDecView greenButton = new IncDecView(context);

		greenButton.setText("G");
		//----------------------------------------------
		greenButton.setOnEventListener(new IncDecView.IncDecListener()
		{
			@Override
			public void onStep(int step)
			{
				greenSlider.setProgress(greenSlider.getProgress() + step);

				notifyColorChanged(RgbPage.this);
			}

			@Override
			public void onControlsVisibilityChanged(boolean visible)
			{
				if (visible)
				{
					greenSlider.showLabel();
				}
				else
				{
					greenSlider.hideLabel();
				}
			}
		});
		//----------------------------------------------
		layout2.addView(greenButton, buttonLayoutParams1);

		greenSlider = new LabeledSlider(context);

		greenSlider.setRange(0, 255);
		//----------------------------------------------
		greenSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener()
		{
			@Override
			public void onProgressChanged(LabeledSlider slider, int progress, boolean fromUser)
			{
				if (fromUser)
				{
					notifyColorChanged(RgbPage.this);
				}
			}

			@Override
			public void onStartTrackingTouch(LabeledSlider slider)
			{

			}

			@Override
			public void onStopTrackingTouch(LabeledSlider slider)
			{

			}

			@Override
			public String formatLabel(int progress)
			{
				return null;
			}
		});
		//----------------------------------------------
		layout2.addView(greenSlider, sliderLayoutParams1);

		/////////////////////////////////////////////////////////////////////////

		LinearLayout layout3 = new LinearLayout(context);

		layout3.setOrientation(LinearLayout.HORIZONTAL);
		//----------------------------------------------

		layout.addView(layout3, layoutParams1);

		/////////////////////////////////////////////////////////////////////////

		IncDecView blueButton = new IncDecView(context);

		blueButton.setText("B");
		//----------------------------------------------
		blueButton.setOnEventListener(new IncDecView.IncDecListener()
		{
			@Override
			public void onStep(int step)
			{
				blueSlider.setProgress(blueSlider.getProgress() + step);

				notifyColorChanged(RgbPage.this);
			}

			@Override
			public void onControlsVisibilityChanged(boolean visible)
			{
				if (visible)
				{
					blueSlider.showLabel();
				}
				else
				{
					blueSlider.hideLabel();
				}
			}
		});
		//----------------------------------------------
		layout3.addView(blueButton, buttonLayoutParams1);

		blueSlider = new LabeledSlider(context);

		blueSlider.setRange(0, 255);
		//----------------------------------------------
		blueSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener()
		{
			@Override
			public void onProgressChanged(LabeledSlider slider, int progress, boolean fromUser)
			{
				if (fromUser)
				{
					notifyColorChanged(RgbPage.this);
				}
			}

			@Override
			public void onStartTrackingTouch(LabeledSlider slider)
			{

			}

			@Override
			public void onStopTrackingTouch(LabeledSlider slider)
			{

			}

			@Override
			public String formatLabel(int progress)
			{
				return null;
			}
		});
		//----------------------------------------------
		layout3.addView(blueSlider, sliderLayoutParams1);

		// At this point color is still 0, so all three sliders start at 0 until performAction
		// supplies a color.
		activate();
	}

	static private void notifyColorChanged(RgbPage page)
	{
		page.applyColor();
	}

	private void applyColor()
	{
		// Packs the channels with full alpha, e.g. R=255, G=128, B=0 gives 0xffff8000.
		int color = 0xff000000 | (redSlider.getProgress() << 16) | (greenSlider.getProgress() << 8) | blueSlider.getProgress();

		this.color = color;

		notifyAction(color);
	}

	@Override
	public Drawable getIcon()
	{
		return null;
	}

	@Override
	public String getTitle()
	{
		return "RGB";
	}

	@Override
	public String getSubtitle()
	{
		return "RGB";
	}

	@Override
	public void performAction(int color)
	{
		// Forces full alpha, so a color passed in with any alpha is stored as opaque.
		this.color = (color | 0xff000000);

		activate();
	}

	@Override
	public void activate()
	{
		// Extracts each 8-bit channel, e.g. 0xff3366cc sets red 0x33 (51), green 0x66 (102) and
		// blue 0xcc (204).
		redSlider.setProgress((color >> 16) & 255);
		greenSlider.setProgress((color >> 8) & 255);
		blueSlider.setProgress(color & 255);
	}

	@Override
	public ScrollView createView()
	{
		return scrollView;
	}
}
