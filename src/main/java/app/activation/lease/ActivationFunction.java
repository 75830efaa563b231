/*
 * Single-argument functions chosen by caseId and shared as six static instances. Cases 0 and 4
 * turn a number's low byte into two lowercase hex digits. Case 1 reads an activation code field's
 * text, and case 3 gives an error's class name. Cases 2 and 5 each return an ActivationState copy
 * built with a fixed list of arguments.
 */
package app.activation.lease;

import android.text.Editable;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.Arrays;

import top.niunaijun.blackboxa.activation.ActivationCodeEditText;

public final class ActivationFunction extends t4.j_2 implements s4.l_2 {
    /**
     * Each constant's caseId matches its place in this list; connectionRequiredReset (5) has no
     * case of its own and falls through to default.
     */
    public static final ActivationFunction hexFormatter = new ActivationFunction(1, 0);
    public static final ActivationFunction textReader = new ActivationFunction(1, 1);
    public static final ActivationFunction stateReset = new ActivationFunction(1, 2);
    public static final ActivationFunction errorNamer = new ActivationFunction(1, 3);
    public static final ActivationFunction byteHexFormatter = new ActivationFunction(1, 4);
    public static final ActivationFunction connectionRequiredReset = new ActivationFunction(1, 5);
    public final int caseId;

    public ActivationFunction(int arity, int caseId) {
        super(arity);
        this.caseId = caseId;
    }

    @Override
    public final Object e(Object obj) {
        switch (this.caseId) {
            case 0:
                // byteValue keeps the low 8 bits and & 255 makes them unsigned: 255 gives "ff", 10
                // gives "0a" and 256 gives "00".
                return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(((Number) obj).byteValue() & 255)}, 1));
            case 1: {
                AppCompatEditText editText = (ActivationCodeEditText) obj;
                Editable editableText = editText.getText();
                String string = editableText != null ? editableText.toString() : null;
                // A missing Editable or missing text yields "" rather than null.
                return string == null ? "" : string;
            }
            case 2: {
                ActivationState activationState = (ActivationState) obj;
                // Returns a new state from ActivationState.copy, with these fixed arguments and
                // trailing mask deciding what is kept.
                return ActivationState.copy(activationState, null, null, null, null, null, 0L, 0L, 0L, 0L, null, 0L, null, null, null, 0L, 0L, null, null, null, null, null, null, null, null, 0L, null, 0L, null, 0L, "", "", 0, 536870911);
            }
            case 3: {
                Throwable error = (Throwable) obj;
                return error.getClass().getName();
            }
            case 4:
                return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(((Number) obj).byteValue() & 255)}, 1));
            default: {
                ActivationState activationState = (ActivationState) obj;
                // Passes "connection_required" at the same argument position where
                // ActivationTask's lease check passes "active".
                return ActivationState.copy(activationState, null, null, null, null, null, 0L, 0L, 0L, 0L, null, 0L, null, "", "", 0L, 0L, "", "connection_required", null, "", "", "", null, null, 0L, null, 0L, "", 0L, null, null, 0, -457125889);
            }
        }
    }
}
