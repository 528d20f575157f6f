/*
 * Each hook reads the kiosk flag through OnScreenOffReceiver.isKioskModeActive when it runs, so a
 * change to the flag applies at the next key press or focus change, while the keyguard flag
 * applies only to activities created after it. Subclasses get this behaviour by extending the
 * class.
 */
package com.beldero.beldero1.kiosk.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.beldero.beldero1.kiosk.receivers.OnScreenOffReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the AppCompat screens, with the same kiosk behaviour as KioskModeBaseYoutubeActivity.
 * Volume, focus and keyguard handling apply only while kiosk mode is active. Back is ignored in
 * every mode.
 */
public class KioskModeBaseActivity extends AppCompatActivity {
    private final List blockedKeys = new ArrayList(Arrays.asList(KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_VOLUME_UP));

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (OnScreenOffReceiver.isKioskModeActive(this.getApplicationContext())) {
            // The key code is boxed to Integer, so contains matches the Integer values the list
            // holds.
            if (blockedKeys.contains(event.getKeyCode())) {
                // Returning true consumes the key, so the volume never changes.
                return true;
            } else {
                return super.dispatchKeyEvent(event);
            }
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (OnScreenOffReceiver.isKioskModeActive(this.getApplicationContext())) {
            // Losing focus while kiosk mode is on triggers a request to close open system dialogs.
            if (!hasFocus){
                Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                sendBroadcast(closeDialog);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (OnScreenOffReceiver.isKioskModeActive(this.getApplicationContext())) {
            // Added in onCreate, before the window is shown, so this screen opens over the lock
            // screen.
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }
}
