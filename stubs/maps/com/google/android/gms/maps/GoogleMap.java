/*
 * Stand-in for the Google Maps Android API v2 (a renderer, not rebuilt): keeps the camera
 * (target and zoom), the markers and the click listener. A tap on the map's view reaches the
 * listener with the point under the finger, in the Web Mercator projection of the current camera
 * (256 px a world at zoom 0). Nothing is drawn.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private OnMapClickListener mClickListener;
    private LatLng mTarget = new LatLng(0, 0);
    private float mZoom = 2;

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            mTarget = update.target;
        }
        mZoom = update.zoomBy ? mZoom + update.zoom : update.zoom;
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(mMarkers, options);
    }

    public void clear() {
        mMarkers.clear();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mClickListener = listener;
    }

    /**
     * A tap at (x, y) px of a view of the given size, whose centre shows the camera's target.
     */
    void click(float x, float y, int width, int height) {
        double worldSize = 256 * Math.pow(2, mZoom);
        double centreX = (mTarget.longitude + 180) / 360 * worldSize;
        double sinLat = Math.sin(Math.toRadians(mTarget.latitude));
        double centreY = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * worldSize;
        double px = centreX + x - width / 2.0;
        double py = centreY + y - height / 2.0;
        double lng = px / worldSize * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * py / worldSize))));
        if (mClickListener != null) {
            mClickListener.onMapClick(new LatLng(lat, lng));
        }
    }
}
