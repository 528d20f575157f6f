package materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * On/off switch; isChecked and setChecked come from the framework switch.
 */
public class Switch extends android.widget.Switch {

    public Switch(Context context) {
        super(context);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
