/*
 * Runs the consumer screen: a switch starts or stops ConsumerBackgroundService so the device can
 * join a sharer's Wi-Fi, and below it either a package purchase panel for unpaid users or the
 * current package and session for paid users. All views are built in code by initializeView, which
 * runs at creation and again when the referral credit arrives. The service reports progress and
 * failures through two local broadcast actions; eventBroadcastReceiver updates the status text,
 * forwards some events back to the service and schedules delayed reconnects through
 * connectToProvider, gated by the static runHandler flag and a shared retry counter, while
 * consumerSessionReceiver hands provider usage to updateView. A purchase flows from payFromPayPal
 * through startPayPalPayment, the payment-choice dialog and PayPal or card payment, back via
 * onActivityResult into postProcessAfterPayment, which records it on the server and marks the
 * subscriber paid.
 */
package com.valrovik.consumer.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.valrovik.R;
import com.valrovik.component.BluetoothConnectivityReceiver;
import com.valrovik.component.ValidationComponent;
import com.valrovik.domain.Subscriber;
import com.valrovik.domain.User;
import com.valrovik.model.ConfigurationModel;
import com.valrovik.model.PackageManager;
import com.valrovik.model.ReferrerModel;
import com.valrovik.model.SubscriberManager;
import com.valrovik.rest.BadFetchError;
import com.valrovik.rest.RequestMethod;
import com.valrovik.rest.RestClient;
import com.valrovik.service.ConsumerBackgroundService;
import com.valrovik.util.NetworkUtil;
import com.valrovik.view.CreditCardPayment;
import com.valrovik.view.MainTabbedActivity;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides Consumer UI functionalities. Registers for consumer
 * session and consumer_service events
 */

public class ConsumerActivity extends Activity {

	/**
	 * Request code for the PayPal PaymentActivity started in sendToPayPal; onActivityResult uses
	 * it to tell the PayPal result apart from the card result.
	 */
	private static final int REQUEST_CODE_PAYMENT = 1;
	/**
	 * Request code for CreditCardPayment, started from the payment-choice dialog; its result must
	 * carry a "transactionId" extra to be processed.
	 */
	private static final int REQUEST_CODE_CREDIT_CARD = 999;

	/**
	 * Shared editor field, reassigned from the CONSUMER_PREF file each time the "consumer_on" flag
	 * is written; it carries no state between writes.
	 */
	public SharedPreferences.Editor editor;
	/**
	 * Name of the private preferences file holding "consumer_on", written here, and
	 * "bluetooth_on", read when a Bluetooth connection fails.
	 */
	public static final String CONSUMER_PREF = "ConsumerPreference";
	public static final String TAG = "ConsumerActivity";
	/**
	 * Static, so it is shared by every instance of this activity: set once the poor-connection
	 * notification is posted and cleared on "connected_to_valrovik", so at most one such
	 * notification is posted per run of failures.
	 */
	private static boolean SENT_NOTIFICATION = false;
	/**
	 * Static count of scheduled reconnect attempts, reset to 0 when the switch is turned on or a
	 * connection succeeds. Each failure event retries while it is at most 14, so 15 retries are
	 * scheduled in a row and the 16th failure ends in showConnectionFailed.
	 */
	private static int consumerRetry = 0;

	private TextView txtNotConnected;

	private Context context;
	/**
	 * True when the subscriber's payment flag is "1"; it chooses between the purchase panel and
	 * the package and session panel in initializeView and updateView.
	 */
	private boolean paidUser = false;
	/**
	 * Session card built by updateView for a connected provider; kept so the next updateView can
	 * remove it from whichever parent it was added to.
	 */
	private RelativeLayout containerRel;
	private TextView wifiConnectText;
	/**
	 * Cached subscriber, read again from SubscriberManager before most uses because the payment
	 * and package fields change during a purchase.
	 */
	private Subscriber consummer;
	private RelativeLayout rootLayout, relativeLayoutPaymentChild;
	private RadioGroup myRadioGroup;
	private ConfigurationModel configurationModel;
	/**
	 * Bundle reused for service start extras; it is replaced by the whole extras of a
	 * "wifi_auth_data" event, so later "switch_on_consumer" starts in connectToProvider also carry
	 * any other keys left from that event.
	 */
	private Bundle bundle;
	private PackageManager packageManager;
	/**
	 * Package list from PackageManager; null means no packages, which shows the unavailable-region
	 * message to unpaid users.
	 */
	JSONArray packages;
	/**
	 * The first three entries of packages, copied in onCreate; the purchase panel and
	 * startPayPalPayment read all three slots.
	 */
	JSONObject package1_data = null, package2_data = null,
			package3_data = null;
	private JSONObject jsonObject;
	private SubscriberManager subscriberManager;
	private NetworkUtil networkUtil;
	private NetworkInfo mWifi;
	private ScrollView scrollViewPayment;
	private TextView payPalTxt;
	/**
	 * Static gate for delayed reconnects: true while the switch is on and false after it is turned
	 * off, so a retry posted earlier does nothing if the user has switched off during the wait.
	 */
	private static boolean runHandler = false;
	TextView dataPackageName, dataPackageExpire;
	/**
	 * Amount still to charge for the chosen package, as a decimal string; set by
	 * startPayPalPayment after any referral credit and read by getThingToBuy and the payment POST.
	 */
	private String packagePrice;
	/**
	 * Data limit, id and duration of the chosen package, copied from its JSON by
	 * startPayPalPayment and written to the subscriber in postProcessAfterPayment.
	 */
	String selectedPkgData, selectedPkgId, selectedPackageDuration;
	/**
	 * Static PayPal configuration for the live environment; sendToPayPal turns off card acceptance
	 * on it before each PayPal launch.
	 */
	private static PayPalConfiguration config = new PayPalConfiguration()
			.environment(PayPalConfiguration.ENVIRONMENT_LIVE).clientId(
					"YOUR_PAYPAL_CLIENT_ID");
	ReferrerModel referrerModel;
	private TextView reffer_amount;
	EditText reffer_code;
	/**
	 * Referral balance and code from the server, filled by getReferralData; a null balance is
	 * treated as "0" before it is used.
	 */
	private String referral_price, referral_code;
	private ProgressDialog dialogLoading;
	/**
	 * Part of the referral balance spent on the current purchase, sent as "deduct" after payment;
	 * it stays "0" when no credit is applied.
	 */
	String redeemAmount = "0";
	private ToggleButton wifiSwitch;
	/**
	 * Keeps the "Connected to active sharer" toast to once per activity instance; nothing resets
	 * it.
	 */
	private boolean toastShowed;
	/**
	 * When false, eventBroadcastReceiver drops every event; it is cleared on "wifi_empty_scan" and
	 * set again by registerReceivers.
	 */
	private boolean eventReceiverRunning = true;

	/**
	 * Loads the subscriber, packages and models, registers the receivers, builds the view and
	 * starts the referral fetch, whose completion rebuilds the view a second time. wifiSwitch must
	 * exist before initializeView, which styles, places and wires it.
	 */
	@SuppressLint("WrongViewCast")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		Log.i(TAG, "ConsumerActivity onCreate");

		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi NetworkInfo captured once here; initializeView reads it later to decide whether
		// the device is already on a sharer network.
		mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		configurationModel = new ConfigurationModel(context);
		bundle = new Bundle();
		subscriberManager = new SubscriberManager(context);
		packageManager = new PackageManager(context);
		consummer = subscriberManager.getSubscriber();
		packages = packageManager.getPackages();
		referrerModel = new ReferrerModel(context);
		networkUtil = new NetworkUtil(context);

		unRegisterReceivers();
		registerReceivers();

		wifiSwitch = new ToggleButton(this);

