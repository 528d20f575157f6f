package com.galviren.controls;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app's single event bus. Events are posted from worker threads too (GcmIntentService,
 * HomeActivity.saveNotifications), so no thread is enforced; subscribers that touch views hop to
 * the UI thread themselves.
 */
public class BusStation {

    private static final Bus bus = new Bus(ThreadEnforcer.ANY);

    public static Bus getBus() {
        return bus;
    }
}
