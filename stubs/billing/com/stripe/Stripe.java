// Stand-in for the Stripe SDK in this project (Stripe is an outside billing service, not rebuilt here).
// Holds the secret key the app sets before a charge; charges answer unpaid.
package com.stripe;

public class Stripe {
	public static String apiKey;
}
