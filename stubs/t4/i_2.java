package t4;

import java.util.Objects;

/**
 * Stand-in for the shrunk Kotlin runtime's intrinsic equality check.
 */
public final class i_2 {
    /**
     * Null-safe equality; arrays compare by content.
     */
    public static boolean a(Object first, Object second) {
        // Kotlin's areEqual compares arrays by reference instead.
        return Objects.deepEquals(first, second);
    }
}
