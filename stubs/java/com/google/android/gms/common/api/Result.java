// Stand-in for Google Play Services' api.Result: a result that carries a Status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
