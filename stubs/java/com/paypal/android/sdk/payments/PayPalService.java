// Stand-in for the PayPal Android SDK's PayPalService: the background service the app starts
// with its PayPalConfiguration before paying. No PayPal server is contacted, so it does nothing.
package com.paypal.android.sdk.payments;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class PayPalService extends Service {

    public static final String EXTRA_PAYPAL_CONFIGURATION = "com.paypal.android.sdk.paypalConfiguration";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
