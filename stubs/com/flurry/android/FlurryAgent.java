/*
 * Stand-in for Flurry (com.flurry.android.FlurryAgent): the served versions (12/13) have no
 * init(Context, String) the app calls. Keeps the calls the app makes and logs the events that
 * would be sent.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
	private static final String TAG = "Flurry";

	private static boolean logEnabled;
	private static String apiKey;

	public static void setLogEnabled(boolean enabled) {
		logEnabled = enabled;
	}

	public static void init(Context context, String key) {
		apiKey = key;
		if (logEnabled) {
			Log.i(TAG, "init: app=" + context.getPackageName() + " key=" + key);
		}
	}

	public static void logEvent(String eventName, Map<String, String> parameters) {
		if (logEnabled) {
			Log.i(TAG, "would send event " + eventName + " " + parameters + " key=" + apiKey);
		}
	}
}
