package materialdesign.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * Floating action button. The icon is drawn above the text, so setBackgroundColor still only
 * changes the button's colour.
 */
public class ButtonFloat extends Button {

    public ButtonFloat(Context context) {
        super(context);
    }

    public ButtonFloat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconDrawable(Drawable drawableIcon) {
        setCompoundDrawablesWithIntrinsicBounds(null, drawableIcon, null, null);
    }
}
