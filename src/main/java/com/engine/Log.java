/*
 * Writes info and error messages to the Android log under the one tag "Engine".
 */
package com.engine;

/**
 * The engine's log, on android.util.Log.
 */
public class Log {
	private static final String tag = "Engine";

	public static void Info(String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void Error(String msg) {
		android.util.Log.e(tag, msg);
	}
}
