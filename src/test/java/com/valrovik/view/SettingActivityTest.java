/*
 * Tests SettingActivity after a registration on the BackendServer. Each settings entry, found by
 * its visible label, must start its screen with the expected extras. The FAQ and terms entries
 * must open a view intent for the URL in their tag, and back must go to the home screen. The mode
 * dialog test covers cancel, the choice that reports is_provider "1" to the server, and the choice
 * that turns the open hotspot flag off, checking each time the saved type and the stopped service.
 * AsyncTasks run on a paused executor drained by settle. Other activity tests reuse settle and
 * clickText.
 */
package com.valrovik.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.valrovik.TestBackend;
import com.valrovik.backend.BackendServer;
import com.valrovik.consumer.view.StatementActivity;
import com.valrovik.model.ConfigurationModel;
import com.valrovik.service.ConsumerBackgroundService;
import com.valrovik.service.ProviderBackgroundService;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    BackendServer server;
    Application app = RuntimeEnvironment.getApplication();
    SettingActivity activity;
    PausedExecutorService tasks = new PausedExecutorService();

    /** Runs queued AsyncTasks and the main looper until neither has work left. */
    static void settle(PausedExecutorService tasks) {
        // Running tasks may post results to the main looper, and idling the looper may queue new
        // tasks. So the two alternate until runAll reports that it ran nothing.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (tasks.runAll() > 0);
    }

    /** Clicks the view labelled text and returns it. */
    static View clickText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches any view whose text contains the label, ignoring case, so only
        // exact matches are kept.
        found.removeIf(view -> !text.contentEquals(((TextView) view).getText()));
        // get(0) throws when no view carries exactly that text, which fails the test at this
        // point.
        found.get(0).performClick();
        // Idling after the click lets any work the click posts run before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
        return found.get(0);
    }

    @Before
    public void registered() throws Exception {
        // Installed before setup, so the activity's AsyncTasks queue in tasks.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        server = TestBackend.start();
        TestBackend.register(app, "set@x.org", "7700900123");
        activity = Robolectric.setupActivity(SettingActivity.class);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Clicks the labelled entry and asserts that the next started activity is screen. The intent
     * is returned so callers can check its extras.
     */
    Intent opens(String button, Class<?> screen) {
        clickText(activity, button);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void eachButtonOpensItsScreen() {
        // SetDataQuotaActivity only closes when this extra is "1", as SetDataQuotaActivityTest
        // shows.
        assertEquals("1", opens("Daily data limit", SetDataQuotaActivity.class).getStringExtra("return_setting"));
        assertTrue(opens("Top up", TopUpActivity.class).getBooleanExtra("settings", false));
        opens("Payment receive method", PaymentReceiveModeActivity.class);
        opens("Invite friends", ReferralActivity.class);
        opens("My usage", StatementActivity.class);
        opens("Sharing history", EarningStatementActivity.class);
        opens("Profile", ProfileEditActivity.class);
        for (String page : new String[] { "FAQ", "Terms and conditions" }) {
            View button = clickText(activity, page);
            Intent browse = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browse.getAction());
            // Each view intent carries the clicked view's tag as its URL.
            assertEquals(button.getTag(), browse.getDataString());
        }
        activity.onBackPressed();
        // Back starts a home-screen intent.
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    /**
     * Opens the mode dialog from its settings entry and picks item; the caller then presses a
     * dialog button.
     */
    AlertDialog modeDialog(int item) {
        clickText(activity, "Valrovik mode");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        return dialog;
    }

    @Test
    public void modeDialogSwitchesBetweenSharerAndUser() throws Exception {
        ConfigurationModel conf = new ConfigurationModel(app);
        // Cancelling after picking item 1 starts nothing and leaves the saved type empty.
        modeDialog(1).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("", conf.getSubscriberType());

        modeDialog(1).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(tasks);
        // The mode change is a PUT to /rest/subscriber/<email>, and BackendServer keeps its body
        // under that path.
        assertEquals("1", new JSONObject(server.lastBody("/rest/subscriber/set@x.org")).getString("is_provider"));
        assertEquals("1", conf.getSubscriberType());
        assertEquals(MainTabbedActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Choosing item 1 also stops ConsumerBackgroundService.
        assertEquals(ConsumerBackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // the open free hotspot was on (ProviderActivity's flag): it is off after user mode is chosen
        app.getSharedPreferences("MyPref", 0).edit().putString("openhotspot", "true").commit();
        // A fresh SettingActivity is used for the second choice.
        activity = Robolectric.setupActivity(SettingActivity.class);
        modeDialog(0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The checks below need only the main looper idled, not the task queue.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", conf.getSubscriberType());
        assertEquals("false", app.getSharedPreferences("MyPref", 0).getString("openhotspot", null));
        assertEquals(ProviderBackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(MainTabbedActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
