// Stand-in for Google Analytics for Android's Tracker (Play Services): sends hits for one
// property. Nothing leaves the device; each sent hit, with the tracker's screen name and property
// id added as the real tracker adds them, is kept in order for tests to read (getSentHits).
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final String trackingId;
    private String screenName;
    private final List<Map<String, String>> sentHits = new ArrayList<>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>();
        if (trackingId != null) {
            hit.put("&tid", trackingId);
        }
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        hit.putAll(params);
        sentHits.add(hit);
    }

    /** The hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getSentHits() {
        return Collections.unmodifiableList(new ArrayList<>(sentHits));
    }
}
