/*
 * Runs the provider side of the exchange on its own thread. The loop opens an insecure RFCOMM
 * server socket on the client's service UUID, accepts one connection at a time and reads a single
 * JSON request. It keeps each socket keyed by the request's email and hands the request to every
 * listener on a new thread. The reply comes later through sendBluetoothResponse, which removes
 * that socket, writes the error or Wi-Fi credentials and closes it. stopServer ends the loop by
 * clearing running and closing the server socket, which makes the blocking accept fail.
 */
package com.valrovik.component;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.valrovik.listner.BluetoothListener;
import com.valrovik.service.ProviderBackgroundService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * Listens for incoming Bluetooth connections, passes the received
 * requests to the listeners and sends the responses back to the clients.
 */
public class BluetoothServer extends Thread {
	
	private static final String TAG = "BluetoothServer";
	private static final String NAME_INSECURE = "BluetoothInsecure";
	private static final UUID MY_UUID_INSECURE = 
			UUID.fromString("8ce255c0-200a-11e0-ac64-0800200c9a66");
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothServerSocket bluetoothServerSocket;
	private List<BluetoothListener> listeners = new ArrayList<BluetoothListener>();
	/**
	 * Volatile so that the loop thread sees the write made by stopServer on another thread.
	 */
	private volatile boolean running = true;
	/**
	 * Sockets waiting for a reply, keyed by email; a second request with the same email replaces
	 * the stored socket.
	 */
	private Map<String, BluetoothSocket> bluetoothConnections = new HashMap<String, BluetoothSocket>();
	Context context;
	
	public BluetoothServer (Context context) {
		this.context = context;
	}
 
	/**
	 * Creates the socket only while the field is null, so one server socket serves every
	 * iteration. If listening fails, the field stays null, the accept call fails and the outer
	 * handler ends the loop.
	 */
	private void createBluetoothSocket() {
 
		if (bluetoothServerSocket == null) {
			
			try {
				bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				Log.i(TAG, "bluetoothserver socket started successfully :::::: " + bluetoothAdapter);
				bluetoothServerSocket = bluetoothAdapter.
						listenUsingInsecureRfcommWithServiceRecord(NAME_INSECURE, MY_UUID_INSECURE);
				Log.i(TAG, "bluetoothserver socket started successfully. bluetoothServerSocket : " + bluetoothServerSocket);
			} catch (IOException e) {
				
				e.printStackTrace();
			}
			
		}
	}
	 
	
	public void run() {
		while (running) {
			Log.i(TAG, "running : 1");
			try {
				createBluetoothSocket();
				System.out.println("bluetoothserver receive waiting for connection");
				 
				// Blocks until a client connects or stopServer closes the server socket.
				BluetoothSocket bluetoothSocket = bluetoothServerSocket.accept();
				System.out.println("bluetoothserver receive new connection from " + bluetoothSocket.getRemoteDevice().getName());
				byte[] buffer = new byte[1024];
				
				try {
					// The request must arrive in one read of at most 1024 bytes. On a closed
					// stream, read returns -1, the String constructor throws and the socket is
					// closed below.
					int read = bluetoothSocket.getInputStream().read(buffer);
					String genString = new String(buffer, 0, read);
					final JSONObject mainObject = new JSONObject(genString);
					Log.d(TAG, "Got data from client passData: " + mainObject.optString("action"));
					     
					String email = mainObject.getString("email");
					// The socket stays open so that sendBluetoothResponse can answer on it later.
					bluetoothConnections.put(email, bluetoothSocket);
					System.out.println("bluetoothConnections...");
					// Listeners run on a separate thread so the loop can go back to accept without
					// waiting for them.
					Thread messageThread = new Thread () {
							
						public void run() {
								
							for (BluetoothListener listener : listeners) {
								listener.blutoothServerOnClientConnect(mainObject);
							}
								
						}
					};
						
					messageThread.start();
						
					Log.i(TAG, "running : 2");
				} catch (Exception e) {
					 
					e.printStackTrace();
					try {
						bluetoothSocket.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				
				Log.i(TAG, "running : 3");
				 
			} catch (Exception e) {

				Log.e(TAG, "Exception 1 " + e.getMessage());
				// Any failure outside the per-client block, including accept failing after
				// stopServer, ends the thread.
				break;
			}
			
			Log.i(TAG, "running : 4");
			 
			
		}
		Log.i(TAG, "running : 5");
		 
		interrupt();
		Log.i(TAG, "running : 6");
	}
	
	public void sendBluetoothResponse (JSONObject message) {
		Log.d(TAG, "sendBluetoothResponse : " + message);
		BluetoothSocket socket;
		try {
			// The email is read from the first element of the data array, so the request must
			// carry it there as well.
			String myEmail = message.getJSONArray("data").getJSONObject(0).getString("email");
			// Removing the socket means each one is answered at most once. If none is stored, the
			// write fails and the generic handler logs it.
			socket = bluetoothConnections.remove(myEmail);
			String messageToSend = "";
			if (message.getString("action").equals("connection_error")) {
				messageToSend = "{'action':connection_error}";
				Log.i(TAG, "sendBluetoothResponse 2 :" + messageToSend);
			} else {
				// JSONObject.quote escapes the ssid and passkey. org.json also accepts the
				// single-quoted keys when the client parses this reply.
				messageToSend = "{'action':'wifi_auth', 'data':[{'ssid':" + 
						JSONObject.quote(ProviderBackgroundService.providerAuth.get("ssid")) + 
						", 'passkey':" + JSONObject.quote(ProviderBackgroundService.providerAuth.get("passkey")) + "}]}";
				Log.i(TAG, "bluetoothserver sending message : wifi_auth");
			}
			
			try {
				socket.getOutputStream().write(messageToSend.getBytes());
			} finally {
				// Closes the socket even when the write throws.
				socket.close();
			}
			
		} catch (JSONException e) {
			
			Log.e(TAG, "JSONException: " + e.getMessage());
		} catch (Exception e) {
			
			Log.e(TAG, "Exception: " + e.getMessage());
		}
		
	}
	
	public void addListener(BluetoothListener listener) {
		this.listeners.add(listener);
	}
	
	public void removeListener(BluetoothListener listener) {
		this.listeners.remove(listener);
	}
	
	/**
	 * Closing the server socket unblocks a pending accept, so the loop exits without waiting for
	 * another client.
	 */
	public void stopServer() {
		this.running = false;
		try {
			if (bluetoothServerSocket != null)
				bluetoothServerSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
