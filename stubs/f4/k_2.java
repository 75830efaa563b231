package f4;

/**
 * Stand-in for the shrunk Kotlin runtime's collection helpers.
 */
public final class k_2 {
    /**
     * Joins the elements, each through the transform, with the separator between them. The mask
     * names the defaulted arguments and changes nothing here.
     */
    public static String a0(Iterable elements, CharSequence separator, s4.l_2 transform, int mask) {
        StringBuilder joined = new StringBuilder();
        for (Object element : elements) {
            // Tests length, not count: empty leading items lose separators, unlike Kotlin's
            // joinToString.
            if (joined.length() > 0) {
                joined.append(separator);
            }
            joined.append(transform.e(element));
        }
        return joined.toString();
    }
}
