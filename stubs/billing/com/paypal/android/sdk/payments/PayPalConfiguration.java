// Stand-in for the PayPal SDK in this project (PayPal is an outside billing service, not rebuilt here).
// Holds the settings the app hands to PayPalService and PaymentActivity; it answers unpaid.
package com.paypal.android.sdk.payments;

import java.io.Serializable;

public class PayPalConfiguration implements Serializable {
	public static final String ENVIRONMENT_SANDBOX = "sandbox";
	public static final String ENVIRONMENT_LIVE = "live";

	private String environment;
	private String clientId;
	private boolean acceptCreditCards = true;

	public PayPalConfiguration environment(String environment) {
		this.environment = environment;
		return this;
	}

	public PayPalConfiguration clientId(String clientId) {
		this.clientId = clientId;
		return this;
	}

	public PayPalConfiguration acceptCreditCards(boolean acceptCreditCards) {
		this.acceptCreditCards = acceptCreditCards;
		return this;
	}
}
