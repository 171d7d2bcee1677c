/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics.GoogleAnalytics). The only served
 * version that resolves (8.4.0) brings its own copies of the Google sign-in classes, which clash
 * with the sign-in stand-in, so this keeps just the calls LPApplication makes. Hits are logged,
 * never sent.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	private final Logger logger = new Logger();
	boolean dryRun;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public void setLocalDispatchPeriod(int seconds) {
	}

	public void setDryRun(boolean dryRun) {
		this.dryRun = dryRun;
	}

	public Logger getLogger() {
		return logger;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(this, trackingId);
	}
}
