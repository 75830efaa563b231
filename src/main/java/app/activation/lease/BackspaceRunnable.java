/*
 * Runnable that invokes one of the edit text's callbacks, chosen by kind: kind 1 fires
 * onSegmentCleared, and any other kind fires onEmptyBackspace. A callback that is null when run is
 * skipped.
 */
package app.activation.lease;

import top.niunaijun.blackboxa.activation.ActivationCodeEditText;

public final class BackspaceRunnable implements Runnable {
    public final int kind;
    public final ActivationCodeEditText editText;

    public BackspaceRunnable(ActivationCodeEditText editText, int kind) {
        this.kind = kind;
        this.editText = editText;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // The getter is read at run time, so a callback set after construction is the one
                // invoked.
                s4.a_2 onEmptyBackspace = this.editText.getOnEmptyBackspace();
                if (onEmptyBackspace != null) {
                    onEmptyBackspace.a();
                }
                return;
            }
            case 1: {
                s4.a_2 onSegmentCleared = this.editText.getOnSegmentCleared();
                if (onSegmentCleared != null) {
                    onSegmentCleared.a();
                }
                return;
            }
            default: {
                s4.a_2 onEmptyBackspace = this.editText.getOnEmptyBackspace();
                if (onEmptyBackspace != null) {
                    onEmptyBackspace.a();
                }
                return;
            }
        }
    }
}
