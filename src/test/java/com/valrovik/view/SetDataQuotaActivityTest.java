/*
 * Tests SetDataQuotaActivity opened from settings, on a subscriber row written straight into the
 * subscriber_profile table. An empty amount is refused with a field error and no limit stored.
 * Then "500" is saved as a byte count, the used data is reset, and the screen closes without
 * starting another.
 */
package com.valrovik.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;

import com.valrovik.R;
import com.valrovik.db.DataAnywhereDbHelper;
import com.valrovik.domain.Subscriber;
import com.valrovik.model.SubscriberManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetDataQuotaActivityTest {

    @Test
    public void storesTheDailyLimitInBytesAndRefusesAnEmptyAmount() {
        Application app = RuntimeEnvironment.getApplication();
        ContentValues row = new ContentValues();
        row.put("email", "sharer@example.com");
        row.put("used_data", "12345");
        // The row is inserted directly with used_data "12345", so the later "0" shows that saving
        // resets it.
        new DataAnywhereDbHelper(app).getWritableDatabase().insert("subscriber_profile", null, row);

        // return_setting "1" is the extra SettingActivity puts on this intent, as
        // SettingActivityTest checks.
        Intent fromSettings = new Intent(app, SetDataQuotaActivity.class).putExtra("return_setting", "1");
        SetDataQuotaActivity activity = Robolectric.buildActivity(SetDataQuotaActivity.class, fromSettings).setup().get();
        EditText amount = (EditText) activity.findViewById(R.id.editDataAmount);

        // Called directly with a null View rather than through a click.
        activity.saveDataQuota(null);
        assertEquals("Data amount cannot be empty", amount.getError().toString());
        assertFalse(activity.isFinishing());
        assertNull(new SubscriberManager(app).getSubscriber().getDataLimit());

        amount.setText("500");
        activity.saveDataQuota(null);
        Subscriber subscriber = new SubscriberManager(app).getSubscriber();
        // The amount is scaled by 1,000,000: "500" is stored as "500000000".
        assertEquals("500000000", subscriber.getDataLimit());
        assertEquals("0", subscriber.getUsedData());
        // back to settings: closes, opens nothing
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
