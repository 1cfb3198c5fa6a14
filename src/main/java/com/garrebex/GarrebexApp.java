/*
 * Application subclass that keeps itself in a static field so getContext can return it, and sets
 * up Crashlytics and logging on start.
 */
package com.garrebex;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import logging.core.Logger;

public class GarrebexApp extends Application {
    private static GarrebexApp instance;

    /**
     * Assigned in the constructor, so getContext works before onCreate runs.
     */
    public GarrebexApp() {
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }

	@Override
	public void onCreate() {
		Logger.info("Application started.");
		super.onCreate();

		Fabric.with(this, new Crashlytics());
		initLibraries();
	}

	private void initLibraries() {
		Logger.init();
		Logger.setTag("garrebex");
		Logger.addTree(new GarrebexLogTree(this));
	}
}
