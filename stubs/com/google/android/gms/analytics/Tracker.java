/*
 * Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics.Tracker), see
 * GoogleAnalytics.java for why. send() logs the hit that would be sent with android.util.Log.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {
	private static final String TAG = "GoogleAnalytics";

	private final GoogleAnalytics analytics;
	private final String trackingId;
	private String screenName;

	Tracker(GoogleAnalytics analytics, String trackingId) {
		this.analytics = analytics;
		this.trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new LinkedHashMap<String, String>();
		hit.put("trackingId", trackingId);
		hit.put("screenName", screenName);
		hit.putAll(params);
		if (analytics.getLogger().level <= 1) {
			Log.i(TAG, (analytics.dryRun ? "dry run, not sent: " : "would send: ") + hit);
		}
	}
}
