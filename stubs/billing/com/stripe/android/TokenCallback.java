// Stand-in for the Stripe SDK in this project (Stripe is an outside billing service, not rebuilt here).
// Told the outcome of Stripe.createToken; payment itself answers unpaid.
package com.stripe.android;

import com.stripe.android.model.Token;

public interface TokenCallback {
	void onSuccess(Token token);

	void onError(Exception error);
}
