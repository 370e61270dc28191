/*
 * Lets the user sort apps into two lists: VoiceAssistant.keys ("si") and VoiceAssistant.values
 * ("no"). Each list has maxEntries slots, and an empty string marks a free slot. When opened with
 * an "origen" extra, it asks a yes/no question about that app, puts origen in the first free slot
 * of the chosen list, saves both arrays and closes. onResume shows both lists through
 * NotifListAdapter, whose deletes restart this activity.
 */
package com.zenvidex.vfnp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ListView;

public class NotifActivity extends Activity {
	/**
	 * Every slot is written, empty ones included, so a freed slot overwrites the value stored
	 * earlier under its key.
	 */
	private void saveNotifications()
	{
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		
		for (int i=0;i<VoiceAssistant.maxEntries;i++)
			editor.putString("notification"+i,VoiceAssistant.keys[i]);
		for (int i=0;i<VoiceAssistant.maxEntries;i++)
			editor.putString("notificationNo"+i,VoiceAssistant.values[i]);
		editor.commit();							
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notif);
				
		Intent intent = getIntent();
	
		if (intent.getExtras()!=null && intent.getExtras().containsKey("origen"))
		{
			final String origen = intent.getExtras().getString("origen");
			String appName = VoiceAssistant.getAppLabel(origen);
			// When no label is found, the dialog shows the raw origen string.
			if (appName==null)
				appName = origen;
			AlertDialog d = new AlertDialog.Builder(this)
			.setMessage(getString(R.string.LeerNotificacionesDe)+" "+appName + "?\n\n"+getString(R.string.LeerNotificacionesDe2))
			.setCancelable(false)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// There is no duplicate check, so an origen already listed takes another slot.
					// When every slot is full, nothing is stored, yet the arrays are still saved
					// and the activity still finishes.
					for (int i=0;i<VoiceAssistant.maxEntries;i++)
					{
						if (VoiceAssistant.keys[i].equals("")) {
							VoiceAssistant.keys[i] = origen;
							break;
						}
					}
					saveNotifications();				
					finish();					
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					for (int i=0;i<VoiceAssistant.maxEntries;i++)
					{
						if (VoiceAssistant.values[i].equals("")) {
							VoiceAssistant.values[i] = origen;
							break;
						}
					}			
					saveNotifications();
					finish();
				}
			}).create();
			d.show();
		}		
	}

	@Override
	protected void onResume() {
		super.onResume();									
				
		// rellena la lista con las aplicaciones que ya estaban seleccionadas
		
		try
		{
			// The count is taken over all slots, but the copy takes the first numInSi slots. These
			// line up only while the filled slots are packed at the front, as
			// NotifListAdapter.saveEntries leaves them. For example, keys {"a","b","",""} gives
			// numInSi 2 and valoresSi {"a","b"}.
			int numInSi = 0;
			for (int i=0;i<VoiceAssistant.maxEntries;i++)
				if (!VoiceAssistant.keys[i].equals(""))
					numInSi++;
			String[] valoresSi = new String[numInSi];				
			for (int i=0;i<numInSi;i++)
				valoresSi[i] = VoiceAssistant.keys[i];
						
			NotifListAdapter adaptador = new NotifListAdapter(NotifActivity.this, "si", valoresSi);
			
			ListView listSi = null;
			listSi = (ListView)NotifActivity.this.findViewById(R.id.listSi);
			listSi.setAdapter(adaptador);

			int numInNo = 0;
			for (int i=0;i<VoiceAssistant.maxEntries;i++)
				if (!VoiceAssistant.values[i].equals(""))
					numInNo++;
			String[] valoresNo = new String[numInNo];				
			for (int i=0;i<numInNo;i++)
				valoresNo[i] = VoiceAssistant.values[i];
						
			NotifListAdapter adaptador2 = new NotifListAdapter(NotifActivity.this, "no", valoresNo);
			
			ListView listNo = null;
			listNo = (ListView)NotifActivity.this.findViewById(R.id.listNo);
			listNo.setAdapter(adaptador2);
		}
		catch (Exception ex)
		{
			// Any failure here, such as a missing list view, is only logged, and the lists keep
			// their previous adapters.
			VoiceAssistant.log("Exception:  "+ex.getMessage());
		}		
	}

}
