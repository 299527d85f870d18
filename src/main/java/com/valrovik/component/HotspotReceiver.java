/*
 * Sends one SMS and watches two outcomes: the sent-result broadcast this receiver registers itself
 * for, and a delayed check of the static flag SMSValidationReceiver.smsRecevied. sendSMS clears
 * the flag, registers, sends and arms the timer. A failed send is reported at once and cancels the
 * timer; otherwise the timer decides.
 */
package com.valrovik.component;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.util.Log;

/**
 * Sends the SMS that asks the server for nearby sharers and reports on "custom-receiver-consumer"
 * when it can't be sent ("sms_sending_failed") or no reply reaches SMSValidationReceiver in time
 * ("sms_not_received").
 */
public class HotspotReceiver extends BroadcastReceiver {

	private static final String TAG = "HotspotReceiver";
	private static final String SMS_SENT = "com.valrovik.SMS_SENT";
	/**
	 * Sixty seconds, in milliseconds, for a reply to set the flag before sms_not_received is
	 * reported.
	 */
	private static final long REPLY_TIMEOUT = 60000;

	private Context context;
	/**
	 * Bound to the main looper, so the timeout runs on the UI thread whichever thread called
	 * sendSMS.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	private Runnable replyTimeout = new Runnable() {
		public void run() {
			if (!SMSValidationReceiver.smsRecevied) {
				report("sms_not_received");
			}
		}
	};

	public HotspotReceiver(Context context) {
		this.context = context;
	}

	public void sendSMS(String number, String text) {
		// Cleared before sending, so a reply flagged for an earlier request can't satisfy this
		// request's timeout.
		SMSValidationReceiver.smsRecevied = false;
		try {
			context.registerReceiver(this, new IntentFilter(SMS_SENT));
			PendingIntent sentIntent = PendingIntent.getBroadcast(context, 0, new Intent(SMS_SENT), 0);
			SmsManager.getDefault().sendTextMessage(number, null, text, sentIntent, null);
			handler.postDelayed(replyTimeout, REPLY_TIMEOUT);
		} catch (Exception e) {
			Log.e(TAG, "SMS sending failed : " + e.getMessage());
			report("sms_sending_failed");
		}
	}

	/**
	 * The sent result of the SMS.
	 */
	@Override
	public void onReceive(Context c, Intent intent) {
		// Unregistering on the first result means each registration handles only one sent result.
		context.unregisterReceiver(this);
		if (getResultCode() != Activity.RESULT_OK) {
			handler.removeCallbacks(replyTimeout);
			report("sms_sending_failed");
		}
	}

	private void report(String msg) {
		Intent intent = new Intent("custom-receiver-consumer");
		intent.putExtra("consumer_service", msg);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
