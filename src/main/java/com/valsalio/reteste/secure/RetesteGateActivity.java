/*
 * Entry activity that decides at start-up which screen to show. It builds a DeviceInfo from the
 * Android ID, asks LeaseManager whether the stored lease is valid for that device and the current
 * boot id, and shows the apps fragment when it is. Otherwise it shows a bare activation code field
 * as the whole screen.
 */
package com.valsalio.reteste.secure;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;

import java.io.IOException;

import app.activation.lease.DeviceUtils;
import app.activation.lease.LeaseManager;
import device.DeviceInfo;
import top.niunaijun.blackboxa.activation.ActivationCodeEditText;
import top.niunaijun.blackboxa.view.apps.AppsFragment;

/**
 * The launcher. A valid stored lease opens the apps screen; otherwise the activation code is asked
 * for.
 */
public final class RetesteGateActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceInfo deviceInfo = new DeviceInfo(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        boolean valid;
        try {
            // An unreadable boot id counts as no valid lease, so the code field is shown instead
            // of crashing.
            valid = new LeaseManager(this).isLeaseValid(deviceInfo, DeviceUtils.currentBootId());
        } catch (IOException unreadableBootId) {
            valid = false;
        }
        if (valid) {
            // The fragment is put straight into the activity's content view.
            getFragmentManager().beginTransaction().replace(android.R.id.content, new AppsFragment()).commit();
        } else {
            ActivationCodeEditText codeField = new ActivationCodeEditText(this);
            codeField.setHint("Digite o código de ativação");
            setContentView(codeField);
        }
    }
}
