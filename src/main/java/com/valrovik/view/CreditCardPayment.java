/*
 * Activity that collects card details, checks them with the Stripe Android Card model, turns the
 * card into a token and then charges it on a background thread, returning the charge id to the
 * activity that started it. onCreate reads the price from the launching intent and loads the
 * subscriber's email. It also adds text watchers that move focus to the next field once each field
 * is full. payWithcreditCard handles the pay button. It checks the card number, builds a Card and
 * shows a progress dialog. Once a token arrives, an AsyncTask runs the charge and returns a string
 * that decides between success, failure and error handling. skipPayment closes the screen.
 */
package com.valrovik.view;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.stripe.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.model.Charge;
import com.valrovik.R;
import com.valrovik.domain.CreditCard;
import com.valrovik.model.SubscriberManager;
import com.valrovik.util.FourDigitCardFormatWatcher;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CreditCardPayment extends Activity {

	private static final String TAG = "CreditCardPayment";
	private SubscriberManager subscriberManager;
	private Context context;
	private CreditCard creditCard;
	/**
	 * Price in dollars, rounded to two decimals. It stays 0 when the intent has no package_price
	 * extra, and it is turned into whole cents when the charge is created.
	 */
	private float packagePrice;

	private EditText creditCardNo;
	private EditText expMonth;
	private EditText expYear;
	private EditText cvv;
	private EditText nameOnCard;
	private String email;
	private ProgressDialog dialogLoading;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_credit_card_payment);

		ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(0x0000925));
		setTitle("PAYMENT INFO");
		context = this.getApplicationContext();

		Intent intentData = getIntent();
		if (intentData.hasExtra("package_price")) {
			Log.d(TAG, "package_price : " + intentData.getFloatExtra("package_price", 0.0f));
			packagePrice = intentData.getFloatExtra("package_price", 0f);			
			// The cast applies to the rounded value, so the division is done in float: 9.999 gives
			// 999.9, which rounds to 1000, and 1000 / 100 gives 10.0.
			packagePrice = (float) Math.round(packagePrice * 100) / 100;
		}

		// setting black color to Actionbar title text
		int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		// getIdentifier returns 0 when the platform has no such id, and the title recolouring is
		// then skipped.
		if (actionBarTitleId > 0) {
			TextView title = (TextView) findViewById(actionBarTitleId);
			if (title != null) {
				title.setTextColor(Color.BLACK);
			}
		}
		
		subscriberManager = new SubscriberManager(context); 
		// Starts with empty fields. payWithcreditCard fills them in before building the JSON and
		// the Card.
		creditCard = new CreditCard("", "", "", "", "", "", "", "");
		email = subscriberManager.getSubscriber().getEmail();

		creditCardNo = (EditText) findViewById(R.id.creditCardNo);
		expMonth = (EditText) findViewById(R.id.expiryDateMonth);
		expYear = (EditText) findViewById(R.id.expiryDateYear);
		cvv = (EditText) findViewById(R.id.cvv);
		nameOnCard = (EditText) findViewById(R.id.nameOfUser);
		TextView _packagePrice = (TextView) findViewById(R.id.amount);
		_packagePrice.setText("$ "+ String.valueOf(packagePrice));

		//AutoTab function
		creditCardNo.addTextChangedListener(new FourDigitCardFormatWatcher());
		// A second watcher on the same field. It reads the field's current length rather than s,
		// so the length counts the spaces the formatter adds.
		creditCardNo.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// 16 digits plus 3 separating spaces
				Integer textlength1 = creditCardNo.getText().length();
				if (textlength1 == 19) {
					expMonth.requestFocus();

				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {

			}
		});

		cvv.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {

				Integer textlength = cvv.getText().length();

				// Focus moves as soon as three digits are entered, so any further typing goes into
				// the name field.
				if (textlength == 3) {
					nameOnCard.requestFocus();
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void afterTextChanged(Editable s) {

			}
		});
		
		expMonth.addTextChangedListener(new TextWatcher() {

		    public void onTextChanged(CharSequence s, int start, int before, int count) {

		        Integer textlength2 = expMonth.getText().length();
		        if (textlength2 == 2) {
		            expYear.requestFocus();

		        }
		    }

		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }

		    public void afterTextChanged(Editable s) {

		    }
		});
		expYear.setFocusableInTouchMode(true);
		// Enter in the month field moves focus to the year field and consumes the event. Every
		// other key returns false, so normal key handling goes on.
		expMonth.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View arg0, int keyCode, KeyEvent arg2) {
				Log.d(TAG, "keyCode :: "+keyCode);
				boolean isEnterKey = false;
				switch (keyCode) {
				case KeyEvent.KEYCODE_ENTER:
					Log.d(TAG, "keyCode2 :: "+keyCode);
					expYear.clearFocus();
					expYear.requestFocus();
					isEnterKey = true;
					break;
				}
				return isEnterKey;
			}
		});
		expYear.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {

				Integer textlength2 = expYear.getText().length();
				if (textlength2 == 2) {
					cvv.requestFocus();

				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {

			}
		});

	}

	public void payWithcreditCard(View Paywithcredit) {

		// Strips the spaces added by the formatter so that only the digits are checked and stored.
		final String ccNbrTxt = creditCardNo.getText().toString().replace(" ", "");
		final String expireMonth = expMonth.getText().toString();
		final String expireYear = expYear.getText().toString();
		final String cvvTxt = cvv.getText().toString();
		final String nameTxt = nameOnCard.getText().toString();
		
		try {
			// Non-numeric or empty text throws NumberFormatException and shows the digits-only
			// error. Sixteen digits always fit in a long, so a valid number cannot overflow here.
			Long.parseLong(ccNbrTxt);
			if(ccNbrTxt.length() != 16)
			{
				creditCardNo.setError("Invalid number");
				return;
			}
		} catch (NumberFormatException e) {
			creditCardNo.setError("Input digits only");
			return;
		}

		try
		{
			creditCard.setCardNumber(ccNbrTxt);
			creditCard.setExpMonth(expireMonth);
			// The two-digit year yy is stored as 20yy, the four-digit year that the Card is given.
			creditCard.setExpYear("20"+ expireYear);
			creditCard.setCvv(cvvTxt);
			creditCard.setName(nameTxt);
			creditCard.setEmail(email);
	
			JSONObject ccJsonData = new JSONObject();
			ccJsonData.put("email", creditCard.getEmail());
			ccJsonData.put("card_number", creditCard.getCardNumber());
			ccJsonData.put("exp_month", creditCard.getExpMonth());
			ccJsonData.put("exp_year", creditCard.getExpYear());
			ccJsonData.put("cvc", creditCard.getCvv());
			ccJsonData.put("name", creditCard.getName());	 

			// Integer.valueOf throws NumberFormatException on an empty or non-numeric month or
			// year. The outer catch turns that into the generic retry toast.
			Card card = new Card(creditCard.getCardNumber(),Integer.valueOf(creditCard.getExpMonth()),Integer.valueOf(creditCard.getExpYear()), creditCard.getCvv()); 
			 
			// validateCard checks the number, CVC and expiry together. When it fails, the else-if
			// chain below marks only the first failing part, in the order number, CVC, year,
			// month.
			boolean validation = card.validateCard(); 
			if (validation) { 
				try { 
					// The dialog is dismissed in both onError and onPostExecute, so it is shown
					// before the token request starts.
					dialogLoading = ProgressDialog.show(this, "",
							"Please wait...Transaction Approving",
							true);
					dialogLoading.setIndeterminate(true);
				} catch (Exception e) {

				}
				com.stripe.android.Stripe stripe = new com.stripe.android.Stripe();
				stripe.createToken(card,"YOUR_STRIPE_PUBLISHABLE_KEY",new TokenCallback() { 
					public void onSuccess(Token token) { 
						Log.d(TAG,"Stripe token retrived");
						final Map<String, Object> chargeParams = new HashMap<String, Object>();
						// The amount goes to the charge in cents: 12.35 dollars becomes
						// Math.round(1235.0), which is 1235.
						chargeParams.put("amount", Math.round(packagePrice*100));
						chargeParams.put("currency", "usd");
						chargeParams.put("card", token.getId());

						// Charge.create is a blocking network call, so it runs in doInBackground
						// off the UI thread. onPostExecute runs on the UI thread, where it can
						// dismiss the dialog, show toasts and finish.
						new AsyncTask<Void, Void, String>() {

							Charge charge;
							@Override
							protected String doInBackground(Void... params) {
								try {
									Stripe.apiKey = "YOUR_STRIPE_SECRET_KEY";
									charge = Charge.create(chargeParams);
									// The returned string works as a status: "success", "failed",
									// or an exception message that onPostExecute shows in a toast.
									return (charge.getPaid() ? "success": "failed");
								} catch (Exception e) {
									e.printStackTrace();
									Log.e(TAG,"Exception while charging the card!"+ e.getLocalizedMessage());
									return e.getLocalizedMessage();
								}
							}

							@Override
							protected void onPostExecute(String objCharge) {

								dialogLoading.dismiss();
								Log.d(TAG, "objCharge.getPaid() : "+ objCharge);
								if (objCharge.equalsIgnoreCase("success")) {
									// charge is set on this branch, because "success" is returned
									// only after Charge.create has returned.
									Log.i(TAG,"Card Charged : id : "+ charge.getId()+"\nPaid : "+ charge.getInvoice());

									// The caller gets RESULT_OK and the charge id under
									// transactionId.
									Intent returnIntent = new Intent();
									returnIntent.putExtra("transactionId", charge.getId());
									setResult(RESULT_OK,returnIntent);     
									finish();
								} else if (objCharge.equalsIgnoreCase("failed")) {
									Toast.makeText(context,"Payment failed. Please retry later.",Toast.LENGTH_LONG).show();

								} else {
									Toast.makeText(context,"Payment failed. Reason : " + objCharge,Toast.LENGTH_LONG).show();
								}
							} 

						}.execute();
					}
					// Token creation failed, so no charge is attempted. The dialog is closed and
					// the user is told to retry.
					public void onError(Exception error) {
						dialogLoading.dismiss();
						Log.d(TAG, "Stripe token retriving error: "+ error.getLocalizedMessage());
						Toast.makeText(context,"Payment faliure. Please retry later",Toast.LENGTH_LONG).show(); 
					}
				});
			} 
			else if (!card.validateNumber()) {
				this.creditCardNo.setError("Invalid card number"); 
				} 
			else if (!card.validateCVC()) { 
					this.cvv.setError("Invalid cvv number"); 
					 } 
			else if(!card.validateExpYear()) { 
					this.expYear.setError("Invalid expire year"); 
					 } 
			else if(!card.validateExpMonth()) { 
					expMonth.setError("Invalid expire month"); 
					} 
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Toast.makeText(context,"Payment info providing failed. Please Retry.",Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Closes the screen without calling setResult, so the caller gets the default cancelled result
	 * and no transactionId.
	 */
	public void skipPayment(View skipButton) {
		finish();
	}

}
