/*
 * Process-wide helper that reads the device location from the GPS or network provider.
 * getCurrentLocation registers a logging-only listener, then polls the last known location until
 * one appears or the provider's registered flag is cleared, and unregisters before returning.
 * Because of the flags, another thread can end a wait by calling the matching unregister method.
 */
package pl.jalnenor.inovameteo.activities.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

public class LocalizationUtil {

    /**
     * Milliseconds slept between polls in getCurrentLocation.
     */
    private final static int UPDATE_TIME = 2500; // 1/0.4s

    private Context mCtx;
    private static LocalizationUtil instance;

    private static LocationManager gpsLocationManager;
    private static LocationManager networkLocationManager;
    private static MyLocationListener listener;

    /**
     * Volatile: cleared on the UI thread (dialog cancel, host pause) to end a lookup's wait.
     */
    private static volatile boolean gpsRegistered;
    private static volatile boolean networkRegistered;

    private LocalizationUtil(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * The first call fixes the context and creates the shared managers and listener; contexts
     * passed in later calls are ignored.
     */
    public static LocalizationUtil getInstance(Context ctx) {
        if (instance == null) {
            instance = new LocalizationUtil(ctx);

            // Both fields are filled from the same LOCATION_SERVICE lookup.
            gpsLocationManager = (LocationManager) ctx
                    .getSystemService(Context.LOCATION_SERVICE);
            networkLocationManager = (LocationManager) ctx
                    .getSystemService(Context.LOCATION_SERVICE);
            gpsRegistered = false;
            networkRegistered = false;

            listener = new MyLocationListener();
        }

        return instance;
    }
    
    public boolean isGpsAvailable() {
        return this.mCtx.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_LOCATION_GPS);
    }
    
    public boolean isNetworkLocalizationAvailable() {
        return this.mCtx.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_LOCATION_NETWORK);
    }
    
    /**
     * Blocks the calling thread. The sleep runs before the exit check, so a location available at
     * once still returns only after one 2500 ms wait, and three empty polls take about 7.5 s.
     * Returns null for a provider other than GPS or network, and also when the wait ends through
     * unregistering or interruption with nothing read.
     */
    public Location getCurrentLocation(String locationProvider) {
        Location loc = null;

        if (locationProvider.equals(LocationManager.GPS_PROVIDER)) {
            registerGpsLocationManager();

            while (true) {
                loc = gpsLocationManager.getLastKnownLocation(locationProvider);
                Log.i("GPS", loc + "");
                try {
                    Thread.sleep(UPDATE_TIME);
                } catch (InterruptedException iEx) {
                    Log.i(LocalizationUtil.class.getSimpleName(),
                            "Gps InterruptedException: " + iEx.getMessage());
                    // Restores the interrupt flag for the caller, leaves the loop and still
                    // unregisters below.
                    Thread.currentThread().interrupt();
                    break;
                }
                // gpsRegistered turns false when unregisterGpsLocationManager is called from
                // elsewhere, which ends the wait with whatever the last poll read.
                if (loc != null || !gpsRegistered) {
                    break;
                }
            }

            unregisterGpsLocationManager();

        } else if (locationProvider.equals(LocationManager.NETWORK_PROVIDER)) {
            registerNetworkLocationManager();

            while (true) {
                loc = networkLocationManager
                        .getLastKnownLocation(locationProvider);
                try {
                    Thread.sleep(UPDATE_TIME);
                } catch (InterruptedException iEx) {
                    Log.i(LocalizationUtil.class.getSimpleName(),
                            "Network InterruptedException: " + iEx.getMessage());
                    Thread.currentThread().interrupt();
                    break;
                }
                if (loc != null || !networkRegistered) {
                    break;
                }
            }

            unregisterNetworkLocationManager();
        }

        Log.i("GPS", "result " + loc);

        return loc;
    }

    /**
     * Queries through gpsLocationManager for any provider name, the network one included.
     */
    public boolean isProviderEnabled(String locationProvider) {
        return gpsLocationManager.isProviderEnabled(locationProvider);
    }
    
    /**
     * A minimum time and distance of zero request every update; the shared listener only logs
     * them, so fixes are read back through getLastKnownLocation.
     */
    public void registerGpsLocationManager() {
        gpsLocationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 0, 0, listener);
        gpsRegistered = true;
    }
    
    public void unregisterGpsLocationManager() {
        gpsLocationManager.removeUpdates(listener);
        gpsRegistered = false;
    }
    
    public void registerNetworkLocationManager() {
        networkLocationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER, 0, 0, listener);
        networkRegistered = true;
    }
    
    public void unregisterNetworkLocationManager() {
        networkLocationManager.removeUpdates(listener);
        networkRegistered = false;
    }

    
    /**
     * Shared by both providers and only logs; its role is to keep updates requested while
     * getCurrentLocation polls.
     */
    private static class MyLocationListener implements LocationListener {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.i(LocalizationUtil.class.getSimpleName(),
                    "onStatusChanged: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.i(LocalizationUtil.class.getSimpleName(),
                    "onProviderEnabled: " + provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.i(LocalizationUtil.class.getSimpleName(),
                    "onProviderDisabled: " + provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            Log.i(LocalizationUtil.class.getSimpleName(), "onLocationChanged: "
                    + location.getLatitude() + ", " + location.getLongitude());
        }
    };
}
