/*
 * Stand-in for the Google Maps Android API v2: a change of the camera's target and zoom. A null
 * target keeps the current one; the zoom is either set or added to.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;
    final boolean zoomBy;

    CameraUpdate(LatLng target, float zoom, boolean zoomBy) {
        this.target = target;
        this.zoom = zoom;
        this.zoomBy = zoomBy;
    }
}
