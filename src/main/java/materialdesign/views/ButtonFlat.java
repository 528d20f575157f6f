package materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Flat text button (login links). Its look comes from the layout.
 */
public class ButtonFlat extends Button {

    public ButtonFlat(Context context) {
        super(context);
    }

    public ButtonFlat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
