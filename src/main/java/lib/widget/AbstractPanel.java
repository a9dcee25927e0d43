/*
 * Abstract base type with no fields, constructors or methods of its own.
 */
package lib.widget;

public abstract class AbstractPanel {
}
