/*
 * Stand-in for AppsFlyer (com.appsflyer.AppsFlyerLib): the served versions (4.8+) have no static
 * setAppsFlyerKey/sendTracking the app calls. Keeps the two calls LPApplication makes and logs
 * the tracking that would be sent.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {
	private static final String TAG = "AppsFlyer";

	private static String appsFlyerKey;

	public static void setAppsFlyerKey(String key) {
		appsFlyerKey = key;
	}

	public static void sendTracking(Context context) {
		Log.i(TAG, "would send tracking: app=" + context.getPackageName() + " key=" + appsFlyerKey);
	}
}
