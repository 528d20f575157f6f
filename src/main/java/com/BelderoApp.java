package com;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

import com.beldero.beldero1.kiosk.receivers.OnScreenOffReceiver;
import com.galviren.library.domain.AppGlobal;

/**
 * Application object (manifest android:name). It makes the application Context reachable before
 * any activity runs, for receivers and services started on their own, and registers the kiosk
 * screen-off receiver, since ACTION_SCREEN_OFF only reaches receivers registered in code.
 */
public class BelderoApp extends Application {

    private static BelderoApp instance;

    public static BelderoApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppGlobal.setAppContext(this);
        registerReceiver(new OnScreenOffReceiver(), new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }
}
