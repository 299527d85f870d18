/*
 * Drives the sharer's background service end to end against a local backend and Robolectric's
 * Bluetooth, Wi-Fi and notification shadows, with a real UDP socket acting as the consumer's
 * phone. Tests start the service, push WebSocket messages through the backend, connect a fake
 * device to the server socket captured by ListeningBluetoothAdapter, or send UDP pings to port
 * 9876. They then poll with await until a side effect shows: a recorded body, a toast, a broadcast
 * or a thread state. AsyncTasks run on a paused executor, so the helpers call background.runAll
 * where queued tasks must execute, and the main looper is idled by hand. Static state on the
 * service, ProvidersModel and the adapter shadow outlives a test, so setUp and tearDown reset what
 * they can.
 */
package com.valrovik.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrovik.TestBackend;
import com.valrovik.component.UDPSocketServer;
import com.valrovik.backend.BackendServer;
import com.valrovik.domain.User;
import com.valrovik.model.ProvidersModel;
import com.valrovik.model.SubscriberManager;
import com.valrovik.rest.RequestMethod;
import com.valrovik.rest.RestClient;
import com.valrovik.service.ProviderBackgroundService;
import com.valrovik.util.NetworkUtil;
import com.valrovik.view.ProviderActivity;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The sharer's side with consumers: Bluetooth authentication, UDP sessions, server messages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ListeningBluetoothAdapter.class)
public class SharerConsumerTest {

    private static final String SHARER = "bob@x.org", CONSUMER = "ann@x.org";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every AsyncTask is routed here in setUp and runs only when a test calls runAll, which pins
     * background requests in order relative to the assertions.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private BackendServer server;
    private ServiceController<ProviderBackgroundService> service;
    private ProviderActivity screen;
    private DatagramSocket consumer;

