/*
 * Persists the activation state for the whole app as one file: load reads and parses it, save
 * writes it to a sibling temporary file and renames that over it. A reader therefore sees either
 * the old content or the new, never half of it. update wraps load, change and save in a
 * StoreOperation and runs it through runLocked under a static lock, so read-modify-write steps
 * from different store instances cannot interleave; save on its own takes no lock.
 */
package app.activation.lease;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONException;
import org.json.JSONObject;

import store.StoreOperation;

/**
 * Keeps the activation state as one JSON file in the app's no-backup directory. The file is
 * replaced whole: the new content goes to a temporary file that is then renamed over it.
 */
public final class ActivationStateStore {
    // One lock for every store, since each LeaseManager makes its own store of the same file.
    private static final Object lock = new Object();
    /**
     * Fixed name in the no-backup directory, which Android leaves out of its automatic backups.
     */
    private final File file;

    public ActivationStateStore(Context context) {
        this.file = new File(context.getNoBackupFilesDir(), "activation_state.json");
    }

    /**
     * The stored state, or null when none is stored.
     */
    public ActivationState load() throws IOException, JSONException {
        // isFile is also false when a directory has that name, which likewise reads as no state.
        if (!this.file.isFile()) {
            return null;
        }
        String json = new String(Files.readAllBytes(this.file.toPath()), StandardCharsets.UTF_8);
        return ActivationState.fromJson(new JSONObject(json));
    }

    public void save(ActivationState state) throws IOException, JSONException {
        // The temporary file sits beside the target so the rename stays on one file system, which
        // an atomic move needs; a temporary file left by an earlier failed save is simply
        // overwritten.
        File temp = new File(this.file.getPath() + ".tmp");
        Files.write(temp.toPath(), state.toJson().toString().getBytes(StandardCharsets.UTF_8));
        Files.move(temp.toPath(), this.file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Loads the state, applies the action and saves the result, under the lock.
     */
    public void update(s4.l_2 action) {
        // An IOException or JSONException from load or save surfaces here as the
        // IllegalStateException that StoreOperation throws.
        runLocked(new StoreOperation(this, 4, action));
    }

    public Object runLocked(s4.a_2 operation) {
        // The lock is static, so this also serialises operations against every other store
        // instance; the result is whatever the operation returns.
        synchronized (lock) {
            return operation.a();
        }
    }
}
