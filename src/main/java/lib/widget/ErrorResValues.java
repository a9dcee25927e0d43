package lib.widget;

/**
 * The message entry points of ErrorReporter under the name some screens use.
 */
public abstract class ErrorResValues extends ErrorReporter {
}
