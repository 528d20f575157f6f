// Stand-in for Google Play Services' location.places.PlaceLikelihood: a place the device may be
// at, with how likely it is (0 to 1).
package com.google.android.gms.location.places;

public interface PlaceLikelihood {

    Place getPlace();

    float getLikelihood();
}
