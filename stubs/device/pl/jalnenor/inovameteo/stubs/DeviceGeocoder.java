/*
 * Device stand-in (a Robolectric shadow): the Geocoder of a device without a geocoder backend.
 * Both look-ups throw IOException at once, as such a device's do, unless a test has set the
 * addresses that they answer.
 */
package pl.jalnenor.inovameteo.stubs;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Geocoder.class)
public class DeviceGeocoder {

    private static List<Address> fromLocation;
    private static List<Address> fromLocationName;

    /**
     * The addresses that getFromLocation answers; null for a device without a backend.
     */
    public static void setFromLocation(List<Address> addresses) {
        fromLocation = addresses;
    }

    /**
     * The addresses that getFromLocationName answers; null for a device without a backend.
     */
    public static void setFromLocationName(List<Address> addresses) {
        fromLocationName = addresses;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
            throws IOException {
        return answer(fromLocation);
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults)
            throws IOException {
        return answer(fromLocationName);
    }

    private static List<Address> answer(List<Address> addresses) throws IOException {
        if (addresses == null) {
            throw new IOException("Service not Available");
        }
        return addresses;
    }

    @Resetter
    public static void reset() {
        fromLocation = null;
        fromLocationName = null;
    }
}
