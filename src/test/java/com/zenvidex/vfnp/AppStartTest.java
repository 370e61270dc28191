/*
 * Checks that a notification posted to the running service while reading is active appears as a
 * row in the main screen's list. It also checks that starting the service stores that service in
 * VoiceAssistant.accService.
 */
package com.zenvidex.vfnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    @Test
    public void queuedNotificationShowsInTheOpenScreen() {
        VoiceAssistant.active = true;
        AccService service = AppTestSupport.startService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AppTestSupport.post(service, "com.google.android.gm", "Bob", "Lunch at one");

        ListView list = activity.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.label);
        // The row is expected to show the sender and the text joined by one space.
        assertEquals("Bob Lunch at one", row.getText().toString());
        assertSame(service, VoiceAssistant.accService);
    }
}
