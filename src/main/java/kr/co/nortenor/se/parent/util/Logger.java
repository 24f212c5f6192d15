/*
 * Writes error and info lines to logcat under one fixed tag.
 */
package kr.co.nortenor.se.parent.util;

import android.util.Log;

public class Logger {
	private static final String TAG = "parent";

	public static void logError(Exception e) {
		// String.valueOf turns a null exception message into the text null.
		Log.e(TAG, String.valueOf(e.getMessage()), e);
	}

	public static void logInfo(String message) {
		Log.i(TAG, message);
	}
}
