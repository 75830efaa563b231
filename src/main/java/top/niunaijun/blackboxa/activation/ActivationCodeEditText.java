/*
 * Edit text for the activation code that reports delete key presses. It notes whether the field
 * was empty before the key is handled and compares that with the length afterwards, which
 * separates a delete on an already empty field from one that emptied it. The matching listener is
 * reached through a posted BackspaceRunnable, and the key's handling itself is left to the base
 * class.
 */
package top.niunaijun.blackboxa.activation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

import app.activation.lease.BackspaceRunnable;

/**
 * Field for the activation code that tells its listeners about the delete key: onEmptyBackspace
 * when the field was already empty, onSegmentCleared when the deletion left it empty.
 */
public final class ActivationCodeEditText extends AppCompatEditText {
    private s4.a_2 onEmptyBackspace;
    private s4.a_2 onSegmentCleared;

    public ActivationCodeEditText(Context context) {
        super(context);
    }

    public ActivationCodeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public s4.a_2 getOnEmptyBackspace() {
        return this.onEmptyBackspace;
    }

    public void setOnEmptyBackspace(s4.a_2 onEmptyBackspace) {
        this.onEmptyBackspace = onEmptyBackspace;
    }

    public s4.a_2 getOnSegmentCleared() {
        return this.onSegmentCleared;
    }

    public void setOnSegmentCleared(s4.a_2 onSegmentCleared) {
        this.onSegmentCleared = onSegmentCleared;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_DEL) {
            return super.onKeyDown(keyCode, event);
        }
        // Must be read before super handles the key, because afterwards an empty field no longer
        // shows whether it was empty before.
        boolean wasEmpty = length() == 0;
        boolean handled = super.onKeyDown(keyCode, event);
        if (wasEmpty) {
            // post defers this until the current key event has finished on the UI thread.
            post(new BackspaceRunnable(this, 0));
        } else if (length() == 0) {
            post(new BackspaceRunnable(this, 1));
        }
        // Returns the base class's result, so the key counts as consumed exactly as it would
        // without this override.
        return handled;
    }
}
