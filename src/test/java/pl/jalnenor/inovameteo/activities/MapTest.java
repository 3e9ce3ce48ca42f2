/*
 * Exercises the map tab, the favourites list tab and MapsActivity's helpers for a user registered
 * with postal code 60-001. Favourites live in the SharedPreferences file MapsActivity.FAV_DATA,
 * each stored under a key equal to its value, name;latitude;longitude, and saved() reads back the
 * keys. Map checks go through the SupportMapFragment's map and, by reflection, its mMarkers and
 * mTarget fields; taps are raw touch events on the fragment's view, and name fills the latest
 * alert dialog and presses its positive button. Favourites a test needs are written before startOn
 * or mapsActivity, so the activities find them when they fill their spinner or list.
 */
package pl.jalnenor.inovameteo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.location.Address;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import pl.jalnenor.inovameteo.activities.data.GeoPointHolder;
import pl.jalnenor.inovameteo.activities.io.UpdateData;
import pl.jalnenor.inovameteo.stubs.DeviceGeocoder;

@SuppressWarnings("deprecation")
public class MapTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    private SharedPreferences favourites() {
        return app.getSharedPreferences(MapsActivity.FAV_DATA, 0);
    }

    private Set<String> saved() {
        return new HashSet<>(favourites().getAll().keySet());
    }

    private static MainActivity startOn(String extra) throws Exception {
        registered("60-001");
        MainActivity main = start();
        send(extra);
        return main;
    }

    private static GoogleMap map(MapsActivity maps) {
        return ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.mapview)).getMap();
    }

    /**
     * The markers now on the map, read by reflection from the map object's mMarkers field.
     */
    private static List<Marker> markers(MapsActivity maps) {
        return ReflectionHelpers.getField(map(maps), "mMarkers");
    }

    /** A finger lifted at (x, y) of the map's view. */
    private static void tap(MapsActivity maps, float x, float y) {
        // A down and an up at the same point, 50 ms apart, make one tap.
        View view = maps.getSupportFragmentManager().findFragmentById(R.id.mapview).getView();
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void centreTap(MapsActivity maps) {
        View view = maps.getSupportFragmentManager().findFragmentById(R.id.mapview).getView();
        tap(maps, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /**
     * The name box is the dialog layout's child 1. An empty name is passed through as well, so a
     * test can check the refusal.
     */
    private static void name(String name) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        LinearLayout layout = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) layout.getChildAt(1)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void mapOpensOnThePlaceAndAddsATappedFavourite() throws Exception {
        // On opening, the map shows one marker at 52.4064, 16.9252 and saves that place as Poznań;
        // Add stays disabled until a tap.
        MainActivity main = startOn(MainActivity.MSG_MAP);
        idle();
        MapsActivity maps = (MapsActivity) main.getLocalActivityManager().getCurrentActivity();
        assertEquals(1, markers(maps).size());
        assertEquals(new LatLng(52.4064, 16.9252).latitude, markers(maps).get(0).getPosition().latitude, 1e-9);
        assertEquals(Collections.singleton("Poznań;52.4064;16.9252"), saved());
        assertFalse(maps.findViewById(R.id.mapviewBtnAdd).isEnabled());

        View view = maps.getSupportFragmentManager().findFragmentById(R.id.mapview).getView();
        // A tap 40 px right of and 30 px above the centre moves the single marker east and north
        // of the start, which enables Add.
        tap(maps, view.getWidth() / 2f + 40, view.getHeight() / 2f - 30);
        assertEquals(1, markers(maps).size());
        LatLng tapped = markers(maps).get(0).getPosition();
        assertTrue(tapped.longitude > 16.93 && tapped.latitude > 52.41);
        assertTrue(maps.findViewById(R.id.mapviewBtnAdd).isEnabled());

        maps.findViewById(R.id.mapviewBtnAdd).performClick();
        // An empty name toasts "Wpisz nazwę!" and saves nothing.
        name("");
        assertEquals("Wpisz nazwę!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, saved().size());

        maps.findViewById(R.id.mapviewBtnAdd).performClick();
        // A named point is saved, appears in the spinner at position 1 and switches to the weather
        // tab with that name shown as the city.
        name("Pole");
        assertTrue(saved().contains("Pole;" + tapped.latitude + ";" + tapped.longitude));
        assertEquals("Pole", ((GeoPointHolder) ((Spinner) maps.findViewById(R.id.mapviewSpinner))
                .getItemAtPosition(1)).getName());
        assertEquals(1, main.getTabHost().getCurrentTab());
        assertEquals("Pole", ((TextView) UpdateData.getInstance(main).getWeatherDetails().get(0)
                .findViewById(R.id.weatherDetailsTvCity)).getText().toString());

        // Back on the map the marker still sits on a point that is now saved, so Add opens no
        // dialog.
        send(MainActivity.MSG_MAP);
        int dialogs = ShadowDialog.getShownDialogs().size();
        maps.findViewById(R.id.mapviewBtnAdd).performClick();
        assertEquals("a saved point is not added again", dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    @Config(qualifiers = "w820dp-h600dp")
    public void aPointOutsidePolandIsRefused() throws Exception {
        MainActivity main = startOn(MainActivity.MSG_MAP);
        idle();
        MapsActivity maps = (MapsActivity) main.getLocalActivityManager().getCurrentActivity();
        tap(maps, 5, 100);
        maps.findViewById(R.id.mapviewBtnAdd).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.outside_poland), shadowOf(dialog).getMessage());
        assertEquals(1, saved().size());
    }

    @Test
    public void spinnerRemoveRefreshBackAndListButtons() throws Exception {
        // Two favourites are saved before the app starts, which gives the spinner three entries.
        favourites().edit().putString("Kalisz;51.7611;18.091", "Kalisz;51.7611;18.091")
                .putString("Radom;51.4027;21.1471", "Radom;51.4027;21.1471").commit();
        MainActivity main = startOn(MainActivity.MSG_MAP);
        idle();
        MapsActivity maps = (MapsActivity) main.getLocalActivityManager().getCurrentActivity();
        Spinner spinner = (Spinner) maps.findViewById(R.id.mapviewSpinner);
        assertEquals(3, spinner.getCount());
        GeoPointHolder kept = (GeoPointHolder) spinner.getItemAtPosition(1);
        GeoPointHolder picked = (GeoPointHolder) spinner.getItemAtPosition(2);

        // Picking an entry shows weather for that favourite's name and sets the spinner back to
        // position 0.
        spinner.setSelection(2);
        idle();
        assertEquals(picked.getName(), UpdateData.getInstance(main).getCity());
        assertEquals(0, spinner.getSelectedItemPosition());

        // Remove deletes the favourite picked last, keeps the other one and leaves the postal code
        // at 60-001.
        maps.findViewById(R.id.mapviewBtnRemove).performClick();
        idle();
        assertEquals("the picked favourite goes", Collections.singleton(kept.getName() + ";"
                + kept.getGeoPoint().latitude + ";" + kept.getGeoPoint().longitude), saved());
        assertEquals(2, spinner.getCount());
        assertEquals("60-001", UpdateData.getInstance(main).getPostalCode());

        // Refresh after a tap leaves a single marker titled Lokacja and puts the camera target
        // back at latitude 52.4064.
        centreTap(maps);
        maps.findViewById(R.id.mapviewBtnRefresh).performClick();
        assertEquals(1, markers(maps).size());
        assertEquals("Lokacja", markers(maps).get(0).getTitle());
        assertEquals(52.4064, ((LatLng) ReflectionHelpers.getField(map(maps), "mTarget")).latitude, 1e-9);

        // mapviewButton opens the list tab, 7; after switching back to the map, its Back button
        // returns to the localization tab, 4.
        maps.findViewById(R.id.mapviewButton).performClick();
        idle();
        assertEquals(7, main.getTabHost().getCurrentTab());
        send(MainActivity.MSG_MAP);
        maps.findViewById(R.id.mapviewBtnBack).performClick();
        idle();
        assertEquals(4, main.getTabHost().getCurrentTab());
    }

    @Test
    public void favouritesTabShowsAndRemovesSavedPlaces() throws Exception {
        // Poznań is also the place of the registered code, so it comes first as the default entry
        // and can't be removed.
        favourites().edit().putString("Poznań;52.4064;16.9252", "Poznań;52.4064;16.9252")
                .putString("Radom;51.4027;21.1471", "Radom;51.4027;21.1471").commit();
        MainActivity main = startOn(MainActivity.MSG_LIST);
        idle();
        GeoPointListActivity list = (GeoPointListActivity) main.getLocalActivityManager().getCurrentActivity();
        ListView rows = (ListView) list.findViewById(R.id.favoritesListView);
        assertEquals(3, rows.getCount());
        assertEquals("the default place comes first", "Poznań", ((GeoPointHolder) rows.getItemAtPosition(1)).getName());

        // Rows are clicked through their child views: row 1 is the default place, row 2 is Radom.
        rows.getChildAt(1).performClick();
        assertTrue(list.findViewById(R.id.spinnerShowBtn).isEnabled());
        assertFalse("the default place can't be removed", list.findViewById(R.id.spinnerRemoveBtn).isEnabled());

        rows.getChildAt(2).performClick();
        assertTrue(list.findViewById(R.id.spinnerRemoveBtn).isEnabled());
        list.findViewById(R.id.spinnerShowBtn).performClick();
        idle();
        assertEquals(1, main.getTabHost().getCurrentTab());
        assertEquals("Radom", UpdateData.getInstance(main).getCity());

        // Remove acts on the row picked before the show, leaving one adapter entry fewer.
        send(MainActivity.MSG_LIST);
        list.findViewById(R.id.spinnerRemoveBtn).performClick();
        assertEquals(Collections.singleton("Poznań;52.4064;16.9252"), saved());
        assertEquals(2, rows.getAdapter().getCount());

        // Back from the list returns to the map tab, 5.
        list.onBackPressed();
        idle();
        assertEquals(5, main.getTabHost().getCurrentTab());
    }

    @Test
    public void favouritesRoundTripAndRemovalByValue() {
        // The private helpers are reached by reflection on a MapsActivity built outside the tab
        // host.
        MapsActivity maps = mapsActivity();
        GeoPointHolder field = new GeoPointHolder("Pole", new LatLng(52.25, 16.5));
        // The stored string joins the name and both coordinates with semicolons, each coordinate
        // written as Java prints the double, as in 52.25 and 16.5.
        ReflectionHelpers.callInstanceMethod(maps, "addPref", ClassParameter.from(GeoPointHolder.class, field));
        assertTrue(saved().contains("Pole;52.25;16.5"));
        // Removal needs the name and both coordinates to match; a longitude off by 0.1 leaves the
        // entry in place.
        maps.removePrefByValue(new GeoPointHolder("Pole", new LatLng(52.25, 16.6)));
        assertTrue("only the same name and place is removed", saved().contains("Pole;52.25;16.5"));
        maps.removePrefByValue(field);
        assertFalse(saved().contains("Pole;52.25;16.5"));

        // hasPoint looks at mPoints from index 1 on, so a point held only at index 0 is not found.
        List<GeoPointHolder> points = ReflectionHelpers.getField(maps, "mPoints");
        points.clear();
        points.add(new GeoPointHolder("robocze", new LatLng(50, 20)));
        points.add(new GeoPointHolder("Dom", new LatLng(51, 21)));
        assertFalse("slot 0 is skipped", hasPoint(maps, new LatLng(50, 20)));
        assertTrue(hasPoint(maps, new LatLng(51, 21)));
    }

    @Test
    public void isInPolandThroughTheGeocoderOrItsWebFallback() {
        MapsActivity maps = mapsActivity();
        // While the geocoder answers, its country code alone decides: DE is refused at 52.4, 16.9,
        // and PL is accepted at 52.4, 13.4. The address is changed after being handed over, and
        // the geocoder's list holds that same object.
        Address address = new Address(new Locale("pl"));
        address.setCountryCode("DE");
        DeviceGeocoder.setFromLocation(new ArrayList<>(Collections.singletonList(address)));
        assertFalse(isInPoland(maps, new LatLng(52.4, 16.9)));
        address.setCountryCode("PL");
        assertTrue(isInPoland(maps, new LatLng(52.4, 13.4)));

        // Once reset, the web fallback decides: 52.4, 16.9 is in Poland and 52.5, 13.4 is not.
        DeviceGeocoder.reset();
        assertTrue(isInPoland(maps, new LatLng(52.4, 16.9)));
        assertFalse(isInPoland(maps, new LatLng(52.5, 13.4)));
    }

    @Test
    public void aMalformedFavouriteIsSkippedAndANameMayHoldASemicolon() throws Exception {
        // A value with too few parts is skipped, and the registered code's place is still saved
        // alongside it.
        favourites().edit().putString("Zle;pole", "Zle;pole").commit();
        mapsActivity();
        assertTrue("the postal code's place is saved", saved().contains("Poznań;52.4064;16.9252"));
        // A name that keeps a semicolon, such as "Pole; dom", must survive loading, so latitude
        // and longitude are taken from the end of the value. The map spinner and the list both
        // load it next to Poznań.
        favourites().edit().putString("Pole; dom;52.25;16.5", "Pole; dom;52.25;16.5").commit();
        Spinner spinner = (Spinner) Robolectric.buildActivity(MapsActivity.class).setup().get()
                .findViewById(R.id.mapviewSpinner);
        assertEquals(3, spinner.getCount());
        GeoPointListActivity list = Robolectric.buildActivity(GeoPointListActivity.class).setup().get();
        List<GeoPointHolder> points = ReflectionHelpers.getField(list, "mPoints");
        assertEquals(3, points.size());
        Set<String> names = new HashSet<>();
        // Index 0 is left out for both the spinner and the list.
        for (int i = 1; i < 3; i++) {
            names.add("map " + ((GeoPointHolder) spinner.getItemAtPosition(i)).getName());
            names.add("list " + points.get(i).getName());
        }
        assertEquals(new HashSet<>(Arrays.asList("map Poznań", "map Pole; dom", "list Poznań", "list Pole; dom")), names);
    }

    private MapsActivity mapsActivity() {
        // authentication runs on the fresh UpdateData that registered leaves behind, and then
        // MapsActivity is built on its own, without the host.
        registered("60-001");
        UpdateData.getInstance(app).authentication();
        return Robolectric.buildActivity(MapsActivity.class).setup().get();
    }

    private static boolean hasPoint(MapsActivity maps, LatLng point) {
        return ReflectionHelpers.callInstanceMethod(maps, "hasPoint", ClassParameter.from(LatLng.class, point));
    }

    private static boolean isInPoland(MapsActivity maps, LatLng point) {
        return ReflectionHelpers.callInstanceMethod(maps, "isInPoland", ClassParameter.from(LatLng.class, point));
    }
}
