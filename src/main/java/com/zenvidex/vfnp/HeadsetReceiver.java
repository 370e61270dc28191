package com.zenvidex.vfnp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Maps the headset plug broadcast to VoiceAssistant.headsetPlugged.
 */
public class HeadsetReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		VoiceAssistant.log("headset receiver");
		// The extra defaults to -1 when missing. That value, or any other besides 0 and 1, leaves
		// headsetPlugged unchanged.
		int state = intent.getIntExtra("state", -1);
		switch (state)
		{
			case 0:
				VoiceAssistant.log("Headset is unplugged");
				VoiceAssistant.headsetPlugged = false;
				break;
			case 1:
				VoiceAssistant.log("Headset is plugged");
				VoiceAssistant.headsetPlugged = true;
				break;
			default:
				VoiceAssistant.log("I have no idea what the headset state is");
		}
	}
}
