/*
 * Tests the consumer side of joining a sharer: ConsumerActivity's switch, Bluetooth discovery and
 * authentication, joining the sharer's Wi-Fi, the UDP link on port 9876, and usage counting. The
 * activity only asks for ConsumerBackgroundService to be started. deliver() takes each such
 * request carrying a given consumer_service message and runs it on one ServiceController.
 * serviceStopped() destroys the service once the app asks to stop it. ShadowSharerPhone makes
 * found devices hand out a socket the test prepared. Time moves only through pass(), and settle()
 * idles every live looper so work posted between threads runs.
 */
package com.valrovik.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valrovik.R;
import com.valrovik.TestBackend;
import com.valrovik.backend.BackendServer;
import com.valrovik.component.UDPSocketClient;
import com.valrovik.consumer.view.ConsumerActivity;
import com.valrovik.domain.Subscriber;
import com.valrovik.model.SubscriberManager;
import com.valrovik.service.ConsumerBackgroundService;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

/** ConsumerActivity's switch, the sharer found over Bluetooth, its Wi-Fi and UDP. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsumerConnectTest.ShadowSharerPhone.class)
public class ConsumerConnectTest {

    /** A phone nearby; the RFCOMM socket the consumer opens to it is the sharer's end the test holds. */
    @Implements(BluetoothDevice.class)
    public static class ShadowSharerPhone extends ShadowBluetoothDevice {
        /**
         * Replaced by every sharerAnswering call. A device whose own is unset returns whichever
         * socket was prepared last.
         */
        static BluetoothSocket socket;
        BluetoothSocket own; // this phone's end, when several phones answer

        /**
         * A device's own socket takes precedence. This lets one test give two devices different
         * sockets while other devices share the static one.
         */
        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
            return own != null ? own : socket;
        }
    }

    /** What the sharer's BluetoothServer answers an authenticated consumer. */
    private static final String WIFI_AUTH = "{'action':'wifi_auth', 'data':[{'ssid':ann1_dasp, 'passkey':k3yk3yk3y}]}";

    private BackendServer server;
    private Application app;
    private WifiManager wifi;
    private ActivityController<ConsumerActivity> screenController;
    private ConsumerActivity screen;
    /**
     * Created by the first deliver() and cleared by serviceStopped(), so tearDown destroys it only
     * if it is still alive.
     */
    private ServiceController<ConsumerBackgroundService> service;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        app = RuntimeEnvironment.getApplication();
        wifi = app.getSystemService(WifiManager.class);
        TestBackend.register(app, "ann@x.org", "7700900123");
        // Bluetooth is switched on in the shadow before the screen is built, so the switch can
        // start discovery.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Built after ann is registered, so the subscriber the screen and service read is already
        // stored.
        screenController = Robolectric.buildActivity(ConsumerActivity.class).setup();
        screen = screenController.get();
    }

    @After
    public void tearDown() {
        screenController.destroy(); // its LocalBroadcastManager receivers outlive the test
        if (service != null) {
            service.destroy();
        }
        server.stop();
    }

    @Test
    public void connectsToTheSharerAndCountsUsageUntilTheFreePackageIsUsedUp() throws Exception {
        // The counters start non-zero, so only bytes counted after the connection show as usage.
        // Right after connecting the screen therefore reads "0 B".
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(500);
        connectToSharer();

        assertEquals("0 B", text(R.id.txtData));

        // 5 s later the traffic since the connection is counted and shown
        ShadowTrafficStats.setTotalRxBytes(1000 + 1_500_000);
        ShadowTrafficStats.setTotalTxBytes(500 + 500_000);
        // After 5 s, 1,500,000 received plus 500,000 sent since connecting make 2,000,000 bytes.
        // That is shown as "2 MB" and stored as usage; the sent total stays at 500,500 from here
        // on.
        pass(5);
        assertEquals("Connected To : ", text(R.id.txtConnectedTo));
        assertEquals("2 MB", text(R.id.txtData));
        assertTrue(text(R.id.txtElTime).startsWith("00:00:"));
        assertEquals("2000000", subscriber().getConsumerDataPkgUsage());

        // 16 MB of the free 15 MB: disconnected, and the free package is stored again
        ShadowTrafficStats.setTotalRxBytes(1000 + 15_500_000);
        // Received bytes since connecting are now 15,500,000, plus 500,000 sent, giving
        // 16,000,000. That exceeds the 15,000,000 of free data, so this 5 s tick ends the session.
        pass(5);
        assertEquals("Connection closed. Your data limit exceeded or expired. Please recharge.",
                ShadowToast.getTextOfLatestToast());
        assertFalse(toggle().isChecked());
        // The connected-to panel is taken out of the view tree, not just hidden.
        assertNull(screen.findViewById(R.id.txtConnectedTo));
        assertTrue(serviceStopped());
        Subscriber s = subscriber();
        // Package id 0 with 15,000,000 bytes and usage 0 is the state checked before connecting in
        // connectToSharer.
        assertEquals("0", s.getConsumerDataPkgId());
        assertEquals("15000000", s.getConsumerDataPkgData());
        assertEquals("0", s.getConsumerDataPkgUsage());

        // switch on, then off: switch_off_consumer stops the service
        toggle().performClick();
        // Each click only requests the service; deliver() hands the matching message over. The off
        // message makes the service ask to be stopped.
        deliver("switch_on_consumer");
        toggle().performClick();
        deliver("switch_off_consumer");
        assertTrue(serviceStopped());
        assertEquals("Connect to Valrovik", status());
    }

    @Test
    public void retriesWhenNoSharerIsFoundAndGivesUpAfterFifteenRetries() throws Exception {
        toggle().performClick();
        deliver("switch_on_consumer");

        // a sharer is found but its Bluetooth socket fails: retried after 3 s
        discover(sharerAnswering(null));
        // Bluetooth failures are retried after 3 s. The retry shows the toast and asks for the
        // service again with switch_on_consumer.
        pass(3);
        assertTrue(ShadowToast.showedToast("Couldn't find wifyers. Retrying to connect."));
        deliver("switch_on_consumer");

        // authenticated, but its Wi-Fi is not in the scan: service stopped, retried after 60 s
        discover(sharerAnswering(WIFI_AUTH));
        // The queued WIFI_AUTH reply lets authentication succeed and yields the wifi_auth_data
        // request. The empty scan that follows lacks ann1_dasp.
        deliver("wifi_auth_data");
        shadowOf(wifi).setScanResults(Collections.<ScanResult>emptyList());
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        settle();
        assertTrue(serviceStopped());
        // Cleared so the next check sees only a toast shown during the 60 s wait.
        ShadowToast.reset();
        pass(60);
        assertTrue(ShadowToast.showedToast("Couldn't find wifyers. Retrying to connect."));
        deliver("switch_on_consumer");

        // nobody in range: retried every 60 s up to 15 retries, then the consumer gives up
        for (int failure = 3; failure <= 15; failure++) {
            discover();
            pass(60);
            deliver("switch_on_consumer");
        }
        discover();
        assertEquals("Couldn't find nearby wifyers", ShadowToast.getTextOfLatestToast());
        assertFalse(toggle().isChecked());
        assertEquals("Connect to Valrovik", status());
        assertTrue(serviceStopped());
        pass(60);
        // Another minute brings no start request, so no retry is left pending once the consumer
        // has given up.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void sharerThatLostItsDataIsDroppedAndTheConsumerRetries() throws Exception {
        connectToSharer();

        // Action 3 naming the joined SSID is sent over UDP as the sharer would send it. The
        // service handles it on its own thread, so the loop polls for the stop request for up to 5
        // s of real time, settling loopers each turn.
        udp(new JSONObject().put("action", 3).put("ssid", "ann1_dasp"));
        long deadline = System.currentTimeMillis() + 5000;
        while (!serviceStopped()) {
            assertTrue("no remove_network", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
            settle();
        }
        // The sharer's network that was saved while joining is removed again.
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The first notification posted must carry the sharer-data title as its EXTRA_TITLE.
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Sharer dosen't have proper data connection.", n.extras.getString(Notification.EXTRA_TITLE));

        pass(60);
        assertTrue(ShadowToast.showedToast("Sharer connection failed. Retrying to connect."));
        deliver("switch_on_consumer");
    }

    /** Two sharers found, neither reachable; the round's failures are counted together. */
    @Test
    public void retriesWhenNoneOfSeveralSharersCanBeReached() throws Exception {
        toggle().performClick();
        deliver("switch_on_consumer");

        // Both devices have no own socket, so both return the last one prepared, which is closed.
        // The round still produces one retry toast after 3 s and one new start request.
        discover(sharerAnswering(null), sharerAnswering(null));
        pass(3);
        assertTrue(ShadowToast.showedToast("Couldn't find wifyers. Retrying to connect."));
        deliver("switch_on_consumer");
    }

    /** A sharer that stays silent past the 2 s timeout does not fail the round while another answers. */
    @Test
    public void aSilentSharerDoesNotFailTheOneThatAnswers() throws Exception {
        toggle().performClick();
        deliver("switch_on_consumer");
        // The empty reply leaves this socket open with nothing to read. Pinning it as own keeps it
        // on the silent device before the next call replaces the static socket for the answering
        // one.
        BluetoothDevice silent = sharerAnswering("");
        Shadow.<ShadowSharerPhone>extract(silent).own = ShadowSharerPhone.socket;
        BluetoothDevice answering = sharerAnswering(WIFI_AUTH);
        // blockConnect holds the answering device's connect while the silent read is under way.
        // The loop waits until the consumer closes the silent socket after its read timeout.
        // Releasing the connect then lets the answer through to wifi_auth_data.
        shadowOf(ShadowSharerPhone.socket).blockConnect();
        discover(silent, answering);
        long deadline = System.currentTimeMillis() + 5000;
        while (Shadow.<ShadowSharerPhone>extract(silent).own.isConnected()) { // until its read timed out
            assertTrue("still reading", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
        settle();
        shadowOf(ShadowSharerPhone.socket).unblockConnect();
        deliver("wifi_auth_data");
    }

    /** A saved network the phone joins instead of the sharer's is left saved. */
    @Test
    public void joiningAnotherNetworkKeepsTheUsersSavedNetworks() throws Exception {
        // A network saved before the test, in WifiConfiguration's quoted SSID form; its id from
        // addNetwork is what the joined connection reports.
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"home\"";
        int homeId = wifi.addNetwork(home);
        toggle().performClick();
        deliver("switch_on_consumer");
        discover(sharerAnswering(WIFI_AUTH));
        deliver("wifi_auth_data");
        // The phone reports completing a join to home rather than ann1_dasp. Afterwards the first
        // saved network must still be home.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(info).setNetworkId(homeId);
        shadowOf(wifi).setConnectionInfo(info);
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.COMPLETED));
        settle();
        assertEquals("\"home\"", wifi.getConfiguredNetworks().get(0).SSID);
    }

    /** The consumer's UDP port is taken: the client ends, so a new one can be made. */
    @Test
    public void udpClientWhosePortIsTakenStops() throws Exception {
        // The client's address is loopback, and the test's socket holds port 9876 for the whole
        // block, so the client cannot bind it. join(2000) waits up to 2 s for it to end.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        try (DatagramSocket taken = new DatagramSocket(9876)) {
            UDPSocketClient udp = new UDPSocketClient(app);
            udp.startConnection();
            udp.join(2000);
            assertFalse(udp.isRunning());
        }
    }

    /** Switched off while the UDP client still waits for DHCP. */
    @Test
    public void udpClientStopsBeforeItHasASocket() {
        // Without a Wi-Fi address the client is still waiting. stopServer must still report true,
        // although no socket was ever made.
        UDPSocketClient udp = new UDPSocketClient(app); // Wi-Fi has no address yet
        udp.startConnection();
        assertTrue(udp.stopServer());
    }

    /** Fault: the sharer-mode check read "wifyerhotspot" where nothing writes it. */
    @Test
    public void refusesToConnectWhileSharing() {
        // Storing "true" under "wifyerhotspot" marks sharer mode. The switch must then refuse,
        // stay off and start no service.
        app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putString("wifyerhotspot", "true").commit();
        toggle().performClick();
        assertEquals("Oops, you are still in sharer mode. Please uncheck valrovik sharing to continue",
                ShadowToast.getTextOfLatestToast());
        assertFalse(toggle().isChecked());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** connection_error counted no retry, so the consumer retried every minute forever. */
    @Test
    public void givesUpAfterFifteenConnectionErrors() {
        // No message is delivered to the service; each connection_error broadcast counts a
        // failure, and the 60 s pass lets its retry come due. Fifteen are retried. The sixteenth
        // shows the final toast and turns the switch off.
        toggle().performClick();
        Intent error = new Intent("custom-receiver-consumer").putExtra("consumer_service", "connection_error");
        for (int failure = 1; failure <= 15; failure++) {
            LocalBroadcastManager.getInstance(app).sendBroadcast(error);
            pass(60);
        }
        LocalBroadcastManager.getInstance(app).sendBroadcast(error);
        settle();
        assertEquals("Provider dosen't have proper internet connection", ShadowToast.getTextOfLatestToast());
        assertFalse(toggle().isChecked());
    }

    /** A second UDP connection in the service's life started its event thread again. */
    @Test
    public void udpClientConnectingAgainKeepsItsEventThread() {
        // Two connects on one created service must not throw. The controller is kept in the field
        // so tearDown destroys it.
        service = Robolectric.buildService(ConsumerBackgroundService.class).create();
        service.get().udpClientOnConnect();
        service.get().udpClientOnConnect();
    }

    /** Connecting up to the sharer's pong: switch, Bluetooth, wifi_auth, Wi-Fi join, UDP. */
    private void connectToSharer() throws Exception {
        toggle().performClick();
        // Before any connection ann holds the free package: id 0 with 15,000,000 bytes.
        assertEquals("0", subscriber().getConsumerDataPkgId());
        assertEquals("15000000", subscriber().getConsumerDataPkgData());
        deliver("switch_on_consumer");

        // An unrelated device with another name is found alongside the sharer named "valrovik".
        BluetoothDevice tv = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(tv).setName("living room");
        discover(tv, sharerAnswering(WIFI_AUTH));
        // The first thing the consumer writes to the sharer's socket must be authenticate_user,
        // carrying ann's email in the first data entry.
        JSONObject auth = new JSONObject(readAll(shadowOf(ShadowSharerPhone.socket).getOutputStreamSink()));
        assertEquals("authenticate_user", auth.getString("action"));
        assertEquals("ann@x.org", auth.getJSONArray("data").getJSONObject(0).getString("email"));
        deliver("wifi_auth_data");

        // A Wi-Fi state change starts scanning. The scan then lists a café network and ann1_dasp,
        // and the consumer saves ann1_dasp, the SSID from the wifi_auth answer, in quoted form.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        settle();
        assertEquals("Wifi scanning...", status());
        shadowOf(wifi).setScanResults(Arrays.asList(scan("cafe"), scan("ann1_dasp")));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        settle();
        assertEquals("Connecting...", status());
        WifiConfiguration joined = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"ann1_dasp\"", joined.SSID);

        // joined: DHCP gives an address, the gateway (the sharer) is this machine
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("ann1_dasp");
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f;
        shadowOf(wifi).setDhcpInfo(dhcp);
        // The supplicant reaching COMPLETED marks the join; the app then reports it and requests
        // connected_to_valrovik.
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.COMPLETED));
        settle();
        assertEquals("Connected to Valrovik", status());
        deliver("connected_to_valrovik");

        // the sharer's pong (action 2) starts the usage count, shown every 5 s
        JSONObject pong = new JSONObject().put("action", 2).put("email", "bob@x.org").put("nickname", "Bob");
        // The client may not be listening yet, so the pong is resent each round with 5 s passed.
        // The loop runs until the connected-to panel appears or 5 s of real time run out.
        long deadline = System.currentTimeMillis() + 5000;
        while (screen.findViewById(R.id.txtConnectedTo) == null) {
            assertTrue("pong not taken", System.currentTimeMillis() < deadline);
            udp(pong);
            Thread.sleep(100);
            pass(5);
        }
        assertEquals("Bob", text(R.id.txtName));
    }

    /**
     * Each call makes a device at the same address named "valrovik" and a new socket that replaces
     * the shared one. A null reply closes that socket. Any other reply is queued as the bytes the
     * consumer will read, and an empty reply queues nothing.
     */
    private BluetoothDevice sharerAnswering(String reply) throws IOException {
        BluetoothDevice phone = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(phone).setName("valrovik");
        ShadowSharerPhone.socket = Shadow.newInstanceOf(BluetoothSocket.class);
        if (reply == null) {
            ShadowSharerPhone.socket.close();
        } else {
            shadowOf(ShadowSharerPhone.socket).getInputStreamFeeder().write(reply.getBytes());
        }
        return phone;
    }

    /**
     * Each device is broadcast as found, then discovery-finished closes the round. Called with no
     * devices, the round finds nothing.
     */
    private void discover(BluetoothDevice... found) {
        for (BluetoothDevice device : found) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        settle();
    }

    /** The app's next request to start the service with this message, handed to the service. */
    private void deliver(String message) throws Exception {
        // Polls for up to 5 s of real time for a start request whose consumer_service extra
        // matches. Requests with other messages are taken off the queue and dropped. It sleeps
        // only while the queue is empty.
        long deadline = System.currentTimeMillis() + 5000;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) == null
                || !message.equals(intent.getStringExtra("consumer_service"))) {
            assertTrue("no " + message, System.currentTimeMillis() < deadline);
            Thread.sleep(intent == null ? 20 : 0);
            settle();
        }
        // Copies of the same Intent are dropped so a later deliver() cannot pick up a stale one.
        while (shadowOf(app).peekNextStartedService() == intent) { // the same Intent, started twice
            shadowOf(app).getNextStartedService();
        }
        // The service is created once, with the first delivered intent, and kept across messages.
        // Every message then goes through startCommand with start id 1.
        if (service == null) {
            service = Robolectric.buildService(ConsumerBackgroundService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, 1);
        settle();
    }

    /** Whether the service was asked to stop; if so it is destroyed as Android would. */
    private boolean serviceStopped() {
        // Drains every stop request, so one left over cannot count in a later check. Returns true
        // if there was at least one.
        boolean stopped = false;
        while (shadowOf(app).getNextStoppedService() != null) {
            stopped = true;
        }
        if (stopped && service != null) {
            service.destroy();
            service = null;
        }
        return stopped;
    }

    /** Lets time pass (retries, the usage count) and runs what became due. */
    private static void pass(int seconds) {
        // idleFor moves the main looper's clock on and runs the messages that fall due in that
        // span. settle then runs what they posted to other loopers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        settle();
    }

    /** Runs what is due on every looper: the screen's and the service's broadcast thread. */
    private static void settle() {
        // Three rounds let a message posted from one looper to another during a round still run.
        // Loopers whose threads have ended are skipped.
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
    }

    /**
     * Sent from an unbound socket to the consumer's UDP port 9876 on loopback, where the
     * consumer's client listens in these tests.
     */
    private static void udp(JSONObject message) throws IOException {
        byte[] bytes = message.toString().getBytes();
        try (DatagramSocket sharer = new DatagramSocket()) {
            sharer.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("127.0.0.1"), 9876));
        }
    }

    private static ScanResult scan(String ssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.level = -50;
        return result;
    }

    /**
     * Waits up to 5 s for the first bytes, then 50 ms more so the rest of the message has arrived.
     * Everything available is then taken in one read.
     */
    private static String readAll(InputStream in) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (in.available() == 0) {
            assertTrue("nothing sent", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        Thread.sleep(50);
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        return new String(bytes);
    }

    private Subscriber subscriber() {
        return new SubscriberManager(app).getSubscriber();
    }

    private ToggleButton toggle() {
        return (ToggleButton) screen.findViewById(R.id.consumerSwitch);
    }

    private String status() {
        return text(R.id.consumerConInfoTxt);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
