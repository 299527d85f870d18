/*
 * Tests the consumer's Wi-Fi session screen through local broadcasts, and also holds the waitFor
 * and screenText helpers that StatementActivityTest imports. screenText walks the decor view tree
 * depth first and joins each TextView's text with newlines, so a contains check can match text
 * that spans two neighbouring views. One test sends a session broadcast carrying a provider User
 * and checks that the nickname and usage appear. Another destroys the screen first and checks that
 * the broadcast no longer changes it. The third serializes a User that holds a bitmap picture.
 */
package com.valrovik.consumer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrovik.consumer.view.WifiSessionActivity;
import com.valrovik.domain.User;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WifiSessionActivityTest {

    /** Idles the main looper until done holds (background tasks run on real threads), at most 10 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline bounds the loop; on timeout waitFor simply returns, which leaves the
        // caller's next assertion to report the failure.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Idling runs the main-looper tasks that background threads have posted, such as UI
            // updates; while the test thread sleeps, nothing else would run them.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** All texts shown on the activity's screen, one per line. */
    static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // TextView subclasses such as Button and EditText match too, so their texts also appear in
        // the output.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            // Recursing into the children in index order gives the on-screen order that the
            // newline-joined checks depend on.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void showsTheConnectedSharerFromTheSessionBroadcast() {
        WifiSessionActivity activity = Robolectric.setupActivity(WifiSessionActivity.class);
        // The screen starts in its not-connected state before any broadcast arrives.
        assertTrue(screenText(activity).contains("Not Connected"));

        User provider = new User();
        provider.setNickname("ann");
        provider.setUsage(2048000);
        Intent session = new Intent("custom-receiver-consumer-session"); // as ConsumerBackgroundService sends it
        session.putExtra("action", "consumer_usage_data");
        session.putExtra("provider", provider);
        // LocalBroadcastManager.sendBroadcast only queues delivery on the main thread, so the idle
        // below is what actually runs the receiver.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(session);
        shadowOf(Looper.getMainLooper()).idle();

        String shown = screenText(activity);
        // Nickname and usage must sit in consecutive TextViews, because screenText puts a newline
        // between them; 2048000 is expected as 2048 KB.
        assertTrue(shown, shown.contains("ann\n2048 KB"));
    }

    /** The destroyed screen stayed registered and rebuilt its views on each broadcast. */
    @Test
    public void destroyedScreenNoLongerTakesTheSessionBroadcast() {
        // setup() runs the full create-start-resume cycle; the controller is kept so the test can
        // destroy the activity and still reach it afterwards.
        ActivityController<WifiSessionActivity> controller = Robolectric.buildActivity(WifiSessionActivity.class).setup();
        controller.destroy();
        User provider = new User();
        provider.setNickname("ann");
        // getInstance returns the process-wide manager, so using the destroyed activity as the
        // context still reaches every registered receiver.
        LocalBroadcastManager.getInstance(controller.get()).sendBroadcast(new Intent("custom-receiver-consumer-session")
                .putExtra("action", "consumer_usage_data").putExtra("provider", provider));
        shadowOf(Looper.getMainLooper()).idle();
        // The unchanged not-connected text shows that no receiver rebuilt the screen.
        assertTrue(screenText(controller.get()).contains("Not Connected"));
    }

    @Test
    public void aSharerWithAPictureCanBeSerialized() throws Exception {
        User provider = new User("ann@x.org", "ann");
        provider.setProfilePicture(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // There is no assertion: the test passes as long as writing the user together with its
        // picture does not throw.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(provider);
    }
}
