package shape;

import android.graphics.Path;
import android.graphics.RectF;

/**
 * A class containing information about a shape.
 * <ul>
 *  <li><b>type:</b> The type of this shape (shape or text)
 *  <li><b>attributes:</b> The item's attributes if the {@link #type} field is
 *      either {@code shape} or {@code text}
 * </ul>
 */
public class ShapeInfo {
    /** The path of this shape. */
    public Path path;

    /** The bounding box of the shape. */
    public RectF bounds;

    /** This shape's type. */
    public String type;

    /**
     * The item's attributes if the {@link #type} field is either
     * {@code shape} or {@code text}.
     */
    public SettingsStore attributes;

    /**
     * {@code true} for text, otherwise whether the shape has a line path.
     */
    public boolean isFlagged;

    /** The radius of this shape's corners, at most the bounds' height. */
    public float radius;

    /**
     * Constructs a {@code ShapeInfo}.
     *
     * @param item The item whose shape to save
     * @param path The path of this shape
     * @param left The bounding rectangle's left
     * @param top The bounding rectangle's top
     * @param right The bounding rectangle's right
     * @param bottom The bounding rectangle's bottom
     * @param radius The radius of this shape's corners
     */
    public ShapeInfo(SelectableItem item, Path path, float left, float top,
            float right, float bottom, float radius) {
        // Determine attribute based on item
        if (item instanceof TextGraphicObject) {
            // Text is tested first, so a text item is always typed "text" even if it also matches
            // ShapeObject. An item of neither kind leaves type and attributes null and isFlagged
            // false.
            this.type = "text";
            this.attributes = item.createSnapshot();
            this.isFlagged = true;
        } else if (item instanceof ShapeObject) {
            this.type = "shape";
            this.attributes = item.createSnapshot();
            // For shapes, the flag mirrors hasLinePath.
            this.isFlagged = ((ShapeObject)item).hasLinePath();
        }

        // Copy path
        this.path = new Path();
        // The path is copied so later edits to the caller's path do not change this record.
        this.path.addPath(path);

        this.bounds = new RectF(left, top, right, bottom);
        // The radius is capped at the bounds height. For example, radius 30 with height 20 stores
        // 20.
        this.radius = Math.min(radius, bounds.height());
    }

    /**
     * Constructs a {@code ShapeInfo}.
     *
     * @param item The item whose shape to save
     * @param path The path of this shape
     * @param bounds The bounding rectangle
     * @param radius The radius of this shape's corners
     */
    public ShapeInfo(SelectableItem item, Path path, RectF bounds,
            float radius) {
        // Determine attribute based on item
        if (item instanceof TextGraphicObject) {
            this.type = "text";
            this.attributes = item.createSnapshot();
            this.isFlagged = true;
        } else if (item instanceof ShapeObject) {
            this.type = "shape";
            this.attributes = item.createSnapshot();
            this.isFlagged = ((ShapeObject)item).hasLinePath();
        }

        // Copy path
        this.path = new Path();
        this.path.addPath(path);

        // The bounds are copied so the caller's rectangle can change afterwards.
        this.bounds = new RectF(bounds);
        // The cap uses the caller's bounds, which at this point equal the copy.
        this.radius = Math.min(radius, bounds.height());
    }
}
