package com.zenvidex.vfnp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * screenOn follows the screen: false when it turns off, true when it turns on. Other actions
 * change nothing.
 */
public class ScreenReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		VoiceAssistant.log("on screen receiver");
	    if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
	    	VoiceAssistant.screenOn = false;
	    else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
	    	VoiceAssistant.screenOn = true;
	    else
	    	return;
	}
}
