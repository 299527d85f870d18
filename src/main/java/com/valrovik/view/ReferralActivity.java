/*
 * Builds an invitation from the two fields, sends it with ReferrerModel inside an AsyncTask, off
 * the UI thread, and reports the answer as a toast. onCreate wires up the country-code
 * suggestions. sendInvite validates the fields, builds the JSON and starts the task, which
 * dismisses the progress dialog when done.
 */
package com.valrovik.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import com.valrovik.R;
import com.valrovik.model.ReferrerModel;
import com.valrovik.model.SubscriberManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Invites someone by country code and mobile number, with the checks, payload and answers of the
 * invitation block on the sharer screen.
 */
public class ReferralActivity extends Activity {

	private static final String TAG = "ReferralActivity";
	Context context;
	ProgressDialog dialogLoading;
	AutoCompleteTextView refererCountryCode;
	EditText refererMobile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_referral);
		context = getApplicationContext();
		refererMobile = (EditText) findViewById(R.id.referralMobile);
		refererCountryCode = (AutoCompleteTextView) findViewById(R.id.referralCountryCode);
		String[] countryCodes = getResources().getStringArray(R.array.countryCodes);
		ArrayAdapter adapter = new ArrayAdapter(this, R.layout.valrovik_simple_text_view, countryCodes);
		refererCountryCode.setAdapter(adapter);
		// Suggestions appear after one typed character.
		refererCountryCode.setThreshold(1);
		refererCountryCode.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1, int pos, long id) {
				// A picked suggestion is cut to the text before its first comma, so only that part
				// is left for the digit check in sendInvite.
				refererCountryCode.setText(refererCountryCode.getText().toString().split(",")[0]);
			}
		});
	}

	public void sendInvite(View v) {
		String mobile = refererMobile.getText().toString();
		String code = refererCountryCode.getText().toString();
		// Checks run in order and only the first failure is flagged: "12ab" gets the length error,
		// not the digits one.
		if (mobile.equals("")) {
			refererMobile.setError("Mobile number cannot be empty");
		} else if (mobile.length() < 6) {
			refererMobile.setError("Mobile number must contain atleast 6 digits");
		} else if (!mobile.matches("[0-9]+")) {
			refererMobile.setError("Mobile number must contain  only digits");
		} else if (code.equals("")) {
			refererCountryCode.setError("Please enter country code to continue");
		} else if (!code.matches("[0-9]+")) {
			refererCountryCode.setError("Country code must contain  only digits");
		} else {
			JSONObject refData = new JSONObject();
			try {
				refData.put("from", new SubscriberManager(context).getSubscriber().getEmail());
				// "<country code>@<number>" with one leading 0 dropped.
				refData.put("to", code + "@" + (mobile.startsWith("0") ? mobile.substring(1) : mobile));
				refData.put("type", "mobile");
			} catch (JSONException e) {
				e.printStackTrace();
				// A JSON failure ends here, before the dialog is shown, so nothing is sent.
				return;
			}
			// Dismissed only in onPostExecute, whatever the outcome.
			dialogLoading = ProgressDialog.show(this, "", "Loading. Please wait...", true);
			dialogLoading.setIndeterminate(true);
			AsyncTask<JSONObject, Void, String> task = new AsyncTask<JSONObject, Void, String>() {

				@Override
				protected String doInBackground(JSONObject... params) {
					// Runs on the background thread; params[0] is the refData passed to execute
					// below.
					String response = new ReferrerModel(context).sendReferrerData(params[0]);
					Log.i(TAG, "Data sent : " + response);
					return response;
				}

				@Override
				protected void onPostExecute(String taskResponse) {
					dialogLoading.dismiss();
					// The number field is cleared whatever the answer, so a retry means typing it
					// again.
					refererMobile.setText("");
					// A null response gets the cannot-invite toast. Only "ok", in any letter case,
					// counts as sent; any other text gets the retry message.
					if (taskResponse == null) {
						Toast.makeText(context, "Sorry! Cannot invite at the moment.", Toast.LENGTH_LONG).show();
					} else if (taskResponse.equalsIgnoreCase("ok")) {
						Toast.makeText(context, "Invitation sent successfully!", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(context, "Invitation sending failed. Please retry later", Toast.LENGTH_LONG).show();
					}
				}
			};
			task.execute(refData);
		}
	}
}
