/*
 * Declares an empty abstract base type with no fields or methods.
 */
package app.activity;

public abstract class AbstractBaseTool {
}
