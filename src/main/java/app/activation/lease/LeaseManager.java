/*
 * Verifies signed lease JSON and manages the activation state it backs. parseLease checks the
 * exact key set, the device binding, the device key pair, time bounds per activation type and the
 * lease signature, then returns LeaseData. storeLease runs parseLease, then checks counter, epoch
 * and jti order against the stored state and a boot-anchored clock before handing the lease to the
 * state store. isLeaseValid re-checks the stored lease under the store's lock through
 * ActivationTask and reduces every outcome to a boolean. scheduleLeaseExpiry cancels the named
 * expiry work before updating the state.
 */
package app.activation.lease;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import androidx.work.WorkManager;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import codec.SignatureCodec;
import device.CanonicalFormat;
import device.DeviceInfo;
import store.StoreOperation;

public final class LeaseManager {
    /**
     * Maximum span in milliseconds from issued_at_ms to offline_until_ms for each accepted
     * activation_type; a type missing from this map is rejected.
     */
    public static final LinkedHashMap activationTypeDurations;
    /**
     * Matches a hyphenated UUID whose version digit is 1-5 and whose variant digit is 8, 9, a or
     * b, in either letter case.
     */
    public static final b5.d_2 uuidPattern;
    public final Context context;
    public final DeviceKeyStore keyStore;
    public final ActivationStateStore stateStore;

    static {
        // Insertion order is trial, controlled, single; a trial lease, for example, allows a span
        // of at most 86,400,000 ms.
        e4.c_2[] durations = {new e4.c_2("trial", 86400000L), new e4.c_2("controlled", 259200000L), new e4.c_2("single", 604800000L)};
        LinkedHashMap linkedHashMap = new LinkedHashMap(f4.v_2.C(3));
        f4.v_2.E(durations, linkedHashMap);
        activationTypeDurations = linkedHashMap;
        uuidPattern = new b5.d_2("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[1-5][0-9a-fA-F]{3}-[89abAB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}$");
    }

    /**
     * Both stores are built from the given context, which is also kept for WorkManager and public
     * key loading.
     */
    public LeaseManager(Context context) {
        DeviceKeyStore deviceKeyStore = new DeviceKeyStore(context);
        ActivationStateStore activationStateStore = new ActivationStateStore(context);
        this.context = context;
        this.keyStore = deviceKeyStore;
        this.stateStore = activationStateStore;
    }

