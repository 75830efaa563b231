package androidx.lifecycle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the shrunk androidx lifecycle scope: every owner shares one background executor.
 */
public final class m0_2 {
    private static final ExecutorService scope = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "lifecycle-scope");
        thread.setDaemon(true);
        return thread;
    });

    public static ExecutorService d(Object owner) {
        return scope;
    }
}
