/*
 * Receives a text object and a changed flag; reset passes true.
 */
package shape;

public abstract class PathCallback {
    public abstract void onPath(TextGraphicObject textGraphicObject, boolean changed);
}
