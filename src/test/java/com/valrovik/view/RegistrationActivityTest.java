/*
 * Tests RegistrationActivity with a BackendServer on port 8089, polling with waitFor for results
 * that arrive asynchronously. One test first shows that an empty nickname is refused. It then runs
 * a full registration and checks the request body, the server-assigned id, the next screen and the
 * three stored packages. Another stops the server and expects the form to stay open with no
 * subscriber stored. A third shows that a stored subscriber skips the form: it goes to
 * ModeSelectActivity until a subscriber type is saved, and to MainTabbedActivity after that.
 * ReferralActivityTest reuses waitFor.
 */
package com.valrovik.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.valrovik.R;
import com.valrovik.backend.BackendServer;
import com.valrovik.domain.Subscriber;
import com.valrovik.model.ConfigurationModel;
import com.valrovik.model.PackageManager;
import com.valrovik.model.SubscriberManager;
import com.valrovik.rest.RequestMethod;
import com.valrovik.rest.RestClient;

import java.util.function.BooleanSupplier;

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
public class RegistrationActivityTest {

    BackendServer server = new BackendServer(8089);
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Polls every 20 ms for up to 10 s, idling the main looper each round so that posted callbacks
     * and toasts run. On timeout it simply returns, and the caller's next assertion then fails.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Always types the password "secret" and clicks register, so each call is one full submit
     * attempt.
     */
    static void fill(RegistrationActivity activity, String email, String nick, String code, String mobile) {
        ((EditText) activity.findViewById(R.id.editEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.editPassword)).setText("secret");
        ((EditText) activity.findViewById(R.id.editNickName)).setText(nick);
        ((EditText) activity.findViewById(R.id.editCountryCode)).setText(code);
        ((EditText) activity.findViewById(R.id.editMobile)).setText(mobile);
        activity.findViewById(R.id.registerButton).performClick();
    }

    @Test
    public void registersStoresPackagesAndGoesToModeChoice() throws Throwable {
        RegistrationActivity activity = Robolectric.setupActivity(RegistrationActivity.class);
        fill(activity, "new@example.com", "", "44", "7911123456");
        assertEquals("Nick name cannot be empty", ((EditText) activity.findViewById(R.id.editNickName)).getError().toString());
        // Null means nothing was ever posted to /rest/subscriber on this server, so the refusal
        // happened before any request.
        assertNull(server.lastBody("/rest/subscriber"));

        fill(activity, "new@example.com", "newbie", "44", "7911123456");
        // The activity finishing marks the end of the registration round trip.
        waitFor(() -> activity.isFinishing());
        JSONObject sent = new JSONObject(server.lastBody("/rest/subscriber"));
        assertEquals("newbie", sent.getString("nickname"));
        assertEquals("44@7911123456", sent.getString("mobile"));
        // Reads the subscriber back with the app's own RestClient to learn the id the server
        // assigned.
        String serverId = new JSONObject(new RestClient(app).execute(app.getString(R.string.base_url)
                + "/rest/subscriber/new@example.com", RequestMethod.GET, null, 5000)).getString("id");
        // The locally stored subscriber must carry that server-assigned id.
        assertEquals(serverId, new SubscriberManager(app).getSubscriber().getId());
        assertEquals(ModeSelectActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The packages get a wait of their own, since they may be stored after the activity
        // finishes. If they never arrive, the next assertion reports the wrong count.
        waitFor(() -> new PackageManager(app).getPackages().length() == 3);
        assertEquals(3, new PackageManager(app).getPackages().length());
    }

    @Test
    public void standInDownKeepsTheForm() throws Exception {
        // With the server stopped, the registration request cannot connect.
        server.stop();
        RegistrationActivity activity = Robolectric.setupActivity(RegistrationActivity.class);
        fill(activity, "new@example.com", "newbie", "44", "7911123456");
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Connection error. Please try later", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A failed registration stores no subscriber.
        assertNull(new SubscriberManager(app).getSubscriber());
    }

    @Test
    public void laterLaunchesGoStraightOn() {
        Subscriber subscriber = new Subscriber();
        subscriber.setEmail("old@example.com");
        subscriber.setPassword("secret");
        subscriber.setImageUrl("");
        new SubscriberManager(app).addSubscriber(subscriber);

        // With a subscriber stored but no type saved, the activity finishes at once and opens
        // ModeSelectActivity.
        assertTrue(Robolectric.setupActivity(RegistrationActivity.class).isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ModeSelectActivity.class.getName(), next.getComponent().getClassName());

        // Saving type "1" changes the next screen to MainTabbedActivity.
        new ConfigurationModel(app).saveSubscriberType("1");
        assertTrue(Robolectric.setupActivity(RegistrationActivity.class).isFinishing());
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainTabbedActivity.class.getName(), next.getComponent().getClassName());
    }
}
