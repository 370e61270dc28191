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
 * ReaderSettings.mainActivity to be set.
 */
class SpeechListener implements RecognitionListener {

    @Override
    public void onBeginningOfSpeech() {

        ReaderSettings.log("onBeginningOfSpeech");
        TextView txt = (TextView)ReaderSettings.mainActivity.findViewById(R.id.textViewMsg);
        txt.setText(ReaderSettings.mainActivity.getString(R.string.Listening));
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
        ReaderSettings.log("onBufferReceived");
    }

    @Override
    public void onEndOfSpeech() {
        ReaderSettings.log("onEndofSpeech");
    }

    @Override
    public void onError(int errorCode) {
        ReaderSettings.log("voz "+ReaderSettings.voiceMode);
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
                // Network errors return at once. Nothing is logged, errorCount does not change and
                // the step is not asked again.
                return;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                message = " network timeout";
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                message = " no match";
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                // A busy recognizer is destroyed and its reference cleared before the error is
                // counted.
                ReaderSettings.mainActivity.recognizer.destroy();
                ReaderSettings.mainActivity.recognizer = null;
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
        ReaderSettings.log("error " + errorCode + " mensaje: " + message);
        // With no contact set, the error is logged only. The screen and errorCount stay unchanged.
        if(ReaderSettings.contactName.equals("")){
            ReaderSettings.log("No debe entrar aqui, salimos");
            return;
        }
        TextView txt = (TextView)ReaderSettings.mainActivity.findViewById(R.id.textViewMsg);
        txt.setText(ReaderSettings.mainActivity.getString(R.string.GoogleError));
            // The pending timeout is removed so it cannot fire on top of the retry or the close.
            ReaderSettings.mainActivity.handler.removeCallbacks(ReaderSettings.mainActivity.timeoutRunnable);
            ReaderSettings.errorCount++;
            ReaderSettings.log("Fallos: "+ReaderSettings.errorCount);
            // With maxErrors at 3, the first and second failures ask the same step again and the
            // third closes the dialog. errorCount only goes back to 0 through
            // ReaderSettings.reset.
            if(ReaderSettings.errorCount>=ReaderSettings.maxErrors){
                ReaderSettings.mainActivity.closeDialog();
                txt.setText(ReaderSettings.mainActivity.getString(R.string.TooManyErrors));
                ImageButton imb = (ImageButton)ReaderSettings.mainActivity.findViewById(R.id.imageButtonX);
                imb.setVisibility(View.VISIBLE);
            }else{
                ReaderSettings.mainActivity.recognizer.cancel();
                // Only modes 1 to 3 are asked again. Any other mode just cancels recognition.
                if(ReaderSettings.voiceMode == 1){
                    ReaderSettings.mainActivity.askAnswer();
                }
                if(ReaderSettings.voiceMode == 2){
                    ReaderSettings.mainActivity.askMessage();
                }
                if(ReaderSettings.voiceMode == 3){
                    ReaderSettings.mainActivity.askSendConfirm();
                }
            }
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
        ReaderSettings.log("onEvent "+eventType);
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        ReaderSettings.log("onPartialResults");
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        ReaderSettings.log("onReadyForSpeech");
        // The voice panel is shown and animated, and the close button stays hidden while
        // listening.
        LinearLayout linearLayout = (LinearLayout) ReaderSettings.mainActivity.findViewById(R.id.voz);	
        linearLayout.setVisibility(linearLayout.VISIBLE);
        linearLayout.startAnimation(ReaderSettings.mainActivity.animation);
        TextView txt = (TextView)ReaderSettings.mainActivity.findViewById(R.id.textViewMsg);
        txt.setText(ReaderSettings.mainActivity.getString(R.string.SpeakNow));
        ImageButton imb = (ImageButton)ReaderSettings.mainActivity.findViewById(R.id.imageButtonX);
        imb.setVisibility(View.GONE);
    }

