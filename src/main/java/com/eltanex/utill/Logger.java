/*
 * Static wrappers over android.util.Log, one per level. Verbose messages go to Log.i under the
 * fixed tag "VERBOSE" with the caller's tag prefixed, gated by the constant flag VERBOSE, which is
 * true here.
 */
package com.eltanex.utill;

import android.util.Log;

public class Logger {
	private static final String STR_VERBOSE = "VERBOSE";

	private static final boolean VERBOSE = true;

	public static void logInfo(String tag, String message) {
		Log.i(tag, message);
	}

	public static void logDebug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void logError(String tag, String message) {
		Log.e(tag, message);
	}

	public static void logError(String tag, Throwable tr) {
		Log.e(tag, tr.getMessage(), tr);
	}

	public static void logError(String tag, String message, Throwable tr) {
		Log.e(tag, message, tr);
	}

	public static void logWarning(String tag, String message) {
		Log.w(tag, message);
	}

	public static void logWarning(String tag, Throwable tr) {
		Log.w(tag, tr);
	}

	public static void logWarning(String tag, String message, Throwable tr) {
		Log.w(tag, message, tr);
	}

	public static void logVerbose(String tag, String message) {
		if (VERBOSE) {
			Log.i(STR_VERBOSE, tag + " " + message);
		}
	}

	public static void logVerbose(String context, String format, Object ... props) {
		if (VERBOSE) {
			// Example: logVerbose("Map", "zoom %d", 3) logs "[Map]: zoom 3"; if the format and the
			// arguments don't match, String.format throws.
			Log.i(STR_VERBOSE, String.format("[%s]: ", context) + String.format(format, props));
		}
	}
}
