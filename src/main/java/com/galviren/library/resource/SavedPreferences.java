package com.galviren.library.resource;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Helpers for the app's private SharedPreferences files.
 */
public class SavedPreferences {

    /**
     * Removes every key of the named private preferences file.
     */
    public static void limpiarSharedPreferences(Context context, String preferencesName) {
        SharedPreferences.Editor editor = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
    }
}
