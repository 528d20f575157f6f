// Stand-in for Google Play Services' location.LocationListener: receives location updates from
// the fused location provider.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
