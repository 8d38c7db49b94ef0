/*
 * Stand-in for Google Play services' Analytics entry point (com.google.android.gms.analytics),
 * which no public registry serves. Analytics is an outside service: this stand-in reports
 * nothing and only hands out trackers that keep the hits sent to them.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics sInstance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	/**
	 * The configuration resource (tracking id and options) is not read: no hit leaves the device.
	 */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