		// Only indexes 0 to 2 are copied; further packages are ignored, and a missing index leaves
		// its slot null. An entry that fails to parse is logged and also left null.
		if (packages != null) {
			for (int i = 0; i < packages.length(); i++) {
				switch (i) {
				case 0:
					try {
						package1_data = packages.getJSONObject(0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case 1:
					try {
						package2_data = packages.getJSONObject(1);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					break;
				case 2:
					try {
						package3_data = packages.getJSONObject(2);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}

			}

		}

		// The payment flag is a string, and "1" in any case marks a paid user. It must be set
		// before initializeView, which branches on it.
		if (consummer.getIsActivatePayment().equalsIgnoreCase("1")) {
			paidUser = true;
		}
		rootLayout = new RelativeLayout(this);

		payPalTxt = (TextView) findViewById(R.id.continuetoPaypal);

		// initializeView runs now with referral_price still null, which it shows as "$0";
		// getReferralData runs it again when the server answers.
		initializeView();
		getReferralData();

		// For paid users this adds the "Not Connected" text under "Current Session", which
		// initializeView has just created.
		if (paidUser) {
			updateView(null);
		}

		// Looks up the referral EditText by the id initializeView gave it.
		reffer_code = (EditText) findViewById(676564354);

		wifiConnectText = (TextView) findViewById(R.id.consumerConInfoTxt);

		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		Log.d(TAG,
				"connected ssid : "
						+ info.getSSID().replace("\"", ""));

		// Shows the connected state at start when Wi-Fi is up on an SSID containing the "_dasp"
		// marker and the saved consumer state is "true"; initializeView ends with the same check.
		if (mWifi.isConnected()
				&& info.getSSID().contains(
						"_dasp")) {

			if (configurationModel.getConsumerState().equals("true")) {
				wifiConnectText.setText("Connected to Valrovik");
				wifiSwitch.setChecked(true);
				wifiSwitch.setText("");
			}
		}
	}

	/**
	 * Builds the PayPal sale from the remaining packagePrice in US dollars, with the subscriber
	 * email as the description. packagePrice must be a decimal string set by startPayPalPayment;
	 * for example "6.0" becomes BigDecimal 6.0.
	 */
	private PayPalPayment getThingToBuy(String paymentIntent) {
		Log.i(TAG, "packagePrice" + packagePrice);
		consummer = subscriberManager.getSubscriber();
		return new PayPalPayment(new BigDecimal(packagePrice), "USD",
				consummer.getEmail(), paymentIntent);
	}

	/**
	 * Routes payment results. For PayPal, an "approved" state in the confirmation's "response"
	 * object finalizes the purchase with its "id" as the transaction id, and any other state sends
	 * the user to the home screen with a failure toast. For card payment, only RESULT_OK with a
	 * "transactionId" extra finalizes it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_PAYMENT) {
			if (resultCode == Activity.RESULT_OK) {
				PaymentConfirmation confirm = data
						.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
				if (confirm != null) {
					try {
						Log.i(TAG,
								"confirm json :: "
										+ confirm.toJSONObject().toString(4));

						// The state and the id both come from the "response" object of the
						// confirmation JSON; a missing key throws JSONException, which is logged,
						// and nothing is processed.
						String state = confirm.toJSONObject()
								.getJSONObject("response").getString("state");

						String tid = confirm.toJSONObject()
								.getJSONObject("response").getString("id");

						Log.i(TAG, "confirm state :: " + state);

						if (state.equalsIgnoreCase("approved")) {
							postProcessAfterPayment(tid);

						} else {
							onBackPressed();
							Toast.makeText(getApplicationContext(),
									"Payment Failure. Please retry", Toast.LENGTH_LONG).show();
						}

					} catch (JSONException e) {
						Log.e(TAG, "an extremely unlikely failure occurred: ", e);
					}
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Log.i(TAG, "The user canceled.");
			} else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
				Log.i(TAG,
						"An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
			}
		}else if (requestCode == REQUEST_CODE_CREDIT_CARD) {

			Log.d(TAG, "came from credit card payment");
			
			// -1 is the value of Activity.RESULT_OK, and 0 below is RESULT_CANCELED.
			if(resultCode == -1){  
				
				Log.d(TAG, "Payment successfull");
				
				if (data.hasExtra("transactionId")) {
					Log.i(TAG, "transaction id passed : "+data.getStringExtra("transactionId"));

					postProcessAfterPayment(data.getStringExtra("transactionId"));
				}
			}         
			if (resultCode == 0) {   
				Log.d(TAG, "Payment canceled");

			}
		} 
	}

	/**
	 * Asks the service to connect by SMS, passing on the Bluetooth MAC from the triggering intent
	 * under the same key.
	 */
	private void connectViaSms(Intent intent) {
		Intent smsServiceIntent = new Intent(context,
				ConsumerBackgroundService.class);
		smsServiceIntent.putExtra("consumer_service", "connect_via_sms");
		smsServiceIntent.putExtra("bluetooth_mac",
				intent.getStringExtra("bluetooth_mac"));
		startService(smsServiceIntent);
	}

	/**
	 * Receives "custom-receiver-consumer-session" broadcasts; only the "consumer_usage_data"
	 * action is handled, passing the serialized provider to updateView to redraw the session card.
	 * Other actions are ignored.
	 */
	private BroadcastReceiver consumerSessionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("action");
			Log.i(TAG, "Got message: " + message);

			switch (message) {
			case "consumer_usage_data":
				Log.i(TAG, "Loading Usage data: " + message);
				User provider = (User) intent.getSerializableExtra("provider");
				Log.i(TAG, "provider data: " + provider);
				updateView(provider);
				break;
			}
		}
	};

	/**
	 * Broadcast Receiver responsible for handling tasks after giving response
	 * from other threads
	 */

	private BroadcastReceiver eventBroadcastReceiver = new BroadcastReceiver() {
		// Receives "custom-receiver-consumer" broadcasts from the service. Progress steps only
		// change the status text, while failures stop the service and either schedule a reconnect
		// through connectToProvider or, past the retry limit, call showConnectionFailed. The
		// synchronized keyword locks on this receiver object.
		@Override
		public synchronized void onReceive(final Context context, Intent intent) {

			Log.i(TAG,
					"Got message: "
							+ intent.getStringExtra("consumer_service")
							+ ", consumerRetry count : " + consumerRetry);

			// ignore all events while the receiver is disabled
			if (!eventReceiverRunning) {
				Log.e(TAG,
						"is eventReceiverRunning : " + eventReceiverRunning);
				return;
			}

			// The event name is read from "consumer_service", not from "action" as in the session
			// receiver.
			String message = intent.getStringExtra("consumer_service");

			switch (message) {
			case "switch_on_wifi_scan":
				wifiConnectText.setText("Wifi scanning...");
				break;
			case "got_wifi_scan_list":
				wifiConnectText.setText("Connecting...");
				Log.i(TAG, "got_wifi_scan_list, wifiAuthData");
				break;
			case "authenticating_bluetooth":

				wifiConnectText.setText("Authenticating user");

				break;
			case "wifi_auth_data":

				// Replaces the shared bundle with this event's extras; the "data" value is
				// forwarded to the service under the same key and action.
				bundle = intent.getExtras();
				bundle.getString("data");

				Intent serviceIntent = new Intent(context,
						ConsumerBackgroundService.class);
				serviceIntent.putExtra("consumer_service", "wifi_auth_data");
				serviceIntent.putExtra("data", bundle.getString("data"));

				startService(serviceIntent);
				break;

			case "started_bluetooth":

				wifiConnectText.setText("Getting information...");
				break;

			case "found_valrovik_bluetooth":

				wifiConnectText.setText("Found valrovik...");
				break;

			case "hotspot_activated":
				Toast.makeText(context, "Sharer activated successfully",
						Toast.LENGTH_SHORT).show();
				break;

			// SMS and data-expiry failures end the attempt at once, with no retry.
			case "sms_not_received":

				showConnectionFailed("sms_not_received");
				break;
			case "consumer_data_expired":
				showConnectionFailed("consumer_data_expired");
				break;
			case "sms_sending_failed":
				showConnectionFailed("sms_sending_failed");
				break;
			case "remove_network":
				// Stops the service, posts one notification per run of failures with the default
				// sound, then retries like the other failures.
				Intent iService = new Intent(context,
						ConsumerBackgroundService.class);
				stopService(iService);

				if (SENT_NOTIFICATION == false) {
					Uri notificationSound = RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					Notification.Builder notificationBuilder = new Notification.Builder(
							context).setContentTitle(
							"Sharer dosen't have proper data connection.")
							.setSmallIcon(R.drawable.ic_launcher)
							.setSound(notificationSound).setAutoCancel(true);

					NotificationManager notificationManager = (NotificationManager) ConsumerActivity.this
							.getSystemService(NOTIFICATION_SERVICE);

					// The fixed id 0 means a later notify replaces this notification rather than
					// adding another.
					notificationManager.notify(0, notificationBuilder.build());

					SENT_NOTIFICATION = true;
				}

				// wifi reconnection
				if (consumerRetry <= 14) {
					consumerRetry = consumerRetry + 1;
					// The Handler binds to the thread running onReceive; LocalBroadcastManager
					// delivers on the main thread, so the toast and the reconnect run there.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (runHandler) {
								Toast.makeText(
										context,
										"Sharer connection failed. Retrying to connect.",
										Toast.LENGTH_LONG).show();
								connectToProvider(true);
							}
						}
					}, 60000);
				}else {					
					showConnectionFailed("connection_error");
				}
				break;

			case "connected_to_valrovik":

				// A success restores the full retry budget and lets the next failure post a new
				// notification.
				consumerRetry = 0;
				SENT_NOTIFICATION = false;

				showConnectedButton();

				if(!toastShowed){
					Toast.makeText(context, "Connected to active sharer",
							Toast.LENGTH_SHORT).show();
					toastShowed = true;
				}

				Intent i_service = new Intent(context,
						ConsumerBackgroundService.class);
				// Forwards the same action to the service, so it also learns that the connection
				// is up.
				i_service
						.putExtra("consumer_service", intent.getStringExtra("consumer_service"));
				startService(i_service);

				break;
			case "wifi_empty_scan":

				Log.e(TAG, "wifi_empty_scan wifi_empty_scan wifi_empty_scan : "
						+ consumerRetry);

				// Turns event handling off until the retry's connectToProvider calls
				// registerReceivers, so events from the stopping service are dropped in the
				// meantime.
				eventReceiverRunning = false;
				Intent ii_service = new Intent(context,
						ConsumerBackgroundService.class);
				stopService(ii_service);
				
