/*
 * Holds every persisted field of one device's activation as an immutable value, written whole to
 * JSON by toJson and read back by fromJson. Changes never modify a state; copy builds a new one
 * from an old state plus a bitmask, where a set bit keeps the old field and a clear bit takes the
 * value passed in, so callers such as the lease actions pass all 32 values but only the cleared
 * positions matter. The 32 fields use every bit of an int mask, so another field would need a
 * wider mask and new positions in copy, toJson and fromJson alike.
 */
package app.activation.lease;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored activation state. Fields stand in the order of the positions that copy() takes.
 */
public final class ActivationState {
    /**
     * Position 0 in copy; each field's position is its rank in this list, counting from zero.
     */
    public final String deviceId;
    public final String installationId;
    public final String shortCode;
    public final String packageName;
    public final String appVersionName;
    public final long appVersionCode;
    public final long createdAtMs;
    /**
     * The anchor fields, positions 7 to 9, are set together by StoreLeaseAction from one reading
     * of now, the elapsed time and the boot id, so they always describe the same moment.
     */
    public final long anchorWallTimeMs;
    public final long anchorElapsedRealtimeMs;
    public final String anchorBootId;
    /**
     * StoreLeaseAction stores the larger of this value and its own now, so a clock set backwards
     * cannot lower it.
     */
    public final long lastTrustedTimeMs;
    /**
     * Boxed so it can be null; a null is dropped from the JSON and comes back as null.
     */
    public final Boolean trialEligible;
    /**
     * StoreLeaseAction keeps the whole lease object here as JSON text, beside the fields it picks
     * out of it.
     */
    public final String leaseJson;
    public final String leaseJti;
    public final long leaseCounter;
    public final long revocationEpoch;
    public final String licenseId;
    /**
     * StoreLeaseAction sets this to active whenever it records a lease.
     */
    public final String status;
    public final Long entitlementExpiresAtMs;
    public final String activationType;
    public final String leaseKid;
    public final String devicePublicKeySha256;
    public final String blockedReason;
    public final Long blockedUntilMs;
    /**
     * Primitive, unlike the nullable expiry fields, so fromJson needs the key present.
     */
    public final long offlineUntilMs;
    /**
     * Written by ScheduleExpiryAction; StoreLeaseAction leaves it unchanged.
     */
    public final Long leaseExpiryAtMs;
    public final long lastServerTimeMs;
    /**
     * Set together with bootElapsedRealtimeMs, to the same boot id and elapsed time as the anchor,
     * whenever a lease is stored.
     */
    public final String bootId;
    public final long bootElapsedRealtimeMs;
    public final String lastFailureKind;
    public final String lastFailureClass;
    /**
     * Position 31, the sign bit of copy's mask.
     */
    public final int failureCount;

    /**
     * Stores each argument as given, with no checks; any reference field may be null.
     */
    public ActivationState(
            String deviceId, String installationId, String shortCode, String packageName,
            String appVersionName, long appVersionCode, long createdAtMs, long anchorWallTimeMs,
            long anchorElapsedRealtimeMs, String anchorBootId, long lastTrustedTimeMs,
            Boolean trialEligible, String leaseJson, String leaseJti, long leaseCounter,
            long revocationEpoch, String licenseId, String status, Long entitlementExpiresAtMs,
            String activationType, String leaseKid, String devicePublicKeySha256,
            String blockedReason, Long blockedUntilMs, long offlineUntilMs, Long leaseExpiryAtMs,
            long lastServerTimeMs, String bootId, long bootElapsedRealtimeMs,
            String lastFailureKind, String lastFailureClass, int failureCount) {
        this.deviceId = deviceId;
        this.installationId = installationId;
        this.shortCode = shortCode;
        this.packageName = packageName;
        this.appVersionName = appVersionName;
        this.appVersionCode = appVersionCode;
        this.createdAtMs = createdAtMs;
        this.anchorWallTimeMs = anchorWallTimeMs;
        this.anchorElapsedRealtimeMs = anchorElapsedRealtimeMs;
        this.anchorBootId = anchorBootId;
        this.lastTrustedTimeMs = lastTrustedTimeMs;
        this.trialEligible = trialEligible;
        this.leaseJson = leaseJson;
        this.leaseJti = leaseJti;
        this.leaseCounter = leaseCounter;
        this.revocationEpoch = revocationEpoch;
        this.licenseId = licenseId;
        this.status = status;
        this.entitlementExpiresAtMs = entitlementExpiresAtMs;
        this.activationType = activationType;
        this.leaseKid = leaseKid;
        this.devicePublicKeySha256 = devicePublicKeySha256;
        this.blockedReason = blockedReason;
        this.blockedUntilMs = blockedUntilMs;
        this.offlineUntilMs = offlineUntilMs;
        this.leaseExpiryAtMs = leaseExpiryAtMs;
        this.lastServerTimeMs = lastServerTimeMs;
        this.bootId = bootId;
        this.bootElapsedRealtimeMs = bootElapsedRealtimeMs;
        this.lastFailureKind = lastFailureKind;
        this.lastFailureClass = lastFailureClass;
        this.failureCount = failureCount;
    }

