/*
 * Exercises the sharer screen against a local backend with one registered sharer. The tests cover
 * stopping sharing with its switch, turning the open hotspot on and off, and inviting a number
 * that is typed or picked from the address book. The Contacts provider answers the contacts
 * authority with four fixed rows. The contact-book button opens a dialog of names and then a
 * dialog of that contact's numbers, after which the chosen number and its country code fill the
 * invite fields. Assertions read the "MyPref" preferences, toasts, started or stopped components,
 * and the JSON bodies the backend records.
 */
package com.valrovik.provider;

import static com.valrovik.provider.SharerStartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ListView;

import com.valrovik.R;
import com.valrovik.TestBackend;
import com.valrovik.backend.BackendServer;
import com.valrovik.domain.User;
import com.valrovik.service.ProviderBackgroundService;
import com.valrovik.util.NetworkUtil;
import com.valrovik.view.MainTabbedActivity;
import com.valrovik.view.ProviderActivity;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Stop sharing, open free hotspot, invite from the sharer screen. */
@RunWith(RobolectricTestRunner.class)
public class SharerScreenTest {

    final Application app = RuntimeEnvironment.getApplication();
    BackendServer server;

    @Before
    public void sharer() throws Exception {
        server = TestBackend.start();
        TestBackend.register(app, "ann@x.org", "7700900123");
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Reads the screen's flags as strings, returning null for a key that was never written.
     */
    String myPref(String key) {
        return app.getSharedPreferences("MyPref", 0).getString(key, null);
    }

    @Test
    public void untickingStopsSharingAndOpensTheTabs() throws Exception {
        // Stored as "true" before setup, so the screen opens with the sharing switch checked.
        app.getSharedPreferences("MyPref", 0).edit().putString("wifyerhotspot", "true").commit();
        ProviderActivity activity = Robolectric.setupActivity(ProviderActivity.class);
        assertTrue(activity.hotspotSwitch.isChecked());

        // One click stops the service, writes "false", opens the tabbed screen and finishes this
        // one; the backend update arrives later, hence the wait.
        activity.hotspotSwitch.performClick();
        assertEquals(ProviderBackgroundService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("false", myPref("wifyerhotspot"));
        assertEquals(MainTabbedActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        waitFor(() -> server.lastBody("/rest/subscriber/ann@x.org") != null);
        JSONObject off = new JSONObject(server.lastBody("/rest/subscriber/ann@x.org"));
        // The subscriber PUT records status "0" with reason switch_off.
        assertEquals("0", off.getString("status"));
        assertEquals("switch_off", off.getString("reason"));
    }

    @Test
    public void openBoxMakesAnOpenHotspotAndUntickingEndsIt() {
        WifiManager wifi = (WifiManager) app.getSystemService(WifiManager.class);
        // Wi-Fi starts enabled so the test can see the open hotspot turn it off.
        wifi.setWifiEnabled(true);
        ProviderActivity activity = Robolectric.setupActivity(ProviderActivity.class);

        activity.freeHotspotSwitch.performClick();
        // The open-hotspot switch is checked for being enabled again before the result of the
        // hotspot setup is asserted.
        waitFor(() -> activity.freeHotspotSwitch.isEnabled());
        assertEquals("Open Hotspot Activated", ShadowToast.getTextOfLatestToast());
        WifiConfiguration open = NetworkUtil.getWifiApConfiguration(app);
        // KeyMgmt.NONE in the access point configuration means the hotspot has no passkey.
        assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertFalse(wifi.isWifiEnabled());
        // The sharing switch stays disabled while the open hotspot runs and is enabled again once
        // it ends.
        assertFalse(activity.hotspotSwitch.isEnabled());
        assertEquals("true", myPref("openhotspot"));

        activity.freeHotspotSwitch.performClick();
        assertEquals("Open Hotspot De-activated", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.hotspotSwitch.isEnabled());
        assertEquals("false", myPref("openhotspot"));
    }

    /** The address book: Bob with three numbers, Cy with one. */
    public static class Contacts extends ContentProvider {
        /**
         * Holds the most recent cursor handed out, so a test can check that the screen closed it.
         */
        static Cursor last;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes whatever projection the caller asks for, so each two-value row only
            // lines up with a two-column projection of name and then number.
            MatrixCursor people = new MatrixCursor(projection);
            // The rows cover a national number, a number with a + prefix, one with a 00 prefix,
            // and, for the second contact, a 00 number with another country code.
            people.addRow(new Object[] { "Bob", "07700 900999" });
            people.addRow(new Object[] { "Bob", "+44 7911 123456" });
            people.addRow(new Object[] { "Bob", "0044 7911 123457" });
            people.addRow(new Object[] { "Cy", "0033 612 345 678" });
            return last = people;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aNumberPickedFromTheContactBookIsInvited() throws Exception {
        // Registers the fake provider under ContactsContract's authority so the screen's contact
        // query gets these four rows.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        ProviderActivity activity = Robolectric.setupActivity(ProviderActivity.class);
        activity.findViewById(2999991).performClick(); // contact book
        ListView names = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
        // Item 0 of the names dialog is the first contact; the numbers dialog that follows is
        // looked up again as the latest dialog.
        names.performItemClick(null, 0, 0);
        ListView numbers = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
        // Position 1 picks the + number: the screen splits it into country code 44 and the digits
        // without spaces.
        numbers.performItemClick(null, 1, 1);
        EditText mobile = (EditText) activity.findViewById(199999);
        assertEquals("7911123456", mobile.getText().toString());
        assertEquals("44", ((EditText) activity.findViewById(R.id.refererCountryCode)).getText().toString());

        // The view with id 299999 sends the invite built from the two fields.
        activity.findViewById(299999).performClick();
        waitFor(() -> "Invitation sent successfully!".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject invite = new JSONObject(server.lastBody("/rest/invites"));
        assertEquals("ann@x.org", invite.getString("from"));
        // The "to" field joins the country code and the number with "@".
        assertEquals("44@7911123456", invite.getString("to"));
        // The mobile field is cleared after a successful send.
        assertEquals("", mobile.getText().toString());
    }

    @Test
    public void aDoubleZeroNumberFillsItsCountryCode() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        ProviderActivity activity = Robolectric.setupActivity(ProviderActivity.class);
        EditText code = (EditText) activity.findViewById(R.id.refererCountryCode);
        activity.findViewById(2999991).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1)).performItemClick(null, 1, 1); // Cy
        // For a 00-prefixed number, the digits after 00 become the country code, here 33.
        assertEquals("33", code.getText().toString());
        activity.findViewById(2999991).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1)).performItemClick(null, 0, 0); // Bob
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1)).performItemClick(null, 2, 2);
        assertEquals("7911123457", ((EditText) activity.findViewById(199999)).getText().toString());
        assertEquals("44", code.getText().toString());
    }

    @Test
    public void theContactBookClosesItsCursor() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Robolectric.setupActivity(ProviderActivity.class).findViewById(2999991).performClick();
        // Contacts.last is the cursor the screen received, which must be closed once the screen
        // has read it.
        assertTrue(Contacts.last.isClosed());
    }

    @Test
    public void aClosedScreenNoLongerListsSessions() {
        ActivityController<ProviderActivity> screen = Robolectric.buildActivity(ProviderActivity.class).setup();
        // A full teardown, so receivers tied to the screen's lifetime are unregistered before the
        // broadcast is sent.
        screen.pause().stop().destroy();
        HashMap<String, User> consumers = new HashMap<>();
        consumers.put("cy@x.org", new User("cy@x.org", "cy"));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("custom-receiver-provider-session")
                .putExtra("provider_msg", "consumer_connected").putExtra("consumers", consumers));
        shadowOf(Looper.getMainLooper()).idle();
        // The session view is still absent, showing that the broadcast built nothing on the closed
        // screen.
        assertNull(screen.get().findViewById(R.id.scrollView1));
    }

    @Test
    public void badNumbersAreRefusedAndNothingIsSent() {
        ProviderActivity activity = Robolectric.setupActivity(ProviderActivity.class);
        EditText mobile = (EditText) activity.findViewById(199999);
        EditText code = (EditText) activity.findViewById(R.id.refererCountryCode);
        code.setText("44");
        // Invalid inputs are tried in turn: an empty number, fewer than 6 digits, a non-digit,
        // then an empty country code; each error goes to a toast or to the field's error.
        activity.findViewById(299999).performClick();
        assertEquals("Please provide invitee mobile number", ShadowToast.getTextOfLatestToast());
        mobile.setText("12345");
        activity.findViewById(299999).performClick();
        assertEquals("Mobile number must contain atleast 6 digits", mobile.getError().toString());
        mobile.setText("79111x3456");
        activity.findViewById(299999).performClick();
        assertEquals("Mobile number must contain  only digits", mobile.getError().toString());
        mobile.setText("7911123456");
        code.setText("");
        activity.findViewById(299999).performClick();
        assertEquals("Please enter country code to continue", code.getError().toString());
        // None of the refused attempts sent an invite to the backend.
        assertNull(server.lastBody("/rest/invites"));
    }
}
