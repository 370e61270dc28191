package com.zenvidex.vfnp;

import android.support.v4.app.a0;
import android.support.v4.app.w;

import java.util.Date;

/**
 * Keeps only text, appName, notification and action from the constructor arguments.
 */
public class NotifItem 
{
	String text = "";
	String appName = "";
	
	a0 notification = null;
	w.a_2 action = null;
	
	public NotifItem (String appName, int id, String username, String text, a0 notification, w.a_2 action, String url)
	{
		this.text = text;
		
		this.appName = appName;
		Date time = new Date();		
		this.notification = notification;
		this.action = action;
	}	
}