    /**
     * Returns a copy in which field i keeps the state's value when bit i of mask is set, and
     * takes the given value when it is clear.
     */
    public static ActivationState copy(
            ActivationState state, String deviceId, String installationId, String shortCode,
            String packageName, String appVersionName, long appVersionCode, long createdAtMs,
            long anchorWallTimeMs, long anchorElapsedRealtimeMs, String anchorBootId,
            long lastTrustedTimeMs, Boolean trialEligible, String leaseJson, String leaseJti,
            long leaseCounter, long revocationEpoch, String licenseId, String status,
            Long entitlementExpiresAtMs, String activationType, String leaseKid,
            String devicePublicKeySha256, String blockedReason, Long blockedUntilMs,
            long offlineUntilMs, Long leaseExpiryAtMs, long lastServerTimeMs, String bootId,
            long bootElapsedRealtimeMs, String lastFailureKind, String lastFailureClass,
            int failureCount, int mask) {
        // Example: mask ~(1 << 25), as ScheduleExpiryAction passes, keeps 31 fields and takes only
        // leaseExpiryAtMs; mask 0 takes every argument, and mask -1 returns a state equal to the
        // old one.
        return new ActivationState(
                keeps(mask, 0) ? state.deviceId : deviceId,
                keeps(mask, 1) ? state.installationId : installationId,
                keeps(mask, 2) ? state.shortCode : shortCode,
                keeps(mask, 3) ? state.packageName : packageName,
                keeps(mask, 4) ? state.appVersionName : appVersionName,
                keeps(mask, 5) ? state.appVersionCode : appVersionCode,
                keeps(mask, 6) ? state.createdAtMs : createdAtMs,
                keeps(mask, 7) ? state.anchorWallTimeMs : anchorWallTimeMs,
                keeps(mask, 8) ? state.anchorElapsedRealtimeMs : anchorElapsedRealtimeMs,
                keeps(mask, 9) ? state.anchorBootId : anchorBootId,
                keeps(mask, 10) ? state.lastTrustedTimeMs : lastTrustedTimeMs,
                keeps(mask, 11) ? state.trialEligible : trialEligible,
                keeps(mask, 12) ? state.leaseJson : leaseJson,
                keeps(mask, 13) ? state.leaseJti : leaseJti,
                keeps(mask, 14) ? state.leaseCounter : leaseCounter,
                keeps(mask, 15) ? state.revocationEpoch : revocationEpoch,
                keeps(mask, 16) ? state.licenseId : licenseId,
                keeps(mask, 17) ? state.status : status,
                keeps(mask, 18) ? state.entitlementExpiresAtMs : entitlementExpiresAtMs,
                keeps(mask, 19) ? state.activationType : activationType,
                keeps(mask, 20) ? state.leaseKid : leaseKid,
                keeps(mask, 21) ? state.devicePublicKeySha256 : devicePublicKeySha256,
                keeps(mask, 22) ? state.blockedReason : blockedReason,
                keeps(mask, 23) ? state.blockedUntilMs : blockedUntilMs,
                keeps(mask, 24) ? state.offlineUntilMs : offlineUntilMs,
                keeps(mask, 25) ? state.leaseExpiryAtMs : leaseExpiryAtMs,
                keeps(mask, 26) ? state.lastServerTimeMs : lastServerTimeMs,
                keeps(mask, 27) ? state.bootId : bootId,
                keeps(mask, 28) ? state.bootElapsedRealtimeMs : bootElapsedRealtimeMs,
                keeps(mask, 29) ? state.lastFailureKind : lastFailureKind,
                keeps(mask, 30) ? state.lastFailureClass : lastFailureClass,
                keeps(mask, 31) ? state.failureCount : failureCount);
    }

