/*
 * Value holder for one notification: its contact and app name plus the support-library RemoteInput
 * and Action taken from it. The fields are package-private and are read directly by code in this
 * package.
 */
package com.zenvidex.vfnp;

import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;

/**
 * Keeps only contact, appName, remoteInput and action from the constructor arguments.
 */
public class NotifItem 
{
	String contact = "";
	String appName = "";
	
	RemoteInput remoteInput = null;
	NotificationCompat.Action action = null;
	
	public NotifItem (String appName, int id, String username, String contact, RemoteInput remoteInput, NotificationCompat.Action action, String url)
	{
		this.contact = contact;
		
		this.appName = appName;
		this.remoteInput = remoteInput;
		this.action = action;
	}	
}
