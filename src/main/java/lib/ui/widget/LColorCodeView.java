/*
 * Shows a color as a filled swatch with a caption: the outer layout supplies an inset background
 * and hosts one inner view that paints the color, the text and a border. setColor and setEnabled
 * both go through updateColors, which picks black or white text by blending the color over white
 * and testing its HSV value, and paints gray while disabled. A caption given to setText sets the
 * text and widens the inner view to fit it. With no caption, the text follows the color's hex
 * code.
 */
package lib.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.iudesk.android.photo.editos.R;

import java.util.Locale;

import lib.widget.ViewUtils;
import util.ResourceUtils;

public class LColorCodeView extends LinearLayout {

	/**
	 * Caption from setText; while it is null, updateColors writes the hex code into the swatch
	 * instead.
	 */
	private String text;
	private int color;
	private float hsv[] = new float[3];
	private ColorSwatchView swatch;
	
	public LColorCodeView(Context context) {
		super(context);
		initView(context);
	}
	
	public LColorCodeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	private void initView(Context context) {
		Drawable background;
		setOrientation(HORIZONTAL);
		setMinimumHeight(ViewUtils.toolbarHeight(context));
		int padding = ResourceUtils.dp(context, 2);
		background = ResourceUtils.drawableNamed(context, "colorcodeview");
		setBackground(new InsetDrawable(background, padding, padding, padding, padding));
		addView(swatch = new ColorSwatchView(context), new LayoutParams(-1, -1));
	}
	
	private void updateColors(boolean enabled) {
		// The disabled state paints opaque gray, though a hex caption still names the stored
		// color.
		int bg = enabled? color : 0xff808080;
		
		if (text == null) {
			swatch.updateText(String.format(Locale.US, "#%08X", color));
		}
		
		// Blend the color over white and pick a text color that contrasts with it
		int alpha = Color.alpha(bg), r = Color.red(bg), g = Color.green(bg), b = Color.blue(bg);
		// Each channel is (a*255 + alpha*c) >> 8, the color composited over white;
		// half-transparent red 0x80FF0000 gives red 254, and green and blue 126.
		final int a = 255 - alpha;
		int white = Color.argb(255, (a * 255 + alpha * r) >> 8, (a * 255 + alpha * g) >> 8, (a * 255 + alpha * b) >> 8);
		Color.colorToHSV(white, hsv);
		// Despite its name, black holds white when the blended value is below 0.5, so dark colors
		// get white text and light colors get black text.
		final int black = hsv[2] < 0.5f? 0xffffffff : 0xff000000;
		// Disabled text keeps the chosen RGB at alpha 0x80.
		int text = enabled? black : (0xffffff & black) | 0x80000000;
		
		swatch.setColors(text, bg);
	}
	
	public int getColor() {
		return color;
	}
	
	public void setColor(int color) {
		this.color = color;
		updateColors(isEnabled());
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// Colors are updated from the argument before super stores it, because isEnabled() would
		// still return the old state at this point.
		updateColors(enabled);
		swatch.setEnabled(enabled);
		super.setEnabled(enabled);
	}
	
	public void setMinimumInnerWidth(int width) {
		swatch.setMinimumWidth(width);
	}

	@Override
	public void setSelected(boolean selected) {
		swatch.setSelected(selected);
		super.setSelected(selected);
	}

	public void setSmallFontEnabled(boolean enabled) {
		swatch.setSmallFont(enabled);
	}
	
	public void setText(String text) {
		this.text = text;
		// A null caption leaves the swatch's current text and width as they are; the hex code
		// returns only on the next updateColors call.
		if (text != null) {
			swatch.applyText(text);
		}
		this.postInvalidate();
	}
	
	/**
	 * Inner view that draws the background, the clipped text and the border. Its width never drops
	 * below that of a '#' plus nine characters measured at the normal size.
	 */
	private static class ColorSwatchView extends View {
		private String text;
		private int textColor;
		private int backgroundColor;
		private boolean smallFontEnabled = true;
		private final int padding;
		private final int minTextWidth;
		private final int smallTextSize;
		private final int textSize;
		private final Paint paint;
		private final Rect textBounds;
		private int selectedColor;
		
