/*
 * Shared static state for the reading and reply features, with helpers built on it.
 * hasPendingDialog and sendReply find a pendingReplies entry whose contact and appName equal
 * contactName and senderApp. sendReply then answers that notification through its RemoteInput and
 * plays a sound for success or failure. Other helpers list launcher apps or look up an app label,
 * clear the current conversation through reset, and log to logcat and optionally to a file.
 * sendReply and getAppLabel need accService to be set, and loadLauncherApps needs mainActivity.
 */
package com.zenvidex.vfnp;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.RemoteInput;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class VoiceAssistant {
    public static boolean ready = false;
    public static boolean answerGroupMessage = false;
    public static boolean askNewNotifications = false;
    public static boolean busy = false;
    public static TextToSpeech tts = null;
    public static String currentText = "";
    public static CallStateListener callStateListener = null;
    public static MainActivity mainActivity = null;
    public static AccService accService = null;
    public static int maxPendingReplies = 500;

    /**
     * Dialog step read by SpeechListener. A handled result sets it back to 0, and reset leaves it
     * unchanged.
     */
    public static int voiceMode = 0;
    public static boolean recognizing = false;
    public static boolean headsetPlugged = false;
    public static boolean answering = false;
    /**
     * errorCount counts recognition failures in the current conversation and is compared with
     * maxErrors. Only reset sets it back to 0.
     */
    public static int errorCount = 0;
    public static int maxErrors = 3;
    public static boolean sendEnabled = false;
    public static String lastMessage = "";
    /**
     * An empty contactName makes SpeechListener.onError return without retrying, and it also
     * matches no pending reply that has a real contact.
     */
    public static String contactName = "";
    public static String senderApp = "";

    public static boolean logToFile = false;

    public static boolean groupMessage = false;
    public static int yesNoRecognitionTimeout = 4000;
    public static int messageRecognitionTimeout = 3000;
    public static int sendYesNoRecognitionTimeout = 5000;
    public static boolean soundEnabled = true;
    public static boolean enableAutomatically = false;
    public static boolean readGroupMessage = true;
    public static boolean readGmail = true;
    public static boolean readLine = true;
    public static boolean readSpotbros = true;
    public static int language = 0;
    public static boolean readViber = true;

    public static boolean answerMessage = true;
    public static boolean readHangouts = true;
    public static boolean readBbm = true;
    public static boolean showTimeout = true;
    public static boolean readTelegram = true;
    public static boolean readGoogleNow = true;
    public static boolean speakOnStart = true;
    public static boolean readFacebook = true;
    public static boolean readEmail = true;
    public static boolean readSms = true;
    public static boolean screenOn = true;
    public static boolean readSender = true;
    public static boolean readContent = true;

    public static ArrayList<NotifIconEntry> notifications = new ArrayList<NotifIconEntry>();

    public static ArrayList<String> recentNotifications = new ArrayList<String>();

    public static String lastRecognized = "";
    public static boolean readWithScreenOn = true;
    public static int maxEntries = 80;
    /**
     * Both arrays get their length from maxEntries when the class loads, so later changes to
     * maxEntries do not resize them.
     */
    public static String[] keys = new String[maxEntries];
    public static String[] values = new String[maxEntries];
    public static boolean active = false;
    public static boolean readWhatsapp = true;
    public static boolean readWechat = true;
    public static boolean readOnlyWithHeadset = false;
    public static boolean confirmBeforeSending = true;
    public static boolean turnOnScreen = true;
    public static boolean readMessage = true;
    public static boolean stopped = false;
    public static String stopReason = "";

    /**
     * Entries are looked up by contact and appName together. Each entry carries the RemoteInput
     * and action that sendReply uses to answer.
     */
    public static ArrayList<NotifItem> pendingReplies = new ArrayList<NotifItem>();
    public static ArrayList<ContactItem> contacts = null;

    public static Runnable speakingTask = null;
    public static Thread worker = null;
    public static ArrayList<String> history = new ArrayList<String>();
    public static String logTag = "vfnp";

    public static ArrayList<VoiceAssistant.AppInfo> installedApps = null;
    private static ArrayList<VoiceAssistant.AppInfo> loadLauncherApps(boolean includeSystem) {
        PackageManager pm = mainActivity.getPackageManager();
        ArrayList<VoiceAssistant.AppInfo> appList = new ArrayList<VoiceAssistant.AppInfo>();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> pkgAppsList =
                pm.queryIntentActivities(mainIntent, 0);
        // If sorting by display name throws, the exception is logged and the list keeps the order
        // in which it was queried.
        try {
            Collections.sort(pkgAppsList,
                    new ResolveInfo.DisplayNameComparator(pm));
        }catch(Exception ex){
            log("Exception: "+ex.getMessage());
        }
        for (int i = 0; i < pkgAppsList.size(); i++) {
            ResolveInfo ri = pkgAppsList.get(i);
            VoiceAssistant.AppInfo ai = new VoiceAssistant.AppInfo();
            ai.label = ri.loadLabel(mainActivity.getPackageManager()).toString();
            // Labels longer than 14 characters are cut to 14 and given "...". For example, "Google
            // Settings Pro" becomes "Google Setting...".
            if(ai.label.length()>14) ai.label = ai.label.substring(0,14)+"...";
            ai.packageName = ri.activityInfo.applicationInfo.packageName;
            ri.loadIcon(mainActivity.getPackageManager());
            appList.add(ai);
        }
        return appList;
    }

    /**
     * Reports whether a pending item's contact equals contactName and its appName equals
     * senderApp. It logs each item it checks and stops at the first match.
     */
    public static boolean hasPendingDialog(){
        boolean found = false;
        for(NotifItem elemento:VoiceAssistant.pendingReplies){
            VoiceAssistant.log("* Elmento- quien: "+elemento.appName+" emisor: "+elemento.contact);
            if(elemento.contact.equals(VoiceAssistant.contactName)&&elemento.appName.equals(VoiceAssistant.senderApp)){
                VoiceAssistant.log("encontrado dialogo para responder");
                return true;
            }
        }
        // found is never changed in the loop, so any run with no match, including an empty list,
        // returns false.
        return found;
    }

    // Answers through the remote input of the notification matching the current contact
    public static boolean sendReply(String text){
        VoiceAssistant.log("contactoNotificacion: "+VoiceAssistant.contactName+" quien: "+VoiceAssistant.senderApp);
        boolean found = false;
        for(NotifItem elemento:VoiceAssistant.pendingReplies){
            // Only the first entry matching both contactName and senderApp is used, because the
            // loop breaks after it.
            if(elemento.contact.equals(VoiceAssistant.contactName)&&elemento.appName.equals(VoiceAssistant.senderApp)){
                VoiceAssistant.log("encontrado dialogo para responder mensaje");
                // found is set before the send is tried, so an exception inside the try still
                // returns true and plays neither sound.
                found = true;
                try {
                    RemoteInput remoteInput =
                            elemento.remoteInput;
                    RemoteInput[] rem = new RemoteInput[1];
                    rem[0] = remoteInput;
                    Bundle bundle = new Bundle();
                    // The text is stored under the RemoteInput's own result key, and
                    // addResultsToIntent then attaches that bundle to the intent the action's
                    // PendingIntent receives.
                    bundle.putString(elemento.remoteInput.getResultKey(), text);
                    Intent localIntent = new Intent();
                    RemoteInput.addResultsToIntent(rem,localIntent, bundle);
                    elemento.action.actionIntent.send(VoiceAssistant.accService.getApplicationContext(), 99, localIntent);
                    VoiceAssistant.log("Mensaje Enviado.");
                    // MediaPlayer.create returns null when the player cannot be made, so playback
                    // is skipped in that case. The completion listener releases each player after
                    // it plays once.
                    MediaPlayer mp21 = MediaPlayer.create(VoiceAssistant.accService.getApplicationContext(), R.raw.sound21);
                    if (mp21 != null) {
                        mp21.setLooping(false);
                        mp21.setOnCompletionListener(MediaPlayer::release);
                        mp21.start();
                    }
                }catch (Exception ex){
                    VoiceAssistant.log("Exception enviando mensaje: "+ex.getMessage());
                }
                break;
            }
        }
        if(found == false){
            VoiceAssistant.log("No se ha podido enviar el mensaje");
            // When no pending entry matches, the hey sound plays instead and the method returns
            // false.
            MediaPlayer mp21 = MediaPlayer.create(VoiceAssistant.accService.getApplicationContext(), R.raw.hey);
            if (mp21 != null) {
                mp21.setLooping(false);
                mp21.setOnCompletionListener(MediaPlayer::release);
                mp21.start();
            }
        }
        return found;
    }

    public static class AppInfo {
        public String label = "";
        public String packageName = "";
    }

    public static String getAppLabel(String pn){
        try {
            PackageManager pm = VoiceAssistant.accService.getPackageManager();
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Only launcher activities are searched, so a package with no launcher entry gets
            // null.
            List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent, 0);
            try {
                Collections.sort(pkgAppsList, new ResolveInfo.DisplayNameComparator(pm));
            } catch (Exception ex) {
                VoiceAssistant.log("Exception: " + ex.getMessage());
            }
            for (int i = 0; i < pkgAppsList.size(); i++) {
                ResolveInfo ri = pkgAppsList.get(i);
                // The label of the first launcher activity whose package equals pn is returned.
                if (ri.activityInfo.applicationInfo.packageName.equals(pn)) {
                    return ri.loadLabel(VoiceAssistant.accService.getPackageManager()).toString();
                }
            }
        }catch (Exception ex){
            VoiceAssistant.log("Exception: "+ex.getMessage());
        }
        // null means either that no launcher activity belongs to pn or that the lookup threw.
        return null;
    }

    public static ArrayList<AppInfo> getLauncherApps(){
        // The list is built from mainActivity's package manager, so mainActivity must be set
        // before this is called.
        return loadLauncherApps(false);
    }

    /**
     * Clears the state of the current conversation: error count, contact, answering flag and text.
     * voiceMode, senderApp and lastMessage are left as they are. The view is refreshed only
     * when an activity is attached.
     */
    public static void reset() {
        log("reset");
        errorCount = 0;
        contactName = "";
        answering = false;
        currentText = "";
        if(mainActivity!=null)
            mainActivity.updateNotificationList();
    }

    public static void log(String s) {
        try {
            Date now = new Date();
            // Each line carries a local-time timestamp and ends with CRLF, which keeps entries on
            // separate lines in the appended file.
            String str = now.toLocaleString() + " " + s+"\r\n";
            android.util.Log.d(logTag, str);
            // Every line goes to logcat under logTag. Writing to the file happens only when
            // logToFile is set.
            if (!logToFile) return;
            // The file is opened in append mode, and the finally block closes it even if the write
            // throws.
            FileOutputStream str2 = new FileOutputStream("/sdcard/"+logTag+".txt", true);
            try {
                str2.write(str.getBytes());
            } finally {
                str2.close();
            }

        } catch (Exception ex) {

        }
    }

}