    @Override
    public void onResults(Bundle results) {
        ReaderSettings.log("onResult");
        // Results that arrive after the error limit was reached are ignored.
        if (ReaderSettings.errorCount>=ReaderSettings.maxErrors){
            ReaderSettings.log("fallos superados, no deber\u043da estar aqui. Volvemos");
            return;
        }
        LinearLayout linearLayout = (LinearLayout) ReaderSettings.mainActivity.findViewById(R.id.voz);	
        TextView txt = (TextView)ReaderSettings.mainActivity.findViewById(R.id.textViewMsg);
        ReaderSettings.mainActivity.handler.removeCallbacks(ReaderSettings.mainActivity.timeoutRunnable);
            String str = new String();
            ReaderSettings.log("onResults " + results);
            ArrayList data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // Only the top hypothesis is used. An empty list leaves the text empty.
            if (data.size() > 0) str += data.get(0);
            ReaderSettings.mainActivity.recognizedText = str;
            txt.setText(ReaderSettings.mainActivity.getString(R.string.MessageReceived));
            if(ReaderSettings.voiceMode == 1){
                ReaderSettings.log("Mensaje de voz reconocido SI/NO: "+ReaderSettings.mainActivity.recognizedText);
                // The mode is cleared before the result is acted on.
                ReaderSettings.voiceMode = 0;
                // Only the lowercased text is compared, so the No string must be lowercase to ever
                // match. Any other answer, including empty text, goes on to asking for the
                // message.
                if(ReaderSettings.mainActivity.recognizedText.toLowerCase().equals(ReaderSettings.mainActivity.getString(R.string.No))){
                    ReaderSettings.log("NO quiere contestar el mensaje");
                    ReaderSettings.mainActivity.closeDialog();
                    linearLayout.setVisibility(linearLayout.GONE);
                }else{
                    ReaderSettings.log("Quiere contestar el mensaje");
                    ReaderSettings.mainActivity.askMessage();
                }
            }else if(ReaderSettings.voiceMode == 2){
                ReaderSettings.log("Mensaje de voz reconocido MENSAJE: "+ReaderSettings.mainActivity.recognizedText);
                ReaderSettings.voiceMode = 0;
                // QUEUE_FLUSH drops any speech still queued before the recognized text is read
                // back.
                ReaderSettings.tts.speak(ReaderSettings.mainActivity.getString(R.string.HeEntendido)+ReaderSettings.mainActivity.recognizedText, TextToSpeech.QUEUE_FLUSH, null);
                ReaderSettings.lastMessage = ReaderSettings.mainActivity.recognizedText;
                // When confirmSend is off, the message is sent at once without a confirmation
                // step.
                if(ReaderSettings.confirmSend) {
                    ReaderSettings.mainActivity.askSendConfirm();
                }else {
                    ReaderSettings.sendReply(ReaderSettings.lastMessage);
                    ReaderSettings.mainActivity.closeDialog();
                    linearLayout.setVisibility(linearLayout.GONE);
                }
            }else if(ReaderSettings.voiceMode == 3){
                ReaderSettings.log("Mensaje de voz reconocido ENVIAR SI/NO/CANCELAR: "+ReaderSettings.mainActivity.recognizedText);
                ReaderSettings.voiceMode = 0;
                // In mode 3, No asks for the message again, Cancelar closes without sending and
                // any other answer sends lastMessage.
                if(ReaderSettings.mainActivity.recognizedText.toLowerCase().equals(ReaderSettings.mainActivity.getString(R.string.No))){
                    ReaderSettings.log("NO quiere enviar el mensaje, preguntamos de nuevo");
                    ReaderSettings.mainActivity.askMessage();
                }else{
                    if(ReaderSettings.mainActivity.recognizedText.toLowerCase().equals(ReaderSettings.mainActivity.getString(R.string.Cancelar))){
                        ReaderSettings.log("cancelar");
                    }else {
                        ReaderSettings.log("Quiere enviar el mensaje");
                        ReaderSettings.sendReply(ReaderSettings.lastMessage);
                    }
                    ReaderSettings.mainActivity.closeDialog();
                    linearLayout.setVisibility(linearLayout.GONE);
                }
            }
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }
}
