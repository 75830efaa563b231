package e4;

/**
 * Stand-in for the shrunk Kotlin runtime's result helpers.
 */
public final class e_2 {
    /**
     * The throwable of a failed result, else null.
     */
    public static Throwable a(Object result) {
        return result instanceof d_2 ? ((d_2) result).exception : null;
    }
}
