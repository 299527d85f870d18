package com.valrovik.component;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.valrovik.domain.Subscriber;
import com.valrovik.model.SubscriberManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connects to a nearby Bluetooth device, sends the subscriber's
 * credentials and passes the reply back to a Handler.
 */
public class BluetoothClient {

	// Debugging
	public Context context;
	private static final String TAG = "BluetoothClient";
	private static final boolean D = true;

	// UUIDs for secure and insecure connections
	private static final UUID MY_UUID_INSECURE = UUID
			.fromString("8ce255c0-200a-11e0-ac64-0800200c9a66");

	// Member fields
	private int mState;
	private Handler mHandler;
	private ConnectThread mConnectThread;
	static int threadCount;

	// Message types
	public static final int MESSAGE = 4;

	// Constants that indicate the current connection state
	public static final int STATE_NONE = 0; // we're doing nothing
	public static final int STATE_LISTEN = 1; // now listening for incoming
												// connections
	public static final int STATE_CONNECTING = 2; // now initiating an outgoing
													// connection
	public static final int STATE_CONNECTED = 3; // now connected to a remote
													// device

	/**
	 * Constructor. Prepares a new Bluetooth client.
	 * 
	 * @param context
	 *            The Context used for broadcasts and subscriber data
	 * @param handler
	 *            A Handler to send received messages back to
	 */
	public BluetoothClient(Context context, Handler handler) {
		mState = STATE_NONE;
		mHandler = handler;
		this.context = context;
	}

	/**
	 * Set the current state of the connection
	 * 
	 * @param state
	 *            An integer defining the current connection state
	 */
	private synchronized void setState(int state) {
		if (D)
			Log.d(TAG, "setState() " + mState + " -> " + state);
		mState = state;
	}

	 
	public synchronized void connect(BluetoothDevice device,
			boolean secure) { 
		if (D)
			Log.d(TAG, "connect to: " + device);  
		if (D)
			Log.d(TAG, "mState: " + mState); 
		if (mState == STATE_CONNECTING) { 
			if (D)
				Log.d(TAG, "mState: 11 , STATE_CONNECTING");
			if (D)
				Log.d(TAG, "mConnectThread" + mConnectThread);
			if (mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}    
		} 
		 
		mConnectThread = new ConnectThread(device, secure);
		try { 

			synchronized (mConnectThread) {
				mConnectThread.start();
				setState(STATE_CONNECTING);
				mConnectThread.wait(2000);
			} 
			
		}  catch (InterruptedException e) {
			Log.e(TAG, "Failed to connect to bluetooth socket");
			Log.i(TAG, "threadCount : " + threadCount + ", devicesCount" + BluetoothConnectivityReceiver.devicesCount);
			threadCount++;
			
			 
			if (threadCount >= BluetoothConnectivityReceiver.devicesCount) {
				
				Intent intent = new Intent("custom-receiver-consumer");
				intent.putExtra("consumer_service", "bluetooth_socket_failed");
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				
			}
			
		}
	}

	/**
	 * This thread runs while attempting to make an outgoing connection with a
	 * device. It runs straight through; the connection either succeeds or
	 * fails.
	 */
	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;
		private String mSocketType;
		private int read = 0;

		public ConnectThread(BluetoothDevice device, boolean secure) {
			mmDevice = device;
			BluetoothSocket tmp = null;
			mSocketType = secure ? "Insecure" : "Insecure";

			// Get a BluetoothSocket for a connection with the
			// given BluetoothDevice
			try { 
				Log.i(TAG, "Creating insecure connection");
				tmp = mmDevice
						.createInsecureRfcommSocketToServiceRecord(MY_UUID_INSECURE);
			} catch (IOException e) {
				Log.e(TAG, "Socket Type: " + mSocketType + "create() failed", e);
			}
			mmSocket = tmp;
			Log.i(TAG, "Creating insecure connection mmSocket : " + mmSocket);
		}

