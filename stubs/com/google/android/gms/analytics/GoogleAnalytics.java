package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics service: hands out trackers that keep their hits in memory and send
 * nothing anywhere.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(int configResId) {
        // The config resource is ignored here.
        return new Tracker();
    }
}
