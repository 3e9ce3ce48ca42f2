/*
 * Stand-in for the Google Maps Android API v2 (not served on the reachable registries): a
 * geographic point in degrees, with only the members this app uses.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
