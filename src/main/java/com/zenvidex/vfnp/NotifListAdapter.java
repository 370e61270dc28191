/*
 * Shows one of NotifActivity's two app lists with a delete button per row. listType "si" binds it
 * to VoiceAssistant.keys and "no" binds it to VoiceAssistant.values. A delete blanks the matching
 * entry in this adapter's items array. saveEntries then rebuilds the shared array from items with
 * blanks squeezed out and writes every slot to preferences. Each tap finally starts NotifActivity
 * again, whose onResume builds fresh adapters.
 */
package com.zenvidex.vfnp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class NotifListAdapter  extends ArrayAdapter<String>
{
	static class RowHolder
	{
		public TextView label;
		public Button deleteButton;
	}
	private final Activity activity;
	private final String[] items;
	private final String listType;
	
	/**
	 * items is expected to be the packed prefix of the matching shared array, as NotifActivity
	 * passes it, because a row position indexes both.
	 */
	public NotifListAdapter (Activity activity, String listType, String[] items) 
	{
		super(activity, R.layout.main, items);
		
		this.activity = activity;
		this.items = items;
		this.listType = listType; 
	}
	
	/**
	 * Uses accService's preferences. A listType other than "si" or "no" changes nothing but still
	 * commits.
	 */
	private void saveEntries()
	{
		SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(VoiceAssistant.accService);

		SharedPreferences.Editor editor = prefs.edit();
		
		VoiceAssistant.log("grabar");
		if (listType.equals("si"))
		{
			// Clearing first ensures the slots past the kept entries end up empty. For example,
			// items {"a","","c"} yields keys {"a","c","",...}.
			for (int i=0;i<VoiceAssistant.maxEntries;i++)
				VoiceAssistant.keys[i] = "";				

			int k = 0;
			for (int i=0;i<items.length;i++)
			{
				if (items[i].equals(""))
					continue;
				VoiceAssistant.keys[k] = items[i];
				k++;
			}
			for (int i=0;i<VoiceAssistant.maxEntries;i++)
				editor.putString("notification"+i,VoiceAssistant.keys[i]);
		}
		if (listType.equals("no"))
		{
			VoiceAssistant.log("grabar 2");
			for (int i=0;i<VoiceAssistant.maxEntries;i++)
				VoiceAssistant.values[i] = "";				

			int k = 0;
			for (int i=0;i<items.length;i++)
			{
				if (items[i].equals(""))
					continue;
				VoiceAssistant.log("grabar 3 "+items[i]);
				VoiceAssistant.values[k] = items[i];
				k++;
			}
				
			for (int i=0;i<VoiceAssistant.maxEntries;i++)
				editor.putString("notificationNo"+i,VoiceAssistant.values[i]);
		}
		editor.commit();		
	}
	
	@Override
	public View getView(final int position, View view, ViewGroup parent) 
	{
		RowHolder rowHolder;
		if (view == null) 
		{
			LayoutInflater inflater = activity.getLayoutInflater();
			view = inflater.inflate(R.layout.main2, null, true);
			rowHolder = new RowHolder();
			
			rowHolder.label = (TextView) view.findViewById(R.id.label);
			rowHolder.deleteButton = (Button) view.findViewById(R.id.buttonDelete);
			
			view.setTag(rowHolder);
		} 
		else 
		{
			rowHolder = (RowHolder) view.getTag();
		}

		// The listener is set on every bind because a recycled view would otherwise keep the one
		// bound to another position.
		rowHolder.deleteButton.setOnClickListener(
			new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					// only save when an entry was actually cleared
					boolean deleted = false;
					if (listType.equals("si"))
					{
						Toast toast = Toast.makeText(VoiceAssistant.accService, VoiceAssistant.keys[position].toString() + " deleted", Toast.LENGTH_SHORT);
						toast.show();
						
						// Finds the first shared slot equal to the entry at position and blanks
						// items at that index. For example, keys {"a","b"} with row 1 tapped
						// matches at i=1 and blanks items[1]. With duplicates, the first match
						// wins.
						for (int i=0;i<VoiceAssistant.maxEntries;i++)
						{
							if (VoiceAssistant.keys[i].equals(VoiceAssistant.keys[position]))
							{
								items[i] = "";
								deleted = true;
								break;
							}
						}
					}
					else
					{
						Toast toast = Toast.makeText(VoiceAssistant.accService, VoiceAssistant.values[position].toString() + " deleted", Toast.LENGTH_SHORT);
						toast.show();
						
						for (int i=0;i<VoiceAssistant.maxEntries;i++)
						{
							if (VoiceAssistant.values[i].equals(VoiceAssistant.values[position]))
							{
								VoiceAssistant.log("borrando 1");
								items[i] = "";
								deleted = true;
								break;
							}
						}						
					}
					
					// deleted stays false only when no slot matched, and then nothing is
					// rewritten.
					if (deleted)
						saveEntries();
					
					Intent intent = new Intent(VoiceAssistant.accService.getApplicationContext(), NotifActivity.class);
					// The activity is started from accService's context rather than from an
					// activity, so NEW_TASK is set.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					VoiceAssistant.accService.startActivity(intent);
				}
			});
		rowHolder.label.setText(items[position]);
		rowHolder.label.setGravity(Gravity.LEFT);
				
		return view;
	}
}
