/*
 * Keeps one process-wide application Context and offers a locale switch. getAppContext returns
 * null until setAppContext runs. The static field of MedipuntoList and the constructor of
 * ResultData both read it, so it must be set before either is used.
 */
package com.galviren.library.domain;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class AppGlobal {
    private static AppGlobal instance = null;
    private static Context appContext;
    private AppGlobal()  {
    }
    static {
        try {
            instance = new AppGlobal();
        } catch (Exception e) {
            throw new RuntimeException("Exception occured in creating singleton instance");
        }
    }
    public static AppGlobal getInstance() {
        return instance;
    }
    public static void setAppContext(Context mAppContext) {
        appContext = mAppContext;
    }
    /**
     * Sets the JVM default locale and updates the activity's resources with a new Configuration
     * that carries only that locale.
     */
    public static void setLocale(String local, Activity activity) {
    	Locale locale = new Locale(local);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        activity.getResources().updateConfiguration(config,  null);
    }
    public static Context getAppContext() {
        return appContext;
    }
}
