package pl.jalnenor.inovameteo.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Terms tab: shows the page whose address comes in the MainActivity.URL extra.
 */
public class WebViewActivity extends Activity {

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);

		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.loadUrl(getIntent().getStringExtra(MainActivity.URL));
	}

	/**
	 * super is not called; the host goes back to the registration tab when it gets the broadcast.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(MainActivity.ACTION_SERVICE);
		intent.putExtra(MainActivity.MSG_REG, true);
		sendBroadcast(intent);
	}
}
