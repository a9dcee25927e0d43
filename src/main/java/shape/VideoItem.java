/*
 * Groups selectable items under one box: the children are kept in drawing order, the box is fitted
 * around their rotated bounds, and moves, scaling, origin and controller are passed on to them.
 * During a handle drag, beginTransform() records the box, then each onDrag() and the interaction
 * end map the children from that box onto the new one and record the new one, so the children
 * follow step by step. Copying, drawing and release walk the same child list.
 */
package shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * A group of objects made by grouping the selected ones. The children keep their own place on
 * the canvas; the group's bounds are the union of theirs. Moving or resizing the group moves or
 * stretches the children with it, and they are drawn in their order inside the group. A group
 * does not rotate.
 */
public class VideoItem extends SelectableItem {

    private final ArrayList<SelectableItem> children = new ArrayList<>();
    /**
     * The box the children were last laid out for; followBounds() maps from it and then replaces
     * it.
     */
    private final RectF startBounds = new RectF();
    /**
     * Reused rectangle, as is childBounds, so drag steps allocate nothing.
     */
    private final RectF newBounds = new RectF();
    private final RectF childBounds = new RectF();

    public VideoItem(Context context) {
        super(context);
        // the eight resize handles, no rotate handles
        setHandleMask(0xff);
    }

    /** Takes the children; with fitBounds the group is fitted around them. */
    public void setChildren(ArrayList items, boolean fitBounds) {
        // The previous children are dropped, and each new one is deselected so only the group
        // shows a selection.
        this.children.clear();
        for (Object o : items) {
            SelectableItem item = (SelectableItem) o;
            item.setSelected(false);
            this.children.add(item);
        }
        // A group with no area yet is fitted even without fitBounds, since followBounds() cannot
        // scale from a zero-size box.
        if (fitBounds || getAbsWidth() <= 0 || getAbsHeight() <= 0) {
            fitToChildren();
        }
    }

    /**
     * The children, in drawing order. A group keeps them also after ungrouping, so that undo can
     * bring it back.
     */
    public ArrayList getChildren(boolean forUngroup) {
        // A new list, so a caller that edits it does not change the group.
        return new ArrayList<>(this.children);
    }

    /**
     * Takes the union of the children's rotated bounds, so a rotated child still fits inside; with
     * no children the union stays the empty rectangle at (0, 0).
     */
    private void fitToChildren() {
        boolean first = true;
        RectF union = new RectF();
        for (SelectableItem item : this.children) {
            item.getRotatedBounds(this.childBounds);
            if (first) {
                union.set(this.childBounds);
                first = false;
            } else {
                union.union(this.childBounds);
            }
        }
        setBounds(union.left, union.top, union.right, union.bottom);
    }

    @Override
    public boolean canRotate() {
        return false;
    }

    @Override
    public boolean isRotateEnabled() {
        return false;
    }

    @Override
    public boolean isGroupItem() {
        return true;
    }

    @Override
    public void setOrigin(int originX, int originY) {
        // The origin and, below, the controller are passed to every child, so they match the
        // group's.
        super.setOrigin(originX, originY);
        for (SelectableItem item : this.children) {
            item.setOrigin(originX, originY);
        }
    }

    @Override
    public void setController(EdgeSnapper controller) {
        super.setController(controller);
        for (SelectableItem item : this.children) {
            item.setController(controller);
        }
    }

    @Override
    public void moveBy(float dx, float dy) {
        // The children move by the same amount as the group box.
        super.moveBy(dx, dy);
        for (SelectableItem item : this.children) {
            item.moveBy(dx, dy);
        }
    }

    @Override
    public void scaleBounds(float ratio) {
        super.scaleBounds(ratio);
        for (SelectableItem item : this.children) {
            item.scaleBounds(ratio);
        }
    }

    @Override
    public boolean beginTransform(float scale, float mx, float my, float cw, float ch, int mode) {
        // Recorded before the base class starts the drag, so the first followBounds() maps from
        // the box as it was.
        getSortedBounds(this.startBounds);
        return super.beginTransform(scale, mx, my, cw, ch, mode);
    }

    @Override
    public boolean onDrag(float scale, float x, float y) {
        boolean handled = super.onDrag(scale, x, y);
        // Runs after the base class has changed the bounds, so the children follow the box on each
        // drag step.
        followBounds();
        return handled;
    }

    @Override
    protected void onInteractionEnd(boolean hasResized) {
        super.onInteractionEnd(hasResized);
        followBounds();
    }

    /** Moves and stretches the children from the bounds they were laid out for to the current. */
    private void followBounds() {
        getSortedBounds(this.newBounds);
        RectF from = this.startBounds;
        // A box with no width or height would divide by zero, and an unchanged box leaves nothing
        // to do.
        if (from.width() <= 0 || from.height() <= 0 || from.equals(this.newBounds)) {
            return;
        }
        // From (0, 0, 100, 50) to (0, 0, 200, 50) gives sx 2 and sy 1, and a child at (10, 10, 30,
        // 20) goes to (20, 10, 60, 20).
        float sx = this.newBounds.width() / from.width();
        float sy = this.newBounds.height() / from.height();
        for (SelectableItem item : this.children) {
            item.copyBounds(this.childBounds);
            float l = this.newBounds.left + (this.childBounds.left - from.left) * sx;
            float t = this.newBounds.top + (this.childBounds.top - from.top) * sy;
            float r = this.newBounds.left + (this.childBounds.right - from.left) * sx;
            float b = this.newBounds.top + (this.childBounds.bottom - from.top) * sy;
            item.setBounds(l, t, r, b);
        }
        // The new box becomes the start of the next step, so each step scales only by its own
        // change.
        this.startBounds.set(this.newBounds);
    }

    @Override
    protected void drawContent(Canvas canvas, boolean realDraw, boolean forDirectUI, int flags, float alphaScale) {
        RectF bounds = copyBounds(new RectF());
        canvas.save();
        // The canvas is moved back by the group's top-left corner before the children draw
        // themselves with their own transforms.
        canvas.translate(-bounds.left, -bounds.top);
        for (SelectableItem item : this.children) {
            if (item.isVisible()) {
                canvas.save();
                // Each child gets its own save and restore so its transform does not reach the
                // next child; the group's alpha, 0 to 255, scales the child's, so 128 gives about
                // half.
                item.drawWithTransform(canvas, realDraw, forDirectUI, flags, alphaScale * getAlpha() / 255.0f);
                canvas.restore();
            }
        }
        canvas.restore();
    }

    @Override
    public void copyFrom(SelectableItem source) {
        super.copyFrom(source);
        if (source instanceof VideoItem) {
            this.children.clear();
            for (SelectableItem item : ((VideoItem) source).children) {
                // Children are copied one by one, so the copy shares no items with the source; a
                // child that gives no copy is left out.
                SelectableItem copy = item.createCopy(getContext());
                if (copy != null) {
                    this.children.add(copy);
                }
            }
        }
    }

    @Override
    public SelectableItem createCopy(Context context) {
        VideoItem copy = new VideoItem(context);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    public void release() {
        // The children are cleared too, since the group holds them.
        super.release();
        for (SelectableItem item : this.children) {
            item.clearProperties();
        }
    }
}
