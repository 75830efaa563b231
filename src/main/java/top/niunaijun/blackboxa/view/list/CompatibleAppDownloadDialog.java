/*
 * Progress dialog for an app download, titled with the app name from its arguments; cancelling it
 * sets its parent fragment's download cancel flag.
 */
package top.niunaijun.blackboxa.view.list;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import top.niunaijun.blackboxa.view.apps.AppsFragment;

/**
 * Shows that an app is being downloaded. Cancelling it stops the apps screen's download.
 */
public final class CompatibleAppDownloadDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // Needs an arguments bundle; a missing shortcut_mode reads as false and gives the plain
        // message.
        String message = arguments.getBoolean("shortcut_mode")
                ? "Baixando o aplicativo para o atalho..."
                : "Baixando o aplicativo...";
        return new AlertDialog.Builder(getActivity())
                .setTitle(arguments.getString("application_name"))
                .setMessage(message)
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        ((AppsFragment) getParentFragment()).downloadCancelled.set(true);
    }
}
