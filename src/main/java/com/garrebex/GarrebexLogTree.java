/*
 * Extends d.a.c_2 with two overrides: one accepts priorities at android.util.Log.INFO or above,
 * and the other writes the message to both the Crashlytics log and logcat.
 */
package com.garrebex;

import com.crashlytics.android.Crashlytics;

class GarrebexLogTree extends d.a.c_2
{
	final GarrebexApp app;
	
	GarrebexLogTree(GarrebexApp app) {
		this.app = app;
	}
	
	@Override
	protected boolean a(int priority) {
		return priority >= android.util.Log.INFO;
	}

	@Override
	protected void a(int priority, String tag, String message, Throwable t)
	{
		Crashlytics.log(message);
		android.util.Log.println(priority, tag, message);
	}

}
