/*
 * Drives MainActivity under Robolectric through its menu items, its start-up dialog and the back
 * key. Each test checks the intents the screen starts, the preferences it writes and what it sets
 * on the shared TextToSpeech engine. Tests that need a ready engine start the service first, and
 * tearDown restores the static state.
 */
package com.zenvidex.vfnp;

import static com.zenvidex.vfnp.AppTestSupport.context;
import static com.zenvidex.vfnp.AppTestSupport.post;
import static com.zenvidex.vfnp.AppTestSupport.prefs;
import static com.zenvidex.vfnp.AppTestSupport.settle;
import static com.zenvidex.vfnp.AppTestSupport.startService;
import static com.zenvidex.vfnp.AppTestSupport.whatsapp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    private static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Pops the oldest activity intent the application has started, so successive calls return them
     * in order and null means none is left.
     */
    private static Intent nextStarted() {
        return shadowOf((Application) context()).getNextStartedActivity();
    }

    @Test
    public void chosenLanguageIsStoredSpokenAndAskedFor() throws Exception {
        // A recognition service is installed so a speech recognizer can be created when the reply
        // flow asks for input.
        AppTestSupport.enableRecognizer();
        prefs().edit().putBoolean("active", true).commit();
        AccService service = startService();
        MainActivity main = open();

        shadowOf(main).clickMenuItem(R.id.menu_language);
        // Picking item 3 in the language dialog is expected to store 3 under "idioma" and switch
        // the engine to German.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, prefs().getInt("idioma", 0));
        assertEquals(Locale.GERMAN, shadowOf(VoiceAssistant.tts).getCurrentLanguage());

        // Drains the intent already started so the next read returns the one launched for the
        // WhatsApp message.
        nextStarted();
        post(service, "com.whatsapp", whatsapp("Ana", "hallo"));
        settle();
        // Opening the screen from that intent is what leads to the recognizer request checked
        // below.
        Robolectric.buildActivity(MainActivity.class, nextStarted()).setup();

        Intent asked = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
        // Language index 3 is expected to reach the recognizer intent as the de-DE tag.
        assertEquals("de-DE", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals(Locale.GERMAN, shadowOf(VoiceAssistant.tts).getCurrentLanguage());
    }

    @Test
    public void rateAndNotificationAccessOpenTheirPages() {
        // Opening the screen shows a dialog at once, and its positive button is expected to open
        // notification listener settings.
        MainActivity main = open();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", nextStarted().getAction());

        shadowOf(main).clickMenuItem(R.id.menu_rate);
        // The rate entry opens the store page for this app's own package.
        assertEquals("http://market.android.com/details?id=com.zenvidex.vfnp", nextStarted().getDataString());
        shadowOf(main).clickMenuItem(R.id.menu_notifications_listener);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", nextStarted().getAction());
    }

    @Test
    public void startUpMakesTheChannelAsksForPermissionsAndShowsTheBanner() {
        startService();
        MainActivity main = open();

        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("general"));
        // Request code 14 with RECORD_AUDIO among the permissions is what start-up is expected to
        // ask for.
        assertEquals(14, shadowOf(main).getLastRequestedPermission().requestCode);
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.RECORD_AUDIO));
        assertEquals(View.VISIBLE, main.findViewById(R.id.adViewBanner).getVisibility());
    }

    @Test
    public void backKeyKeepsTheScreenOpen() {
        startService();
        MainActivity main = open();

        // A back key-down is expected to show a toast and leave the activity running instead of
        // finishing it.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertEquals("Use Home key to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }
}
