/*
 * Tests TopUpActivity for a buyer who holds referral credit on the BackendServer. Setup registers
 * the buyer, loads the package catalogue, posts an invite and then registers the invited number,
 * which credits the buyer on the server. The test first pays bundle 1 with the credit code. It
 * then tries package 3 with no code and with a wrong code, each time confirming the dialog to
 * reach the payment choice. The first choice opens PayPal's PaymentActivity for a result; the
 * second opens CreditCardPayment with the price. A paused executor holds every AsyncTask until
 * settle runs it.
 */
package com.valrovik.view;

import static com.valrovik.view.SettingActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.paypal.android.sdk.payments.PaymentActivity;
import com.valrovik.R;
import com.valrovik.TestBackend;
import com.valrovik.backend.BackendServer;
import com.valrovik.model.PackageManager;
import com.valrovik.model.ReferrerModel;
import com.valrovik.model.SubscriberManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TopUpActivityTest {

    BackendServer server;
    Application app = RuntimeEnvironment.getApplication();
    PausedExecutorService tasks = new PausedExecutorService();
    TopUpActivity activity;

    /** A buyer with 1 USD referral credit (one invitee registered) and the catalogue stored. */
    @Before
    public void buyerWithCredit() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        server = TestBackend.start();
        TestBackend.register(app, "top@x.org", "7700900111");
        // Fetches the package catalogue; settle runs the queued request before setup goes on.
        new PackageManager(app).updatePackageFromServer();
        settle(tasks);
        JSONObject invite = new JSONObject().put("from", "top@x.org").put("to", "44@7700900222").put("type", "1");
        // The invite must be on record before the friend registers, because the server credits
        // only invites it already holds when a number registers.
        assertEquals("ok", new ReferrerModel(app).sendReferrerData(invite));
        TestBackend.register(app, "friend@x.org", "7700900222");
        // The activity is set up only after the credit exists, and settle then runs whatever it
        // queued on start.
        activity = Robolectric.setupActivity(TopUpActivity.class);
        settle(tasks);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Selects the view pkg, types code and continues. The dialog returned is the latest one shown,
     * which can be one from an earlier step if this step opened none.
     */
    AlertDialog continueToPay(int pkg, String code) {
        activity.findViewById(pkg).performClick();
        ((EditText) activity.findViewById(676564354)).setText(code);
        activity.findViewById(R.id.continuetoPaypal).performClick();
        settle(tasks);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void creditPaysTheBundleElseThePaymentChoiceOpens() throws Exception {
        assertEquals(3, ((RadioGroup) activity.findViewById(R.id.myRadioGroup)).getChildCount());
        assertEquals("$1", ((TextView) activity.findViewById(676564352)).getText().toString());

        // The code comes from the server's referral_credit answer, so it is the buyer's own code.
        continueToPay(1, new ReferrerModel(app).getReferralCredit().getString("code"));
        assertEquals("Payment confirmed", ShadowToast.getTextOfLatestToast());
        JSONObject paid = new JSONObject(server.lastBody("/rest/payment"));
        assertEquals("free", paid.getString("tid"));
        assertEquals("1", paid.getString("package_id"));
        // Paying package 1 from the credit deducts 0.99, leaving 1 − 0.99 = 0.01, which then shows
        // as "$0.01".
        assertEquals("0.99", new JSONObject(server.lastBody("/rest/referral_credit")).getString("deduct"));
        assertEquals("1", new SubscriberManager(app).getSubscriber().getConsumerDataPkgId());
        assertEquals("$0.01", ((TextView) activity.findViewById(676564352)).getText().toString());

        // Package 3 with an empty code asks for a referral code first.
        AlertDialog noCode = continueToPay(3, "");
        assertEquals("Referral Code", shadowOf(noCode).getTitle());
        noCode.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(tasks);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.title_payment_options), shadowOf(choice).getTitle());
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(tasks);
        // Pressing positive on the payment choice without clicking an item opens PayPal's
        // PaymentActivity for a result.
        ShadowActivity.IntentForResult payPal = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PaymentActivity.class.getName(), payPal.intent.getComponent().getClassName());
        // Builds that PaymentActivity from the same intent and feeds whatever result it set back
        // to TopUpActivity.
        PaymentActivity standIn = Robolectric.buildActivity(PaymentActivity.class, payPal.intent).setup().get();
        shadowOf(activity).receiveResult(payPal.intent, shadowOf(standIn).getResultCode(), shadowOf(standIn).getResultIntent());
        settle(tasks);
        // The last payment body still names package 1, so that result posted no payment for
        // package 3.
        assertEquals("1", new JSONObject(server.lastBody("/rest/payment")).getString("package_id"));

        AlertDialog wrongCode = continueToPay(3, "WRONG1");
        assertEquals("Invalid Referral Code", shadowOf(wrongCode).getTitle());
        wrongCode.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(tasks);
        choice = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the payment choice leads to CreditCardPayment instead.
        shadowOf(choice).clickOnItem(1);
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(tasks);
        Intent card = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CreditCardPayment.class.getName(), card.getComponent().getClassName());
        // Package 3's price reaches the card screen as the float 9.99.
        assertEquals(9.99f, card.getFloatExtra("package_price", 0), 0.001f);
    }
}
