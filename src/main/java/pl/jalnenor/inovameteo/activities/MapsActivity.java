/*
 * Shows a map centred on the coordinates that UpdateData derives from its stored postal code, and
 * keeps a spinner of named favourite points that persist across launches in a private
 * SharedPreferences file. A map tap moves the single selection marker and fills slot 0 of mPoints.
 * The Add button then checks for a duplicate, checks the country through the platform Geocoder
 * with an XML lookup as fallback, and asks for a name before saving. Choosing a favourite in the
 * spinner, or saving a new one, runs UpdateMapTask to refresh weather data in the background.
 * Progress dialogs, the list, back navigation and the weather view are requested from MainActivity
 * by broadcasts of MainActivity.ACTION_SERVICE with boolean extras.
 */
package pl.jalnenor.inovameteo.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import pl.jalnenor.inovameteo.activities.adapters.GeoPointAdapter;
import pl.jalnenor.inovameteo.activities.data.GeoPointHolder;
import pl.jalnenor.inovameteo.activities.io.UpdateData;
import pl.jalnenor.inovameteo.activities.io.UpdateDataTask;
import pl.jalnenor.inovameteo.activities.utils.XmlUtils;

/**
 * Activity holding the map, the favourite spinner and the four action buttons; its state lives in
 * fields shared by the listeners below, all of which run on the UI thread.
 */
public class MapsActivity extends FragmentActivity
{

    public static final String TAG = MapsActivity.class.getSimpleName();
    /**
     * Maximum gap in milliseconds between two map taps for the second one to count as a double tap
     * and zoom in.
     */
    private static final int TAPS_INTERVAL = 350;
    private static final int AUTO_ZOOM = 10;
    /**
     * Time of the previous map tap. It starts at construction time, so a tap within 350 ms of the
     * activity being created also counts as the second half of a double tap.
     */
    private long mSystemTime = System.currentTimeMillis();

    private GoogleMap mMap;
    private Marker mInitialMarker;
    /**
     * Marker currently shown for the selection. Each tap removes it before adding the next, so at
     * most one selection marker is on the map; it starts as the initial location marker.
     */
    private Marker mLastSelectedMarker;
    private Marker mOverlay;
    private List<Marker> mItems = new ArrayList<Marker>();
    private UpdateData mUpdateData;
    private String mPointName;

    private Button mAddBtn;
    private Button mRemoveBtn;
    private Button mBackBtn;
    private Button mRefreshBtn;
    private Button mSpinnerButton;
    private Spinner mSpinner;
    /**
     * Point of the most recent map tap. It stays null until the first tap, which is why only a tap
     * enables Add.
     */
    private LatLng mGeoPoint;
    private LatLng mInitialGP;
    private LatLng mLastSelectedGP;
    /**
     * Index into mPoints of the favourite last picked in the spinner, used by Remove after the
     * spinner has already snapped back to slot 0.
     */
    private int mLastSelectedPos;

    /**
     * Backing list of the spinner adapter. Slot 0 is a placeholder that is replaced on every map
     * tap and ignored by the spinner listener, and favourites occupy indexes 1 and up. After any
     * change the adapter must be told with notifyDataSetChanged.
     */
    private List<GeoPointHolder> mPoints;
    /**
     * Static, so it is shared by every instance of this activity; it is reassigned to the same
     * file each time preferences are loaded.
     */
    private static SharedPreferences favPrefs = null;
    /**
     * Name of the preferences file holding favourites, each stored as a string "name;lat;lon" used
     * as both key and value.
     */
    public static final String FAV_DATA = "pl.oke.inovameteo.favdata";

    /**
     * Runs UpdateData.update for one location on a worker thread, with progress-dialog broadcasts
     * to MainActivity before and after it. With showWeather set, it also asks MainActivity to show
     * the weather once the update is done.
     */
    class UpdateMapTask extends AsyncTask<Location, Void, Void> {

        boolean mShowWeather = false;

        public UpdateMapTask(Context ctx, boolean showWeather)
        {
            mCtx = ctx;
            mShowWeather = showWeather;
        }
        public UpdateMapTask(Context ctx){
            this(ctx, false);
        }

    protected Context mCtx;

    /**
     * Runs on the UI thread before doInBackground, so the non-cancelable dialog is up before the
     * update starts.
     */
    protected void onPreExecute() {
        showProgressDialog();
    }

