package materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Common base of the material buttons, so a screen can hold any of them in one variable. It is a
 * plain android.widget.Button: android:text and the other TextView attributes work from layouts.
 */
public abstract class Button extends android.widget.Button {

    public Button(Context context) {
        super(context);
    }

    public Button(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
