/*
 * Checks the card payment screen: the amount it shows, grouping and focus moves while typing, the
 * error each bad field gets, and the result of paying against a local backend. AsyncTask work goes
 * to a PausedExecutorService, which holds tasks until they are run explicitly. The tests pass that
 * executor to settle at the points where the payment call must have finished.
 */
package com.valrovik.view;

import static com.valrovik.view.SettingActivityTest.clickText;
import static com.valrovik.view.SettingActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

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
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CreditCardPaymentTest {

    BackendServer server;
    Application app = RuntimeEnvironment.getApplication();
    PausedExecutorService tasks = new PausedExecutorService();
    CreditCardPayment activity;
    EditText number, month, year, cvv, name;

    @Before
    public void open() throws Exception {
        // Set before the activity exists, so the activity's tasks land on the paused executor.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        server = TestBackend.start();
        TestBackend.register(app, "card@x.org", "7700900123");
        Intent intent = new Intent(app, CreditCardPayment.class).putExtra("package_price", 8.994f);
        activity = Robolectric.buildActivity(CreditCardPayment.class, intent).setup().get();
        number = (EditText) activity.findViewById(R.id.creditCardNo);
        month = (EditText) activity.findViewById(R.id.expiryDateMonth);
        year = (EditText) activity.findViewById(R.id.expiryDateYear);
        cvv = (EditText) activity.findViewById(R.id.cvv);
        name = (EditText) activity.findViewById(R.id.nameOfUser);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void typingGroupsAndMovesOnThenAValidCardIsChargedUnpaid() {
        // The price 8.994f passed in the Intent is shown rounded to two decimals, as "$ 8.99".
        assertEquals("$ 8.99", ((TextView) activity.findViewById(R.id.amount)).getText().toString());
        // Digits are appended one at a time so the field reacts to each keystroke. It inserts a
        // space after every four digits and moves focus on after the sixteenth.
        for (char digit : "4242424242424242".toCharArray()) {
            number.append(String.valueOf(digit));
        }
        assertEquals("4242 4242 4242 4242", number.getText().toString());
        assertTrue(month.isFocused());
        month.append("12");
        assertTrue(year.isFocused());
        year.append("30");
        assertTrue(cvv.isFocused());
        cvv.append("123");
        assertTrue(name.isFocused());
        name.setText("Ann");

        // The backend answers this charge with a failure, so the toast appears and the screen
        // stays open until Skip is clicked.
        clickText(activity, "Pay");
        settle(tasks);
        assertEquals("Payment failed. Please retry later.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        clickText(activity, "Skip");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachBadFieldGetsItsOwnError() {
        // number, month, year, cvv; the field that must show the error; the error
        String[][] cases = {
                { "4242-4242-4242-4242", "12", "30", "123" }, { "4242 4242 4242", "12", "30", "123" },
                { "4242424242424241", "12", "30", "123" }, { "4242424242424242", "12", "30", "12" },
                { "4242424242424242", "12", "20", "123" }, { "4242424242424242", "13", "30", "123" } };
        EditText[] fields = { number, number, number, cvv, year, month };
        String[] errors = { "Input digits only", "Invalid number", "Invalid card number", "Invalid cvv number",
                "Invalid expire year", "Invalid expire month" };
        // Each round resets the four fields and clears their errors, so an error left by an
        // earlier round can't satisfy the check. For example, the fifth row keeps a valid card and
        // cvv but uses year "20", so the year field must show the error.
        for (int i = 0; i < cases.length; i++) {
            EditText[] all = { number, month, year, cvv };
            for (int f = 0; f < all.length; f++) {
                all[f].setText(cases[i][f]);
                all[f].setError(null);
            }
            clickText(activity, "Pay");
            // String.valueOf turns a missing error into "null", which gives a readable mismatch
            // instead of a NullPointerException.
            assertEquals(errors[i], String.valueOf(fields[i].getError()));
        }
        // An empty month sets no field error here; the click ends in the general toast instead.
        month.setText("");
        clickText(activity, "Pay");
        assertEquals("Payment info providing failed. Please Retry.", ShadowToast.getTextOfLatestToast());
    }
}
