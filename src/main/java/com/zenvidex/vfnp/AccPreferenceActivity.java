/*
 * Shows a settings screen built from the preferences XML resource, where every option mirrors a
 * static field on VoiceAssistant that the rest of the app reads. When the screen opens, each
 * checkbox takes its initial state from its static field. When the user toggles one, its listener
 * writes the new value back into that field and calls saveSettings, which writes every mirrored
 * field into the default SharedPreferences in one commit. The static fields are therefore the live
 * shared state, and the stored preferences are a snapshot of them taken after each change. A
 * separate "moreApps" entry opens a store search instead of changing any setting.
 */
package com.zenvidex.vfnp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class AccPreferenceActivity extends PreferenceActivity {

    /**
     * Writes a full snapshot of the VoiceAssistant settings, not just the one that changed, so
     * every listener can call it the same way after updating its own field. Any new option must be
     * added here as well as in onCreate, or it will not survive a restart.
     */
    protected void saveSettings() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // The stored key and the static field often have different names ("debug" holds logToFile,
        // for example), so the key string here must match the key used in the XML and wherever the
        // settings are read back.
        editor.putBoolean("debug", VoiceAssistant.logToFile);
        editor.putBoolean("active", VoiceAssistant.active);
        editor.putBoolean("readMessage", VoiceAssistant.readMessage);
        editor.putBoolean("answerMessage", VoiceAssistant.answerMessage);
        editor.putBoolean("readGroupMessage", VoiceAssistant.readGroupMessage);
        editor.putBoolean("answerGroupMessage", VoiceAssistant.answerGroupMessage);
        editor.putBoolean("readWithScreenOn", VoiceAssistant.readWithScreenOn);
        editor.putBoolean("enableAutomaticaly", VoiceAssistant.enableAutomatically);
        editor.putBoolean("leerSoloConAuricularConectado", VoiceAssistant.readOnlyWithHeadset);
        editor.putBoolean("confirmarAntesEnviar", VoiceAssistant.confirmBeforeSending);
        editor.putBoolean("encenderPantalla", VoiceAssistant.turnOnScreen);
        // message apps
        editor.putBoolean("leerGmail", VoiceAssistant.readGmail);
        editor.putBoolean("leerGooglenow", VoiceAssistant.readGoogleNow);
        editor.putBoolean("leerFacebook", VoiceAssistant.readFacebook);
        editor.putBoolean("leerEmail", VoiceAssistant.readEmail);
        editor.putBoolean("leerWhatsapp", VoiceAssistant.readWhatsapp);
        editor.putBoolean("leerTelegram", VoiceAssistant.readTelegram);
        editor.putBoolean("leerLine", VoiceAssistant.readLine);
        editor.putBoolean("leerSpotbros", VoiceAssistant.readSpotbros);
        editor.putBoolean("leerViber", VoiceAssistant.readViber);
        editor.putBoolean("leerHangouts", VoiceAssistant.readHangouts);
        editor.putBoolean("leerBBM", VoiceAssistant.readBbm);
        editor.putBoolean("leerWechat", VoiceAssistant.readWechat);
        editor.putBoolean("readSMS", VoiceAssistant.readSms);
        // tiempos de espera
        editor.putString("reconoceVozMensajeTiempo", ""+VoiceAssistant.messageRecognitionTimeout);
        editor.putString("reconoceVozSiNoTiempo", ""+VoiceAssistant.yesNoRecognitionTimeout);
        editor.putString("reconoceVozEnviarSiNoTiempo", ""+VoiceAssistant.sendYesNoRecognitionTimeout);
        editor.putBoolean("preguntarNuevasNotificaciones", VoiceAssistant.askNewNotifications);
        // commit writes to disk synchronously before returning, so the values are already stored
        // when the listener returns true.
        editor.commit();
    }

    /**
     * Opens a market: search URI for a publisher's listings. The VoiceAssistant.log call records
     * that the entry was used.
     */
    protected void openMoreApps(){
        VoiceAssistant.log("moreApps");
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:SampleDeveloper"));
        // With this flag, the store activity is cleared from the task when the task is reset, so
        // relaunching this app from the home screen shows the app rather than the store page.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         // Must run before any findPreference call, since the preferences only exist once the XML
         // is inflated. Every key looked up below has to be defined in R.xml.preferences:
         // findPreference returns null for an unknown key, and the setChecked or listener call
         // that follows would then throw.
         addPreferencesFromResource(R.xml.preferences);

        // More apps btn
        Preference opcMoreApps = (Preference)findPreference("moreApps");
        opcMoreApps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                openMoreApps();
                // Returning true marks the click as handled, so the framework takes no default
                // action for this entry.
                return true;
            }
        });

        // debug
        CheckBoxPreference opcDebug = (CheckBoxPreference)findPreference("debug");
        // The pattern repeats for each checkbox below. setChecked loads the current static value,
        // which CheckBoxPreference also persists under its own key. The listener that follows only
        // fires on user toggles, not on this programmatic set.
        opcDebug.setChecked(VoiceAssistant.logToFile);
        opcDebug.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // CheckBoxPreference passes its new state as a Boolean, so the cast is safe for
                // these listeners. The field must be assigned before saveSettings runs, or the
                // snapshot would still hold the old value.
                VoiceAssistant.logToFile = (Boolean) newValue;
                // Logs only when debugging is being switched on, after the new value is already in
                // place. Switching it off writes no message.
                if(VoiceAssistant.logToFile)VoiceAssistant.log("Debug activado");
                saveSettings();
                // Returning true accepts the change, so the checkbox updates its checked state and
                // persists the Boolean under its own key. Returning false would leave the box
                // unchanged even though the static field was already updated.
                return true;
            }
        });

        // aplicacion activa
        CheckBoxPreference opcActive = (CheckBoxPreference)findPreference("active");
        opcActive.setChecked(VoiceAssistant.active);
        opcActive.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                VoiceAssistant.active = (Boolean) newValue;
                // Enabling the assistant also clears the stop state by setting stopped to false
                // and stopReason to empty. Disabling changes only active, leaving stopped and
                // stopReason as they were.
                if(VoiceAssistant.active){
                    VoiceAssistant.stopped = false;
                    VoiceAssistant.stopReason = "";
                }
                saveSettings();
                return true;
            }
        });

        // preguntar por nuevas notificaciones
        CheckBoxPreference opcLeerNuevo = (CheckBoxPreference)findPreference("preguntarNuevasNotificaciones");
        // Each toggle from here on follows the same steps as the debug option: assign the static
        // field, save the full snapshot, then accept the change.
        opcLeerNuevo.setChecked(VoiceAssistant.askNewNotifications);
        opcLeerNuevo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                VoiceAssistant.askNewNotifications = (Boolean) newValue;
                saveSettings();
                return true;
            }
        });

        // Leer whatsapp
        CheckBoxPreference opLeerWhatsapp = (CheckBoxPreference)findPreference("leerWhatsapp");
        opLeerWhatsapp.setChecked(VoiceAssistant.readWhatsapp);
        opLeerWhatsapp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Only readWhatsapp changes here. The other per-app read options are separate
                // fields, each set by its own checkbox.
                VoiceAssistant.readWhatsapp = (Boolean) newValue;
                saveSettings();
                return true;
            }
        });

        // contestar mensajes
        CheckBoxPreference opcAnswerMessage = (CheckBoxPreference)findPreference("anwserMessage");
        // The lookup key and the key written for answerMessage in saveSettings are separate
        // strings, so each must match its XML entry on its own.
        opcAnswerMessage.setChecked(VoiceAssistant.answerMessage);
        opcAnswerMessage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                VoiceAssistant.answerMessage = (Boolean) newValue;
                saveSettings();
                return true;
            }
        });

        // Leer mensajes de grupo
        CheckBoxPreference opcLeerGrupo = (CheckBoxPreference)findPreference("readGroupMessage");
        opcLeerGrupo.setChecked(VoiceAssistant.readGroupMessage);
        opcLeerGrupo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                VoiceAssistant.readGroupMessage = (Boolean) newValue;
                saveSettings();
                return true;
            }
        });

        // Contestar mensajes de grupo
        CheckBoxPreference opcAnswerGrupo = (CheckBoxPreference)findPreference("anwserGroupMessage");
        opcAnswerGrupo.setChecked(VoiceAssistant.answerGroupMessage);
        opcAnswerGrupo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                VoiceAssistant.answerGroupMessage = (Boolean) newValue;
                saveSettings();
                return true;
            }
        });

