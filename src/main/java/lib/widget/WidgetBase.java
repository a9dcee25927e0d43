/*
 * An abstract base class with no members or behaviour.
 */
package lib.widget;

public abstract class WidgetBase {
}
