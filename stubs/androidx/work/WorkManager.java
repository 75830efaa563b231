package androidx.work;

import android.content.Context;

/**
 * Plain stand-in for the platform job scheduler (its AAR can't be put on a Maven class path). It
 * holds nothing scheduled, so cancelling changes nothing.
 */
public final class WorkManager {
    private static final WorkManager instance = new WorkManager();

    public static WorkManager getInstance(Context context) {
        return instance;
    }

    /**
     * Returns nothing here; WorkManager's own version returns an Operation.
     */
    public void cancelUniqueWork(String uniqueWorkName) {
    }
}
