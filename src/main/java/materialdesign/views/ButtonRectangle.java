package materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Rectangular text button. Its look comes from the layout.
 */
public class ButtonRectangle extends Button {

    public ButtonRectangle(Context context) {
        super(context);
    }

    public ButtonRectangle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
