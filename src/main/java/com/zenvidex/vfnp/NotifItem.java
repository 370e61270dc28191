package com.zenvidex.vfnp;

import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;

import java.util.Date;

/**
 * Keeps only text, appName, notification and action from the constructor arguments.
 */
public class NotifItem 
{
	String text = "";
	String appName = "";
	
	RemoteInput notification = null;
	NotificationCompat.Action action = null;
	
	public NotifItem (String appName, int id, String username, String text, RemoteInput notification, NotificationCompat.Action action, String url)
	{
		this.text = text;
		
		this.appName = appName;
		Date time = new Date();		
		this.notification = notification;
		this.action = action;
	}	
}
