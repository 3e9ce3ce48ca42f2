/*
 * Lists saved favourite places from a SharedPreferences file and lets the user show one place or
 * delete one. loadPrefs parses each stored "name;latitude;longitude" string into a GeoPointHolder
 * and refills mPoints, the list handed to GeoPointAdapter; onCreate loads it once and onResume
 * reloads it. Both buttons act on the adapter's mLastPosition. Show stores the name as the city in
 * UpdateData and runs UpdateMapTask for that place, while Remove deletes the matching preference
 * and the list item. UpdateMapTask reaches the rest of the app only through
 * MainActivity.ACTION_SERVICE broadcasts, which show and dismiss a progress dialog and, when
 * asked, send a MSG_WEATHER request.
 */
package pl.jalnenor.inovameteo.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.maps.MapActivity;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import pl.jalnenor.inovameteo.activities.adapters.GeoPointAdapter;
import pl.jalnenor.inovameteo.activities.data.GeoPointHolder;
import pl.jalnenor.inovameteo.activities.io.UpdateData;

public class GeoPointListActivity extends Activity { 
	
	private List<GeoPointHolder> mPoints;	
	/**
	 * The field is static, so all instances share it, and initPrefs reassigns it on each onCreate
	 * from the MapsActivity.FAV_DATA file.
	 */
	private static SharedPreferences favPrefs = null; /// obiekt do zapisu preferencji
	private Button buttonPresent, buttonRemove;
	private GeoPointAdapter mAdapter;
	private ListView mListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.favorites_list);
		initPrefs(); /// inicjalizacja preferencji
		mListView = (ListView) findViewById(R.id.favoritesListView);
		// The adapter also receives this activity, and the button-state methods below are public
		// to match.
		mAdapter = new GeoPointAdapter(this, android.R.layout.simple_spinner_item, mPoints, this);
		disableBothButtons();
		mListView.setAdapter(mAdapter);
		super.onCreate(savedInstanceState);
		
		View.OnClickListener listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// mLastPosition is read from the adapter at click time, and both branches index
				// mPoints with it.
				int lastPosition = ((GeoPointAdapter)mListView.getAdapter()).mLastPosition;
				if(view == buttonPresent) {
					LatLng geoPoint = mPoints.get(lastPosition).getGeoPoint();
					UpdateData updateData = UpdateData.getInstance(getApplicationContext()); 
					// The provider string only labels the Location, and just the latitude and
					// longitude are set.
					Location location = new Location("Location");					
					location.setLatitude(geoPoint.latitude);
					location.setLongitude(geoPoint.longitude);
					String name = mPoints.get(lastPosition).toString();
					updateData.setCity(name);	
					// The true flag makes the task send a MSG_WEATHER broadcast once the update
					// finishes.
					new UpdateMapTask(GeoPointListActivity.this, true).execute(location);	
				} else if (view == buttonRemove) {
					// The preference string is rebuilt from the holder, so the preference is
					// removed while the holder is still in the list.
					removePrefByValue(mPoints.get(lastPosition));
					mPoints.remove(lastPosition);
					((GeoPointAdapter)mListView.getAdapter()).notifyDataSetChanged();
					((GeoPointAdapter)mListView.getAdapter()).mLastPosition = Math.min(lastPosition, mPoints.size() - 1);
					if(mPoints.size() == 1) disableBothButtons();
				}	
			}
		};
		buttonPresent = (Button) findViewById(R.id.spinnerShowBtn);
		buttonPresent.setOnClickListener(listener);
		buttonRemove = (Button) findViewById(R.id.spinnerRemoveBtn);
		buttonRemove.setOnClickListener(listener);
	}
	
	@Override
	public void onBackPressed() {
		// There is no super call, so the default back handling, which finishes the activity, does
		// not run, and a MSG_MAP broadcast is sent instead.
		Intent intent = new Intent(MainActivity.ACTION_SERVICE);
		intent.putExtra(MainActivity.MSG_MAP, true);
		sendBroadcast(intent);
	}
	
	
	public void disableBothButtons()
	{
	  findViewById(R.id.spinnerShowBtn).setEnabled(false);
	  findViewById(R.id.spinnerRemoveBtn).setEnabled(false);
	}

	public void disableDeleteButton() {
		findViewById(R.id.spinnerRemoveBtn).setEnabled(false);
		findViewById(R.id.spinnerShowBtn).setEnabled(true);			
	}

	public void enableBothButtons()
	{
	  findViewById(R.id.spinnerShowBtn).setEnabled(true);
	  findViewById(R.id.spinnerRemoveBtn).setEnabled(true);
	}
	
	@Override
	protected void onResume() {
		// Reloads on every resume, so entries saved elsewhere appear. On the first resume this
		// repeats the load done during onCreate.
		loadPrefs();
		super.onResume();
	}
	
	////// PREFERENCES /////////////////////////////////////////////////////////////////////////////////////
		private void initPrefs() {
	        favPrefs = getSharedPreferences(MapsActivity.FAV_DATA,
	        		Context.MODE_PRIVATE);
	        // mPoints is created once, and loadPrefs then refills that same list object in place.
	        if (mPoints == null) mPoints = new LinkedList<GeoPointHolder>();
	        if (mPoints.isEmpty()) loadPrefs();
		}
		
		private void loadPrefs() {
			// Clearing first means a reload does not add to the previous contents.
			mPoints.clear();
			Map<String,?> map = favPrefs.getAll();
			for (Map.Entry<String, ?> entry: map.entrySet()) 
	        {
				Object obj = entry.getValue();
				
				// jesli element nie jest String lub jest pusty, ignorujemy go
				if (obj instanceof String == false || obj == null || obj.equals("")) continue;
				
				String value = (String) obj;
				/// mamy napis, sprawdzamy, czy sa tam wspolrzedne
				// Split only at the last two ';', so a name may contain ';' itself.
				String[] values = value.split(";(?=[^;]*(;[^;]*)?$)");
				// For example, "a;b;52.1;21.0" splits into "a;b", "52.1" and "21.0", while a
				// string with fewer than two ';' gives fewer than three parts.
				if (values.length != 3) /// chyba nie mamy koordynatow?
				{
					Log.e(MapActivity.class.getSimpleName(),"FavPrefs: WRONG NUMBER OF COORDINATES");
					for (String s : values) Log.e(MapActivity.class.getSimpleName(), s);
					// Such an entry is skipped; the others still load.
					continue;
				}
				LatLng gp = new LatLng(Double.valueOf(values[1]),Double.valueOf(values[2]));
				GeoPointHolder gph = new GeoPointHolder(values[0],gp);
				// The first parsed entry is added twice, so it sits at index 0 and index 1, and
				// each later entry is appended once.
				if ( mPoints.isEmpty() ) mPoints.add(gph);
				mPoints.add(gph);
				UpdateData updateData = UpdateData.getInstance(this);
				// An entry whose name contains mDefaultName moves to index 1, and the element at
				// index 0 takes its old place. For example, after A and then D, the list [A,A,D]
				// becomes [A,D,D] and then [A,D,A].
				if (values[0].contains(updateData.mDefaultName))
				{
					int defPosition = mPoints.indexOf(gph);
					GeoPointHolder initial = mPoints.get(0);
					mPoints.set(1, gph);
					mPoints.set(defPosition, initial);
				}
	        }
			// mAdapter is still null during the load called from onCreate, because the adapter is
			// built after initPrefs.
			if (mAdapter != null) mAdapter.notifyDataSetChanged();
		}
		
		/**
		 * Only the first entry whose stored string equals value is removed, and commit writes the
		 * change synchronously. If nothing matches, the preferences stay unchanged.
		 */
		private void removePrefByValue(String value) {
			Map<String,?> map = favPrefs.getAll();
			for (Map.Entry<String, ?> entry: map.entrySet()) 
	        {
				Object obj = entry.getValue();
				if (obj instanceof String == false) continue;
				if (obj.equals(value) == false) continue;
				String key = entry.getKey();
				SharedPreferences.Editor editor = favPrefs.edit();
				editor.remove(key);
				editor.commit();
				break;
	        } 
		}

		public void removePrefByValue(GeoPointHolder geoPointHolder) {
			// Builds the same name;latitude;longitude form that loadPrefs parses, with the doubles
			// turned into text by concatenation, so it matches only entries stored in exactly that
			// text.
			String value = geoPointHolder.getName() + ";" + geoPointHolder.getGeoPoint().latitude + ";" + geoPointHolder.getGeoPoint().longitude;
			removePrefByValue(value);
		}
		
		/**
		 * Runs UpdateData.update for one location off the UI thread, inside a non-cancelable
		 * progress dialog that is shown and dismissed through broadcasts.
		 */
		class UpdateMapTask extends AsyncTask<Location, Void, Void> {
		    
		    protected Context mCtx;
		    boolean mShowWeather = false;
		    
		    public UpdateMapTask(Context context) {
		        this(context,false);
		    }
		    
		    public UpdateMapTask(Context context, boolean showWeather) {
		        mCtx = context;
		        mShowWeather = showWeather;
		    }
		    
		    @Override
		    protected void onPreExecute() {
		        showProgressDialog();
		    }
		    
		    @Override
		    protected Void doInBackground(Location... locations) {
		        UpdateData updateData = UpdateData.getInstance(mCtx);
		        // Only the first location passed to execute is used.
		        updateData.update(locations[0],false);
		        return null;
		    }
		    
		    @Override
		    protected void onPostExecute(Void result) {
		        // If MainActivity reports the dialog as cancelled, neither the dismiss broadcast
		        // nor the weather broadcast is sent.
		        if(!MainActivity.isDialogCanceled()) {
		            dismissProgressDialog();
		            
		            if(mShowWeather) {
		                Intent intent = new Intent(MainActivity.ACTION_SERVICE);
		                intent.putExtra(MainActivity.MSG_WEATHER,true);
		                mCtx.sendBroadcast(intent);
		            }            
		        }
		    }
		    
		    protected void showProgressDialog() {
		        Intent intent = new Intent(MainActivity.ACTION_SERVICE);
		        intent.putExtra(MainActivity.MSG_PROGRESSDIALOG_SHOW, true);
		        intent.putExtra(MainActivity.MSG_PROGRESSDIALOG_CANCELABLE, false); //can't cancel while updating...
		        intent.putExtra(MainActivity.MSG_PROGRESSDIALOG_MSG, getString(R.string.please_wait_updating));
		        mCtx.sendBroadcast(intent);
		    }
		    
		    protected void dismissProgressDialog() {
		        Intent intent = new Intent(MainActivity.ACTION_SERVICE);
		        intent.putExtra(MainActivity.MSG_PROGRESSDIALOG_DISMISS, true);
		        mCtx.sendBroadcast(intent);
		    }        
		}

}
