/*
 * Opens the sharer history screen and reads back every text it shows. This happens once after a
 * session has been reported to the local backend and once with the backend stopped. AsyncTask work
 * is queued on a PausedExecutorService, and showHistory runs it before idling the main looper, so
 * the fetch has finished when the text is collected.
 */
package com.valrovik.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrovik.TestBackend;
import com.valrovik.backend.BackendServer;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Sharer history. */
@RunWith(RobolectricTestRunner.class)
public class EarningStatementActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PausedExecutorService background = new PausedExecutorService();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(background);
        server = TestBackend.start();
        TestBackend.register(app, "bob@x.org", "7700900123");
        TestBackend.register(app, "ann@x.org", "7700900456");
    }

    @After
    public void tearDown() {
        server.stop();
        // shutdownNow drops anything the test left queued.
        background.shutdownNow();
    }

    @Test
    public void listsTheSharersSessionsFromTheServer() throws Exception {
        // a session as the sharer's service reports it over the WebSocket
        WebSocketClient sharer = new WebSocketClient(URI.create("ws://localhost:" + TestBackend.PORT + "/websocket")) {
            public void onOpen(ServerHandshake handshake) {
            }
            public void onMessage(String message) {
            }
            public void onClose(int code, String reason, boolean remote) {
            }
            public void onError(Exception e) {
            }
        };
        assertTrue(sharer.connectBlocking());
        // The four actions are sent in this order over one connection. Each names Bob as the
        // sharer and Ann as the user, with 2048 as wifi_data.
        for (String action : new String[] { "login", "consumer_connected", "data_usage", "user_disconnected" }) {
            sharer.send("{\"action\":\"" + action + "\",\"email\":\"bob@x.org\",\"data\":[{\"email\":\"ann@x.org\",\"wifi_data\":2048}]}");
        }
        // Polls up to five seconds for the last action. Reaching the deadline only ends the loop,
        // leaving the outcome to the assertion on the shown text.
        long deadline = System.currentTimeMillis() + 5000;
        while (server.lastBody("/websocket/user_disconnected") == null && System.currentTimeMillis() < deadline) Thread.sleep(20);
        sharer.closeBlocking();

        String row = showHistory();
        // The collected text is the failure message, so a mismatch prints the whole screen.
        assertTrue(row, row.contains("User : ann") && row.contains("Used data : "));
    }

    @Test
    public void withTheServerDownShowsTheConnectivityMessage() throws Exception {
        server.stop();
        assertTrue(showHistory().contains("Internet connectivity required to view this information"));
    }

    /** Opens the screen, lets its fetch finish and returns all the text it shows. */
    private String showHistory() {
        EarningStatementActivity activity = Robolectric.buildActivity(EarningStatementActivity.class).setup().get();
        // runAll executes the queued fetch on this thread, then idling delivers the results it
        // posted to the main looper.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        return text(activity.getWindow().getDecorView());
    }

    /**
     * A depth-first walk: each TextView adds its text and a newline, and each ViewGroup adds its
     * children's text in child order.
     */
    private static String text(View view) {
        StringBuilder out = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
