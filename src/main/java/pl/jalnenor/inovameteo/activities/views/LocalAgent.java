/*
 * Contact card with three actions: after inflation, three buttons are wired to listeners that call
 * the first number, open a text message to the second number, or compose an email to the shown
 * address. setText fills the four text views, and each listener reads its value from those views
 * when clicked, so the actions always use the latest setText values. Every action first passes the
 * pressed button to Animate.animateButtonClick, and any exception from starting the activity is
 * printed rather than thrown.
 */
package pl.jalnenor.inovameteo.activities.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.jalnenor.inovameteo.activities.R;
import pl.jalnenor.inovameteo.activities.utils.Animate;

public class LocalAgent extends LinearLayout {

	TextView mName;
	TextView mPhone;
	TextView mPhoneSms;
	TextView mEmail;
	Button mCallBtn;
	Button mSmsBtn;
	Button mEmailBtn;
	private static final String MESSAGE_RFC822 = "message/rfc822";
	private static final String MMS_SMS = "vnd.android-dir/mms-sms";
	Context mCtx;

	public LocalAgent(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		// mCtx is assigned only after init returns, so init cannot rely on it.
		this.mCtx = context;
	}

	public LocalAgent(Context context) {
		super(context);
		init(context);
		this.mCtx = context;
	}

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
			// Views and listeners are set only when an inflater is found; otherwise the fields
			// stay null and setText throws NullPointerException.
			inflater.inflate(R.layout.contact_local, this);
			mName = (TextView) findViewById(R.id.contactLocalTvName);
			mPhone = (TextView) findViewById(R.id.contactLocalTvPhone1Value);
			mPhoneSms = (TextView) findViewById(R.id.contactLocalTvPhone2Value);
			mEmail = (TextView) findViewById(R.id.contactLocalTvEmailValue);
			mCallBtn = (Button) findViewById(R.id.contactLocalBtnCall);
			mSmsBtn = (Button) findViewById(R.id.contactLocalBtnSms);
			mEmailBtn = (Button) findViewById(R.id.contactLocalBtnEmail);
			mCallBtn.setOnClickListener(listenerCall);
			mSmsBtn.setOnClickListener(listenerSms);
			mEmailBtn.setOnClickListener(listenerEmail);
		}
	}

	/**
	 * Arguments map to views in order: name, number to call, number for text messages, email
	 * address.
	 */
	public void setText(String name, String phoneNo, String smsNo, String email) {
		mName.setText(name);
		mPhone.setText(phoneNo);
		mPhoneSms.setText(smsNo);
		mEmail.setText(email);
	}

	private View.OnClickListener listenerCall = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Animate.animateButtonClick(getContext(), (Button) v);

			try {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				// Uses the first number, e.g. shown text 600100200 becomes tel:600100200.
				callIntent.setData(Uri.parse("tel:"
						+ mPhone.getText().toString()));
				callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(callIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	};

	private View.OnClickListener listenerSms = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Animate.animateButtonClick(getContext(), (Button) v);

			try {
				Intent smsIntent = new Intent(Intent.ACTION_VIEW);
				// The message screen is chosen by MIME type rather than by URI, so the recipient
				// has to travel in the "address" extra below.
				smsIntent.setType(MMS_SMS);
				// The recipient is the second number, not the one used for calls.
				smsIntent.putExtra("address", mPhoneSms.getText().toString());
				smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(smsIntent);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	};

	private View.OnClickListener listenerEmail = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Animate.animateButtonClick(getContext(), (Button) v);

			try {
				Intent emailIntent = new Intent(Intent.ACTION_SEND);

				emailIntent.setType("plain/text");
				// EXTRA_EMAIL expects an array; here it holds the single shown address.
				emailIntent.putExtra(Intent.EXTRA_EMAIL,
						new String[] { mEmail.getText().toString() });
				// Subject and body are handed over empty.
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
				emailIntent.putExtra(Intent.EXTRA_TEXT, "");
				emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Wrapping in a chooser lets the user pick the email app, with the title taken
				// from R.string.chooseEmailApp.
				getContext().startActivity(Intent.createChooser(emailIntent,
						getContext().getString(R.string.chooseEmailApp)));

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	};
}
