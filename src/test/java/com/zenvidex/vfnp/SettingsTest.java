/*
 * Checks the preference screen reached through MainActivity's settings menu. openSettings follows
 * the intent MainActivity started, and click toggles rows through the screen's ListView as a user
 * would. The tests then read SharedPreferences and the static VoiceAssistant fields. Some tests
 * open a second screen to see what the first one stored.
 */
package com.zenvidex.vfnp;

import static com.zenvidex.vfnp.AppTestSupport.context;
import static com.zenvidex.vfnp.AppTestSupport.post;
import static com.zenvidex.vfnp.AppTestSupport.prefs;
import static com.zenvidex.vfnp.AppTestSupport.startService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    /**
     * Builds a new MainActivity each time, so a second call shows a screen built afresh from what
     * is stored.
     */
    private static AccPreferenceActivity openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Intent started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(AccPreferenceActivity.class, started).setup().get();
    }

    @SuppressWarnings("deprecation")
    private static CheckBoxPreference box(AccPreferenceActivity screen, String key) {
        return (CheckBoxPreference) screen.findPreference(key);
    }

    /**
     * Finds the row whose preference key matches and clicks that position, which flips a checkbox;
     * a key not among the rows fails the test with AssertionError.
     */
    @SuppressWarnings("deprecation")
    private static void click(AccPreferenceActivity screen, String key) {
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    @Test
    public void appsSwitchedOffOnTheScreenAreNoLongerRead() {
        prefs().edit().putBoolean("active", true).commit();
        AccService service = startService();
        AccPreferenceActivity screen = openSettings();
        // Gmail reading shows as checked although no value for it is stored here.
        assertTrue(box(screen, "leerGmail").isChecked());

        // Both clicks switch the apps off, so the Gmail and WhatsApp notifications posted next
        // leave the shared list empty.
        click(screen, "leerGmail");
        click(screen, "leerWhatsapp");
        post(service, "com.google.android.gm", "Bob", "Lunch at one");
        post(service, "com.whatsapp", AppTestSupport.whatsapp("Ana", "hola"));
        service.readPreferences();

        assertTrue(VoiceAssistant.notifications.isEmpty());
        // A screen opened afresh reads the stored false, showing that the click was saved.
        assertFalse(box(openSettings(), "leerGmail").isChecked());
    }

    @Test
    public void anyChangeSavesEverySettingFromTheSharedValues() {
        startService();
        // The static fields are set to values unlike the defaults, so the saved values show where
        // the save takes them from.
        VoiceAssistant.stopped = true;
        VoiceAssistant.stopReason = "headset";
        VoiceAssistant.readGmail = false;
        VoiceAssistant.readTelegram = false;
        VoiceAssistant.readOnlyWithHeadset = true;
        VoiceAssistant.confirmBeforeSending = false;
        VoiceAssistant.askNewNotifications = true;
        VoiceAssistant.messageRecognitionTimeout = 1234;
        AccPreferenceActivity screen = openSettings();

        // Clicking only "active" writes every setting from the static fields; for example, the
        // timeout 1234 is stored as the string "1234".
        click(screen, "active");

        assertTrue(VoiceAssistant.active);
        // Switching on also clears the stopped flag and the stop reason.
        assertFalse(VoiceAssistant.stopped);
        assertEquals("", VoiceAssistant.stopReason);
        Map<String, ?> saved = prefs().getAll();
        assertEquals(true, saved.get("active"));
        assertEquals(false, saved.get("leerGmail"));
        assertEquals(false, saved.get("leerTelegram"));
        assertEquals(true, saved.get("leerSoloConAuricularConectado"));
        assertEquals(false, saved.get("confirmarAntesEnviar"));
        assertEquals(true, saved.get("preguntarNuevasNotificaciones"));
        assertEquals("1234", saved.get("reconoceVozMensajeTiempo"));
        // These two were not touched, yet they are saved as true.
        assertEquals(true, saved.get("leerWhatsapp"));
        assertEquals(true, saved.get("answerMessage"));
    }

    @Test
    public void valuesStoredBeforeTheScreenOpensAreTheOnesItShows() {
        // Values stored before the service starts are the ones the screen shows.
        prefs().edit().putBoolean("leerTelegram", false).putBoolean("confirmarAntesEnviar", false)
                .putBoolean("readWithScreenOn", false).putBoolean("preguntarNuevasNotificaciones", true).commit();
        startService();

        AccPreferenceActivity screen = openSettings();

        assertFalse(box(screen, "leerTelegram").isChecked());
        assertFalse(box(screen, "confirmarAntesEnviar").isChecked());
        assertFalse(box(screen, "readWithScreenOn").isChecked());
        assertTrue(box(screen, "preguntarNuevasNotificaciones").isChecked());
        // leerLine was never stored and still shows as checked.
        assertTrue(box(screen, "leerLine").isChecked());
    }

    @Test
    public void moreAppsOpensTheStoreSearch() {
        AccPreferenceActivity screen = openSettings();

        // The moreApps row starts an activity whose data is a store search URI, with no toggle
        // involved.
        click(screen, "moreApps");

        Intent store = shadowOf((Application) context()).getNextStartedActivity();
        assertEquals("market://search?q=pub:SampleDeveloper", store.getDataString());
    }
}
