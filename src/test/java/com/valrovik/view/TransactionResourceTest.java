/*
 * Tests TransactionResource's PayPal flow after a registration. Starting the activity starts
 * PayPalService with a configuration, and paying opens PaymentActivity for a result. The result
 * set by the PaymentActivity built here, RESULT_CANCELED, leaves the screen open with no toast.
 * RESULT_OK with a PaymentConfirmation closes it with a confirmation toast.
 */
package com.valrovik.view;

import static com.valrovik.view.SettingActivityTest.clickText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.valrovik.R;
import com.valrovik.TestBackend;
import com.valrovik.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TransactionResourceTest {

    BackendServer server;
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void registered() throws Exception {
        server = TestBackend.start();
        TestBackend.register(app, "pp@x.org", "7700900123");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void payPalAnswersUnpaidAndOnlyAnApprovalClosesTheScreen() {
        TransactionResource activity = Robolectric.setupActivity(TransactionResource.class);
        // The service intent is read before anything else starts a service, so it is the one
        // started during setup.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(PayPalService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.hasExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION));

        ((EditText) activity.findViewById(R.id.editText1)).setText("12.50");
        // clickText finds the button by its exact label and idles the main looper after the click.
        clickText(activity, "Pay with PayPal");
        Intent pay = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        PaymentActivity standIn = Robolectric.buildActivity(PaymentActivity.class, pay).setup().get();
        // The PaymentActivity built here ends with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(standIn).getResultCode());
        shadowOf(activity).receiveResult(pay, shadowOf(standIn).getResultCode(), shadowOf(standIn).getResultIntent());
        // A cancelled result keeps the screen open and shows no toast.
        assertFalse(activity.isFinishing());
        assertNull(ShadowToast.getLatestToast());

        // Only here, in test code, is a payment approved.
        Intent approved = new Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION,
                new PaymentConfirmation("PAY-1", "approved"));
        // The same request intent is reused; only the result code and the confirmation differ.
        shadowOf(activity).receiveResult(pay, Activity.RESULT_OK, approved);
        assertTrue(activity.isFinishing());
        assertEquals("Payment confirmation info received from PayPal", ShadowToast.getTextOfLatestToast());
    }
}
