/*
 * Runs one of two single-argument actions chosen by caseId. Case 0 re-checks a stored activation
 * state against its signed lease JSON, the device, the boot and a trusted clock. It then returns
 * an updated state, and LeaseManager.isLeaseValid runs it through the state store's runLocked. Any
 * other caseId opens a download dialog for an app and launches a shortcut download job on the
 * fragment, unless the stored job is non-null and its b() check returns true. Every failure is
 * rethrown to the caller with its original type.
 */
package app.activation.lease;

import android.os.Bundle;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import apps.ShortcutDownloadBlock;
import device.DeviceInfo;
import download.DownloadCallback;
import model.AppInfo;
import top.niunaijun.blackboxa.view.apps.AppsFragment;
import top.niunaijun.blackboxa.view.list.CompatibleAppDownloadDialog;

public final class ActivationTask extends t4.j_2 implements s4.l_2 {
    /**
     * 0 selects lease re-validation; every other value selects the download path.
     */
    public final int caseId;
    /**
     * In case 0 this is the expected boot id, argument is the DeviceInfo and manager the
     * LeaseManager; otherwise they are the AppsFragment, AppInfo and DownloadCallback.
     */
    public final Object receiver;
    public final Object argument;
    public final Object manager;

    public ActivationTask(Object receiver, Object argument, Object manager, int caseId) {
        super(1);
        this.caseId = caseId;
        this.receiver = receiver;
        this.argument = argument;
        this.manager = manager;
    }

    @Override
    public final Object e(Object obj) {
        try {
            switch (this.caseId) {
                case 0: {
                    ActivationState state = (ActivationState) obj;
                    DeviceInfo deviceInfo = (DeviceInfo) this.argument;
                    String expectedBootId = (String) this.receiver;
                    String anchorBootId = state.anchorBootId;
                    long lastTrustedTimeMs = state.lastTrustedTimeMs;
                    String leaseJson = state.leaseJson;
                    // An empty leaseJson fails before any parsing.
                    if (leaseJson.length() <= 0) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    // With a null expectedBootId, the device, status, boot and app-version checks
                    // below are skipped, and only the lease and time checks run.
                    if (expectedBootId != null) {
                        if (!state.deviceId.equals(deviceInfo.getDeviceId())) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        if (!state.status.equals("active")) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        if (!state.bootId.equals(expectedBootId)) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        if (!anchorBootId.equals(expectedBootId)) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        // The stored app version code must be exactly 883, the same value
                        // storeLease requires of the lease.
                        if (state.appVersionCode != 883L) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                    }
                    LeaseManager leaseManager = (LeaseManager) this.manager;
                    // parseLease re-verifies the JSON's structure, device binding and signature.
                    // The counter, epoch and jti it returns must then match those recorded in the
                    // state, so a lease stored without its matching state fails.
                    LeaseData lease = leaseManager.parseLease(new JSONObject(leaseJson), deviceInfo);
                    if (lease.leaseCounter != state.leaseCounter) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    if (lease.revocationEpoch != state.revocationEpoch) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    if (!lease.jti.equals(state.leaseJti)) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    if (lease.requiredAppVersionCode != 883L) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    String currentBootId = DeviceUtils.currentBootId();
                    // Uses the live boot id, so a reboot since the caller obtained expectedBootId
                    // fails here.
                    if (expectedBootId != null && !currentBootId.equals(expectedBootId)) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    long now;
                    // Within the anchored boot, trusted time follows the monotonic clock; otherwise fall back to wall time
                    if (anchorBootId.equals(currentBootId) && elapsedRealtime >= state.anchorElapsedRealtimeMs) {
                        // Example: anchor elapsed 1,000, anchor wall 5,000,000 and elapsed now
                        // 61,000 give now = 60,000 + 5,000,000 = 5,060,000.
                        now = elapsedRealtime - state.anchorElapsedRealtimeMs + state.anchorWallTimeMs;
                    } else {
                        // Wall time is used when the boot id changed or elapsedRealtime is below
                        // the anchor. It must not be earlier than the last trusted time.
                        now = System.currentTimeMillis();
                        if (now < lastTrustedTimeMs) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                    }
                    if (now < lastTrustedTimeMs) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    // now must lie within notBeforeMs..offlineUntilMs and, when the lease has an
                    // entitlement expiry, must not be past it.
                    if (now < lease.notBeforeMs) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    if (now > lease.offlineUntilMs) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    Long entitlementExpiresAtMs = lease.entitlementExpiresAtMs;
                    if (entitlementExpiresAtMs != null && now > entitlementExpiresAtMs) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    long max = Math.max(lastTrustedTimeMs, now);
                    // Passes now, the elapsed reading, the live boot id, the larger of last
                    // trusted time and now, and status "active" into ActivationState.copy. The
                    // live boot id and elapsed reading appear again in later positions.
                    return ActivationState.copy(state, null, null, null, null, null, 0L, 0L, now, elapsedRealtime,
                            currentBootId, max, null, null, null, 0L, 0L, null, "active", null, null, null, null, null,
                            null, 0L, null, 0L, currentBootId, elapsedRealtime, null, null, 0, -402786177);
                }
                default: {
                    AppsFragment fragment = (AppsFragment) this.receiver;
                    AppInfo appInfo = (AppInfo) this.argument;
                    DownloadCallback downloadCallback = (DownloadCallback) this.manager;
                    c5.x0_2 job = fragment.downloadJob;
                    // A new dialog and job are created only when no job is stored or it has ended.
                    // Otherwise nothing starts.
                    if (job == null || !job.b()) {
                        // A fresh flag is stored on the fragment, and the same instance is handed
                        // to the download block, so both share one cancellation state.
                        AtomicBoolean cancelled = fragment.downloadCancelled = new AtomicBoolean(false);
                        CompatibleAppDownloadDialog compatibleAppDownloadDialog = new CompatibleAppDownloadDialog();
                        Bundle bundle = new Bundle();
                        // Dialog arguments are the app's name and shortcut_mode set to true.
                        bundle.putString("application_name", appInfo.name);
                        bundle.putBoolean("shortcut_mode", true);
                        compatibleAppDownloadDialog.setArguments(bundle);
                        compatibleAppDownloadDialog.show(fragment.getChildFragmentManager(), "compatible_app_download");
                        // The launched job is kept in fragment.downloadJob, so the next call sees
                        // it and checks it before starting another.
                        fragment.downloadJob = c5.t_2.h(androidx.lifecycle.m0_2.d(fragment), null,
                                new ShortcutDownloadBlock(fragment, cancelled, appInfo, downloadCallback, null, 2), 3);
                    }
                    // Returned in both branches, whether or not a download was started.
                    return e4.i_2.a;
                }
            }
        } catch (Throwable thrown) {
            // Every Throwable, including IllegalArgumentException from the checks, leaves e with
            // its original type.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions from the lease parsing without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable itself is thrown; the return
        // type only lets callers write throw.
        throw (T) thrown;
    }
}
