package e4;

/**
 * Stand-in for the shrunk Kotlin runtime's failed result, holding its throwable.
 */
public final class d_2 {
    public final Throwable exception;

    public d_2(Throwable exception) {
        this.exception = exception;
    }
}
