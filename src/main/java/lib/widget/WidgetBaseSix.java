/*
 * An empty abstract class in lib.widget that declares no members.
 */
package lib.widget;

public abstract class WidgetBaseSix
{
}
