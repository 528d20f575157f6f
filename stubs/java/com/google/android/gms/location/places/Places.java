// Stand-in for Google Play Services' location.places.Places: the place detection API a
// GoogleApiClient is built with, and its entry point.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public class Places {

    public static final Api PLACE_DETECTION_API = new Api("Places.PLACE_DETECTION_API");

    public static final PlaceDetectionApi PlaceDetectionApi = new PlaceDetectionApi();

    private Places() {
    }
}
