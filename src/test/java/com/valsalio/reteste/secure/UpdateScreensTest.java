/*
 * Shows UpdateDialog for some release JSON and reads back every text in its window, with buttons
 * marked by brackets. It then clicks buttons or presses back and checks which listener ran through
 * the shared calls list. The install tests start UpdateInstallActivity with PackageInstaller
 * status extras. They check whether it opens the gate, forwards the confirmation screen or shows a
 * failure dialog.
 */
package com.valsalio.reteste.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateScreensTest {
    /**
     * Both listeners append here, so the list records the order of choices.
     */
    private final List<String> calls = new ArrayList<>();
    private final DialogInterface.OnClickListener update = (dialog, which) -> calls.add("update");
    private final DialogInterface.OnClickListener later = (dialog, which) -> calls.add("later");

    private Dialog show(Activity activity, String release) throws Exception {
        UpdateDialog.show(activity, new JSONObject(release), update, later);
        shadowOf(Looper.getMainLooper()).idle();
        // Idling lets the dialog show; getLatestDialog gives null when none was shown since the
        // last reset.
        return ShadowDialog.getLatestDialog();
    }

    private static void collect(View view, List<TextView> texts) {
        // Button is a TextView, so buttons are collected here. The walk is depth-first in child
        // order, which fixes the order of the expected lists.
        if (view instanceof TextView) {
            texts.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static List<String> texts(Dialog dialog) {
        List<TextView> views = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), views);
        List<String> texts = new ArrayList<>();
        for (TextView view : views) {
            texts.add((view instanceof Button ? "[" : "") + view.getText() + (view instanceof Button ? "]" : ""));
        }
        return texts;
    }

    private static void click(Dialog dialog, String label) {
        List<TextView> views = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), views);
        for (TextView view : views) {
            // Every button with a matching label is clicked, not just the first.
            if (view instanceof Button && label.contentEquals(view.getText())) {
                view.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void optionalReleaseOffersLaterAndUpdate() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // release_notes is blank, so the default notes text is shown in its place.
        String release = "{\"version_name\": \"2.1\", \"release_notes\": \" \"}";
        Dialog dialog = show(activity, release);
        assertEquals(List.of("ReTeste", "Nova versão disponível", "Versão 2.1", "O que mudou",
                "Melhorias e correções para uma experiência ainda melhor.", "[Depois]", "[Atualizar agora]"), texts(dialog));
        click(dialog, "Depois");
        assertFalse(dialog.isShowing());
        assertEquals(List.of("later"), calls);

        dialog = show(activity, release);
        // Back counts as the later choice: the dialog closes and later runs again.
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("later", "later"), calls);

        click(show(activity, release), "Atualizar agora");
        assertEquals(List.of("later", "later", "update"), calls);
    }

    @Test
    public void mandatoryReleaseOnlyUpdatesAndFinishingActivityShowsNothing() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = show(activity, "{\"version_name\": \"3.0\", \"release_notes\": \"Novo player\", \"mandatory\": true}");
        // A mandatory release adds the required-update note to the version line and drops the
        // later button. Back then neither closes the dialog nor runs a listener.
        assertEquals(List.of("ReTeste", "Nova versão disponível", "Versão 3.0  •  Atualização necessária", "O que mudou",
                "Novo player", "[Atualizar agora]"), texts(dialog));
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertTrue(calls.isEmpty());

        // The reset forgets the still-showing mandatory dialog, so null after finish means no
        // dialog was made for a finishing activity.
        ShadowDialog.reset();
        activity.finish();
        assertNull(show(activity, "{}"));
    }

    private static ActivityController<UpdateInstallActivity> install(int status, Intent extras) {
        // The status is added to the given intent, which becomes the starting intent before the
        // full lifecycle runs.
        Intent intent = extras.putExtra(PackageInstaller.EXTRA_STATUS, status);
        ActivityController<UpdateInstallActivity> controller =
                Robolectric.buildActivity(UpdateInstallActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static String failureMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void installerResultsLeadToGateConfirmationOrFailure() {
        UpdateInstallActivity success = install(PackageInstaller.STATUS_SUCCESS, new Intent()).get();
        Intent gate = shadowOf(success).getNextStartedActivity();
        assertEquals(RetesteGateActivity.class.getName(), gate.getComponent().getClassName());
        // Success opens the gate with exactly NEW_TASK and CLEAR_TOP, then finishes.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, gate.getFlags());
        assertTrue(success.isFinishing());

        Intent confirmation = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        UpdateInstallActivity pending = install(PackageInstaller.STATUS_PENDING_USER_ACTION,
                new Intent().putExtra(Intent.EXTRA_INTENT, confirmation)).get();
        // A pending status forwards the confirmation intent with NEW_TASK added, and the activity
        // stays open for the user's answer.
        Intent started = shadowOf(pending).getNextStartedActivity();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertFalse(pending.isFinishing());

        // Without that intent, and on failure, a dialog shows the installer's message if given, or
        // a fixed text otherwise. Its positive button finishes the activity.
        install(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent());
        assertEquals("O Android nao forneceu a tela de confirmacao.", failureMessage());
        install(PackageInstaller.STATUS_FAILURE, new Intent().putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "Sem espaço"));
        assertEquals("Sem espaço", failureMessage());
        UpdateInstallActivity failed = install(PackageInstaller.STATUS_FAILURE_ABORTED, new Intent()).get();
        assertEquals("A instalacao nao foi concluida.", failureMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(failed.isFinishing());
    }
}
