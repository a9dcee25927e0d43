/*
 * Shows a vertical content column of images and text inside a frame, with a check icon in the top
 * end corner that appears only while the item is checked. Optional start and end views float over
 * the top corners. While checked, the end view moves down by the icon's height so the two do not
 * overlap. Checking also marks the last added text view as selected and adds the checked drawable
 * state, so state-list drawables follow it. The alias methods at the end forward to the add
 * methods, so each call adds a new view.
 */
package lib.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import util.ResourceUtils;

public class CheckableItemView extends FrameLayout implements Checkable {
    private boolean checked;
    /**
     * Two layouts for the end view, built by addEndView. setChecked swaps between them.
     */
    private FrameLayout.LayoutParams checkedParams, normalParams;
    private final ImageView checkIcon;
    /**
     * padding is 1dp. iconSpace is the vertical room the check icon takes: its drawable height
     * plus padding on both sides.
     */
    private final int iconSpace, padding;
    private final LinearLayout contentLayout;
    private final ColorStateList textColor;
    private View endView, startView;
    /**
     * Most recent view from addTextView. Its selected state follows checked.
     */
    private TextView textView;

    /**
     * Merged into the drawable state only while checked.
     */
    private static final int[] CHECKED_STATE = { android.R.attr.state_checked };

    public CheckableItemView(Context context) {
        this(context, null);
    }

    public CheckableItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckableItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        padding = ResourceUtils.dpToPx(context, 1);

        textColor = ResourceUtils.getColorStateList(context);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(padding, padding, padding, padding);
        addView(contentLayout,
                new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        checkIcon = ViewUtils.createRadioButton(context);
        Drawable d = ResourceUtils.getDrawable(context, res.DrawableIds.ic_check);
        checkIcon.setImageDrawable(d);
        checkIcon.setPadding(padding, padding, padding, padding);
        checkIcon.setVisibility(GONE);

        // Uses 32dp when the drawable is missing. For example, a 24px icon with padding of 2px
        // gives 24 + 4 = 28px.
        iconSpace = (d != null ? d.getIntrinsicHeight() : ResourceUtils.dpToPx(context, 32)) + (padding * 2);

        LayoutParams p = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.TOP | Gravity.END;
        p.topMargin = padding;
        p.setMarginEnd(p.topMargin);
        // Added after contentLayout, so the FrameLayout draws the icon above the content.
        addView(checkIcon, p);
    }

    /**
     * Each call adds the given view and rebuilds both params, and endView keeps only the latest
     * one. normalParams match the check icon's own position.
     */
    public void addEndView(View view) {
        endView = view;

        normalParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        normalParams.gravity = Gravity.TOP | Gravity.END;
        normalParams.topMargin = padding;
        normalParams.setMarginEnd(normalParams.topMargin);
        addView(endView, normalParams);

        // Used while checked, so the end view sits below the check icon
        checkedParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        checkedParams.gravity = Gravity.TOP | Gravity.END;
        // For example, padding 2px and iconSpace 28px give a top margin of 30px, just under the
        // icon.
        checkedParams.topMargin = padding + iconSpace;
        checkedParams.setMarginEnd(padding);
    }

    public void addStartView(View view) {
        startView = view;

        LayoutParams p = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.TOP | Gravity.START;
        p.topMargin = padding;
        p.setMarginStart(p.topMargin);
        addView(startView, p);
    }

    /**
     * Height 0 with weight 1 makes images share the column's remaining height equally, while text
     * rows keep their wrapped height.
     */
    public ImageView addImageView() {
        ImageView imageView = ViewUtils.createRadioButton(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        contentLayout.addView(imageView,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        1.0f));
        return imageView;
    }

    public ImageView addImage(ImageView view) {
        contentLayout.addView(view,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        1.0f));
        return view;
    }

    /**
     * The text is neither clickable nor focusable, so touches go to this item. Its colour is the
     * state list read once in the constructor.
     */
    public TextView addTextView() {
        Context context = getContext();
        TextView textView = ViewUtils.createTextViewWithGravity(context, Gravity.CENTER_HORIZONTAL);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        textView.setClickable(false);
        textView.setFocusable(false);
        textView.setTextColor(textColor);
        LinearLayout.LayoutParams p =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = ResourceUtils.dpToPx(context, 2);
        p.topMargin = margin;
        p.bottomMargin = margin;
        p.leftMargin = margin;
        p.rightMargin = margin;
        contentLayout.addView(textView, p);
        this.textView = textView;
        return textView;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot so mergeDrawableStates has room for state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (checked) {
            mergeDrawableStates(drawableState, CHECKED_STATE);
        }

        return drawableState;
    }

    @Override
    public void setChecked(boolean checked) {
        // No-op when the value is unchanged, so refreshDrawableState runs only on a real change.
        if (this.checked != checked) {
            this.checked = checked;
            int _visibility = checked ? VISIBLE : GONE;
            // The end view's layout is swapped only when the icon's visibility actually flips.
            if (checkIcon.getVisibility() != _visibility) {
                checkIcon.setVisibility(_visibility);

                if (endView != null) {
                    endView.setLayoutParams(this.checked ? checkedParams : normalParams);
                }
            }

            if (textView != null) {
                textView.setSelected(this.checked);
            }

            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    // The methods above under the other names screens call them by.

    public ImageView setThumbView(ImageView view) {
        return addImage(view);
    }

    /**
     * Despite the getter name, this adds a new text view on every call and makes it the one
     * setChecked selects.
     */
    public TextView getTitleView() {
        return addTextView();
    }

    public void addHandle(View view) {
        addEndView(view);
    }

    public void addLabel(View view) {
        addStartView(view);
    }
}