				// wifi reconnection
				if (consumerRetry <= 14) {
					consumerRetry = consumerRetry + 1;
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (runHandler) {
								Toast.makeText(context,
										"Couldn't find wifyers. Retrying to connect.",
										Toast.LENGTH_LONG).show();
								connectToProvider(true);
							}
						}
					}, 60000);
				}else {
					showConnectionFailed("wifi_empty_scan");
				}
				
				break;
			case "connection_error":
				Intent iiService = new Intent(context,
						ConsumerBackgroundService.class);
				stopService(iiService);
				if (consumerRetry <= 14) {
					consumerRetry = consumerRetry + 1;
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (runHandler) {
								Toast.makeText(
										context,
										"Sharer connection failed. Retrying to connect.",
										Toast.LENGTH_LONG).show();
								connectToProvider(true);
							}
						}
					}, 60000);
				}else {
					showConnectionFailed("connection_error");
				}
				break;

			case "wifi_failed":
				Intent wifiFailedIntent = new Intent(context,
						ConsumerBackgroundService.class);
				stopService(wifiFailedIntent);
				if (consumerRetry <= 14) {
					consumerRetry = consumerRetry + 1;
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (runHandler) {
								Toast.makeText(
										context,
										"Sharer connection failed. Retrying to connect.",
										Toast.LENGTH_LONG).show();
								connectToProvider(true);
							}
						}
					}, 60000);
				}else {
					showConnectionFailed("wifi_failed");
				}
				break;

			case "no_nearby_valrovik":
				// Receivers are unregistered here and registered again by the retry's
				// connectToProvider; if the limit is reached, showConnectionFailed runs with them
				// already gone.
				unRegisterReceivers();

				if (consumerRetry <= 14) {
					consumerRetry = consumerRetry + 1;
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (runHandler) {
								Toast.makeText(context,
										"Couldn't find wifyers. Retrying to connect.",
										Toast.LENGTH_LONG).show();
								connectToProvider(true);
							}
						}
					}, 60000);
				}else {
					showConnectionFailed("no_nearby_valrovik");
				}

				break;

			case "bluetooth_socket_failed":
				Log.i(TAG,
						"intent.getStringExtra : "
								+ intent.getStringExtra("bluetooth_mac"));
				// After authentication, a Bluetooth socket failure is only logged and no retry is
				// counted.
				if (ConsumerBackgroundService.isAuthenticated == true) {
					Log.d(TAG,
							"already authnticated user. Second attempt may be failed in bluetooth connecting");
					break;
				}

				unRegisterReceivers();
				
				// Same retry rule as the other failures, but the reconnect comes after 3 s instead
				// of 60 s.
				if (consumerRetry <= 14) {
					consumerRetry = consumerRetry + 1;
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (runHandler) {
								Toast.makeText(context,
										"Couldn't find wifyers. Retrying to connect.",
										Toast.LENGTH_LONG).show();
								connectToProvider(true);
							}
						}
					}, 3000);
				}else {
					showConnectionFailed("bluetooth_socket_failed");
				}

				break;

			case "failed_bluetooth_connecting":
				// restore the previous bluetooth state
				SharedPreferences sp_bl = context.getSharedPreferences(
						ConsumerActivity.CONSUMER_PREF, Context.MODE_PRIVATE);
				// Restores Bluetooth to its state before connecting: it is turned off unless
				// "bluetooth_on" was saved as "true" in any case, and a missing value counts as
				// off.
				String restoredText = sp_bl.getString("bluetooth_on", null);
				Log.d(TAG, "bluetooth previous state on: " + restoredText);
				if (restoredText == null) {
					BluetoothAdapter.getDefaultAdapter().disable();
				} else if (restoredText.equalsIgnoreCase("false")) {
					BluetoothAdapter.getDefaultAdapter().disable();
				}

				// The Bluetooth state is restored even for an authenticated user, but only
				// unauthenticated users get a retry.
				if (ConsumerBackgroundService.isAuthenticated == true) {
					Log.d(TAG,
							"already authnticated user. Second attempt may be failed in bluetooth connecting");
					break;
				}

				// wifi reconnection
				if (consumerRetry <= 14) {
					consumerRetry = consumerRetry + 1;
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (runHandler) {
								Toast.makeText(context,
										"Couldn't find near by wifyers. Retrying to connect.",
										Toast.LENGTH_LONG).show();
								connectToProvider(true);
							}
						}
					}, 60000);
				}else {
					showConnectionFailed("failed_bluetooth_connecting");
				}

				break;
			case "bluetooth_switch_on":

				// Turns Bluetooth on when the service asks for it.
				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
						.getDefaultAdapter();

				mBluetoothAdapter.enable();

				break;
			}
		}
	};

	/**
	 * Ends a connection attempt: shows a toast for the reason, with none for "connection_closed"
	 * or an unknown reason, stops the service, saves "consumer_on" as "false", clears the session
	 * card, unregisters the receivers and resets the switch and status text. onDestroy uses it
	 * with "connection_closed" to tear down without a toast.
	 */
	public void showConnectionFailed(String data) {
		switch (data){
		case "connection_error":
			Toast.makeText(
					context,
					"Provider dosen't have proper internet connection",
					Toast.LENGTH_LONG).show();
			break;
		case "sms_not_received":

			Toast.makeText(context, "SMS receiving failed. Please retry",
					Toast.LENGTH_SHORT).show();

			break;

		case "consumer_data_expired":
			Toast.makeText(
					context,
					"Connection closed. Your data limit exceeded or expired. Please recharge.",
					Toast.LENGTH_SHORT).show();
			break;

		case "failed_bluetooth_connecting":
			Toast.makeText(context, "Couldn't find nearby wifyers",
					Toast.LENGTH_SHORT).show();
			break;

		case "connection_closed":

			break;
		case "bluetooth_cancel":

			Toast.makeText(context,
					"Please enable bluetooth to continue",
					Toast.LENGTH_SHORT).show();

			break;
		case "bluetooth_socket_failed":

			Toast.makeText(context,
					"Bluetooth connection failed. Please retry later",
					Toast.LENGTH_SHORT).show();

			break;
		case "sms_sending_failed":
			Toast.makeText(context, "SMS sending failed. Please retry",
					Toast.LENGTH_SHORT).show();
			break;

		case "wifi_empty_scan":
			Toast.makeText(context, "Couldn't find nearby wifyers",
					Toast.LENGTH_SHORT).show();

			break;

		case "no_nearby_valrovik":
			Toast.makeText(context, "Couldn't find nearby wifyers",
					Toast.LENGTH_SHORT).show();
			break;

		case "wifi_failed":
			Toast.makeText(
					context,
					"Provider dosen't have proper internet connection",
					Toast.LENGTH_SHORT).show();
			break;
		}
		// Stopping the service is guarded, so an exception here does not skip the state reset
		// below.
		try {
			Intent i_service = new Intent(context,
					ConsumerBackgroundService.class);
			stopService(i_service);
		} catch (Exception e) {
			Log.i(TAG, "Failed stopping service : " + e.getMessage());
		}
		editor = getSharedPreferences(CONSUMER_PREF, Context.MODE_PRIVATE)
				.edit();
		editor.putString("consumer_on", "false");
		// commit writes synchronously, so the flag is saved before the views are reset.
		editor.commit();

		updateView(null);
		unRegisterReceivers();

		wifiSwitch.setChecked(false);
		// Looks the status text up again by id, since initializeView may have replaced the
		// TextView.
		wifiConnectText = (TextView) findViewById(R.id.consumerConInfoTxt);
		wifiConnectText.setText("Connect to Valrovik");

		wifiSwitch.setText("");

	}

	/**
	 * Shows the connected state: switch on and status "Connected to Valrovik". Only the UI
	 * changes; no service call is made and no state is saved.
	 */
	public void showConnectedButton() {

		Log.i(TAG, "Connected");

		wifiSwitch.setChecked(true);
		wifiSwitch.setText("");

		wifiConnectText = (TextView) findViewById(R.id.consumerConInfoTxt);
		wifiConnectText.setText("Connected to Valrovik");

	}

	// create initial view which includes menu header title , wifi text, switch
	public void initializeView() {

		// Rebuilds the whole screen in code on each call: header, status text and switch, package
		// line and divider, then either the purchase panel for unpaid users or the package summary
		// and "Current Session" for paid users. It runs at creation and again when referral data
		// arrives, so every child is cleared first.
		rootLayout.setLayoutDirection(View.LAYOUT_DIRECTION_INHERIT);

		LayoutParams rootParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		rootLayout.setLayoutParams(rootParams);
		rootLayout.removeAllViews();

		TextView consumerHeader = new TextView(this);
		consumerHeader.setId(R.id.consumerHeader);
		consumerHeader.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		consumerHeader.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		consumerHeader.setText("Valrovik User");

		LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.topMargin = fromDp(5);
		params.leftMargin = fromDp(10);

		consumerHeader.setLayoutParams(params);

		rootLayout.addView(consumerHeader);

		wifiConnectText = new TextView(this);
		wifiConnectText.setId(R.id.consumerConInfoTxt);
		wifiConnectText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		wifiConnectText.setText("Connect to Valrovik ");

		LayoutParams params2 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params2.topMargin = fromDp(20);
		params2.leftMargin = fromDp(10);
		params2.addRule(RelativeLayout.BELOW, consumerHeader.getId());

		wifiConnectText.setLayoutParams(params2);

		rootLayout.addView(wifiConnectText);

		// The switch keeps its checked state across rebuilds because the same ToggleButton
		// instance is added again.
		wifiSwitch.setId(R.id.consumerSwitch);
		wifiSwitch.setText("");

		wifiSwitch
		.setBackgroundResource(R.drawable.toggle_button_style);

		LayoutParams params3 = new RelativeLayout.LayoutParams(fromDp(95),
				fromDp(38));
		params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params3.addRule(RelativeLayout.ALIGN_BASELINE, wifiConnectText.getId());

		params3.topMargin = fromDp(10);
		params3.rightMargin = fromDp(60);
		wifiSwitch.setLayoutParams(params3);

		rootLayout.addView(wifiSwitch);

		// Turning the switch on re-arms delayed retries and resets the retry count before
		// connecting; turning it off stops pending retries from reconnecting and asks the service
		// to switch off.
		wifiSwitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (wifiSwitch.isChecked()) {
					runHandler = true;
					consumerRetry = 0;
					Log.d(TAG, "consumerRetry count : "+ consumerRetry);
					wifiSwitch.setChecked(true);
					connectToProvider(true);
					wifiSwitch.setText("");

				} else {
					runHandler = false;
					connectToProvider(false);
					wifiSwitch.setChecked(false);
					wifiSwitch.setText("");

				}
			}
		});

		TextView dataPackageNameTxt = new TextView(this);
		// Numeric ids on views built in code let the RelativeLayout rules below refer to them; the
		// package name aligns to this label's id.
		dataPackageNameTxt.setId(998877);
		dataPackageNameTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		dataPackageNameTxt.setText("Data Package : ");
		RelativeLayout.LayoutParams paramsDataPakageNameTxt = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsDataPakageNameTxt.topMargin = fromDp(10);
		paramsDataPakageNameTxt.rightMargin = fromDp(20);
		paramsDataPakageNameTxt.addRule(RelativeLayout.BELOW,
				wifiConnectText.getId());
		paramsDataPakageNameTxt.addRule(RelativeLayout.LEFT_OF, wifiSwitch.getId()); 
		dataPackageNameTxt.setLayoutParams(paramsDataPakageNameTxt);
		rootLayout.addView(dataPackageNameTxt);

		// For paid users, the package name, size and expiry are written here by initializeView and
		// onResume.
		dataPackageName = new TextView(this);
		dataPackageName.setId(998888);
		dataPackageName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		dataPackageName.setText("");
		RelativeLayout.LayoutParams paramsDataPakage = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsDataPakage.topMargin = fromDp(10);
		paramsDataPakage.addRule(RelativeLayout.ALIGN_BASELINE, 998877);
		paramsDataPakage.addRule(RelativeLayout.RIGHT_OF, 998877);
		paramsDataPakage.addRule(RelativeLayout.BELOW, wifiConnectText.getId());
		dataPackageName.setLayoutParams(paramsDataPakage);

		rootLayout.addView(dataPackageName);

		ImageView imageViewLine = new ImageView(this);
		imageViewLine.setId(R.id.imageViewLine);
		imageViewLine.setImageResource(R.drawable.background_gradie);

		RelativeLayout.LayoutParams paramsViewLine = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, fromDp(1));

		paramsViewLine.topMargin = fromDp(35);
		paramsViewLine.leftMargin = fromDp(30);
		paramsViewLine.rightMargin = fromDp(30);
		paramsViewLine.addRule(RelativeLayout.BELOW, 998877);

		imageViewLine.setLayoutParams(paramsViewLine);

		rootLayout.addView(imageViewLine);

		try {

			// Purchase panel for unpaid users, placed inside a ScrollView so the radio list,
			// referral fields and pay button can scroll.
			if (!paidUser) {

				if (packages != null) {

					scrollViewPayment = new ScrollView(context);
					scrollViewPayment.setId(878734324);

					RelativeLayout.LayoutParams paramsScrollViewPayment = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					paramsScrollViewPayment.addRule(
							RelativeLayout.BELOW, R.id.imageViewLine);
					scrollViewPayment
							.setLayoutParams(paramsScrollViewPayment);
					scrollViewPayment.removeAllViews();

					rootLayout.addView(scrollViewPayment);

					relativeLayoutPaymentChild = new RelativeLayout(context);
					relativeLayoutPaymentChild.setId(76775756);
					RelativeLayout.LayoutParams paramsloyoutPaymentChild = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);

					relativeLayoutPaymentChild
							.setLayoutParams(paramsloyoutPaymentChild);
					relativeLayoutPaymentChild.removeAllViews();

					scrollViewPayment.addView(relativeLayoutPaymentChild);

					TextView purchace_heading = new TextView(this);
					purchace_heading.setId(R.id.packageHeader);
					purchace_heading.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
							20);

					purchace_heading.setText("Purchase data bundle");

					RelativeLayout.LayoutParams paramsHeading = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					paramsHeading.topMargin = fromDp(20);
					paramsHeading.leftMargin = fromDp(10);

					purchace_heading.setLayoutParams(paramsHeading);
					relativeLayoutPaymentChild.addView(purchace_heading);

					myRadioGroup = new RadioGroup(this);
					myRadioGroup.setId(R.id.myRadioGroup);

					RelativeLayout.LayoutParams paramsRadioGroup = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);

					paramsRadioGroup.leftMargin = fromDp(45);
					paramsRadioGroup.topMargin = fromDp(20);
					paramsRadioGroup.addRule(RelativeLayout.BELOW,
							purchace_heading.getId());
					myRadioGroup.setLayoutParams(paramsRadioGroup);

					RadioButton first_pack = new RadioButton(this);
					// Each radio button's id is its package's pkg_id, which startPayPalPayment
					// compares with the checked id; the first package is checked by default. All
					// three slots must be filled: a null slot throws here, the catch below logs
					// it, and the rest of the panel is not built.
					first_pack.setId(package1_data.getInt("pkg_id"));
					first_pack.setPadding(0, 0, 0, 0);
					first_pack
							.setText(Html
									.fromHtml("<font color=#4aa8f5><b>"
											+ package1_data.getString("pkg_name")
											+ "</b></font> <font color=#8b8b8b><br>"
											+ package1_data.getString("pkg_lable_name")
											+ "</font><br>"));
					first_pack.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
					first_pack.setChecked(true);

					RelativeLayout.LayoutParams paramsRadioGroup2 = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					paramsRadioGroup2.setMargins(0, 0, 0, 0);
					first_pack.setLayoutParams(paramsRadioGroup2);

					myRadioGroup.addView(first_pack);

					RadioButton sec_pack = new RadioButton(this);
					sec_pack.setId(package2_data.getInt("pkg_id"));
					sec_pack.setPadding(0, 0, 0, 0);
					sec_pack.setText(Html.fromHtml("<font color=#4aa8f5><b>"
							+ package2_data.getString("pkg_name")
							+ "</b></font> <font color=#8b8b8b><br>"
							+ package2_data.getString("pkg_lable_name")
							+ "</font><br>"));
					sec_pack.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

					RelativeLayout.LayoutParams paramsRadioGroup3 = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					paramsRadioGroup3.setMargins(0, 0, 0, 0);
					sec_pack.setLayoutParams(paramsRadioGroup3);

					myRadioGroup.addView(sec_pack);

					RadioButton thir_pack = new RadioButton(this);
					thir_pack.setId(package3_data.getInt("pkg_id"));
					thir_pack.setPadding(0, 0, 0, 0);

					thir_pack.setText(Html.fromHtml("<font color=#4aa8f5><b>"
							+ package3_data.getString("pkg_name")
							+ "</b></font><font color=#8b8b8b><br>"
							+ package3_data.getString("pkg_lable_name")
							+ "</font>"));

					thir_pack.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

					RelativeLayout.LayoutParams paramsRadioGroup4 = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					paramsRadioGroup4.setMargins(0, 0, 0, 0);
					thir_pack.setLayoutParams(paramsRadioGroup4);

					myRadioGroup.addView(thir_pack);

					relativeLayoutPaymentChild.addView(myRadioGroup);

					TextView package_duration = new TextView(this);
					package_duration.setId(67656435);
					package_duration
							.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

					package_duration
							.setText("All packages are valid until its data limit ends \n(During promotional period)");
					package_duration.setGravity(Gravity.CENTER_HORIZONTAL);

					RelativeLayout.LayoutParams durationRelative = new RelativeLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					durationRelative.topMargin = fromDp(20);
					durationRelative.addRule(RelativeLayout.BELOW,
							myRadioGroup.getId());
					package_duration.setLayoutParams(durationRelative);
					relativeLayoutPaymentChild.addView(package_duration);

					ImageView imageViewLine2 = new ImageView(this);
					imageViewLine2.setId(666555333);
					imageViewLine2
							.setImageResource(R.drawable.background_gradie);

					RelativeLayout.LayoutParams paramsViewLine2 = new RelativeLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, fromDp(1));
					paramsViewLine2.topMargin = fromDp(35);
					paramsViewLine2.leftMargin = fromDp(30);
					paramsViewLine2.rightMargin = fromDp(30);
					paramsViewLine2.addRule(RelativeLayout.BELOW,
							package_duration.getId());

					imageViewLine2.setLayoutParams(paramsViewLine2);

					relativeLayoutPaymentChild.addView(imageViewLine2);

					TextView reffer_txt = new TextView(this);
					reffer_txt.setId(676564351);
					reffer_txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
					reffer_txt.setText("Your referred credit : ");
					reffer_txt.setSingleLine();
					reffer_txt.setTypeface(null, Typeface.BOLD);
					reffer_txt.setGravity(Gravity.CENTER_HORIZONTAL);

					RelativeLayout.LayoutParams refferTxtParams = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					refferTxtParams.topMargin = fromDp(10);
					refferTxtParams.leftMargin = fromDp(15);
					refferTxtParams.addRule(RelativeLayout.BELOW,
							666555333);
					refferTxtParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

					reffer_txt.setLayoutParams(refferTxtParams);
					relativeLayoutPaymentChild.addView(reffer_txt);

					// Before referral data arrives, or when the fetch failed, the credit shows as
					// "$0".
					if(referral_price==null)
						referral_price = "0";

					reffer_amount = new TextView(this);
					reffer_amount.setId(676564352);
					reffer_amount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
					reffer_amount.setText("$" + referral_price);
					reffer_amount.setGravity(Gravity.CENTER_HORIZONTAL);

					RelativeLayout.LayoutParams refferAmountParams = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);

					refferAmountParams.topMargin = fromDp(10);
					refferAmountParams.leftMargin = fromDp(3);
					refferAmountParams.addRule(RelativeLayout.BELOW,
							666555333);
					refferAmountParams.addRule(RelativeLayout.RIGHT_OF,
							676564351);
					refferAmountParams.addRule(RelativeLayout.ALIGN_BASELINE,
							676564351);

					reffer_amount.setLayoutParams(refferAmountParams);
					relativeLayoutPaymentChild.addView(reffer_amount);

					TextView reffer_code_txt = new TextView(this);
					reffer_code_txt.setId(676564353);
					reffer_code_txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

					// With no credit, the code label is blank and the code field is hidden, so
					// payFromPayPal gets an empty code and charges the full price.
					if (referral_price.equalsIgnoreCase("0") || referral_price.equalsIgnoreCase("")) {
						reffer_code_txt.setText("");					
					}else{
						reffer_code_txt.setText("Referral Code : ");
					}
					reffer_code_txt.setGravity(Gravity.CENTER_HORIZONTAL);

					RelativeLayout.LayoutParams refferCodeTxtParams = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					refferCodeTxtParams.topMargin = fromDp(10);
					refferCodeTxtParams.leftMargin = fromDp(15);
					refferCodeTxtParams.addRule(RelativeLayout.BELOW,
							676564352);
					refferCodeTxtParams.addRule(RelativeLayout.ALIGN_RIGHT,
							676564351);

					reffer_code_txt.setLayoutParams(refferCodeTxtParams);
					relativeLayoutPaymentChild.addView(reffer_code_txt);

					reffer_code = new EditText(this);
					reffer_code.setId(676564354);
					reffer_code.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
					reffer_code.setSingleLine(true);
					// Limits the typed referral code to 6 characters.
					reffer_code.setFilters(new InputFilter[] {
							new InputFilter.LengthFilter(6) });
					if (referral_price.equalsIgnoreCase("0")||referral_price.equalsIgnoreCase("")) {
						reffer_code.setVisibility(View.GONE);
					}
					RelativeLayout.LayoutParams refferCodeParams = new RelativeLayout.LayoutParams(
							fromDp(80), LayoutParams.WRAP_CONTENT);
					refferCodeParams.topMargin = fromDp(10);
					refferCodeParams.leftMargin = fromDp(1);
					refferCodeParams.addRule(
							RelativeLayout.BELOW, 676564352);
					refferCodeParams.addRule(RelativeLayout.RIGHT_OF,
							676564353);
					refferCodeParams.addRule(RelativeLayout.ALIGN_BASELINE,
							676564353);
					reffer_code.setLayoutParams(refferCodeParams);
					relativeLayoutPaymentChild.addView(reffer_code);

					TextView reffer_txt_desc = new TextView(this);
					reffer_txt_desc.setId(676564359);
					reffer_txt_desc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
					reffer_txt_desc
							.setText("Referral credit is given first priority when buying a package");
					reffer_txt_desc.setGravity(Gravity.CENTER);
					reffer_txt_desc.setTypeface(null, Typeface.BOLD);

					RelativeLayout.LayoutParams refferTxtDescParams = new RelativeLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					refferTxtDescParams.topMargin = fromDp(10);
					refferTxtDescParams.addRule(RelativeLayout.BELOW,
							reffer_code.getId());

					reffer_txt_desc.setLayoutParams(refferTxtDescParams);
					relativeLayoutPaymentChild.addView(reffer_txt_desc);


					payPalTxt = new TextView(this);
					payPalTxt.setId(R.id.continuetoPaypal);						
					payPalTxt
							.setBackgroundResource(R.drawable.registration_button);
					payPalTxt.setTextColor(Color.parseColor("#FFFFFF"));

					payPalTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
					payPalTxt.setText("Continue to Pay");
					payPalTxt.setGravity(Gravity.CENTER);

					RelativeLayout.LayoutParams relativeLayoutLogin = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, fromDp(40));
					relativeLayoutLogin.topMargin = fromDp(8);
					relativeLayoutLogin.leftMargin = fromDp(30);
					relativeLayoutLogin.rightMargin = fromDp(30);
					relativeLayoutLogin.addRule(RelativeLayout.BELOW,reffer_txt_desc.getId());
					relativeLayoutLogin.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					relativeLayoutLogin.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

					payPalTxt.setLayoutParams(relativeLayoutLogin);

					relativeLayoutPaymentChild.addView(payPalTxt);

					// The help line about where to find the code appears only when there is credit
					// to redeem.
					if (!referral_price.equalsIgnoreCase("0")&&!referral_price.equalsIgnoreCase("")) {
						TextView reffer_help_txt1 = new TextView(this);
						reffer_help_txt1.setId(676564356);
						reffer_help_txt1
								.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
						reffer_help_txt1.setTypeface(null, Typeface.ITALIC);

						reffer_help_txt1
								.setText("*Referral code can be found in the e-mail we sent");
						reffer_help_txt1.setGravity(Gravity.CENTER);

						RelativeLayout.LayoutParams helpTxt1Params = new RelativeLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT);
						helpTxt1Params.topMargin = fromDp(10);
						helpTxt1Params.addRule(RelativeLayout.BELOW,
								payPalTxt.getId());
						reffer_help_txt1.setLayoutParams(helpTxt1Params);

						relativeLayoutPaymentChild.addView(reffer_help_txt1);
					}

					// Removing and adding the scroll view again makes it the last child of
					// rootLayout, so it is drawn above its siblings.
					rootLayout.removeView(scrollViewPayment);

					// Paying starts with the referral check in payFromPayPal.
					payPalTxt.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Log.i(TAG , "referral_price :: "+referral_price+"  reffer_code :: "+reffer_code.getText().toString().equalsIgnoreCase(""));
							payFromPayPal();
						}
					});
					rootLayout.addView(scrollViewPayment);

				} else {
					// With no package list, unpaid users see the unavailable-region text and no
					// purchase controls.
					TextView noPackages = new TextView(this);
					noPackages.setId(24234234);
					noPackages.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

					noPackages.setText("This Service Not Available in Your Reagion");
					noPackages.setTypeface(Typeface.SERIF, Typeface.BOLD);
					noPackages.setTextColor(Color.parseColor("#cec8c8"));
					noPackages.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
					noPackages.setGravity(Gravity.CENTER);

					RelativeLayout.LayoutParams noPackagesParams = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					noPackagesParams.topMargin = fromDp(60);
					noPackagesParams.addRule(RelativeLayout.BELOW,
							R.id.packageHeader);
					noPackages.setLayoutParams(noPackagesParams);

					rootLayout.addView(noPackages);
				}

			} else {

				// expiry date is stored in seconds
				Date date = new Date(Long.valueOf(consummer
						.getConsumerDataPkgExpDate()) * 1000);
				// The expiry is stored in seconds and multiplied by 1000 above to get
				// milliseconds; for example 1,000,000 s becomes 1,000,000,000 ms. It is formatted
				// as date and time in the default time zone, and it is read from the cached
				// subscriber before the refresh below.
				SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd");
				SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
				consummer = subscriberManager.getSubscriber();
				com.valrovik.domain.Package package1 = packageManager
						.getPackage(consummer.getConsumerDataPkgId());
				if (package1 != null) {
					Log.v(TAG, "package1.getName()" + package1.getName());
					Log.v(TAG, "package1.getUnits()" + package1.getUnits());
					Log.v(TAG, "data :: " + consummer.getConsumerDataPkgExpDate());

					// Units are divided by 1,000,000 to show MB using integer division; for
					// example 15000000 gives 15MB and 2500000 gives 2MB.
					String text = "<font color=#4aa8f5><b>"
							+ package1.getName()
							+ "</b></font> <font color=#8b8b8b> - "
							+ (Long.valueOf(package1.getUnits()) / 1000000)
							+ "MB</font><br>" + "Expires on "
							+ sdf1.format(date) + "<br>at "
							+ sdf2.format(date);

					dataPackageName.setText(Html.fromHtml(text));

				}

				// "Current Session" is the anchor for the Not Connected text and the session card
				// that updateView places.
				TextView txtCurrentSess = new TextView(this);
				txtCurrentSess.setId(R.id.txtCurrentSess);
				txtCurrentSess.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				txtCurrentSess.setTextColor(getResources().getColor(
						R.color.light_blue2));
				txtCurrentSess.setText("Current Session");
				RelativeLayout.LayoutParams txtCurrentSessParams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				txtCurrentSessParams.topMargin = fromDp(30);
				txtCurrentSessParams.leftMargin = fromDp(10);
				txtCurrentSessParams.addRule(RelativeLayout.BELOW,
						R.id.imageViewLine);
				txtCurrentSess.setLayoutParams(txtCurrentSessParams);

				rootLayout.addView(txtCurrentSess);

			}

		} catch (Exception e) {
			// Any failure while building is logged, and the partly built layout is still shown
			// below.
			Log.e(TAG, "Error loading packages: ", e);
		}

		// The layout is set only after it is built, so findViewById lookups by id work from this
		// point on.
		setContentView(rootLayout);

		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();

		// Same connected-state check as in onCreate, so a rebuild keeps the switch on while
		// connected.
		if (mWifi.isConnected()
				&& info.getSSID().contains("_dasp")) {

			if (configurationModel.getConsumerState().equals("true")) {
				wifiConnectText.setText("Connected to Valrovik");
				wifiSwitch.setChecked(true);
				wifiSwitch.setText("");
			}
		}
	}

	/**
	 * Replaces the session area. A null provider removes the card and, for paid users, shows "Not
	 * Connected"; otherwise it builds a card with picture, nickname, start time, consumed data and
	 * elapsed time. The old card and text are first removed from both possible parents, so
	 * repeated calls do not stack them.
	 */
	public void updateView(User provider) {

		rootLayout.removeView(containerRel);
		if (relativeLayoutPaymentChild != null) relativeLayoutPaymentChild.removeView(containerRel);
		rootLayout.removeView(txtNotConnected);

		if (provider == null) {

			if (paidUser) {

				txtNotConnected = new TextView(this);
				txtNotConnected.setId(R.id.txtNotConnected);
				txtNotConnected.setTypeface(Typeface.SERIF, Typeface.BOLD);

				txtNotConnected.setTextColor(Color.parseColor("#cec8c8"));
				txtNotConnected.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
				txtNotConnected.setText("Not Connected");

				RelativeLayout.LayoutParams imgNotConnectedParams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imgNotConnectedParams.topMargin = fromDp(30);
				imgNotConnectedParams
						.addRule(RelativeLayout.BELOW, R.id.txtCurrentSess);
				imgNotConnectedParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				txtNotConnected.setLayoutParams(imgNotConnectedParams);
				rootLayout.addView(txtNotConnected);

			}
		}else{
			containerRel = new RelativeLayout(getApplicationContext());
			rootLayout.removeView(containerRel);
			containerRel.setId(R.id.containerLayout);
			RelativeLayout.LayoutParams containerRelParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// For unpaid users the card is placed between the divider and the purchase heading;
			// for paid users it sits under "Current Session".
			if (!paidUser) {
				containerRelParams.addRule(RelativeLayout.ABOVE, R.id.packageHeader);
				containerRelParams.addRule(RelativeLayout.BELOW, R.id.imageViewLine);
			} else {
				containerRelParams.addRule(RelativeLayout.BELOW, R.id.txtCurrentSess);
			}
			containerRel.setLayoutParams(containerRelParams);

			ImageView profPic = new ImageView(this);
			profPic.setId(1942242423);

			// Falls back to the default user image when the provider has no picture.
			if (provider.getProfilePicture() != null) {
				profPic.setImageBitmap(provider.getProfilePicture());
			} else {
				profPic.setBackground(getResources().getDrawable(
						R.drawable.user_default_image));
			}

			RelativeLayout.LayoutParams imgProfPicParams = new RelativeLayout.LayoutParams(
					fromDp(70), fromDp(70));
			imgProfPicParams.topMargin = fromDp(18);
			imgProfPicParams.leftMargin = fromDp(20);
			imgProfPicParams.rightMargin = fromDp(10);
			imgProfPicParams.addRule(RelativeLayout.BELOW, R.id.txtCurrentSess);
			profPic.setLayoutParams(imgProfPicParams);
			containerRel.addView(profPic);

			TextView txtConnectedTo = new TextView(this);
			txtConnectedTo.setId(R.id.txtConnectedTo);
			txtConnectedTo.setText("Connected To : ");
			txtConnectedTo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

			RelativeLayout.LayoutParams txtConnectedToParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			txtConnectedToParams.topMargin = fromDp(18);
			txtConnectedToParams.leftMargin = fromDp(20);
			txtConnectedToParams.addRule(RelativeLayout.BELOW, R.id.txtCurrentSess);
			txtConnectedToParams.addRule(RelativeLayout.RIGHT_OF, profPic.getId());
			txtConnectedTo.setLayoutParams(txtConnectedToParams);
			containerRel.addView(txtConnectedTo);

			TextView txtName = new TextView(this);
			txtName.setId(R.id.txtName);
			txtName.setText(provider.getNickname());
			txtName.setMaxLines(2);
			txtName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

			RelativeLayout.LayoutParams txtNameParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			txtNameParams.addRule(RelativeLayout.ALIGN_BOTTOM, (R.id.txtConnectedTo));
			txtNameParams.addRule(RelativeLayout.RIGHT_OF, R.id.txtConnectedTo);
			txtNameParams.leftMargin = fromDp(5);
			txtName.setLayoutParams(txtNameParams);
			containerRel.addView(txtName);

			TextView txtStarted = new TextView(this);
			txtStarted.setId(R.id.txtStarted);
			txtStarted.setText("Started : ");
			txtStarted.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

			RelativeLayout.LayoutParams txtStartedParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			txtStartedParams.leftMargin = fromDp(20);
			txtStartedParams.topMargin = fromDp(10);
			txtStartedParams.addRule(RelativeLayout.BELOW, R.id.txtConnectedTo);
			txtStartedParams.addRule(RelativeLayout.RIGHT_OF, profPic.getId());
			txtStarted.setLayoutParams(txtStartedParams);
			containerRel.addView(txtStarted);

			// connectedTime is in milliseconds; the start is shown as "yyyy-MM-dd HH:mm:ss" with
			// the UK locale in the default time zone.
			Timestamp stamp = new Timestamp(ConsumerBackgroundService.connectedTime);
			Date startedDate = new Date(stamp.getTime());

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					Locale.UK);
			String formattedDate = sdf.format(startedDate);

			TextView txtStartedTime = new TextView(this);
			txtStartedTime.setId(R.id.txtStartedTime);
			txtStartedTime.setText(formattedDate);
			txtStartedTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

			RelativeLayout.LayoutParams txtStartedTimeParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			txtStartedTimeParams.addRule(RelativeLayout.ALIGN_BOTTOM, (R.id.txtStarted));
			txtStartedTimeParams.addRule(RelativeLayout.RIGHT_OF, R.id.txtStarted);
			txtStartedTime.setLayoutParams(txtStartedTimeParams);
			containerRel.addView(txtStartedTime);

			TextView txtConsumedData = new TextView(this);
			txtConsumedData.setId(R.id.txtConsumedData);
			txtConsumedData.setText("Consumed Data : ");

			txtConsumedData.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

			RelativeLayout.LayoutParams txtConsumedDataParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			txtConsumedDataParams.leftMargin = fromDp(20);
			txtConsumedDataParams.topMargin = fromDp(10);
			txtConsumedDataParams.addRule(RelativeLayout.BELOW, R.id.txtStarted);
			txtConsumedDataParams.addRule(RelativeLayout.RIGHT_OF, profPic.getId());
			txtConsumedData.setLayoutParams(txtConsumedDataParams);

			containerRel.addView(txtConsumedData);

			TextView txtData = new TextView(this);
			txtData.setId(R.id.txtData);
			// Usage is passed through ValidationComponent.readableFileSize to show a readable
			// size.
			txtData.setText(ValidationComponent
					.readableFileSize(provider.getUsage()));

			txtData.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			RelativeLayout.LayoutParams txtDataParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			txtDataParams.addRule(RelativeLayout.ALIGN_BOTTOM, (R.id.txtConsumedData));
			txtDataParams.addRule(RelativeLayout.RIGHT_OF, R.id.txtConsumedData);
			txtData.setLayoutParams(txtDataParams);
			containerRel.addView(txtData);

			TextView txtDuration = new TextView(this);
			txtDuration.setId(R.id.txtDuration);
			txtDuration.setText("Duration : ");
			txtDuration.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

			RelativeLayout.LayoutParams txtDurationParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			txtDurationParams.width = LayoutParams.WRAP_CONTENT;
			txtDurationParams.height = LayoutParams.WRAP_CONTENT;
			txtDurationParams.leftMargin = fromDp(20);
			txtDurationParams.topMargin = fromDp(10);
			txtDurationParams.addRule(RelativeLayout.BELOW, R.id.txtConsumedData);
			txtDurationParams.addRule(RelativeLayout.RIGHT_OF, profPic.getId());
			txtDuration.setLayoutParams(txtDurationParams);
			containerRel.addView(txtDuration);

			TextView txtElTime = new TextView(this);
			txtElTime.setId(R.id.txtElTime);
			long diffInMinutes = ((System.currentTimeMillis() / 1000) - (ConsumerBackgroundService.connectedTime / 1000)) / 60;
			if (diffInMinutes > 1) {
			}
			// Elapsed seconds are both times cut to whole seconds and then subtracted; for
			// example, now at 200,500 ms and connected at 75,900 ms gives 200 - 75 = 125 s, which
			// timeConversion formats.
			txtElTime
					.setText(ValidationComponent
							.timeConversion((System.currentTimeMillis() / 1000)
									- (ConsumerBackgroundService.connectedTime / 1000)));
			txtElTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			RelativeLayout.LayoutParams txtElTimeParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			txtElTimeParams.addRule(RelativeLayout.ALIGN_BOTTOM, (R.id.txtDuration));
			txtElTimeParams.addRule(RelativeLayout.RIGHT_OF, R.id.txtDuration);
			txtElTime.setLayoutParams(txtElTimeParams);
			containerRel.addView(txtElTime);



			// The card goes into the same parent that the start of the next updateView removes it
			// from.
			if (paidUser) {
				rootLayout.addView(containerRel);
			} else {
				relativeLayoutPaymentChild.addView(containerRel);
			}
		}
	}

	/**
	 * Converts dp to pixels using the screen density, truncated to int; for example, at density
	 * 2.0 fromDp(10) returns 20, and at 1.5 fromDp(5) returns 7.
	 */
	private int fromDp(int value) {
		int pixel = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, value, getResources()
						.getDisplayMetrics());
		return pixel;
	}

	/**
	 * For paid users, refreshes the package name, size and expiry line with the same text as
	 * initializeView, so changes made while away show on return.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");

		if (paidUser) {
			// expiry date is stored in seconds
			Date date = new Date(Long.valueOf(consummer
					.getConsumerDataPkgExpDate()) * 1000);
			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd");
			SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
			consummer = subscriberManager.getSubscriber();
			com.valrovik.domain.Package package1 = packageManager
					.getPackage(consummer.getConsumerDataPkgId());
			if (package1 != null) {
				Log.v(TAG, "package1.getName()" + package1.getName());
				Log.v(TAG, "package1.getUnits()" + package1.getUnits());
				Log.v(TAG, "data :: " + consummer.getConsumerDataPkgExpDate());

				String text = "<font color=#4aa8f5><b>"
						+ package1.getName()
						+ "</b></font> <font color=#8b8b8b> - "
						+ (Long.valueOf(package1.getUnits()) / 1000000)
						+ "MB</font><br>" + "Expires on " + sdf1.format(date)
						+ "<br>at " + sdf2.format(date);

				dataPackageName.setText(Html.fromHtml(text));

			}
		}
	}

	/**
	 * Back sends the user to the home screen instead of finishing this activity.
	 */
	@Override
	public void onBackPressed() {

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}

	/**
	 * Teardown runs showConnectionFailed with "connection_closed", which shows no toast but stops
	 * the service and saves "consumer_on" as false; the receivers are then unregistered again.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		showConnectionFailed("connection_closed");
		
		unRegisterReceivers();
		
		Log.i(TAG, "onDestroy");
	}

	/**
	 * Re-enables event handling and registers both receivers on their local broadcast actions,
	 * unregistering them first so each is registered only once. Service events reach this activity
	 * only while these registrations stand.
	 */
	private void registerReceivers() {
		eventReceiverRunning = true;
		try {
			if (eventBroadcastReceiver != null)
				LocalBroadcastManager.getInstance(context).unregisterReceiver(
						eventBroadcastReceiver);

			if (consumerSessionReceiver != null)
				LocalBroadcastManager.getInstance(context).unregisterReceiver(
						consumerSessionReceiver);

		} catch (Exception e) {
			Log.e(TAG, "unregistering failed consumerReceiver/consumerSessionReceiver : " + e.getMessage());
		}

		LocalBroadcastManager.getInstance(this).registerReceiver(
				consumerSessionReceiver,
				new IntentFilter("custom-receiver-consumer-session"));

		LocalBroadcastManager.getInstance(this).registerReceiver(
				eventBroadcastReceiver,
				new IntentFilter("custom-receiver-consumer"));
	}

	/**
	 * Removes both local broadcast registrations; errors are only logged, so it can be called at
	 * any point, including when nothing is registered.
	 */
	private void unRegisterReceivers() {
		try {
			if (eventBroadcastReceiver != null)
				LocalBroadcastManager.getInstance(context).unregisterReceiver(
						eventBroadcastReceiver);

			if (consumerSessionReceiver != null)
				LocalBroadcastManager.getInstance(context).unregisterReceiver(
						consumerSessionReceiver);

		} catch (Exception e) {
			Log.e(TAG, "unregistering failed consumerReceiver/consumerSessionReceiver : " + e.getMessage());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		Log.i(TAG, "onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "onStop");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i(TAG, "onRestart");
	}

	/**
	 * Fetches the referral balance and code off the main thread, then rebuilds the view with them
	 * on the main thread. A null answer, or a missing "balance" or "code" key, clears both, which
	 * the view shows as no credit.
	 */
	private void getReferralData() {
		AsyncTask<Object, Void, JSONObject> task = new AsyncTask<Object, Void, JSONObject>() {

			@Override
			protected JSONObject doInBackground(Object... params) {
				return referrerModel.getReferralCredit();
			}

			@Override
			protected void onPostExecute(JSONObject referralData) {
				Log.i(TAG, "referralData : " + referralData);
				if (referralData != null) {
					try {
						referral_price = referralData.getString("balance");
						referral_code = referralData.getString("code");

					} catch (JSONException e) {
						referral_price = null;
						referral_code = null;
						e.printStackTrace();
					}
				} else {
					referral_price = null;
					referral_code = null;
				}
				initializeView();
			}
		};
		task.execute();
	}

	/**
	 * Finds the checked package by comparing the checked radio id with each slot's pkg_id, copies
	 * its price, units, id and duration, then subtracts the referral credit. A zero result is
	 * finalized as "free" with no payment; otherwise the payment-choice dialog opens.
	 */
	private void startPayPalPayment(float reducedPrice) {

		int selectedId = myRadioGroup.getCheckedRadioButtonId();

		RadioButton selectedPkg = (RadioButton) findViewById(selectedId);

		Log.i(TAG,
				"selectedPkg.getText().toString() "
						+ selectedPkg
								.getText()
								.toString()
								.replace(" ", "")
								.replace("\n",
										""));

		try {
			if (String.valueOf(selectedId).equalsIgnoreCase(
					package1_data.getString("pkg_id"))) {
				packagePrice = package1_data.getString("pkg_price");
				selectedPkgData = package1_data.getString("pkg_units");
				selectedPkgId = package1_data.getString("pkg_id");
				selectedPackageDuration = package1_data
						.getString("pkg_duration");

			} else if (String.valueOf(selectedId).equalsIgnoreCase(
					package2_data.getString("pkg_id"))) {
				packagePrice = package2_data.getString("pkg_price");
				selectedPkgData = package2_data.getString("pkg_units");
				selectedPkgId = package2_data.getString("pkg_id");
				selectedPackageDuration = package2_data
						.getString("pkg_duration");

			} else if (String.valueOf(selectedId).equalsIgnoreCase(
					package3_data.getString("pkg_id"))) {
				packagePrice = package3_data.getString("pkg_price");
				selectedPkgData = package3_data.getString("pkg_units");
				selectedPkgId = package3_data.getString("pkg_id");
				selectedPackageDuration = package3_data
						.getString("pkg_duration");

			}

			Log.d(TAG, "Float.valueOf(reducedPrice)" +Float.valueOf(reducedPrice));		
			Log.d(TAG, "Float.valueOf(packagePrice)" +Float.valueOf(packagePrice));
			// When the credit covers the price, for example price "10" and credit 12, redeemAmount
			// becomes "10" and packagePrice becomes "0". Otherwise price 10 and credit 4 give
			// packagePrice "6.0" and redeemAmount "4.0"; with no credit, a price of "10" becomes
			// "10.0".
			if (Float.valueOf(reducedPrice) >= Float.valueOf(packagePrice)) {
				redeemAmount = packagePrice;
				packagePrice = "0";

			} else {
				packagePrice = String.valueOf(Float.valueOf(packagePrice) - Float.valueOf(reducedPrice));
				redeemAmount = String.valueOf(reducedPrice);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Only the exact string "0" takes the free path, which only the full-credit branch above
		// sets.
		if(packagePrice.equals("0"))
			postProcessAfterPayment("free");
		else
		{
			// The remaining price is passed to the dialog as a float for the card payment screen.
			Dialog paymentDialog = onCreateDialogSingleChoice(Float.valueOf(packagePrice));	
			paymentDialog.show();
		}
	
	}
	/**
	 * called on Switch change, starts or stops the consumer background service
	 * @param isChecked - true for switch on | false for switch off
	 */

	private void connectToProvider(boolean isChecked) {
		// Turning on is refused while either hotspot flag in "MyPref" is "true". Otherwise it
		// saves "consumer_on" and subscriber type "0", then starts the service with
		// "switch_on_consumer". If the user has not paid, has no package data or usage over the
		// limit, or has an expired package, a package with id "0", 15000000 units and duration 300
		// is saved first.
		if (isChecked) {

			SharedPreferences prefs = this.getSharedPreferences("MyPref",
					Context.MODE_PRIVATE);
			String restoredText = prefs.getString("wifyerhotspot",
					null);
			String restoredText2 = prefs.getString("openhotspot",
					null);
			boolean isHotspotOn = false;
			if (restoredText != null && restoredText.equals("true")) {
				isHotspotOn = true;
			}
			if (restoredText2 != null && restoredText2.equals("true")) {
				isHotspotOn = true;
			}

			if (isHotspotOn) {
				Toast.makeText(
						context,
						"Oops, you are still in sharer mode. Please uncheck valrovik sharing to continue",
						Toast.LENGTH_LONG).show();
				if (wifiSwitch.isChecked()) {
					wifiSwitch.setChecked(true);
				}
				// Unchecks the switch so its state matches the refusal.
				wifiSwitch.setChecked(false);
				wifiSwitch.setSelected(false);
			} else {

				editor = getSharedPreferences(CONSUMER_PREF,
						Context.MODE_PRIVATE).edit();
				editor.putString("consumer_on", "true");
				editor.commit();

				configurationModel.saveSubscriberType("0");

				wifiConnectText.setText("Checking payment method");

				// A payment flag of "0" means no bundle was bought, so the free package is
				// installed.
				if (subscriberManager.getSubscriber().getIsActivatePayment()
						.equals("0")) {

					Toast.makeText(context,
							"Please buy a data bundle to connect to valrovik. You have free limit of 15MB",
							Toast.LENGTH_LONG).show();
					JSONObject jsonDataPkg = new JSONObject();
					try {
						jsonDataPkg.put("pkg_id", "0");
						jsonDataPkg.put("pkg_data_limit", "15000000");
						jsonDataPkg.put("pkg_duration", "300");
					} catch (JSONException e) {

						e.printStackTrace();
					}

					subscriberManager.updateConsumerDataPackage(jsonDataPkg);
					// Registering again also sets eventReceiverRunning back to true after a
					// "wifi_empty_scan".
					unRegisterReceivers();
					registerReceivers();
					Intent intent = new Intent(context,
							ConsumerBackgroundService.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The service is started once without extras, then again with the shared
					// bundle carrying "switch_on_consumer".
					startService(intent);
					bundle.putString("consumer_service", "switch_on_consumer");
					intent.putExtras(bundle);
					startService(intent);
					wifiConnectText.setText("Looking for Wifyers..");

					ConfigurationModel configurationModel = new ConfigurationModel(
							context);
					configurationModel.saveConsumerState(true);

				} else if (subscriberManager.getSubscriber()
						.getConsumerDataPkgData().equals("null")
						|| (!subscriberManager.getSubscriber()
								.getConsumerDataPkgData().equals("null") && Long
								.valueOf(subscriberManager.getSubscriber()
										.getConsumerDataPkgUsage()) > Long
								.valueOf(subscriberManager.getSubscriber()
										.getConsumerDataPkgData()))) {

					JSONObject jsonDataPkg = new JSONObject();
					try {
						jsonDataPkg.put("pkg_id", "0");
						jsonDataPkg.put("pkg_data_limit", "15000000");
						jsonDataPkg.put("pkg_duration", "300");
					} catch (JSONException e) {

						e.printStackTrace();
					}

					subscriberManager.updateConsumerDataPackage(jsonDataPkg);
					unRegisterReceivers();
					registerReceivers();
					Intent intent = new Intent(context,
							ConsumerBackgroundService.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startService(intent);
					bundle.putString("consumer_service", "switch_on_consumer");
					intent.putExtras(bundle);
					startService(intent);
					wifiConnectText.setText("Looking for Wifyers..");

					ConfigurationModel configurationModel = new ConfigurationModel(
							context);
					configurationModel.saveConsumerState(true);

				} else {

					// The expiry is in seconds, so it is compared with the current time in
					// seconds; an expiry in the past falls back to the free package.
					if (Long.valueOf(subscriberManager.getSubscriber().getConsumerDataPkgExpDate()) < (System.currentTimeMillis() / 1000)) {

						JSONObject jsonDataPkg = new JSONObject();
						try {
							jsonDataPkg.put("pkg_id", "0");
							jsonDataPkg.put("pkg_data_limit", "15000000");
							jsonDataPkg.put("pkg_duration", "300");
						} catch (JSONException e) {

							e.printStackTrace();
						}

						subscriberManager.updateConsumerDataPackage(jsonDataPkg);
						unRegisterReceivers();
						registerReceivers();
						Intent intent = new Intent(context,
								ConsumerBackgroundService.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startService(intent);
						bundle.putString("consumer_service", "switch_on_consumer");
						intent.putExtras(bundle);
						startService(intent);
						wifiConnectText.setText("Looking for Wifyers..");

						ConfigurationModel configurationModel = new ConfigurationModel(
								context);
						configurationModel.saveConsumerState(true);
						
					} else {
						// A paid, unexpired package with usage at or under its limit connects as
						// it stands.
						unRegisterReceivers();
						registerReceivers();
						Intent intent = new Intent(context,
								ConsumerBackgroundService.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startService(intent);
						bundle.putString("consumer_service", "switch_on_consumer");
						intent.putExtras(bundle);
						startService(intent);
						wifiConnectText.setText("Looking for Wifyers..");

						ConfigurationModel configurationModel = new ConfigurationModel(
								context);
						configurationModel.saveConsumerState(true);
					}
				}
			}
		} else {

			// On switch-off the receivers go first, so events from the stopping service are not
			// handled, and the switch stays disabled until the background task has sent
			// "switch_off_consumer" and saved the state as false.
			unRegisterReceivers(); 

			editor = getSharedPreferences(CONSUMER_PREF, Context.MODE_PRIVATE)
					.edit();
			editor.putString("consumer_on", "false");
			editor.commit();

			wifiSwitch.setEnabled(false);             
			wifiSwitch.setText("");

			AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {
				@Override
				protected Void doInBackground(Object... params) {

					// Clears the static Bluetooth flag before asking the service to switch off.
					BluetoothConnectivityReceiver.BLUETOOTH_DATA_PASSED = false;

					final Intent serviceIntent = new Intent(context,
							ConsumerBackgroundService.class);
					serviceIntent.putExtra("consumer_service",
							"switch_off_consumer");
					startService(serviceIntent);

					// current state set
					ConfigurationModel configurationModel = new ConfigurationModel(
							context);
					configurationModel.saveConsumerState(false);
					return null;
				}

				@Override
				protected void onPostExecute(Void none) {
					wifiSwitch.setEnabled(true);       
					wifiSwitch.setText("");
				}
			};
			task.execute();

			wifiConnectText.setText("Connect to Valrovik");

			Log.i("WifiConnectivity", "Switch Off");
			updateView(null);
		}
	}

	/**
	 * Checks the referral code before paying. With credit and no code, or with a code that does
	 * not match the fetched one (case ignored), the user must confirm paying without credit; a
	 * matching code applies the balance, and with no credit the full price is used. Choosing "No"
	 * in either dialog starts nothing.
	 */
	private void payFromPayPal() {
		
		if(referral_price==null)
			referral_price = "0";

		String referral_edit_text = reffer_code.getText().toString();

		if (!referral_price.equals("0") && referral_edit_text.equalsIgnoreCase("")) {
			new AlertDialog.Builder(context)
					.setTitle("Referral Code")
					.setMessage(
							"Are you sure you want to continue without providing referral code")
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									startPayPalPayment(0);

								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							})
					.setIcon(android.R.drawable.ic_dialog_alert).show();

		} else if(!referral_price.equals("0")&&!referral_edit_text.equals("")){
			if (referral_code.equalsIgnoreCase(referral_edit_text)) {

				// The whole balance is passed; startPayPalPayment uses only as much of it as the
				// price needs.
				startPayPalPayment(Float.valueOf(referral_price));
			} else {
				new AlertDialog.Builder(context)
						.setTitle("Invalid Referral Code")
						.setMessage(
								"Referral code you entered not valid. Are you sure you want to continue?")
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										startPayPalPayment(0);

									}
								})
						.setNegativeButton(android.R.string.no,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {

									}
								})
						.setIcon(android.R.drawable.ic_dialog_alert).show();
			}
		}else{
			startPayPalPayment(0);
		}
	}

	/**
	 * Finalizes a purchase: sends the referral deduction, saves the chosen package, then posts the
	 * payment to the server in the background behind a progress dialog. Afterwards the subscriber
	 * is marked paid, MainTabbedActivity opens and this activity finishes. The free path passes
	 * "free" as the transaction id.
	 */
	private void postProcessAfterPayment(final String transactionId) {
		try {
			JSONObject sendData = new JSONObject();
			try {
				sendData.put("email", consummer.getEmail());
				// redeemAmount is "0" when no credit was used.
				sendData.put("deduct", redeemAmount);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			referrerModel.sendRefrralDeduction(sendData);

			// package update
			JSONObject jsonDataPkg = new JSONObject();

			try {
				jsonDataPkg.put("pkg_id", selectedPkgId);
				jsonDataPkg.put("pkg_data_limit", selectedPkgData);
				jsonDataPkg.put("pkg_duration", selectedPackageDuration);
				
				subscriberManager.updateConsumerDataPackage(jsonDataPkg);

				try {
					// A failure to show the dialog is swallowed, so the purchase still goes on.
					dialogLoading = ProgressDialog.show(ConsumerActivity.this,
							"", "Please wait...Loading Data", true);
					dialogLoading.setIndeterminate(true);
				} catch (Exception e) {
				}
				AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {
					@Override
					protected Void doInBackground(Object... params) {

						Subscriber subscriber = new SubscriberManager(context)
								.getSubscriber();
						// Posts the email, transaction id, package id and remaining amount to
						// base_url + "/rest/payment" with a 15000 timeout; errors are caught and
						// the flow continues.
						String uri = context.getString(R.string.base_url)
								+ "/rest/payment";
						Log.i(TAG, "Get Provider data uri : " + uri);

						RestClient restClient = new RestClient(context);

						try {
							JSONObject sendData = new JSONObject();
							sendData.put("email", subscriber.getEmail());
							sendData.put("tid", transactionId);
							sendData.put("package_id", selectedPkgId);
							sendData.put("amount", packagePrice);

							restClient.execute(uri, RequestMethod.POST,
									sendData, 15000);

						} catch (BadFetchError e2) {
							e2.printStackTrace();
						} catch (Exception e2) {

						}
						return null;
					}

					@Override
					protected void onPostExecute(Void none) {

						try {
							dialogLoading.dismiss();
						} catch (Exception e) {
						}

						// This runs after the POST task whatever its outcome, because errors there
						// are caught.
						subscriberManager.updatePaymentStatus("1");
						Toast.makeText(context, "Payment confirmed", Toast.LENGTH_LONG)
								.show();
						Intent intents = new Intent(
								context,
								MainTabbedActivity.class);
						intents.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intents);

						finish();

					}
				};
				task.execute();
			} catch (JSONException e) {

				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the payment-choice dialog with PayPal first, checked by default, and card second;
	 * only "Ok" acts, reading the checked position. The card screen gets the remaining price as
	 * "package_price", and this parameter shadows the packagePrice field, which the PayPal path
	 * reads instead.
	 */
	public Dialog onCreateDialogSingleChoice(final float packagePrice) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		CharSequence[] array = { getText(R.string.option_payment_paypal),
				getText(R.string.option_payment_stripe) };
		builder.setTitle(getText(R.string.title_payment_options))
				.setSingleChoiceItems(array, 0,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								
							}
						})
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						int selectedPosition = ((AlertDialog) dialog)
								.getListView().getCheckedItemPosition();
						Log.d(TAG, "selectedPosition :: " + selectedPosition);

						if (selectedPosition == 0) {

							sendToPayPal();
						} else {

							Intent intent = new Intent(ConsumerActivity.this,
									CreditCardPayment.class);
							intent.putExtra("package_price", packagePrice);
							startActivityForResult(intent,
									REQUEST_CODE_CREDIT_CARD);
						}

					}
				})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								
							}
						});
		return builder.create();
	}

	/**
	 * Starts PayPal with the live configuration and a sale for the remaining packagePrice; the
	 * result returns to onActivityResult under REQUEST_CODE_PAYMENT.
	 */
	private void sendToPayPal() {
		PayPalPayment thingToBuy = getThingToBuy(PayPalPayment.PAYMENT_INTENT_SALE);


		Intent intent = new Intent(ConsumerActivity.this, PaymentActivity.class);

		config.acceptCreditCards(false);

		intent.putExtra(PaymentActivity.EXTRA_PAYPAL_CONFIGURATION, config);

		intent.putExtra(PaymentActivity.EXTRA_PAYMENT, thingToBuy);

		startActivityForResult(intent, REQUEST_CODE_PAYMENT);
	}
}
