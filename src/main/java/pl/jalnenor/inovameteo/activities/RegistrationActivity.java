/*
 * Collects registration data from a form, checks it, asks the user to accept the terms in a
 * dialog, and then registers through the shared UpdateData object. A click on the login button
 * runs the checks in a fixed order and stops at the first failure with a toast. Only when every
 * check passes are the field texts copied into the instance fields that the dialog reads.
 * Accepting calls register with those fields and, when it returns true, starts a background update
 * whose completion broadcasts a request to show the weather.
 */
package pl.jalnenor.inovameteo.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.util.regex.Pattern;

import pl.jalnenor.inovameteo.activities.io.UpdateData;
import pl.jalnenor.inovameteo.activities.io.UpdateDataTask;
import pl.jalnenor.inovameteo.activities.utils.Animate;

public class RegistrationActivity extends Activity {

	private static final String EMAIL_PATTERN = "[a-zA-Z0-9_.-]+@[a-zA-Z0-9_.-]+\\.\\w{2,4}";
	/**
	 * Two postal code forms are accepted: "NN-NNN" as typed, or five plain digits, which
	 * checkPostalCode rewrites into the first form.
	 */
	private static final String POSTALCODE_PATTERN = "[0-9]{2}-[0-9]{3}";
	private static final String POSTALCODE_PATTERN2 = "[0-9]{5}";

	private CheckBox mOrchard;
	private CheckBox mAgricultural;
	private EditText mAcreage;
	private EditText mEmail;
	private EditText mPostalcode;

	/**
	 * Snapshot of the checked form, filled by collectRegistrationData and read later by the accept
	 * button of the dialog.
	 */
	private String email;
	private String postalCode;
	private String cultivation;
	private String acreage;

