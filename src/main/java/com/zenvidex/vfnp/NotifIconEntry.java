package com.zenvidex.vfnp;

import android.graphics.Bitmap;

/**
 * Row data for NotifIconAdapter. It keeps only title, text and icon, and the constructor drops
 * appName, id and username.
 */
public class NotifIconEntry {
	String title = "";

	String text = "";
	Bitmap icon = null;

	public NotifIconEntry(String appName, int id, String username,
			String title, String text, Bitmap image) {
		this.title = title;

		this.text = text;
		this.icon = image;
	}
}
