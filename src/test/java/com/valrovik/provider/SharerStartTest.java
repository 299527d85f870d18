/*
 * Drives the sharer flow under Robolectric against a local backend started for each test: ticking
 * the sharer box on ProviderActivity, running the ProviderBackgroundService that the tick starts,
 * and checking the REST and WebSocket bodies the server recorded. Setup registers one account and
 * clears static fields of the service and models. Several assertions wait for those fields to
 * become non-null, and Java statics carry over from one test to the next. Background threads post
 * their results to the main looper, so waitFor polls a condition while idling that looper. Other
 * tests cover refused starts (a failed PUT, an exhausted quota, locked mobile data, user mode),
 * the boot receiver and the location upload.
 */
package com.valrovik.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.valrovik.R;
import com.valrovik.TestBackend;
import com.valrovik.backend.BackendServer;
import com.valrovik.component.StartAfterReboot;
import com.valrovik.component.WebSocketClient;
import com.valrovik.controller.ProvidersDataController;
import com.valrovik.model.ConfigurationModel;
import com.valrovik.model.ProvidersModel;
import com.valrovik.model.SubscriberManager;
import com.valrovik.rest.RequestMethod;
import com.valrovik.rest.RestClient;
import com.valrovik.service.ProviderBackgroundService;
import com.valrovik.view.ProviderActivity;
import com.valrovik.view.SetDataQuotaActivity;

import java.net.URI;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

/** Start sharing, restart after reboot, data quota, location. */
@RunWith(RobolectricTestRunner.class)
public class SharerStartTest {

    static final String ANN = "ann@x.org";
    final Application app = RuntimeEnvironment.getApplication();
    BackendServer server;
    /**
     * Set only by the tests that build the service; stop() destroys it when it is non-null.
     */
    ServiceController<ProviderBackgroundService> service;

    @Before
    public void sharer() throws Exception {
        server = TestBackend.start();
        TestBackend.register(app, ANN, "7700900123");
        // These statics outlive a test, so they are reset here. That way a wait such as wifiData
        // != null reflects only the current test.
        ProviderBackgroundService.serviceRuning = false;
        ProvidersModel.wifiData = null;
        ProvidersDataController.hotspotsAuthData = null;
    }

    @After
    public void stop() {
        if (service != null) service.destroy();
        server.stop();
    }

