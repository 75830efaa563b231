/*
 * Immutable carrier of the values taken from a lease once it has been verified. StoreLeaseAction
 * copies jti, counter, revocation epoch, entitlement expiry, activation type and offline window
 * into the state; notBeforeMs and requiredAppVersionCode are not stored there.
 */
package app.activation.lease;

/**
 * The checked fields of a verified lease. A null entitlement expiry means none.
 */
public final class LeaseData {
    public final String activationType;
    public final long notBeforeMs;
    public final Long entitlementExpiresAtMs;
    public final long offlineUntilMs;
    public final long leaseCounter;
    public final long revocationEpoch;
    public final long requiredAppVersionCode;
    public final String jti;

    public LeaseData(String activationType, long notBeforeMs, Long entitlementExpiresAtMs, long offlineUntilMs,
            long leaseCounter, long revocationEpoch, long requiredAppVersionCode, String jti) {
        this.activationType = activationType;
        this.notBeforeMs = notBeforeMs;
        this.entitlementExpiresAtMs = entitlementExpiresAtMs;
        this.offlineUntilMs = offlineUntilMs;
        this.leaseCounter = leaseCounter;
        this.revocationEpoch = revocationEpoch;
        this.requiredAppVersionCode = requiredAppVersionCode;
        this.jti = jti;
    }
}
