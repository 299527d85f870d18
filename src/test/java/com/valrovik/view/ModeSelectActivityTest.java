/*
 * Exercises the mode choice screen: continuing with no choice, choosing find mode or make hotspot,
 * and continuing while the backend is down. A subscriber is stored locally before the activity
 * starts. The backend on port 8089 records the PUT that the make-hotspot choice sends. Tests read
 * the outcome from the next started activity, the latest toast and the stored subscriber type.
 */
package com.valrovik.view;

import static com.valrovik.view.RegistrationActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.valrovik.R;
import com.valrovik.backend.BackendServer;
import com.valrovik.domain.Subscriber;
import com.valrovik.model.ConfigurationModel;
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
public class ModeSelectActivityTest {

    BackendServer server = new BackendServer(8089);
    Application app = RuntimeEnvironment.getApplication();
    ModeSelectActivity activity;

    @Before
    public void registered() throws Exception {
        server.start();
        Subscriber subscriber = new Subscriber();
        subscriber.setEmail("mode@example.com");
        subscriber.setPassword("secret");
        subscriber.setImageUrl("");
        new SubscriberManager(app).addSubscriber(subscriber);
        activity = Robolectric.setupActivity(ModeSelectActivity.class);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    Intent chooseAndContinue(int mode) throws InterruptedException {
        // Counting toasts before the click lets the wait tell a new toast from an old one.
        int toasts = ShadowToast.shownToastCount();
        activity.findViewById(mode).performClick();
        activity.findViewById(R.id.textView1).performClick();
        // peek leaves the Intent queued, so the get below still returns it. It returns null when
        // only a toast appeared.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > toasts);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void continueNeedsAChoiceThenFindModeOpensTheTabs() throws Exception {
        // textView2 is clicked with no mode selected, and only the prompt toast follows.
        activity.findViewById(R.id.textView2).performClick();
        assertEquals("Please select an option", ShadowToast.getTextOfLatestToast());

        Intent next = chooseAndContinue(R.id.valrovik_find_hotspot_disable);
        assertEquals(MainTabbedActivity.class.getName(), next.getComponent().getClassName());
        // Find mode from a fresh state leaves the subscriber type empty. After make hotspot, the
        // same choice sets it to "0".
        assertEquals("", new ConfigurationModel(app).getSubscriberType());
    }

    @Test
    public void makeHotspotTellsTheServerAndOpensTheSharerPicture() throws Exception {
        Intent next = chooseAndContinue(R.id.valrovik_make_hotspot_disable);
        assertEquals("1", new JSONObject(server.lastBody("/rest/subscriber/mode@example.com")).getString("is_provider"));
        assertEquals("1", new ConfigurationModel(app).getSubscriberType());
        assertEquals(ProviderImageViewerActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void findModeAfterMakeHotspotOpensTheTabs() throws Exception {
        chooseAndContinue(R.id.valrovik_make_hotspot_disable);
        Intent next = chooseAndContinue(R.id.valrovik_find_hotspot_disable);
        assertEquals(MainTabbedActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("0", new ConfigurationModel(app).getSubscriberType());
    }

    @Test
    public void standInDownSaysSoAndStays() throws Exception {
        server.stop();
        // No activity starts, so the helper returns null, and the subscriber type stays unset.
        assertNull(chooseAndContinue(R.id.valrovik_make_hotspot_disable));
        assertEquals("Connection error. Please try later", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals("", new ConfigurationModel(app).getSubscriberType());
    }
}
