package e4;

/**
 * Stand-in for the shrunk Kotlin runtime's pair.
 */
public final class c_2 {
    /**
     * Equality is by identity, unlike Kotlin's data class Pair.
     */
    public final Object first;
    public final Object second;

    public c_2(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
