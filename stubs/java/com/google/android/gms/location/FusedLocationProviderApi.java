// Stand-in for Google Play Services' location.FusedLocationProviderApi: the fused location
// provider. There is no GPS here: a run sets the device's location with setLocation, and each
// location request of a connected client gets it on the main looper (a new request gets the
// current location at once, as its first fix). A client that disconnects loses its requests.
package com.google.android.gms.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FusedLocationProviderApi {

    private static class Request {
        final GoogleApiClient client;
        final LocationListener listener;

        Request(GoogleApiClient client, LocationListener listener) {
            this.client = client;
            this.listener = listener;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Request> requests = new ArrayList<>();
    private Location location;

    FusedLocationProviderApi() {
    }

    public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                                   LocationListener listener) {
        Log.d("FusedLocationApi", "requestLocationUpdates " + request);
        requests.add(new Request(client, listener));
        if (location != null) {
            deliver(listener, location);
        }
        return new PendingResult<>(new Status(0));
    }

    /** Moves the device: every live request gets the new location. */
    public synchronized void setLocation(Location newLocation) {
        location = newLocation;
        for (Iterator<Request> i = requests.iterator(); i.hasNext(); ) {
            Request r = i.next();
            if (!r.client.isConnected()) {
                i.remove();
            } else if (newLocation != null) {
                deliver(r.listener, newLocation);
            }
        }
    }

    private void deliver(final LocationListener listener, final Location fix) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onLocationChanged(new Location(fix));
            }
        });
    }
}
