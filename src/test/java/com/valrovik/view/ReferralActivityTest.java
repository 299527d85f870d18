/*
 * Tests ReferralActivity's invite form against a BackendServer on port 8089. An empty mobile is
 * refused on the field with no request sent. A valid one is posted to /rest/invites with the
 * inviter's email and a "<cc>@<number>" recipient. With the server stopped, the form gives an
 * apology toast. Results arrive asynchronously, so waitFor polls the toast count while idling the
 * main looper.
 */
package com.valrovik.view;

import static com.valrovik.view.RegistrationActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.widget.EditText;

import com.valrovik.R;
import com.valrovik.backend.BackendServer;
import com.valrovik.domain.Subscriber;
import com.valrovik.model.SubscriberManager;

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
public class ReferralActivityTest {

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

    @Test
    public void invitesByCountryCodeAndNumber() throws Exception {
        Subscriber subscriber = new Subscriber();
        subscriber.setEmail("inviter@example.com");
        subscriber.setPassword("secret");
        subscriber.setImageUrl("");
        // The invite's from field is checked below against this stored subscriber, so the
        // subscriber is saved before the activity starts.
        new SubscriberManager(app).addSubscriber(subscriber);
        ReferralActivity activity = Robolectric.setupActivity(ReferralActivity.class);
        EditText mobile = (EditText) activity.findViewById(R.id.referralMobile);
        ((EditText) activity.findViewById(R.id.referralCountryCode)).setText("44");

        activity.sendInvite(null);
        assertEquals("Mobile number cannot be empty", mobile.getError().toString());
        assertNull(server.lastBody("/rest/invites"));

        // The leading 0 is dropped on the way: "07911123456" with code "44" is sent as
        // "44@7911123456".
        mobile.setText("07911123456");
        activity.sendInvite(null);
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Invitation sent successfully!", ShadowToast.getTextOfLatestToast());
        JSONObject sent = new JSONObject(server.lastBody("/rest/invites"));
        assertEquals("inviter@example.com", sent.getString("from"));
        assertEquals("44@7911123456", sent.getString("to"));
        // A successful send clears the mobile field.
        assertEquals("", mobile.getText().toString());

        server.stop();
        mobile.setText("7911123457");
        activity.sendInvite(null);
        // The count must pass 1 because the earlier success toast already counts as one.
        waitFor(() -> ShadowToast.shownToastCount() > 1);
        assertEquals("Sorry! Cannot invite at the moment.", ShadowToast.getTextOfLatestToast());
    }
}
