/*
 * Runs the statement screen against a local backend started fresh for each test. setUp registers
 * the consumer and stores a package with a limit of 15000000 and usage of 5000000, so the screen's
 * available figure comes from those two values. One test has a second registered user report a
 * Wi-Fi session over the WebSocket, then checks that the screen lists that sharer with its data
 * count. The other stops the backend first and checks for the connectivity toast and screen
 * message. Both reuse the polling and screen-reading helpers from WifiSessionActivityTest.
 */
package com.valrovik.consumer;

import static com.valrovik.consumer.WifiSessionActivityTest.screenText;
import static com.valrovik.consumer.WifiSessionActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.valrovik.TestBackend;
import com.valrovik.backend.BackendServer;
import com.valrovik.consumer.view.StatementActivity;
import com.valrovik.model.SubscriberManager;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StatementActivityTest {

    BackendServer server;
    /**
     * Shared by setUp and the tests, so the registrations and the stored package all go through
     * the same application context.
     */
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        TestBackend.register(app, "con@x.org", "7700900123");
        SubscriberManager manager = new SubscriberManager(app);
        // A limit of 15000000 minus 5000000 used leaves 10000000, which the first test expects to
        // be shown as 10MB.
        manager.updateConsumerDataPackage(new JSONObject().put("pkg_id", "0").put("pkg_data_limit", "15000000").put("pkg_duration", "300"));
        manager.updateConsumerUsage(new JSONObject().put("used_data", "5000000"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void showsSessionsAndDataLeft() throws Exception {
        // Registers the user whose session report follows; setUp registered only the consumer.
        TestBackend.register(app, "ann@x.org", "7700900124");
        // the sharer's side reports a session with this consumer to the stand-in over the WebSocket
        WebSocketClient sharer = new WebSocketClient(new URI("ws://localhost:8089/websocket")) {
            public void onOpen(ServerHandshake handshake) {}
            public void onMessage(String message) {}
            public void onClose(int code, String reason, boolean remote) {}
            public void onError(Exception e) {}
        };
        // connectBlocking returns false instead of throwing when the handshake does not finish
        // within 5 s, hence the assertTrue.
        assertTrue(sharer.connectBlocking(5, TimeUnit.SECONDS));
        // A wifi_data of 2048000 for the consumer is what the screen is expected to show on its
        // data count line as 2 MB.
        sharer.send(new JSONObject().put("action", "data_usage").put("email", "ann@x.org").put("data",
                new JSONArray().put(new JSONObject().put("email", "con@x.org").put("wifi_data", 2048000))).toString());
        // Sending over the WebSocket is asynchronous, so this wait keeps the activity from
        // starting before the backend has recorded the data_usage message.
        waitFor(() -> server.lastBody("/websocket/data_usage") != null);
        sharer.closeBlocking();

        StatementActivity activity = Robolectric.setupActivity(StatementActivity.class);
        // Polls because the activity's data arrives from background work; the sharer line appears
        // only once that work has posted its result.
        waitFor(() -> screenText(activity).contains("Sharer : ann"));
        String shown = screenText(activity);
        // Passing shown as the message prints the whole screen text if the check fails.
        assertTrue(shown, shown.contains("Available Data : 10MB"));
        assertTrue(shown, shown.contains("Sharer : ann"));
        assertTrue(shown, shown.contains("Data count : 2 MB"));
    }

    @Test
    public void standInDownAsksForConnectivity() throws Exception {
        // Stopping the backend before the activity starts makes its request fail, which triggers
        // both the toast and the on-screen message.
        server.stop();
        StatementActivity activity = Robolectric.setupActivity(StatementActivity.class);
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("You need internet connectivity to view this information", ShadowToast.getTextOfLatestToast());
        assertTrue(screenText(activity).contains("Internet connectivity required to view this information"));
    }
}