		public ColorSwatchView(Context context) {
			super(context);
			textSize = ResourceUtils.dimen(context, R.dimen.base_text_size);
			smallTextSize = ResourceUtils.dimen(context, R.dimen.base_text_small_size);
			
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(false);
			paint.setFilterBitmap(true);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(textSize);
			paint.setStrokeWidth(ResourceUtils.dpFloat(context, 1));
			
			textBounds = new Rect();
			paint.getTextBounds("#AAAAAAAAA", 0, 10, textBounds);
			minTextWidth = textBounds.width();
			padding = ResourceUtils.dp(context, 2);
			
			setMinimumWidth(minTextWidth);
			selectedColor = ResourceUtils.themeColor(context, R.attr.colorAccent);
		}
		
		public void updateText(String text) {
			// Two nulls, or two equal strings, count as unchanged, so no redraw is requested.
			boolean same = text != null && this.text != null && text.equals(this.text);
			if (text == null && this.text == null) {
				same = true;
			}
			if (!same) {
				this.text = text;
				invalidate();
			}
		}
		
		public void setColors(int textColor, int backgroundColor) {
			if (textColor != this.textColor || backgroundColor != this.backgroundColor) {
				this.textColor = textColor;
				this.backgroundColor = backgroundColor;
				invalidate();
			}
		}
		
		/**
		 * The minimum width becomes the larger of the caption's measured width and minTextWidth,
		 * and the view always redraws.
		 */
		public void applyText(String text) {
			this.text = text;
			
			if (text != null) {
				paint.getTextBounds(text, 0, text.length(), textBounds);
				
				int textWidth = textBounds.width();
				if (textWidth > minTextWidth) {
					setMinimumWidth(textWidth);
				} else {
					setMinimumWidth(minTextWidth);
				}
			} else {
				setMinimumWidth(minTextWidth);
			}
			
			invalidate();
		}
		
		public void setSmallFont(boolean small) {
			if (small != smallFontEnabled) {
				smallFontEnabled = small;
				postInvalidate();
			}
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			final int width = getWidth();
			final int height = getHeight();
			
			paint.setColor(backgroundColor);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(0, 0, width, height, paint);
			
			if (text != null && !text.isEmpty()) {
				int size = textSize;
				paint.setTextSize(size);
				paint.getTextBounds(this.text, 0, this.text.length(), textBounds);
				
				// The small size is used only when the normal-size text is wider than the padded
				// width; with small font off, overlong text is clipped instead.
				if (smallFontEnabled && width - padding * 2 < textBounds.width()) {
					size = smallTextSize;
					paint.setTextSize(size);
					paint.getTextBounds(this.text, 0, this.text.length(), textBounds);
				}
				
				canvas.save();
				canvas.clipRect(padding, 0, width - padding, height);

				// Center horizontally
				float x = textBounds.width() > width - padding * 2? padding : (width - textBounds.width()) / 2f;
				// Text wider than the padded area starts at the left padding instead of being
				// centered; subtracting the bounds' left and top turns the box position into the
				// baseline origin that drawText expects.
				float y = (height - textBounds.height()) / 2f;
				x -= textBounds.left;
				y -= textBounds.top;
				paint.setColor(textColor);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawText(this.text, x, y, paint);
				canvas.restore();
			}
			
			// The border takes the accent color only when the view is both enabled and selected.
			// It is inset by half the stroke width so the whole line lies inside the view.
			int stroke = isEnabled() && isSelected()?
				selectedColor : 0x80808080;
			paint.setColor(stroke);
			paint.setStyle(Paint.Style.STROKE);
			float sw = paint.getStrokeWidth() / 2f;
			canvas.drawRect(sw, sw, width - sw, height - sw, paint);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int w = ViewUtils.resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
			int h = ViewUtils.resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
			setMeasuredDimension(w, h);
		}
	}
}
