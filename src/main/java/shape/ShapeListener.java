/*
 * A callback type with one method that receives a SelectableItem whose shape has changed.
 */
package shape;

public abstract class ShapeListener {
    public abstract void onShapeChanged(SelectableItem shape);
}
