package w5;

/**
 * Stand-in for the shrunk Kotlin runtime's failed-result factory.
 */
public final class a_2 {
    public static Object n(Throwable exception) {
        return new e4.d_2(exception);
    }
}
