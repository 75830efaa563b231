package f4;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Stand-in for the shrunk Kotlin runtime's map helpers.
 */
public final class v_2 {
    /**
     * Initial capacity of a hash map that holds the given number of entries without growing.
     */
    public static int C(int expectedSize) {
        // Unlike Kotlin's mapCapacity, large sizes are not capped at Integer.MAX_VALUE; every size
        // of three or more takes the division.
        return expectedSize < 3 ? expectedSize + 1 : (int) (expectedSize / 0.75f + 1f);
    }

    /**
     * Puts every pair into the map.
     */
    public static void E(e4.c_2[] pairs, Map map) {
        for (e4.c_2 pair : pairs) {
            map.put(pair.first, pair.second);
        }
    }

    /**
     * The key's value; a missing key throws.
     */
    public static Object A(Object key, Map map) {
        Object value = map.get(key);
        if (value == null && !map.containsKey(key)) {
            throw new NoSuchElementException("Key " + key + " is missing in the map.");
        }
        return value;
    }

    /**
     * A map of the pairs in their order.
     */
    public static LinkedHashMap B(e4.c_2... pairs) {
        LinkedHashMap map = new LinkedHashMap(C(pairs.length));
        E(pairs, map);
        return map;
    }
}
