package c5;

/**
 * Stand-in for the shrunk coroutines library's job.
 */
public interface x0_2 {
    /**
     * True while the job runs.
     */
    boolean b();
}
