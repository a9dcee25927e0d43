/*
 * Provides a static hook method whose body does nothing when called.
 */
package app.pdf;

public abstract class NoOpHook {
    public static void hook() {
    }
}
