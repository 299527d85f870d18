// Stand-in for the PayPal SDK in this project (PayPal is an outside billing service, not rebuilt here).
// The payment the app asks for; the stand-in PaymentActivity never takes it, so it answers unpaid.
package com.paypal.android.sdk.payments;

import java.io.Serializable;
import java.math.BigDecimal;

public class PayPalPayment implements Serializable {
	public static final String PAYMENT_INTENT_SALE = "sale";

	private final BigDecimal amount;
	private final String currency;
	private final String description;
	private final String intent;

	public PayPalPayment(BigDecimal amount, String currency, String description, String intent) {
		this.amount = amount;
		this.currency = currency;
		this.description = description;
		this.intent = intent;
	}
}
