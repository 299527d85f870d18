/*
 * Runs the consumer side of a hotspot-sharing session as a started, non-bound service. Start
 * commands collect SSID and passkey pairs into spDetailMap, from a Bluetooth search or from an SMS
 * exchange, and then hand Wi-Fi events to a HotspotClientDetectReceiver. Once connected, a
 * UDPSocketClient reports back through udpClientOnConnect and udpClientOnMessage, and the
 * EventQueue thread pings the hotspot and handles its replies. The first pong starts mRunnable,
 * which reports Wi-Fi usage every five seconds and, once setState has marked the client
 * WIFI_CONNECTED, stores that usage and stops when the data package is used up. Results go to the
 * UI as local broadcasts on "custom-receiver-consumer".
 */
package com.valrovik.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import com.valrovik.R;
import com.valrovik.component.BluetoothConnectivityReceiver;
import com.valrovik.component.HotspotClientDetectReceiver;
import com.valrovik.component.HotspotReceiver;
import com.valrovik.component.SMSValidationReceiver;
import com.valrovik.component.UDPSocketClient;
import com.valrovik.domain.Subscriber;
import com.valrovik.domain.User;
import com.valrovik.model.SubscriberManager;
import com.valrovik.rest.BadFetchError;
import com.valrovik.rest.RequestMethod;
import com.valrovik.rest.RestClient;
import com.valrovik.util.ClientState;
import com.valrovik.util.NetworkUtil;
import com.valrovik.util.ValrovikManager;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background service for consumers, including Bluetooth, Wifi, and UDP
 * communication
 */
