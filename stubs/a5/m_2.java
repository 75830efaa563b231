package a5;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the shrunk Kotlin runtime's sequence helpers.
 */
public final class m_2 {
    /**
     * A sequence that can be iterated once.
     */
    public static Iterable L(Iterator iterator) {
        boolean[] used = {false};
        return () -> {
            if (used[0]) {
                throw new IllegalStateException("This sequence can be consumed only once.");
            }
            used[0] = true;
            return iterator;
        };
    }

    /**
     * A set of the sequence's elements, in their order.
     */
    public static Set P(Iterable sequence) {
        Set set = new LinkedHashSet();
        for (Object element : sequence) {
            set.add(element);
        }
        return set;
    }
}
