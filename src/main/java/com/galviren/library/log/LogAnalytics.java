/*
 * Sends Google Analytics hits through one cached Tracker per TrackerName: getTracker builds a
 * tracker on first request and stores it in the static map, and each send method fetches its
 * tracker there before building and sending a hit. initCrashConfiguration puts an
 * ExceptionReporter in front of whatever default uncaught-exception handler is installed, so an
 * uncaught crash is reported on the chosen tracker and then handed on to the previous handler.
 */
package com.galviren.library.log;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.beldero.beldero1.R;
import com.galviren.library.domain.AppGlobal;
import com.galviren.library.resource.Configuration;

import java.util.HashMap;

public class LogAnalytics {
    protected static HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();
    /**
     * Read once, when the class is initialised, from the GoogleAnalytics_APP_ID entry of the
     * connection configuration; a missing entry leaves it an empty string.
     */
    protected static String PROPERTY_ID = Configuration.Connection.getGoogleAnalytics_APP_ID();

    public enum TrackerName {
        /**
         * App Tracker.
         */
        APP_TRACKER,
        /**
         * Global Tracker.
         */
        GLOBAL_TRACKER,
        /**
         * Marketing Tracker.
         */
        MARKETING_TRACKER,
    }

    /**
     * Synchronized so that concurrent first calls for the same name create one tracker, not two;
     * later calls just return the cached instance.
     */
    protected static synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(AppGlobal.getAppContext());
            // APP_TRACKER uses PROPERTY_ID, GLOBAL_TRACKER uses the global_tracker XML resource,
            // and the remaining name, MARKETING_TRACKER, falls to the marketing_tracker resource.
            Tracker tracker = trackerId == TrackerName.APP_TRACKER ? analytics.newTracker(PROPERTY_ID)
                    : trackerId == TrackerName.GLOBAL_TRACKER ? analytics.newTracker(R.xml.global_tracker)
                    : analytics.newTracker(R.xml.marketing_tracker);
            mTrackers.put(trackerId, tracker);

        }
        return mTrackers.get(trackerId);
    }

    protected static void sendPath(TrackerName trackerName, String path) {
        Tracker mTracker = LogAnalytics.getTracker(trackerName);
        // The screen name stays set on the shared tracker, so later hits from it carry the same
        // screen until another one is set.
        mTracker.setScreenName(path);
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    protected static void sendException(TrackerName trackerName, String tag, String exceptionDescription, boolean isFatal) {
        Tracker mTracker = getTracker(trackerName);
        // Tag and description are joined with a colon, so tag Login and description timeout give
        // Login:timeout.
        mTracker.send(new HitBuilders.ExceptionBuilder()
            .setDescription(tag + ":" + exceptionDescription)
            .setFatal(isFatal)
            .build());
    }

    protected static void sendEvent(TrackerName trackerName, String category, String action, String label) {
        Tracker mTracker = getTracker(trackerName);
        mTracker.send(new HitBuilders.EventBuilder()
            .setCategory(category)
            .setAction(action)
            .setLabel(label)
            .build()
        );
    }

    public static void sendCampaignParamsFromUrl(TrackerName trackerName, String nameScreen, String campaignUrl) {
        Tracker mTracker = getTracker(trackerName);
        mTracker.setScreenName(nameScreen);
        mTracker.send(new HitBuilders.ScreenViewBuilder()
            .setCampaignParamsFromUrl(campaignUrl)
            .build()
        );
    }

    protected static void initCrashConfiguration(TrackerName trackerName){
        Tracker mTracker = getTracker(trackerName);
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler =
                new ExceptionReporter( mTracker, Thread.getDefaultUncaughtExceptionHandler(), AppGlobal.getAppContext());
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
    }
}
