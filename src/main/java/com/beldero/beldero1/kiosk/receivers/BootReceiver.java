package com.beldero.beldero1.kiosk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.BelderoApp;
import com.beldero.beldero1.ui.SplashActivity;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // This assumes the application object is BelderoApp. Any exception here is
            // swallowed, and then nothing is launched.
            BelderoApp settings = (BelderoApp) context.getApplicationContext();
            if (OnScreenOffReceiver.isKioskModeActive(settings)) {
                Intent myIntent = new Intent(context, SplashActivity.class);
                // A receiver context has no task of its own, so starting an activity from it needs
                // this flag.
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(myIntent);
            }
        } catch (Exception ex) {
        }
    }
}
