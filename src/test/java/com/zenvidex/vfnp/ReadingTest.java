/*
 * Covers how AccService turns posted notifications into entries in VoiceAssistant.notifications
 * and when it reads them aloud. The tests check how each app's sender and text are parsed, the
 * per-app and global switches, call, screen and headset state, and the read and ignore lists for
 * other packages. Reading tests go through the worker thread and MainActivity, using settle before
 * checking what TextToSpeech last spoke. Most tests store preferences before starting the service.
 */
package com.zenvidex.vfnp;

import static com.zenvidex.vfnp.AppTestSupport.context;
import static com.zenvidex.vfnp.AppTestSupport.notification;
import static com.zenvidex.vfnp.AppTestSupport.post;
import static com.zenvidex.vfnp.AppTestSupport.prefs;
import static com.zenvidex.vfnp.AppTestSupport.settle;
import static com.zenvidex.vfnp.AppTestSupport.startService;
import static com.zenvidex.vfnp.AppTestSupport.whatsapp;
import static com.zenvidex.vfnp.AppTestSupport.withReply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

    @Before
    public void voiceOn() {
        // Reading is turned on for every test unless a test overwrites this key before starting
        // the service.
        prefs().edit().putBoolean("active", true).commit();
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    private static String spoken() {
        return shadowOf(VoiceAssistant.tts).getLastSpokenText();
    }

    private static NotifIconEntry queued(int index) {
        return VoiceAssistant.notifications.get(index);
    }

    /**
     * Reading with no screen open goes through launching MainActivity, so this checks the next
     * started intent targets it and builds the screen from it.
     */
    private static MainActivity openStartedActivity() {
        Intent started = shadowOf((Application) context()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, started).setup().get();
    }

    @Test
    public void gmailIsReadAloudThroughMainActivityAndTheQueueMovesOn() throws Exception {
        AccService service = startService();
        post(service, "com.google.android.gm", "Bob", "Lunch at one");
        // After settle the worker is handling Bob's message, so Carol's post waits in the queue
        // until the next settle.
        settle();
        post(service, "com.google.android.gm", "Carol", "Call me");
        openStartedActivity();
        assertEquals("Bob Lunch at one", spoken());

        // The second settle lets the worker take Carol's message and launch the screen again,
        // after which the queue is expected to be empty.
        settle();
        openStartedActivity();
        assertEquals("Carol Call me", spoken());
        assertTrue(VoiceAssistant.notifications.isEmpty());
    }

    @Test
    public void withMainActivityOpenTheServiceReadsThroughIt() throws Exception {
        prefs().edit().putBoolean("answerMessage", false).commit();
        AccService service = startService();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Clears the intents recorded so far, so the null check below shows reading started no
        // activity while the screen was open.
        shadowOf((Application) context()).clearNextStartedActivities();

        post(service, "com.google.android.gm", "Bob", "Lunch at one");
        settle();

        assertEquals("Bob Lunch at one", spoken());
        assertNull(shadowOf((Application) context()).getNextStartedActivity());
        assertTrue(VoiceAssistant.notifications.isEmpty());
    }

    @Test
    public void serviceStartShowsItsNotificationAndUpdatesTheWidget() {
        AccService service = startService();

        // The service is expected to run in the foreground on the "service" channel with the
        // launcher icon.
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals("service", foreground.getChannelId());
        assertEquals(R.drawable.ic_launcher, foreground.getSmallIcon().getResId());
        boolean widgetAsked = false;
        // Any one widget-update broadcast aimed at MyWidgetProvider among all those sent sets the
        // flag.
        for (Intent sent : shadowOf((Application) context()).getBroadcastIntents()) {
            widgetAsked |= AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())
                    && MyWidgetProvider.class.getName().equals(sent.getComponent().getClassName());
        }
        assertTrue(widgetAsked);
    }

    @Test
    public void whatsappSenderComesFromGroupTitlesAndInboxLines() {
        AccService service = startService();
        // A title of the form "group: sender" is expected to become "sender @ group" and prefix
        // the text.
        post(service, "com.whatsapp", whatsapp("Family: Ana", "hola"));
        // With an inbox style, sender and text are expected to come from the last line, "Luis:
        // second", not the summary text.
        post(service, "com.whatsapp", withReply(notification("Luis", "2 new messages")
                .setStyle(new Notification.InboxStyle().addLine("Luis: first").addLine("Luis: second"))).build());

        assertEquals("Ana @ Family", queued(0).title);
        assertEquals("Ana @ Family hola", queued(0).text);
        assertEquals("Luis", queued(1).title);
        assertEquals("Luis second", queued(1).text);
    }

    @Test
    public void eachAppsSenderAndTextAreParsedItsOwnWay() {
        AccService service = startService();
        // Telegram splits its text at the colon and adds the title as group, and Gmail uses title
        // plus text, ignoring the ticker. LINE takes "Carl hello" from its ticker. The e-mail app
        // takes the sender from the first inbox line and pairs it with the content text.
        post(service, "org.telegram.messenger", withReply(notification("Friends", "Bob: hi there")).build());
        post(service, "com.google.android.gm", notification("Dana", "Invoice due").setTicker("New mail").build());
        post(service, "jp.naver.line.android", notification("Carl", "LINE hello").setTicker("Carl: hello").build());
        post(service, "com.android.email", notification("2 new", "Inbox")
                .setStyle(new Notification.InboxStyle().addLine("Eve: Report").addLine("Fay: Hi")).build());

        assertEquals("Bob @ Friends hi there", queued(0).text);
        assertEquals("Dana Invoice due", queued(1).text);
        assertEquals("Carl hello", queued(2).text);
        assertEquals("Eve Inbox", queued(3).text);
    }

    @Test
    public void linksAreSaidAsInternetAndLongTextsAreCut() {
        AccService service = startService();
        post(service, "com.google.android.gm", "Bob", "see http://example.org/page now");
        String longText = new String(new char[400]).replace('\0', 'a');
        post(service, "com.google.android.gm", "Bob", longText);

        // The URL is expected to become " internet ", giving two spaces after "see", and the
        // 400-character text is cut to its first 300 characters.
        assertEquals("Bob see  internet now", queued(0).text);
        assertEquals("Bob " + longText.substring(0, 300), queued(1).text);
    }

    @Test
    public void perAppSwitchesStopTheirAppsBeingRead() {
        String[][] switches = {
                {"leerWhatsapp", "com.whatsapp"}, {"leerGmail", "com.google.android.gm"},
                {"leerTelegram", "org.telegram.messenger"}, {"leerLine", "jp.naver.line.android"},
                {"leerFacebook", "com.facebook.orca"}, {"leerHangouts", "com.google.android.talk"},
                {"leerEmail", "com.android.email"}, {"leerViber", "com.viber.voip"},
                {"leerSpotbros", "com.spotbros.activities"}, {"leerBBM", "com.bbm"},
                {"leerWechat", "com.tencent.mm"}, {"leerGooglenow", "com.google.android.googlequicksearchbox"}};
        // Every switch is stored as false, and each post is built with a reply action, so only its
        // switch can keep it out of the queue.
        for (String[] entry : switches) prefs().edit().putBoolean(entry[0], false).commit();
        AccService service = startService();

        for (String[] entry : switches) post(service, entry[1], whatsapp("Bob", "hello from " + entry[1]));
        assertTrue(VoiceAssistant.notifications.isEmpty());
    }

    @Test
    public void nothingIsReadWhileVoiceIsOffOrTheEngineIsNotReady() {
        prefs().edit().putBoolean("active", false).commit();
        AccService service = startService();
        post(service, "com.google.android.gm", "Bob", "one");

        prefs().edit().putBoolean("active", true).commit();
        VoiceAssistant.active = true;
        // setupService alone skips the onInit call startService makes, so this service's engine
        // never reports ready.
        AccService notReady = Robolectric.setupService(AccService.class);
        post(notReady, "com.google.android.gm", "Bob", "two");

        assertTrue(VoiceAssistant.notifications.isEmpty());
    }

    @Test
    public void nothingIsReadDuringACall() {
        AccService service = startService();
        // The phone-state broadcast is delivered on the main looper before the call states below
        // are set.
        context().sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
        shadowOf(Looper.getMainLooper()).idle();
        TelephonyManager telephony = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);

        // A post while ringing is expected to be dropped; after returning to idle the next post is
        // queued.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        post(service, "com.google.android.gm", "Bob", "during the call");
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        post(service, "com.google.android.gm", "Bob", "after the call");

        assertEquals(1, VoiceAssistant.notifications.size());
        assertEquals("Bob after the call", queued(0).text);
    }

    @Test
    public void screenAndHeadsetStateDecideWhenToRead() {
        // With readWithScreenOn off and the headset-only key on, a post should pass only when the
        // screen is off and a headset is plugged, so only the third of three posts is queued.
        prefs().edit().putBoolean("readWithScreenOn", false)
                .putBoolean("leerSoloConAuricularConectado", true).commit();
        AccService service = startService();

        context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        context().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        post(service, "com.google.android.gm", "Bob", "screen on");

        context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        context().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        post(service, "com.google.android.gm", "Bob", "no headset");

        context().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        post(service, "com.google.android.gm", "Bob", "screen off with headset");

        assertEquals(1, VoiceAssistant.notifications.size());
        assertEquals("Bob screen off with headset", queued(0).text);
    }

    @Test
    public void ongoingOwnAndSystemNotificationsAreNotRead() {
        AccService service = startService();
        // Ongoing notifications, the app's own package and the package "android" are all expected
        // to be skipped.
        post(service, "com.google.android.gm", notification("Bob", "ongoing").setOngoing(true).build());
        post(service, "com.zenvidex.vfnp", "Bob", "own");
        post(service, "android", "Bob", "system");

        assertTrue(VoiceAssistant.notifications.isEmpty());
    }

    @Test
    public void repeatsChatsWithoutActionsAndUnwantedGroupMessagesAreDropped() {
        prefs().edit().putBoolean("readGroupMessage", false).commit();
        AccService service = startService();
        // An identical second post counts as a repeat, and WhatsApp and Telegram posts without a
        // reply action are dropped. The group message goes too, because readGroupMessage is off.
        post(service, "com.google.android.gm", "Bob", "same");
        post(service, "com.google.android.gm", "Bob", "same");
        post(service, "com.whatsapp", "Ana", "no reply action");
        post(service, "org.telegram.messenger", "Ana", "no reply action");
        post(service, "com.whatsapp", whatsapp("Family: Ana", "group"));

        assertEquals(1, VoiceAssistant.notifications.size());
        assertEquals("Bob same", queued(0).text);
    }

    @Test
    public void otherAppsAreReadFromTheReadListAndIgnoredFromTheIgnoreList() {
        // The chat app is stored on the read list and the ads app on the ignore list before the
        // service starts.
        prefs().edit().putString("notification0", "com.example.chat")
                .putString("notificationNo0", "com.example.ads").commit();
        AccService service = startService();
        post(service, "com.example.chat", notification("Gil", "see you").setTicker("Gil").build());
        post(service, "com.example.ads", "Shop", "sale");
        // A package on neither list is expected to be neither queued nor asked about, since this
        // test never turns on asking about new apps.
        post(service, "com.example.unknown", "Who", "asked nothing");

        assertEquals(1, VoiceAssistant.notifications.size());
        assertEquals("Gil see you", queued(0).text);
        assertNull(shadowOf((Application) context()).getNextStartedActivity());
    }
}
