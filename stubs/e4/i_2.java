package e4;

/**
 * Stand-in for the shrunk Kotlin runtime's unit value.
 */
public final class i_2 {
    public static final i_2 a = new i_2();

    private i_2() {
    }
}
