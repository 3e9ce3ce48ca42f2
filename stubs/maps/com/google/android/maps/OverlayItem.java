/*
 * Stand-in for the old Google Maps add-on (API v1): an item of an overlay.
 */
package com.google.android.maps;

public class OverlayItem {
}
