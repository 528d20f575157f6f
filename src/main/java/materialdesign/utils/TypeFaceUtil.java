package materialdesign.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

public class TypeFaceUtil {

    private static final String TAG = "TypeFaceUtil";

    /**
     * Replaces one of Typeface's static default faces (for example "SERIF") with a font from the
     * assets, so every view that uses that face gets the custom font. A missing font or a field
     * that cannot be set is only logged and the default face stays.
     */
    public static void overrideFont(Context context, String defaultFontNameToOverride,
                                    String customFontFileNameInAssets) {
        try {
            final Typeface customFontTypeface = Typeface.createFromAsset(context.getAssets(),
                    customFontFileNameInAssets);
            final Field defaultFontTypefaceField = Typeface.class.getDeclaredField(defaultFontNameToOverride);
            defaultFontTypefaceField.setAccessible(true);
            defaultFontTypefaceField.set(null, customFontTypeface);
        } catch (Exception e) {
            Log.e(TAG, "Can not set custom font " + customFontFileNameInAssets + " instead of "
                    + defaultFontNameToOverride, e);
        }
    }
}
