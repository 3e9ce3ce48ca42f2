/*
 * Stand-in for the Google Maps Android API v2: makes the camera updates this app asks for.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom, false);
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, 0, true);
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate(null, 1, true);
    }
}
