/*
 * Drives a home-screen toggle widget tied to the shared VoiceAssistant.active flag. A tap sends a
 * broadcast back to this provider with "boton" true. onReceive then flips active, clears the
 * answering state, persists the flag, and redraws every instance with the on or off icon and a
 * fresh click intent. System update broadcasts go through the same redraw with boton false.
 * super.onReceive then routes them to onUpdate, which reloads the flag from preferences before
 * drawing. Both persistence methods do nothing while accService is null.
 */
package com.zenvidex.vfnp;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

public class MyWidgetProvider extends AppWidgetProvider {
	/**
	 * Writes active under the "active" key of accService's default preferences. While accService
	 * is null, the toggle lives only in memory.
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
	protected void loadState()
	{
		if (VoiceAssistant.accService!=null)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VoiceAssistant.accService);
			
			// The current in-memory value is the default, so a missing key leaves active
			// unchanged.
			VoiceAssistant.active = prefs.getBoolean("active",VoiceAssistant.active);
		}
	}	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		VoiceAssistant.log ("onReceive widget");
		if (intent.getAction().equals("com.example.accfull.BUTTON") || intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
		{
			VoiceAssistant.log ("change widget");
			// Only the click intents built in this class carry boton true. The system update
			// broadcast lacks the extra, so it falls to false and only redraws.
			boolean boton = intent.getBooleanExtra("boton", false);
			VoiceAssistant.log ("boton: "+boton);
			if (boton==false)
			{
				VoiceAssistant.log ("llamado boton a false");
			}
			else
			{
				if (VoiceAssistant.active)
				{
					VoiceAssistant.active = false;
				}
				else
				{
					VoiceAssistant.active = true;
				}
				// Any toggle also drops the reply state held in answering and contactName.
				VoiceAssistant.answering = false;
				VoiceAssistant.contactName = "";
				saveState();
			}
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			ComponentName thisWidget = new ComponentName(context, MyWidgetProvider.class);
			// Every instance of this provider is redrawn, not just the one tapped, so all of them
			// show the same state.
			int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
				
			for (int appWidgetId : appWidgetIds) 
			{
                RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

                if (VoiceAssistant.active)
                {
                    updateViews.setImageViewResource(R.id.imageButton1, R.drawable.icon_won);
                }
                else
                {
                	updateViews.setImageViewResource(R.id.imageButton1, R.drawable.icon_woff);
                }
                // A full update replaces the views, so the button's click is set again.
                Intent buttonIntent = new Intent(context, MyWidgetProvider.class);
                buttonIntent.setAction("com.example.accfull.BUTTON");
                buttonIntent.putExtra("boton", true);
                // Request code 0 with FLAG_UPDATE_CURRENT makes all instances share one
                // PendingIntent whose extras are replaced in place.
                updateViews.setOnClickPendingIntent(R.id.imageButton1, PendingIntent.getBroadcast(context, 0, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                
				manager.updateAppWidget(appWidgetId, updateViews);
			}
		}
		// For the update action, the base class calls onUpdate. A system update is therefore drawn
		// here first and then again after loadState.
		super.onReceive(context, intent);
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		VoiceAssistant.log ("onUpdate widget");
		// Loading first makes the icons match the persisted flag, for example after a restart that
		// reset the in-memory value.
		loadState();
		ComponentName thisWidget = new ComponentName(context, MyWidgetProvider.class);
		// All ids of this provider are redrawn, not only the appWidgetIds passed in.
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		for (int widgetId : allWidgetIds) 
		{
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
			if (VoiceAssistant.active)
			{
				views.setImageViewResource(R.id.imageButton1, R.drawable.icon_won);
			}
			else
			{
				views.setImageViewResource(R.id.imageButton1, R.drawable.icon_woff);
			}
			
			Intent intent = new Intent(context, MyWidgetProvider.class);
			intent.setAction("com.example.accfull.BUTTON");
			// The ids ride along on the click intent, but onReceive never reads them.
			intent.putExtra("appWidgetIds", appWidgetIds);
			intent.putExtra("boton", true);
                
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.imageButton1, pendingIntent);
			appWidgetManager.updateAppWidget(widgetId, views);
		}
	}
}