    /** Waits for a background thread, running what it posts to the main looper meanwhile. */
    public static void waitFor(BooleanSupplier done) {
        // The budget is ten seconds. The condition is tested before the first sleep, so a
        // condition that is already true returns at once.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Idling runs every message that background threads have posted so far, such as a
            // callback that updates a switch. Without it, conditions set on the main thread would
            // never turn true.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Builds ProviderActivity through create, start and resume, then clicks the sharer switch as a
     * user would. Each test checks what follows.
     */
    ProviderActivity tickSharerBox() {
        ProviderActivity activity = Robolectric.setupActivity(ProviderActivity.class);
        activity.hotspotSwitch.performClick();
        return activity;
    }

    /** Runs the service the screen started; the device reports Bluetooth on once it was asked. */
    void runServiceAndBluetooth(Intent started) {
        // Flags 0 and start id 1 deliver the screen's Intent to onStartCommand after onCreate.
        service = Robolectric.buildService(ProviderBackgroundService.class, started).create().startCommand(0, 1);
        // Waits until the service has written wifi_switch_on to MyPref; only then is Bluetooth
        // expected to be on.
        waitFor(() -> app.getSharedPreferences("MyPref", 0).contains("wifi_switch_on"));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // The state-change broadcast is sent by hand, so the app's code that waits for STATE_ON
        // carries on.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
    }

    SharedPreferences myPref() {
        return app.getSharedPreferences("MyPref", 0);
    }

    @Test
    @Config(shadows = ListeningBluetoothAdapter.class)
    public void tickingTheSharerBoxStartsBluetoothSharingAndLogsIn() throws Throwable {
        // Cleared first because this static field would otherwise still hold a value from an
        // earlier test, and the wait for it below would pass at once.
        ListeningBluetoothAdapter.listening = null;
        // another sharer is online, so the login answer lists its hotspot
        TestBackend.register(app, "bob@x.org", "7700900456");
        // Bob's PUT response supplies the ssid and passkey that Ann's hotspot data is later
        // expected to contain.
        JSONObject bob = new JSONObject(new RestClient(app).execute(app.getString(R.string.base_url)
                + "/rest/subscriber/bob@x.org", RequestMethod.PUT, new JSONObject().put("status", "1"), 5000));
        WebSocketClient bobSocket = new WebSocketClient(URI.create(app.getString(R.string.base_url) + "/websocket"), null);
        bobSocket.start();
        // The login is sent again on every poll until the server has a login body, so it doesn't
        // matter when the socket finishes opening.
        waitFor(() -> {
            bobSocket.send("{\"action\":\"login\",\"email\":\"bob@x.org\",\"data\":[]}");
            return server.lastBody("/websocket/login") != null;
        });

        ProviderActivity activity = tickSharerBox();
        // The tick alone stores subscriber type "1" and the MyPref flag wifyerhotspot "true",
        // before any service runs.
        assertEquals("1", new ConfigurationModel(app).getSubscriberType());
        assertEquals("true", myPref().getString("wifyerhotspot", null));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("switch_on_hotspot", started.getStringExtra("provider_act"));
        runServiceAndBluetooth(started);
        // The sharer switch is disabled until the service reports that it started. The
        // free-hotspot switch stays disabled after that.
        waitFor(() -> activity.hotspotSwitch.isEnabled()); // "started_bluetooth"
        assertFalse(activity.freeHotspotSwitch.isEnabled());

        // The latest PUT recorded for Ann is the one the service sent while starting.
        JSONObject put = new JSONObject(server.lastBody("/rest/subscriber/" + ANN));
        assertEquals("1", put.getString("is_provider"));
        assertEquals("1", put.getString("status"));
        assertTrue(ProviderBackgroundService.providerAuth.get("ssid").endsWith("_dasp"));
        assertTrue(ProviderBackgroundService.providerAuth.get("passkey").length() > 8);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        assertEquals("valrovik", bluetooth.getName());
        // Discoverability is requested through the system activity for
        // ACTION_REQUEST_DISCOVERABLE, so it shows up as the next started activity.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(app).getNextStartedActivity().getAction());
        waitFor(() -> ListeningBluetoothAdapter.listening != null); // BluetoothServer

        // wifiData is filled from the login answer. With Bob online, it maps Bob's ssid to his
        // passkey, and hotspotsAuthData keeps the list with Bob's entry first.
        waitFor(() -> ProvidersModel.wifiData != null);
        assertEquals(ANN, new JSONObject(server.lastBody("/websocket/login")).getString("email"));
        assertEquals(bob.getString("passkey"), ProvidersModel.wifiData.get(bob.getString("ssid")));
        assertEquals(bob.getString("ssid"), ProvidersDataController.hotspotsAuthData.getJSONArray("data")
                .getJSONObject(0).getString("ssid"));
        bobSocket.disconnect();
    }

    @Test
    public void aFailedPutSaysSoAndUnticksTheBox() throws Exception {
        ProviderActivity activity = tickSharerBox();
        Intent started = shadowOf(app).getNextStartedService();
        // Stopping the server after the tick but before the service runs makes the service's own
        // PUT the call that fails.
        server.stop();
        runServiceAndBluetooth(started);
        // The failure is reported from another thread, so the test waits for the switch to be
        // unticked before checking the toast, the self-stop and the reset flag.
        waitFor(() -> !activity.hotspotSwitch.isChecked());
        assertTrue(ShadowToast.showedToast("Sharer activating failed. Please retry."));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("false", myPref().getString("wifyerhotspot", null));
    }

    @Test
    public void theLimitSavedOnTheQuotaScreenStopsTheStartOnceUsed() throws Exception {
        // The quota screen opens with return_setting "1". Its click handler saveDataQuota is
        // called directly with a null View to save the "1" typed into editDataAmount.
        SetDataQuotaActivity quota = Robolectric.buildActivity(SetDataQuotaActivity.class,
                new Intent().putExtra("return_setting", "1")).setup().get();
        ((EditText) quota.findViewById(R.id.editDataAmount)).setText("1");
        quota.saveDataQuota(null);
        new SubscriberManager(app).updateUsedData("1000000"); // 1 MB shared today

        // With used data already at the saved limit, the tick is refused: a toast appears, the
        // switch stays unticked and no service is started.
        ProviderActivity activity = tickSharerBox();
        assertEquals("Yikes! Your daily data limit has exceeded.\nTo change, goto 'Sharer Preferences'",
                ShadowToast.getTextOfLatestToast());
        assertFalse(activity.hotspotSwitch.isChecked());
        assertNull(shadowOf(app).getNextStartedService());
        // The server is told that the sharer is off, with status "0" and reason "unknown", from
        // another thread; hence the wait.
        waitFor(() -> server.lastBody("/rest/subscriber/" + ANN) != null);
        JSONObject off = new JSONObject(server.lastBody("/rest/subscriber/" + ANN));
        assertEquals("0", off.getString("status"));
        assertEquals("unknown", off.getString("reason"));
    }

    @Test
    public void usageReportsOnOneManagerAddUpPastTwoGigabytes() {
        // Worked case: 1000000 + 2500000000 = 2501000000, which is above Integer.MAX_VALUE
        // (2147483647). The total matches only if the sum isn't held in an int. A second
        // SubscriberManager reads the result, so the value comes from what the first one stored.
        SubscriberManager manager = new SubscriberManager(app);
        manager.updateDataQuota("5000000000", "MB", "0");
        manager.updateUsedData("1000000");
        manager.updateUsedData("2500000000");
        assertEquals("2501000000", new SubscriberManager(app).getSubscriber().getUsedData());
    }

    /** A phone where apps may not switch mobile data (MODIFY_PHONE_STATE is a system permission). */
    @Implements(TelephonyManager.class)
    public static class DataLockedPhone extends ShadowTelephonyManager {
        @Implementation
        @Override
        public void setDataEnabled(boolean enable) {
            throw new SecurityException("MODIFY_PHONE_STATE");
        }
    }

    @Test
    @Config(shadows = DataLockedPhone.class)
    public void mobileDataThatCannotBeSwitchedOnAsksForItAndRollsBack() {
        // The SecurityException path shows a dialog and undoes the tick: the switch is unchecked,
        // the free switch is enabled again, the flag is "false" and no service starts.
        ProviderActivity activity = tickSharerBox();
        assertEquals("Switch on mobile data", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(activity.hotspotSwitch.isChecked());
        assertTrue(activity.freeHotspotSwitch.isEnabled());
        assertEquals("false", myPref().getString("wifyerhotspot", null));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void userModeOnBlocksBothBoxes() {
        // commit() writes synchronously, so the activity built next already sees consumer_on as
        // "true".
        app.getSharedPreferences("ConsumerPreference", 0).edit().putString("consumer_on", "true").commit();
        ProviderActivity activity = tickSharerBox();
        assertTrue(ShadowToast.showedToast(
                "Oops, you are still in valrovik user mode. Please switch off valrovik user mode to continue"));
        assertFalse(activity.hotspotSwitch.isChecked());
        // Each box has its own toast text, matched exactly, so the two strings are checked
        // separately.
        activity.freeHotspotSwitch.performClick();
        assertTrue(ShadowToast.showedToast(
                "Oops , you are still in valrovik user mode. Please switch off valrovik user mode to continue"));
        assertFalse(activity.freeHotspotSwitch.isChecked());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void afterRebootProviderActivityStartsSharing() {
        // setPackage limits the query to this app's receivers. The first match must be
        // StartAfterReboot, which shows the manifest registers it for BOOT_COMPLETED.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName());
        assertEquals(StartAfterReboot.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(boot, 0).get(0).activityInfo.name);
        new StartAfterReboot().onReceive(app, boot); // as the system delivers it
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(ProviderActivity.class.getName(), screen.getComponent().getClassName());
        // Building the screen from the receiver's Intent runs its start-up path. That path starts
        // the service with switch_on_hotspot and finishes the activity.
        ProviderActivity activity = Robolectric.buildActivity(ProviderActivity.class, screen).setup().get();
        assertEquals("switch_on_hotspot", shadowOf(app).getNextStartedService().getStringExtra("provider_act"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLocationChangeGoesToTheServer() throws Exception {
        // The service is only created, not started. onCreate alone logs in over the WebSocket and
        // reacts to location changes.
        service = Robolectric.buildService(ProviderBackgroundService.class).create();
        waitFor(() -> server.lastBody("/websocket/login") != null);
        // The Location takes the service's provider field, so simulateLocation reaches the
        // listener registered for that provider.
        Location here = new Location(service.get().provider);
        here.setLatitude(51.5);
        here.setLongitude(-0.12);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(here);
        waitFor(() -> server.lastBody("/websocket/location_update") != null);
        JSONObject sent = new JSONObject(server.lastBody("/websocket/location_update"));
        assertEquals(ANN, sent.getString("email"));
        JSONObject at = sent.getJSONArray("data").getJSONObject(0);
        assertEquals(ANN, at.getString("email"));
        // Latitude is compared with a 1e-9 tolerance because it comes back from JSON as a double.
        assertEquals(51.5, at.getDouble("latitude"), 1e-9);
    }
}
