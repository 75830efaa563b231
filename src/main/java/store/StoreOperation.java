/*
 * Performs one read-modify-write on the state store and is meant to run inside runLocked, so the
 * lock covers the load, the task and the save. Storage and JSON failures are rethrown unchecked as
 * IllegalStateException, keeping the cause.
 */
package store;

import java.io.IOException;

import org.json.JSONException;

import app.activation.lease.ActivationState;
import app.activation.lease.ActivationStateStore;

/**
 * An operation on the state store, run under its lock: it loads the state, applies the task, saves
 * the result and returns true. A task that throws saves nothing. Kind 4 is the only kind in use,
 * so it is not kept.
 */
public final class StoreOperation implements s4.a_2 {
    public final ActivationStateStore store;
    public final s4.l_2 task;

    public StoreOperation(ActivationStateStore store, int kind, s4.l_2 task) {
        this.store = store;
        this.task = task;
    }

    @Override
    public final Object a() {
        try {
            // load returns null when no file exists, and that null is what the task receives.
            this.store.save((ActivationState) this.task.e(this.store.load()));
            return Boolean.TRUE;
        } catch (IOException | JSONException error) {
            throw new IllegalStateException("Activation state store failed", error);
        }
    }
}
