package s4;

/**
 * Stand-in for the shrunk Kotlin runtime's no-argument function type.
 */
public interface a_2 {
    Object a();
}
