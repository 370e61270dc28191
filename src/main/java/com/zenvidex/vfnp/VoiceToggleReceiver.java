/*
 * Handles the ON and OFF actions that ReceiverBluetooth broadcasts. Each action shows a toast.
 * Only when active actually changes does it persist the flag, set media volume to maximum for ON
 * or half of maximum for OFF, and redraw every MyWidgetProvider instance. The redraw uses the
 * matching icon and the same click intent that the provider builds. A repeated ON while active, or
 * OFF while inactive, only shows the toast.
 */
package com.zenvidex.vfnp;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

public class VoiceToggleReceiver extends android.content.BroadcastReceiver 
{
	/**
	 * Writes active under the "active" key of accService's default preferences, as
	 * MyWidgetProvider does, and skips the write while accService is null.
	 */
	protected void saveState()
	{
		if (VoiceAssistant.accService!=null)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VoiceAssistant.accService);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("active", VoiceAssistant.active);
			editor.commit();
		}
	}
    public void onReceive(Context context, Intent intent) 
    {
    	VoiceAssistant.log ("Extern receiver");
    	// The two actions are checked by separate ifs, and an action matching neither does
    	// nothing.
    	if (intent.getAction().equals("com.example.vfnp.action.ON"))
    	{
    		Toast toast = Toast.makeText(context, "Enabling Voice for Notifications Pro", Toast.LENGTH_LONG);
    	    toast.show();

    		// The guard keeps a repeated ON from touching volume, preferences or widgets.
    		if (VoiceAssistant.active==false)
        	{
        		VoiceAssistant.active = true;	
        		saveState();
        		// The application context supplies the AudioManager, also while accService is
        		// null.
        		Context mediaCtx = context.getApplicationContext();
        		AudioManager amanager = (AudioManager)mediaCtx.getSystemService(Context.AUDIO_SERVICE);
        		// A flags value of 0 changes the volume without showing the system volume panel.
        		amanager.setStreamVolume(AudioManager.STREAM_MUSIC,amanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),0);
        			
        		AppWidgetManager manager = AppWidgetManager.getInstance(context);
        		ComponentName thisWidget = new ComponentName(context, MyWidgetProvider.class);
                int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
                for (int appWidgetId : appWidgetIds) 
                {
                    RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
                    // Since active was just set true, this branch always picks icon_won here.
                    if (VoiceAssistant.active)
                    	updateViews.setImageViewResource(R.id.imageButton1, R.drawable.icon_won);
                    else
                    	updateViews.setImageViewResource(R.id.imageButton1, R.drawable.icon_woff);
                    // A full update replaces the views, so the button's click is set again.
                    Intent buttonIntent = new Intent(context, MyWidgetProvider.class);
                    buttonIntent.setAction("com.example.accfull.BUTTON");
                    buttonIntent.putExtra("boton", true);
                    // Request code 0 with FLAG_UPDATE_CURRENT gives the same shared PendingIntent
                    // the provider uses, so a tap still reaches its toggle.
                    updateViews.setOnClickPendingIntent(R.id.imageButton1, PendingIntent.getBroadcast(context, 0, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                    manager.updateAppWidget(appWidgetId, updateViews);
                }
        	}
    	}
    	// This is also checked after ON is handled, but an ON action cannot match it.
    	if (intent.getAction().equals("com.example.vfnp.action.OFF"))
    	{
    		Toast toast = Toast.makeText(context, "Disabling Voice for Notifications Pro", Toast.LENGTH_LONG);
    	    toast.show();

    		if (VoiceAssistant.active==true)
        	{
        		VoiceAssistant.active = false;	
        		saveState();
        		Context mediaCtx = context.getApplicationContext();
        		AudioManager amanager = (AudioManager)mediaCtx.getSystemService(Context.AUDIO_SERVICE);
        		// Integer division rounds down, so a maximum of 15 gives a volume of 7.
        		amanager.setStreamVolume(AudioManager.STREAM_MUSIC,amanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)/2,0);
        			
        		AppWidgetManager manager = AppWidgetManager.getInstance(context);
        		ComponentName thisWidget = new ComponentName(context, MyWidgetProvider.class);
                int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
                for (int appWidgetId : appWidgetIds) 
                {
                    RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
                    // active was just cleared, so this always picks icon_woff.
                    if (VoiceAssistant.active)
                    	updateViews.setImageViewResource(R.id.imageButton1, R.drawable.icon_won);
                    else
                    	updateViews.setImageViewResource(R.id.imageButton1, R.drawable.icon_woff);
                    // A full update replaces the views, so the button's click is set again.
                    Intent buttonIntent = new Intent(context, MyWidgetProvider.class);
                    buttonIntent.setAction("com.example.accfull.BUTTON");
                    buttonIntent.putExtra("boton", true);
                    updateViews.setOnClickPendingIntent(R.id.imageButton1, PendingIntent.getBroadcast(context, 0, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                    manager.updateAppWidget(appWidgetId, updateViews);
                }
        	}
    	}
    }
}
