/*
 * Provides a static run method whose body does nothing when called.
 */
package app.pdf;

public abstract class NoOpRunner {
    public static void run() {
    }
}