    @Before
    public void setUp() throws Exception {
        // Done first so that tasks created by the activity built below already land on the paused
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The captured socket is static, so a value left from the previous test would let
        // bluetoothOn's wait pass at once.
        ListeningBluetoothAdapter.listening = null;
        server = TestBackend.start();
        TestBackend.register(app, SHARER, "7700900123"); // stored: the sharer
        TestBackend.register(app, CONSUMER, "7700900456"); // known to the stand-in only
        screen = Robolectric.buildActivity(ProviderActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Some tests destroy the service themselves and null the field, so this runs only when it
        // is still live.
        if (service != null) service.destroy();
        if (consumer != null) consumer.close();
        server.stop();
        // shutdownNow discards tasks that never ran, so they cannot leak into the next test.
        background.shutdownNow();
    }

    @Test
    public void authenticatedConsumerGetsTheHotspotOverBluetooth() throws Exception {
        startSharing();
        BluetoothSocket link = connect(CONSUMER, "secret");

        // read blocks until the service writes its reply into the socket's output sink.
        JSONObject reply = new JSONObject(read(link));
        // The authentication request the service sends over the WebSocket carries the sharer's
        // email.
        assertTrue(server.lastBody("/websocket/authenticate_user").contains("\"email\":\"" + SHARER + "\""));
        assertEquals("wifi_auth", reply.getString("action"));
        JSONObject auth = reply.getJSONArray("data").getJSONObject(0);
        // The SSID sent to the consumer ends in _dasp, and both the SSID and the passkey match the
        // static providerAuth map the service keeps.
        assertTrue(auth.getString("ssid").endsWith("_dasp"));
        assertEquals(ProviderBackgroundService.providerAuth.get("ssid"), auth.getString("ssid"));
        assertEquals(ProviderBackgroundService.providerAuth.get("passkey"), auth.getString("passkey"));
        // Waits until a UDPSocketServer thread is blocked in receive, meaning the session port is
        // open before the toast and hotspot are checked.
        await(SharerConsumerTest::udpListening);
        idle();
        assertEquals("Sharer activated successfully", ShadowToast.getTextOfLatestToast());
        // Wi-Fi client mode is off once the hotspot is configured, and the access point
        // configuration carries the SSID sent to the consumer.
        assertFalse(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        assertEquals(auth.getString("ssid"), NetworkUtil.getWifiApConfiguration(app).SSID); // the hotspot set up
    }

    @Test
    public void consumerGetsConnectionErrorWhileTheWebSocketIsDown() throws Exception {
        // With the backend down at creation, the WebSocket connect fails and sets the static
        // webSocketFailed flag that the await watches.
        server.stop();
        service = Robolectric.buildService(ProviderBackgroundService.class,
                new Intent().putExtra("provider_act", "switch_on_hotspot")).create();
        await(() -> ProviderBackgroundService.webSocketFailed);
        server = TestBackend.start(); // REST back, the WebSocket retry is 30 s away
        TestBackend.register(app, SHARER, "7700900123");
        bluetoothOn();

        // Because the WebSocket is still down, the service answers the phone with connection_error
        // itself and sends no authenticate_user request to the backend.
        assertEquals("connection_error", new JSONObject(read(connect(CONSUMER, "secret"))).getString("action"));
        assertNull(server.lastBody("/websocket/authenticate_user"));
    }

    @Test
    public void pingsMakeASessionThatEndsOnTimeoutAndAtTheDataLimit() throws Throwable {
        new SubscriberManager(app).updateDataQuota("5000", "MB", "0"); // bytes
        // Registered before the service starts so the first session broadcast is caught; element 0
        // always holds the latest consumer map.
        Map<String, User>[] consumers = watchSessions();
        startService();
        // This test skips bluetoothOn, so the wakeup push is what brings the UDP server up.
        server.push(SHARER, "{\"action\":\"wakeup\",\"email\":\"" + SHARER + "\",\"data\":[]}");
        await(SharerConsumerTest::udpListening);

        // A ping reporting 1000 creates the session and is forwarded to the backend as wifi_data
        // 1000 in data_usage.
        ping(1000);
        await(() -> server.lastBody("/websocket/data_usage") != null);
        idle();
        assertTrue(shows("ann"));
        assertTrue(server.lastBody("/websocket/data_usage").contains("\"wifi_data\":1000"));
        // Notification 0 is the one checked for the connected-user title after the first ping.
        Notification note = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("User Connected", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The backend's history for the sharer should hold the session with the consumer's
        // nickname and the reported data.
        String history = new RestClient(app).execute(app.getString(com.valrovik.R.string.base_url)
                + "/rest/history/" + SHARER + "/1/0", RequestMethod.GET, null, 5000);
        assertTrue(history, history.contains("\"nickname\":\"ann\"") && history.contains("\"data\":1000"));

        // no ping for more than 15 s: the timer drops the consumer
        consumers[0].get(CONSUMER).setLastPingTime(System.currentTimeMillis() - 16000);
        // Waits for the disconnect that the service reports over the WebSocket once its timer sees
        // the stale ping time.
        await(() -> server.lastBody("/websocket/user_disconnected") != null);
        idle();
        assertTrue(server.lastBody("/websocket/user_disconnected").contains(CONSUMER));
        assertFalse(shows("ann"));

        ping(6000); // 1000 + 6000 bytes used, limit 5000
        // Idles inside the condition because the toast is posted to the main looper from the
        // service's own threads.
        await(() -> { idle(); return "Your data quota exceeded or expired".equals(ShadowToast.getTextOfLatestToast()); });
        // Runs the queued task that reports the exceeded limit to the backend before that body is
        // checked.
        background.runAll();
        assertTrue(server.lastBody("/rest/subscriber/" + SHARER).contains("data_limit_exceed"));
        // Running out of quota ends with the service stopping itself.
        assertEquals(ProviderBackgroundService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void serverMessagesUpdateSharersAndWakeTheHotspot() throws Exception {
        startSharing();
        server.push(SHARER, "{\"action\":\"add_sp\",\"email\":\"" + SHARER + "\",\"data\":[{\"ssid\":\"VR9_dasp\",\"passkey\":\"k9\"}]}");
        // add_sp stores the pushed SSID and passkey in ProvidersModel's static wifiData map, and
        // remove_sp then deletes that entry.
        await(() -> ProvidersModel.wifiData != null && "k9".equals(ProvidersModel.wifiData.get("VR9_dasp")));
        server.push(SHARER, "{\"action\":\"remove_sp\",\"email\":\"" + SHARER + "\",\"data\":[{\"ssid\":\"VR9_dasp\"}]}");
        await(() -> !ProvidersModel.wifiData.containsKey("VR9_dasp"));
        server.push(SHARER, "{\"action\":\"ping\",\"email\":\"" + SHARER + "\",\"data\":[]}");
        // A ping push is answered with a pong message over the WebSocket.
        await(() -> "pong".equals(server.lastBody("/websocket/pong")));
        // An error balance response is pushed before the wakeup, and the hotspot still comes up
        // afterwards.
        server.push(SHARER, "{\"action\":\"check_balance_response\",\"email\":\"" + SHARER + "\",\"data\":[{\"status\":\"error\"}]}");
        server.push(SHARER, "{\"action\":\"wakeup\",\"email\":\"" + SHARER + "\",\"data\":[]}");
        await(SharerConsumerTest::udpListening);
        idle();
        assertEquals(ProviderBackgroundService.providerAuth.get("ssid"), NetworkUtil.getWifiApConfiguration(app).SSID);
        assertEquals("Sharer activated successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void afterTheWebSocketRetriesRunOutTheScreenSaysTheConnectionFailed() throws Exception {
        server.stop();
        service = Robolectric.buildService(ProviderBackgroundService.class).create();
        await(() -> {
            // Each pass moves the main looper's clock forward by the 30 s retry delay, so the
            // retries run without real waiting until the failure toast appears.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // the retry delay
            return "Your internet connection failed".equals(ShadowToast.getTextOfLatestToast());
        });
        // the service's last try waits 5 s and connects once more: let it fail here, not on the next test's stand-in
        service.destroy();
        service = null;
        // 5.5 s covers the 5 s final attempt, with a margin, while this test's backend is still
        // stopped.
        Thread.sleep(5500);
    }

    /** A phone that hangs up before asking does not stop the Bluetooth server. */
    @Test
    public void aPhoneThatHangsUpDoesNotStopTheBluetoothServer() throws Exception {
        startSharing();
        // A first device connects and its input is closed at once, so the server's read on that
        // link ends without any request.
        BluetoothSocket gone = shadowOf(ListeningBluetoothAdapter.listening)
                .deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66"));
        shadowOf(gone).getInputStreamFeeder().close();
        BluetoothSocket link = connect(CONSUMER, "secret");
        await(() -> {
            try {
                // Polls the second link's output until the reply bytes arrive; an IOException from
                // available counts as not yet.
                return shadowOf(link).getOutputStreamSink().available() > 0; // never, if the server had stopped
            } catch (IOException e) {
                return false;
            }
        });
        assertEquals("wifi_auth", new JSONObject(read(link)).getString("action"));
    }

    /** A passkey with a space reaches the consumer whole. */
    @Test
    public void aPasskeyWithASpaceReachesTheConsumer() throws Exception {
        startSharing();
        // Overwrites the static passkey after sharing starts, so the reply built for the next
        // connection uses it.
        ProviderBackgroundService.providerAuth.put("passkey", "open sesame 42");
        JSONObject reply = new JSONObject(read(connect(CONSUMER, "secret")));
        assertEquals("open sesame 42", reply.getJSONArray("data").getJSONObject(0).getString("passkey"));
    }

    /** Stopping sharing closes the Bluetooth server's listening socket. */
    @Test
    public void stoppingSharingClosesTheBluetoothServerSocket() throws Exception {
        startSharing();
        service.destroy();
        service = null;
        try {
            // accept on the closed server socket is expected to throw "Socket closed"; returning
            // normally reaches fail().
            ListeningBluetoothAdapter.listening.accept(1);
            fail();
        } catch (IOException e) {
            assertEquals("Socket closed", e.getMessage());
        }
    }

    /** The sharer's UDP port is taken: the server ends, so a new one can be made. */
    @Test
    public void udpServerWhosePortIsTakenEnds() throws Exception {
        // Binding 9876 first makes the UDPSocketServer's own bind fail; try-with-resources frees
        // the port afterwards.
        try (DatagramSocket taken = new DatagramSocket(9876)) {
            UDPSocketServer udp = new UDPSocketServer(app);
            udp.start();
            // Gives the thread two seconds to end on its own; alive is read before stopServer so
            // the stop call cannot affect the result.
            udp.join(2000);
            boolean alive = udp.isAlive();
            udp.stopServer();
            assertFalse(alive);
        }
    }

    // ---- the device and the consumer ----

    private void startService() {
        service = Robolectric.buildService(ProviderBackgroundService.class,
                new Intent().putExtra("provider_act", "switch_on_hotspot")).create();
        // The login message on the WebSocket marks the point where the service has connected.
        await(() -> server.lastBody("/websocket/login") != null);
    }

    /** switch_on_hotspot up to the Bluetooth server listening (the start of sharing). */
    private void startSharing() {
        startService();
        bluetoothOn();
    }

    private void bluetoothOn() {
        // Calls onStartCommand with the intent given at build time, then runAll executes the tasks
        // it queued.
        service.startCommand(0, 1);
        background.runAll();
        // Robolectric does not announce adapter state changes by itself, so the test broadcasts
        // STATE_ON for the service to see Bluetooth come on.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        background.runAll(); // PUT /rest/subscriber/<email>
        idle();
        // Done once the service has opened its listening socket, which the adapter shadow
        // captures.
        await(() -> ListeningBluetoothAdapter.listening != null);
    }

    /** A consumer's phone connects and asks, as BluetoothClient does. */
    private BluetoothSocket connect(String email, String password) throws Exception {
        // Connects a device with a fixed address to the captured server socket, then feeds the
        // request into that socket's input the way the phone would write it.
        BluetoothSocket socket = shadowOf(ListeningBluetoothAdapter.listening)
                .deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        // Built by hand with email and password inserted unescaped, so neither may contain a
        // quote.
        String ask = "{\"action\":\"authenticate_user\",\"email\":\"" + email + "\",\"data\":[{\"email\":\"" + email
                + "\",\"password\":\"" + password + "\"}]}";
        shadowOf(socket).getInputStreamFeeder().write(ask.getBytes());
        shadowOf(socket).getInputStreamFeeder().flush();
        return socket;
    }

    private String read(BluetoothSocket socket) throws Exception {
        byte[] buffer = new byte[1024];
        // A single read of at most 1024 bytes returns whatever the service wrote first, up to that
        // size.
        return new String(buffer, 0, shadowOf(socket).getOutputStreamSink().read(buffer));
    }

    private void ping(long usage) throws Exception {
        // One client socket is reused, so every ping comes from the same local port.
        if (consumer == null) consumer = new DatagramSocket();
        byte[] ping = ("{\"action\":1,\"email\":\"" + CONSUMER + "\",\"nickname\":\"ann\",\"usage\":" + usage + "}").getBytes();
        // Sent to loopback port 9876, where the UDPSocketServer listens.
        consumer.send(new DatagramPacket(ping, ping.length, InetAddress.getLoopbackAddress(), 9876));
    }

    /** A UDPSocketServer thread waits in DatagramSocket.receive (probing by binding 9876 could make its bind fail). */
    private static boolean udpListening() {
        // Scans every live thread's stack for a UDPSocketServer thread that is currently inside
        // DatagramSocket.receive.
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey() instanceof UDPSocketServer
                && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().equals("java.net.DatagramSocket")
                        && f.getMethodName().equals("receive")));
    }

    /** The live consumer map the service broadcasts with every session event. */
    @SuppressWarnings("unchecked")
    private Map<String, User>[] watchSessions() {
        // A one-element array lets the anonymous receiver store a value that the test reads later.
        final Map<String, User>[] latest = new Map[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each session broadcast replaces the held map, so element 0 is the latest; it
                // stays null until the first broadcast.
                latest[0] = (Map<String, User>) intent.getSerializableExtra("consumers");
            }
        }, new IntentFilter("custom-receiver-provider-session"));
        return latest;
    }

    private boolean shows(String text) {
        return shows(screen.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        // Matches a TextView's whole text exactly, not a substring.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unlike waitFor in the other tests, this fails the test after 10 s and never idles the main
     * looper, so callers that need UI work idle inside the condition.
     */
    private static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
