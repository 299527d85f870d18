/*
 * Lets the subscriber view, save and delete the one account where they receive payments, which is
 * a bank account, a card or a PayPal email. A radio group picks which of three field layouts is
 * shown; each switch clears the hidden layouts' fields and fetches the stored record again, and
 * that record's "type" decides which fields get filled. addPaymentDetails checks the shown fields,
 * builds a JSON payload tagged with the subscriber's email and a method name, and posts it in the
 * background once the user confirms; deletePaymentMethod sends a DELETE and then reloads. Network
 * calls run in AsyncTasks, and widgets are touched only in onPostExecute, on the main thread.
 */
package com.valrovik.view;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valrovik.R;
import com.valrovik.domain.Subscriber;
import com.valrovik.model.SubscriberManager;
import com.valrovik.rest.BadFetchError;
import com.valrovik.rest.RequestMethod;
import com.valrovik.rest.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentReceiveModeActivity extends Activity {

	private EditText accNumber, accBankName;
	private EditText ccNumber, ccName;
	private EditText payPalEmail;

	private RelativeLayout bankLayout, creditCardLayout, payPalLayout;

	private RadioGroup radioGroupMethod;
	/**
	 * Read once in onCreate; its email keys the GET, POST and DELETE requests, so it must be set
	 * before any of them run.
	 */
	private Subscriber subscriber;
	private Context context;

	/**
	 * Holds the tag ("bank", "cc" or "paypal") that addPaymentDetails last put in a payload.
	 */
	private String paymentMethod;

	// Loading dialog
	private ProgressDialog dialogLoading;

	private JSONObject providersModel;

	private static final String TAG = "PaymentReceiveModeActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment_receive_mode);
		// The application context is used for resource strings, RestClient and toasts, none of
		// which need an activity.
		context = getApplicationContext();
		ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(0x00000925)); // set color
		setTitle("PAYMENT RECEIVE METHOD"); // set title
		// set colored title text
		int titleId = Resources.getSystem().getIdentifier("action_bar_title",
				"id", "android");
		// getIdentifier returns 0 when the name is unknown, and findViewById can return null, so
		// both are checked before recolouring.
		if (titleId > 0) {

			TextView titleView = (TextView) findViewById(titleId);
			if (titleView != null) {
				titleView.setTextColor(Color.BLACK);
			}
		}
		
		bankLayout = (RelativeLayout) findViewById(R.id.bankLayout);
		creditCardLayout = (RelativeLayout) findViewById(R.id.creditCardLayout);
		payPalLayout = (RelativeLayout) findViewById(R.id.payPalLayout);

		radioGroupMethod = (RadioGroup) findViewById(R.id.radioGroup1);

		accBankName = (EditText) findViewById(R.id.accBankName);
		accNumber = (EditText) findViewById(R.id.accNumber);

		ccName = (EditText) findViewById(R.id.get_card_name);
		ccNumber = (EditText) findViewById(R.id.get_card_number);

		payPalEmail = (EditText) findViewById(R.id.get_paypal_email);

		// Must come before loadServerData, which builds its URL from this subscriber's email.
		subscriber = new SubscriberManager(context).getSubscriber();

		loadServerData();

		radioGroupMethod
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						Log.d(TAG, "checked Id" + checkedId);
						// Each case empties the fields of the two hidden methods, so a later save
						// or reset only sees the shown method's input.
						switch (checkedId) {
						case R.id.radioBank:
							ccName.setText("");
							ccNumber.setText("");
							payPalEmail.setText("");

							bankLayout.setVisibility(View.VISIBLE);
							creditCardLayout.setVisibility(View.GONE);
							payPalLayout.setVisibility(View.GONE);
							// Fetching again fills the fields that match the stored type, so
							// returning to the stored method brings its saved values back.
							loadServerData();
							break;

						case R.id.radioCCard:
							accBankName.setText("");
							accNumber.setText("");
							payPalEmail.setText("");

							bankLayout.setVisibility(View.GONE);
							creditCardLayout.setVisibility(View.VISIBLE);
							payPalLayout.setVisibility(View.GONE);
							loadServerData();
							break;

						case R.id.radioPaypal:
							ccName.setText("");
							ccNumber.setText("");
							accBankName.setText("");
							accNumber.setText("");

							bankLayout.setVisibility(View.GONE);
							creditCardLayout.setVisibility(View.GONE);
							payPalLayout.setVisibility(View.VISIBLE);
							loadServerData();
							break;
						}
					}

				});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.payment_receive_mode, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		// The settings item is consumed here with no further action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Takes a View so the layout can bind it as a click handler.
	 */
	public void addPaymentDetails(View v) {
		try {
			final JSONObject jsonObjectPayment = new JSONObject();
			// Returns -1 when no button is checked, which falls to the default case and exits.
			final int id = radioGroupMethod.getCheckedRadioButtonId();
			String bankName = accBankName.getText().toString();
			String accountNo = accNumber.getText().toString();
			String cardNumber = ccNumber.getText().toString();
			String name = ccName.getText().toString();
			String payPal = payPalEmail.getText().toString();

			// Each case stops at the first empty field and marks it with an error, before anything
			// goes into the payload or the dialog is shown. With no method checked nothing happens.
			switch (id) {
			case R.id.radioBank:
				// Only an exactly empty string is rejected; a value of spaces passes.
				if (bankName.equals("")) {
					accBankName.setError("Bank name cannot be empty");
					return;
				}

				if (accountNo.equals("")) {
					accNumber.setError("Account Number cannot be empty");
					return;
				}

				paymentMethod = "bank";
				jsonObjectPayment.put("email", subscriber.getEmail());
				jsonObjectPayment.put("method", paymentMethod);
				jsonObjectPayment.put("account_id", accNumber.getText()
						.toString());
				jsonObjectPayment.put("bank", accBankName.getText().toString());
				// The bank payload always sends an empty branch.
				jsonObjectPayment.put("branch", "");

				Toast.makeText(context, "Saved Bank Details", Toast.LENGTH_LONG)
						.show();
				break;

			case R.id.radioCCard:
				if (name.equals("")) {
					ccName.setError("Name cannot be empty");
					return;
				}

				if (cardNumber.equals("")) {
					ccNumber.setError("Card Number cannot be empty");
					return;
				}

				paymentMethod = "cc";
				jsonObjectPayment.put("email", subscriber.getEmail());
				jsonObjectPayment.put("method", paymentMethod);
				jsonObjectPayment.put("cc_name", ccName.getText().toString());
				jsonObjectPayment.put("cc", ccNumber.getText().toString());
				Toast.makeText(context, "Saved Credit Card Details",
						Toast.LENGTH_LONG).show();
				break;

			case R.id.radioPaypal:
				if (payPal.equals("")) {
					payPalEmail.setError("Email cannot be empty");
					return;
				}

				paymentMethod = "paypal";
				jsonObjectPayment.put("email", subscriber.getEmail());
				jsonObjectPayment.put("method", paymentMethod);
				jsonObjectPayment.put("pp_email", payPalEmail.getText()
						.toString());
				Toast.makeText(context, "Saved Pay Pal Details",
						Toast.LENGTH_LONG).show();
				break;
			default:
				return;
			}

			// The dialog cannot be dismissed by back or outside taps, so the user must choose OK
			// or Cancel; only OK sends the payload.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					PaymentReceiveModeActivity.this);
			alertDialogBuilder.setTitle("Confirm");
			alertDialogBuilder
					.setMessage(
							"Saving this will remove the information stored in the other payment receive options. Do you wish to proceed?")
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// jsonObjectPayment is final so this listener can capture it
									// after addPaymentDetails has returned.
									savePaymentDataInServer(jsonObjectPayment);
									dialog.cancel();
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
			// create alert dialog
			alertDialogBuilder.show();

		} catch (JSONException e) {
			// Only put can throw here; on that error no dialog is shown and nothing is sent.
			e.printStackTrace();
		}

	}

	private void savePaymentDataInServer(JSONObject params) {
		// A modal spinner blocks input until onPostExecute dismisses it.
		dialogLoading = ProgressDialog.show(
				PaymentReceiveModeActivity.this, "",
				"Please wait...Data saving", true);
		dialogLoading.setIndeterminate(true);
		AsyncTask<JSONObject, Void, Boolean> savePaymentTask = new AsyncTask<JSONObject, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(JSONObject... params) {
				JSONObject paymentJSonObject = params[0];
				String uri = "";
				// only the method is logged, the payment details stay out of the log
				Log.v(TAG, "params :: " + paymentJSonObject.optString("method"));
				try {
					uri = context.getString(R.string.base_url)
							+ "/rest/accounts";
					Log.d(TAG, "Get Provider data uri : " + uri);
					RestClient restClient = new RestClient(context);
					// The response body is logged but never parsed, so any call that does not
					// throw counts as success.
					String result = restClient.execute(uri, RequestMethod.POST,
							paymentJSonObject, 10000);

					Log.v(TAG, "payment result :: " + result);
				} catch (BadFetchError fe) {
					Log.d(TAG, "Test Exception 2 : ", fe);
					// Any failure, RestClient's own error or another exception, turns into false
					// and the error toast.
					return false;

				} catch (Exception e) {
					Log.d(TAG, "Test Exception : ", e);
					return false;
				}

				return true;
			}

			protected void onPostExecute(Boolean result) {
				// Dismissed first so the spinner is gone whatever the result.
				dialogLoading.dismiss();
				if (!result) {
					Toast.makeText(context,
							"Error adding payment data", Toast.LENGTH_LONG)
							.show();
					return;
				} else {
					Toast.makeText(context,
							"Payment receiving details added successfully",
							Toast.LENGTH_LONG).show();
				}
			}
		};
		savePaymentTask.execute(params);
	}

	public void resetForm(View v) {
		// Only the checked method's fields are emptied; with nothing checked the form is left as
		// it is.
		final int id = radioGroupMethod.getCheckedRadioButtonId();

		switch (id) {
		case R.id.radioBank:
			accBankName.setText("");
			accNumber.setText("");
			break;

		case R.id.radioCCard:
			ccName.setText("");
			ccNumber.setText("");
			break;

		case R.id.radioPaypal:
			payPalEmail.setText("");
			break;
		default:
			break;
		}
	}

	private void loadServerData() {
		// A fresh task object is made on every call, since an AsyncTask instance can run only
		// once.
		class GetPaymentData extends AsyncTask<Object, Void, JSONObject> {

			@Override
			protected JSONObject doInBackground(Object... params) {
				// Stays null when the fetch or the parse fails.
				JSONObject paymentMethod = null;
				String url = context.getString(R.string.base_url)
						+ "/rest/account/" + subscriber.getEmail();
				RestClient restClient = new RestClient(context);

				try {
					String response = restClient.execute(url, RequestMethod.GET, null, 10000);
					// the response holds payment details, so its content is not logged
					Log.d(TAG, "response received");
					// A body that is not a JSON object throws JSONException here, caught below, so
					// the result is null.
					paymentMethod = new JSONObject(response);
				} catch (BadFetchError e1) {
					e1.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				return paymentMethod;
			}

			protected void onPostExecute(JSONObject result) {
				// load data to fields
				try {
					// A null result throws a NullPointerException here, and a missing "type"
					// throws JSONException; both land in the catch, which empties every field.
					String method = result.getString("type");
					
					// param1 and param2 mean different things by type: for a bank, param1 is the
					// account number and param2 the bank name; for a card, number then name; for
					// PayPal, param1 is the email. Known types fill only their own fields and
					// leave the rest as they are.
					switch (method) {
					case "bank":
						accBankName.setText(result.getString("param2"));
						accNumber.setText(result.getString("param1"));
						break;
					case "paypal":
						payPalEmail.setText(result.getString("param1"));	
						break;
					case "cc":
						ccName.setText(result.getString("param2"));
						ccNumber.setText(result.getString("param1"));	
						break;
					// An unknown type empties all five fields.
					default : 
						accBankName.setText("");
						accNumber.setText("");
						payPalEmail.setText("");
						ccName.setText("");
						ccNumber.setText("");
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Empty all views
					accBankName.setText("");
					accNumber.setText("");
					payPalEmail.setText("");
					ccName.setText("");
					ccNumber.setText("");
				}
			}
		}

		GetPaymentData getPymentData = new GetPaymentData();
		getPymentData.execute();
	}

	public void deletePaymentMethod(View v) {
		// Takes no parameters; the target comes from the subscriber's email alone.
		AsyncTask<JSONObject, Void, Boolean> deletePaymentTask = new AsyncTask<JSONObject, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(JSONObject... params) {

				String uri = "";
				
				try {
					uri = context.getString(R.string.base_url)
							+ "/rest/account/" + subscriber.getEmail();
					Log.d(TAG, "Get Provider data uri : " + uri);
					RestClient restClient = new RestClient(context);
					// Uses the same URL as the GET in loadServerData, with DELETE as the method.
					String result = restClient.execute(uri, RequestMethod.DELETE, null, 10000);

					Log.v(TAG, "payment result :: " + result);
				} catch (BadFetchError fe) {
					Log.d(TAG, "Test Exception 2 : ", fe);
					return false;

				} catch (Exception e) {
					Log.d(TAG, "Test Exception : ", e);
					return false;
				}

				return true;
			}

			protected void onPostExecute(Boolean result) {
				
				// Reloads whether or not the delete worked, so the fields show what the server
				// holds now.
				loadServerData();
				
				if (!result) {
					Toast.makeText(context,
							"Error deleting payment data", Toast.LENGTH_LONG)
							.show();
				} else {
					Toast.makeText(context,
							"Payment receiving details deleted successfully",
							Toast.LENGTH_LONG).show();
				}
			}
		};
		deletePaymentTask.execute();
	}
}
