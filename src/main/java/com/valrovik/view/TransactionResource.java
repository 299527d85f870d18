/*
 * Tops up through the PayPal SDK. onCreate starts PayPalService with the shared sandbox
 * configuration and loads the current subscriber. A press of the pay button turns the typed amount
 * into a USD sale payment labelled with the subscriber's email and opens PaymentActivity for a
 * result. onActivityResult reads the returned confirmation's state and leaves the screen only when
 * that state is "approved".
 */
package com.valrovik.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.valrovik.R;
import com.valrovik.domain.Subscriber;
import com.valrovik.model.SubscriberManager;

import java.math.BigDecimal;

import org.json.JSONException;

public class TransactionResource extends Activity {
	private static final String TAG = "TransactionResource";
	private static final String CONFIG_ENVIRONMENT = PayPalConfiguration.ENVIRONMENT_SANDBOX;

	// note that these credentials will differ between live & sandbox
	// environments.
	private static final String CONFIG_CLIENT_ID = "YOUR_PAYPAL_CLIENT_ID";

	/**
	 * Ties the request started in onPayPressed to the branch checked in onActivityResult.
	 */
	private static final int REQUEST_CODE_PAYMENT = 1;

	// result code for invalid payment extras or configuration
	private static final int RESULT_PAYMENT_INVALID = 2;

	/**
	 * One static configuration is passed both to the service and to each payment intent, so they
	 * agree on environment and client id.
	 */
	private static PayPalConfiguration config = new PayPalConfiguration()
			.environment(CONFIG_ENVIRONMENT).clientId(CONFIG_CLIENT_ID);

	Context context;
	String amountText; 
	EditText textAmount;
	Subscriber subscriber;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transaction_resource);
		context = getApplicationContext();
		textAmount = (EditText) findViewById(R.id.editText1);
		Intent intent = new Intent(this, PayPalService.class);
		intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
		startService(intent);
		// Loaded once here; its email becomes the payment's description text.
		subscriber = (new SubscriberManager(context)).getSubscriber();
	}

	public void onPayPressed(View pressed) {
		amountText = textAmount.getText().toString();
		PayPalPayment thingToBuy = getThingToBuy(PayPalPayment.PAYMENT_INTENT_SALE);
		Intent intent = new Intent(this, PaymentActivity.class);

		intent.putExtra(PaymentActivity.EXTRA_PAYPAL_CONFIGURATION, config);
		intent.putExtra(PaymentActivity.EXTRA_PAYMENT, thingToBuy);
		startActivityForResult(intent, REQUEST_CODE_PAYMENT);
	}

	/**
	 * The amount is parsed from the raw text. An empty or non-numeric entry makes the BigDecimal
	 * constructor throw NumberFormatException, which nothing here catches.
	 */
	private PayPalPayment getThingToBuy(String paymentIntent) {
		return new PayPalPayment(new BigDecimal(amountText), "USD",
				subscriber.getEmail(), paymentIntent);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (requestCode == REQUEST_CODE_PAYMENT) {
	        if (resultCode == Activity.RESULT_OK) {
	            // On RESULT_OK a missing confirmation is silently ignored.
	            PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
	            if (confirm != null) {
	                try {
	                    String paymentDetails = confirm.toJSONObject()
	                            .getJSONObject("response").getString("state");
	                    Log.i(TAG, "confirm state :: " + paymentDetails);
	                    // Only the state field inside "response" decides success: for example,
	                    // "approved" closes the screen, while any other state shows the retry
	                    // toast.
	                    if(paymentDetails.equalsIgnoreCase("approved"))
	                    {
	                    	// onBackPressed finishes this activity, and the toast still shows
	                    	// afterwards because it uses the application context.
	                    	onBackPressed();
	                    	Toast.makeText(getApplicationContext(), 
	                    			"Payment confirmation info received from PayPal", Toast.LENGTH_LONG)
		                        .show();
	                    }
	                    else
	                    {
	                    	Toast.makeText(getApplicationContext(), 
	                    			"Payment Failure. Please retry", Toast.LENGTH_LONG)
		                        .show();
	                    }

	                } catch (JSONException e) {
	                    Log.e(TAG, "an extremely unlikely failure occurred: ", e);
	                }
	            }
	        }
	        else if (resultCode == Activity.RESULT_CANCELED) {
	            Log.i(TAG, "The user canceled.");
	        }
	        else if (resultCode == RESULT_PAYMENT_INVALID) {
	            Log.i(TAG, "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
	        }
	    }
	}
}
