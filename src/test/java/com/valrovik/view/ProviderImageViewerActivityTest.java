/*
 * Checks that a tap on ProviderImageViewerActivity's image layout starts MainTabbedActivity and
 * closes the viewer.
 */
package com.valrovik.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.valrovik.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProviderImageViewerActivityTest {

    @Test
    public void tapGoesOnToTheMainTabs() {
        ProviderImageViewerActivity activity = Robolectric.setupActivity(ProviderImageViewerActivity.class);
        activity.findViewById(R.id.layoutProviderImage).performClick();
        // getNextStartedActivity reads the application's queue of started intents, so this sees
        // the activity that the viewer launched.
        assertEquals(MainTabbedActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
        // The viewer finishes itself as it hands over.
        assertTrue(activity.isFinishing());
    }
}
