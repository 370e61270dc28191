/*
 * Listens for posted notifications from a fixed set of messaging apps and from packages the user
 * has approved. It pulls a sender and a message text out of each one and queues the pair to be
 * read aloud. onNotificationPosted applies the on/off, speech-engine, busy, screen and headset
 * gates, maps the package to an app tag and calls parseNotification. It then filters links and
 * duplicates and, while holding the service's lock, records WhatsApp reply actions through
 * queueActionDialogs, enqueues the message and starts the speaking thread. That thread posts
 * readMessageTask to the main-thread handler, which launches MainActivity 2000 ms later. State is
 * shared through VoiceAssistant statics, which onCreate fills from preferences and which the
 * runnables here and MainActivity read and reset.
 */
package com.zenvidex.vfnp;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Servicio que gestiona todo el trabajo con notificaciones
 *
 */

@SuppressWarnings({ "deprecation", "unused" })
public class AccService extends NotificationListenerService implements
        TextToSpeech.OnInitListener {

    // Created while the service is constructed, which happens on the main thread, so tasks posted
    // to these handlers run on the main looper. readHandler runs readMessageTask; h2 and h3 delay
    // launchActivityTask and launchActivityNormalTask by 2000 ms.
    private Handler h2 = new Handler();
    private Handler h3 = new Handler();
    private Handler readHandler = new Handler();
    // Set in onCreate and used only in onDestroy to cancel a discovery still in progress;
    // getDefaultAdapter gives null on a device without Bluetooth, which onDestroy checks.
    BluetoothAdapter bluetoothAdapter = null;

    // Becomes true only when onInit reports TextToSpeech.SUCCESS, and nothing sets it back; until
    // then onNotificationPosted returns before any parsing.
    private boolean ttsReady;
    // The three receivers are created and registered in onInit and unregistered together in
    // onDestroy.
    BroadcastReceiver screenReceiver;
    BroadcastReceiver headsetReceiver;
    BroadcastReceiver voiceToggleReceiver;

    // Draws the drawable into a new ARGB_8888 bitmap of its intrinsic size. A drawable without an
    // intrinsic size reports -1, which makes createBitmap throw; both callers catch that and keep
    // a null icon.
    private static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Intenta extraer el contenido de la notificacion
     *
     * @param sbn   Objeto StatusBarNotification con la notificacion
     * @param quien Nombre del paquete necesario para un correcto tratamiento
     * @return Un pair con el emisor y el contenido o null si el contenido
     * queda vacío
     */
    private LabelPair parseNotification(StatusBarNotification sbn, String quien) {

        VoiceAssistant.log("parser 1.0.4");

        // s carries the message text and sender the speaker name; both start empty so that a
        // missing field never leaves either one null.
        String s = "";
        String sender = "";

        try {
            // tickerText is null for many notifications; the resulting exception is swallowed and
            // s stays empty.
            s = sbn.getNotification().tickerText.toString();
        } catch (Exception e) {

        }

        VoiceAssistant.log("tickerText: " + s);
        // The first sender guess is the ticker with brackets, the localized notification word and
        // several fixed 'message from' prefixes removed, so 'Message from Ana' becomes 'Ana'. The
        // app-specific branches below refine or replace this guess.
        String tmp = s.replace("[", "").replace("]", "")
                .replace(getString(R.string.Notificacion) + " ", "")
                .replace("Message from ", "").replace("Mensaje de ", "")
                .replace("Nachricht von ", "").replace("Message de ", "")
                .replace("Messaggio da ", "").trim();
        VoiceAssistant.log("emisor: " + tmp);
        sender = tmp;

        // s keeps the whole ticker minus brackets only as a fallback; it is overwritten as soon as
        // the extras are read.
        s = s.replace("[", "").replace("]", "");

        try {
            Bundle extras = sbn.getNotification().extras;
            // Concatenating with "" turns a missing extra into the string 'null' rather than an
            // empty string; onNotificationPosted later drops messages whose text is exactly
            // 'null'.
            String text = "" + extras.getCharSequence(Notification.EXTRA_TEXT);
            VoiceAssistant.log("text: " + text);
            String title = "" + extras.getCharSequence(Notification.EXTRA_TITLE);
            VoiceAssistant.log("title: " + title);
            String titleBig = "" + extras.getCharSequence(Notification.EXTRA_TITLE_BIG);
            VoiceAssistant.log("titleBig: " + titleBig);
            // From here on the message comes from EXTRA_TEXT, not from the ticker.
            s = "";

            if (!text.equals("")) {
                s = text;
            }

            // For Gmail the title replaces the ticker-based sender.
            if (quien.equals("gmail")) {
                VoiceAssistant.log("Nuevo emisor: " + title);
                sender = title;
            }

            if (quien.equals("hangouts")) {

                // Hangouts tickers read 'name: message', so everything from the first colon is
                // cut; 'Ana: hola' gives 'Ana'.
                if (sender.contains(":")) {
                    sender = sender.substring(0, sender.indexOf(":"));
                    VoiceAssistant.log("Nuevo emisor: " + sender);
                }
            }

            if (quien.equals("telegram")) {

                // A sender that already contains '@' counts as resolved, so this whole block is
                // skipped.
                if (!sender.contains("@")) {
                    VoiceAssistant.log("Nuevo emisor 1: " + title);

                    if (text.contains(":")) {
                        // A text such as 'Ana: hola' with the title 'Team' yields the sender 'Ana
                        // @ Team'.
                        sender = text.substring(0, text.indexOf(":")) + " @ " + title;
                        VoiceAssistant.log("Nuevo emisor 1.5: " + sender);

                    } else {
                        sender = title;
                    }

                    if (sender.contains(":")) {

                        // t includes the colon itself. So a tail of at most three characters after
                        // the last colon leaves the sender unchanged: for 'Ana: 12', t is ': 12'
                        // with length 4.
                        String t = sender.substring(sender.lastIndexOf(":"));

                        if (t.length() <= 4) {
                            VoiceAssistant.log("emisor con : y sin grupo encontrado");
                        } else {
                            // Otherwise the part after the last colon is the person and the part
                            // before the first colon is the group. 'Team: Ana' gives nombre 'Ana'
                            // and grupo 'Team', hence 'Ana @ Team'. A group name of two characters
                            // or fewer is dropped and only the name is kept.
                            String nombre = sender.substring(sender.lastIndexOf(":") + 1).trim();
                            String grupo = sender.substring(0, sender.indexOf(":")).trim();
                            VoiceAssistant.log("nombre: " + nombre + " grupo: " + grupo);

                            if (grupo.length() > 2)
                                sender = nombre + " @ " + grupo;

                            else
                                sender = nombre;

                            VoiceAssistant.log("final - nombre: " + nombre + " grupo: " + grupo);
                        }

                    } else {

                        // When the sender has no colon, an '@' anywhere in the message marks a
                        // group message, and the sender gets an '@ ' prefix.
                        if (s.contains("@")) {
                            sender = "@ " + sender;
                            VoiceAssistant.log("Nuevo emisor 2: " + sender);
                        }
                    }
                }

                String line = "";
                // Telegram uses the first inbox-style line, when there is one, as the message
                // source; the other lines are only logged.
                CharSequence[] lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
                if (lines != null) {

                    VoiceAssistant.log("inbox Style encontrado");
                    for (int i = 0; i < lines.length; i++) {

                        if ((i == 0)) {
                            line = lines[i].toString();
                        }

                        VoiceAssistant.log("Quien: " + quien + " Linea " + i + ": " + lines[i].toString());
                    }
                }

                // Without inbox lines, the text after the first colon is kept, which drops a
                // 'name:' prefix.
                if (line.equals("")) {

                    if (s.indexOf(":") > -1) {
                        s = s.substring(s.indexOf(":") + 1);
                        VoiceAssistant.log("***** Nuevo s:" + s);
                    }

                } else {
                    VoiceAssistant.log("***** s: " + s);
                    VoiceAssistant.log("***** Linea con valor, sustituimos s por: " + line);
                    VoiceAssistant.log("***** Emisor: " + sender);

                    // The inbox line 'Ana: hola' with the sender 'Team' gives the sender 'Ana @
                    // Team' and the text ' hola'. A line without a colon is used whole as the
                    // message.
                    if (line.indexOf(":") > -1) {

                        if (!sender.contains("@")) {
                            sender = line.substring(0, line.indexOf(":")) + " @ " + sender;
                            VoiceAssistant.log("***** Emisor sustituido: " + sender);
                        }
                        s = line.substring(line.indexOf(":") + 1);
                        VoiceAssistant.log("***** Nuevo s:" + s);

                    } else {
                        s = line;
                    }
                }

                // buscar is the group name after '@'; removing it from s keeps the group name from
                // being spoken twice. With no '@', buscar stays empty, and replacing an empty
                // string leaves s unchanged.
                String buscar = "";

                if (sender.indexOf("@") > -1) {
                    buscar = sender.substring(sender.indexOf("@") + 1).trim();
                    VoiceAssistant.log("buscar: " + buscar);
                }

                if (s.contains(buscar)) {
                    s = s.replace(buscar, "");
                    VoiceAssistant.log("Nuevo s: " + s);
                }

                sender = sender.trim();

                // Only above Android M, a trailing parenthesized part is cut: 'Ana (2 messages)'
                // becomes 'Ana'. The cut ends one character before '(' to drop the space. A '(' at
                // index 0 gives a negative end, which throws and is logged, and the sender stays
                // as it was.
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {

                    if (sender.contains("(") && sender.contains(")")) {

                        try {
                            sender = sender.substring(0, sender.lastIndexOf("(") - 1);
                            sender = sender.trim();
                            VoiceAssistant.log("Cambiado emisor a: " + sender);

                        } catch (Exception e2) {
                            VoiceAssistant.log("Exception en emisor: " + e2.getMessage());
                        }
                    }

                    // Next everything from the last colon onward is cut, and then a trailing comma
                    // is removed.
                    if (sender.lastIndexOf(":") > -1) {

                        try {
                            sender = sender.substring(0, sender.lastIndexOf(":"));
                            VoiceAssistant.log("* Cambiado emisor a: " + sender);

                        } catch (Exception e2) {
                            VoiceAssistant.log("Exception en emisor: " + e2.getMessage());
                        }
                    }

                    if (sender.endsWith(",")) {
                        sender = sender.substring(0, sender.length() - 1);
                        VoiceAssistant.log("*, Cambiado emisor a: " + sender);
                    }
                }

                // A colon still left after these steps truncates the sender at its first
                // occurrence, on every Android version.
                if (sender.indexOf(":") > -1) {
                    sender = sender.substring(0, sender.indexOf(":"));
                    sender = sender.trim();
                    VoiceAssistant.log("Telegram: nuevo emisor: " + sender);
                }
            }

            // LINE tickers read 'name: message' and are cut like Hangouts.
            if (quien.equals("line")) {

                if (sender.contains(":")) {
                    sender = sender.substring(0, sender.indexOf(":"));
                    VoiceAssistant.log("Nuevo emisor: " + sender);
                }
            }

            // Messenger tickers get the same first-colon cut.
            if (quien.equals("facebook")) {

                if (sender.contains(":")) {
                    sender = sender.substring(0, sender.indexOf(":"));
                    VoiceAssistant.log("Nuevo emisor: " + sender);
                }
            }

            // WhatsApp follows the Telegram branch, except that the sender always starts from the
            // title instead of from a 'name:' prefix in the text.
            if (quien.equals("whatsapp")) {

                if (!sender.contains("@")) {
                    sender = title;
                    VoiceAssistant.log("Nuevo emisor 1: " + sender);

                    if (sender.contains(":")) {

                        String t = sender.substring(sender.lastIndexOf(":"));

                        if (t.length() <= 4) {
                            VoiceAssistant.log("emisor con : y sin grupo encontrado");
                        } else {
                            String nombre = sender.substring(sender.lastIndexOf(":") + 1).trim();
                            String grupo = sender.substring(0, sender.indexOf(":")).trim();
                            VoiceAssistant.log("nombre: " + nombre + " grupo: " + grupo);

                            if (grupo.length() > 2)
                                sender = nombre + " @ " + grupo;

                            else
                                sender = nombre;

                            VoiceAssistant.log("final - nombre: " + nombre + " grupo: " + grupo);
                        }

                    } else {

                        if (s.contains("@")) {
                            sender = "@ " + sender;
                            VoiceAssistant.log("Nuevo emisor 2: " + sender);
                        }
                    }
                }

                String lineW = "";
                // Unlike Telegram, WhatsApp takes the last inbox line, which holds the newest
                // message. The lines ['Ana: hi', 'Ana: bye'] give 'Ana: bye'.
                CharSequence[] linesW = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
                if (linesW != null) {

                    VoiceAssistant.log("inbox Style encontrado");
                    int max = linesW.length;
                    int last = max - 1;

                    for (int i = 0; i < linesW.length; i++) {

                        if (i == last) {
                            lineW = linesW[i].toString();
                        }

                        VoiceAssistant.log("Quien: " + quien + " Linea " + i + ": " + linesW[i].toString());
                    }
                }

                if (!lineW.equals("")) {
                    VoiceAssistant.log("***** s: " + s);
                    s = lineW;
                    VoiceAssistant.log("***** Linea con valor, sustituimos s por: " + lineW);
                    VoiceAssistant.log("***** Emisor: " + sender);

                    // The text is cut after the colon only when the line starts with the resolved
                    // sender plus ':', so a message that merely contains a colon keeps all of its
                    // text.
                    if (lineW.indexOf(":") > -1) {

                        if (!sender.contains("@")) {
                            sender = lineW.substring(0, lineW.indexOf(":"));
                            VoiceAssistant.log("***** Emisor sustituido: " + sender);
                        }

                        if (lineW.startsWith(sender + ":")) {
                            s = lineW.substring(lineW.indexOf(":") + 1);
                            VoiceAssistant.log("***** Nuevo s:" + s);
                        }
                    }
                } else {

                    // The same rule applies without inbox lines: 'Ana: hola' with the sender 'Ana'
                    // becomes ' hola'.
                    if (s.indexOf(":") > -1 && s.startsWith(sender + ":")) {
                        s = s.substring(s.indexOf(":") + 1);
                        VoiceAssistant.log("***** Nuevo s:" + s);
                    }
                }

                // Group-name removal and the version-gated cleanup match the Telegram branch, but
                // WhatsApp has no final first-colon cut afterwards.
                String buscar = "";

                if (sender.indexOf("@") > -1) {
                    buscar = sender.substring(sender.indexOf("@") + 1).trim();
                    VoiceAssistant.log("buscar: " + buscar);
                }

                if (s.contains(buscar)) {
                    s = s.replace(buscar, "");
                    VoiceAssistant.log("Nuevo s: " + s);
                }

                sender = sender.trim();

                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {

                    if (sender.contains("(") && sender.contains(")")) {

                        try {
                            sender = sender.substring(0, sender.lastIndexOf("(") - 1);
                            sender = sender.trim();
                            VoiceAssistant.log("Cambiado emisor a: " + sender);

                        } catch (Exception e2) {
                            VoiceAssistant.log("Exception en emisor: " + e2.getMessage());
                        }
                    }

                    if (sender.lastIndexOf(":") > -1) {

                        try {
                            sender = sender.substring(0, sender.lastIndexOf(":"));
                            VoiceAssistant.log("* Cambiado emisor a: " + sender);

                        } catch (Exception e2) {
                            VoiceAssistant.log("Exception en emisor: " + e2.getMessage());
                        }
                    }

                    if (sender.endsWith(",")) {
                        sender = sender.substring(0, sender.length() - 1);
                        VoiceAssistant.log("*, Cambiado emisor a: " + sender);
                    }
                }
            }

            if (quien.equals("email")) {

                // Email takes the sender from the first inbox line, up to its first colon; 'Bob:
                // Invoice' gives 'Bob'. The message itself stays the EXTRA_TEXT value.
                String line = "";
                CharSequence[] lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
                if (lines != null) {

                    VoiceAssistant.log("inbox Style encontrado");
                    for (int i = 0; i < lines.length; i++) {

                        if ((i == 0)) {
                            line = lines[i].toString();
                        }

                        VoiceAssistant.log("Quien: " + quien + " Linea " + i + ": " + lines[i].toString());
                    }
                }

                if (line.contains(":")) {
                    sender = line.substring(0, line.indexOf(":"));
                    VoiceAssistant.log("Nuevo emisor: " + sender);
                }
            }

            if (quien.equals("line")) {

                // Drops the first five characters, which are the 'LINE' prefix and one separator;
                // 'LINE hola' becomes 'hola'.
                if (s.startsWith("LINE")) {
                    s = s.substring(5);
                    VoiceAssistant.log("Line, nueva notificacion final: " + s);
                }
            }

            s = s.trim();

            // An empty message is the only case that returns null. Any exception above is logged,
            // and the pair is built from whatever sender and s held at that moment, so callers can
            // receive a partly parsed result.
            if (s.equals(""))
                return null;

            sender = sender.trim();

        } catch (Exception e) {
            VoiceAssistant.log("Exception: " + e.getMessage());
        }


        return (new LabelPair(sender, s));
    }

    // Exposes the notification's reply actions through a WearableExtender and records a reply
    // candidate in VoiceAssistant.pendingReplies. The shown code calls it only from
    // onNotificationPosted, for WhatsApp, while holding the service lock; s is the combined
    // 'sender text' string.
    private void queueActionDialogs(
            String quien, String origen,
            String emisor, StatusBarNotification sbn, String s
    ) {
        int notificationId = sbn.getId();
        Notification notification = sbn.getNotification();
        // Wearable actions are read from the notification's extras. When the app supplied none,
        // the standard actions are copied in below, so the loop that follows handles both kinds
        // the same way.
        NotificationCompat.WearableExtender notificationCompat = new NotificationCompat.WearableExtender(sbn.getNotification());

        if (notification.actions != null) {
            VoiceAssistant.log("notification.actions.length: " + notification.actions.length);

            if (notificationCompat.getActions().size() == 0) {

                for (int i = 0; i < notification.actions.length; i++) {
                    VoiceAssistant.log("A?adiendo accion: " + notification.actions[i].title);
                    @SuppressWarnings("deprecation")
                    Notification.Action action = notification.actions[i];
                    NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(
                            action.icon, action.title, action.actionIntent);
                    // Each framework RemoteInput is rebuilt as a support-library RemoteInput with
                    // the same result key, label, choices and free-form flag, because
                    // NotificationCompat actions take that type.
                    RemoteInput[] remoteInputs = action.getRemoteInputs();

                    for (int ri = 0; ri < remoteInputs.length; ri++) {
                        android.support.v4.app.RemoteInput.Builder remoteInputBuilder =
                                new android.support.v4.app.RemoteInput.Builder(remoteInputs[ri].getResultKey());
                        remoteInputBuilder.setLabel(remoteInputs[ri].getLabel());
                        remoteInputBuilder.setChoices(remoteInputs[ri].getChoices());
                        remoteInputBuilder.setAllowFreeFormInput(
                                remoteInputs[ri].getAllowFreeFormInput());
                        actionBuilder.addRemoteInput(remoteInputBuilder.build());
                    }

                    notificationCompat.addAction(actionBuilder.build());
                }
            }
        }

        VoiceAssistant.log("actions");

        // Every action is examined, so one notification with several reply-capable actions can
        // produce several pendingReplies entries.
        for (NotificationCompat.Action action : notificationCompat.getActions()) {
            VoiceAssistant.log("action: " + action.title);
            VoiceAssistant.log("action icon: " + action.icon);
            @SuppressWarnings("deprecation")
            android.support.v4.app.RemoteInput[] ri = action.getRemoteInputs();

            // Only actions that carry remote inputs, meaning they accept a typed reply, are
            // considered.
            if (ri != null) {

                // The loop body runs once, with i = 0, so only the first remote input of each
                // action is used.
                for (int i = 0; i <= 0; i++) {
                    VoiceAssistant.log("result key: " + ri[i].getResultKey());
                    VoiceAssistant.log("label: " + ri[i].getLabel());
                    VoiceAssistant.log("ri: " + i + " " + ri[i].getAllowFreeFormInput());

                    // Before an add, the oldest entry is dropped once the list holds
                    // VoiceAssistant.maxPendingReplies items, which keeps it from growing past that count.
                    if (VoiceAssistant.pendingReplies.size() >= VoiceAssistant.maxPendingReplies) {
                        VoiceAssistant.pendingReplies.remove(0);
                    }

                    // An entry is added only while VoiceAssistant.hasPendingDialog() is false. It
                    // stores the app tag, notification id, package, sender, the remote input, the
                    // action and the combined text.
                    if (!VoiceAssistant.hasPendingDialog()) {
                        VoiceAssistant.log("A\u0441adido nuevo dialogo");
                        VoiceAssistant.pendingReplies.add(
                                new NotifItem(quien, notificationId, origen,
                                        emisor, ri[0], action, s)
                        );
                        VoiceAssistant.log("Elementos: "
                                + VoiceAssistant.pendingReplies.size());
                    }
                }
            }
        }
    }

    // Copies stored settings into VoiceAssistant statics, with each static's current value as the
    // default for a missing key. onNotificationPosted tests the per-app switches, such as
    // readGmail and readTelegram, per package.
    protected void readPreferences() {
        VoiceAssistant.log("leer");
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Every boolean and timeout falls back to the static's current value; idioma is the
        // exception and falls back to 0.
        VoiceAssistant.logToFile = prefs.getBoolean("debug", VoiceAssistant.logToFile);
        VoiceAssistant.active = prefs.getBoolean("active", VoiceAssistant.active);
        VoiceAssistant.readWhatsapp = prefs.getBoolean("leerWhatsapp", VoiceAssistant.soundEnabled);
        VoiceAssistant.answerMessage = prefs.getBoolean("answerMessage", VoiceAssistant.answerMessage);
        VoiceAssistant.readGroupMessage = prefs.getBoolean("readGroupMessage", VoiceAssistant.readGroupMessage);
        VoiceAssistant.answerGroupMessage = prefs.getBoolean("answerGroupMessage", VoiceAssistant.answerGroupMessage);
        VoiceAssistant.readWithScreenOn = prefs.getBoolean("readWithScreenOn", VoiceAssistant.readWithScreenOn);
        VoiceAssistant.language = prefs.getInt("idioma", 0);
        VoiceAssistant.enableAutomatically = prefs.getBoolean("enableAutomaticaly", VoiceAssistant.enableAutomatically);
        VoiceAssistant.readOnlyWithHeadset = prefs.getBoolean("leerSoloConAuricularConectado", VoiceAssistant.readOnlyWithHeadset);
        VoiceAssistant.confirmBeforeSending = prefs.getBoolean("confirmarAntesEnviar", VoiceAssistant.confirmBeforeSending);
        VoiceAssistant.turnOnScreen = prefs.getBoolean("encenderPantalla", VoiceAssistant.turnOnScreen);
        VoiceAssistant.readGmail = prefs.getBoolean("leerGmail", VoiceAssistant.readGmail);
        VoiceAssistant.soundEnabled = prefs.getBoolean("leerWhatsapp", VoiceAssistant.soundEnabled);
        VoiceAssistant.readTelegram = prefs.getBoolean("leerTelegram", VoiceAssistant.readTelegram);
        VoiceAssistant.readLine = prefs.getBoolean("leerLine", VoiceAssistant.readLine);
        VoiceAssistant.readSpotbros = prefs.getBoolean("leerSpotbros", VoiceAssistant.readSpotbros);
        VoiceAssistant.readViber = prefs.getBoolean("leerViber", VoiceAssistant.readViber);
        VoiceAssistant.readHangouts = prefs.getBoolean("leerHangouts", VoiceAssistant.readHangouts);
        VoiceAssistant.readBbm = prefs.getBoolean("leerBBM", VoiceAssistant.readBbm);
        VoiceAssistant.readWechat = prefs.getBoolean("leerWechat", VoiceAssistant.readWechat);
        VoiceAssistant.readGoogleNow = prefs.getBoolean("leerGooglenow", VoiceAssistant.readGoogleNow);
        VoiceAssistant.readFacebook = prefs.getBoolean("leerFacebook", VoiceAssistant.readFacebook);
        VoiceAssistant.readEmail = prefs.getBoolean("leerEmail", VoiceAssistant.readEmail);
        VoiceAssistant.readSms = prefs.getBoolean("readSMS", VoiceAssistant.readSms);
        // The timeouts are stored as strings and parsed with new Integer. A stored value that is
        // not a number throws NumberFormatException out of readPreferences and therefore out of
        // onCreate.
        VoiceAssistant.messageRecognitionTimeout = new Integer(prefs.getString("reconoceVozMensajeTiempo", "" + VoiceAssistant.messageRecognitionTimeout));
        VoiceAssistant.yesNoRecognitionTimeout = new Integer(prefs.getString("reconoceVozSiNoTiempo", "" + VoiceAssistant.yesNoRecognitionTimeout));
        VoiceAssistant.sendYesNoRecognitionTimeout = new Integer(prefs.getString("reconoceVozEnviarSiNoTiempo", "" + VoiceAssistant.sendYesNoRecognitionTimeout));
        VoiceAssistant.askNewNotifications = prefs.getBoolean("preguntarNuevasNotificaciones", VoiceAssistant.askNewNotifications);

        // keys gets the packages saved as notification0, notification1 and so on; values gets
        // notificationNo0 and onward. onNotificationPosted reads a package found in keys and drops
        // one found in values. Missing slots become empty strings, never null, which the equals
        // checks there rely on.
        for (int i = 0; i < VoiceAssistant.maxEntries; i++) {
            String key = prefs.getString("notification" + i, "");
            VoiceAssistant.keys[i] = key;
        }

        for (int i = 0; i < VoiceAssistant.maxEntries; i++) {
            String value = prefs.getString("notificationNo" + i, "");
            VoiceAssistant.values[i] = value;
        }

        // The remembered devices are reloaded every time preferences are read.
        loadDevices();
    }

    // Rebuilds VoiceAssistant.history from the slots device0 to device4 and skips empty ones;
    // clearing the list first keeps repeated calls from duplicating entries.
    public void loadDevices() {
        VoiceAssistant.history.clear();
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        for (int i = 0; i < 5; i++) {
            String dispositivo = prefs.getString("device" + i, "");

            if (!dispositivo.equals("")) {
                VoiceAssistant.history.add(dispositivo);
            }
        }
    }

    @Override
    public void onCreate() {
        // The static reference lets other code, and the icon lookups in onNotificationPosted,
        // reach this service instance.
        VoiceAssistant.accService = this;
        // Preferences load first, so the gates in onNotificationPosted have their stored values.
        readPreferences();
        // The speech engine starts asynchronously; onInit later sets ttsReady and registers the
        // receivers.
        initTts();
        fetchContactsTask = new Runnable() {
            @Override
            public void run() {
                loadContacts();
            }
        };
        // The contact query runs on a named thread so that it stays off the main thread.
        Thread thread = new Thread(null, fetchContactsTask, "ContactsBackground");

        // Contacts load on a separate thread only while contacts is still null, so a later onCreate
        // in the same process reuses the list.
        if (VoiceAssistant.contacts == null)
            thread.start();

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // startForeground binds the service to a permanent minimum-priority notification.
        showForegroundNotification();

        // Asks MyWidgetProvider to update its widgets; any failure to send the broadcast is
        // ignored.
        try {
            Intent intent = new Intent(getApplicationContext(), MyWidgetProvider.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            sendBroadcast(intent);
        } catch (Exception e) {
        }

        VoiceAssistant.log("onCreate Service end");
    }

    // Creates the engine with this service as its init listener. setLanguage is called immediately
    // with the device locale, which can be before onInit has run.
    public void initTts() {
        VoiceAssistant.log("Iniciando Audio");
        VoiceAssistant.tts = new TextToSpeech(getApplicationContext(), this);
        VoiceAssistant.tts.setLanguage(Locale.getDefault());
    }

    // Builds a minimum-priority, non-cancelling notification that opens MainActivity and puts the
    // service in the foreground with id 1. On Android O and later a silent 'service' channel is
    // created first, because builders there need a channel id.
    public void showForegroundNotification() {
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "service";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
                    "Service", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(CHANNEL_ID);
            notificationChannel.setLightColor(Color.TRANSPARENT);
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        PendingIntent pi;
        NotificationCompat.Builder compatBuilder;

        // Both branches build the same PendingIntent. They differ only in the builder constructor,
        // since the channel-id argument applies from O onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "service";
            pi = PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class), 0);
            compatBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        } else {
            pi = PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class), 0);
            compatBuilder = new NotificationCompat.Builder(this);
        }

        compatBuilder.setContentTitle("Voice for Notifications - Tap to open");
        compatBuilder.setSmallIcon(R.drawable.ic_launcher);
        compatBuilder.setPriority(Notification.PRIORITY_MIN);
        compatBuilder.setContentIntent(pi);
        compatBuilder.setAutoCancel(false);
        Notification notification = compatBuilder.build();
        startForeground(1, notification);
    }

    // Tells MainActivity to release its screen lock. A null mainActivity throws inside the try and
    // the exception is ignored.
    private Runnable releaseScreenTask = new Runnable() {
        @Override
        public void run() {
            VoiceAssistant.log("runnable liberarPantalla");

            try {
                VoiceAssistant.mainActivity.releaseScreenLock();

            } catch (Exception e) {
            }
        }
    };

    // Refreshes MainActivity's list of queued notifications. Callers post it to the UI thread with
    // runOnUiThread.
    private Runnable updateScreenTask = new Runnable() {
        @Override
        public void run() {
            VoiceAssistant.log("runnable actualizarPantalla");

            try {
                VoiceAssistant.mainActivity.updateNotificationList();

            } catch (Exception e) {
                // When the screen update fails, the oldest pending reply is dropped at the maxPendingReplies
                // limit and the shared state is reset.
                if (VoiceAssistant.pendingReplies.size() >= VoiceAssistant.maxPendingReplies) {
                    VoiceAssistant.pendingReplies.remove(0);
                }

                VoiceAssistant.reset();
                VoiceAssistant.log("Exception runnable leerMensaje: " + e.getMessage());
            }
        }
    };

    // The reply path (launchActivityTask) is taken when answerMessage is on for a non-group
    // message, or answerGroupMessage is on for a group message (groupMessage). Otherwise
    // contactName is cleared and the plain path runs. Both start 2000 ms later.
    private Runnable readMessageTask = new Runnable() {
        @Override
        public void run() {
            VoiceAssistant.log("runnable leerMensaje");

            try {

                // The list refresh goes to the UI thread only when a MainActivity instance is
                // registered.
                if (VoiceAssistant.mainActivity != null) {
                    VoiceAssistant.mainActivity.runOnUiThread(updateScreenTask);
                }

                if ((VoiceAssistant.answerMessage && !VoiceAssistant.groupMessage) ||
                        (VoiceAssistant.answerGroupMessage && VoiceAssistant.groupMessage)) {
                    h2.postDelayed(launchActivityTask, 2000);

                } else {
                    VoiceAssistant.contactName = "";
                    h3.postDelayed(launchActivityNormalTask, 2000);
                }

            } catch (Exception e) {
                // On failure the pending-reply list is trimmed at its limit and shared state is
                // reset, as in updateScreenTask.
                if (VoiceAssistant.pendingReplies.size() >= VoiceAssistant.maxPendingReplies) {
                    VoiceAssistant.pendingReplies.remove(0);
                }

                VoiceAssistant.reset();
                VoiceAssistant.log("Exception runnable leerMensaje: " + e.getMessage());
            }
        }
    };

    // Assigned in onCreate and run once on the ContactsBackground thread.
    private Runnable fetchContactsTask;

    // Builds VoiceAssistant.contacts from all contacts, sorted by display name. contacts is replaced
    // with an empty list before the query, so readers on other threads see it fill up one contact
    // at a time.
    private void loadContacts() {
        VoiceAssistant.contacts = new ArrayList<>();
        // Contacts come back in display-name order; for each one, two further queries fetch its
        // email and its photo.
        Cursor phones = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");

        while (phones.moveToNext()) {
            String id = phones.getString(phones.getColumnIndex(ContactsContract.Contacts._ID));
            String name = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            String email = "";
            Cursor emails = getApplicationContext().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);

            // When a contact has several email rows, the last one wins.
            while (emails.moveToNext()) {
                email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
            }

            emails.close();
            byte[] data = null;
            Cursor people;
            people = getApplicationContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                    ContactsContract.Data.CONTACT_ID + "= ?  AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'",
                    new String[]{id}, null);

            // Likewise, the blob from the last photo row is the one kept.
            while (people.moveToNext()) {
                data = people.getBlob(people.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
            }

            people.close();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode reads only the image size (inJustDecodeBounds); the second decode
            // uses the computed sample size.
            options.inJustDecodeBounds = true;
            BitmapFactory.Options imageOptions = new BitmapFactory.Options();
            int sampleSize = 1;

            // A ContactItem is added only when a photo blob was found, so contacts without a photo
            // row do not enter the list; the stored photo is always an empty string.
            if (data != null) {

                try {
                    BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    int TARGET_SIZE = 70;

                    // Only an image larger than 70 px on some side gets a sample size other than
                    // 1, derived from its larger dimension.
                    if (options.outHeight > TARGET_SIZE || options.outWidth > TARGET_SIZE) {
                        int dimension = Math.max(options.outHeight, options.outWidth);
                        sampleSize = (int) Math.ceil(Math.log(TARGET_SIZE / (double) dimension) / Math.log(0.5)) ^ 2;
                    }

                    imageOptions.inSampleSize = sampleSize;
                    BitmapFactory.decodeByteArray(data, 0, data.length, imageOptions);

                } catch (Exception e) {
                    VoiceAssistant.log("Exception: " + e);
                }

                ContactItem contactItem = new ContactItem();
                contactItem.setName(name);
                contactItem.setId(id);
                contactItem.setEmail(email);
                contactItem.setPhoto("");
                VoiceAssistant.contacts.add(contactItem);
            }
        }
        // The outer cursor is closed only after every contact has been processed.
        phones.close();
    }

    /**
     * Lanza el hilo que lee en voz alta los mensajes si no hay ninguno en
     * marcha.
     * <p/>
     * Mientras hay mensajes en el array notifications, el hilo toma el primer
     * mensaje del array y lanza su lectura. Cuando la cola queda vacía, sale
     * del bucle y el hilo puede morir.
     */
    public void startSpeakingThread() {
        VoiceAssistant.log("enviar: " + VoiceAssistant.worker);

        // worker doubles as a running flag: a new thread starts only when none exists, and the
        // thread clears the flag when it exits.
        if (VoiceAssistant.worker == null) {
            VoiceAssistant.speakingTask = new Runnable() {
                public void run() {

                    while (VoiceAssistant.notifications.size() > 0) {

                        // Polls once a second while a message is being answered; code outside this
                        // method clears answering when the current message is done.
                        while (VoiceAssistant.answering) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        VoiceAssistant.log("sale del bucle: " + Thread.currentThread().getId());

                        // The head of notifications is not removed here. Taking it sets answering,
                        // so the outer loop waits until other code finishes with it; if that code
                        // does not remove the head, the same entry is posted again.
                        if (VoiceAssistant.notifications.size() > 0) {
                            VoiceAssistant.answering = true;
                            VoiceAssistant.log("Tratando nuevo mensaje: " + Thread.currentThread().getId());
                            // currentText and contactName pass the message on to readMessageTask
                            // and MainActivity.
                            VoiceAssistant.currentText = VoiceAssistant.notifications.get(0).text;
                            VoiceAssistant.contactName = VoiceAssistant.notifications.get(0).title;
                            VoiceAssistant.errorCount = 0;
                            // readMessageTask runs on the main thread through readHandler.
                            readHandler.post(readMessageTask);
                        }
                    }

                    VoiceAssistant.log("voiceThread = null");
                    // Cleared after the loop so the next startSpeakingThread call creates a new
                    // thread. A message queued between the last size check and this line waits for
                    // that next call.
                    VoiceAssistant.worker = null;
                    Activity activity = VoiceAssistant.mainActivity;

                    if (activity != null) {
                        // The screen lock is released on the UI thread once the queue is empty.
                        activity.runOnUiThread(releaseScreenTask);
                    }
                }
            };

            VoiceAssistant.worker = new Thread(VoiceAssistant.speakingTask);
            VoiceAssistant.worker.start();
        }
    }

    /**
     * Añadir mensaje a lista de pendientes de leer
     *
     * @param iAppName Nombre de la aplicación
     * @param iAppId   Número de identificación de la notificacion
     * @param iPkgName Nombre del paquete
     * @param iContact Nombre del emisor del mensaje
     * @param iContent Contenido del mensaje
     */
    public void enqueueMessage(String iAppName, int iAppId,
                               String iPkgName, String iContact,
                               String iContent, Bitmap icono) {
        // Appends to the queue the speaking thread consumes; nothing here bounds its size.
        VoiceAssistant.notifications.add(new NotifIconEntry(iAppName,
                iAppId, iPkgName, iContact, iContent, icono)
        );

        VoiceAssistant.log("*** Mensajes almacenados: " + VoiceAssistant.notifications.size());

        // Forzar actualización de la pantalla
        Activity activity = VoiceAssistant.mainActivity;

        // The screen refresh is posted only when a MainActivity instance is registered.
        if (activity != null) {
            activity.runOnUiThread(updateScreenTask);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The engine is shut down, but ttsReady keeps its value.
        if (VoiceAssistant.tts != null) {
            VoiceAssistant.tts.shutdown();
        }

        // Any Bluetooth discovery still in progress is cancelled before the adapter reference is
        // dropped.
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }

        bluetoothAdapter = null;
        // Before onInit has registered the receivers, unregisterReceiver throws; that is logged.
        try {
            unregisterReceiver(headsetReceiver);
            unregisterReceiver(screenReceiver);
            unregisterReceiver(voiceToggleReceiver);
        } catch (Exception e) {
            VoiceAssistant.log("Exception unregister receiver: " + e.getMessage());
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onInit(int status) {
        VoiceAssistant.log("onInit");

        // TTS INITIALIZATION
        if (status == TextToSpeech.SUCCESS) {
            // Receivers are registered whatever the status, but
            // onNotificationPosted drops everything while ttsReady is false.
            ttsReady = true;
        }

        // SCREEN RECEIVER INITIALIZATION
        try {
            // Screen on and off broadcasts go to ScreenReceiver.
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            screenReceiver = new ScreenReceiver();
            registerReceiver(screenReceiver, filter);
        } catch (Exception e) {
            VoiceAssistant.log("Exception screen receiver: " + e.getMessage());
        }

        // HEADSET RECEIVER INITIALIZATION
        try {
            // Headset plug broadcasts go to HeadsetReceiver.
            IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            headsetReceiver = new HeadsetReceiver();
            registerReceiver(headsetReceiver, filter);
        } catch (Exception e) {
            VoiceAssistant.log("Exception headset receiver: " + e.getMessage());
        }

        // VOICE TOGGLE RECEIVER INITIALIZATION
        try {
            // The two custom ON and OFF actions are delivered to VoiceToggleReceiver.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.example.vfnp.action.ON");
            intentFilter.addAction("com.example.vfnp.action.OFF");
            voiceToggleReceiver = new VoiceToggleReceiver();
            registerReceiver(voiceToggleReceiver, intentFilter);
        } catch (Exception e) {
            VoiceAssistant.log("Exception headset receiver: " + e.getMessage());
        }
    }

    @Override
    public void
    onNotificationPosted(
            StatusBarNotification sbn) {
        // Decides for each notification whether it is read aloud. Most early returns leave shared
        // state alone; the group-message filter, the repeated-message check and the exception path
        // call VoiceAssistant.reset().
        final Notification notif = sbn.getNotification();
        VoiceAssistant.log("notificacion recibida: " + sbn.getPackageName());
        String quien = "";
        String s = "";
        String emisor = "";

        // These gates run before any parsing.
        if (!VoiceAssistant.active) {
            return;
        }

        if (!ttsReady) {
            s = "Text-To-Speech engine not ready.";
            VoiceAssistant.log(s);
            return;
        }

        if (VoiceAssistant.busy) // Estamos ocupados intentando leer un mensaje
        {
            return;
        }

        if (!VoiceAssistant.readWithScreenOn && VoiceAssistant.screenOn) // Hay pantalla y no quiere ser molestado
        {
            s = "volvemos por pantalla encendida y NO querer molestar";
            VoiceAssistant.log(s);
            return;
        }

        if (VoiceAssistant.readOnlyWithHeadset && VoiceAssistant.headsetPlugged == false) // Solo por auricular
        {
            s = "volvemos por auricular no conectado";
            VoiceAssistant.log(s);
            return;
        }

        // Ongoing notifications are only logged and never read.
        if (!sbn.isOngoing()) {

            try {

                try {
                    s = sbn.getNotification().tickerText.toString();
                } catch (Exception e) {

                }

                // Check type of notification with getPackageName() method
                VoiceAssistant.log("s: " + s);
                String origen = sbn.getPackageName();
                VoiceAssistant.log("PackageName: " + origen);

                // The app's own notifications and system notifications from 'android' are never
                // read.
                if (origen.equals("com.zenvidex.vfnp")) {
                    return;
                }

                if (origen.equals("android")) {
                    return;
                }

                // The package version is only logged; a failed lookup is ignored.
                try {
                    PackageInfo packageInfo =
                            getPackageManager().getPackageInfo(origen, 0);
                    String pkgVersion =
                            packageInfo.versionName + "-" + packageInfo.versionCode;
                    VoiceAssistant.log(origen + " version: " + pkgVersion);
                } catch (Exception e) {

                }

                boolean handled = false;

                // Each known package maps to a short app tag when its per-app switch is on. The
                // package names all differ, so at most one branch sets quien.
                if (origen.equals("com.whatsapp") && VoiceAssistant.readWhatsapp) {
                    quien = "whatsapp";
                    handled = true;
                }

                if (origen.equals("com.google.android.gm") && VoiceAssistant.readGmail) {
                    quien = "gmail";
                    handled = true;
                }

                if (origen.equals("jp.naver.line.android") && VoiceAssistant.readLine) {
                    quien = "line";
                    handled = true;
                }

                if (origen.equals("org.telegram.messenger") && VoiceAssistant.readTelegram) {
                    quien = "telegram";
                    handled = true;
                }

                if (origen.equals("com.spotbros.activities") && VoiceAssistant.readSpotbros) {
                    quien = "spotbros";
                    handled = true;
                }

                if (origen.equals("com.viber.voip") && VoiceAssistant.readViber) {
                    quien = "viber";
                    handled = true;
                }

                if (origen.equals("com.google.android.talk") && VoiceAssistant.readHangouts) {
                    quien = "hangouts";
                    handled = true;
                }

                if (origen.equals("com.bbm") && VoiceAssistant.readBbm) {
                    quien = "bbm";
                    handled = true;
                }

                if (origen.equals("com.tencent.mm") && VoiceAssistant.readWechat) {
                    quien = "wechat";
                    handled = true;
                }

                if (origen.equals("com.google.android.googlequicksearchbox") && VoiceAssistant.readGoogleNow) {
                    quien = "googlenow";
                    handled = true;
                }

                if (origen.equals("com.facebook.orca") && VoiceAssistant.readFacebook) {
                    quien = "facebook";
                    handled = true;
                }

                if (origen.equals("com.android.email") && VoiceAssistant.readEmail) {
                    quien = "email";
                    handled = true;
                }

                if (!handled) {

                    // A listed messaging package that reaches this point either has its switch off
                    // or is one of the listed packages without a tag, and it is ignored instead of
                    // going through the approval lists.
                    if (origen.equals("com.viber.voip") ||
                            origen.equals("com.google.android.apps.fireball") ||
                            origen.equals("com.samsung.android.email.ui") ||
                            origen.equals("com.samsung.android.email.provider") ||
                            origen.equals("com.tencent.mm") ||
                            origen.equals("com.bbm") ||
                            origen.equals("com.google.android.talk") ||
                            origen.equals("com.google.android.gm") ||
                            origen.equals("com.whatsapp") ||
                            origen.equals("org.telegram.messenger") ||
                            origen.equals("jp.naver.line.android") ||
                            origen.equals("com.kakao.talk") ||
                            origen.equals("com.facebook.orca") ||
                            origen.equals("com.google.android.googlequicksearchbox")) {
                        return;
                    }

                    VoiceAssistant.log("no tratada");
                    boolean gestionada = false;

                    // A package in keys is one the user chose to have read; a package in values is
                    // one the user declined.
                    for (int i = 0; i < VoiceAssistant.maxEntries; i++) {

                        if (VoiceAssistant.keys[i].equals(origen)) {
                            gestionada = true;
                            VoiceAssistant.log("found 1: " + gestionada);
                            break;
                        }
                    }

                    boolean notificar = false;

                    for (int i = 0; i < VoiceAssistant.maxEntries; i++) {

                        if (VoiceAssistant.values[i].equals(origen)) {
                            notificar = true;
                            VoiceAssistant.log("found 2: " + notificar);
                            break;
                        }
                    }

                    // A package in neither list is new. When askNewNotifications is on,
                    // NotifActivity opens with the package name so the user can decide, and this
                    // notification itself is not read.
                    if (!gestionada && !notificar) {
                        // Notificar nueva
                        if (VoiceAssistant.askNewNotifications) {
                            Intent intent = new Intent(getApplicationContext(),
                                    NotifActivity.class);
                            intent.putExtra("origen", origen);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }

                        return;
                    }

                    if (notificar) {
                        return;
                    }

                    // An approved package uses its package name as the tag. That tag matches no
                    // branch in parseNotification, so the sender comes from the cleaned ticker and
                    // the message from EXTRA_TEXT.
                    quien = origen;
                }

                // senderApp holds the tag of the last notification that reached parsing.
                VoiceAssistant.senderApp = quien;
                LabelPair pair = parseNotification(sbn, quien);

                if (pair == null) {
                    VoiceAssistant.log("datos a null, volvemos");
                    return;
                }

                emisor = pair.label;
                s = pair.detail;
                VoiceAssistant.log("EMISOR: " + emisor);
                VoiceAssistant.log("MENSAJE: " + s);

                // The text 'null' comes from a missing EXTRA_TEXT, as built in parseNotification.
                if (s.equals("null")) {
                    VoiceAssistant.log("mensaje a nulo, volvemos");
                    return;
                }

                if (s.toLowerCase().indexOf("http") > -1) {
                    String tmp1 = s.substring(0, s.toLowerCase().indexOf("http"));
                    String tmp2 = s.substring(s.toLowerCase().indexOf("http"));
                    String tmp3 = "internet ";

                    if (tmp2.indexOf(" ") > -1) {
                        tmp3 += tmp2.substring(tmp2.indexOf(" ") + 1);
                    }

                    s = tmp1 + " " + tmp3;
                }

                // Obtenemos el bitmap del icono de la aplicación
                Bitmap appIcon = null;

                try {
                    Drawable icon1 = VoiceAssistant.accService.getPackageManager().getApplicationIcon(sbn.getPackageName());
                    appIcon = drawableToBitmap(icon1);

                } catch (Exception e) {
                    VoiceAssistant.log("Exception getBitmap : " + sbn.getPackageName() + " - " + e.getMessage());
                }

                // groupMessage marks a group message, and only a "whatsapp" sender containing "@"
                // counts as one. While readGroupMessage is off, such messages are
                // dropped.
                if ((emisor.indexOf("@") > -1) && quien.equals("whatsapp")) {
                    VoiceAssistant.log("Mensaje de grupo");
                    VoiceAssistant.groupMessage = true;

                } else {
                    VoiceAssistant.groupMessage = false;
                }

                if (VoiceAssistant.groupMessage && !VoiceAssistant.readGroupMessage) {
                    VoiceAssistant.log("No quiere leer mensajes de grupo");
                    VoiceAssistant.reset();
                    return;
                }

                VoiceAssistant.log("Contacto Notificacion: *" + emisor + "*");

                // The message is capped at 300 characters before it is joined with the sender.
                if (s.length() > 300) {
                    VoiceAssistant.log("Cortado a 300");
                    s = s.substring(0, 300);
                }

                // The combined 'sender text' string is both the duplicate key and the text that is
                // queued and read.
                String notificacion = emisor + " " + s;
                VoiceAssistant.log("Notificacion final: " + notificacion);
                VoiceAssistant.log("vistos: " + VoiceAssistant.recentNotifications.size());

                // recentNotifications holds the newest ten combined strings; an exact match means
                // the message was already handled.
                boolean yaEstaba = false;

                for (int i = 0; i < VoiceAssistant.recentNotifications.size(); i++) {

                    if (VoiceAssistant.recentNotifications.get(i).equals(notificacion)) {
                        yaEstaba = true;
                    }
                }

                // The actions come from the notification's wearable extension, not from its
                // standard action buttons.
                NotificationCompat.WearableExtender notificationCompat = new NotificationCompat.WearableExtender(notif);
                List<NotificationCompat.Action> actions = notificationCompat.getActions();
                VoiceAssistant.log("*** acciones: " + actions.size());

                // WhatsApp and Telegram notifications without wearable actions are skipped. This
                // check comes before the text is recorded, so a later copy that does carry actions
                // is still read.
                if (quien.equals("whatsapp") && actions.size() == 0) {
                    VoiceAssistant.log("Quitamos esta notificacion whatsapp porque no tiene acciones");
                    return;
                }

                if (quien.equals("telegram") && actions.size() == 0) {
                    VoiceAssistant.log("Quitamos esta notificacion telegram porque no tiene acciones");
                    return;
                }

                if (yaEstaba) {
                    VoiceAssistant.log("Mensaje ya leido, volvemos...");
                    return;

                } else {
                    VoiceAssistant.recentNotifications.add(notificacion);

                    // Adding first and trimming above ten keeps the newest ten entries.
                    if (VoiceAssistant.recentNotifications.size() > 10) {
                        VoiceAssistant.recentNotifications.remove(0);
                    }
                }

                // Si hemos recibido el mismo mensaje, volvemos
                if (VoiceAssistant.lastRecognized.equals(notificacion)) {
                    VoiceAssistant.log("Recibida la misma notificacion, volvemos...");
                    VoiceAssistant.reset();
                    return;
                }

                // lastRecognized records the newest string that passed every filter.
                VoiceAssistant.lastRecognized = notificacion;

                try {
                    // A readMessageTask that has not run yet is cancelled; the speaking thread
                    // posts it again for the next message it takes.
                    readHandler.removeCallbacks(readMessageTask);

                } catch (Exception e) {
                    VoiceAssistant.log("exception parando handler leerMensaje: " + e.getMessage());
                }

                // The lock on the service keeps reply recording, enqueueing and the
                // speaking-thread start check of concurrent callbacks from interleaving.
                synchronized (this) {

                    if (quien.equals("whatsapp")) {

                        queueActionDialogs(
                                quien, origen,
                                emisor, sbn, notificacion
                        );
                    }


                    // Añadir notificacion a la cola
                    Bitmap icono = null;

                    try {

                        Drawable icon1 = VoiceAssistant.accService.getPackageManager().getApplicationIcon(sbn.getPackageName());
                        icono = drawableToBitmap(icon1);

                    } catch (Exception e) {
                        VoiceAssistant.log("Exception getBitmap : " + sbn.getPackageName() + " - " + e.getMessage());
                    }

                    // The combined string, not the bare message, is queued as the text, so the
                    // sender's name is read first.
                    enqueueMessage(quien, sbn.getId(), origen, emisor, notificacion, icono);

                    // Iniciar thread voiceThread
                    startSpeakingThread();
                }

            } catch (Exception e) {
                VoiceAssistant.log("Exception Notificacion: " + e.getMessage());

                // On any exception the oldest queued entry is discarded and VoiceAssistant state
                // is reset.
                if (VoiceAssistant.notifications.size() > 0) {
                    VoiceAssistant.notifications.remove(0);
                }

                VoiceAssistant.reset();
                return;
            }

        } else {
            s = "onGoing...";
            VoiceAssistant.log(s);
        }
    }

    // Removing a notification has no effect on messages already queued.
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

    }

    // Opens MainActivity in reply mode, with the extra 'Service' set to true. When no instance is
    // registered, NEW_TASK is needed to start an activity from the service, and CLEAR_TASK
    // replaces any existing task.
    private Runnable launchActivityTask = new Runnable() {
        @Override
        public void run() {
            VoiceAssistant.log("en lanzarActividad");

            try {
                Intent dialogIntent = new Intent(AccService.this, MainActivity.class);

                if (VoiceAssistant.mainActivity == null) {
                    VoiceAssistant.log("actividad a null");
                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }

                dialogIntent.putExtra("Service", true);
                dialogIntent.putExtra("Activity", false);
                dialogIntent.putExtra("Activity2", false);
                VoiceAssistant.log("lanzado service");
                startActivity(dialogIntent);

            } catch (Exception e) {
                VoiceAssistant.log("Exception lanzarActividad - Service");
                VoiceAssistant.log(e.getMessage());
            }
        }
    };

    // Brings up MainActivity without reply mode. With no instance, it is started in a new task.
    // Otherwise the three extras on the existing activity's intent are set to false and its
    // onResume is called directly on the main thread, where h3 runs this task.
    private Runnable launchActivityNormalTask = new Runnable() {
        @Override
        public void run() {
            VoiceAssistant.log("en lanzarActividadNormal");

            try {
                Intent dialogIntent = new Intent(AccService.this, MainActivity.class);

                if (VoiceAssistant.mainActivity == null) {
                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                VoiceAssistant.log("lanzado service");

                if (VoiceAssistant.mainActivity == null) {
                    startActivity(dialogIntent);

                } else {
                    Intent newIntent = VoiceAssistant.mainActivity.getIntent();
                    newIntent.putExtra("Service", false);
                    newIntent.putExtra("Activity", false);
                    newIntent.putExtra("Activity2", false);
                    VoiceAssistant.mainActivity.onResume();
                }

            } catch (Exception e) {
                VoiceAssistant.log("Exception lanzarActividadNormal - Service");
                VoiceAssistant.log(e.getMessage());
            }
        }
    };
}
