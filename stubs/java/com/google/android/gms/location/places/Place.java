// Stand-in for Google Play Services' location.places.Place: a place and its types.
package com.google.android.gms.location.places;

import java.util.List;

public interface Place {

    int TYPE_AIRPORT = 2;
    int TYPE_HOSPITAL = 50;

    List<Integer> getPlaceTypes();
}
