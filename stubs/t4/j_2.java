package t4;

/**
 * Stand-in for the shrunk Kotlin runtime's base class of function objects.
 */
public abstract class j_2 {
    /**
     * Arity is dropped; Kotlin's Lambda keeps it.
     */
    public j_2(int arity) {
    }
}
