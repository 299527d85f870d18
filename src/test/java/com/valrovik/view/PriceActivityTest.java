/*
 * Checks PriceActivity's two buttons through Robolectric: continuing is refused with a toast until
 * the checkbox is ticked, while cancel closes the screen at once.
 */
package com.valrovik.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.valrovik.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PriceActivityTest {

    @Test
    public void continueNeedsTheTickAndCancelCloses() {
        PriceActivity activity = Robolectric.setupActivity(PriceActivity.class);
        // The handler is called directly with a null View rather than through a click; with the
        // box unticked the screen stays open.
        activity.clickContinue(null);
        assertFalse(activity.isFinishing());
        assertEquals("Select Check box to continue", ShadowToast.getTextOfLatestToast());

        ((CheckBox) activity.findViewById(R.id.checkBox1)).setChecked(true);
        activity.clickContinue(null);
        assertTrue(activity.isFinishing());

        // A fresh activity, so cancel is tried on a screen that was never finishing.
        PriceActivity other = Robolectric.setupActivity(PriceActivity.class);
        other.clickCancel(null);
        assertTrue(other.isFinishing());
    }
}
