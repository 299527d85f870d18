/*
 * Drives ProfileEditActivity against the in-process BackendServer. It first checks the profile
 * shown after registration. It then walks a table of invalid inputs, each of which must put its
 * error on the right field without a request reaching the server. Finally it saves a valid profile
 * and checks the request body, the stored Subscriber and the redisplayed mobile. AsyncTasks go to
 * a paused executor, so background work runs only when settle drains it, which fixes the order of
 * every step. A second test stops the server first and expects a failure toast, with the stored
 * profile left unchanged.
 */
package com.valrovik.view;

import static com.valrovik.view.SettingActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrovik.R;
import com.valrovik.TestBackend;
import com.valrovik.backend.BackendServer;
import com.valrovik.domain.Subscriber;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditActivityTest {

    BackendServer server;
    Application app = RuntimeEnvironment.getApplication();
    ProfileEditActivity activity;
    PausedExecutorService tasks = new PausedExecutorService();

    @Before
    public void registered() throws Exception {
        // This must come before the activity is set up, so that any AsyncTask the activity starts
        // queues in tasks instead of running by itself.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        server = TestBackend.start();
        TestBackend.register(app, "prof@x.org", "7700900123");
        activity = Robolectric.setupActivity(ProfileEditActivity.class);
    }

    @After
    public void stopServer() {
        // Runs even when a test has already stopped the server itself.
        server.stop();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Edit, type the fields, save; returns the error shown on field, if any. */
    CharSequence save(String nick, String code, String mobile, int field) {
        // Each call re-enters edit mode from the menu first, so the loop below can save again and
        // again on the same activity.
        shadowOf(activity).clickMenuItem(R.id.editProfile);
        ((EditText) activity.findViewById(R.id.editNickName)).setText(nick);
        ((EditText) activity.findViewById(R.id.editCountryCode)).setText(code);
        ((EditText) activity.findViewById(R.id.editMobile)).setText(mobile);
        shadowOf(activity).clickMenuItem(R.id.saveProfile);
        // getError is null when the field passed validation, and String.valueOf in the caller
        // turns that into "null".
        return ((TextView) activity.findViewById(field)).getError();
    }

    @Test
    public void showsRefusesBadFieldsAndSavesTheProfile() throws Exception {
        assertEquals("prof@x.org", text(R.id.textEmailHeader));
        assertEquals("prof", text(R.id.textNickName));
        assertEquals("+447700900123", text(R.id.textMobile));
        // Runs queued background work and the main looper first, so the image check sees the
        // drawable left after any loading.
        settle(tasks);
        assertEquals(R.drawable.user_default_image,
                shadowOf(((ImageView) activity.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId());

        String[][] refused = {
                { "", "44", "7700900123", "Nick name cannot be empty" },
                { "an n", "44", "7700900123", "Nick name can only contain alphanumeric characters with _ and -" },
                { "ann", "44", "", "Mobile number cannot be empty" },
                { "ann", "44", "77009", "Mobile number must contain atleast 6 digits" },
                { "ann", "44", "77009x0", "Mobile number must contain  only digits" },
                { "ann", "", "7700900123", "Please enter country code to continue" },
                { "ann", "+44", "7700900123", "Country code must contain  only digits" } };
        // This array runs parallel to refused: fields[i] is the view expected to carry
        // refused[i][3]. For example, row 5 (empty country code) is checked on editCountryCode.
        int[] fields = { R.id.editNickName, R.id.editNickName, R.id.editMobile, R.id.editMobile, R.id.editMobile,
                R.id.editCountryCode, R.id.editCountryCode };
        for (int i = 0; i < refused.length; i++) {
            assertEquals(refused[i][3], String.valueOf(save(refused[i][0], refused[i][1], refused[i][2], fields[i])));
        }
        // lastBody keeps only the last body posted to that path. It still carries nickname "prof",
        // so none of the refused saves sent a request.
        assertEquals("prof", new JSONObject(server.lastBody("/rest/subscriber")).getString("nickname"));

        // The field argument matters only for refused input, and the error returned here is
        // ignored.
        save("ann_b", "33", "612345678", R.id.editNickName);
        settle(tasks);
        assertEquals("Profile update successfully.", ShadowToast.getTextOfLatestToast());
        // The form's country code and number reach the server joined as "33@612345678", while the
        // screen later shows them as "+33612345678".
        assertEquals("33@612345678", new JSONObject(server.lastBody("/rest/subscriber")).getString("mobile"));
        Subscriber stored = new SubscriberManager(app).getSubscriber();
        assertEquals("ann_b", stored.getNickName());
        assertEquals("+33612345678", text(R.id.textMobile));
    }

    @Test
    public void standInDownSaysTheUpdateFailed() throws Exception {
        // With the server stopped before saving, the update request cannot connect.
        server.stop();
        save("ann_b", "33", "612345678", R.id.editNickName);
        settle(tasks);
        assertEquals("Profile update failed. Please retry later.", ShadowToast.getTextOfLatestToast());
        // A failed update leaves the locally stored nickname as it was at registration.
        assertEquals("prof", new SubscriberManager(app).getSubscriber().getNickName());
    }
}
