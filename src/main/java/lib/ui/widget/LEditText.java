/*
 * Edit text whose measured height is its padding plus either the minimum height or the minimum
 * lines times the line height, raised to the suggested minimum, and whose width is the suggested
 * minimum; each is resolved against the parent's spec.
 */
package lib.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import lib.widget.ViewUtils;

public class LEditText extends AppCompatEditText {

	public LEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int height = getCompoundPaddingTop() + getCompoundPaddingBottom();
		int minHeight = getMinHeight();
		
		if (minHeight >= 0) {
			height += minHeight;
		} else {
			height += Math.max(0, getMinLines()) * getLineHeight();
		}
		
		int width = ViewUtils.resolveSize(getSuggestedMinimumWidth(), widthSpec);
		height = ViewUtils.resolveSize(Math.max(getSuggestedMinimumHeight(), height), heightSpec);
		setMeasuredDimension(width, height);
	}
}
