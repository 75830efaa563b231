/*
 * Update action run by ActivationStateStore.update under the store lock once a lease has verified:
 * it takes the old state and returns one that carries the new lease. The parsed LeaseData supplies
 * the checked values, while license_id, kid and device_public_key_sha256 come straight from the
 * raw lease JSON.
 */
package app.activation.lease;

import org.json.JSONObject;

/**
 * Records a verified lease in the state, with now, the elapsed time and the boot id as the new
 * anchor. The last trusted time never moves backwards.
 */
public final class StoreLeaseAction implements s4.l_2 {
    public final JSONObject leaseObject;
    public final LeaseData lease;
    public final long now;
    public final String bootId;
    public final long elapsedRealtime;

    public StoreLeaseAction(JSONObject leaseObject, LeaseData lease, long now, String bootId, long elapsedRealtime) {
        this.leaseObject = leaseObject;
        this.lease = lease;
        this.now = now;
        this.bootId = bootId;
        this.elapsedRealtime = elapsedRealtime;
    }

    @Override
    public final Object e(Object obj) {
        ActivationState state = (ActivationState) obj;
        JSONObject lease = this.leaseObject;
        // Bits of the replaced fields: anchor and trusted time 7-10, lease 12-21, offline window 24,
        // boot 27-28. Every other field is kept.
        int replaced = 0b1_1001_0011_1111_1111_0111_1000_0000;
        // optString gives an empty string when a key is missing. The blocked fields,
        // leaseExpiryAtMs and the failure fields keep their bits set, so they carry over
        // unchanged. Example: old lastTrustedTimeMs 5000 and now 4000 keep 5000.
        return ActivationState.copy(state, null, null, null, null, null, 0L, 0L, this.now, this.elapsedRealtime,
                this.bootId, Math.max(state.lastTrustedTimeMs, this.now), null, lease.toString(), this.lease.jti,
                this.lease.leaseCounter, this.lease.revocationEpoch, lease.optString("license_id"), "active",
                this.lease.entitlementExpiresAtMs, this.lease.activationType, lease.optString("kid"),
                lease.optString("device_public_key_sha256"), null, null, this.lease.offlineUntilMs, null, 0L,
                this.bootId, this.elapsedRealtime, null, null, 0, ~replaced);
    }
}
