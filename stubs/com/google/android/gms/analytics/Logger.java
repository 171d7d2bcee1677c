/*
 * Stand-in for Google Analytics' Logger (com.google.android.gms.analytics.Logger), see
 * GoogleAnalytics.java for why. Holds the level below which hits are not logged.
 */
package com.google.android.gms.analytics;

public class Logger {
	int level = 1;

	public void setLogLevel(int level) {
		this.level = level;
	}
}
