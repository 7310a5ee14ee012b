// Stand-in for Google Play services' location API (Play services can't be had here).
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult locationResult) {
    }
}
