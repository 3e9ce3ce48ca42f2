/*
 * Drives the localization tab of a registered user through its buttons and checks where each one
 * leads: the postal-code button, "here and now" with a network or GPS fix, with no providers, with
 * a cancelled wait or a stopped look-up, and the map button. Each UI test begins in
 * startOnLocalization, then device chooses which location features the package manager reports and
 * returns the location manager's shadow, used to enable providers and feed fixes. The look-up runs
 * on its own thread, so waitForProgressDialog and waitForTab poll with short sleeps and idle the
 * main looper between them. The last three tests call UpdateData directly, checking postal code
 * and coordinate conversion first through the device geocoder, as DeviceGeocoder sets its answers,
 * and then through the web fallback once it is reset.
 */
package pl.jalnenor.inovameteo.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pl.jalnenor.inovameteo.activities.io.UpdateData;
import pl.jalnenor.inovameteo.activities.utils.LocalizationUtil;
import pl.jalnenor.inovameteo.stubs.DeviceGeocoder;

/**
 * ProgressDialog and the tab host's LocalActivityManager are deprecated Android APIs that these
 * tests must call, so the warnings are silenced for the whole class.
 */
@SuppressWarnings("deprecation")
public class LocalizationTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Registers postal code 60-001 before launch so the tab's postal-code button has a code to
     * show, then the MSG_LOC broadcast switches the host to the localization tab, index 4.
     */
    private MainActivity startOnLocalization() throws Exception {
        registered("60-001");
        MainActivity main = start();
        send(MainActivity.MSG_LOC);
        return main;
    }

    /** The device's location providers, as a device would have them. */
    private ShadowLocationManager device(boolean network, boolean gps) {
        // Both features are set on every call, so a later call can take away a provider that an
        // earlier call reported.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK, network);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, gps);
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Only latitude, longitude and the current time are set; every other Location field keeps its
     * default.
     */
    private static Location fix(String provider, double lat, double lon) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Lets the look-up thread and the main looper run for up to the given time, until the tab shows. */
    private static void waitForTab(MainActivity main, int tab, long millis) throws InterruptedException {
        // The loop stops at the deadline or at the tab, whichever comes first, and throws nothing
        // on timeout; callers assert the tab afterwards, so a timeout shows up as a failed
        // assertion.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end
                && main.getTabHost().getCurrentTab() != tab; ) {
            // The sleep gives the look-up thread time to post to the main looper, and idle then
            // runs whatever it posted.
            Thread.sleep(50);
            idle();
        }
    }

    /** Lets the look-up thread ask the host for its progress dialog. */
    private static ProgressDialog waitForProgressDialog() throws InterruptedException {
        // At most 100 rounds of 20 ms, about two seconds; if no progress dialog has appeared by
        // then, the cast below fails on another kind of dialog or returns null.
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++) {
            Thread.sleep(20);
            idle();
        }
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses "here and now" with only the given provider, switched on, and waits for its dialog. */
    private ProgressDialog hereAndNowWith(MainActivity main, String provider) throws InterruptedException {
        // Only the chosen provider's feature is reported and only it is enabled, so the look-up
        // has no other source; no fix is fed, so the dialog stays up until the test acts on it.
        device(provider.equals(LocationManager.NETWORK_PROVIDER), provider.equals(LocationManager.GPS_PROVIDER))
                .setProviderEnabled(provider, true);
        // The tab's activity lives inside the host's LocalActivityManager, so its buttons are
        // found through getCurrentActivity and not through the host's own views.
        main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.localizationBtnHereAndNow).performClick();
        return waitForProgressDialog();
    }

    /**
     * Every address gets the same coordinates, 51.76 and 18.09. The postal code may be null so a
     * test can make the code under test look in the address lines, which are set in order from
     * index 0.
     */
    private static Address address(String postalCode, String subAdminArea, String locality, String... lines) {
        Address address = new Address(new Locale("pl"));
        address.setPostalCode(postalCode);
        address.setSubAdminArea(subAdminArea);
        address.setLocality(locality);
        address.setLatitude(51.76);
        address.setLongitude(18.09);
        for (int i = 0; i < lines.length; i++) {
            address.setAddressLine(i, lines[i]);
        }
        return address;
    }

    @Test
    public void postalCodeButtonRefreshesTheDataAndShowsTheWeather() throws Exception {
        MainActivity main = startOnLocalization();
        Button postalCode = (Button) main.getLocalActivityManager().getCurrentActivity()
                .findViewById(R.id.localizationBtnPostalCode);
        assertEquals("60-001", postalCode.getText().toString());
        // Clearing the details first proves the click fetched the weather anew; three entries must
        // come back.
        UpdateData.getInstance(main).getWeatherDetails().clear();
        postalCode.performClick();
        idle();
        // Tab 1 is the weather tab, and by now the latest dialog must no longer be showing.
        assertEquals(1, main.getTabHost().getCurrentTab());
        assertEquals(3, UpdateData.getInstance(main).getWeatherDetails().size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void hereAndNowUpdatesForTheNetworkFix() throws Exception {
        MainActivity main = startOnLocalization();
        // Both features are present but only the network provider is on, and its fix at 51.25,
        // 22.57 is simulated before the click.
        ShadowLocationManager locations = device(true, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 51.25, 22.57));
        main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.localizationBtnHereAndNow).performClick();
        assertTrue(waitForProgressDialog().isShowing());
        // Waits up to 8 s for the weather tab; for this fix the test expects the city Lublin and
        // exactly one local agent.
        waitForTab(main, 1, 8000);
        assertEquals(1, main.getTabHost().getCurrentTab());
        assertEquals("Lublin", UpdateData.getInstance(main).getCity());
        assertEquals(1, UpdateData.getInstance(main).getLocalAgents().size());
    }

    @Test
    public void hereAndNowWithoutProvidersToastsOrOffersTheSettings() throws Exception {
        MainActivity main = startOnLocalization();
        // With neither feature the button only toasts loc_cant_update; with both present but
        // switched off it shows loc_dialog_msg, whose positive button starts the location source
        // settings.
        device(false, false);
        main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.localizationBtnHereAndNow).performClick();
        assertEquals(main.getString(R.string.loc_cant_update), ShadowToast.getTextOfLatestToast());

        ShadowLocationManager locations = device(true, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.localizationBtnHereAndNow).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.loc_dialog_msg), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void cancellingTheWaitDropsTheResultAndStopsTheListeners() throws Exception {
        MainActivity main = startOnLocalization();
        // Only GPS is on and no fix has come yet, so the dialog keeps waiting.
        ProgressDialog dialog = hereAndNowWith(main, LocationManager.GPS_PROVIDER);
        assertTrue(dialog.isShowing());
        // Cancelling must unregister the GPS listener, which the static gpsRegistered flag in
        // LocalizationUtil reflects.
        dialog.cancel();
        idle();
        assertFalse((Boolean) ReflectionHelpers.getStaticField(LocalizationUtil.class, "gpsRegistered"));
        // A fix that arrives after the cancel must be dropped: the host stays on tab 4 and the
        // city stays Poznań rather than changing to Lublin.
        device(false, true).simulateLocation(fix(LocationManager.GPS_PROVIDER, 51.25, 22.57));
        waitForTab(main, 1, 4000);
        assertEquals(4, main.getTabHost().getCurrentTab());
        assertEquals("Poznań", UpdateData.getInstance(main).getCity());
    }

    @Test
    public void aLookUpStoppedWithoutAFixClosesItsDialog() throws Exception {
        MainActivity main = startOnLocalization();
        ProgressDialog dialog = hereAndNowWith(main, LocationManager.NETWORK_PROVIDER);
        // Up to about two seconds for the look-up thread to set networkRegistered, so that the
        // unregister below acts on a live registration.
        for (int i = 0; i < 100 && !(Boolean) ReflectionHelpers.getStaticField(LocalizationUtil.class,
                "networkRegistered"); i++) {
            Thread.sleep(20);
        }
        // as the host's onPause does
        LocalizationUtil.getInstance(main).unregisterNetworkLocationManager();
        // Without any fix, the look-up has to notice its listener is gone, close the dialog and
        // toast loc_cancelled.
        for (int i = 0; i < 100 && dialog.isShowing(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertFalse(dialog.isShowing());
        assertEquals(main.getString(R.string.loc_cancelled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mapButtonShowsTheMapTab() throws Exception {
        MainActivity main = startOnLocalization();
        // Tab 5 is the map tab.
        main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.localizationBtnMap).performClick();
        idle();
        assertEquals(5, main.getTabHost().getCurrentTab());
    }

    @Test
    public void latLonToPostalCodeThroughTheGeocoderOrItsWebFallback() {
        // UpdateData is used here without any activity; each step below changes one DeviceGeocoder
        // answer and keeps the others.
        UpdateData data = UpdateData.getInstance(app);
        // The reverse address carries a postal code, which is used as it is, and the city comes
        // from the same address.
        DeviceGeocoder.setFromLocation(Collections.singletonList(address("62-800", "Kalisz", "Kalisz")));
        assertEquals("62-800", data.latLonToPostalCode(51.76, 18.09));
        assertEquals("Kalisz", data.getCity());

        // Without a postal code field, the code is read from the address lines: first from one
        // line among several, then from a single line.
        DeviceGeocoder.setFromLocation(Collections.singletonList(
                address(null, "Leszno", "Leszno", "ul. Polna 1, 64-100 Leszno", "Polska")));
        assertEquals("an address line", "64-100", data.latLonToPostalCode(51.84, 16.57));
        DeviceGeocoder.setFromLocation(Collections.singletonList(address(null, "Leszno", "Leszno", "64-101 Leszno")));
        assertEquals("its only line", "64-101", data.latLonToPostalCode(51.84, 16.57));

        // When the reverse address holds no code anywhere, the city is geocoded forward by name
        // and its code taken, again from the field and then from its only line.
        DeviceGeocoder.setFromLocation(Collections.singletonList(address(null, "Radom", "Radom", "Radom")));
        DeviceGeocoder.setFromLocationName(Collections.singletonList(address("26-600", "Radom", "Radom")));
        assertEquals("the city's postal code", "26-600", data.latLonToPostalCode(51.40, 21.15));
        DeviceGeocoder.setFromLocation(Collections.singletonList(address(null, "Radom", "Radom")));
        DeviceGeocoder.setFromLocationName(Collections.singletonList(address(null, "Radom", "Radom", "26-601 Radom")));
        assertEquals("the city's only line", "26-601", data.latLonToPostalCode(51.40, 21.15));

        // Once the geocoder is reset, the web fallback answers; for 52.55, 19.70 the test expects
        // 09-400 and the city Płock.
        DeviceGeocoder.reset();
        assertEquals("the web fallback", "09-400", data.latLonToPostalCode(52.55, 19.70));
        assertEquals("Płock", data.getCity());
    }

    @Test
    public void postalCodeToLatLonThroughTheGeocoderOrItsWebFallback() {
        UpdateData data = UpdateData.getInstance(app);
        // Forward geocoding gives the coordinates as strings, while the city is taken from the
        // reverse look-up's locality, Kalisz Centrum, not from the forward address.
        DeviceGeocoder.setFromLocationName(Arrays.asList(address("62-800", "Kalisz", "Kalisz")));
        DeviceGeocoder.setFromLocation(Arrays.asList(address("62-800", "kaliski", "Kalisz Centrum")));
        assertArrayEquals(new String[] {"51.76", "18.09"}, data.postalCodeToLatLon("62-800"));
        assertEquals("Kalisz Centrum", data.getCity());

        // Through the web path the coordinates come with four decimals. An unknown code yields
        // empty strings, and only the first two entries are compared.
        DeviceGeocoder.reset();
        String[] latLon = data.postalCodeToLatLon("24-100");
        assertEquals("51.4165", latLon[0]);
        assertEquals("21.9690", latLon[1]);
        assertEquals("Puławy", data.getCity());
        assertArrayEquals("an unknown code", new String[] {"", ""},
                Arrays.copyOf(data.postalCodeToLatLon("99-999"), 2));
    }

    @Test
    public void updateWithoutCityUpdateLeavesTheCityAlone() {
        UpdateData data = UpdateData.getInstance(app);
        DeviceGeocoder.setFromLocation(Collections.singletonList(address("20-001", "Lublin", "Lublin")));
        // The false argument must keep the city given to setCity, in the data and in the first
        // weather view, while the one-argument update takes the city from the look-up, here
        // Lublin.
        data.setCity("Moje pole");
        data.update(fix("Location", 51.25, 22.57), false);
        assertEquals("Moje pole", data.getCity());
        assertEquals("Moje pole", ((TextView) data.getWeatherDetails().get(0)
                .findViewById(R.id.weatherDetailsTvCity)).getText().toString());
        data.update(fix("Location", 51.25, 22.57));
        assertEquals("Lublin", data.getCity());

        // The same holds when the web fallback answers in place of the geocoder.
        DeviceGeocoder.reset();
        data.setCity("Moje pole");
        data.update(fix("Location", 51.25, 22.57), false);
        assertEquals("the web fallback", "Moje pole", data.getCity());
        data.update(fix("Location", 51.25, 22.57));
        assertEquals("Lublin", data.getCity());
    }
}
