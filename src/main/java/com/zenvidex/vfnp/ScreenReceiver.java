package com.zenvidex.vfnp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * voiceInput follows the screen: false when it turns off, true when it turns on. Other actions
 * change nothing.
 */
public class ScreenReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		VoiceAssistant.log("on screen receiver");
	    if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
	    	VoiceAssistant.voiceInput = false;
	    else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
	    	VoiceAssistant.voiceInput = true;
	    else
	    	return;
	}
}
