/*
 * Runs the consumer side of Bluetooth authentication. When the adapter turns on, it starts
 * discovery and collects each found device with the expected name; when discovery finishes, it
 * unregisters itself and opens a BluetoothClient to each collected device. Each client's reply
 * comes back through mHandler, which parses the JSON action, turns it into a local broadcast on
 * the "custom-receiver-consumer" action and then turns the adapter off again if it was off before.
 * The static devicesCount and BluetoothClient.threadCount are set before any connect, so the
 * clients can tell when every device has failed.
 */
package com.valrovik.component;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.valrovik.listner.BluetoothListener;
import com.valrovik.service.ConsumerBackgroundService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class BluetoothConnectivityReceiver extends BroadcastReceiver {
	
	private static String TAG = "BluetoothConnectivityReceiver";
	/**
	 * Filled by ACTION_FOUND events and read on ACTION_DISCOVERY_FINISHED, so both events must
	 * reach this same receiver instance.
	 */
	private List<BluetoothDevice> bluetoothDevices = new ArrayList<BluetoothDevice>();
	private List<BluetoothListener> listeners = new ArrayList<BluetoothListener>();
	public Context context;
	public Intent intent;
	private String connectingBluetoothMac;
	public BluetoothClient client;
	/**
	 * Number of matched devices. Each client compares the shared failure counter against it, so
	 * the failure broadcast goes out only once every device has failed.
	 */
	public static int devicesCount;
	public static boolean BLUETOOTH_DATA_PASSED = false;
	public static boolean noDevice = false;
	/**
	 * Bundle key under which BluetoothClient stores the reply text; both sides use this constant,
	 * so they always match.
	 */
	public static final String READ_MESSAGE = "";
	public static final String ACTION = "action";
	public static final String WIFI_AUTH = "wifi_auth";
	public String message = "";

	public BluetoothConnectivityReceiver() {
		Log.i(TAG, "BluetoothConnectivityReceiver : constructor");

	}

	/**
	 * Gets the single message a BluetoothClient posts after it reads a reply; it runs on the
	 * looper of the thread that created the receiver.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			message = msg.getData().getString(READ_MESSAGE);

			try {
				JSONObject recData = new JSONObject(message);
				String action = recData.getString(ACTION);

				Log.i(TAG, "Got the Message : " + action);
				if (action.equals(WIFI_AUTH)) { 

					ConsumerBackgroundService.isAuthenticated = true;
					BluetoothConnectivityReceiver.BLUETOOTH_DATA_PASSED = true;
					
					Intent intent = new Intent("custom-receiver-consumer");
					intent.putExtra("consumer_service", "wifi_auth_data");
					// The data value arrives as a one-element array; substring drops its first and
					// last characters. For example, [{"ssid":"a"}] becomes {"ssid":"a"}.
					intent.putExtra("data",
							recData.getString("data").substring(
									1,
									recData.getString("data").length() - 1));
					LocalBroadcastManager.getInstance(context).sendBroadcast(
							intent);

				}
				else if (action.equals("connection_error")) {
					Log.d(TAG, "blutoothServerOnClientConnect 5");
					Intent intent = new Intent("custom-receiver-consumer");
					intent.putExtra("consumer_service",
							"bluetooth_socket_failed");

					LocalBroadcastManager.getInstance(context).sendBroadcast(
							intent);

				}

			} catch (JSONException e) {
				// A reply that is not JSON or has no action is reported as a socket failure.
				e.printStackTrace();

				Log.d(TAG, "blutoothServerOnClientConnect 5");
				Intent intent = new Intent("custom-receiver-consumer");
				intent.putExtra("consumer_service", "bluetooth_socket_failed");

				LocalBroadcastManager.getInstance(context).sendBroadcast(
						intent); 
			}

			// Runs after every reply, whatever the parse result. If the saved "bluetooth_on"
			// preference is missing or "false", the adapter is disabled to restore its earlier
			// state.
			String restoredText = context.getSharedPreferences(
					"ConsumerPreference", Context.MODE_PRIVATE).getString(
					"bluetooth_on", null);

			Log.d(TAG, "bluetooth previous state on: " + restoredText);

			if (restoredText == null
					|| restoredText.equalsIgnoreCase("false")) {
				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
						.getDefaultAdapter();
				mBluetoothAdapter.disable();
			}

		}
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		String action = intent.getAction();

		if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			final int state = intent.getIntExtra(
					BluetoothAdapter.EXTRA_STATE,
					BluetoothAdapter.ERROR);
			switch (state) { 
			case BluetoothAdapter.STATE_OFF:
				Log.d(TAG, "Blutooth turned off");
				break;
			case BluetoothAdapter.STATE_ON:
				Log.d(TAG, "BluetoothAdapter.STATE_ON");
				Intent intent1 = new Intent("custom-receiver-consumer");
				Bundle bundle = new Bundle();
				bundle.putString("consumer_service", "started_bluetooth");
				intent1.putExtras(bundle);
				LocalBroadcastManager.getInstance(context).sendBroadcast(
						intent1); 
				BluetoothAdapter btAdapter = BluetoothAdapter
						.getDefaultAdapter();

				// Discovery results arrive later as ACTION_FOUND and ACTION_DISCOVERY_FINISHED
				// broadcasts to this receiver.
				btAdapter.startDiscovery();
				break;
			}

		}
		 
		// When discovery finds a device
		else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			// Get the BluetoothDevice object from the Intent
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			Log.d(TAG, "found device with mac " + device.getAddress()
					+ " and name " + device.getName());
			// Unnamed devices report a null name, so the null check must come first.
			if (device.getName() != null
					&& device.getName().equals("valrovik")) {
				bluetoothDevices.add(device);
			}

		}
		// When discovery is finished, connect to the devices found
		else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			context.unregisterReceiver(this);
			noDevice = true;

			ConsumerBackgroundService.isAuthenticated = false; 

			Log.d(TAG, "ACTION_DISCOVERY_FINISHED -: ");

		
			Iterator<BluetoothDevice> itr = bluetoothDevices.iterator();
			// Both values are set before the first connect, because the clients start counting
			// failures as soon as they run.
			devicesCount = bluetoothDevices.size();
			BluetoothClient.threadCount = 0;
			try {
				while (itr.hasNext()) {
					try {

						BluetoothDevice btDevice = itr.next();
						Log.d(TAG, "ACTION_DISCOVERY_FINISHED -: device : "
								+ btDevice);
						if (btDevice.getName().toString().equals("valrovik")) {

							Intent intent3 = new Intent("custom-receiver-consumer");
							intent3.putExtra("consumer_service",
									"found_valrovik_bluetooth");
							LocalBroadcastManager.getInstance(context)
									.sendBroadcast(intent3);

							// Connect to device
							
							client = new BluetoothClient(context, mHandler);
							
							// Blocks this thread for up to two seconds per device while waiting on
							// the connect thread.
							client.connect(btDevice, false);

							// Cleared once any connect call returns without throwing; a later
							// device's exception sets it again.
							noDevice = false;

							connectingBluetoothMac = btDevice.getAddress();

							Intent intent2 = new Intent("custom-receiver-consumer");
							intent2.putExtra("consumer_service",
									"authenticating_bluetooth");
							LocalBroadcastManager.getInstance(context)
									.sendBroadcast(intent2);

						}

					} catch (Exception e) {

						Log.e(TAG, "Failed Connect to any device");

						noDevice = true;

					}
				}
			} catch (Exception e) {

				e.printStackTrace();

				if (!ConsumerBackgroundService.isAuthenticated) {
					noDevice = true; 
				}
			}

			// Sent when no device matched, or when the last attempted device threw.
			if (noDevice) {
				Intent intent2 = new Intent("custom-receiver-consumer");
				Bundle bundle = new Bundle();
				bundle.putString("consumer_service", "no_nearby_valrovik");
				intent2.putExtras(bundle);
				LocalBroadcastManager.getInstance(context).sendBroadcast(
						intent2);

			}
		}

	}
	
	public void addListener(BluetoothListener listener) {
		this.listeners.add(listener);
	}
	
	public void removeListener(BluetoothListener listener) {
		this.listeners.remove(listener);
	}
}