/* MESSENGER APPS */
        // Leer gmail
        CheckBoxPreference opLeerGmail = (CheckBoxPreference)findPreference("leerGmail");
        // The messenger-app options below are independent per-app switches with no ordering
        // between them. Each one writes its own static field and then the full snapshot.
        opLeerGmail.setChecked(VoiceAssistant.readGmail);
        opLeerGmail.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                VoiceAssistant.readGmail = (Boolean) newValue;
                saveSettings();
                return true;
            }
        });

        // Leer leerTelegram
        CheckBoxPreference opLeerTelegram = (CheckBoxPreference)findPreference("leerTelegram");
        opLeerTelegram.setChecked(VoiceAssistant.readTelegram);
        opLeerTelegram.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                VoiceAssistant.readTelegram = (Boolean) newValue;
                saveSettings();
                return true;
            }
        });

        // Leer leerLine
        CheckBoxPreference opLeerLine = (CheckBoxPreference)findPreference("leerLine");
        opLeerLine.setChecked(VoiceAssistant.readLine);
        opLeerLine.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                VoiceAssistant.readLine = (Boolean) newValue;
                saveSettings();
                return true;
            }
        });

        // Leer leerSpotbros
        CheckBoxPreference opLeerSpotbros = (CheckBoxPreference)findPreference("leerSpotbros");
        opLeerSpotbros.setChecked(VoiceAssistant.readSpotbros);
        opLeerSpotbros.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                VoiceAssistant.readSpotbros = (Boolean) newValue;
                saveSettings();
                return true;
            }
        });

        // Leer leerViber
        CheckBoxPreference opLeerViber = (CheckBoxPreference)findPreference("leerViber");
        opLeerViber.setChecked(VoiceAssistant.readViber);
        opLeerViber.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                VoiceAssistant.readViber = (Boolean) newValue;
                saveSettings();
                return true;
            }
        });

        // Leer leerHangouts
        CheckBoxPreference opLeerHangouts = (CheckBoxPreference)findPreference("leerHangouts");
        opLeerHangouts.setChecked(VoiceAssistant.readHangouts);
        opLeerHangouts.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                VoiceAssistant.readHangouts = (Boolean) newValue;
                saveSettings();
                return true;
            }
        });

        // Leer leerBBM
        CheckBoxPreference opLeerBBM = (CheckBoxPreference)findPreference("leerBBM");
        opLeerBBM.setChecked(VoiceAssistant.readBbm);
        opLeerBBM.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                VoiceAssistant.readBbm = (Boolean) newValue;
                saveSettings();
                return true;
            }
        });

        // Leer leerWechat
        CheckBoxPreference opLeerWechat = (CheckBoxPreference)findPreference("leerWechat");
        opLeerWechat.setChecked(VoiceAssistant.readWechat);
        opLeerWechat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                VoiceAssistant.readWechat = (Boolean) newValue;
                saveSettings();
                return true;
            }
        });

        // Leer leerGooglenow
        CheckBoxPreference opLeerGooglenow = (CheckBoxPreference)findPreference("leerGooglenow");
        opLeerGooglenow.setChecked(VoiceAssistant.readGoogleNow);
        opLeerGooglenow.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                VoiceAssistant.readGoogleNow = (Boolean) newValue;
                saveSettings();
                return true;
            }
        });

        // Leer leerFacebook
        CheckBoxPreference opLeerFacebook = (CheckBoxPreference)findPreference("leerFacebook");
        opLeerFacebook.setChecked(VoiceAssistant.readFacebook);
        opLeerFacebook.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                VoiceAssistant.readFacebook = (Boolean) newValue;
                saveSettings();
                return true;
            }
        });

        // Leer leerEmail
        CheckBoxPreference opLeerEmail = (CheckBoxPreference)findPreference("leerEmail");
        opLeerEmail.setChecked(VoiceAssistant.readEmail);
        opLeerEmail.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                VoiceAssistant.readEmail = (Boolean) newValue;
                saveSettings();
                return true;
            }
        });

        // Leer SMS
        CheckBoxPreference opLeerSMS = (CheckBoxPreference)findPreference("readSMS");
        // The SMS option is stored under "readSMS", and the static field is readSms. The key
        // casing must match the XML exactly.
        opLeerSMS.setChecked(VoiceAssistant.readSms);
        opLeerSMS.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                VoiceAssistant.readSms = (Boolean) newValue;
                saveSettings();
                return true;
            }
        });

        // Leer con pantalla encendida
        CheckBoxPreference opLeerEnPantallaEncendida = (CheckBoxPreference)findPreference("readWithScreenOn");
        // Turning this on logs a message after the field is set. Turning it off logs nothing.
        opLeerEnPantallaEncendida.setChecked(VoiceAssistant.readWithScreenOn);
        opLeerEnPantallaEncendida.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                VoiceAssistant.readWithScreenOn = (Boolean) newValue;
                if(VoiceAssistant.readWithScreenOn)VoiceAssistant.log("leer con pantalla encendida activado");
                saveSettings();
                return true;
            }
        });

        // Encender pantalla
        CheckBoxPreference opEncenderPantalla = (CheckBoxPreference)findPreference("encenderPantalla");
        opEncenderPantalla.setChecked(VoiceAssistant.turnOnScreen);
        // Forces the option to be enabled regardless of how it is declared in the XML, so the user
        // can always toggle it.
        opEncenderPantalla.setEnabled(true);
        opEncenderPantalla.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                VoiceAssistant.turnOnScreen = (Boolean) newValue;
                saveSettings();
                return true;
            }
        });

        // Modo Automático
        CheckBoxPreference opAutomatico = (CheckBoxPreference)findPreference("enableAutomaticaly");
        opAutomatico.setChecked(VoiceAssistant.enableAutomatically);
        opAutomatico.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                VoiceAssistant.enableAutomatically = (Boolean) newValue;
                // As with the other logged options, the message is written only when the mode is
                // switched on.
                if(VoiceAssistant.enableAutomatically)VoiceAssistant.log("automatico activado");
                saveSettings();
                return true;
            }
        });

        // Leer solo con auricular conectado
        CheckBoxPreference opLeerAuricular = (CheckBoxPreference)findPreference("leerSoloConAuricularConectado");
        // This stores readOnlyWithHeadset under the key "leerSoloConAuricularConectado". The key
        // has to match both the XML and saveSettings for the value to be reloaded.
        opLeerAuricular.setChecked(VoiceAssistant.readOnlyWithHeadset);
        opLeerAuricular.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                VoiceAssistant.readOnlyWithHeadset = (Boolean) newValue;
                saveSettings();
                return true;
            }
        });

        // Confirmar antes de enviar
        CheckBoxPreference opEnviar = (CheckBoxPreference)findPreference("confirmarAntesEnviar");
        opEnviar.setChecked(VoiceAssistant.confirmBeforeSending);
        opEnviar.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Like every other listener here, this updates the static field first, then
                // persists all settings, and returns true so the checkbox shows and stores the new
                // state.
                VoiceAssistant.confirmBeforeSending = (Boolean) newValue;
                saveSettings();
                return true;
            }
        });

    }
}
