// Stand-in for the PayPal SDK in this project (PayPal is an outside billing service, not rebuilt here).
// A service the app starts with its configuration; it does nothing and answers unpaid.
package com.paypal.android.sdk.payments;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PayPalService extends Service {
	public static final String EXTRA_PAYPAL_CONFIGURATION = "com.paypal.android.sdk.paypalConfiguration";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
