package com.beldero.beldero1;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for the platform's geocoding service (android.location.Geocoder), which Robolectric
 * does not have: Robolectric's own shadow keeps its answer per Geocoder object, and the app makes
 * a new one for each lookup. A run names the country of a point with place(); a reverse lookup
 * answers with the known addresses nearest to the coordinates asked, nearest first.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {

    private static final List<Address> known = new ArrayList<>();

    public static synchronized void place(double latitude, double longitude, String country) {
        Address address = new Address(Locale.getDefault());
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setCountryName(country);
        known.add(address);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(final double latitude, final double longitude, int maxResults) {
        List<Address> nearest;
        synchronized (DeviceGeocoder.class) {
            nearest = new ArrayList<>(known);
        }
        nearest.sort(Comparator.comparingDouble(a -> Math.hypot(a.getLatitude() - latitude, a.getLongitude() - longitude)));
        return nearest.subList(0, Math.min(maxResults, nearest.size()));
    }

    @Resetter
    public static synchronized void reset() {
        known.clear();
    }
}
