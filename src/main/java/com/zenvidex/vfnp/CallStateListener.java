/*
 * Mirrors the telephony call state into VoiceAssistant.busy: ringing and off-hook set it true, and
 * idle clears it, logging each change. The constructor keeps neither argument, so the listener
 * holds no state of its own.
 */
package com.zenvidex.vfnp;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class CallStateListener extends PhoneStateListener 
{
	public CallStateListener(Context context, Intent phoneStateReceiverIntent)
	{
	}
	
    @Override
    public void onCallStateChanged(int state, String incomingNumber) 
    {    	
        // Any state other than these three constants matches no case and leaves busy as it was.
        switch (state) 
        {
	        case TelephonyManager.CALL_STATE_IDLE:     
	        	VoiceAssistant.log ("IDLE");
	        	VoiceAssistant.busy = false;
	        	
	            break;
	        case TelephonyManager.CALL_STATE_OFFHOOK:
	        	VoiceAssistant.log ("OFFHOOK");
	        	VoiceAssistant.busy = true;
	        	
	            break;
	        case TelephonyManager.CALL_STATE_RINGING:
	        	VoiceAssistant.log ("RINGING");
	        	VoiceAssistant.busy = true;
	        	
	            break;
        }        
    }     
}
