/*
 * Builds a horizontal strip of clickable items (text buttons, check boxes and icon buttons) inside
 * an inner container that wraps its content. Each add method first asks addDivider for a
 * separator, then creates the widget, adds it with weight 1 and returns it so the caller can
 * configure it further. addDivider only inserts a separator when dividers are enabled and the
 * container already holds a child, so separators fall between items. setDividerEnabled affects
 * only items added after it is called.
 */
package lib.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;

import res.DrawableIds;
import util.ResourceUtils;

public class ActionRow extends LinearLayout {
	/**
	 * Holds every added item and divider; the outer layout's only child is this container.
	 */
	private final LinearLayout container;
	private boolean dividerEnabled;

	public ActionRow(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.START);
		dividerEnabled = true;
		container = new LinearLayout(context);
		container.setOrientation(HORIZONTAL);
		container.setGravity(Gravity.CENTER_VERTICAL);
		// -2 is WRAP_CONTENT, so the strip is only as wide as its items.
		addView(container, new LayoutParams(-2, -2));
	}

	private void addDivider(Context context) {
		// Skipped for the first item, so a row of three buttons gets two dividers.
		if (!dividerEnabled || container.getChildCount() <= 0) return;
		DividerView divider = new DividerView(context);
		divider.setOrientation(LinearLayout.VERTICAL);
		divider.setDividerInsetRatio(0.5f);
		// Height -1 (MATCH_PARENT) makes the divider span the full height of the row.
		container.addView(divider, new LayoutParams(-2, -1));
	}

	public AppCompatButton addTextButton(String text, int drawable, OnClickListener l) {
		Context context = getContext();
		addDivider(context);
		AppCompatButton button = ViewUtils.createAppCompatWidget(context);
		button.setText(text);
		button.setSingleLine(true);
		button.setTypeface(Typeface.DEFAULT);
		ViewUtils.setUnderline(button, true);
		// A drawable id of 0 means the button has text only.
		if (drawable != 0) {
			button.setCompoundDrawablePadding(ResourceUtils.dp(context, 4));
			button.setCompoundDrawablesRelativeWithIntrinsicBounds(ResourceUtils.getDrawable(context, drawable), null, null, null);
		}
		button.setBackgroundResource(DrawableIds.itemBackground);
		button.setOnClickListener(l);
		// Weight 1 asks the button to share any spare width in the container equally with the
		// other items.
		container.addView(button, new LayoutParams(-2, -2, 1.0f));
		return button;
	}

	public CheckBox addCheckBox() {
		Context context = getContext();
		addDivider(context);
		AppCompatCheckBox checkBox = ViewUtils.createCenteredWidget(context);
		container.addView(checkBox, new LayoutParams(-2, -2, 1.0f));
		return checkBox;
	}

	public AppCompatImageButton addIconButton(OnClickListener l) {
		Context context = getContext();
		addDivider(context);
		AppCompatImageButton button = ViewUtils.createSpinner(context);
		button.setMinimumWidth(ResourceUtils.dp(context, 48));
		button.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.actionIcon));
		button.setBackgroundResource(DrawableIds.itemBackground);
		button.setOnClickListener(l);
		container.addView(button, new LayoutParams(-2, -2, 1.0f));
		return button;
	}

	public void setDividerEnabled(boolean enabled) {
		dividerEnabled = enabled;
	}

	// The methods above under the other names screens call them by.

	public AppCompatButton addAction(String text, int drawable, OnClickListener l) {
		return addTextButton(text, drawable, l);
	}
}
