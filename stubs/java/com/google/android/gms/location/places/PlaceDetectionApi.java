// Stand-in for Google Play Services' location.places.PlaceDetectionApi: tells which place the
// device is at. There is no Places server here: a run sets the place the device is at, with its
// types, through setCurrentPlace (null: none known), and getCurrentPlace answers with it as the
// only likely place.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaceDetectionApi {

    private volatile List<Integer> currentPlaceTypes;

    PlaceDetectionApi() {
    }

    public PendingResult<PlaceLikelihoodBuffer> getCurrentPlace(GoogleApiClient client, PlaceFilter filter) {
        List<PlaceLikelihood> likely = new ArrayList<>();
        final List<Integer> types = currentPlaceTypes;
        if (types != null) {
            likely.add(new PlaceLikelihood() {
                @Override
                public Place getPlace() {
                    return new Place() {
                        @Override
                        public List<Integer> getPlaceTypes() {
                            return types;
                        }
                    };
                }

                @Override
                public float getLikelihood() {
                    return 1f;
                }
            });
        }
        return new PendingResult<>(new PlaceLikelihoodBuffer(new Status(0), likely));
    }

    /** Puts the device at a place of these types (see Place.TYPE_*); null: at no known place. */
    public void setCurrentPlace(List<Integer> placeTypes) {
        currentPlaceTypes = placeTypes == null ? null : Collections.unmodifiableList(new ArrayList<>(placeTypes));
    }
}
