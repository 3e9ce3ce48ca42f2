/*
 * Stand-in for the Google Maps Android API v2: a marker on a map, which keeps its title and
 * position and leaves its map on remove().
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> mMarkers;
    private final LatLng mPosition;
    private final String mTitle;

    /**
     * Made by GoogleMap.addMarker, which passes the list of markers it shows.
     */
    public Marker(List<Marker> markers, MarkerOptions options) {
        mMarkers = markers;
        mPosition = options.position;
        mTitle = options.title;
        markers.add(this);
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public void remove() {
        mMarkers.remove(this);
    }
}
