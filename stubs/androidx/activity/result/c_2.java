package androidx.activity.result;

/**
 * Stand-in for a shrunk androidx helper that folds a string into a hash.
 */
public final class c_2 {
    public static int e(int hash, int multiplier, String value) {
        return (hash + value.hashCode()) * multiplier;
    }
}
