package materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Video button of the Medipunto home layout; its image comes from the layout. HomeActivity also
 * reaches it as a ButtonFloat (InitControls without chat, irVideo), so it is one.
 */
public class ButtonImage extends ButtonFloat {

    public ButtonImage(Context context) {
        super(context);
    }

    public ButtonImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
