/*
 * Renders NotifIconEntry rows as a text bubble with an optional bitmap. Row views are recycled
 * through an IconRowHolder stored as each view's tag, so the child lookups run once per inflated
 * row.
 */
package com.zenvidex.vfnp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class NotifIconAdapter  extends ArrayAdapter<NotifIconEntry>
{
	/**
	 * Caches a row's label and icon views so a recycled row skips findViewById.
	 */
	static class IconRowHolder
	{
		public TextView label;
		public ImageView icon;
	}
	private final Activity activity;
	private final NotifIconEntry[] items;

	public NotifIconAdapter (Activity activity, NotifIconEntry[] items) 
	{
		// The same array goes to the base class, so the row count follows items.length.
		super(activity, R.layout.main, items);
		this.activity = activity;
		this.items = items;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) 
	{
		IconRowHolder rowHolder;
		if (view == null) 
		{
			LayoutInflater inflater = activity.getLayoutInflater();
			// With a null parent, the attach flag is ignored and the row is returned unattached.
			view = inflater.inflate(R.layout.main, null, true);
			rowHolder = new IconRowHolder();
			
			rowHolder.label = (TextView) view.findViewById(R.id.label);
			rowHolder.icon = (ImageView) view.findViewById(R.id.imageView1);
			
			view.setTag(rowHolder);
		} 
		else 
		{
			rowHolder = (IconRowHolder) view.getTag();
		}

		rowHolder.label.setText(items[position].text);
		
		Bitmap image = items[position].icon;
		// A null bitmap clears the icon a recycled row had before.
		if (image!=null)
			rowHolder.icon.setImageBitmap(image);
		else
			rowHolder.icon.setImageDrawable(null);
		rowHolder.label.setGravity(Gravity.LEFT);
		// Any exception from setting the background is swallowed, and the row still shows its text
		// and icon.
		try {
			rowHolder.label.setBackgroundResource(R.drawable.green_bubble);
		}
		catch (Exception ex)
		{
			
		}
		return view;
	}
}
