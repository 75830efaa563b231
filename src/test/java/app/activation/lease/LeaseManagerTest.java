/*
 * Runs LeaseManager on Robolectric's application context and checks three things: lease parsing
 * refuses each broken rule, a failed store or check leaves the stored ActivationState as it was,
 * and the ActivationFunction resets and value types behave as expected. Most tests build a lease
 * or a state from fixed values and change one thing. They then compare the result with the
 * untouched original, usually as toJson strings with the changed keys removed.
 */
package app.activation.lease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.FileNotFoundException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import device.DeviceInfo;

@RunWith(RobolectricTestRunner.class)
public class LeaseManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for every test method, so each test gets its own LeaseManager.
     */
    private final LeaseManager manager = new LeaseManager(context);
    private final DeviceInfo device = new DeviceInfo("device-1");

    /** A lease that keeps every rule, for this device; only the licence signature can't be checked. */
    private JSONObject lease() throws Exception {
        // The key hash is taken from this manager's own key store, so the lease matches this
        // device. Both time limits sit 259200000 ms, three days, after issued_at_ms of 1000.
        return new JSONObject()
                .put("v", 1).put("kid", "k1").put("license_id", "L1").put("device_id", "device-1")
                .put("device_public_key_sha256", DeviceKeyStore.publicKeySha256(manager.keyStore.getPublicKey()))
                .put("activation_type", "controlled").put("status", "active")
                .put("issued_at_ms", 1000L).put("not_before_ms", 1000L)
                .put("entitlement_expires_at_ms", 1000L + 259200000L).put("offline_until_ms", 1000L + 259200000L)
                .put("lease_counter", 1L).put("revocation_epoch", 0L).put("required_app_version_code", 883L)
                .put("jti", "123e4567-e89b-42d3-a456-426614174000").put("signature", "AAAA");
    }

    static ActivationState state(String leaseJson) {
        // Every field gets a distinct marker so that a reset's output can be traced. For example,
        // leaseCounter is 5, revocationEpoch 6, anchorWallTimeMs 2, anchorElapsedRealtimeMs 3,
        // anchorBootId "boot-a" and failureCount 3.
        return new ActivationState("device-1", "install-1", "SHORT", "com.valsalio.reteste", "1.0", 883L, 1L, 2L, 3L,
                "boot-a", 4L, Boolean.TRUE, leaseJson, "jti-1", 5L, 6L, "license-1", "active", 7L, "controlled",
                "kid-1", "hash-1", "reason", 8L, 9L, 10L, 11L, "boot-b", 12L, "NETWORK", "java.io.IOException", 3);
    }

    private void assertBroken(JSONObject lease) {
        // The message is checked as well as the type, so an IllegalArgumentException with another
        // message does not pass as a broken rule.
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class, () -> manager.parseLease(lease, device));
        assertEquals("Failed requirement.", error.getMessage());
    }

    @Test
    public void parseLeaseRejectsBrokenRulesAndRefusesAtTheLicenceKey() throws Exception {
        // Each line breaks one rule of an otherwise valid lease: an unknown key, another device
        // id, a key hash that is not this device's, a trial lasting one day and one millisecond,
        // the type "single", and a jti whose third group starts with 6 instead of 4.
        assertBroken(lease().put("extra", 1));
        assertBroken(lease().put("device_id", "device-2"));
        assertBroken(lease().put("device_public_key_sha256", "00"));
        assertBroken(lease().put("activation_type", "trial").put("entitlement_expires_at_ms", 1000L + 86400001L)
                .put("offline_until_ms", 1000L + 86400001L));
        assertBroken(lease().put("activation_type", "single"));
        assertBroken(lease().put("jti", "123e4567-e89b-62d3-a456-426614174000"));
        // No licence key ships, so a well-formed lease is refused where its key is looked up.
        assertThrows(FileNotFoundException.class, () -> manager.parseLease(lease(), device));
    }

    @Test
    public void storeLeaseRefusesAndKeepsTheStoredState() throws Exception {
        // The update function ignores the current state and stores one with an empty leaseJson,
        // giving a known snapshot.
        manager.stateStore.update(ignored -> state(""));
        String before = manager.stateStore.load().toJson().toString();
        // The lease fails only at the licence key lookup, so an unchanged snapshot shows that
        // storeLease writes nothing before a lease is accepted.
        assertThrows(FileNotFoundException.class, () -> manager.storeLease(lease(), device));
        assertEquals(before, manager.stateStore.load().toJson().toString());
    }

    @Test
    public void isLeaseValidAnswersFalseAndLogsTheClassNameOnly() throws Exception {
        assertFalse(manager.isLeaseValid(device, DeviceUtils.currentBootId()));
        manager.stateStore.update(ignored -> state(""));
        // Clearing the log makes the first entry under the tag belong to the second call. That
        // entry carries the exception's simple class name, not its message.
        ShadowLog.clear();
        assertFalse(manager.isLeaseValid(device, DeviceUtils.currentBootId()));
        assertEquals("Stored lease validation failed: IllegalArgumentException",
                ShadowLog.getLogsForTag("ReUseActivation").get(0).msg);
    }

    @Test
    public void scheduleLeaseExpiryRecordsOnlyTheExpiry() throws Exception {
        manager.stateStore.update(ignored -> state("{}"));
        // Only leaseExpiryAtMs may differ after the call. The string comparison relies on toJson
        // writing keys in the same order each time.
        manager.scheduleLeaseExpiry(123456L);
        ActivationState after = manager.stateStore.load();
        assertEquals(Long.valueOf(123456L), after.leaseExpiryAtMs);
        JSONObject expected = state("{}").toJson();
        expected.remove("leaseExpiryAtMs");
        JSONObject actual = after.toJson();
        actual.remove("leaseExpiryAtMs");
        assertEquals(expected.toString(), actual.toString());
    }

    @Test
    public void deviceKeySurvivesANewKeyStore() throws Exception {
        // Two separate DeviceKeyStore instances must give the same hash, so the device key
        // outlives the object that created it.
        String hash = DeviceKeyStore.publicKeySha256(new DeviceKeyStore(context).getPublicKey());
        assertEquals(hash, DeviceKeyStore.publicKeySha256(new DeviceKeyStore(context).getPublicKey()));
    }

    @Test
    public void resetsChangeOnlyTheirFields() throws Exception {
        // The state carries "NETWORK", "java.io.IOException" and a count of 3, so empty strings
        // and zero show that stateReset cleared them.
        ActivationState reset = (ActivationState) ActivationFunction.stateReset.e(state("{}"));
        assertEquals("", reset.lastFailureKind);
        assertEquals("", reset.lastFailureClass);
        assertEquals(0, reset.failureCount);
        assertEquals(without(state("{}"), "lastFailureKind", "lastFailureClass", "failureCount"),
                without(reset, "lastFailureKind", "lastFailureClass", "failureCount"));

        // connectionRequiredReset empties the lease and its expiry and boot fields, but keeps the
        // counter 5, the epoch 6 and the anchors 2, 3 and "boot-a".
        ActivationState cleared = (ActivationState) ActivationFunction.connectionRequiredReset.e(state("{}"));
        assertEquals("connection_required", cleared.status);
        for (String lease : new String[]{cleared.leaseJson, cleared.leaseJti, cleared.licenseId, cleared.activationType,
                cleared.leaseKid, cleared.devicePublicKeySha256, cleared.bootId}) {
            assertEquals("", lease);
        }
        assertNull(cleared.entitlementExpiresAtMs);
        assertNull(cleared.leaseExpiryAtMs);
        assertEquals(0L, cleared.offlineUntilMs);
        assertEquals(0L, cleared.bootElapsedRealtimeMs);
        assertEquals(5L, cleared.leaseCounter);
        assertEquals(6L, cleared.revocationEpoch);
        assertEquals(2L, cleared.anchorWallTimeMs);
        assertEquals(3L, cleared.anchorElapsedRealtimeMs);
        assertEquals("boot-a", cleared.anchorBootId);
        String[] changed = {"status", "leaseJson", "leaseJti", "licenseId", "activationType", "leaseKid",
                "devicePublicKeySha256", "bootId", "entitlementExpiresAtMs", "leaseExpiryAtMs", "offlineUntilMs",
                "bootElapsedRealtimeMs"};
        assertEquals(without(state("{}"), changed), without(cleared, changed));
    }

    private static String without(ActivationState state, String... names) throws Exception {
        JSONObject json = state.toJson();
        for (String name : names) {
            json.remove(name);
        }
        return json.toString();
    }

    @Test
    public void functionsAndValueTypes() {
        // Only the low eight bits are formatted: -1 gives "ff", not "ffffffff".
        assertEquals("ff", ActivationFunction.hexFormatter.e(-1));
        // errorNamer gives the fully qualified name, unlike the simple name logged by
        // isLeaseValid.
        assertEquals("java.lang.IllegalStateException", ActivationFunction.errorNamer.e(new IllegalStateException("x")));
        GcmResult gcm = new GcmResult(new byte[]{1}, new byte[]{2}, new byte[]{3});
        GcmResult same = new GcmResult(new byte[]{1}, new byte[]{2}, new byte[]{3});
        // The arrays are separate objects with equal contents, so equality here compares contents.
        assertTrue(gcm.equals(same));
        assertEquals(gcm.hashCode(), same.hashCode());
        assertNotEquals(gcm, new GcmResult(new byte[]{1}, new byte[]{2}, new byte[]{4}));
        // Null fields still compare equal, and one differing field, the last value or the action
        // type, makes the objects unequal.
        assertEquals(new Blocked("r", null, null), new Blocked("r", null, null));
        assertEquals(new Blocked("r", null, null).hashCode(), new Blocked("r", null, null).hashCode());
        assertNotEquals(new Blocked("r", null, null), new Blocked("r", null, 1L));
        assertEquals(new ActionRejected(ActionType.TRIAL, "r", null), new ActionRejected(ActionType.TRIAL, "r", null));
        assertEquals(new ActionRejected(ActionType.TRIAL, "r", null).hashCode(),
                new ActionRejected(ActionType.TRIAL, "r", null).hashCode());
        assertNotEquals(new ActionRejected(ActionType.TRIAL, "r", null), new ActionRejected(ActionType.ACTIVATE, "r", null));
    }
}