public class ConsumerBackgroundService extends Service implements
		UDPSocketClient.UDPClientSocketListener {

	private static String TAG = "ConsumerBackGroundService";

	/**
	 * Checked by the wifi_auth_data command and cleared in onDestroy. It is static, so the value
	 * outlives any one service instance.
	 */
	public static boolean isAuthenticated;

	/**
	 * Maps SSID to passkey. It is filled by the wifi_auth_data command and by the SMS
	 * validated_user reply, and a repeated SSID overwrites the earlier passkey. getSpDetailMap
	 * hands out this same map.
	 */
	private Map<String, String> spDetailMap = new HashMap<>();

	public Context context;

	private WifiManager wifiManager;

	private NetworkUtil networkUtil;

	private BluetoothAdapter bluetoothAdapter;

	private BluetoothConnectivityReceiver bluetoothReceiver;

	/**
	 * Traffic baselines taken when the object is built and taken again in udpClientOnConnect, so
	 * mRunnable counts only bytes moved since the UDP link came up.
	 */
	private long startBytesRX = TrafficStats.getTotalRxBytes();

	private long startBytesTX = TrafficStats.getTotalTxBytes();

	/**
	 * Mobile baselines and deltas. mRunnable subtracts the deltas so that only non-mobile traffic
	 * is counted.
	 */
	private long mobileStartBytesTX = 0;

	private long mobileStartBytesRX = 0;

	private long mobileBytesTX = 0;

	private long mobileBytesRX = 0;

	private SubscriberManager subscriberManager;

	private Subscriber subscriber;

	private UDPSocketClient udpSocketClient;

	/**
	 * Only ever set to true. Once set, mRunnable returns before it reschedules itself, which ends
	 * the usage loop.
	 */
	private boolean dataExpired;

	/**
	 * A single looper thread, "ht", backs both handlers, so usage ticks and Wi-Fi broadcast
	 * callbacks run one after another on it and never on the main thread.
	 */
	private HandlerThread handlerThread;

	private Handler dataCountHandler;

	private Handler broadCastHandler;

	/**
	 * Epoch milliseconds of the connected_to_valrovik command. Reset to 0 in onDestroy.
	 */
	public static long connectedTime;

	/**
	 * Partial wake lock, acquired in onCreate and released in onDestroy, so the CPU keeps running
	 * the ping and usage loops while the screen is off.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * Provider details shown to the UI. The nickname and picture come from the first pong, and the
	 * usage is overwritten on each tick once Wi-Fi is connected.
	 */
	private User provider = new User();

	public HotspotClientDetectReceiver hotspotClientDetectReceiver;

	public Intent intent;

	/**
	 * Ping and pong progress with the hotspot. The state stays INTIALIZEING until the first pong.
	 * PING_SENT follows each usage packet, PONG_RECEIVED follows each pong, and PING_FAILED is set
	 * when a timeout gives up.
	 */
	enum CommunicationState {

		INTIALIZEING, PING_SENT, PONG_RECEIVED, PING_FAILED;
	}

	/**
	 * Written both by mRunnable on the handler thread and by EventQueue on its own thread.
	 */
	private CommunicationState STATE = CommunicationState.INTIALIZEING;

	private EventQueue eventQueue = new EventQueue();

	/**
	 * Set from outside through setState. It decides what notifyEvent broadcasts and whether
	 * mRunnable records usage.
	 */
	private ClientState state;
	public static final String WIFI_DATA_ACTION = "got_wifi_data";

	/**
	 * On reboot, shutdown or boot-completed, this receiver stops the service and unregisters
	 * itself. The second unregister in onDestroy then fails inside its own try.
	 */
	private BroadcastReceiver reboot = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "came to reboot");
			try {
				Intent intentS = new Intent(context,
						ConsumerBackgroundService.class);
				context.stopService(intentS);
				unregisterReceiver(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public SharedPreferences.Editor editor;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With START_STICKY the system may restart the service with a null intent, so this check
		// is needed before reading extras.
		if (intent != null && intent.getExtras() != null) {
			String message = intent.getStringExtra("consumer_service");
			Log.d(TAG, "onStartMsg : " + message);
			switch (message) {
			case "switch_on_consumer":
				Log.d(TAG, "switch_on_consumer : " + message);
				try {
					// Records whether Bluetooth was already on before this service turns it on.
					// wifi_auth_data later turns it off only if the user had it off.
					if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
						Log.d(TAG, "bluetooth switch on already");
						editor = getSharedPreferences(
								"ConsumerPreference",
								Context.MODE_PRIVATE).edit();
						editor.putString("bluetooth_on", "true");
						editor.commit();
					} else {
						Log.d(TAG, "bluetooth switch off already");
						editor = getSharedPreferences(
								"ConsumerPreference",
								Context.MODE_PRIVATE).edit();
						editor.putString("bluetooth_on", "false");
						editor.commit();
					}
					if (intent.hasExtra("extra")) {
						String extraMessage = intent
								.getStringExtra("extra");
						Log.d(TAG, "switch_on_consumer extraMessage: "
								+ extraMessage);
						// When the command comes from the hotspot receiver, the old UDP client is
						// stopped before Bluetooth discovery starts again.
						if (extraMessage
								.equalsIgnoreCase("from_hotspot_receiver")) {
							udpSocketClient.stopServer();
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "Error retrying bluetooth : ", e);
				}
				// Outside the try, so discovery is attempted even if the preference write or the
				// UDP stop threw.
				createBluetoothConnection();
				break;
			case "switch_off_consumer":
				Log.d(TAG, "switch_off_consumer..");
				// Stopping the service leads to onDestroy, which does all the teardown.
				Intent inten= new Intent(context,ConsumerBackgroundService.class);
				stopService(inten);
				break;
			case "connected_to_valrovik":
				Log.d(TAG, "connected_to_valrovik");
				connectedTime = System.currentTimeMillis();
				createUdpSocket();
				break;
			case "wifi_auth_data":
				Log.d(TAG, "isAuthenticated : " + isAuthenticated);
				if (isAuthenticated) {
					SharedPreferences prefs = getSharedPreferences(
							"ConsumerPreference",
							Context.MODE_PRIVATE);
					String restoredText = prefs
							.getString("bluetooth_on", null);
					Log.d(TAG, "bluetooth previous state on: " + restoredText);
					// A missing value (never recorded) counts as off, so Bluetooth is disabled.
					if (restoredText == null
							|| restoredText
							.equalsIgnoreCase("false")) {
						BluetoothAdapter.getDefaultAdapter().disable();
					}
					try {
						// The data extra is JSON holding ssid and passkey. If either key is
						// missing, the map is left unchanged and Wi-Fi broadcasting is not
						// registered.
						JSONObject wifiAuthData = new JSONObject(
								intent.getStringExtra("data"));
						spDetailMap.put(
								wifiAuthData.getString("ssid"),
								wifiAuthData.getString("passkey"));
						Log.d(TAG, "wifi_auth_data : " + message);
						registerWifiBroadcasting();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case "wifi_failed":
				Intent intentB = new Intent(
						"custom-receiver-consumer");
				intentB.putExtra("consumer_service", "wifi_failed");
				LocalBroadcastManager.getInstance(context).sendBroadcast(
						intentB);
				break;
			case "connect_via_sms":
				connectViaSms(intent.getStringExtra("bluetooth_mac"));
				break;
			default:
				break;
			}
		}
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "Started ConsumerBackGroundService");
		context = getApplicationContext();
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		networkUtil = new NetworkUtil(context);
		PowerManager pm = (PowerManager) getSystemService(context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WIFILOCK");
		wakeLock.acquire();
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		subscriberManager = new SubscriberManager(context);
		subscriber = new SubscriberManager(context).getSubscriber();
		// The looper is ready only after start(), so the thread must be started before getLooper
		// and before the handlers are built.
		handlerThread = new HandlerThread("ht");
		handlerThread.start();
		Looper looper = handlerThread.getLooper();
		dataCountHandler = new Handler(looper);
		broadCastHandler = new Handler(looper);
		IntentFilter intentSS = new IntentFilter();
		intentSS.addAction("android.intent.action.REBOOT");
		intentSS.addAction("android.intent.action.ACTION_SHUTDOWN");
		intentSS.addAction(Intent.ACTION_BOOT_COMPLETED);
		// Registered for the whole life of the service and removed either by the receiver itself
		// or in onDestroy.
		registerReceiver(reboot, intentSS);
	}

	/**
	 * Sends {"email", "sp_list": mac} as Base64 text by SMS to
	 * SMSValidationReceiver.SERVER_NUMBER. It then listens on "custom-receiver-sms" for the reply,
	 * which smsReceiver handles. Base64.DEFAULT inserts line breaks and ends the text with a
	 * newline.
	 */
	private void connectViaSms(String mac) {
		SubscriberManager subscriberManager = new SubscriberManager(context);
		Subscriber subscriber = subscriberManager.getSubscriber();

		JSONObject msgJson = new JSONObject();
		try {
			msgJson.put("email", subscriber.getEmail());
			msgJson.put("sp_list", mac);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Sending SMS :: " + msgJson);

		byte[] bytesEncoded = Base64.encode(msgJson.toString().getBytes(), Base64.DEFAULT);
		Log.d(TAG, "sending encoded msg : " + new String(bytesEncoded));
		HotspotReceiver hotspotReceiver = new HotspotReceiver(context);
		hotspotReceiver.sendSMS(SMSValidationReceiver.SERVER_NUMBER, new String(bytesEncoded));
		LocalBroadcastManager.getInstance(this).registerReceiver(smsReceiver,
				new IntentFilter("custom-receiver-sms"));

	}

	/**
	 * Synchronized, so two quick connect commands cannot build two clients. A client that is still
	 * running is reused. Otherwise a new one registers this service as its listener, which brings
	 * udpClientOnConnect and udpClientOnMessage back here. Failures are only logged.
	 */
	private synchronized void createUdpSocket() {

		try {
			Log.d(TAG, "udpSocketClient : 1");
			if (udpSocketClient != null && udpSocketClient.isRunning()) {
				Log.d(TAG, "udpSocketClient : 2");
			} else {
				Log.d(TAG, "udpSocketClient : 3");
				udpSocketClient = new UDPSocketClient(context);
				udpSocketClient.addListener(this);
				Log.d(TAG, "udpSocketClient : 4");
				if (!udpSocketClient.isRunning()) {
					udpSocketClient.startConnection();
				}
				Log.d(TAG, "udpSocketClient : 5");
			}
		} catch (Exception e) {
			Log.i(TAG, "Exception TCP :" + e.getMessage());
		}

	}

	/**
	 * Any earlier receivers are dropped first, and failures such as "not registered" are caught,
	 * so a fresh BluetoothConnectivityReceiver is the only one left. ACTION_STATE_CHANGED is in
	 * the filter so the receiver hears the adapter come on after enable(). Discovery starts at
	 * once only if the adapter is already on.
	 */
	private void createBluetoothConnection() {
		Log.d(TAG, "Started bt connection creating");
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		try {
			Log.v(TAG, "Unregistering hotspotClientDetectReceiver");
			unregisterReceiver(hotspotClientDetectReceiver);
		} catch (Exception e) {
			Log.e(TAG, "Unregistering hotspotClientDetectReceiver failed:: "
					+ e.getMessage());
		}
		try {
			Log.v(TAG, "Unregistering bluetoothReceiver");
			unregisterReceiver(bluetoothReceiver);
		} catch (Exception e) {
			Log.e(TAG, "Unregistering bluetoothReceiver failed:: "
					+ e.getMessage());
		}
		bluetoothReceiver = new BluetoothConnectivityReceiver();
		registerReceiver(bluetoothReceiver, filter);
		if (BluetoothAdapter.STATE_ON == bluetoothAdapter.getState()) {
			bluetoothAdapter.startDiscovery();
		} else
			bluetoothAdapter.enable();
	}

	@SuppressLint("NewApi")
	public void registerWifiBroadcasting() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(smsReceiver);
		IntentFilter intent = new IntentFilter();
		intent.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		intent.addAction("android.net.wifi.SCAN_RESULTS");
		intent.addAction("android.net.wifi.supplicant.STATE_CHANGE");
		intent.addAction("android.net.wifi.STATE_CHANGE");
		try {
			Log.v(TAG, "Unregistering hotspotClientDetectReceiver");
			unregisterReceiver(hotspotClientDetectReceiver);
		} catch (Exception e) {
			Log.e(TAG, "Unregistering hotspotClientDetectReceiver failed:: "
					+ e.getMessage());
		}
		hotspotClientDetectReceiver = new HotspotClientDetectReceiver(this);
		registerReceiver(hotspotClientDetectReceiver, intent, null,
				broadCastHandler);
		if (wifiManager.isWifiEnabled()) {
			wifiManager.startScan();
		} else
			wifiManager.setWifiEnabled(true);
	}

	@Override
	public void onDestroy() {
		isAuthenticated = false;
		connectedTime = 0;
		wakeLock.release();
		try {
			udpSocketClient.stopServer();
		} catch (Exception e) {
			Log.e(TAG, "UDP CLIENT STOPPING FAILED : " + e.getMessage());
		}
		try {
			unregisterReceiver(hotspotClientDetectReceiver);
		} catch (Exception e) {
			Log.e(TAG, "error while unregistering hotspotClientDetectReceiver : " + e.getMessage());
		}
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(smsReceiver);
		} catch (Exception e) {
			Log.e(TAG, "error while unregistering smsReceiver : " + e.getMessage());
		}
		
		try {
			unregisterReceiver(bluetoothReceiver);
		} catch (Exception e) {
			Log.e(TAG, "error while unregistering bluetoothReceiver : " + e.getMessage());
		}
		
		try {
			unregisterReceiver(reboot);
		} catch (Exception e) {
			Log.e(TAG, "error while unregistering reboot bbreceiver" + e.getMessage());
		}
		
		// Clears the running flag and wakes the wait, so the thread's loop ends after its current
		// pass.
		eventQueue.stopServer();
		wifiManager.setWifiEnabled(false);
		dataCountHandler.removeCallbacks(mRunnable);
		handlerThread.quit();
		dataCountHandler = null;
		broadCastHandler = null;
		Log.i(TAG, "Destroyed service");
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String, String> getSpDetailMap() {
		return spDetailMap;
	}

	/**
	 * Turns the current ClientState into a UI message. Any other state sends nothing.
	 */
	public void notifyEvent() {
		Intent i = new Intent("custom-receiver-consumer");
		switch (state) {
		case WIFI_CONNECTED:
			i.putExtra("consumer_service", "connected_to_valrovik");
			break;
		case WIFI_CONNECTING:
			i.putExtra("consumer_service", "got_wifi_scan_list");
			break;
		case WIFI_SCANNING:
			i.putExtra("consumer_service", "switch_on_wifi_scan");
			break;
		case BLUETOOTH_CONNECTED:
			i.putExtra("consumer_service", "bluetooth_switch_on");
			break;
		default:
			break;
		}
		if (i.hasExtra("consumer_service")) {
			LocalBroadcastManager.getInstance(context).sendBroadcast(i);
		}
	}

	/**
	 * Usage tick, every five seconds. Example: total RX rose 10000 and mobile RX rose 4000, giving
	 * 6000; total TX rose 3000 and mobile TX rose 1000, giving 2000; usage is 8000. The tick also
	 * sends an action 1 packet that serves as the ping.
	 */
	private final Runnable mRunnable = new Runnable() {
		@Override
		public void run() {

			long currentBytesRx = TrafficStats.getTotalRxBytes();
			long currentBytesTX = TrafficStats.getTotalTxBytes();
			long rxBytes = currentBytesRx - startBytesRX;
			long txbytes = currentBytesTX - startBytesTX;

			// A mobile counter that reads 0 keeps the previous delta instead of resetting it.
			if (TrafficStats.getMobileTxBytes() != 0) {
				mobileBytesTX = TrafficStats.getMobileTxBytes()
						- mobileStartBytesTX;
			}
			if (TrafficStats.getMobileRxBytes() != 0) {
				mobileBytesRX = TrafficStats.getMobileRxBytes()
						- mobileStartBytesRX;
			}

			// only the wifi share of the traffic is counted
			rxBytes = rxBytes - mobileBytesRX;
			txbytes = txbytes - mobileBytesTX;
			long bytesCount = txbytes + rxBytes;

			JSONObject jsonData = new JSONObject();
			try {

				jsonData.put("action", 1);

				jsonData.put("email", subscriber.getEmail());

				jsonData.put("nickname", subscriber.getNickName());

				jsonData.put("usage", bytesCount);

				// STATE changes only when a packet was actually handed to a live client.
				if (udpSocketClient != null && udpSocketClient.isAlive()) {
					udpSocketClient.sendData(jsonData.toString());

					STATE = CommunicationState.PING_SENT;
				}

			} catch (JSONException jex) {
				jex.printStackTrace();
			} catch (Exception e) {
				Log.i(TAG, "Passing data error ", e);
			}

			// Until Wi-Fi is connected, the tick only pings and reschedules.
			if (state != ClientState.WIFI_CONNECTED) {
				if (dataCountHandler != null)
					dataCountHandler
							.postDelayed(mRunnable, 5000L);
			} else {

				provider.setUsage(bytesCount);
				Intent sessionIntent = new Intent(
						"custom-receiver-consumer-session");
				sessionIntent.putExtra("action",
						"consumer_usage_data");
				sessionIntent.putExtra("provider", provider);
				Log.d(TAG, "provider data consumer background: " + provider);

				LocalBroadcastManager.getInstance(context).sendBroadcast(
						sessionIntent);

				JSONObject usageData = new JSONObject();
				try {
					Log.d(TAG, "consumer used data :: " + bytesCount);
					usageData.put("used_data",
							bytesCount);
				} catch (JSONException e) {
				}
				subscriberManager.updateConsumerUsage(usageData);
				// Refreshed after the update so the limit check below uses the stored values.
				subscriber = subscriberManager.getSubscriber();
				if(subscriber.getConsumerDataPkgData()!=null){
				Log.d(TAG, "subscriber exp date : "
						+ subscriber.getConsumerDataPkgExpDate()
						+ "current time : "
						+ System.currentTimeMillis() / 1000);
				// Usage equal to the package size counts as used up. Example: usage "500" against
				// data "500" sets dataExpired.
				if (Long.valueOf(subscriber.getConsumerDataPkgUsage()) >= Long.valueOf(subscriber.getConsumerDataPkgData())) {
					dataExpired = true;
				}

				if (dataExpired) {
					Log.i(TAG,
							"consumer disconnecting due to insufficient balance");
					JSONObject jsonDataPkg = new JSONObject();
					try {
						// Replaces the package with fixed values under id "0", then tells the UI
						// and returns without posting the next tick.
						jsonDataPkg.put("pkg_id", "0");
						jsonDataPkg.put("pkg_data_limit", "15000000");
						jsonDataPkg.put("pkg_duration", "300");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					subscriberManager.updateConsumerDataPackage(jsonDataPkg);
					Intent intentExpired = new Intent(
							"custom-receiver-consumer");
					intentExpired.putExtra("consumer_service",
							"consumer_data_expired");
					LocalBroadcastManager.getInstance(context).sendBroadcast(
							intentExpired);
					return;
				}
				}
				if (dataCountHandler != null)
					dataCountHandler
							.postDelayed(mRunnable, 5000L);
			}
		}
	};

	@Override
	public void udpClientOnConnect() {
		// Baselines are reset here so that usage counts from the UDP connection and not from
		// service creation.
		startBytesRX = TrafficStats.getTotalRxBytes();
		startBytesTX = TrafficStats.getTotalTxBytes();
		mobileStartBytesRX = TrafficStats.getMobileRxBytes();
		mobileStartBytesTX = TrafficStats.getMobileTxBytes();

		if (startBytesRX == TrafficStats.UNSUPPORTED
				|| startBytesTX == TrafficStats.UNSUPPORTED) {
			Log.e(TAG, "Data counting failed");
		}

		// The queue thread is started only once it is alive, so later reconnects do not start it
		// again.
		eventQueue.startServer();
	}

	@Override
	public void udpClientOnMessage(String data) {

		try {
			JSONObject message = new JSONObject(data);
			eventQueue.addEvent(message);
		} catch (JSONException jex) {
		}
	}

	public ClientState getState() {
		return state;
	}

	public void setState(ClientState state) {
		this.state = state;
	}

	/**
	 * Single consumer thread for hotspot messages. semaphore guards queue and timeout. timeout is
	 * set to true before each five-second wait and cleared only by addEvent, so a wake from
	 * stopServer or notifyEvent, or an expired wait, is treated as a timeout.
	 */
	private class EventQueue extends Thread {

		private final Object semaphore = new Object();

		private boolean running = false;

		private boolean timeout = true;

		/**
		 * Initial pings sent without a pong. Reset to 0 on every pong.
		 */
		private int intialPingCount = 0;

		private LinkedList<JSONObject> queue = new LinkedList<JSONObject>();

		/**
		 * Set when the service is built, so a PING_SENT timeout before the first pong is measured
		 * from that moment.
		 */
		private long lastPongTime = new Date().getTime();

		public EventQueue() {
		}

		public void startServer() {
			running = true;
			if (!isAlive())
				start();
		}

		public void stopServer() {
			running = false;
			synchronized (semaphore) {
				semaphore.notify();
			}
		}

		public void addEvent(JSONObject data) {
			Log.d(TAG, "queue message :- " + data.toString());
			synchronized (semaphore) {
				queue.addLast(data);
				timeout = false;
				semaphore.notify();
			}
		}

		/**
		 * Wakes the thread without clearing timeout, which forces an early handleTimeout.
		 */
		public void notifyEvent() {
			synchronized (semaphore) {
				semaphore.notify();
			}
		}

		@Override
		public void run() {

			JSONObject initialData = new JSONObject();
			try {
				initialData.put("action", 1);
				initialData.put("email", subscriber.getEmail());
				initialData.put("nickname",
						subscriber.getNickName());
				udpSocketClient.sendData(initialData.toString());
			} catch (Exception e) {
			}

			while (running) {
				synchronized (semaphore) {

					if (queue.isEmpty()) {
						try {
							timeout = true;
							semaphore.wait(5000L);
						} catch (InterruptedException e) {
						}
						if (timeout) {
							handleTimeout();
						} else {
							try {
								handleEvent(queue.pop());
							} catch (Exception e) {
							}
						}
					} else {

						try {
							handleEvent(queue.pop());
						} catch (Exception e) {
							Log.e(TAG,
									"exception while handling response from provider ("
											+ e.getMessage() + ")");
						}
					}
				}
			}
		}

		/**
		 * Action 2 is a pong and must carry email and nickname. A missing key throws to the
		 * caller, which ignores it. Only a pong that arrives in INTIALIZEING starts the usage loop
		 * and the profile fetch. Later pongs only refresh lastPongTime and the retry count. Action
		 * 3 removes the named network and tells the UI.
		 */
		private void handleEvent(JSONObject data) throws JSONException {
			int action = data.getInt("action");
			Log.d(TAG, "action :::: " + action);
			switch (action) {
			case 2:

				String email = data.getString("email");
				String nickName = data.getString("nickname");

				if (STATE == CommunicationState.INTIALIZEING) {
					Log.i(TAG, "pong event received @ intial stage");
					dataCountHandler.postDelayed(mRunnable, 5000L);
					featchImage(email);
					provider.setNickname(nickName);
				}
				STATE = CommunicationState.PONG_RECEIVED;
				lastPongTime = new Date().getTime();
				intialPingCount = 0;
				break;
			case 3:
				Log.d(TAG, "came to REMOVE_NETWORK");
				String ssid = data.getString("ssid");
				networkUtil.removeWifiNetwork(ssid);
				Intent intent = new Intent(
						"custom-receiver-consumer");
				intent.putExtra("consumer_service", "remove_network");
				LocalBroadcastManager.getInstance(context).sendBroadcast(
						intent);
				break;
			default:
				Log.w(TAG, "received unhandle event :- " + action);
				break;
			}
		}

		/**
		 * In INTIALIZEING a ping is resent on each timeout while the count is 20 or less. The
		 * count reaches 21 after 21 retries, so the 22nd timeout, about 110 seconds in, fails the
		 * session once. In PING_SENT, whole seconds since the last pong are compared to 60, so 61
		 * seconds fails. After a failure, later timeouts fall to the default branch.
		 */
		private void handleTimeout() {
			switch (STATE) {
			case INTIALIZEING:
				if (intialPingCount > 20) {
					Log.w(TAG,
							"disconnecting consumer due to ping timeout in intial stage");
					STATE = CommunicationState.PING_FAILED;
					Intent intent = new Intent(
							"custom-receiver-consumer");
					intent.putExtra("consumer_service",
							"wifi_failed");
					LocalBroadcastManager.getInstance(context).sendBroadcast(
							intent);
				} else {

					JSONObject initialData = new JSONObject();
					try {
						initialData.put("action", 1);
						initialData.put("email",
								subscriber.getEmail());
						initialData.put("nickname",
								subscriber.getNickName());
						udpSocketClient.sendData(initialData.toString());
					} catch (Exception e) {
					}

					intialPingCount++;
				}
				break;
			case PING_SENT:
				long timePassed = (new Date().getTime() - lastPongTime) / 1000;
				if (timePassed > 60) {
					Log.w(TAG,
							"disconnecting consumer due to ping timeout at the middle of the connection");
					STATE = CommunicationState.PING_FAILED;
					Intent intent = new Intent(
							"custom-receiver-consumer");
					intent.putExtra("consumer_service",
							"wifi_failed");
					LocalBroadcastManager.getInstance(context).sendBroadcast(
							intent);
				}
				break;
			case PONG_RECEIVED:
				Log.d(TAG,
						"communication between me and hotspot is going on well");
				break;
			default:
				Log.w(TAG, "timeout event @ default case");
				break;
			}
		}

		/**
		 * Runs only while the provider has no picture. It does a GET on base_url +
		 * "/rest/subscriber/" + the encoded email with a 10000 timeout. The "image" field is
		 * turned from hex into bytes, Base64-decoded into a URL, downloaded and cropped. Any
		 * failure is only printed.
		 */
		private void featchImage(final String email) {
			if (provider.getProfilePicture() == null) {
				AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>() {
					@Override
					protected Void doInBackground(String... params) {
						try {
							RestClient restClient = new RestClient(context);
							String uri = context.getString(R.string.base_url)
									+ "/rest/subscriber/"
									+ Uri.encode(params[0]);
							String restResponse = restClient.execute(uri,
									RequestMethod.GET, null, 10000);

							JSONObject response = new JSONObject(restResponse);
							// the image path arrives hex encoded on top of Base64
							String imagePath = new String(Base64.decode(
									ValrovikManager.hexStringToByteArray(response
											.getString("image")),
									Base64.NO_WRAP));
							Log.d(TAG, "fetch Image :: " + imagePath);
							URL url = new URL(imagePath);
							Bitmap bmp;
							try (InputStream in = url.openConnection().getInputStream()) {
								bmp = BitmapFactory.decodeStream(in);
							}
							provider.setProfilePicture(getCircleBitmap(bmp));
						} catch (Exception | BadFetchError e) {
							e.printStackTrace();
						}
						return null;
					}
				};

				task.execute(email);
			}
		}

		/**
		 * Paints an opaque oval the size of the image, then SRC_IN keeps source pixels only inside
		 * it, so the corners become transparent and a non-square image gives an ellipse. The input
		 * bitmap is recycled. Any failure, including a null input, returns null.
		 */
		private Bitmap getCircleBitmap(Bitmap bmp) {
			Bitmap finalBitmap = null;
			try {
				finalBitmap = Bitmap.createBitmap(bmp.getWidth(),
						bmp.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(finalBitmap);
				Paint paint = new Paint();
				final Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
				final RectF rectF = new RectF(rect);
				paint.setAntiAlias(true);
				canvas.drawARGB(0, 0, 0, 0);
				paint.setColor(Color.RED);

				canvas.drawOval(rectF, paint);
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				canvas.drawBitmap(bmp, rect, rect, paint);
				bmp.recycle();
			} catch (Exception e) {
				e.printStackTrace();
				finalBitmap = null;
			}
			return finalBitmap;
		}
	}

	/**
	 * Registered by connectViaSms and removed by registerWifiBroadcasting or onDestroy.
	 * validated_user merges the ssid-to-passkey object into spDetailMap and then starts Wi-Fi
	 * broadcasting even if parsing failed. not_valide_user tells the UI that no hotspot is nearby.
	 */
	public BroadcastReceiver smsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String msg = intent.getStringExtra("sms_msg");
			Log.d(TAG, "Got message: " + msg);
			switch (msg) {
			case "validated_user":
				// extract ssids from message and set into spdetailmap
				try {
					JSONObject ssidObj = new JSONObject(intent.getStringExtra("ssids"));
					Iterator<?> keys = ssidObj.keys();

					while (keys.hasNext()) {
						String ssid = (String) keys.next();
						String passkey = ssidObj.getString(ssid);
						spDetailMap.put(ssid, passkey);
					}
					Log.d(TAG, "spDetailMap :: " + spDetailMap.keySet().toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// start wifi broadcast receiver
				registerWifiBroadcasting();
				break;
			case "not_valide_user":
				Intent intentBr = new Intent(
						"custom-receiver-consumer");
				intentBr.putExtra("consumer_service", "no_nearby_valrovik");
				LocalBroadcastManager.getInstance(context).sendBroadcast(intentBr);
				break;
			default:
				break;
			}
		}
	};
}
