package c5;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Stand-in for the shrunk coroutines library's launcher.
 */
public final class t_2 {
    /**
     * Runs the block on the scope's background thread and returns its job. The context and the
     * start mode are not used.
     */
    public static x0_2 h(ExecutorService scope, Object context, s4.l_2 block, int start) {
        Future<?> running = scope.submit(() -> block.e(scope));
        return () -> !running.isDone();
    }
}
