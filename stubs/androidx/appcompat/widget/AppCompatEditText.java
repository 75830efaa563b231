/*
 * Plain EditText, lacking androidx's tinting and three-argument constructor.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Stand-in for androidx's AppCompatEditText: a plain framework EditText (the real one is an AAR
 * whose classes need its resources linked).
 */
public class AppCompatEditText extends EditText {
    public AppCompatEditText(Context context) {
        super(context);
    }

    public AppCompatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
