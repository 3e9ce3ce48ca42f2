/*
 * Runs UpdateData.update on a background thread for the string passed to execute. Before and after
 * the update it broadcasts MainActivity.ACTION_SERVICE intents asking the main screen to show a
 * non-cancelable progress dialog and then to dismiss it, optionally followed by a request to show
 * the weather.
 */
package pl.jalnenor.inovameteo.activities.io;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import pl.jalnenor.inovameteo.activities.MainActivity;
import pl.jalnenor.inovameteo.activities.R;

/**
 * Asynchronous task to download data necessary for the application to work.
 * 
 */
public class UpdateDataTask extends AsyncTask<String, Void, Void> {
	private Context mCtx;
	boolean mShowWeather = false;

	public UpdateDataTask(Context ctx, boolean showWeather) {
		this.mCtx = ctx;
		this.mShowWeather = showWeather;
	}

	/**
	 * Defaults to showing the weather once the update finishes.
	 */
	public UpdateDataTask(Context ctx) {
		this(ctx, true);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		showProgressDialog();
	}

	@Override
  protected Void doInBackground(String... params) {
		UpdateData ud = UpdateData.getInstance(mCtx);
		// execute needs at least one argument; only the first is used.
		ud.update(params[0]);
		
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// If the dialog was cancelled, nothing more is broadcast: no dismiss and no weather
		// request.
		if (!MainActivity.isDialogCanceled()) {
			dismissProgressDialog();
			if(mShowWeather) {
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
		intent.putExtra(MainActivity.MSG_PROGRESSDIALOG_MSG, mCtx.getString(R.string.please_wait_updating));
		mCtx.sendBroadcast(intent);
	}
	
	protected void dismissProgressDialog() {
		Intent intent = new Intent(MainActivity.ACTION_SERVICE);
		intent.putExtra(MainActivity.MSG_PROGRESSDIALOG_DISMISS, true);
		mCtx.sendBroadcast(intent);
	}
}
