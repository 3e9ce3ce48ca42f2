/*
 * Stand-in for the old Google Maps add-on (API v1): controls a MapView's zoom.
 */
package com.google.android.maps;

public class MapController {
    private int mZoom = 1;

    public boolean zoomIn() {
        mZoom++;
        return true;
    }
}
