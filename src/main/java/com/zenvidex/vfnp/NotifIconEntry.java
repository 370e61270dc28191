package com.zenvidex.vfnp;

import android.graphics.Bitmap;

import java.util.Date;

/**
 * Row data for NotifIconAdapter. Only title, text and icon are kept.
 */
public class NotifIconEntry {
	String title = "";

	String text = "";
	Bitmap icon = null;

	public NotifIconEntry(String appName, int id, String username,
			String title, String text, Bitmap image) {
		this.title = title;

		Date time = new Date();
		this.text = text;
		this.icon = image;
	}
}
