// Stand-in for the ad SDK's background executor (the ad service is not part of this build).
package threads;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class ExecutorHolder {
    public static final Executor backgroundExecutor = Executors.newCachedThreadPool();

    private ExecutorHolder() {
    }
}
