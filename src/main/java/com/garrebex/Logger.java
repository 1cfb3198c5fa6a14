package com.garrebex;

import android.util.Log;

/**
 * Wrapper over android.util.Log with the tag "garrebex". Callers of debug and verbose still build
 * their message strings.
 */
public class Logger {

	public static StringBuilder log;

	static {
		log = new StringBuilder();
	}
	
	// Debug output is disabled.
	public static void debug(String message) {
	}
	
	// Verbose output is disabled.
	public static void verbose(String message) {
	}
	
	public static void info(String message) {
		Log.i("garrebex", message);
	}
	
	public static void warn(String message) {
		Log.w("garrebex", message);
	}
	
	public static void error(String message) {
		Log.e("garrebex", message);
	}
}
