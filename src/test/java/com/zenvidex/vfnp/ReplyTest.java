/*
 * Drives the reply flow end to end under Robolectric: the service reads a posted WhatsApp
 * notification and starts MainActivity, and the test builds that activity from the started intent.
 * Recognizer results and errors are then fed through the shadow SpeechRecognizer, one step at a
 * time. The checks cover the reply broadcast, the static VoiceAssistant fields and the voice
 * panel. Setup switches reading on before each test and reset clears shared state after it,
 * because VoiceAssistant state is static and would otherwise carry into the next test.
 */
package com.zenvidex.vfnp;

import static com.zenvidex.vfnp.AppTestSupport.REPLY_ACTION;
import static com.zenvidex.vfnp.AppTestSupport.REPLY_KEY;
import static com.zenvidex.vfnp.AppTestSupport.context;
import static com.zenvidex.vfnp.AppTestSupport.post;
import static com.zenvidex.vfnp.AppTestSupport.prefs;
import static com.zenvidex.vfnp.AppTestSupport.settle;
import static com.zenvidex.vfnp.AppTestSupport.startService;
import static com.zenvidex.vfnp.AppTestSupport.whatsapp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ReplyTest {

    /**
     * Set only by openWhatsappMessage, so each test must call that before say or fail, which reach
     * the recognizer through this field.
     */
    private MainActivity activity;

    @Before
    public void whatsappMessageIsRead() throws Exception {
        // The recognizer is enabled and "active" is stored as true so that the service reads the
        // notification posted in openWhatsappMessage.
        AppTestSupport.enableRecognizer();
        prefs().edit().putBoolean("active", true).commit();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after each test, since the assertions read static VoiceAssistant fields that would
        // otherwise outlive one test.
        AppTestSupport.reset();
    }

    /**
     * settle lets the service finish reading before the started intent is taken, so the activity
     * is built with the same extras the service put on it.
     */
    private void openWhatsappMessage() throws Exception {
        AccService service = startService();
        post(service, "com.whatsapp", whatsapp("Ana", "hola que tal"));
        settle();
        Intent started = shadowOf((Application) context()).getNextStartedActivity();
        activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
    }

    /**
     * Each word becomes one recognition result with a single candidate, and the main looper is
     * drained after each so that the step it triggers has run before the next word arrives;
     * say("yes", "see you at eight", "yes") is three separate answers.
     */
    private void say(String... words) {
        for (String word : words) {
            Bundle results = new Bundle();
            results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(word)));
            shadowOf(activity.speechRecognizer).triggerOnResults(results);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Delivers one recognizer error code to the activity's listener and then drains the main
     * looper so the retry or close it causes has happened.
     */
    private void fail(int error) {
        shadowOf(activity.speechRecognizer).triggerOnError(error);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scans every broadcast sent so far and keeps the text under REPLY_KEY from the last one with
     * REPLY_ACTION; it returns null when no reply was broadcast.
     */
    private static CharSequence sentReply() {
        CharSequence reply = null;
        for (Intent sent : shadowOf((Application) context()).getBroadcastIntents()) {
            if (REPLY_ACTION.equals(sent.getAction())) {
                reply = RemoteInput.getResultsFromIntent(sent).getCharSequence(REPLY_KEY);
            }
        }
        return reply;
    }

    private String panelText() {
        return ((TextView) activity.findViewById(R.id.textViewMsg)).getText().toString();
    }

    @Test
    public void dictatedAnswerIsSentThroughTheNotificationsReplyAction() throws Exception {
        openWhatsappMessage();
        // The first spoken line is the sender and the message joined by a space ("Ana" + "hola que
        // tal"), and mode 1 is the yes-or-no question about replying.
        assertEquals("Ana hola que tal", shadowOf(VoiceAssistant.tts).getSpokenTextList().get(0));
        assertEquals(1, VoiceAssistant.voiceMode);

        // Three answers: yes to replying, the dictated text, and yes to the confirmation.
        say("yes", "see you at eight", "yes");

        assertEquals("see you at eight", sentReply().toString());
        // After the reply is sent, the notification is removed from the shared list.
        assertTrue(VoiceAssistant.notifications.isEmpty());
    }

    @Test
    public void noToReplyingClosesAndMovesToTheNextMessage() throws Exception {
        openWhatsappMessage();

        // A capitalised "No" still counts as a refusal.
        say("No");

        assertNull(sentReply());
        assertTrue(VoiceAssistant.notifications.isEmpty());
        assertEquals(View.GONE, activity.findViewById(R.id.voz).getVisibility());
    }

    @Test
    public void noBeforeSendingAsksAgainAndCancelSendsNothing() throws Exception {
        openWhatsappMessage();

        say("yes", "first try", "no");
        // A "no" at the confirmation step goes back to dictation (mode 2) instead of closing.
        assertEquals(2, VoiceAssistant.voiceMode);
        // "second try" is dictated again, and "cancel" at the second confirmation ends the flow
        // with nothing broadcast.
        say("second try", "cancel");

        assertNull(sentReply());
        assertEquals(View.GONE, activity.findViewById(R.id.voz).getVisibility());
    }

    @Test
    public void withoutConfirmationTheMessageGoesAtOnce() throws Exception {
        // With confirmation stored as off, the dictated text is broadcast straight after the
        // dictation step, with no third answer.
        prefs().edit().putBoolean("confirmarAntesEnviar", false).commit();
        openWhatsappMessage();

        say("yes", "on my way");

        assertEquals("on my way", sentReply().toString());
    }

    @Test
    public void failuresAskTheSameStepAgainAndTheThirdCloses() throws Exception {
        openWhatsappMessage();
        say("yes");

        // After "yes" the flow is dictating; a busy error counts once and asks the same step
        // again, so the mode stays 2.
        fail(SpeechRecognizer.ERROR_RECOGNIZER_BUSY);
        assertEquals(2, VoiceAssistant.voiceMode);
        assertEquals(1, VoiceAssistant.errorCount);
        // No recognizer call happens here: 14 seconds of idle time let the repeated step's timeout
        // fire, and that counts as the second error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals(2, VoiceAssistant.errorCount);
        fail(SpeechRecognizer.ERROR_NO_MATCH);

        // The third failure shows the TooManyErrors text, shows the close button and drops the
        // notification, and only the click hides the panel.
        assertEquals(activity.getString(R.string.TooManyErrors), panelText());
        View close = activity.findViewById(R.id.imageButtonX);
        assertEquals(View.VISIBLE, close.getVisibility());
        assertTrue(VoiceAssistant.notifications.isEmpty());
        close.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.voz).getVisibility());
    }

    @Test
    public void askingAgainOrClosingThePanelLeavesNoEarlierTimeout() throws Exception {
        openWhatsappMessage();

        // The question is asked again directly; one error after 14 seconds shows that the timeout
        // from the first asking was replaced, not added to.
        activity.askReplyYesNo();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals(1, VoiceAssistant.errorCount);

        // Hiding the panel cancels the pending timeout, so a further 14 seconds add no error.
        activity.hideVoicePanel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals(1, VoiceAssistant.errorCount);
    }
}