    /**
     * For position 31, 1 << 31 is Integer.MIN_VALUE, and the AND is still nonzero when that bit is
     * set, so the test holds for failureCount too; Java uses only the low five bits of a shift
     * count, so position 32 would test bit 0.
     */
    private static boolean keeps(int mask, int position) {
        return (mask & (1 << position)) != 0;
    }

    /**
     * Null fields are left out of the object.
     */
    public JSONObject toJson() throws JSONException {
        // org.json's put removes a key whose value is null, which is how the nullable fields drop
        // out; the key names must match the ones fromJson reads.
        return new JSONObject()
                .put("deviceId", deviceId)
                .put("installationId", installationId)
                .put("shortCode", shortCode)
                .put("packageName", packageName)
                .put("appVersionName", appVersionName)
                .put("appVersionCode", appVersionCode)
                .put("createdAtMs", createdAtMs)
                .put("anchorWallTimeMs", anchorWallTimeMs)
                .put("anchorElapsedRealtimeMs", anchorElapsedRealtimeMs)
                .put("anchorBootId", anchorBootId)
                .put("lastTrustedTimeMs", lastTrustedTimeMs)
                .put("trialEligible", trialEligible)
                .put("leaseJson", leaseJson)
                .put("leaseJti", leaseJti)
                .put("leaseCounter", leaseCounter)
                .put("revocationEpoch", revocationEpoch)
                .put("licenseId", licenseId)
                .put("status", status)
                .put("entitlementExpiresAtMs", entitlementExpiresAtMs)
                .put("activationType", activationType)
                .put("leaseKid", leaseKid)
                .put("devicePublicKeySha256", devicePublicKeySha256)
                .put("blockedReason", blockedReason)
                .put("blockedUntilMs", blockedUntilMs)
                .put("offlineUntilMs", offlineUntilMs)
                .put("leaseExpiryAtMs", leaseExpiryAtMs)
                .put("lastServerTimeMs", lastServerTimeMs)
                .put("bootId", bootId)
                .put("bootElapsedRealtimeMs", bootElapsedRealtimeMs)
                .put("lastFailureKind", lastFailureKind)
                .put("lastFailureClass", lastFailureClass)
                .put("failureCount", failureCount);
    }

    /**
     * isNull is true both for a missing key and for a JSON null, so the nullable fields survive a
     * round trip through toJson; the primitive fields use getLong and getInt, which throw
     * JSONException when a key is absent, so an incomplete file fails to load instead of falling
     * back to zero.
     */
    public static ActivationState fromJson(JSONObject json) throws JSONException {
        return new ActivationState(
                string(json, "deviceId"),
                string(json, "installationId"),
                string(json, "shortCode"),
                string(json, "packageName"),
                string(json, "appVersionName"),
                json.getLong("appVersionCode"),
                json.getLong("createdAtMs"),
                json.getLong("anchorWallTimeMs"),
                json.getLong("anchorElapsedRealtimeMs"),
                string(json, "anchorBootId"),
                json.getLong("lastTrustedTimeMs"),
                json.isNull("trialEligible") ? null : json.getBoolean("trialEligible"),
                string(json, "leaseJson"),
                string(json, "leaseJti"),
                json.getLong("leaseCounter"),
                json.getLong("revocationEpoch"),
                string(json, "licenseId"),
                string(json, "status"),
                nullableLong(json, "entitlementExpiresAtMs"),
                string(json, "activationType"),
                string(json, "leaseKid"),
                string(json, "devicePublicKeySha256"),
                string(json, "blockedReason"),
                nullableLong(json, "blockedUntilMs"),
                json.getLong("offlineUntilMs"),
                nullableLong(json, "leaseExpiryAtMs"),
                json.getLong("lastServerTimeMs"),
                string(json, "bootId"),
                json.getLong("bootElapsedRealtimeMs"),
                string(json, "lastFailureKind"),
                string(json, "lastFailureClass"),
                json.getInt("failureCount"));
    }

    /**
     * Turns a missing or JSON-null key into null instead of letting getString throw.
     */
    private static String string(JSONObject json, String name) throws JSONException {
        return json.isNull(name) ? null : json.getString(name);
    }

    /**
     * Same rule as string, boxed so that an absent value can be null.
     */
    private static Long nullableLong(JSONObject json, String name) throws JSONException {
        return json.isNull(name) ? null : Long.valueOf(json.getLong(name));
    }
}
