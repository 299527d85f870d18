// Stand-in for the Stripe SDK in this project (Stripe is an outside billing service, not rebuilt here).
// A card token; payment itself answers unpaid.
package com.stripe.android.model;

public class Token {
	private final String id;

	public Token(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
