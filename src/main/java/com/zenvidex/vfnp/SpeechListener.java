/*
 * Drives the spoken reply dialog from Android speech recognizer events, using only the static
 * state in VoiceAssistant and the MainActivity stored there. The ready and begin callbacks update
 * the status text and show the voice panel. onResults reads the top transcription, sets voiceMode
 * to 0, and then asks the next question, sends through VoiceAssistant.sendReply, or moves to the
 * next notification. onError either asks the current step again or gives up once errorCount
 * reaches maxErrors. Both onResults and onError first remove mainActivity's pending
 * voiceTimeoutTask, so the timeout cannot fire on top of the new step.
 */
package com.zenvidex.vfnp;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Recognizer callbacks that drive the reply dialog. voiceMode selects the step: 1 asks whether to
 * answer, 2 takes the dictated message, 3 confirms sending. Every callback needs
 * VoiceAssistant.mainActivity to be set.
 */
class SpeechListener implements RecognitionListener {

    @Override
    public void onBeginningOfSpeech() {

        VoiceAssistant.log("onBeginningOfSpeech");
        // The status text changes from the "speak now" prompt set in onReadyForSpeech to a
        // listening message once the user starts talking.
        TextView txt = VoiceAssistant.mainActivity.findViewById(R.id.textViewMsg);
        txt.setText(VoiceAssistant.mainActivity.getString(R.string.Listening));
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
        VoiceAssistant.log("onBufferReceived");
    }

    @Override
    public void onEndOfSpeech() {
        VoiceAssistant.log("onEndofSpeech");
    }

    @Override
    public void onError(int errorCode) {
        VoiceAssistant.log("voz "+VoiceAssistant.voiceMode);
        String message;
        switch (errorCode) {
            case SpeechRecognizer.ERROR_AUDIO:
                message = " audio";
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                message = " client";
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                message = " insufficient permissions";
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                // A network error returns here without logging, changing the view, counting an
                // error or asking again.
                return;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                message = " network timeout";
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                message = " no match";
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                // The busy recognizer is destroyed and its field set to null, which is why the
                // retry branch below checks for null before calling cancel.
                VoiceAssistant.mainActivity.speechRecognizer.destroy();
                VoiceAssistant.mainActivity.speechRecognizer = null;
                message = " recogniser busy";
                break;
            case SpeechRecognizer.ERROR_SERVER:
                message = " server";
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                message = " speech time out";
                break;
            default:
                message = "";
                break;
        }
        VoiceAssistant.log("error " + errorCode + " mensaje: " + message);
        // With no current contact (reset sets contactName to ""), the error is logged but neither
        // counted nor retried.
        if(VoiceAssistant.contactName.equals("")){
            VoiceAssistant.log("No debe entrar aqui, salimos");
            return;
        }
        TextView txt = VoiceAssistant.mainActivity.findViewById(R.id.textViewMsg);
        txt.setText(VoiceAssistant.mainActivity.getString(R.string.GoogleError));
            // This cancels the pending timeout task so it cannot also act on the step that is
            // being retried or closed.
            VoiceAssistant.mainActivity.timeoutHandler.removeCallbacks(VoiceAssistant.mainActivity.voiceTimeoutTask);
            VoiceAssistant.errorCount++;
            VoiceAssistant.log("Fallos: "+VoiceAssistant.errorCount);
            // With maxErrors at 3, the first and second failures ask the same step again and the
            // third closes the dialog. errorCount only goes back to 0 through
            // VoiceAssistant.reset.
            if(VoiceAssistant.errorCount>=VoiceAssistant.maxErrors){
                VoiceAssistant.mainActivity.showNextNotification();
                txt.setText(VoiceAssistant.mainActivity.getString(R.string.TooManyErrors));
                // The close button is shown only on the give-up path; onReadyForSpeech hides it
                // again when listening restarts.
                ImageButton imb = VoiceAssistant.mainActivity.findViewById(R.id.imageButtonX);
                imb.setVisibility(View.VISIBLE);
            }else{
                // cancel stops the current recognition before the same step is asked again.
                if(VoiceAssistant.mainActivity.speechRecognizer != null)
                    VoiceAssistant.mainActivity.speechRecognizer.cancel();
                if(VoiceAssistant.voiceMode == 1){
                    VoiceAssistant.mainActivity.askReplyYesNo();
                }
                if(VoiceAssistant.voiceMode == 2){
                    VoiceAssistant.mainActivity.askMessage();
                }
                if(VoiceAssistant.voiceMode == 3){
                    VoiceAssistant.mainActivity.askSendOrCancel();
                }
            }
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
        VoiceAssistant.log("onEvent "+eventType);
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        VoiceAssistant.log("onPartialResults");
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        VoiceAssistant.log("onReadyForSpeech");
        LinearLayout linearLayout = VoiceAssistant.mainActivity.findViewById(R.id.voz);	
        linearLayout.setVisibility(View.VISIBLE);
        linearLayout.startAnimation(VoiceAssistant.mainActivity.fadeAnimation);
        TextView txt = VoiceAssistant.mainActivity.findViewById(R.id.textViewMsg);
        txt.setText(VoiceAssistant.mainActivity.getString(R.string.SpeakNow));
        ImageButton imb = VoiceAssistant.mainActivity.findViewById(R.id.imageButtonX);
        imb.setVisibility(View.GONE);
    }

