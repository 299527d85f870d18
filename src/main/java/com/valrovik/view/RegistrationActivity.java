/*
 * Acts as the entry screen: onCreate either forwards an already stored subscriber and finishes, or
 * shows the form. register checks that each field is filled, builds a Subscriber with the device's
 * IMSI and IMEI, and has SubscriberManager add it in an AsyncTask. Only a Created_201 answer loads
 * the package list and moves on to mode selection.
 */
package com.valrovik.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import com.valrovik.R;
import com.valrovik.domain.Subscriber;
import com.valrovik.dto.TaskResponses;
import com.valrovik.model.ConfigurationModel;
import com.valrovik.model.PackageManager;
import com.valrovik.model.SubscriberManager;

/**
 * The start. With a subscriber stored it goes straight on (main tabs when a type is saved, else the
 * mode choice); otherwise it registers one on the server and loads the packages.
 */
public class RegistrationActivity extends Activity {

	Context context;
	ProgressDialog dialogLoading;
	SubscriberManager subscriberManager;
	EditText email;
	EditText password;
	EditText nickName;
	AutoCompleteTextView countryCode;
	EditText mobileNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		subscriberManager = new SubscriberManager(context);
		// A stored subscriber means registration already happened, so the form is skipped.
		if (subscriberManager.getSubscriber() != null) {
			// An empty saved subscriber type means no mode has been chosen yet.
			if (new ConfigurationModel(context).getSubscriberType().equals("")) {
				startActivity(new Intent(this, ModeSelectActivity.class));
			} else {
				startActivity(new Intent(this, MainTabbedActivity.class));
			}
			// finish and return come before setContentView, so the form is never inflated and the
			// view fields stay null on this path.
			finish();
			return;
		}
		setContentView(R.layout.activity_registration);
		email = (EditText) findViewById(R.id.editEmail);
		password = (EditText) findViewById(R.id.editPassword);
		nickName = (EditText) findViewById(R.id.editNickName);
		mobileNumber = (EditText) findViewById(R.id.editMobile);
		countryCode = (AutoCompleteTextView) findViewById(R.id.editCountryCode);
		String[] countryCodes = getResources().getStringArray(R.array.countryCodes);
		ArrayAdapter adapter = new ArrayAdapter(this, R.layout.valrovik_simple_text_view, countryCodes);
		countryCode.setAdapter(adapter);
		// Suggestions show from the first typed character.
		countryCode.setThreshold(1);
		countryCode.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1, int pos, long id) {
				// Keeps the text before the first comma of the chosen suggestion.
				countryCode.setText(countryCode.getText().toString().split(",")[0]);
			}
		});
	}

	public void register(View v) {
		// Only emptiness is checked, in field order, and just the first empty field gets an error;
		// unlike the invitation screen, no digit or length rules apply.
		if (email.getText().toString().equals("")) {
			email.setError("Email cannot be empty");
		} else if (password.getText().toString().equals("")) {
			password.setError("Password cannot be empty");
		} else if (nickName.getText().toString().equals("")) {
			nickName.setError("Nick name cannot be empty");
		} else if (countryCode.getText().toString().equals("")) {
			countryCode.setError("Please enter country code to continue");
		} else if (mobileNumber.getText().toString().equals("")) {
			mobileNumber.setError("Mobile number cannot be empty");
		} else {
			TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			final Subscriber subscriber = new Subscriber();
			subscriber.setEmail(email.getText().toString());
			subscriber.setPassword(password.getText().toString());
			subscriber.setNickName(nickName.getText().toString());
			subscriber.setCountryCode(countryCode.getText().toString());
			subscriber.setMobileNumber(mobileNumber.getText().toString());
			// getSubscriberId and getDeviceId read the SIM's IMSI and the device IMEI; the
			// platform requires the phone-state permission for them.
			subscriber.setImsi(manager.getSubscriberId());
			subscriber.setImei(manager.getDeviceId());
			// No picture is picked here; the profile screen Base64-decodes it, so never null.
			subscriber.setImageUrl("");

			dialogLoading = ProgressDialog.show(this, "", "Registering. Please wait...", true);
			dialogLoading.setIndeterminate(true);
			AsyncTask<Void, Void, TaskResponses> task = new AsyncTask<Void, Void, TaskResponses>() {

				@Override
				protected TaskResponses doInBackground(Void... params) {
					// Called on the background thread, so the server request stays off the UI
					// thread.
					return subscriberManager.addSubscriber(subscriber);
				}

				@Override
				protected void onPostExecute(TaskResponses taskResponse) {
					dialogLoading.dismiss();
					// Only Created_201 counts as success: the package catalogue is fetched, mode
					// selection opens and this screen closes.
					if (taskResponse == TaskResponses.Created_201) {
						new PackageManager(context).updatePackageFromServer();
						startActivity(new Intent(RegistrationActivity.this, ModeSelectActivity.class));
						finish();
					} else if (taskResponse == TaskResponses.Connection_Error) {
						Toast.makeText(context, "Connection error. Please try later", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(context, "Registration failed. Please retry later.", Toast.LENGTH_LONG).show();
					}
				}
			};
			task.execute();
		}
	}
}