	private UpdateData mUpdateData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration);

		init();
	}

	/**
	 * The checks must pass before collecting, because collectRegistrationData relies on at least
	 * one cultivation box being checked and on the postal code field already holding the dashed
	 * form.
	 */
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Animate.animateButtonClick(getApplicationContext(), (Button) v);

			if (checkDataIntegrity()) {
				collectRegistrationData();
				showAcceptDialog();
			}
		}
	};

	View.OnClickListener acceptListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showAcceptDialog();
		}
	};

	private void init() {
		mUpdateData = UpdateData.getInstance(this);

		mEmail = (EditText) findViewById(R.id.etEmail);
		mPostalcode = (EditText) findViewById(R.id.etPostalcode);
		mAcreage = (EditText) findViewById(R.id.etAcreage);
		mAgricultural = (CheckBox) findViewById(R.id.cbCultAgri);
		mOrchard = (CheckBox) findViewById(R.id.cbCultOrchard);

		Button login = (Button) findViewById(R.id.btnLogin);
		login.setOnClickListener(listener);
	}

	private boolean checkEmail() {
		String email = mEmail.getText().toString();
		return Pattern.matches(EMAIL_PATTERN, email);
	}

	/**
	 * Returns true for either accepted form, and writes the new text back into the field, so
	 * "12345" becomes "12-345" and later reads of the field see the dashed form.
	 */
	private boolean checkPostalCode() {

		String code = mPostalcode.getText().toString();
		if (Pattern.matches(POSTALCODE_PATTERN, code))
			return true;
		else if (Pattern.matches(POSTALCODE_PATTERN2, code)) {
			// Five digits without a dash are reformatted to "NN-NNN"
			String newCode = code.substring(0, 2) + "-" + code.substring(2, code.length());
			mPostalcode.setText(newCode);
			return true;
		} else
			return false;
	}

	/**
	 * Accepts only a whole number above zero: "0" and "-3" fail the comparison, while "", "2.5" or
	 * a value beyond int range throw NumberFormatException and give false.
	 */
	private boolean checkAcreage() {
		String acreageText = mAcreage.getText().toString();

		try {
			if(Integer.parseInt(acreageText) > 0)
				return true;

		} catch (NumberFormatException e) {
			return false;
		}

		return false;
	}

	/**
	 * Checks run in the order email, postal code, cultivation, acreage; the first failure shows
	 * its toast and the later checks are skipped, so the postal code is reformatted only when the
	 * email is valid.
	 */
	private boolean checkDataIntegrity() {
		if (!checkEmail()) {
			Log.i(RegistrationActivity.class.getSimpleName(), "Toast 1");
			Toast.makeText(getApplicationContext(), getString(R.string.wrong_email), Toast.LENGTH_SHORT).show();
			return false;
		} else if (!checkPostalCode()) {
			Log.i(RegistrationActivity.class.getSimpleName(), "Toast 2");
			Toast.makeText(getApplicationContext(), getString(R.string.wrongPostalcode), Toast.LENGTH_SHORT).show();
			return false;
		} else if (!mAgricultural.isChecked() && !mOrchard.isChecked()) {
			Log.i(RegistrationActivity.class.getSimpleName(), "Toast 3");
			Toast.makeText(getApplicationContext(), getString(R.string.choose_cultivation), Toast.LENGTH_SHORT).show();
			return false;
		} else if (!checkAcreage()) {
			Log.i(RegistrationActivity.class.getSimpleName(), "Toast 4");
			Toast.makeText(getApplicationContext(), getString(R.string.enter_acreage), Toast.LENGTH_SHORT).show();
			return false;
		}

		else
			return true;
	}

	private void collectRegistrationData() {

		email = mEmail.getText().toString();
		postalCode = mPostalcode.getText().toString();

		// Code 1 means agricultural only, 2 orchard only and 3 both; checkDataIntegrity has
		// already ruled out the case where neither box is checked.
		if (mAgricultural.isChecked() && !mOrchard.isChecked()) {
			cultivation = "1";
		} else if (!mAgricultural.isChecked() && mOrchard.isChecked()) {
			cultivation = "2";
		} else if (mAgricultural.isChecked() && mOrchard.isChecked()) {
			cultivation = "3";
		}

		acreage = mAcreage.getText().toString();
	}

	private void showAcceptDialog() {

		final Dialog alertDialog = new Dialog(this, R.style.reg_dialog);
		alertDialog.setContentView(R.layout.dialog);

		// Copies the dialog window's current attributes so that only the height changes, making
		// the dialog as tall as its content.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(alertDialog.getWindow().getAttributes());
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		alertDialog.getWindow().setAttributes(lp);

		Button btnAccept = (Button) alertDialog.findViewById(R.id.dialogBtnAccept);
		Button btnBack = (Button) alertDialog.findViewById(R.id.dialogBtnBack);
		Button btnRules = (Button) alertDialog.findViewById(R.id.dialogBtnSeeRules);

		btnAccept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// On false the dialog just closes and the user stays on the form; on true an
				// update task is started for the collected postal code.
				if (!mUpdateData.register(email, postalCode, cultivation, acreage))
					alertDialog.dismiss();
				else {
					alertDialog.dismiss();
					new UpdateRegTask(RegistrationActivity.this).execute(postalCode);
				}
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});

		btnRules.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The rules are shown by broadcasting a terms request rather than opening a screen
				// here; the dialog is closed before the broadcast.
				Intent i = new Intent(MainActivity.ACTION_SERVICE);
				i.putExtra(MainActivity.MSG_TERMS, true);
				alertDialog.dismiss();
				sendBroadcast(i);
			}
		});

		alertDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == 1) {
			Log.i("onActivityResult", "" + resultCode);
		}
	}

	/**
	 * Update task whose completion, unless MainActivity reports its dialog as canceled, closes the
	 * progress dialog and asks for the weather view.
	 */
	private class UpdateRegTask extends UpdateDataTask {

		public UpdateRegTask(Context context) {
			super(context);
		}

		@Override
		protected void onPostExecute(Void result) {
			if (!MainActivity.isDialogCanceled()) {
				dismissProgressDialog();
				showWeatherView();
			}
		}
	}

	private void showWeatherView() {
		// Requests the weather screen through a broadcast carrying the MSG_WEATHER flag; the
		// MSG_ACTIVATE extra read back below is only logged.
		Intent i = new Intent(MainActivity.ACTION_SERVICE);
		i.putExtra(MainActivity.MSG_WEATHER, true);
		boolean rem = i.getBooleanExtra(MainActivity.MSG_ACTIVATE, false);
		if (rem)
			Log.d("Dab", "Received2 TRUE");
		else
			Log.d("Dab", "Received2 FALSE");
		sendBroadcast(i);
	}
}
