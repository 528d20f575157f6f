package com.beldero.beldero1.kiosk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;

import com.beldero.beldero1.ui.LoginPacienteActivity;

/**
 * Registered in code by BelderoApp. In kiosk mode a screen-off turns the screen back on.
 */
public class OnScreenOffReceiver extends BroadcastReceiver {

    private static final String WAKE_LOCK_TAG = "beldero:kiosk";
    // The wake lock only has to turn the screen on; it is released by itself after this time.
    private static final long WAKE_LOCK_TIMEOUT = 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && isKioskModeActive(context)) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, WAKE_LOCK_TAG);
            wakeLock.acquire(WAKE_LOCK_TIMEOUT);
        }
    }

    /**
     * Written by LoginPacienteActivity when Medipunto is activated (true) and when kiosk mode is
     * left (false). Missing means off.
     */
    public static boolean isKioskModeActive(Context context) {
        SharedPreferences kioskSharedPref = context.getSharedPreferences(
                LoginPacienteActivity.MY_PREFERENCES_KIOSK, Context.MODE_PRIVATE);
        return kioskSharedPref.getBoolean(LoginPacienteActivity.KIOSK_STATE, false);
    }
}
