/*
 * Tests notifications from packages outside the known apps while asking about new apps is on. The
 * service starts NotifActivity to ask, and the answer is stored in the keys or values array and in
 * preferences. That answer then decides whether later posts from the package are queued or
 * dropped. Slot choice in those arrays and deleting a row from the list screen are checked too.
 */
package com.zenvidex.vfnp;

import static com.zenvidex.vfnp.AppTestSupport.context;
import static com.zenvidex.vfnp.AppTestSupport.notification;
import static com.zenvidex.vfnp.AppTestSupport.post;
import static com.zenvidex.vfnp.AppTestSupport.prefs;
import static com.zenvidex.vfnp.AppTestSupport.startService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OtherAppsTest {

    private AccService service;

    @Before
    public void askAboutNewApps() {
        // Committed before startService so both flags are in place when the service starts.
        prefs().edit().putBoolean("active", true).putBoolean("preguntarNuevasNotificaciones", true).commit();
        service = startService();
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    /**
     * Every post carries the ticker "Gil", which the expected queued text starts with, as in "Gil
     * second".
     */
    private void postFrom(String packageName, String text) {
        post(service, packageName, notification("x", text).setTicker("Gil").build());
    }

    private static Intent nextStarted() {
        return shadowOf((Application) context()).getNextStartedActivity();
    }

    /**
     * Builds NotifActivity from the intent the service started and presses the given dialog
     * button. It then runs the queued main-thread work and returns the activity so callers can
     * check whether it finished.
     */
    private static NotifActivity answerQuestion(int button) {
        NotifActivity asking = Robolectric.buildActivity(NotifActivity.class, nextStarted()).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return asking;
    }

    /**
     * After answerQuestion, the latest dialog is still the one just answered, so its message names
     * the app asked about.
     */
    private static String question() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void newAppIsAskedAboutThenReadOrIgnoredAsAnswered() {
        // This launcher entry gives com.example.chat the label "Chat", which the question uses;
        // com.example.ads has none, so its question shows the package name.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.applicationInfo = new ApplicationInfo();
        launcher.activityInfo.applicationInfo.packageName = "com.example.chat";
        launcher.activityInfo.packageName = "com.example.chat";
        launcher.activityInfo.name = "Main";
        launcher.nonLocalizedLabel = "Chat";
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);

        postFrom("com.example.chat", "first");
        answerQuestion(DialogInterface.BUTTON_POSITIVE);
        assertTrue(question().startsWith("Read notifications from Chat?"));
        postFrom("com.example.chat", "second");

        postFrom("com.example.ads", "sale");
        answerQuestion(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(question().startsWith("Read notifications from com.example.ads?"));
        // Later posts from both apps produce no new question: only Chat's second message is
        // expected in the queue.
        postFrom("com.example.ads", "another sale");

        assertEquals(1, VoiceAssistant.notifications.size());
        assertEquals("Gil second", VoiceAssistant.notifications.get(0).text);
        // Accepted packages are expected under notification<index> and refused ones under
        // notificationNo<index>, here both at slot 0.
        assertEquals("com.example.chat", prefs().getString("notification0", null));
        assertEquals("com.example.ads", prefs().getString("notificationNo0", null));
        assertNull(nextStarted());
    }

    @Test
    public void answersTakeTheFirstFreeSlotAndAFullListTakesNone() {
        // Slot 1 is blank between two filled slots, so the accepted package must land at index 1,
        // the first free one.
        VoiceAssistant.keys[1] = "";
        VoiceAssistant.keys[0] = "com.example.one";
        VoiceAssistant.keys[2] = "com.example.three";
        postFrom("com.example.two", "hi");
        answerQuestion(DialogInterface.BUTTON_POSITIVE);
        assertEquals("com.example.two", VoiceAssistant.keys[1]);

        // All 80 value slots are filled; maxEntries equals the array length fixed at class load,
        // so a refused package has no slot.
        for (int i = 0; i < VoiceAssistant.maxEntries; i++) VoiceAssistant.values[i] = "com.example.ignored" + i;
        postFrom("com.example.late", "hi");
        NotifActivity asking = answerQuestion(DialogInterface.BUTTON_NEGATIVE);

        // notificationNo79 holding the filled value shows the full list was still written to
        // preferences, while the refused package is in none of its slots.
        assertEquals("com.example.ignored79", prefs().getString("notificationNo79", null));
        assertEquals(-1, java.util.Arrays.asList(VoiceAssistant.values).indexOf("com.example.late"));
        // Answering is expected to finish the asking activity even when no slot was free.
        assertTrue(asking.isFinishing());
    }

    @Test
    public void deletingARowPacksTheListAndSavesIt() {
        prefs().edit().putString("notification0", "com.example.a").putString("notification1", "com.example.b")
                .putString("notification2", "com.example.c").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_notifications);
        NotifActivity lists = Robolectric.buildActivity(NotifActivity.class, nextStarted()).setup().get();
        ListView listSi = lists.findViewById(R.id.listSi);
        assertEquals(3, listSi.getAdapter().getCount());

        // Deleting row 1 removes b and moves c from index 2 to 1, leaving index 2 blank in memory
        // and in preferences.
        listSi.getAdapter().getView(1, null, listSi).findViewById(R.id.buttonDelete).performClick();

        assertEquals("com.example.c", VoiceAssistant.keys[1]);
        assertEquals("", VoiceAssistant.keys[2]);
        assertEquals("com.example.c", prefs().getString("notification1", null));
        assertEquals("", prefs().getString("notification2", null));
        assertEquals(NotifActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
