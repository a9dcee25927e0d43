/*
 * Provides a static cleanup method whose body does nothing when called.
 */
package app.pdf;

public abstract class NoOpCleanup {
    public static void cleanup() {
    }
}
