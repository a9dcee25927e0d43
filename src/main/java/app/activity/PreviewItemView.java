/*
 * Shows a checkable grid cell with a thumbnail above a centered label, sized from one of two
 * presets: index 0 selects the smaller one and any other value the larger. computeLayout turns the
 * preset into pixel sizes, a text size and a line count; bind applies them only when the preset or
 * the expanded flag changes, and in collapsed mode hides the thumbnail so only the label remains.
 * The static itemSize and itemArea give the density-scaled cell size and area, so callers can plan
 * a grid before any view exists, and SpacingDecoration adds fixed gaps around each item.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.drawable.TintedDrawable;
import lib.widget.ViewUtils;
import res.ColorIds;
import util.ResourceUtils;

class PreviewItemView extends LinearLayout {
    private final ThumbnailView thumb;
    private final TextView label;
    private final LinearLayout container;
    private final LayoutParams imageParams;
    private final LayoutParams labelParams;
    /**
     * Starts at -1 so that the first bind with a real preset index recomputes the layout.
     */
    private int sizeIndex = -1;
    private boolean expanded = true;
    /**
     * Reused buffer that computeLayout fills whenever bind detects a change.
     */
    private final ItemSize sizeInfo = new ItemSize();

    /**
     * Pixel results of computeLayout; bind uses cellWidth as the expanded container height,
     * textWidth as the collapsed height and padding as the text size.
     */
    private static class ItemSize {
        int scaledWidth;
        int scaledHeight;
        int baseWidth;
        int cellWidth;
        int textWidth;
        int cellHeight;
        int padding;
        int maxLines;
    }

    public static class SpacingDecoration extends RecyclerView.ItemDecoration {
        private final int sideSpacing;
        private final int bottomSpacing;

        public SpacingDecoration(Context context) {
            sideSpacing = ResourceUtils.dpToPx(context, 4);
            bottomSpacing = ResourceUtils.dpToPx(context, 8);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // 4dp on the left and right, 8dp below, nothing above.
            outRect.set(sideSpacing, 0, sideSpacing, bottomSpacing);
        }
    }

    public PreviewItemView(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        TintedDrawable background = new TintedDrawable(context);
        background.setStrokeWidth(ResourceUtils.dpToPx(context, 2));
        background.setTintList(ResourceUtils.getColorStateList(context, ColorIds.border));
        setBackground(background);
        imageParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container, imageParams);
        thumb = new ThumbnailView(context);
        thumb.setCheckable(true);
        container.addView(thumb, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0F));
        label = ViewUtils.createTextViewWithGravity(context, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        labelParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        container.addView(label, labelParams);
    }

    public void setBitmap(Bitmap bitmap) {
        thumb.setBitmap(bitmap);
    }

    public void setChecked(boolean checked) {
        thumb.setChecked(checked);
    }

    public void setLabel(CharSequence text) {
        label.setText(text);
    }

    public void bind(int sizeIndex, boolean expanded) {
        // Skips the relayout when nothing changed, as happens when a recycled view is bound again
        // with the same settings.
        if (this.sizeIndex != sizeIndex || this.expanded != expanded) {
            this.sizeIndex = sizeIndex;
            this.expanded = expanded;
            computeLayout(getContext(), this.sizeIndex, sizeInfo);
            imageParams.width = sizeInfo.baseWidth;
            // The expanded height holds both thumbnail and label; the collapsed height fits only
            // the label's lines.
            imageParams.height = this.expanded ? sizeInfo.cellWidth : sizeInfo.textWidth;
            container.setLayoutParams(imageParams);
            thumb.setVisibility(this.expanded ? VISIBLE : GONE);
            thumb.setImageSize(0, sizeInfo.cellHeight);
            thumb.setTextSizePx(sizeInfo.padding);
            // The collapsed label fills the container height so its center gravity also centers
            // the text vertically.
            labelParams.height = this.expanded ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT;
            label.setLayoutParams(labelParams);
            ViewUtils.setTextSizePx(label, sizeInfo.padding);
            label.setMaxLines(sizeInfo.maxLines);
        }
    }

    /**
     * Uses the same presets as computeLayout but returns the area of the scaled preset alone,
     * without computeLayout's minimum-height adjustments.
     */
    public static int itemArea(Context context, int sizeIndex) {
        int baseWidth;
        int baseHeight;
        if (sizeIndex == 0) {
            baseWidth = ResourceUtils.dpToPx(context, 64);
            baseHeight = ResourceUtils.dpToPx(context, 42);
        } else {
            baseWidth = ResourceUtils.dpToPx(context, 80);
            baseHeight = ResourceUtils.dpToPx(context, 80);
        }
        Size size = scaledSize(context, baseWidth, baseHeight);
        return size.getWidth() * size.getHeight();
    }

    public static Size itemSize(Context context, int sizeIndex) {
        ItemSize info = new ItemSize();
        computeLayout(context, sizeIndex, info);
        return new Size(info.scaledWidth, info.scaledHeight);
    }

    private static void computeLayout(Context context, int sizeIndex, ItemSize info) {
        int baseWidth;
        int baseHeight;
        int padding;
        int maxLines;
        if (sizeIndex == 0) {
            baseWidth = ResourceUtils.dpToPx(context, 64);
            baseHeight = ResourceUtils.dpToPx(context, 42);
            padding = ResourceUtils.spToPx(context, 10);
            maxLines = 2;
        } else {
            baseWidth = ResourceUtils.dpToPx(context, 80);
            baseHeight = ResourceUtils.dpToPx(context, 80);
            padding = ResourceUtils.spToPx(context, 12);
            maxLines = 3;
        }
        Size scaledSize = scaledSize(context, baseWidth, baseHeight);
        int minimumHeight = ViewUtils.getMinHeight(context);
        int sideSpacing = ResourceUtils.dpToPx(context, 12);
        // Both floors derive from the platform minimum height less 12dp; the expanded floor spans
        // two minimum heights.
        int cellWidth = minimumHeight * 2 - sideSpacing;
        int textWidth = minimumHeight - sideSpacing;
        int verticalPadding = padding * 2;
        int expandedHeight = baseHeight + verticalPadding;
        // If the preset height plus twice the text size is below the floor, the image grows to
        // fill it; otherwise the floor rises to match. Example: floor 84, text 10: 42 + 20 = 62 <
        // 84, so baseHeight becomes 64.
        if (expandedHeight < cellWidth) {
            baseHeight = cellWidth - verticalPadding;
        } else {
            cellWidth = expandedHeight;
        }
        // cellHeight adds one text size to the image height.
        int cellHeight = baseHeight + padding;
        // Scale the cell so its area matches the density-scaled preview area
        double ratio = Math.sqrt((float) scaledSize.getWidth() * scaledSize.getHeight() / ((float) baseWidth * cellHeight));
        // Floored at 1 so a very small ratio never yields a zero-sized item.
        info.scaledWidth = (int) Math.max(baseWidth * ratio, 1.0);
        info.scaledHeight = (int) Math.max(cellHeight * ratio, 1.0);
        info.baseWidth = baseWidth;
        info.cellWidth = cellWidth;
        // The collapsed height fits maxLines plus half a line at the text size: text 10 with 2
        // lines gives 25, unless textWidth is larger.
        info.textWidth = Math.max(Math.round(padding * (maxLines + 0.5F)), textWidth);
        info.cellHeight = cellHeight;
        info.padding = padding;
        info.maxLines = maxLines;
    }

    private static Size scaledSize(Context context, int width, int height) {
        float density = ResourceUtils.getDensity(context);
        // The scale is half the density clamped to [1, 2]: density 3 gives 1.5, density 1 gives 1,
        // density 5 gives 2. Sizes are divided by it and rounded to the nearest pixel.
        float scale = Math.min(Math.max(density / 2.0F, 1.0F), 2.0F);
        return new Size((int) (width / scale + 0.5F), (int) (height / scale + 0.5F));
    }
}
