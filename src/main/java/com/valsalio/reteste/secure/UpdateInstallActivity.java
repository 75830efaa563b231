/*
 * Handles PackageInstaller status callbacks delivered through onCreate or onNewIntent. Pending
 * user action starts the system confirmation screen, success starts RetesteGateActivity and
 * finishes, and any other status shows a failure dialog that finishes the activity when closed.
 */
package com.valsalio.reteste.secure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;

public final class UpdateInstallActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest status callback.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        // A missing status extra is treated as a failure.
        int status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE
        );
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmation != null) {
                // The confirmation intent is started with NEW_TASK so it opens in its own task.
                confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(confirmation);
            } else {
                showFailure("O Android nao forneceu a tela de confirmacao.");
            }
            return;
        }
        if (status == PackageInstaller.STATUS_SUCCESS) {
            // CLEAR_TOP reuses an existing gate activity, removing anything above it in its task.
            Intent gate = new Intent(this, RetesteGateActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(gate);
            finish();
            return;
        }
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        showFailure(message == null ? "A instalacao nao foi concluida." : message);
    }

    private void showFailure(String message) {
        new AlertDialog.Builder(this)
                .setTitle("Nao foi possivel instalar")
                .setMessage(message)
                .setPositiveButton("FECHAR", (dialog, which) -> finish())
                .setCancelable(false)
                .show();
    }
}
