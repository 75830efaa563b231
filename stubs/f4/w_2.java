package f4;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the shrunk Kotlin runtime's set helpers.
 */
public final class w_2 {
    /**
     * A set of the elements in their order.
     */
    public static Set N(Object[] elements) {
        return new LinkedHashSet(Arrays.asList(elements));
    }
}
