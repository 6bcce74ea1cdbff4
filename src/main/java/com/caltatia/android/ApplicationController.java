/*
 * Keeps the running Application object in a static field and starts a service built by
 * AviaryIntent.createCdsInitIntent when the process starts. It also hands out one shared analytics
 * Tracker that is created from the R.xml.global_tracker configuration on first request.
 */
package com.caltatia.android;

import android.app.Application;
import android.content.Intent;

import com.aviary.android.feather.common.AviaryIntent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class ApplicationController extends Application {

    private Tracker tracker;

    private static ApplicationController instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance and getTracker read this field, so they give a usable result only after this
        // line has run.
        instance = this;

		Intent cdsInitIntent = AviaryIntent.createCdsInitIntent(getBaseContext(),
				"YOUR_AVIARY_API_KEY", null);
		startService(cdsInitIntent);
    }

    public static synchronized ApplicationController getInstance() {
        return instance;
    }

    public static Tracker getTracker() {
        // Built on the first call and cached on the instance, so later calls return the same
        // Tracker.
        if (instance.tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(instance);
            instance.tracker = analytics.newTracker(R.xml.global_tracker);
        }

        return instance.tracker;
    }
}
