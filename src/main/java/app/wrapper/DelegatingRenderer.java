package app.wrapper;

import render.DocumentSource;
import render.Renderer;

/**
 * Forwards each lifecycle call to a delegate that can be swapped. Every call except cancel takes
 * the same lock as setDelegate, so the delegate cannot be replaced during a forwarded call; cancel
 * reads the delegate under that lock but forwards outside it, so it can reach a delegate that is
 * still rendering. Calls made while no delegate is set are dropped silently.
 */
public abstract class DelegatingRenderer extends Renderer {
    private final Object lock = new Object();
    private Renderer delegate;

    public final void setDelegate(Renderer delegate) {
        synchronized (lock) {
            this.delegate = delegate;
        }
    }

    @Override
    public final void renderPage() {
        synchronized (lock) {
            if (delegate != null) {
                delegate.renderPage();
            }
        }
    }

    @Override
    public final void release() {
        synchronized (lock) {
            if (delegate != null) {
                delegate.release();
            }
        }
    }

    @Override
    public void load(DocumentSource source) {
        synchronized (lock) {
            if (delegate != null) {
                delegate.load(source);
            }
        }
    }

    @Override
    public final void pause() {
        synchronized (lock) {
            if (delegate != null) {
                delegate.pause();
            }
        }
    }

    @Override
    public void resume() {
        synchronized (lock) {
            if (delegate != null) {
                delegate.resume();
            }
        }
    }

    @Override
    public final void cancel() {
        Renderer current;
        synchronized (lock) {
            current = delegate;
        }
        if (current != null) {
            current.cancel();
        }
    }
}
