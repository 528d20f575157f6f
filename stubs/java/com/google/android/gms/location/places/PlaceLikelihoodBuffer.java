// Stand-in for Google Play Services' location.places.PlaceLikelihoodBuffer: the answer of a
// current-place call, a list of likely places to iterate and then release.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PlaceLikelihoodBuffer implements Result, Iterable<PlaceLikelihood> {

    private final Status status;
    private List<PlaceLikelihood> places;

    PlaceLikelihoodBuffer(Status status, List<PlaceLikelihood> places) {
        this.status = status;
        this.places = new ArrayList<>(places);
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public Iterator<PlaceLikelihood> iterator() {
        return places.iterator();
    }

    /** The entries are no longer valid once released. */
    public void release() {
        places = new ArrayList<>();
    }
}
