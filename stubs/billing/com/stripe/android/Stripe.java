// Stand-in for the Stripe SDK in this project (Stripe is an outside billing service, not rebuilt here).
// Turns a valid card into a token with a made-up id; payment itself answers unpaid (see com.stripe.model.Charge).
package com.stripe.android;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.UUID;

public class Stripe {

	public void createToken(Card card, String publishableKey, TokenCallback callback) {
		if (card.validateCard()) {
			callback.onSuccess(new Token("tok_" + UUID.randomUUID().toString().replace("-", "")));
		} else {
			callback.onError(new Exception("Invalid card"));
		}
	}
}
