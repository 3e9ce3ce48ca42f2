/*
 * Stand-in for the old Google Maps add-on (API v1): the activity that hosts a MapView.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
}
