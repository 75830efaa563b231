/*
 * Launches the app as the launcher does and checks that the gate activity opens showing only an
 * ActivationCodeEditText with its hint. It then presses the delete key to see when the field's two
 * listeners run and what ActivationFunction.textReader reads.
 */
package com.valsalio.reteste.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.activation.lease.ActivationFunction;
import top.niunaijun.blackboxa.activation.ActivationCodeEditText;

@RunWith(RobolectricTestRunner.class)
public class RetesteGateActivityTest {
    /** Starts the app as the launcher does and prints what the screen shows. */
    private ActivationCodeEditText launchGate() {
        // The intent comes from the package manager, so the manifest's launcher entry is what gets
        // checked against the gate class.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.valsalio.reteste");
        assertEquals(RetesteGateActivity.class.getName(), launch.getComponent().getClassName());
        RetesteGateActivity gate = Robolectric.buildActivity(RetesteGateActivity.class, launch).setup().get();
        ViewGroup content = gate.findViewById(android.R.id.content);
        // The content must hold exactly one view, the code field, or the cast below fails.
        assertEquals(1, content.getChildCount());
        ActivationCodeEditText field = (ActivationCodeEditText) content.getChildAt(0);
        System.out.println("Screen: " + field.getClass().getSimpleName() + " with hint \"" + field.getHint() + "\"");
        return field;
    }

    @Test
    public void launcherOpensTheGateAskingForTheCode() {
        ActivationCodeEditText field = launchGate();
        assertEquals("Digite o código de ativação", field.getHint().toString());
    }

    @Test
    public void deleteKeyRunsTheListenersAndTextReaderReadsTheCode() {
        ActivationCodeEditText field = launchGate();
        List<String> calls = new ArrayList<>();
        // No listener: the delete key changes nothing else.
        pressDelete(field);
        assertEquals("", ActivationFunction.textReader.e(field));
        field.setOnEmptyBackspace(() -> calls.add("empty"));
        field.setOnSegmentCleared(() -> calls.add("cleared"));
        field.setText("AB");
        field.setSelection(2);
        assertEquals("AB", ActivationFunction.textReader.e(field));
        // With "AB" and the cursor at its end, the first press fires nothing. The second fires
        // only onSegmentCleared, and the third only onEmptyBackspace.
        pressDelete(field);
        assertTrue(calls.isEmpty());
        pressDelete(field);
        assertEquals(List.of("cleared"), calls);
        pressDelete(field);
        assertEquals(List.of("cleared", "empty"), calls);
    }

    private static void pressDelete(ActivationCodeEditText field) {
        // Only a key-down event is sent; idling afterwards lets posted work finish before the
        // assertions.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
