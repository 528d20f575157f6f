// Stand-in for Google Play Services' api.Api: names one Play Services API that a
// GoogleApiClient can be built with.
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