        @Override
        protected Void doInBackground(Location... params)
        {
            UpdateData updateData = UpdateData.getInstance(mCtx);
            // Only the first Location passed to execute is used. The call runs off the UI thread
            // and this method returns only when the update returns.
            updateData.update(params[0], false);

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // When MainActivity reports that the dialog was cancelled, the dismiss, the
            // empty-weather toast and the weather broadcast are all skipped.
            if (!MainActivity.isDialogCanceled()) {
                dismissProgressDialog();
                UpdateData updateData = UpdateData.getInstance(mCtx);

                // An empty weather-details list after the update means nothing arrived for this
                // point, so the user is asked to wait instead.
                if (updateData.getWeatherDetails().size() < 1) {
                    Toast toast = Toast.makeText(mCtx, R.string.please_wait_no_weather, Toast.LENGTH_LONG);
                    toast.show();
                }

                if (mShowWeather) {
                    Intent intent = new Intent(MainActivity.ACTION_SERVICE);
                    intent.putExtra(MainActivity.MSG_WEATHER, true);
                    mCtx.sendBroadcast(intent);
                }
            }
        }

        protected void showProgressDialog() {

            Intent intent = new Intent(MainActivity.ACTION_SERVICE);
            intent.putExtra(MainActivity.MSG_PROGRESSDIALOG_SHOW, true);
            intent.putExtra(MainActivity.MSG_PROGRESSDIALOG_CANCELABLE, false);
            // getString resolves through the enclosing activity, because this is an inner class.
            intent.putExtra(MainActivity.MSG_PROGRESSDIALOG_MSG, getString(R.string.please_wait_updating));

            mCtx.sendBroadcast(intent);
        }
        protected void dismissProgressDialog() {

            Intent intent = new Intent(MainActivity.ACTION_SERVICE);
            intent.putExtra(MainActivity.MSG_PROGRESSDIALOG_DISMISS, true);

            mCtx.sendBroadcast(intent);
        }

    }

    private class LocationOverlay extends ItemizedOverlay<OverlayItem> {

        private List<OverlayItem> mItems = new ArrayList<OverlayItem>();

        public LocationOverlay() {

            super(boundCenterBottom(MapsActivity.this.getResources().getDrawable(R.drawable.da_marker_red)));
            populate();
        }

        public void setOverlay(OverlayItem overlay) {
            mItems.clear();
            mItems.add(overlay);
            populate();
        }

        public void clearOverlay() {

            mItems.clear();
            populate();
        }

        @Override
        protected OverlayItem createItem(int i) {
            return mItems.get(i);
        }

