package com.zenvidex.vfnp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.speech.RecognitionService;
import android.speech.tts.TextToSpeech;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Android host's part in tests: binds AccService as the system binds a notification listener,
 * answers its TextToSpeech as the engine would, and hands it notifications as StatusBarNotifications.
 * VoiceAssistant's fields are static and outlive a test, so reset() puts back their first values.
 */
final class AppTestSupport {
    static final String REPLY_KEY = "reply_text";
    static final String REPLY_ACTION = "com.zenvidex.vfnp.test.REPLY";

    private static final Map<Field, Object> FIRST_VALUES = new LinkedHashMap<>();
    private static int nextId = 100;

    static {
        for (Field field : VoiceAssistant.class.getDeclaredFields()) {
            int mod = field.getModifiers();
            if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && Modifier.isPublic(mod)) {
                try {
                    FIRST_VALUES.put(field, copy(field.get(null)));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private AppTestSupport() {
    }

    private static Object copy(Object value) {
        if (value instanceof ArrayList) return new ArrayList<>((ArrayList<?>) value);
        if (value != null && value.getClass().isArray()) {
            Object array = Array.newInstance(value.getClass().getComponentType(), Array.getLength(value));
            System.arraycopy(value, 0, array, 0, Array.getLength(value));
            return array;
        }
        return value;
    }

    /** Ends the service's worker thread and puts every VoiceAssistant field back. */
    static void reset() throws Exception {
        VoiceAssistant.notifications.clear();
        VoiceAssistant.answering = false;
        Thread worker = VoiceAssistant.worker;
        if (worker != null) worker.join(5000);
        for (Map.Entry<Field, Object> entry : FIRST_VALUES.entrySet()) {
            entry.getKey().set(null, copy(entry.getValue()));
        }
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates the service as the system binds it, then reports its TextToSpeech engine ready. */
    static AccService startService() {
        AccService service = Robolectric.setupService(AccService.class);
        shadowOf(VoiceAssistant.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return service;
    }

    /** Installs a speech recognition service, as SpeechRecognizer.isRecognitionAvailable asks for one. */
    static void enableRecognizer() {
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "com.example.recognizer";
        recognizer.serviceInfo.name = "Recognizer";
        shadowOf(context().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
    }

    static Notification.Builder notification(String title, String text) {
        return new Notification.Builder(context(), "test")
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(title)
                .setContentText(text);
    }

    /** A chat message as WhatsApp posts it: its reply action sits in the wearable extender. */
    static Notification.Builder withReply(Notification.Builder builder) {
        PendingIntent reply = PendingIntent.getBroadcast(context(), 0,
                new Intent(REPLY_ACTION).setPackage(context().getPackageName()), PendingIntent.FLAG_MUTABLE);
        Notification.Action action = new Notification.Action.Builder(null, "Reply", reply)
                .addRemoteInput(new RemoteInput.Builder(REPLY_KEY).setLabel("Reply").build())
                .build();
        return builder.extend(new Notification.WearableExtender().addAction(action));
    }

    static Notification whatsapp(String title, String text) {
        return withReply(notification(title, text)).build();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    static void post(AccService service, String packageName, Notification notification) {
        service.onNotificationPosted(new StatusBarNotification(packageName, packageName, nextId++, null,
                Process.myUid(), 0, notification, Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    static void post(AccService service, String packageName, String title, String text) {
        post(service, packageName, notification(title, text).build());
    }

    /** Waits for the worker thread to take the next message, then runs what it posted to the main thread. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 100 && !VoiceAssistant.answering; i++) Thread.sleep(50);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }
}
