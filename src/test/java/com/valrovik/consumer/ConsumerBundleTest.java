/*
 * Drives ConsumerActivity under Robolectric against a local TestBackend server to check how a
 * consumer buys a data package. Setup registers ann, sends a referral naming her and bob, loads
 * the package catalogue, and opens the screen only once its text shows "$1". One test pays with
 * ann's own referral code, so her credit covers the price, and then checks what reached the server
 * and the stored subscriber. The other test goes through the referral-code and payment-method
 * dialogs into PayPal and the card screen. Each screen opened goes into screens, so tearDown can
 * destroy it before stopping the server.
 */
package com.valrovik.consumer;

import static com.valrovik.consumer.WifiSessionActivityTest.screenText;
import static com.valrovik.consumer.WifiSessionActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.paypal.android.sdk.payments.PaymentActivity;
import com.valrovik.R;
import com.valrovik.TestBackend;
import com.valrovik.backend.BackendServer;
import com.valrovik.consumer.view.ConsumerActivity;
import com.valrovik.domain.Subscriber;
import com.valrovik.model.PackageManager;
import com.valrovik.model.ReferrerModel;
import com.valrovik.model.SubscriberManager;
import com.valrovik.view.CreditCardPayment;
import com.valrovik.view.MainTabbedActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConsumerBundleTest {

    BackendServer server;
    Application app = RuntimeEnvironment.getApplication();
    ConsumerActivity activity;
    /**
     * Each controller made by open() is kept here. A test that opens a second screen adds a second
     * entry, and tearDown destroys them all.
     */
    List<ActivityController<ConsumerActivity>> screens = new ArrayList<>();

    /** ann is stored, has earned 1 USD by inviting bob, and the catalogue's three packages are stored. */
    @Before
    public void openWithCredit() throws Exception {
        // Started first so the registration and referral calls below have a server to reach;
        // tearDown stops it last.
        server = TestBackend.start();
        TestBackend.register(app, "ann@x.org", "7700900123");
        // Sent between the two registrations. The "to" value carries bob's phone number as
        // registered on the next line.
        new ReferrerModel(app).sendReferrerData(new JSONObject().put("from", "ann@x.org").put("to", "44@7700900456"));
        TestBackend.register(app, "bob@x.org", "7700900456");
        new PackageManager(app).updatePackageFromServer();
        // The test polls until all three packages are readable rather than assuming the update is
        // done when the call returns. waitFor and screenText come from WifiSessionActivityTest.
        waitFor(() -> new PackageManager(app).getPackages().length() == 3);
        activity = open();
        // The screen fills in the credit later; waiting for "$1" followed by a line break makes
        // each test start with the credit shown.
        waitFor(() -> screenText(activity).contains("$1\n"));
    }

    /** Opened screens are destroyed after the test: their broadcast receivers outlive it. */
    private ConsumerActivity open() {
        // setup() takes the activity through create, start and resume, so it is visible. The
        // newest controller is the last in the list, which is the one returned.
        screens.add(Robolectric.buildActivity(ConsumerActivity.class).setup());
        return screens.get(screens.size() - 1).get();
    }

    @After
    public void tearDown() {
        // JUnit runs this even when a test fails, so a failed test still destroys its screens and
        // their receivers.
        for (ActivityController<ConsumerActivity> screen : screens) {
            screen.destroy();
        }
        server.stop();
    }

    /**
     * Fails at the step where a dialog with an unexpected title is the newest one, then presses
     * its positive button. The main looper is idled so whatever the click posted runs before the
     * caller's next assertion. Returns the clicked dialog.
     */
    static AlertDialog clickPositive(String title) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void creditCoveringThePriceBuysTheBundleFree() throws Exception {
        // All three package names must be on screen; the whole screen text is the failure message
        // so a miss shows what was there.
        String shown = screenText(activity);
        assertTrue(shown, shown.contains("Day Pass") && shown.contains("Week Pass") && shown.contains("Month Pass"));
        // ann's own code is read back from the credit record the backend reports, then typed into
        // the code field.
        String code = new ReferrerModel(app).getReferralCredit().getString("code");
        ((EditText) activity.findViewById(676564354)).setText(code);
        activity.findViewById(R.id.continuetoPaypal).performClick();

        // The purchase finishes asynchronously; the activity finishing marks its end, after which
        // the payment body must already be on the server.
        waitFor(activity::isFinishing);
        JSONObject payment = new JSONObject(server.lastBody("/rest/payment"));
        // A "free" tid with package_id 1 shows the purchase was settled from credit rather than
        // through PayPal or card.
        assertEquals("free", payment.getString("tid"));
        assertEquals("1", payment.getString("package_id"));
        // The credit deduction is posted on its own and may arrive after the payment, so it is
        // awaited separately. It takes 0.99, the package price, from the 1 USD credit.
        waitFor(() -> server.lastBody("/rest/referral_credit") != null);
        assertEquals("0.99", new JSONObject(server.lastBody("/rest/referral_credit")).getString("deduct"));
        Subscriber ann = new SubscriberManager(app).getSubscriber();
        assertEquals("1", ann.getIsActivatePayment());
        assertEquals("1", ann.getConsumerDataPkgId());
        // After a free purchase the app moves on to MainTabbedActivity.
        assertEquals(MainTabbedActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A freshly opened screen must show the bought package and its expiry instead of the
        // catalogue. This screen also joins screens, so it is destroyed in tearDown.
        shown = screenText(open());
        assertTrue(shown, shown.contains("Day Pass - 100MB") && shown.contains("Expires on"));
    }

    @Test
    public void referralCodeChecksThenPaymentChoice() throws Exception {
        // With no code entered, pressing continue raises the "Referral Code" dialog. It is
        // answered with its negative button and the test goes on to type a code.
        View pay = activity.findViewById(R.id.continuetoPaypal);
        pay.performClick();
        AlertDialog noCode = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Referral Code", shadowOf(noCode).getTitle().toString());
        noCode.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        ((EditText) activity.findViewById(676564354)).setText("WRONG1");
        pay.performClick();
        // Accepting the invalid-code dialog leads straight on to the payment-method choice, so a
        // wrong code does not block paying.
        clickPositive("Invalid Referral Code");
        clickPositive("Choose a payment method"); // PayPal is checked first
        // The PayPal screen is started for a result. The test builds that activity from the
        // captured intent and hands its result code and intent back to ConsumerActivity, as
        // Android would when it finishes.
        ShadowActivity.IntentForResult paypal = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PaymentActivity.class.getName(), paypal.intent.getComponent().getClassName());
        Activity standIn = Robolectric.buildActivity(PaymentActivity.class, paypal.intent).setup().get();
        shadowOf(activity).receiveResult(paypal.intent, shadowOf(standIn).getResultCode(), shadowOf(standIn).getResultIntent());
        // With the result PaymentActivity gives after only being set up, no payment body reaches
        // the server and ann stays unactivated ("0").
        assertNull(server.lastBody("/rest/payment"));
        assertEquals("0", new SubscriberManager(app).getSubscriber().getIsActivatePayment());

        pay.performClick();
        clickPositive("Invalid Referral Code");
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Checking item 1 before pressing the positive button selects the second method, which
        // opens CreditCardPayment.
        choice.getListView().setItemChecked(1, true);
        clickPositive("Choose a payment method");
        ShadowActivity.IntentForResult card = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CreditCardPayment.class.getName(), card.intent.getComponent().getClassName());
        // The card screen receives the package price as a float extra, compared within 0.001. A
        // missing extra would read as the default 0 and fail.
        assertEquals(0.99f, card.intent.getFloatExtra("package_price", 0), 0.001f);
    }
}
