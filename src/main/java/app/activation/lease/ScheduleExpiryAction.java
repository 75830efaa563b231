/*
 * Update action for ActivationStateStore.update that changes only leaseExpiryAtMs.
 */
package app.activation.lease;

/**
 * Records the lease's expiry time in the state and keeps every other field.
 */
public final class ScheduleExpiryAction implements s4.l_2 {
    public final long timestampMs;

    public ScheduleExpiryAction(long timestampMs) {
        this.timestampMs = timestampMs;
    }

    /**
     * Only bit 25 is clear in the mask, so every placeholder null or zero is ignored, and the long
     * timestamp is boxed into the Long field.
     */
    @Override
    public final Object e(Object obj) {
        // Position 25 is leaseExpiryAtMs.
        return ActivationState.copy((ActivationState) obj, null, null, null, null, null, 0L, 0L, 0L, 0L, null, 0L,
                null, null, null, 0L, 0L, null, null, null, null, null, null, null, null, 0L, this.timestampMs, 0L,
                null, 0L, null, null, 0, ~(1 << 25));
    }
}
