/*
 * Runs a background thread that receives UDP datagrams on port 9876, parses each one as a JSON
 * object, records the sender's address under its "email" field the first time that email appears,
 * and passes the object to every registered listener. startConnection starts the thread, and run
 * creates the socket and the consumer map, so removeConsumer and sendData by email rely on run
 * having done so. stopServer clears the running flag and closes the socket, which makes a blocked
 * receive throw so the loop can end.
 */
package com.valrovik.component;

import android.content.Context;
import android.util.Log;

import com.valrovik.domain.ConsumerUdpData;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UDPSocketServer extends Thread {

	private static final String TAG = "UDPSocketServer";

	/**
	 * Volatile so that the false written by stopServer on another thread is seen by the receive
	 * loop in run.
	 */
	private volatile boolean running = true;

	Context context;

	private JSONArray consumersList;

	/**
	 * Keyed by email; actionHandler adds an entry only when none exists, so the first address seen
	 * for an email is kept until removeConsumer drops it.
	 */
	private Map<String, ConsumerUdpData> connectedConsumers;

	DatagramSocket serverSocket;

	/**
	 * Give classes the capability to register listeners
	 * 
	 */
	private List<UdpServerSocketListener> listeners = new ArrayList<UdpServerSocketListener>();

	/**
	 * 
	 * Interface definition for a callback to be invoked when data is received
	 * from a client
	 * 
	 */
	public interface UdpServerSocketListener {

		/**
		 * Called on the server thread for each parsed datagram; if one listener throws, the
		 * exception is printed and the remaining listeners are still called.
		 */
		public void udpServerOnMessage(JSONObject json) throws Exception;

	}

	public UDPSocketServer(Context context) {
		this.context = context;
	}

	public void startConnection() {
		start();
	}

	@Override
	public void run() {

		try {

			// If binding fails, the thread returns before the loop and the consumer map stays
			// null.
			serverSocket = new DatagramSocket(9876);
			consumersList = new JSONArray();
			connectedConsumers = new HashMap<String, ConsumerUdpData>();
		} catch (SocketException e1) {

			e1.printStackTrace();
			return;
		}

		// One 1024-byte buffer serves every packet, so a longer datagram is cut to its first 1024
		// bytes.
		byte[] receiveData = new byte[1024];

		while (running) {
			try {

				DatagramPacket receivePacket = new DatagramPacket(receiveData,
						receiveData.length);
				serverSocket.receive(receivePacket);

				// From the first packet on, each receive waits at most 10000 ms and then throws
				// SocketTimeoutException, so the loop checks running again regularly.
				serverSocket.setSoTimeout(10000);

				// Offset and length limit decoding to this packet's bytes and leave out anything
				// an earlier, longer packet left in the shared buffer.
				String sentence = new String(receivePacket.getData(),
						receivePacket.getOffset(), receivePacket.getLength());
				Log.i(TAG, "RECEIVED: " + sentence.toString());
				// Malformed or incomplete JSON throws here and is caught by the generic handler
				// below, so the loop goes on to the next packet.
				actionHandler(sentence, receivePacket.getAddress());

			} catch (SocketTimeoutException e) {
				// timeout exception.
				Log.i(TAG, "SocketTimeoutException : " + e.getMessage());
			} catch (SocketException e) {
				Log.i(TAG, "SocketException : " + e.getMessage());
			} catch (IOException e) {

				e.printStackTrace();
			} catch (Exception e) {

				e.printStackTrace();
			}

		}

	}

	/**
	 * 
	 * @param data
	 * @param inetAddress
	 * @throws JSONException
	 */
	private void actionHandler(String data, InetAddress inetAddress)
			throws JSONException {

		// The message must hold an int "action" and a string "email"; if either is missing,
		// JSONException is thrown before the map or any listener is touched.
		JSONObject jsonObject = new JSONObject(data);

		int action = jsonObject.getInt("action");
		String email = jsonObject.getString("email");

		Log.d(TAG, "received action " + action + " from consumer " + email);

		// Add new consumer to udpData list
		if (!connectedConsumers.containsKey(email)) {
			connectedConsumers.put(email, new ConsumerUdpData(inetAddress));
		}

		for (UdpServerSocketListener e : listeners) {

			try {
				e.udpServerOnMessage(jsonObject);
			} catch (Exception e1) {

				e1.printStackTrace();
			}
		}

	}

	/**
	 * @param email
	 */
	public void removeConsumer(String email) {
		connectedConsumers.remove(email);
	}

	/**
	 * 
	 * @param email
	 * @param data
	 */
	public void sendData(String email, String data) {
		sendData(data, connectedConsumers.get(email).getInetAddress());

	}

	/**
	 * 
	 * @param data
	 * @param inetAddress
	 */
	public void sendData(String data, InetAddress inetAddress) {

		try {
			Log.d(TAG, "inetAddress : " + inetAddress + "data : " + data);

			// Each call opens and closes its own socket and targets port 9876, the same port run
			// binds.
			DatagramSocket clientSocket = new DatagramSocket();

			byte[] sendData = data.getBytes();

			DatagramPacket sendPacket = new DatagramPacket(sendData,
					sendData.length, inetAddress, 9876);

			try {
				clientSocket.send(sendPacket);
			} finally {
				clientSocket.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param e
	 */
	public void addListener(UdpServerSocketListener e) {
		listeners.add(e);

	}

	/**
	 * 
	 * @param e
	 */
	public void removeListener(UdpServerSocketListener e) {
		listeners.remove(e);
	}

	public List<UdpServerSocketListener> getListeners() {
		// Returns the live list, so changes made through it alter which listeners actionHandler
		// calls.
		return listeners;
	}

	public void stopServer() {
		running = false;

		if (serverSocket != null)
			serverSocket.close();
	}

}