    public final void storeLease(JSONObject leaseObject, DeviceInfo deviceInfo) throws Exception {
        // Parsing first means an invalid or badly signed lease fails before stored state is read.
        LeaseData lease = parseLease(leaseObject, deviceInfo);
        ActivationStateStore activationStateStore = this.stateStore;
        ActivationState state = activationStateStore.load();
        // storeLease never creates state; one must already exist.
        if (state == null) {
            throw new IllegalStateException("Activation state is missing");
        }
        String storedJti = state.leaseJti;
        long leaseCounter = lease.leaseCounter;
        long storedLeaseCounter = state.leaseCounter;
        // The counter and revocation epoch may stay equal or rise but never fall, so an older
        // lease cannot replace a newer one.
        if (leaseCounter < storedLeaseCounter) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (lease.revocationEpoch < state.revocationEpoch) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // At an equal counter only the same jti is accepted, unless no jti is stored yet. Example:
        // stored counter 5 with jti A rejects counter 5 with jti B but accepts counter 6 with any
        // jti.
        if (leaseCounter == storedLeaseCounter && storedJti.length() > 0 && !lease.jti.equals(storedJti)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // These readings, taken before the checks, are the ones passed to StoreLeaseAction; the
        // check below reads the clock again.
        String bootId = DeviceUtils.currentBootId();
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // Unlike ActivationTask's check, there is no wall-clock fallback here: a reboot since the
        // anchor was set makes storing fail.
        if (!state.anchorBootId.equals(DeviceUtils.currentBootId())) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        long checkElapsedRealtime = SystemClock.elapsedRealtime();
        long anchorElapsedRealtime = state.anchorElapsedRealtimeMs;
        // elapsedRealtime below the anchor within one boot is treated as invalid rather than
        // clamped.
        if (checkElapsedRealtime < anchorElapsedRealtime) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // Trusted time derived from the boot-anchored monotonic clock
        long now = (checkElapsedRealtime - anchorElapsedRealtime) + state.anchorWallTimeMs;
        // Same window as the stored-lease check: notBeforeMs <= now <= offlineUntilMs, and now no
        // later than any entitlement expiry.
        if (now < lease.notBeforeMs) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (now > lease.offlineUntilMs) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        Long entitlementExpiresAtMs = lease.entitlementExpiresAtMs;
        if (entitlementExpiresAtMs != null && now > entitlementExpiresAtMs.longValue()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // parseLease only needs a version code of at least 1; storing needs exactly 883.
        if (883L != lease.requiredAppVersionCode) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // The update receives the raw JSON, the parsed lease, the trusted now and the earlier boot
        // and elapsed readings.
        activationStateStore.update(new StoreLeaseAction(leaseObject, lease, now, bootId, elapsedRealtime));
    }

    public final void scheduleLeaseExpiry(long timestampMs) throws Exception {
        Context context = this.context;
        // Any unique work under this name is cancelled before ScheduleExpiryAction is applied to
        // the state.
        WorkManager.getInstance(context.getApplicationContext()).cancelUniqueWork("reuse-activation-lease-expiry");
        ScheduleExpiryAction action = new ScheduleExpiryAction(timestampMs);
        this.stateStore.update(action);
    }

    public final boolean isLeaseValid(DeviceInfo deviceInfo, String expectedBootId) {
        Object result;
        try {
            ActivationStateStore activationStateStore = this.stateStore;
            // The expected boot id, the device and this manager fill ActivationTask's receiver,
            // argument and manager slots; case 0 there performs the checks.
            ActivationTask activationTask = new ActivationTask(expectedBootId, deviceInfo, this, 0);
            result = (Boolean) activationStateStore.runLocked(new StoreOperation(activationStateStore, 4, activationTask));
            // a null result counts as a failure
            result.getClass();
        } catch (Throwable th) {
            // Any throwable, including IllegalArgumentException from the checks, is caught, so
            // this method does not throw.
            result = w5.a_2.n(th);
        }
        Throwable failure = e4.e_2.a(result);
        if (failure != null) {
            // Only the exception's simple class name is logged, not its message.
            Log.w("ReUseActivation", "Stored lease validation failed: " + failure.getClass().getSimpleName());
        }
        // A result of type e4.d_2 becomes false, so the failure path returns false.
        if (result instanceof e4.d_2) {
            result = Boolean.FALSE;
        }
        return ((Boolean) result).booleanValue();
    }

    public final LeaseData parseLease(JSONObject leaseObject, DeviceInfo deviceInfo) throws IOException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, SignatureException,
            UnrecoverableKeyException, InvalidKeySpecException, JSONException {
        // The lease must contain exactly these 16 keys; an extra or a missing key fails the set
        // comparison.
        Set expectedKeys = f4.w_2.N(new String[]{"v", "kid", "license_id", "device_id", "device_public_key_sha256", "activation_type", "status", "issued_at_ms", "not_before_ms", "entitlement_expires_at_ms", "offline_until_ms", "lease_counter", "revocation_epoch", "required_app_version_code", "jti", "signature"});
        Iterator<String> keys = leaseObject.keys();
        if (!a5.m_2.P(a5.m_2.L(keys)).equals(expectedKeys)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // Only format version 1 is accepted, and the signed text below always writes v as 1.
        if (leaseObject.getInt("v") != 1) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (!t4.i_2.a(leaseObject.getString("device_id"), deviceInfo.getDeviceId())) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        String publicKeyHash = leaseObject.getString("device_public_key_sha256");
        DeviceKeyStore deviceKeyStore = this.keyStore;
        // Binds the lease to this device's key: the lease's hash must equal publicKeySha256 of the
        // key store's current public key.
        if (!t4.i_2.a(publicKeyHash, DeviceKeyStore.publicKeySha256(deviceKeyStore.getPublicKey()))) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // Sign a random challenge to confirm the device key pair is usable and matches
        byte[] challenge = new byte[32];
        new SecureRandom().nextBytes(challenge);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(deviceKeyStore.getPrivateKey("reuse_device_license_key_v1"));
        signature.update(challenge);
        byte[] challengeSignature = signature.sign();
        PublicKey publicKey = deviceKeyStore.getPublicKey();
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey);
        verifier.update(challenge);
        // A false result means the private key under reuse_device_license_key_v1 does not pair
        // with the public key returned by getPublicKey.
        if (!verifier.verify(challengeSignature)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (!t4.i_2.a(leaseObject.getString("status"), "active")) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        String activationType = leaseObject.getString("activation_type");
        Map durations = activationTypeDurations;
        // Only trial, controlled and single pass this check.
        if (!durations.containsKey(activationType)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        long issuedAt = leaseObject.getLong("issued_at_ms");
        long notBefore = leaseObject.getLong("not_before_ms");
        // A JSON null becomes a Java null, meaning the lease has no entitlement expiry.
        Long entitlementExpiresAt = leaseObject.isNull("entitlement_expires_at_ms") ? null : Long.valueOf(leaseObject.getLong("entitlement_expires_at_ms"));
        long offlineUntil = leaseObject.getLong("offline_until_ms");
        // Required order is 0 < issued_at_ms <= not_before_ms <= offline_until_ms.
        if (issuedAt <= 0 || notBefore < issuedAt) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (offlineUntil < notBefore) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // Example: a trial lease issued at 1,000 may set offline_until_ms to 86,401,000 but not
        // 86,401,001.
        if (offlineUntil - issuedAt > ((Number) f4.v_2.A(activationType, durations)).longValue()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // A single lease must have a null entitlement expiry, and every other type a non-null one.
        if (activationType.equals("single") != (entitlementExpiresAt == null)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // When present, the entitlement expiry is an upper bound on the offline window.
        if (entitlementExpiresAt != null && offlineUntil > entitlementExpiresAt.longValue()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // These are lower bounds only; callers compare the counter, epoch and version with stored
        // or fixed values.
        if (leaseObject.getLong("lease_counter") < 1) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (leaseObject.getLong("revocation_epoch") < 0) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (leaseObject.getLong("required_app_version_code") < 1) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        String jti = leaseObject.getString("jti");
        // Any jti that is not a version 1-5 UUID is rejected.
        if (!uuidPattern.a(jti)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        String kid = leaseObject.getString("kid");
        // The fields are rebuilt from parsed values in a fixed order with signature left out, so
        // key order in the received JSON does not change the signed bytes.
        // entitlement_expires_at_ms may be null here.
        LinkedHashMap canonicalFields = f4.v_2.B(new e4.c_2("v", 1), new e4.c_2("kid", kid), new e4.c_2("license_id", leaseObject.getString("license_id")), new e4.c_2("device_id", leaseObject.getString("device_id")), new e4.c_2("device_public_key_sha256", leaseObject.getString("device_public_key_sha256")), new e4.c_2("activation_type", leaseObject.getString("activation_type")), new e4.c_2("status", leaseObject.getString("status")), new e4.c_2("issued_at_ms", Long.valueOf(leaseObject.getLong("issued_at_ms"))), new e4.c_2("not_before_ms", Long.valueOf(leaseObject.getLong("not_before_ms"))), new e4.c_2("entitlement_expires_at_ms", entitlementExpiresAt), new e4.c_2("offline_until_ms", Long.valueOf(offlineUntil)), new e4.c_2("lease_counter", Long.valueOf(leaseObject.getLong("lease_counter"))), new e4.c_2("revocation_epoch", Long.valueOf(leaseObject.getLong("revocation_epoch"))), new e4.c_2("required_app_version_code", Long.valueOf(leaseObject.getLong("required_app_version_code"))), new e4.c_2("jti", leaseObject.getString("jti")));
        if (canonicalFields.isEmpty()) {
            throw new IllegalArgumentException("Canonical fields cannot be empty");
        }
        Set entries = canonicalFields.entrySet();
        // The signature covers the fields joined one per line in this fixed order
        byte[] canonicalBytes = f4.k_2.a0(entries, "\n", CanonicalFormat.keyValue, 30).getBytes(b5.a_2.a);
        // The verifying key is looked up by the lease's kid under the license category, so kid
        // selects which key must have signed the lease.
        PublicKey licenseKey = DeviceUtils.loadPublicKey(kid, "license", this.context);
        String encodedSignature = leaseObject.getString("signature");
        // The encoded signature is decoded by SignatureCodec first, and requireValid receives the
        // verification outcome; the return below runs only if it returns normally.
        DeviceUtils.requireValid(DeviceUtils.verifySignature(licenseKey, canonicalBytes, SignatureCodec.decode(encodedSignature)));
        // These fields are read again from the JSON and carry the values already checked above.
        return new LeaseData(activationType, notBefore, entitlementExpiresAt, offlineUntil, leaseObject.getLong("lease_counter"), leaseObject.getLong("revocation_epoch"), leaseObject.getLong("required_app_version_code"), leaseObject.getString("jti"));
    }
}
