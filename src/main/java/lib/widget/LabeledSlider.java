/*
 * Provides a slider row whose seek bar works in raw progress from 0 to the mapping's span, while
 * callers read and write values through a RangeMapping that is either linear or split around a
 * centre value. Seek bar events go through the mapping to the listener and to the text of a
 * floating label window that is shown while the user drags. One LabelView is stored as an activity
 * extra and shared by every slider in that activity; it keeps a weak reference to the slider that
 * currently owns it and positions itself next to that slider's seek bar. The constructor installs
 * a 0 to 100 linear range until setRange or setRangeWithCenter replaces it.
 */
package lib.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;

import app.activity2.BaseActivity;
import app.activity2.InsetsHelper;
import compat.WindowLayoutHelper;
import java.lang.ref.WeakReference;
import log.Log2;
import res.ColorRes;
import res.DrawableIds;
import app.storage.Formats;
import util.ResourceUtils;

public class LabeledSlider extends LinearLayout {
	/**
	 * Shared static default; the constructor copies its bounds into a new mapping because a
	 * mapping's step is mutable.
	 */
	private static final LinearMapping DEFAULT_RANGE = new LinearMapping(0, 100);
	private final SeekBar seekBar;
	/**
	 * Set only while this slider is showing the shared label; updateLabelText writes only to it.
	 */
	private LabelView activeLabel;
	/**
	 * Null when the context is not a BaseActivity, and then showLabel does nothing.
	 */
	private LabelView labelView;
	private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Raw progress is mapped to a value before the label text and the listener see it.
			int val = range.toValue(progress);
			updateLabelText(val);
			if (listener != null) listener.onValueChanged(LabeledSlider.this, val, fromUser);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Set before showLabel and cleared before hideLabel, because hideLabel does nothing
			// while tracking is true.
			tracking = true;
			showLabel();
			if (listener != null) listener.onStartTracking(LabeledSlider.this);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			tracking = false;
			hideLabel();
			if (listener != null) listener.onStopTracking(LabeledSlider.this);
		}
	};
	private boolean labelEnabled = true;
	private int labelGravity = Gravity.TOP;
	private String labelPrefix = null;
	private RangeMapping range = null;
	private OnSliderChangeListener listener = null;
	private boolean tracking;

	public LabeledSlider(Context context) {
		this(context, null);
	}

	public LabeledSlider(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LabeledSlider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		tracking = false;
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		int minHeight = ViewUtils.getMinHeight(context);
		setMinimumHeight(minHeight);
		seekBar = new AppCompatSeekBar(context);
		seekBar.setOnSeekBarChangeListener(seekBarListener);
		// Measuring with 0 (UNSPECIFIED) gives the bar's natural height before any layout pass.
		seekBar.measure(0, 0);
		// Spare height is split into top and bottom padding to centre the bar: a minimum of 48 and
		// a measured 31 give 17, split 8 on top and 9 below.
		int padding = minHeight - seekBar.getMeasuredHeight();
		if (padding > 0) {
			int top = padding / 2;
			seekBar.setPadding(seekBar.getPaddingLeft(), top, seekBar.getPaddingRight(), padding - top);
		}
		// Weight 1 lets the seek bar take whatever width the label views added at index 0 leave.
		addView(seekBar, new LayoutParams(-2, -2, 1));
		// The floating label is shared by all sliders of an activity
		BaseActivity activity = BaseActivity.findActivity(context);
		if (activity != null) {
			LabelView sharedLabel = (LabelView) activity.getExtra("LSlider.LabelView");
            if (sharedLabel != null) labelView = sharedLabel;
			else activity.putExtra("LSlider.LabelView", labelView = new LabelView(context));
		} else Log2.error(this, "context != LCoreActivity: " + context);
		range = new LinearMapping(DEFAULT_RANGE.getMin(), DEFAULT_RANGE.getMax());
	}

	private SeekBar getSeekBar() {
		return seekBar;
	}

	private void updateLabelText(int value) {
		String text = null;
		// The listener's formatting chain returns null unless overridden, and null falls back to a
		// plain number.
		if (listener != null) text = listener.formatLabel(value);
        if (text == null) text = Formats.formatPlainNumber(value);
        // A prefix is joined with three spaces, so prefix "Size" and value 12 show as "Size   12".
        if (activeLabel != null) activeLabel.setText(labelPrefix != null ? labelPrefix + "   " + text : text);
	}

	public IncDecView addLabelView(String label) {
		Context context = getContext();
		IncDecView labelView = new IncDecView(this, context);
		if (label != null) {
			labelView.setText(label);
			labelView.setMaxWidth(ResourceUtils.dp(context, 120));
		} else labelView.setIncDecAlwaysVisible(true);
		// Index 0 places the label view before the seek bar.
		addView(labelView, 0, new LayoutParams(-2, -2));
		return labelView;
	}

	public IncDecView addLabel(String label) {
		return addLabelView(label);
	}

	public int getMax() {
		return range.getMax();
	}

	public int getMin() {
		return range.getMin();
	}

	public int getProgress() {
		// Returns the mapped value, not the raw seek bar progress.
		return range.toValue(seekBar.getProgress());
	}

	public void hideLabel() {
		if (tracking) {
			return;
		}
		if (activeLabel != null) {
			// The shared label removes its window only if this slider still owns it.
			activeLabel.hide(this);
			activeLabel = null;
		}
	}

	public void setRange(int min, int max) {
		range = new LinearMapping(min, max);
		// Progress then runs from 0 to the span: setRange(-50, 50) gives a max of 100, and value 0
		// sits at progress 50.
		seekBar.setMax(range.getSpan());
	}

	public void setRangeWithCenter(int min, int center, int max) {
		int leftRange = center - min;
		int rightRange = max - center;
		// Equal sides are plain linear, and a zero-length side would make PivotMapping divide by
		// zero, so (0, 0, 100) also falls back to linear.
		if (leftRange == rightRange || leftRange == 0 || rightRange == 0) {
			setRange(min, max);
			return;
		}
		// setRangeWithCenter(0, 10, 100) gives a span of 90 and a seek bar max of 180, so value 10
		// sits at the middle, progress 90.
		range = new PivotMapping(min, center, max);
		seekBar.setMax(range.getSpan());
	}

	public int stepFor(boolean forward) {
		// Passes the current mapped value, which the mappings compare against their value bounds.
		return range.stepAt(getProgress(), forward);
	}

	public void showLabel() {
		if (!labelEnabled) {
			return;
		}
		if (labelView == null) {
			return;
		}
		// Claimed before show, so the text update below reaches the shared label.
		activeLabel = labelView;
		labelView.show(this, labelGravity);
		// Setting the text also repositions the label, now that its window has been requested.
		updateLabelText(getProgress());
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// LinearLayout does not pass the enabled state on to its children, so the seek bar is
		// updated directly.
		seekBar.setEnabled(enabled);
	}

	public void setLabelEnabled(boolean labelEnabled) {
		this.labelEnabled = labelEnabled;
	}

	/**
	 * The vertical part picks above, below or centred; the horizontal part picks the alignment
	 * unless auto alignment takes over.
	 */
	public void setLabelGravity(int labelGravity) {
		this.labelGravity = labelGravity;
	}

	public void setLabelPrefix(String labelPrefix) {
		this.labelPrefix = labelPrefix;
	}

	public void setFormatter(String labelPrefix) {
		setLabelPrefix(labelPrefix);
	}

	public void setValueFormatter(String labelPrefix) {
		setLabelPrefix(labelPrefix);
	}

	public void setOnSliderChangeListener(OnSliderChangeListener listener) {
		this.listener = listener;
	}

	public void setProgress(int progress) {
		// The value is converted to progress; the seek bar callback then reports the value to the
		// listener.
		seekBar.setProgress(range.toProgress(progress));
	}

	public void setStepBase(int stepBase) {
		// The step is a count of steps across the range; see stepAt in each mapping.
		range.setStep(stepBase);
	}

	/**
	 * Screens implement these callbacks under several names. Each default passes the call on to
	 * the next name of the same callback, so whichever one a listener overrides receives it.
	 */
	public interface OnSliderChangeListener {
		default String formatLabel(int progress) { return formatProgress(progress); }
		default String formatProgress(int progress) { return formatValue(progress); }
		default String formatValue(int value) { return getValueText(value); }
		default String getValueText(int value) { return getLabelText(value); }
		/**
		 * End of the formatting chain; null makes updateLabelText show a plain number.
		 */
		default String getLabelText(int value) { return null; }

		default void onStartTracking(LabeledSlider slider) { onStartTrackingTouch(slider); }
		default void onStartTrackingTouch(LabeledSlider slider) { onTrackingStart(slider); }
		default void onTrackingStart(LabeledSlider slider) { onTrackingStarted(slider); }
		default void onTrackingStarted(LabeledSlider slider) { }

		default void onStopTracking(LabeledSlider slider) { onStopTrackingTouch(slider); }
		default void onStopTrackingTouch(LabeledSlider slider) { onTrackingStop(slider); }
		default void onTrackingStop(LabeledSlider slider) { onTrackingStopped(slider); }
		default void onTrackingStopped(LabeledSlider slider) { }

		default void onValueChanged(LabeledSlider slider, int value, boolean fromUser) { onProgressChanged(slider, value, fromUser); }
		default void onProgressChanged(LabeledSlider slider, int value, boolean fromUser) { }
	}

	/**
	 * Progress runs from 0 to getSpan(); toValue and toProgress convert between progress and the
	 * caller's values.
	 */
	public interface RangeMapping {
		int getMax();

		int getMin();

		int getSpan();

		void setStep(int step);

		int stepAt(int progress, boolean forward);

		int toProgress(int value);

		int toValue(int progress);
	}

	private static class LabelView extends LinearLayout {
		private final int gap;
		private final TextView label;
		private final WindowManager.LayoutParams layoutParams;
		private final WindowManager windowManager;
		/**
		 * Reused buffer for the seek bar's x and y from computeOffsetInMainView.
		 */
		private final int[] offset = new int[]{0, 0};
		/**
		 * Weak, so the label shared by the whole activity does not keep a slider reachable.
		 */
		private WeakReference owner;
		private int gravity = Gravity.TOP;

		public LabelView(Context context) {
			super(context);
			setOrientation(HORIZONTAL);
			AppCompatTextView label = ViewUtils.createTextViewWithGravity(context, Gravity.CENTER);
			addView(label, new LayoutParams(-2, -2));
			label.setMinimumWidth(ResourceUtils.dp(context, 48));
			label.setBackgroundResource(DrawableIds.sliderLabelBackground);
			label.setTextColor(ResourceUtils.getColor(context, ColorRes.sliderLabelText));
			this.label = label;
			// Distance between the label and the bar when it is placed above or below.
			gap = ResourceUtils.dp(context, 25);
			layoutParams = new WindowManager.LayoutParams();
			layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParams.x = 0;
			layoutParams.y = 0;
			layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			layoutParams.format = PixelFormat.TRANSLUCENT;
			layoutParams.windowAnimations = 0;
			// Not focusable or touchable, so the overlay never takes input away from the slider
			// being dragged.
			layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
			if (Build.VERSION.SDK_INT >= 30) {
				WindowLayoutHelper.applyInsetsMode(layoutParams, InsetsHelper.insetsApiAvailable ? 3 : 2);
				layoutParams.setFitInsetsSides(WindowInsets.Side.all());
				layoutParams.setFitInsetsTypes(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
			}
			windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		}

		// Places the floating label next to the owner's seek bar according to the requested gravity
		private void updatePosition(int view_width, int view_height) {
			// Nothing to position once the owner has been collected or was never set.
			LabeledSlider slider = owner != null ? (LabeledSlider) owner.get() : null;
			if (slider == null) {
				return;
			}
			SeekBar seekBar = slider.getSeekBar();
			// The label keeps its last position if the offset cannot be computed.
			if (!ViewUtils.computeOffsetInMainView(seekBar, offset, null)) {
				return;
			}
			int y;
			boolean autoAlign = false;
			switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
				case Gravity.TOP:
					y = offset[1] - view_height - gap;
					break;
				case Gravity.BOTTOM:
					y = offset[1] + view_height + gap;
					break;
				default:
					y = offset[1] + (seekBar.getHeight() - view_height) / 2;
					autoAlign = true;
					break;
			}
			// A label that would land within 32dp of the top falls back to centred placement with
			// auto alignment.
			if (!autoAlign && y < ResourceUtils.dp(getContext(), 32)) {
				autoAlign = true;
				y = offset[1] + (seekBar.getHeight() - view_height) / 2;
			}
			boolean rtl = slider.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
			float ratio = (float) seekBar.getProgress() / Math.max(seekBar.getMax(), 1);
			// Auto alignment puts the label on the side away from the thumb: progress 30 of 100
			// gives a ratio of 0.3, so END, which is the right side in left-to-right layouts.
			int align = autoAlign ? (ratio < 0.5f ? Gravity.END : Gravity.START) : (gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
			// START and END are resolved to LEFT and RIGHT for the layout direction, so the switch
			// below needs only absolute cases.
			if (rtl) {
				if (align == Gravity.START) align = Gravity.RIGHT;
				else if (align == Gravity.END) align = Gravity.LEFT;
			} else {
				if (align == Gravity.START) align = Gravity.LEFT;
				else if (align == Gravity.END) align = Gravity.RIGHT;
			}
			int x;
			switch (align) {
				case Gravity.LEFT:
					x = offset[0];
					break;
				case Gravity.RIGHT:
					x = offset[0] + seekBar.getWidth() - view_width;
					break;
				case Gravity.CENTER_HORIZONTAL:
					x = offset[0] + seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 2 - view_width / 2;
					break;
				default:
					// Follows the thumb, mirrored in right-to-left layouts: a width of 300,
					// padding of 16 on each side, a ratio of 0.5 and a label 60 wide give offset
					// plus 16 plus 134 minus 30, that is offset plus 120.
					x = offset[0] + seekBar.getPaddingLeft() + (int) ((seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * (rtl ? (1f - ratio) : ratio)) - view_width / 2;
					break;
			}
			// The window is relaid out only when the position changes, and only while the label is
			// attached, which is what a non-null parent indicates.
			if (x != layoutParams.x || y != layoutParams.y) {
				layoutParams.x = x;
				layoutParams.y = y;
				if (getParent() != null)
					try {
						windowManager.updateViewLayout(this, layoutParams);
					} catch (Exception e) {
						Log2.logException(e);
					}
			}
		}

		public void hide(LabeledSlider owner) {
			LabeledSlider slider = this.owner != null ? (LabeledSlider) this.owner.get() : null;
			// Another slider has taken over the label, so this call must not remove it.
			if (owner != slider) return;
			if (getParent() != null)
				try {
					windowManager.removeView(this);
				} catch (Exception e) {
					Log2.logException(e);
				}
		}

		public void setText(String text) {
			label.setText(text);
			// The text can change the label's width and the thumb moves, so every update
			// repositions the label.
			updatePosition(getWidth(), getHeight());
		}

		public void show(LabeledSlider owner, int gravity) {
			// A slider with no window cannot place the label beside itself.
			if (!owner.isAttachedToWindow()) {
				return;
			}
			if (this.owner != null) {
				LabeledSlider slider = (LabeledSlider) this.owner.get();
				if (slider != null) {
					// Ownership passes to a different slider, or is replaced when the old
					// reference has been cleared.
					if (owner != slider) this.owner = null;
				} else this.owner = null;
			}
			if (this.owner == null) this.owner = new WeakReference(owner);
			this.gravity = gravity;
			if (getParent() == null)
				try {
					windowManager.addView(this, layoutParams);
				} catch (Exception e) {
					Log2.logException(e);
				}
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// Runs once the window has laid out the label, giving its first real position and new
			// ones after resizes.
			updatePosition(w, h);
		}
	}

	public static class LinearMapping implements RangeMapping {
		private final int max;
		private final int min;
		private int step = 0;

		public LinearMapping(int min, int max) {
			this.min = min;
			this.max = max;
		}

		@Override
		public int getMax() {
			return max;
		}

		@Override
		public int getMin() {
			return min;
		}

		@Override
		public int getSpan() {
			return max - min;
		}

		@Override
		public void setStep(int stepBase) {
			step = stepBase;
		}

		@Override
		public int stepAt(int progress, boolean forward) {
			// The number of values per step, ignoring position and direction: 0 to 100 with step
			// 20 gives 5, and a step of 0 or a step larger than the range gives 1.
			return step <= 0 ? 1 : Math.max((max - min) / step, 1);
		}

		@Override
		public int toProgress(int value) {
			// toProgress and toValue are exact inverses of each other.
			return value - min;
		}

		@Override
		public int toValue(int progress) {
			return progress + min;
		}
	}

	// Maps [min, pivot] and [pivot, max] onto the two equal halves of the seek bar track
	public static class PivotMapping implements RangeMapping {
		private final int max;
		private final int min;
		private final int pivot;
		private final int span;
		private int step = 0;

		public PivotMapping(int min, int pivot, int max) {
			this.min = min;
			this.pivot = pivot;
			this.max = max;
			// The longer side sets the half-width, so the shorter side is stretched to the same
			// length of track.
			span = Math.max(pivot - min, max - pivot);
		}

		@Override
		public int getMax() {
			return max;
		}

		@Override
		public int getMin() {
			return min;
		}

		@Override
		public int getSpan() {
			return span * 2;
		}

		@Override
		public void setStep(int stepBase) {
			step = stepBase;
		}

		@Override
		public int stepAt(int progress, boolean forward) {
			if (step <= 0) return 1;
			// Step sizes for each side: with min -100, pivot 0, max 100 and step 20, both are 200
			// / 20 = 10.
			int negative = Math.max((pivot - min) * 2 / step, 1);
			int positive = Math.max((max - pivot) * 2 / step, 1);
			if (progress <= pivot - negative) return negative;
			if (progress >= pivot + positive) return positive;
			// Inside one step of the pivot, a step toward it lands exactly on it: from -5, forward
			// returns 5 to reach 0 and backward returns a full 10.
			if (progress < pivot) return forward ? pivot - progress : negative;
			if (progress > pivot) return forward ? positive : (progress - pivot);
			return forward ? positive : negative;
		}

		@Override
		public int toProgress(int value) {
			// With min 0, pivot 10 and max 100 the span is 90: value 5 maps to 90 - 5*90/10 = 45
			// and value 55 to 90 + 45*90/90 = 135. The double arithmetic keeps the product from
			// overflowing or truncating before the division.
			return (int) (value < pivot ? (span - (double) (pivot - value) * span / (pivot - min)) : (span + (double) (value - pivot) * span / (max - pivot)));
		}

		@Override
		public int toValue(int progress) {
			// Integer division truncates toward the pivot: with the same range, progress 45 gives
			// 10 - 45*10/90 = 5.
			return progress < span ? (pivot - (span - progress) * (pivot - min) / span) : (pivot + (progress - span) * (max - pivot) / span);
		}
	}
}
