package pl.jalnenor.inovameteo.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

public class SplashActivity extends Activity {

	/**
	 * Cleared by onPause so the waiting thread does not open MainActivity. Volatile, so that
	 * thread sees the change.
	 */
	private volatile boolean openMainScreen = true;
	private Thread sleep;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setBackground();

		final Activity activity = this;
		// Nothing notifies this monitor, so the wait ends only on the 3000 ms timeout or an
		// interrupt. The finally block finishes the splash in both cases.
		sleep = new Thread() {

			@Override
			public void run() {

				try {
					synchronized (this) {
						wait(3000);
					}

				} catch (InterruptedException iEx) {
					iEx.printStackTrace();

				} finally {
					finish();

					// Main screen is opened only if the splash was not paused meanwhile
					if (openMainScreen) {
						Intent intent = new Intent(activity, MainActivity.class);

						startActivity(intent);
					}
				}
			}
		};
		sleep.start();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onBackPressed ()
	 */
	@Override
	public void onBackPressed() {
		// Back is ignored while the splash is shown
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// The flag is cleared only while the thread is still in its timed wait. A pause after the
		// wait has ended does not stop MainActivity from opening.
		if (sleep.getState() == Thread.State.TIMED_WAITING) {
			openMainScreen = false;
			finish();
		}
	}

	private void setBackground() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

		Bitmap smallSplash = BitmapFactory.decodeResource(getResources(), R.drawable.splash_alpha, opts);

		View contentView = inflater.inflate(R.layout.splash, null);

		contentView.setBackgroundDrawable(new BitmapDrawable(smallSplash));

		setContentView(contentView);
	}
}
