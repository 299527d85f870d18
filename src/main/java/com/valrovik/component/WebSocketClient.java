/*
 * Wraps a Java-WebSocket client in a thread whose run() connects and then blocks on a latch until
 * the socket closes or disconnect() is called. Each library callback is passed to the registered
 * listeners in list order. send() works only while the socket is open.
 */
package com.valrovik.component;

import android.util.Log;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.handshake.ServerHandshake;

/**
 * The server's WebSocket, on its own thread: start() connects and the thread lives while the
 * connection is open. The protocol is handed to Java-WebSocket; an http(s) URI is taken as ws(s).
 */
public class WebSocketClient extends Thread {

	private static final String TAG = "WebSocketClient";

	private org.java_websocket.client.WebSocketClient client;

	/**
	 * Released by onClose or disconnect(); that release is what lets run() and the thread finish.
	 */
	private final CountDownLatch closed = new CountDownLatch(1);

	/**
	 * Give classes the capability to register listeners
	 */
	private List<WebSocketListener> listeners = new CopyOnWriteArrayList<WebSocketListener>();

	public interface WebSocketListener {

		public void webSocketOnConnect();

		public void webSocketOnMessage(String message);

		public void webSocketOnMessage(byte[] data);

		public void webSocketOnDisconnect(int code, String reason);

		public void webSocketOnError(Exception error);
	}

	public WebSocketClient(URI uri, Map<String, String> extraHeaders) {
		URI wsUri = URI.create(uri.toString().replaceFirst("^http", "ws"));
		client = new org.java_websocket.client.WebSocketClient(wsUri, extraHeaders) {

			@Override
			public void onOpen(ServerHandshake handshake) {
				for (WebSocketListener l : listeners) {
					l.webSocketOnConnect();
				}
			}

			@Override
			public void onMessage(String message) {
				for (WebSocketListener l : listeners) {
					l.webSocketOnMessage(message);
				}
			}

			@Override
			public void onMessage(ByteBuffer bytes) {
				// Copies just the remaining bytes, from position to limit, so listeners get a
				// plain array of the message.
				byte[] data = new byte[bytes.remaining()];
				bytes.get(data);
				for (WebSocketListener l : listeners) {
					l.webSocketOnMessage(data);
				}
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				closed.countDown();
				for (WebSocketListener l : listeners) {
					l.webSocketOnDisconnect(code, reason);
				}
			}

			@Override
			public void onError(Exception ex) {
				// a failed connection also ends here
				for (WebSocketListener l : listeners) {
					l.webSocketOnError(ex);
				}
			}
		};
	}

	@Override
	public void run() {
		try {
			// connectBlocking returns false when the connection fails; the thread then ends at
			// once, and listeners learn of it through onError.
			if (client.connectBlocking()) {
				closed.await();
			}
		} catch (InterruptedException e) {
			for (WebSocketListener l : listeners) {
				l.webSocketOnError(e);
			}
		}
	}

	public void send(String data) {
		// Messages sent before the open or after the close are logged and lost, not queued.
		if (client.isOpen()) {
			client.send(data);
		} else {
			Log.w(TAG, "not connected, dropped : " + data);
		}
	}

	public void disconnect() {
		client.close();
		// Counting down here too releases run() without waiting for the library's onClose; a
		// second countDown has no further effect.
		closed.countDown();
	}

	public void addListener(WebSocketListener l) {
		listeners.add(l);
	}

	public void removeListener(WebSocketListener l) {
		listeners.remove(l);
	}
}
