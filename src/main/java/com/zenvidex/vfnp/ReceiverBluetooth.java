/*
 * Turns Bluetooth link events into on/off requests. When a named device connects or disconnects
 * and its name matches a VoiceAssistant.history entry, ignoring case, it broadcasts the ON or OFF
 * action that VoiceToggleReceiver handles. Nothing happens unless enableAutomatically is set. Only
 * a connect while inactive or a disconnect while active triggers a broadcast.
 */
package com.zenvidex.vfnp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

public class ReceiverBluetooth extends android.content.BroadcastReceiver
{
	/**
	 * Both senders broadcast through accService, so they need it set.
	 */
	private void activateFromBluetooth()
	{
		VoiceAssistant.log("Activando desde Bluetooth");
		Intent broadcastIntent = new Intent("com.example.vfnp.action.ON");
		VoiceAssistant.accService.sendBroadcast(broadcastIntent);			
	}
	private void deactivateFromBluetooth()
	{
		VoiceAssistant.log("Desactivando desde Bluetooth");
		Intent broadcastIntent = new Intent("com.example.vfnp.action.OFF");
		VoiceAssistant.accService.sendBroadcast(broadcastIntent);						
	}
	public void onReceive(Context context, Intent intent) 
	{
		VoiceAssistant.log("In BroadcastReceiver: "+intent.getAction());
		
		String action = intent.getAction();
		if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) || BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
		{
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			VoiceAssistant.log ("device: "+device.getAddress()+" name: "+device.getName());
			
			// A device that reports no name is skipped, since matching is done only by name.
			if (device.getName()!=null)
			{
				if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
				{
					// Acts only when enableAutomatically is set and the state would actually change. The
					// break prevents a second broadcast for a duplicate history entry.
					if (VoiceAssistant.enableAutomatically && !VoiceAssistant.active)
					{
						for (String historyEntry : VoiceAssistant.history)
						{
							if (historyEntry.equalsIgnoreCase(device.getName()))
							{
								activateFromBluetooth();
								break;
							}
						}							
					}
				}
				else
				{
					if (VoiceAssistant.enableAutomatically && VoiceAssistant.active)					
					{
						for (String historyEntry : VoiceAssistant.history)
						{
							if (historyEntry.equalsIgnoreCase(device.getName()))
							{
								deactivateFromBluetooth();
								break;
							}
						}								
					}
				}
			}
		}
	}
}