        @Override
        public int size() {
            return mItems.size();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event, MapView mapView) {

            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                if (!mPoints.isEmpty())
                    mPoints.remove(0);

                mPoints.add(0, new GeoPointHolder(mPointName, mGeoPoint));
                ((GeoPointAdapter) mSpinner.getAdapter()).notifyDataSetChanged();
                mSpinner.setSelection(0);
                if(System.currentTimeMillis() - mSystemTime < TAPS_INTERVAL)
                    mapView.getController().zoomIn();

                mSystemTime = System.currentTimeMillis();
            }
            return super.onTouchEvent(event, mapView);
        }
    }

    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(R.layout.map);
        init();
    }

    /**
     * Order matters here. initMap needs mUpdateData, and initPrefs reads mPoints and the spinner
     * adapter that initSpinner creates, so initPrefs must come last.
     */
    private void init()
    {
        mPointName = "";
        mUpdateData = UpdateData.getInstance(this);
        initMap();
        initButtons();
        initSpinner();
        initPrefs();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Add stays disabled after each resume until a map tap enables it again, so it can only be
        // pressed once a tap has set mGeoPoint.
        mAddBtn.setEnabled(false);
    }

    private void clearPrefs() {
        Log.i(TAG, "CZYSZCZENIE");
        favPrefs = getSharedPreferences(FAV_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = favPrefs.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Loads stored favourites into mPoints when the list is empty, which it always is right after
     * initSpinner. Values that are not strings, or that are empty, are skipped.
     */
    private void initPrefs() {
        favPrefs = getSharedPreferences(FAV_DATA, Context.MODE_PRIVATE);

        if (mPoints.isEmpty())
        {
            Map<String, ?> map = favPrefs.getAll();

            for (Map.Entry<String, ?> entry : map.entrySet()) {
                Object obj = entry.getValue();
                if (obj instanceof String) {
                    if (obj != null && !obj.equals("")) {
                        // Split only at the last two ';', so a name may contain ';' itself. An
                        // entry without three parts is skipped and the others still load.
                        String []coords = ((String) obj).split(";(?=[^;]*(;[^;]*)?$)");
                        if (coords.length != 3)
                        {
                            Log.e(MapActivity.class.getSimpleName(), "FavPrefs: WRONG NUMBER OF COORDINATES");
                            for (String it : coords)
                                Log.e(MapActivity.class.getSimpleName(), it);
                            continue;
                        }

                        // Double.valueOf throws NumberFormatException for a part that is not a
                        // number, and nothing in this method catches it.
                        LatLng gp = new LatLng(Double.valueOf(coords[1]), Double.valueOf(coords[2]));
                        GeoPointHolder gph = new GeoPointHolder(coords[0], gp);

                        // The first entry loaded is added twice, once into slot 0 and once as a
                        // favourite, so slot 0 starts as a copy of whichever entry the map yields
                        // first. Example: stored entries "A;1.0;2.0" and "B;3.0;4.0" give the list
                        // A, A, B when A comes first.
                        if (mPoints.isEmpty()) {
                            mPoints.add(gph);
                        }
                        mPoints.add(gph);
                    }
                }
            }

            ((GeoPointAdapter) mSpinner.getAdapter()).notifyDataSetChanged();

            // When no favourites are stored at all, one is seeded at the postal code's
            // coordinates. It is named after UpdateData's city, or mDefaultName when the city is
            // null or empty. It is written only to preferences, so mPoints and the spinner stay
            // empty until preferences are loaded again.
            if(mPoints.isEmpty())
            {
                String lat_lon[] = mUpdateData.postalCodeToLatLon(mUpdateData.getPostalCode());
                double lat = new Double(lat_lon[0]);
                double lng = new Double(lat_lon[1]);

                if (mUpdateData.getCity() != null && !mUpdateData.getCity().equals(""))
                    addPref(new GeoPointHolder(mUpdateData.getCity(), new LatLng(lat, lng)));
                else
                    addPref(new GeoPointHolder(mUpdateData.mDefaultName, new LatLng(lat, lng)));
            }
        }
    }

    /**
     * Scans all stored entries, removes the first whose value equals the given string exactly and
     * commits at once. Nothing happens when no entry matches.
     */
    private void removePrefByValue(String value) {
        Map<String, ?> map = favPrefs.getAll();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            Object obj = entry.getValue();
            if (obj instanceof String) {
                if (obj.equals(value)) {
                    String key = entry.getKey();

                    SharedPreferences.Editor editor = favPrefs.edit();
                    editor.remove(key);
                    editor.commit();
                    break;
                }
            }
        }
    }

    /**
     * Builds the string the same way addPref does, so a favourite matches its stored entry only if
     * its name and both coordinates are unchanged; name "Home" at 52.25, 21.0 gives
     * "Home;52.25;21.0".
     */
    public void removePrefByValue(GeoPointHolder geoPointHolder) {
        String value = geoPointHolder.getName() + ";" + geoPointHolder.getGeoPoint().latitude + ";"
                + geoPointHolder.getGeoPoint().longitude;
        removePrefByValue(value);
    }

    /**
     * Key and value are the same string, so saving an identical name and coordinates again
     * overwrites the entry instead of adding a second one.
     */
    private void addPref(String value) {
        SharedPreferences.Editor editor = favPrefs.edit();
        editor.putString(value, value);
        editor.commit();
    }

    private void addPref(GeoPointHolder geoPointHolder) {
        String value = geoPointHolder.getName() + ";" + geoPointHolder.getGeoPoint().latitude + ";"
                + geoPointHolder.getGeoPoint().longitude;
        addPref(value);
    }

    private void initMap()
    {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mapview);
        SupportMapFragment mapFragment = (SupportMapFragment) fragment;

        // getMap returns null when the map is not available, and later code checks for that before
        // touching mMap.
        mMap = mapFragment.getMap();

        if(mMap != null)
        {
            mMap.getUiSettings().setRotateGesturesEnabled(false);
        }

        // The postal-code lookup runs even without a map. Index 0 of the result is the latitude
        // and index 1 the longitude, both parsed from strings.
        String lat_lon[] = mUpdateData.postalCodeToLatLon(mUpdateData.getPostalCode());
        double lat = new Double(lat_lon[0]);
        double lng = new Double(lat_lon[1]);
        LatLng point = new LatLng(lat, lng);

        // Without a map (no map services) there is nothing to centre, mark or tap.
        if(mMap == null)
            return;

        // Zoom level 7 shows a wide area around the starting point.
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 7));
        mInitialMarker = mMap.addMarker(new MarkerOptions().position(point).title("Lokacja"));

        // Because of this, the first map tap removes the initial location marker from the map.
        mLastSelectedMarker = mInitialMarker;

        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener()
        {

            @Override
            public void onMapClick(LatLng point)
            {
                // Slot 0 is replaced with mPointName and the mGeoPoint held before this tap, since
                // mGeoPoint only takes the new point further down; on the first tap that point is
                // still null. The spinner is then put back on slot 0.
                if(!mPoints.isEmpty())
                    mPoints.remove(0);

                mPoints.add(0, new GeoPointHolder(mPointName, mGeoPoint));
                ((GeoPointAdapter) mSpinner.getAdapter()).notifyDataSetChanged();
                mSpinner.setSelection(0);
                mAddBtn.setEnabled(true);

                mGeoPoint = point;

                mLastSelectedMarker.remove();
                Marker marker = mMap.addMarker(new MarkerOptions().title("").position(point));
                mLastSelectedMarker = marker;

                mAddBtn.setEnabled(true);

                // two taps within TAPS_INTERVAL zoom in on the tapped point
                if(System.currentTimeMillis() - mSystemTime < TAPS_INTERVAL) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLng(point));
                    mMap.animateCamera(CameraUpdateFactory.zoomIn());
                }

                // Updated on every tap, so three quick taps zoom in twice: taps at 1000, 1200 and
                // 1400 ms each fall 200 ms after the previous one.
                mSystemTime = System.currentTimeMillis();
            }
        });
    }

    /**
     * All four buttons share btnListener, which tells them apart by view id.
     */
    private void initButtons()
    {
        mAddBtn = (Button) findViewById(R.id.mapviewBtnAdd);
        mAddBtn.setOnClickListener(btnListener);

        mRemoveBtn = (Button) findViewById(R.id.mapviewBtnRemove);
        mRemoveBtn.setOnClickListener(btnListener);

        mBackBtn = (Button) findViewById(R.id.mapviewBtnBack);
        mBackBtn.setOnClickListener(btnListener);

        mRefreshBtn = (Button) findViewById(R.id.mapviewBtnRefresh);
        mRefreshBtn.setOnClickListener(btnListener);
    }

    /**
     * The adapter works on the mPoints list itself, which is why code elsewhere edits mPoints and
     * then only calls notifyDataSetChanged.
     */
    private void initSpinner()
    {
        mPoints = new ArrayList<GeoPointHolder>();
        mSpinner = (Spinner) findViewById(R.id.mapviewSpinner);
        GeoPointAdapter adapter = new GeoPointAdapter(this, android.R.layout.simple_spinner_item, mPoints);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        mSpinner.setOnItemSelectedListener(spinnerListener);

        // The button next to the spinner asks MainActivity, by broadcast, to show its list.
        mSpinnerButton = (Button) findViewById(R.id.mapviewButton);
        mSpinnerButton.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(MainActivity.ACTION_SERVICE);
                intent.putExtra(MainActivity.MSG_LIST, true);
                sendBroadcast(intent);
            }
        });
    }

    /**
     * super is not called, so this activity does not finish on its own; the MSG_LOC broadcast
     * hands navigation to MainActivity. Both the back key and the Back button end up here.
     */
    @Override
    public void onBackPressed()
    {
        Intent intent = new Intent(MainActivity.ACTION_SERVICE);
        intent.putExtra(MainActivity.MSG_LOC, true);
        sendBroadcast(intent);
    }

    /**
     * Compares exact double values against favourites only, starting at index 1, so the slot-0
     * placeholder never counts as a duplicate.
     */
    private boolean hasPoint(LatLng geopoint) {

        double lat = geopoint.latitude;
        double lon = geopoint.longitude;

        for (int i = 1; i < mPoints.size(); i++) {
            double gpLat = mPoints.get(i).getGeoPoint().latitude;
            double gpLon = mPoints.get(i).getGeoPoint().longitude;

            if (gpLat == lat && gpLon == lon)
                return true;
        }

        return false;
    }

    private View.OnClickListener btnListener = new View.OnClickListener() {
        public void onClick(View view)
                {

            switch (view.getId())
            {
                // Removes the favorite picked last: the spinner itself is already back on slot 0.
                case R.id.mapviewBtnRemove:
                    // This relies on a favourite having been picked. Remove is disabled after each
                    // removal and is enabled again only when a favourite is picked in the spinner.
                    GeoPointHolder gp = mPoints.get(mLastSelectedPos);

                    removePrefByValue(gp);

                    mPoints.remove(mLastSelectedPos);
                    mSpinner.setSelection(0);
                    ((GeoPointAdapter) mSpinner.getAdapter()).notifyDataSetChanged();
                    mRemoveBtn.setEnabled(false);

                    // After the removal, data is refreshed again for the stored postal code
                    // through UpdateDataTask.
                    UpdateDataTask task = new UpdateDataTask(MapsActivity.this, false);
                    task.execute(mUpdateData.getPostalCode());

                    mRefreshBtn.setEnabled(false);
                    break;
                case R.id.mapviewBtnAdd:

                    // A point that is already saved as a favourite makes Add do nothing, with no
                    // message.
                    if (!hasPoint(mGeoPoint)) {
                        if (!isInPoland(mGeoPoint))
                            showDialogNotInPoland();
                        else
                            showAddPointDialog();
                    }
                    break;
                case R.id.mapviewBtnBack:
                    onBackPressed();
                    break;
                case R.id.mapviewBtnRefresh:
                    if (mMap == null)
                        break;
                    // Refresh wipes every marker and puts one back at the initial marker's title
                    // and position. It then recentres the camera there at the current zoom.
                    // mLastSelectedMarker points at the new marker, so the next tap removes it.
                    mMap.clear();
                    mInitialMarker = mMap.addMarker(new MarkerOptions()
                            .title(mInitialMarker.getTitle())
                            .position(mInitialMarker.getPosition()));
                    mLastSelectedMarker = mInitialMarker;

                    CameraUpdate center = CameraUpdateFactory.newLatLng(mInitialMarker.getPosition());
                    mMap.moveCamera(center);
                    break;
            }
        }
    };

    private double getPrecisionE6toE2(int latOrLonE6) {
        return (double) latOrLonE6 / 10000 / 100;
    }

    /**
     * Asks the platform Geocoder for one address at the point and compares its country code with
     * "PL". An empty result gives false directly. Any exception, such as a geocoder I/O failure or
     * a null country code, switches to isInPolandOnAPI instead.
     */
    private boolean isInPoland(LatLng geoPoint) {
        boolean inPoland = false;
        try {
            Geocoder geocoder = new Geocoder(this);

            double lat = geoPoint.latitude;
            double lon = geoPoint.longitude;

            Log.i("IS IN", "lat: " + lat + " lon: " + lon);
            List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);

            Iterator<Address> it = addresses.iterator();
            if (it.hasNext()) {
                Address a = it.next();
                Log.i("CODE", "" + a.getCountryCode());
                Log.i("COUNTRET", "" + a.getCountryName());
                inPoland = a.getCountryCode().equals("PL");
            }
        } catch (Exception e) {
            inPoland = isInPolandOnAPI(geoPoint);
        }
        return inPoland;
    }

    /**
     * Fallback country check that fetches XML through XmlUtils.getXml and reads its country
     * element. It runs on the calling thread, which for the Add click is the UI thread.
     */
    private boolean isInPolandOnAPI(LatLng geoPoint) {
        boolean inPoland = false;
        Log.e(UpdateData.class.getSimpleName(), "Awaryjne uzyskiwanie danych o kraju");
        try {
            // The query is built by appending the latitude, then "&lng=" and the longitude, to the
            // coordinates_url resource string.
            String xml = XmlUtils.getXml(getString(R.string.coordinates_url) + Double.toString(geoPoint.latitude) + "&lng="
                    + Double.toString(geoPoint.longitude));
            // Only the first country element of the response is read.
            String countryCode = XmlUtils.getValue((Element) XmlUtils.XmlFromString(xml).getElementsByTagName("country")
                    .item(0),
                    "country");
            // A missing <country> element gives an empty code; any other failure in fetching or
            // parsing lands in the catch. Both yield false.
            if (!countryCode.equals(null)) {
                // The comparison ignores case, so "pl" and "PL" both count.
                inPoland = countryCode.equalsIgnoreCase("PL");
            }

        } catch (Exception e) {
            Log.d("Dab", "Country code error");
            inPoland = false;
        }

        return inPoland;
    }

    private void showDialogNotInPoland()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getString(R.string.outside_poland));
        dialog.setPositiveButton(getString(R.string.ok), null);
        dialog.show();
    }

    /**
     * Builds a dialog with a label and a text field for the favourite's name. The work is done in
     * the positive button's handler, and the shown dialog is returned.
     */
    private AlertDialog showAddPointDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.name_title));
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        final TextView textView = new TextView(this);
        textView.setText(getString(R.string.name_coord));
        textView.setPadding(18, 0, 0, 10);
        textView.setTextSize(20);
        textView.setTextColor(Color.WHITE);

        final EditText et = new EditText(this);

        linearLayout.addView(textView);
        linearLayout.addView(et);

        dialog.setView(linearLayout);
        dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                et.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (s.length() > 0) {
                            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        }
                        else {
                            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        }
                    }
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

                // An empty name leaves mPointName empty and shows a toast; nothing is saved.
                String name = et.getText().toString();
                if (name == null || name.equals("")) {
                    Log.i(MapsActivity.class.getSimpleName(), "Toast ");
                    Toast.makeText(getApplicationContext(), "Wpisz nazw\u0119!", Toast.LENGTH_SHORT).show();
                    mPointName = "";
                }
                else {
                    mPointName = name;
                    // The new favourite is inserted at index 1, right after the placeholder, so
                    // the newest favourite heads the list. mPoints holds at least slot 0 here,
                    // because Add is only enabled by a map tap, which fills slot 0.
                    mPoints.add(1, new GeoPointHolder(name, mGeoPoint));
                    addPref(new GeoPointHolder(name, mGeoPoint));
                    ((GeoPointAdapter) mSpinner.getAdapter()).notifyDataSetChanged();
                    mRemoveBtn.setEnabled(false);
                    dialog.dismiss();
                    Location tmpLoc = new Location("Location");
                    tmpLoc.setLatitude(mGeoPoint.latitude);
                    tmpLoc.setLongitude(mGeoPoint.longitude);
                    // The name is set as the city before the task starts. showWeather set to true
                    // makes the task ask MainActivity to show the weather when it finishes.
                    mUpdateData.setCity(name);
                    new UpdateMapTask(MapsActivity.this, true).execute(tmpLoc);

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ie) {
                        Log.i(MapsActivity.class.getSimpleName(), "InterruptedException: " + ie.getMessage());
                        ie.printStackTrace();
                    }
                }
            }
        });
        dialog.setNegativeButton(getString(R.string.cancel), null);
        AlertDialog alertDialog = dialog.show();

        return alertDialog;
    }

    private AdapterView.OnItemSelectedListener spinnerListener =
            new AdapterView.OnItemSelectedListener()
    {
        // Position 0 is the placeholder and is ignored. It is also the position the spinner is
        // reset to below, so that reset starts no further work.
        public void onItemSelected(AdapterView< ? > parent, View view, int position, long id)
        {
            if (position != 0) {
                mRemoveBtn.setEnabled(true);
                GeoPointHolder gph = (GeoPointHolder) parent.getItemAtPosition(position);
                LatLng gp = gph.getGeoPoint();
                mLastSelectedGP = gph.getGeoPoint();
                // Remembered for the Remove button, which acts on this index after the spinner is
                // back on slot 0.
                mLastSelectedPos = position;
                Location tmpLoc = new Location("Location");
                tmpLoc.setLatitude(gp.latitude);
                tmpLoc.setLongitude(gp.longitude);

                // The city name is set before the task starts, the same as in the add dialog, but
                // here without the weather broadcast.
                mUpdateData.setCity(gph.getName());
                new UpdateMapTask(MapsActivity.this).execute(tmpLoc);

                mRefreshBtn.setEnabled(true);

                // Snapping back to slot 0 lets the same favourite be picked again later and fire
                // this listener once more.
                mSpinner.setSelection(0);
            }
        }

        public void onNothingSelected(AdapterView< ? > parent)
        {
        }
    };
}
