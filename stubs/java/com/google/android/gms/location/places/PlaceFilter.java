// Stand-in for Google Play Services' location.places.PlaceFilter: narrows the places a place
// detection call returns. Callers here pass null (no filter), so it has no members.
package com.google.android.gms.location.places;

public class PlaceFilter {
}
