/*
 * Runs the payment-receiving screen through save, load, reset and delete against a local backend,
 * covering the bank account, credit card and PayPal methods. Each save goes through a confirmation
 * dialog and an AsyncTask held on a PausedExecutorService, so settle is called after every step
 * that talks to the server. Reopening with open() shows what an earlier step saved, so the steps
 * in the test depend on their order.
 */
package com.valrovik.view;

import static com.valrovik.view.SettingActivityTest.clickText;
import static com.valrovik.view.SettingActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.app.Application;
import android.widget.EditText;

import com.valrovik.R;
import com.valrovik.TestBackend;
import com.valrovik.backend.BackendServer;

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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentReceiveModeActivityTest {

    BackendServer server;
    Application app = RuntimeEnvironment.getApplication();
    PausedExecutorService tasks = new PausedExecutorService();
    PaymentReceiveModeActivity activity;

    @Before
    public void registered() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        server = TestBackend.start();
        TestBackend.register(app, "pay@x.org", "7700900123");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    EditText field(int id) {
        return (EditText) activity.findViewById(id);
    }

    /**
     * Each call builds a new activity and replaces the field, so field() then reads the fresh
     * screen's views.
     */
    void open() {
        activity = Robolectric.setupActivity(PaymentReceiveModeActivity.class);
        settle(tasks);
    }

    void saveConfirmed() {
        clickText(activity, "Save");
        // Save only asks first; the request follows the positive button of the dialog it shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(tasks);
        assertEquals("Payment receiving details added successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savesLoadsResetsAndDeletesTheMethod() throws Exception {
        open();
        clickText(activity, "Save");
        // Validation runs before any request: an empty bank name sets the field error, and nothing
        // reaches /rest/accounts.
        assertEquals("Bank name cannot be empty", field(R.id.accBankName).getError().toString());
        assertNull(server.lastBody("/rest/accounts"));

        field(R.id.accBankName).setText("Lloyds");
        field(R.id.accNumber).setText("12345678");
        saveConfirmed();
        assertEquals("12345678", new JSONObject(server.lastBody("/rest/accounts")).getString("account_id"));

        // Each radio change is settled before its fields are filled.
        activity.findViewById(R.id.radioCCard).performClick();
        settle(tasks);
        field(R.id.get_card_name).setText("Ann");
        field(R.id.get_card_number).setText("4242424242424242");
        saveConfirmed();
        assertEquals("cc", new JSONObject(server.lastBody("/rest/accounts")).getString("method"));
        activity.findViewById(R.id.radioPaypal).performClick();
        settle(tasks);
        field(R.id.get_paypal_email).setText("ann@pp.org");
        saveConfirmed();

        // A new screen loads the last saved method, here the PayPal email.
        open();
        assertEquals("ann@pp.org", field(R.id.get_paypal_email).getText().toString());
        activity.findViewById(R.id.radioPaypal).performClick();
        settle(tasks);
        // Reset empties the field at once, with no settle in between.
        clickText(activity, "Reset");
        assertEquals("", field(R.id.get_paypal_email).getText().toString());

        open();
        clickText(activity, "Delete");
        settle(tasks);
        assertEquals("Payment receiving details deleted successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("", field(R.id.get_paypal_email).getText().toString());
    }
}
