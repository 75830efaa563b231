package a5;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the shrunk Kotlin runtime's sequence helpers.
 */
public final class m_2 {
    /**
     * A sequence over the iterator: iterating it consumes the iterator, so it can be iterated once.
     */
    public static Iterable L(Iterator iterator) {
        return () -> iterator;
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
