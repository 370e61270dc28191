/*
 * Hooks telephony call-state changes up to CallStateListener on the first broadcast received,
 * whatever its action.
 */
package com.zenvidex.vfnp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Registers a single CallStateListener; later broadcasts do nothing while callStateListener is set.
 */
public class ServiceReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		try
		{
			if (VoiceAssistant.callStateListener == null)
			{
				VoiceAssistant.callStateListener = new CallStateListener(context, intent);
			
				TelephonyManager tmgr =  (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				// With LISTEN_CALL_STATE, the telephony service calls onCallStateChanged on each
				// change of call state.
				tmgr.listen(VoiceAssistant.callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
			}
		}
		catch (Exception ex)
		{
			// Any exception during setup is logged and swallowed, so the broadcast completes
			// normally.
			VoiceAssistant.log("Exception (ServiceReceiver:onReceive): "+ex.getMessage());
		}
	}
}