    @Override
    public void onResults(Bundle results) {
        VoiceAssistant.log("onResult");
        // Once the error limit has been reached, a late result is ignored so it cannot restart a
        // dialog that onError has already closed.
        if (VoiceAssistant.errorCount>=VoiceAssistant.maxErrors){
            VoiceAssistant.log("fallos superados, no deber\u043da estar aqui. Volvemos");
            return;
        }
        LinearLayout linearLayout = VoiceAssistant.mainActivity.findViewById(R.id.voz);	
        TextView txt = VoiceAssistant.mainActivity.findViewById(R.id.textViewMsg);
        VoiceAssistant.mainActivity.timeoutHandler.removeCallbacks(VoiceAssistant.mainActivity.voiceTimeoutTask);
            String str = new String();
            VoiceAssistant.log("onResults " + results);
            ArrayList data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // Only the first, top-ranked candidate is kept, so an empty list leaves voiceText as
            // "".
            if (data.size() > 0) str += data.get(0);
            VoiceAssistant.mainActivity.voiceText = str;
            txt.setText(VoiceAssistant.mainActivity.getString(R.string.MessageReceived));
            if(VoiceAssistant.voiceMode == 1){
                VoiceAssistant.log("Mensaje de voz reconocido SI/NO: "+VoiceAssistant.mainActivity.voiceText);
                // voiceMode is set to 0 before the next step is chosen, so a repeated result
                // cannot be handled a second time under the old mode.
                VoiceAssistant.voiceMode = 0;
                // This is an exact match after lowercasing, so only the whole answer equal to the
                // No string declines. For example, "no thanks" does not match and is taken as yes.
                if(VoiceAssistant.mainActivity.voiceText.toLowerCase().equals(VoiceAssistant.mainActivity.getString(R.string.No))){
                    VoiceAssistant.log("NO quiere contestar el mensaje");
                    VoiceAssistant.mainActivity.showNextNotification();
                    linearLayout.setVisibility(View.GONE);
                }else{
                    VoiceAssistant.log("Quiere contestar el mensaje");
                    VoiceAssistant.mainActivity.askMessage();
                }
            }else if(VoiceAssistant.voiceMode == 2){
                VoiceAssistant.log("Mensaje de voz reconocido MENSAJE: "+VoiceAssistant.mainActivity.voiceText);
                VoiceAssistant.voiceMode = 0;
                // QUEUE_FLUSH drops any speech still queued, and the recognized text is read back
                // after the HeEntendido prefix.
                VoiceAssistant.tts.speak(VoiceAssistant.mainActivity.getString(R.string.HeEntendido)+VoiceAssistant.mainActivity.voiceText, TextToSpeech.QUEUE_FLUSH, null);
                // lastMessage holds the dictated text so that the confirmation step in mode 3 can
                // send it later.
                VoiceAssistant.lastMessage = VoiceAssistant.mainActivity.voiceText;
                // When confirmBeforeSending is off, the message is sent at once without a confirmation
                // step.
                if(VoiceAssistant.confirmBeforeSending) {
                    VoiceAssistant.mainActivity.askSendOrCancel();
                }else {
                    VoiceAssistant.sendReply(VoiceAssistant.lastMessage);
                    VoiceAssistant.mainActivity.showNextNotification();
                    linearLayout.setVisibility(View.GONE);
                }
            }else if(VoiceAssistant.voiceMode == 3){
                VoiceAssistant.log("Mensaje de voz reconocido ENVIAR SI/NO/CANCELAR: "+VoiceAssistant.mainActivity.voiceText);
                VoiceAssistant.voiceMode = 0;
                // Answering No at confirmation discards nothing here but goes back to dictation,
                // and a new result in mode 2 overwrites lastMessage.
                if(VoiceAssistant.mainActivity.voiceText.toLowerCase().equals(VoiceAssistant.mainActivity.getString(R.string.No))){
                    VoiceAssistant.log("NO quiere enviar el mensaje, preguntamos de nuevo");
                    VoiceAssistant.mainActivity.askMessage();
                }else{
                    // Cancelar skips sending but still moves to the next notification, as a send
                    // does. Any answer other than No or Cancelar sends lastMessage.
                    if(VoiceAssistant.mainActivity.voiceText.toLowerCase().equals(VoiceAssistant.mainActivity.getString(R.string.Cancelar))){
                        VoiceAssistant.log("cancelar");
                    }else {
                        VoiceAssistant.log("Quiere enviar el mensaje");
                        VoiceAssistant.sendReply(VoiceAssistant.lastMessage);
                    }
                    VoiceAssistant.mainActivity.showNextNotification();
                    linearLayout.setVisibility(View.GONE);
                }
            }
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }
}
