package com.garrebex;

import com.a.a.a_2;

class GarrebexLogTree extends d.a.c_2
{
	final GarrebexApp app;
	
	GarrebexLogTree(GarrebexApp app) {
		this.app = app;
	}
	
	@Override
	protected boolean a(int priority) {
		// Only INFO and above are kept; VERBOSE and DEBUG are dropped.
		return priority >= android.util.Log.INFO;
	}

	@Override
	protected void a(int priority, String tag, String message, Throwable t)
	{
		a_2.a(message);
		// Kept messages also go to the system log at their original priority.
		android.util.Log.println(priority, tag, message);
	}

}
