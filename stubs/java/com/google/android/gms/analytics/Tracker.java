/*
 * Stand-in for Google Play services' Analytics Tracker, which no public registry serves. It sends
 * nothing anywhere: each hit is kept, with the screen name current when it was sent.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	public final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();
	private String mScreenName;

	public void setScreenName(String screenName) {
		mScreenName = screenName;
	}

	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		if (mScreenName != null) {
			hit.put("&cd", mScreenName);
		}
		mHits.add(hit);
	}
}
