/*
 * Runs the location tab, which has three ways to pick where weather comes from: the saved postal
 * code, the device's current position, or the map. For the current position it first chooses a
 * provider, then runs a worker thread that waits for a location and hands it to
 * UpdateLocationTask, which updates the shared UpdateData off the UI thread. Each step talks to
 * the host MainActivity only through ACTION_SERVICE broadcasts, which show or dismiss the one
 * progress dialog and switch tabs. MainActivity's static cancel flag is read after each step, so a
 * dialog the user cancelled stops the flow.
 */
package pl.jalnenor.inovameteo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import pl.jalnenor.inovameteo.activities.io.UpdateData;
import pl.jalnenor.inovameteo.activities.io.UpdateDataTask;
import pl.jalnenor.inovameteo.activities.utils.Animate;
import pl.jalnenor.inovameteo.activities.utils.LocalizationUtil;

public class LocalizationActivity extends Activity {

	private static final String			TAG	= LocalizationActivity.class.getSimpleName();

	/** UI Objects */
	private Button						mPostalCodeBtn;
	private Button						mHere;
	private Button						mMap;

	/** data objects */
	UpdateData							mUpdateData;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.localization);
		init();
	}

	private void init() {
		// The button label is read once, when the activity is created; the click handler below
		// reads the postal code again at click time, so the request uses the current stored value
		// even if the label is stale.
		mUpdateData = UpdateData.getInstance(this);
		// postal code button
		mPostalCodeBtn = (Button) findViewById(R.id.localizationBtnPostalCode);
		mPostalCodeBtn.setText(mUpdateData.getPostalCode());
		// here and now button
		mHere = (Button) findViewById(R.id.localizationBtnHereAndNow);
		// map button
		mMap = (Button) findViewById(R.id.localizationBtnMap);
		setListeners();

	}

	private void setListeners() {
		// if you click on this button, you should see weather (tab) for
		// specified postal code
		mPostalCodeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				Animate.animateButtonClick(getApplicationContext(), (Button) v);
				new UpdateDataTask(LocalizationActivity.this).execute(mUpdateData.getPostalCode());
			}
		});
		// here and now - use the current location
		mHere.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				Animate.animateButtonClick(getApplicationContext(), (Button) v);
				LocalizationUtil locUtil = LocalizationUtil.getInstance(getApplicationContext());
				// Checks run in this order. If neither provider passes its availability check,
				// only a toast is shown. If both exist but both are disabled, the user is offered
				// the settings screen. Otherwise one lookup thread starts.
				if( !locUtil.isNetworkLocalizationAvailable() && !locUtil.isGpsAvailable() ) {
					Log.i(LocalizationActivity.class.getSimpleName(), "Toast 4");
					Toast.makeText(getApplicationContext(), getString(R.string.loc_cant_update), Toast.LENGTH_SHORT).show();
				} else if( !locUtil.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !locUtil.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
					enableLocalization();
				} else if( locUtil.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ) {
					NetworkThread nt = new NetworkThread(LocalizationActivity.this);
					nt.start();
				} else if( locUtil.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
					GpsThread gt = new GpsThread(LocalizationActivity.this);
					gt.start();
				}
			}
		});

		// if you click on this button app should show the map tab
		mMap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				Animate.animateButtonClick(getApplicationContext(), (Button) v);
				// launch broadcast from intent
				Intent intent = new Intent(MainActivity.ACTION_SERVICE);
				intent.putExtra(MainActivity.MSG_MAP, true);
				sendBroadcast(intent);
			}
		});
	}

	/**
	 * enable location service
	 */
	private void enableLocalization() {

		// Offers to open the system location settings. Nothing here resumes the lookup afterwards,
		// so the user must press the button again once a provider is on.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.loc_dialog_title));
		builder.setMessage(getString(R.string.loc_dialog_msg));
		builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick( DialogInterface dialog, int which ) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			}
		});
		builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

			@Override
			public void onClick( DialogInterface dialog, int which ) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * No cancelable extra is sent, and the receiver defaults to cancelable, so the user can abort
	 * a location lookup with this dialog.
	 */
	private void showProgressDialog() {
		// launch a broadcast intent
		Intent intent = new Intent(MainActivity.ACTION_SERVICE);
		intent.putExtra(MainActivity.MSG_PROGRESSDIALOG_SHOW, true);
		intent.putExtra(MainActivity.MSG_PROGRESSDIALOG_MSG, getString(R.string.please_wait_localization));
		sendBroadcast(intent);
	}

	private void dismissProgressDialog() {
		// launch a broadcast intent
		Intent intent = new Intent(MainActivity.ACTION_SERVICE);
		intent.putExtra(MainActivity.MSG_PROGRESSDIALOG_DISMISS, true);
		sendBroadcast(intent);
	}
	
	
	/**
	 * Worker thread that blocks on a GPS fix. The field location is written on this thread and
	 * read in the runnable posted after the write, so the UI side sees the finished value.
	 */
	class GpsThread extends Thread {
		private LocalizationUtil	locUtil;
		private Context				mCtx;
		private Location			location;

		public GpsThread( Context context ) {
			mCtx = context;
			locUtil = LocalizationUtil.getInstance(mCtx);
			location = null;
		}

		@Override
		public void run() {

			// The show broadcast is posted to the UI thread before the blocking call starts, so
			// the dialog is requested before the thread waits.
			LocalizationActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					Log.i("GPSTHREAD", "pre");
					showProgressDialog();
				}
			});

			// Gives this worker thread a Looper if it has none, so the location call runs on a
			// thread that has one. The Looper is quit once the call returns.
			if( Looper.myLooper() == null )
				Looper.prepare();
			Log.i("GPSTHREAD", "background");
			// Blocks until the call returns. A null result means no fix was delivered, and the
			// else branch below handles it.
			this.location = locUtil.getCurrentLocation(LocationManager.GPS_PROVIDER);

			Looper.myLooper().quit();

			LocalizationActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					Log.i("GPSTHREAD", "post");
					// Skipped if the user cancelled the progress dialog in the meantime; a null
					// location (the lookup was stopped without a fix) starts no update and closes
					// the dialog with a toast.
					if( !MainActivity.isDialogCanceled() ) {
						if( location != null ) {
							// The localization dialog is dismissed before the task starts. The
							// receiver ignores a show request while a dialog is visible, so this
							// lets the task's onPreExecute open its own non-cancelable dialog.
							dismissProgressDialog();
							// we have location update weather
							UpdateLocationTask task = new UpdateLocationTask(mCtx);
							task.execute(location);
						} else {
							dismissProgressDialog();
							Toast.makeText(mCtx, getString(R.string.loc_cancelled), Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		}
	}

	/**
	 * Same flow as GpsThread, but it asks the network provider. It also reads MainActivity's
	 * cancel flag after the blocking call.
	 */
	class NetworkThread extends Thread {
		private LocalizationUtil	locUtil;
		private Context				mCtx;
		private Location			location;

		public NetworkThread( Context context ) {
			mCtx = context;
			locUtil = LocalizationUtil.getInstance(mCtx);
			location = null;
		}

		@Override
		public void run() {

			LocalizationActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					Log.i("NetworkTHREAD", "pre");
					showProgressDialog();
				}
			});

			if( Looper.myLooper() == null )
				Looper.prepare();
			Log.i("NetworkTHREAD", "background");
			this.location = locUtil.getCurrentLocation(LocationManager.NETWORK_PROVIDER);

			Looper.myLooper().quit();

			LocalizationActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					Log.i("NetworkTHREAD", "post");
					if( !MainActivity.isDialogCanceled() ) {
						if( location != null ) {
							dismissProgressDialog();
							// we have location update weather
							UpdateLocationTask task = new UpdateLocationTask(mCtx);
							task.execute(location);
						} else {
							dismissProgressDialog();
							Toast.makeText(mCtx, getString(R.string.loc_cancelled), Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		}
	}

	/***
	 * Task used for updating location
	 */
	class UpdateLocationTask extends AsyncTask<Location, Void, Void> {

		private String	mResult;
		private Context	mCtx;

		public UpdateLocationTask( Context context ) {
			mCtx = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground. It replaces the lookup dialog with one
			// the user cannot cancel while the data is updated.
			showProgressDialog();
		}

		@Override
		protected Void doInBackground( Location... params ) {
			UpdateData updateData = UpdateData.getInstance(mCtx);
			// Only the first Location is used, so execute must be given at least one non-null
			// location.
			updateData.update(params[0]);
			// Stores the coordinates as latitude, a tab, then longitude, using Double.toString
			// formatting.
			mResult = Double.toString(params[0].getLatitude()) + "\t" + Double.toString(params[0].getLongitude());
			return null;
		}

		@Override
		protected void onPostExecute( Void result ) {
			super.onPostExecute(result);
			// The cancel flag was reset to false when this task's dialog was shown, and that
			// dialog cannot be cancelled. So this normally dismisses it and broadcasts
			// MSG_WEATHER, which makes MainActivity select tab 1, the weather tab.
			if( !MainActivity.isDialogCanceled() ) {
				dismissProgressDialog();
				// it means that update data was finished
				// launch a broadcast intent
				Intent intent = new Intent(MainActivity.ACTION_SERVICE);
				intent.putExtra(MainActivity.MSG_WEATHER, true);
				mCtx.sendBroadcast(intent);
			}
		}

		protected void showProgressDialog() {
			// launch a broadcast intent
			Intent intent = new Intent(MainActivity.ACTION_SERVICE);
			intent.putExtra(MainActivity.MSG_PROGRESSDIALOG_SHOW, true);
			// False here makes the receiver build the dialog with setCancelable(false) and no
			// cancel on outside touch.
			intent.putExtra(MainActivity.MSG_PROGRESSDIALOG_CANCELABLE, false);
			intent.putExtra(MainActivity.MSG_PROGRESSDIALOG_MSG, getString(R.string.please_wait_updating));
			mCtx.sendBroadcast(intent);
		}

		protected void dismissProgressDialog() {
			// launch a broadcast intent
			Intent intent = new Intent(MainActivity.ACTION_SERVICE);
			intent.putExtra(MainActivity.MSG_PROGRESSDIALOG_DISMISS, true);
			mCtx.sendBroadcast(intent);
		}
	}

}
