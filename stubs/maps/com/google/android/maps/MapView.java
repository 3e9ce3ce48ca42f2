/*
 * Stand-in for the old Google Maps add-on (API v1, a renderer, not rebuilt): a plain view with its
 * controller.
 */
package com.google.android.maps;

import android.content.Context;
import android.view.View;

public class MapView extends View {
    private final MapController mController = new MapController();

    public MapView(Context context) {
        super(context);
    }

    public MapController getController() {
        return mController;
    }
}