		public void run() {
			Log.i(TAG, "BEGIN mConnectThread SocketType:" + mSocketType);
			setName("ConnectThread" + mSocketType);

			// Make a connection to the BluetoothSocket
			try {
				// This is a blocking call and will only return on a
				// successful connection or an exception
				mmSocket.connect(); 
				Log.i(TAG, "Connected.....");
			} catch (Exception e) { 
				
				threadCount++;
				Log.i(TAG, "threadCount : " + threadCount + ", devicesCount" + BluetoothConnectivityReceiver.devicesCount);
				Log.e(TAG, "IOException::::: " + e.getLocalizedMessage());
				
				if (threadCount >= BluetoothConnectivityReceiver.devicesCount) {
					Intent intent = new Intent("custom-receiver-consumer");
					intent.putExtra("consumer_service", "bluetooth_socket_failed");
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
					
					cancel();
				}
				else {
					cancel();
				}
				return;
			}

			// Reset the ConnectThread because we're done
			synchronized (BluetoothClient.this) {
				mConnectThread = null;
			}
			
			JSONObject passData = new JSONObject();
			Subscriber subscriber = new SubscriberManager(context).getSubscriber();
			try {
				passData.put("email", subscriber.getEmail());
				passData.put("password", subscriber.getPassword());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			JSONArray data = new JSONArray();
			data.put(passData);
			
			JSONObject main = new JSONObject(); 
			try {
				main.put("action", "authenticate_user");  
				main.put("email", passData.get("email"));
				main.put("data", data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			String msg = "";
 
			try {

				
				msg = main.toString();
				mmSocket.getOutputStream().write(msg.getBytes());
 
				Log.i(TAG, "Send MSG :: " + msg.length() + " bytes");

				final byte buffer[] = new byte[1024];

				final InputStream in = mmSocket.getInputStream();

				// Read the reply on a separate thread so it can be timed out
				Thread readThread = new Thread(new Runnable() {
					public void run() {
						try { 
							read = in.read(buffer);

						} catch (IOException e1) {
							e1.printStackTrace(); 
							threadCount++;
							Log.i(TAG, "threadCount : " + threadCount + ", devicesCount" + BluetoothConnectivityReceiver.devicesCount);
							
							
							if (threadCount >= BluetoothConnectivityReceiver.devicesCount) {
								
								Intent intent = new Intent("custom-receiver-consumer");
								intent.putExtra("consumer_service", "bluetooth_socket_failed");
								LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
								
								cancel();
							}
						}
					}
				});

				synchronized (readThread) {
					readThread.start();
					try {
						readThread.wait(2000);
						if (readThread.isAlive()) {
							System.out
									.println("closing socket due to buffer read timeout");
							in.close();
							System.out.println("Timeout exceeded!");
							
							threadCount++;
							Log.i(TAG, "threadCount : " + threadCount + ", devicesCount" + BluetoothConnectivityReceiver.devicesCount);
							
							
							if (threadCount >= BluetoothConnectivityReceiver.devicesCount) {
								Intent intent = new Intent("custom-receiver-consumer");
								intent.putExtra("consumer_service", "bluetooth_socket_failed");
								LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
							}
							cancel();
							return;
						}
					} catch (InterruptedException e) {
						throw new InterruptedException(e.getLocalizedMessage());
					}
				}

				Message gtMsg = mHandler.obtainMessage(1);
				Bundle bundle = new Bundle();
				bundle.putString(BluetoothConnectivityReceiver.READ_MESSAGE,
						new String(buffer, 0, read));
				gtMsg.setData(bundle);
				mHandler.sendMessage(gtMsg);

				this.cancel();

			} catch (Exception e) {
				e.printStackTrace();  
				threadCount++;
				Log.i(TAG, "threadCount : " + threadCount + ", devicesCount" + BluetoothConnectivityReceiver.devicesCount);
				
				
				if (threadCount >= BluetoothConnectivityReceiver.devicesCount) {
					Intent intent = new Intent("custom-receiver-consumer");
					intent.putExtra("consumer_service", "bluetooth_socket_failed");
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				}
				this.cancel();
			}
		}

		public void cancel() {
			try {
				Log.i(TAG, "Closing bluetooth socket");
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connect " + mSocketType + " socket failed", e);
			}
		}
	}
}
