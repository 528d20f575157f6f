// Stand-in for Google Analytics for Android's GoogleAnalytics (Play Services): the per-app
// instance that makes trackers. Nothing is sent to Google; trackers keep their hits.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A tracker for the given property id (for example "UA-XXXX-Y"). */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    /** A tracker configured by an XML resource; the configuration is not read here. */
    public Tracker newTracker(int configResId) {
        return new Tracker(null);
    }
}
