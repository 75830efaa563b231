package s4;

/**
 * Stand-in for the shrunk Kotlin runtime's one-argument function type.
 */
public interface l_2 {
    Object e(Object argument);
}
