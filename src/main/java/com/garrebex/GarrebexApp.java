package com.garrebex;

import android.app.Application;
import android.content.Context;

import com.report.kit.Analytics;

import logging.core.Logger;

import report.sdk.core.app.ReportingSdk;

public class GarrebexApp extends Application {
    private static GarrebexApp instance;

    public GarrebexApp() {
        // Set at construction, so getContext returns this application even before onCreate runs.
        // It is null only before the application object exists.
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }

	@Override
	public void onCreate() {
		Logger.info("Application started.");
		super.onCreate();

		ReportingSdk.init(this, new Analytics());
		initLibraries();
	}

	private void initLibraries() {
		Logger.init();
		Logger.setTag("garrebex");
		Logger.addTree(new GarrebexLogTree(this));
	}
}
